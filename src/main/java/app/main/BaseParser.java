package app.main;

import java.io.InputStream;

import app.xml.XmlParserBase;

/**
 * Base of the newsstand pull parsers (app.config.NewsstandXmlParser, app.ad.AdXmlParser). The pull
 * parser and the tag whose text is expected next are the fields the book parsers share through
 * XmlParserBase. The open section is the most recent known section tag; NewsstandXmlParser keeps
 * it in currentSection and AdXmlParser in section.
 */
public abstract class BaseParser extends XmlParserBase {

	/**
	 * A given subclass uses only one of these two fields, and the other stays null.
	 */
	protected String currentSection = null;
	protected String section = null;

	/**
	 * True when the value is a whole number that Integer.valueOf accepts, so callers can convert
	 * it without a NumberFormatException. Null and empty values give false.
	 */
	protected boolean isNumber(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		try {
			// parseInt accepts a leading sign, so "-3" counts as a number. "1.5" and values beyond
			// the int range give false.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Parses the whole stream and returns the top node; subclasses return their own result type.
	 */
	public abstract Object parse(InputStream stream);
}
