package app.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared state of the pull parsers. Each subclass sets parser itself before parsing. currentTag is
 * the tag whose text is expected next and rootTag the most recent known section tag. elementName
 * and lastTag play the same two roles but are static, so parsers that use them must not run at
 * the same time.
 */
public abstract class XmlParserBase {

	/**
	 * Static, so one copy is shared by every parser. A parse on another thread overwrites it.
	 */
	protected static String elementName = null;
	protected static String lastTag = null;

	protected XmlPullParser parser = null;
	protected String currentTag = null;
	protected String rootTag = null;
}
