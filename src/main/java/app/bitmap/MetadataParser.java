/*
 * Parses a book metadata XML stream into a BookMetadata by walking pull-parser events. Two static
 * fields from XmlParserBase steer the work. lastTag holds the most recent recognised metadata
 * element name and picks the reader that handles text. elementName holds the current start tag and
 * is cleared after one text event, so only the first text node after a start tag is stored. Once a
 * languages element has supplied text, title, keyword and description text is stored per language,
 * taken from the element's lang attribute. parse returns a clone of the built object, or null on
 * any exception.
 */
package app.bitmap;

import android.text.TextUtils;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.document.BookMetadata;
import app.util2.StringUtils;
import app.xml.XmlParserBase;

final class MetadataParser extends XmlParserBase
{
	/**
	 * The object being built; it exists only during parse and is nulled in its finally block.
	 */
	private BookMetadata book = null;
	/**
	 * Set from a description start tag's attributes and consumed and cleared by that description's
	 * first text, so the next description must supply its own type.
	 */
	private String descriptionType = null;
	
	/**
	 * The text case calls this only while lastTag is volume; the elementName check also requires
	 * the text to sit directly in volume rather than in a child.
	 */
	private void readVolume()
	{
		if (XmlParserBase.elementName.equals("volume"))
			this.book.setVolume(this.parser.getText());
	}
	
	/**
	 * Runs on every start tag while lastTag is cover, including nested ones, copying src and type
	 * onto the existing cover object.
	 */
	private void readCoverAttributes()
	{
		int i, count = this.parser.getAttributeCount();
		String name, value;
		for (i = 0; i < count; ++i) {
			name = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (name.equals("src"))
				this.book.getCover().setSrc(value);
			else if (name.equals("type"))
				this.book.getCover().setType(value);
		}
	}
	
	/**
	 * Only these names update lastTag. Child names such as ruby or name leave lastTag on the
	 * enclosing element, which is how child text reaches the parent's reader. A null name, as for
	 * text events, returns false.
	 */
	private boolean isMetadataTag(String name)
	{
		return "metadata".equals(name) || "primaryLanguage".equals(name) || "languages".equals(name) || "cover".equals(name) || "title".equals(name) || "title2".equals(name) || "volume".equals(name) || "number".equals(name) || "author".equals(name) || "publisher".equals(name) || "keyword".equals(name) || "publicationName".equals(name) || "genre1".equals(name) || "genre2".equals(name) || "rating".equals(name) || "coverDate".equals(name) || "description".equals(name) || "uid".equals(name) || "trialPageId".equals(name) || "mccomicNewsstand".equals(name);
	}
	
	/**
	 * An absent or empty type attribute makes the type "notice", so an untyped description is
	 * stored as the notice.
	 */
	private void readDescriptionAttributes()
	{
		int i, count = this.parser.getAttributeCount();
		String name, value;
		for (i = 0; i < count; ++i) {
			name = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (name.equals("type"))
				this.descriptionType = value;
		}
		if (TextUtils.isEmpty(this.descriptionType))
			this.descriptionType = "notice";
	}
	
	/**
	 * The elements whose lang attribute is captured once a languages element has been read.
	 */
	private boolean isTextTag(String name)
	{
		return "title".equals(name) || "keyword".equals(name) || "publicationName".equals(name) || "description".equals(name);
	}
	
	private void readMetadataAttributes()
	{
		// Receives the root element's namespace, and the type attribute goes to onLoad below.
		this.book.onSave(this.parser.getNamespace());
		int i, count = this.parser.getAttributeCount();
		String name, value;
		for (i = 0; i < count; ++i) {
			name = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (name.equals("version"))
				this.book.setVersion(value);
			else if (name.equals("type"))
				this.book.onLoad(value);
		}
	}
	
	/**
	 * Stores the text keyed by language. A type other than notice or details stores nothing but is
	 * still cleared.
	 */
	private void finishDescription(String lang)
	{
		if ("notice".equals(this.descriptionType))
			this.book.setNoteNotice(StringUtils.nullToEmpty(lang), this.parser.getText());
		else if ("details".equals(this.descriptionType))
			this.book.setNoteDetails(StringUtils.nullToEmpty(lang), this.parser.getText());
		this.descriptionType = null;
	}
	
	private void readAuthor()
	{
		if (XmlParserBase.elementName.equals("ruby"))
			this.book.getAuthor().setRuby(this.parser.getText());
		else if (XmlParserBase.elementName.equals("name"))
			this.book.getAuthor().setName(this.parser.getText());
	}
	
	private void readKeyword(String lang)
	{
		if (XmlParserBase.elementName.equals("keyword"))
			this.book.putString(StringUtils.nullToEmpty(lang), this.parser.getText());
	}
	
	private void readCoverDate()
	{
		if (XmlParserBase.elementName.equals("coverDate"))
			this.book.setCoverDate(this.parser.getText());
	}
	
	/**
	 * Used for title text once languages has been seen; ruby and name children are stored per
	 * language through the person setters.
	 */
	private void readRuby(String lang)
	{
		if (XmlParserBase.elementName.equals("ruby"))
			this.book.setPersonRuby(StringUtils.nullToEmpty(lang), this.parser.getText());
		else if (XmlParserBase.elementName.equals("name"))
			this.book.setPersonName(StringUtils.nullToEmpty(lang), this.parser.getText());
	}
	
	private void finishDescriptionText()
	{
		if ("notice".equals(this.descriptionType))
			this.book.getDescription().setNotice(this.parser.getText());
		else if ("details".equals(this.descriptionType))
			this.book.getDescription().setDetails(this.parser.getText());
		this.descriptionType = null;
	}
	
	private void readGenre1()
	{
		if (XmlParserBase.elementName.equals("genre1"))
			this.book.setGenre1(this.parser.getText());
	}
	
	private void readGenre2()
	{
		if (XmlParserBase.elementName.equals("genre2"))
			this.book.setGenre2(this.parser.getText());
	}
	
	private void readKeywordText()
	{
		if (XmlParserBase.elementName.equals("keyword"))
			this.book.setKeyword(this.parser.getText());
	}
	
	private void readLanguages()
	{
		if (XmlParserBase.elementName.equals("languages"))
			this.book.setLanguages(this.parser.getText());
	}
	
	private void readMccomicNewsstand()
	{
		// parseBoolean gives true only for "true" in any letter case; any other text, such as
		// "yes", gives false.
		if (XmlParserBase.elementName.equals("mccomicNewsstand"))
			this.book.setMccomicNewsstand(Boolean.parseBoolean(this.parser.getText()));
	}
	
	private void readNumber()
	{
		if (XmlParserBase.elementName.equals("number"))
			this.book.setNumber(this.parser.getText());
	}
	
	private void readPrimaryLanguage()
	{
		if (XmlParserBase.elementName.equals("primaryLanguage"))
			this.book.setPrimaryLanguage(this.parser.getText());
	}
	
	private void readPublicationName()
	{
		if (XmlParserBase.elementName.equals("publicationName"))
			this.book.setPublicationName(this.parser.getText());
	}
	
	private void readPublisher()
	{
		if (XmlParserBase.elementName.equals("ruby"))
			this.book.getPublisher().setRuby(this.parser.getText());
		else if (XmlParserBase.elementName.equals("name"))
			this.book.getPublisher().setName(this.parser.getText());
	}
	
	private void readRating()
	{
		if (XmlParserBase.elementName.equals("rating"))
			this.book.setRating(this.parser.getText());
	}
	
	private void readTitle()
	{
		if (XmlParserBase.elementName.equals("ruby"))
			this.book.getTitle().setRuby(this.parser.getText());
		else if (XmlParserBase.elementName.equals("name"))
			this.book.getTitle().setName(this.parser.getText());
	}
	
	private void readTitle2()
	{
		if (XmlParserBase.elementName.equals("ruby"))
			this.book.getTitle2().setRuby(this.parser.getText());
		else if (XmlParserBase.elementName.equals("name"))
			this.book.getTitle2().setName(this.parser.getText());
	}
	
	private void readTrialPageId()
	{
		if (XmlParserBase.elementName.equals("trialPageId"))
			this.book.setTrialPageId(this.parser.getText());
	}
	
	private void readUid()
	{
		if (XmlParserBase.elementName.equals("uid"))
			this.book.setUserId(this.parser.getText());
	}
	
	/**
	 * elementName and lastTag are static, so only one parse across all XmlParserBase subclasses
	 * may run at a time.
	 */
	public BookMetadata parse(InputStream in)
	{
		this.book = new BookMetadata();
		try {
			int event;
			String name, lang = null;
			boolean languagesExists = false;
			// A fresh parser is created on each call, so one instance can parse several streams in
			// turn.
			this.parser = Xml.newPullParser();
			this.parser.setInput(in, "UTF-8");
			event = this.parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// getName() is null for text events and is the closing name for end tags, so
				// lastTag also moves on the end tag of a metadata element.
				name = this.parser.getName();
				if (this.isMetadataTag(name))
					XmlParserBase.lastTag = name;
				switch (event) {
				case XmlPullParser.START_TAG:
					XmlParserBase.elementName = name;
					// localized elements carry their language in a "lang" attribute
					if (languagesExists && this.isTextTag(XmlParserBase.elementName)) {
						int i, count = parser.getAttributeCount();
						String key, value;
						for (i = 0; i < count; ++i) {
							key = parser.getAttributeName(i);
							value = parser.getAttributeValue(i);
							if (key.equals("lang")) {
								lang = value;
								// Only the first lang attribute counts, and lang keeps its value
								// until the end tag of a text tag.
								break;
							}
						}
					}
					// Attribute readers are chosen by lastTag rather than by the tag itself, so a
					// tag nested in cover or description is read for the same attributes.
					if ("metadata".equals(XmlParserBase.lastTag))
						this.readMetadataAttributes();
					else if ("cover".equals(XmlParserBase.lastTag))
						this.readCoverAttributes();
					else if ("description".equals(XmlParserBase.lastTag))
						this.readDescriptionAttributes();
					break;
				case XmlPullParser.END_TAG:
					// elementName is already null after text has been read, so the end tag's own
					// name decides the reset.
					if (languagesExists && this.isTextTag(name))
						lang = null;
					break;
				case XmlPullParser.TEXT:
					// Whitespace and other text arriving after elementName has been cleared below
					// is skipped.
					if (!TextUtils.isEmpty(XmlParserBase.elementName)) {
						if ("primaryLanguage".equals(XmlParserBase.lastTag))
							this.readPrimaryLanguage();
						else if ("languages".equals(XmlParserBase.lastTag)) {
							this.readLanguages();
							// Set only after the languages text has been read. A title that
							// appears before languages is stored through readTitle, and one that
							// appears after it goes through readRuby.
							languagesExists = true;
						} else if ("title".equals(XmlParserBase.lastTag)) {
							if (languagesExists)
								this.readRuby(lang);
							else
								this.readTitle();
						} else if ("title2".equals(XmlParserBase.lastTag))
							this.readTitle2();
						else if ("volume".equals(XmlParserBase.lastTag))
							this.readVolume();
						else if ("number".equals(XmlParserBase.lastTag))
							this.readNumber();
						else if ("author".equals(XmlParserBase.lastTag))
							this.readAuthor();
						else if ("publisher".equals(XmlParserBase.lastTag))
							this.readPublisher();						
						else if ("keyword".equals(XmlParserBase.lastTag)) {
							if (languagesExists)
								this.readKeyword(lang);
							else
								this.readKeywordText();
						} else if ("publicationName".equals(XmlParserBase.lastTag))
							this.readPublicationName();						
						else if ("genre1".equals(XmlParserBase.lastTag))
							this.readGenre1();
						else if ("genre2".equals(XmlParserBase.lastTag))
							this.readGenre2();
						else if ("rating".equals(XmlParserBase.lastTag))
							this.readRating();
						else if ("coverDate".equals(XmlParserBase.lastTag))
							this.readCoverDate();
						else if ("description".equals(XmlParserBase.lastTag)) {
							if (languagesExists)
								this.finishDescription(lang);
							else
								this.finishDescriptionText();
						} else if ("uid".equals(XmlParserBase.lastTag))
							this.readUid();
						else if ("trialPageId".equals(XmlParserBase.lastTag))
							this.readTrialPageId();
						else if ("mccomicNewsstand".equals(XmlParserBase.lastTag))
							this.readMccomicNewsstand();
						XmlParserBase.elementName = null;
					}
					break;
				}
				event = this.parser.next();
			}
			// A clone is returned so the working object can be dropped in the finally block.
			return this.book.clone();
		} catch (Exception ex) {
			return null;
		} finally {
			// Resets both the instance fields and the static fields on success or failure, so the
			// next parse starts clean.
			this.book = null;
			this.descriptionType = null;
			XmlParserBase.elementName = null;
			XmlParserBase.lastTag = null;
		}
	}
}
