/*
 * Serializes the items of a SearchResponse into an in-memory bookmarks XML document and returns it
 * as a string. Each item becomes one page element holding enabled, agent, date, description and
 * pageNumber text elements plus an img element. The img element's type attribute is a MIME type
 * looked up from the file extension of the item's main text. Any exception while writing makes the
 * method return null, so callers never receive a partial document.
 */
package app.bitmap;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import app.model2.SearchResponse;
import app.util2.StringUtils;

public class BookmarkWriter
{
	/**
	 * A null response, item, location or main text throws inside the try block, so each of these
	 * cases returns null.
	 */
	public static String toXml(String uid, SearchResponse response)
	{
		int i, count;
		String src, type;
		XmlSerializer serializer;
		StringWriter writer;
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "bookmarks");
			serializer.attribute("", "version", "1.0.0");
			serializer.attribute("", "id", uid);
			serializer.attribute("", "xmlns", "http://www.vendor.example/2010/issue/bookmarks");
			if (response.getItems() != null) {
				count = response.getItems().length;
				for (i = 0; i < count; ++i) {
					serializer.startTag("", "page");
					// A null item or location makes this throw. The exception is caught and the
					// whole result becomes null.
					serializer.attribute("", "id", response.getItems()[i].getLocation().getPageId());
					
					serializer.startTag("", "enabled");
					serializer.text(response.getItems()[i].isFlagged() ? "yes" : "no");
					serializer.endTag("", "enabled");
					
					serializer.startTag("", "agent");
					serializer.text(response.getItems()[i].getSuffix());
					serializer.endTag("", "agent");
					
					serializer.startTag("", "date");
					serializer.text(response.getItems()[i].getPrefix());
					serializer.endTag("", "date");
					
					serializer.startTag("", "description");
					serializer.text(response.getItems()[i].getHighlight());
					serializer.endTag("", "description");
					
					serializer.startTag("", "pageNumber");
					serializer.text(String.valueOf(response.getItems()[i].getLocation().getPageNumber()));
					serializer.endTag("", "pageNumber");
					
					serializer.startTag("", "img");
					src = response.getItems()[i].getMainText();
					String ext = null;
					// Takes the text after the last dot as the extension, so "p/001.jpg" gives
					// "jpg"; a path with no dot leaves ext null.
					int index = src.lastIndexOf(".");
					if (index >= 0)
						ext = src.substring(index+1);
					// An extension the map does not know gives null, which nullToEmpty replaces
					// before the value is written as an attribute.
					type = StringUtils.nullToEmpty(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
					serializer.attribute("", "src", src);
					serializer.attribute("", "type", type);
					serializer.endTag("", "img");
					serializer.endTag("", "page");
				}
			}
			// Runs even when getItems() is null, so such a response still yields a bookmarks root
			// that has only its attributes.
			serializer.endTag("", "bookmarks");
			serializer.endDocument();
		} catch (Exception exc) {
			return null;
		}
		return writer.toString();
	}
}
