/*
 * Builds a Spread from a slideshow XML stream. The root element's attributes set the version,
 * spine and default width and height. Each img start tag creates an Image that starts at the
 * show's size and may override it, and the matching end tag adds a clone to the show. Dispatch
 * uses the current tag name directly, not shared state. parse returns a clone of the show, or null
 * on any exception.
 */
package app.bitmap;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.document.Spread;
import app.util2.StringUtils;
import app.xml.XmlParserBase;

final class SlideshowParser extends XmlParserBase
{
	private Spread show = null;
	private Spread.Image slide = null;
	
	/**
	 * Does nothing when no slide is open, so a stray img end tag is ignored.
	 */
	private void commitSlide()
	{
		if (this.slide == null)
			return;
		this.show.addImage(this.slide.clone());
		this.slide = null;
	}
	
	private void readImage()
	{
		// The slide is seeded with the show's size, so the slideshow attributes must come first.
		// With a root width of 800, an img that has no width gets 800.
		this.slide = new Spread.Image(this.show.getWidth(), this.show.getHeight());
		int i, count = this.parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (key.equals("id"))
				this.slide.setId(value);
			else if (key.equals("width")) {
				// A width or height that fails isNumber keeps the inherited value.
				if (StringUtils.isNumber(value))
					this.slide.setWidth(Integer.valueOf(value));
			} else if (key.equals("height")) {
				if (StringUtils.isNumber(value))
					this.slide.setHeight(Integer.valueOf(value));
			} else if (key.equals("src"))
				this.slide.setSrc(value);
			else if (key.equals("type"))
				this.slide.setType(value);
			else if (key.equals("caption"))
				this.slide.setCaption(value);
		}
	}
	
	private void readSlideshowAttributes()
	{
		this.show.onSave(this.parser.getNamespace());
		int i, count = this.parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = this.parser.getAttributeName(i);
			value = this.parser.getAttributeValue(i);
			if (key.equals("version"))
				this.show.setVersion(value);
			else if (key.equals("type"))
				this.show.onLoad(value);
			else if (key.equals("spine"))
				this.show.setSpine(value);
			else if (key.equals("width")) {
				if (StringUtils.isNumber(value))
					this.show.setWidth(Integer.valueOf(value));
			} else if (key.equals("height")) {
				if (StringUtils.isNumber(value))
					this.show.setHeight(Integer.valueOf(value));
			}
		}
	}
	
	public Spread parse(InputStream in)
	{
		this.show = new Spread();
		try {
			int event;
			String name;
			this.parser = Xml.newPullParser();
			this.parser.setInput(in, "UTF-8");
			event = this.parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				name = this.parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (name.equals("slideshow"))
						this.readSlideshowAttributes();
					else if (name.equals("img"))
						this.readImage();
					break;
				case XmlPullParser.END_TAG:
					if (name.equals("img"))
						this.commitSlide();
					break;
				}
				event = this.parser.next();
			}
			// A clone is returned so the working objects can be dropped in the finally block.
			return this.show.clone();
		} catch (Exception ex) {
			return null;
		} finally {
			this.show = null;
			this.slide = null;
		}
	}
}
