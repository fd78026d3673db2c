/*
 * Saves annotation sheets as XML in the app-private "xml" directory, at <folder>/InputData.xml,
 * and parses them back into a map of sheets keyed by id. Saving sorts the sheets, lets each Sheet
 * write its own elements into one document, and writes that text in UTF-8. Loading runs an
 * XmlPullParser over the file and keeps its state in fields: items, currentId, currentType,
 * itemIndex and attributes. Start tags reset or create that state and read id and type. Text is
 * stored under the most recently opened tag. Closing InputData builds an annotation, and closing
 * InputDataList builds a Sheet. The static helpers turn colors, rects and point lists into strings
 * and back.
 */
package app.annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.util2.FileUtils;
import app.util2.StringUtils;

public class AnnotationXmlStore {
	private static AnnotationXmlStore instance = null;
	private ArrayList<Annotation> items = null;
	// 現在解析中の要素の属性値
	private String currentId = null;
	private int currentType = 0;
	private int itemIndex = 0;
	private Map<String, String> attributes = null;

	private AnnotationXmlStore() {};

	protected static String colorToHex(int color) {
		String str;
		StringBuilder strBld = new StringBuilder();
		
		strBld.append("#");
		// Each channel is padded to two lowercase hex digits. For example, alpha 255, red 0, green
		// 10 and blue 128 become "#ff000a80", which parseColor reads back.
		strBld.append(((str = Integer.toHexString(Color.alpha(color))).length() == 1) ? "0" + str : str);
		strBld.append(((str = Integer.toHexString(Color.red(color))).length() == 1) ? "0" + str : str);
		strBld.append(((str = Integer.toHexString(Color.green(color))).length() == 1) ? "0" + str : str);
		strBld.append(((str = Integer.toHexString(Color.blue(color))).length() == 1) ? "0" + str : str);
		
		return strBld.toString();
	}

	protected static String rectToString(Rect rect) {
		String str = null;
		
		if(rect != null) {
			// Stores left, top, width and height. parseRect reverses it: Rect(10,20,40,60) becomes
			// "10,20,30,40", which becomes Rect(10,20,40,60) again.
			str = String.format("%d,%d,%d,%d", rect.left, rect.top, rect.width(), rect.height());
		}
		
		return StringUtils.nullToEmpty(str);
	}

	/*
	 * <, > 等をXMLエンコードする
	 */
	protected static String escapeXml(String text) {
		String result = "";

		if (!TextUtils.isEmpty(text)) {
			// "&" must be replaced first, or the ampersands added by the later entities would be
			// escaped again. A null or empty text gives "".
			result = text.replace("&", "&amp;");
			result = result.replace("<", "&lt;");
			result = result.replace(">", "&gt;");
			result = result.replace("\"", "&quot;");
			result = result.replace("'", "&apos;");
		}

		return result;
	}

	/**
	 * Writes "x,y" pairs separated by single spaces with no trailing space, the form parsePoints
	 * splits. An empty list gives "".
	 */
	protected static String pointsToString(ArrayList<Point> points) {
		Point point;
		StringBuilder strBld = new StringBuilder();

		int size = points.size();
		for(int i = 0; i < size; i++) {
			point = points.get(i);

			strBld.append(point.x);
			strBld.append(",");
			strBld.append(point.y);

			if(i < size - 1) {
				strBld.append(" ");
			}
		}
		
		return strBld.toString();
	}

	/** 
	 * XML文字列を作成する
	 */
	private static String buildXml(SortedMap<String, Sheet> entries) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		/* 出力先を設定 */
		try {
			serializer.setOutput(writer);

			// ドキュメント開始
			serializer.startDocument("UTF-8", null);

			// ルート階層
			serializer.startTag(null, "InputDataRoot");
			serializer.attribute(null, "version", "1.0.1");
			serializer.attribute(null, "xmlns", "http://www.publisher.example/2010/issue/annotation");

			for (Sheet entry : entries.values()) {
				// Each Sheet writes its own elements and returns the serializer to go on with. Any
				// exception while building makes the method return null.
				serializer = entry.writeXml(serializer);
			}

			// ルート階層終了
			serializer.endTag(null, "InputDataRoot");

			// ドキュメント終了
			serializer.endDocument();
		} catch(Exception exception) {
			return null;
		}

		return writer.toString();
	}

	public static synchronized AnnotationXmlStore getInstance() {
		if (instance == null)
			instance = new AnnotationXmlStore();

		return instance;
	}

	public static void deleteAll(Context context) {
		File dir = context.getDir("xml", Context.MODE_PRIVATE);
		// File.delete removes only an empty directory, so the contents are deleted first.
		FileUtils.deleteRecursively(dir);
	}

	public static void deleteFile(Context context, String folder) {
		File dir = context.getDir("xml", Context.MODE_PRIVATE);
		// Removes only that folder's InputData.xml. The folder itself stays.
		File file = new File(FileUtils.joinPath(dir.getPath(), folder), "InputData.xml");
		file.delete();
	}

	/**
	 * Stores element text under the name of the most recently opened tag. An empty tag name is
	 * skipped.
	 */
	private void putAttribute(String tag, String value) {
		String key;
		
		if (!TextUtils.isEmpty(key = tag)) {
			attributes.put(key, value);
		}
	}

	/**
	 * Only "id" and "type" are read. The latest of each overwrites currentId or currentType, and
	 * type must parse as an integer.
	 */
	private void handleAttribute(String tagName, String attributeName, String value) {
		if(TextUtils.isEmpty(tagName))
			 return;
		
		if(!TextUtils.isEmpty(attributeName)) {
			if (attributeName.equals("id"))
				currentId = value;
	
			if (attributeName.equals("type"))
				currentType = Integer.valueOf(value).intValue();
		}
	}


	/**
	 * Creates the folder if it is missing, then writes the XML. Returns writeFile's result.
	 */
	protected static boolean save(Context context, String folder, SortedMap<String, Sheet> entries) {
		String xml = buildXml(entries);
		File dir = context.getDir("xml", Context.MODE_PRIVATE);
		File file = new File(dir, folder);
		if (!file.exists())
			file.mkdir();

		String path = FileUtils.joinPath(file.getPath(), "InputData.xml");

		return writeFile(path, xml);
	}

	protected static int parseColor(String colorString) {
		return Color.parseColor(colorString);
	}

	private static boolean writeFile(String path, String text) {
		File output = null;
		FileOutputStream stream = null;
		OutputStreamWriter writer = null;
		PrintWriter printer = null;
		
		try {
			output = new File(path);
			output.getParentFile().mkdirs();
			// The old file is deleted first, so opening it in append mode still starts from an
			// empty file.
			if (output.exists())
				output.delete();

			stream = new FileOutputStream(output, true);
			writer = new OutputStreamWriter(stream, "UTF-8");

			printer = new PrintWriter(writer);
			printer.write(text);

			// This returns true once the text has been handed to the writers. The finally block
			// then closes and flushes them.
			return true;
		} catch(IOException e) {
		} finally {
			FileUtils.closeQuietly(printer);
			FileUtils.closeQuietly(writer);
			FileUtils.closeQuietly(stream);
		}
		
		return false;
	}

	/**
	 * Expects "x,y" tokens separated by single spaces, the form pointsToString writes. Null or
	 * empty input gives an empty list.
	 */
	protected static ArrayList<Point> parsePoints(String point) {
		ArrayList<Point> list = new ArrayList<Point>();
		
		if(!TextUtils.isEmpty(point)) {
			String[] arr = point.split(" ");
			for(String p : arr) {
				String[] xy = p.split(",");
				int x = Integer.valueOf(xy[0]);
				int y = Integer.valueOf(xy[1]);
				
				list.add(new Point(x, y));
			}
		}
		
		return list;
	}

	protected static Rect parseRect(String rect) {
		String[] arr;
		Rect ret = new Rect();
		
		// Null or empty input returns an empty Rect at 0,0,0,0.
		if(!TextUtils.isEmpty(rect)) {
			try {
				arr = rect.split(",");
				int x = Integer.valueOf(arr[0]);
				int y = Integer.valueOf(arr[1]);
				int width = Integer.valueOf(arr[2]);
				int height = Integer.valueOf(arr[3]);
				
				ret.set(x, y, x + width, y + height);
			} catch(NullPointerException e) { }
		}
		
		return ret;
	}

	/**
	 * Runs on each end tag. Closing InputData turns the collected attributes into an annotation of
	 * currentType with the running itemIndex. Closing InputDataList returns a Sheet built from
	 * currentId and items, then clears items. Every other tag returns null.
	 */
	private Sheet createItem(String tagName) {
		Sheet ret = null;
		
		if(TextUtils.isEmpty(tagName))
			 return ret;
		
		if(tagName.equals("InputData")) {
			Annotation a = null;
			
			// Type codes: 1 freehand, 2 note, 3 line; any other type adds a null entry to items.
			switch(currentType) {
				case 1:
					a = new FreehandAnnotation(itemIndex, attributes);
					break;
					
				case 2:
					a = new NoteAnnotation(itemIndex, attributes);
					break;
					
				case 3:
					a = new LineAnnotation(itemIndex, attributes);
					break;
			}
			
			items.add(a);
			
			itemIndex++;
			
			attributes.clear();
		} else if (tagName.equals("InputDataList")) {
			ret = new Sheet(currentId, items);
			items.clear();
		}
		
		return ret;
	}

	private void handleStartTag(String tagName) {
		if(TextUtils.isEmpty(tagName))
			 return;
		
		if (tagName.equals("InputDataRoot"))
			itemIndex = 0;

		if (tagName.equals("InputData"))
			attributes = new HashMap<>();
	}

	/**
	 * A missing file throws FileNotFoundException, which is caught, so the caller gets an empty
	 * map. A parse error part-way keeps the sheets already finished.
	 */
	protected HashMap<String, Sheet> load(Context context, String folder) {
		Sheet sheet = null;
		HashMap<String, Sheet> map = new HashMap<>();
		XmlPullParser parser;
		File file;
		File dir;
		FileInputStream stream = null;

		try {
			dir = context.getDir("xml", Context.MODE_PRIVATE);
			file = new File(dir, folder);
			if (!file.exists())
				file.mkdir();

			String filePath = FileUtils.joinPath(file.getPath(), "InputData.xml");
			stream = new FileInputStream(filePath);

			// Reads the whole file in one call, sized by available(), and decodes it with the
			// platform default charset.
			byte[] arrayOfByte = new byte[stream.available()];
			stream.read(arrayOfByte);

			// The BOM is stripped and tabs are removed so that indentation does not reach
			// putAttribute as text.
			String xml = FileUtils.removeBom(new String(arrayOfByte)).replace("\t", "");

			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));

			items = new ArrayList<Annotation>();
			attributes = new HashMap<String, String>();

			int type = parser.getEventType();
			String tagName = null;
			while(type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					handleStartTag(tagName);
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String parserlAttributeName = parser.getAttributeName(i);
						String parserAttributeValue = parser.getAttributeValue(i);
						handleAttribute(tagName, parserlAttributeName, parserAttributeValue);
					}
					break;
					
				case XmlPullParser.END_TAG:
					String parserName = parser.getName();
					sheet = createItem(parserName);
					if (sheet != null)
						map.put(currentId, sheet);
					break;
					
				case XmlPullParser.TEXT:
					String value = parser.getText();
					// Text made of a single newline is skipped. Any other text, such as
					// indentation spaces, is stored under tagName.
					if (value != null && !value.equals("\n"))
						putAttribute(tagName, value);
				}
				type = parser.next();
			}
		} catch(XmlPullParserException e) {
		} catch(IOException e) {
		} finally {
			FileUtils.closeQuietly(stream);
		}
		return map;
	}
}
