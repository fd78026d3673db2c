/*
 * Reads a strings XML stream into TextRegions. Each string start tag creates an entry from its
 * page and region attributes. The first text after that start tag becomes the entry's text. The
 * string end tag stores a clone of the entry under the key "page_region". parse returns a clone of
 * the collection, or null on any exception.
 */
package app.bitmap;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.document.TextRegions;
import app.xml.XmlParserBase;

final class StringsParser extends XmlParserBase
{
	private TextRegions strings = null;
	private TextRegions.TextRegion entry = null;
	
	private void commitString()
	{
		// With page "3" and region "12" the key is "3_12"; a missing attribute is formatted as
		// "null", giving a key such as "3_null".
		String key = String.format("%s_%s", this.entry.getPage(), this.entry.getRegion());
		this.strings.putRegion(key, this.entry.clone());
		this.entry = null;
	}
	
	private void readStringAttributes()
	{
		// A fresh entry per string element, filled with the page and region attributes.
		this.entry = new TextRegions.TextRegion();
		int i, count = this.parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (key.equals("page"))
				this.entry.setPage(value);
			else if (key.equals("region"))
				this.entry.setRegion(value);
		}
	}
	
	private void readStringsAttributes()
	{
		int i, count = this.parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (key.equals("version"))
				this.strings.setVersion(value);
		}
	}
	
	private void readStringText()
	{
		// Requires an open entry; only the string element's own first text reaches here.
		this.entry.setText(this.parser.getText());
	}
	
	public TextRegions parse(InputStream in)
	{
		this.strings = new TextRegions();
		try {
			int event;
			String name;
			this.parser = Xml.newPullParser();
			this.parser.setInput(in, "UTF-8");
			event = this.parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				name = this.parser.getName();
				if ("strings".equals(name) || "string".equals(name))
					lastTag = name;
				switch (event) {
				case XmlPullParser.START_TAG:
					elementName = name;
					if ("strings".equals(name))
						this.readStringsAttributes();
					else if ("string".equals(name))
						this.readStringAttributes();
					break;
				case XmlPullParser.END_TAG:
					if ("string".equals(name))
						this.commitString();
					break;
				case XmlPullParser.TEXT:
					// elementName is cleared after the first text, so later text such as
					// whitespace after the string is not stored.
					if ("string".equals(elementName))
						this.readStringText();
					elementName = null;
					break;
				}
				event = this.parser.next();
			}
			// A clone is returned so the working collection can be dropped in the finally block.
			return this.strings.clone();
		} catch (Exception ex) {
			return null;
		} finally {
			this.strings = null;
			this.entry = null;
			elementName = null;
			lastTag = null;
		}
	}
}
