/*
 * Builds a TileMap from a slices XML stream. The root element's attributes set the version and the
 * sheet and tile sizes. Each layer start tag opens a new Layer and each img start tag opens a new
 * LayerImage. The matching end tags add clones of these to their parent. The static lastTag holds
 * the most recent slices, layer or img name from either a start or an end tag, and it decides both
 * which attribute reader runs and which commit runs. parse returns a clone of the sheet, or null
 * on any exception, and clears all state in finally.
 */
package app.bitmap;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.document.TileMap;
import app.util2.StringUtils;
import app.xml.XmlParserBase;

final class SlicesParser extends XmlParserBase
{
	private TileMap sheet = null;
	private TileMap.Layer layer = null;
	private TileMap.Layer.LayerImage image = null;
	
	/**
	 * The image must have been opened by an img start tag and must sit inside an open layer;
	 * clearing it makes the next img start fresh.
	 */
	private void commitImage()
	{
		this.layer.addImage(this.image.clone());
		this.image = null;
	}
	
	private void commitLayer()
	{
		// Adds a clone of the layer, so the images already added to it travel with it; the field
		// is then cleared for the next layer.
		this.sheet.addLayer(this.layer.clone());
		this.layer = null;
	}
	
	private void readImageAttributes()
	{
		this.image = new TileMap.Layer.LayerImage();
		int i, count = parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = parser.getAttributeName(i);
			value = parser.getAttributeValue(i);
			if (key.equals("src"))
				this.image.setSrc(value);
		}
	}
	
	private void readLayerAttributes()
	{
		this.layer = new TileMap.Layer();
		int i, count = parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = parser.getAttributeName(i);
			value = parser.getAttributeValue(i);
			if (key.equals("level")) {
				// A level that fails isNumber is skipped, and the layer keeps its default level.
				if (StringUtils.isNumber(value))
					this.layer.setLevel(Integer.valueOf(value));
			} else if (key.equals("type"))
				this.layer.setType(value);
		}
	}
	
	/**
	 * Values that pass isNumber are parsed as floats and cast to int, which drops any fraction, so
	 * 255.9 becomes 255.
	 */
	private void readSlicesAttributes()
	{
		this.sheet.onSave(parser.getNamespace());
		int i, count = parser.getAttributeCount();
		String key, value;
		for (i = 0; i < count; ++i) {
			key = parser.getAttributeName(i);
			value = parser.getAttributeValue(i);
			if (key.equals("version"))
				this.sheet.setVersion(value);
			else if (key.equals("type"))
				this.sheet.onLoad(value);
			else if (key.equals("width")) {
				if (StringUtils.isNumber(value))
					this.sheet.setWidth((int)Float.valueOf(value).floatValue());
			} else if (key.equals("height")) {
				if (StringUtils.isNumber(value))
					this.sheet.setHeight((int)Float.valueOf(value).floatValue());
			} else if (key.equals("tileWidth")) {
				if (StringUtils.isNumber(value))
					this.sheet.setTileWidth((int)Float.valueOf(value).floatValue());
			} else if (key.equals("tileHeight")) {
				if (StringUtils.isNumber(value))
					this.sheet.setTileHeight((int)Float.valueOf(value).floatValue());
			}
		}
	}
	
	public TileMap parse(InputStream in)
	{
		this.sheet = new TileMap();
		try {
			int event;
			String name;
			parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
				// Names outside these three leave lastTag unchanged, so a nested element is
				// handled as part of its nearest slices, layer or img.
				if ("slices".equals(name) || "layer".equals(name) || "img".equals(name))
					lastTag = name;
				switch (event) {
				case XmlPullParser.START_TAG:
					elementName = name;
					if ("slices".equals(lastTag))
						this.readSlicesAttributes();
					else if ("layer".equals(lastTag))
						this.readLayerAttributes();
					else if ("img".equals(lastTag))
						this.readImageAttributes();
					break;
				case XmlPullParser.END_TAG:
					// The end tag's own name was just stored in lastTag, so a layer end tag
					// commits the layer and an img end tag commits the image; the slices end tag
					// commits nothing.
					if ("layer".equals(lastTag))
						this.commitLayer();
					else if ("img".equals(lastTag))
						this.commitImage();
					break;
				case XmlPullParser.TEXT:
					elementName = null;
					break;
				}
				event = parser.next();
			}
			return this.sheet.clone();
		} catch (Exception ex) {
			return null;
		} finally {
			this.sheet = null;
			this.layer = null;
			this.image = null;
			elementName = null;
			lastTag = null;
		}
	}
}
