/*
 * Holds a serializable model of content: an insertion-ordered map of PageInfo entries keyed by
 * string, plus one ViewerSettings for the whole content. Each PageInfo keeps an ordered list of
 * PageObject entries. Each PageObject stores six setting strings copied out of a MeCLTables and
 * can rebuild a new MeCLTables from them, along with a list of ObjectProperty ranges. Callers fill
 * the model through setters and add methods and read it back through getters that return the live
 * collections, so changes made to a returned list or map land directly in this model.
 */
package app.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.mecl.MeCLTables;

import app.util2.StringUtils;

public class ContentInfo implements Serializable {

	/**
	 * Keyed by whatever string the caller puts into the returned map. LinkedHashMap keeps pages in
	 * first-insertion order, and putting an existing key replaces its PageInfo without moving it.
	 */
	private LinkedHashMap<String, PageInfo> pages = new LinkedHashMap<String, PageInfo>();
	/**
	 * Starts as a fresh instance, so getSettings returns null only after setSettings has been
	 * given null.
	 */
	private ViewerSettings settings = new ViewerSettings();

	/**
	 * One page's entry: an id and an ordered list of PageObject entries appended by addObject.
	 */
	public static class PageInfo implements Serializable, Cloneable {
		private String id = null;
		private ArrayList<PageObject> objects = new ArrayList<ContentInfo.PageInfo.PageObject>();

		/**
		 * type is an int code that getObjectsByType and hasMarkedObject compare; the six setting
		 * strings start empty and setMeclTables writes all of them together.
		 */
		public static class PageObject implements Serializable, Cloneable {
			private int type = 0;
			private String id = null;
			private String viewerSetting = "";
			private String formSetting = "";
			private String compSetting = "";
			private String paragStyle = "";
			private String charStyle = "";
			private String font = "";
			private ArrayList<ObjectProperty> ranges = new ArrayList<ObjectProperty>();

			public void setType(int type) {
				this.type = type;
			}

			public void setId(String id) {
				this.id = id;
			}

			/**
			 * Copies the six strings out of the given table, so this object keeps strings rather
			 * than a reference to the passed MeCLTables.
			 */
			public void setMeclTables(MeCLTables mecl) {
				this.viewerSetting = mecl.getViewerSetting();
				this.formSetting = mecl.getFormSetting();
				this.compSetting = mecl.getCompSetting();
				this.paragStyle = mecl.getParagStyle();
				this.charStyle = mecl.getCharStyle();
				this.font = mecl.getFont();
			}

			public void addRange(ObjectProperty range) {
				this.ranges.add(range);
			}

			/**
			 * Each call builds a new MeCLTables from the stored strings, so changes to the
			 * returned instance never reach this object's fields.
			 */
			public MeCLTables getMeclTables() {
				MeCLTables mecl = new MeCLTables();
				mecl.setViewerSetting(viewerSetting);
				mecl.setFormSetting(formSetting);
				mecl.setCompSetting(compSetting);
				mecl.setParagStyle(paragStyle);
				mecl.setCharStyle(charStyle);
				mecl.setFont(font);
				return mecl;
			}

			/**
			 * Returns the same list that addRange appends to.
			 */
			public ArrayList<ObjectProperty> getRanges() {
				return ranges;
			}

			public String getId() {
				return StringUtils.nullToEmpty(id);
			}

			public int getType() {
				return type;
			}

			/**
			 * The prefix match uses String.startsWith, so it is case-sensitive.
			 */
			public boolean isMailLink() {
				return this.id.startsWith("mailto:");
			}

			public boolean isTelLink() {
				return this.id.startsWith("tel:");
			}

			/**
			 * Object.clone copies fields one for one, so the clone shares the same ranges list
			 * with the original, and a range added to either is seen by both.
			 */
			@Override
			public PageObject clone() {
				try {
					return (PageObject) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("id=" + getId());
				_ret.append(", type=" + getType());
				_ret.append(", rangeList.size=" + getRanges().size());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		public void setId(String id) {
			this.id = id;
		}

		public void addObject(PageObject object) {
			objects.add(object);
		}

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public ArrayList<PageObject> getObjects() {
			return this.objects;
		}

		/**
		 * The clone shares this page's objects list, because Object.clone copies the field
		 * reference.
		 */
		@Override
		public PageInfo clone() {
			try {
				return (PageInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		/**
		 * Builds a new list of the objects whose type equals the argument, in the order they were
		 * added. It returns an empty list when none match, and the result can be changed without
		 * touching this page.
		 */
		public ArrayList<PageObject> getObjectsByType(int type) {
			ArrayList<PageObject> list = new ArrayList<PageObject>();
			for (int index = 0, length = objects.size(); index < length; index++) {
				PageObject object = objects.get(index);
				if (object.getType() == type) {
					list.add(object);
				}
			}
			return list;
		}

		/**
		 * Stops at the first object whose type is 1282; a page with no objects returns false.
		 */
		public boolean hasMarkedObject() {
			for (PageObject po : this.objects) {
				if (po.getType() == 1282) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Content-wide settings: a type string that defaults to "unknown", plus the same six setting
	 * strings that PageObject keeps.
	 */
	public static class ViewerSettings implements Serializable, Cloneable {
		private String type = "unknown";
		private String viewerSetting = "";
		private String formSetting = "";
		private String compSetting = "";
		private String paragStyle = "";
		private String charStyle = "";
		private String font = "";

		public String getType() {
			return StringUtils.nullToEmpty(type);
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setViewerSetting(String viewerSetting) {
			this.viewerSetting = viewerSetting;
		}

		public void setFormSetting(String formSetting) {
			this.formSetting = formSetting;
		}

		public void setCompSetting(String compSetting) {
			this.compSetting = compSetting;
		}

		public void setParagStyle(String paragStyle) {
			this.paragStyle = paragStyle;
		}

		public void setCharStyle(String charStyle) {
			this.charStyle = charStyle;
		}

		public void setFont(String font) {
			this.font = font;
		}

		/**
		 * toMeclTablesWithoutFont below differs only in never calling setFont, so its font is
		 * whatever a new MeCLTables starts with.
		 */
		public MeCLTables toMeclTables() {
			MeCLTables mecl = new MeCLTables();
			mecl.setViewerSetting(viewerSetting);
			mecl.setFormSetting(formSetting);
			mecl.setCompSetting(compSetting);
			mecl.setParagStyle(paragStyle);
			mecl.setCharStyle(charStyle);
			mecl.setFont(font);
			return mecl;
		}

		public MeCLTables toMeclTablesWithoutFont() {
			MeCLTables mecl = new MeCLTables();
			mecl.setViewerSetting(viewerSetting);
			mecl.setFormSetting(formSetting);
			mecl.setCompSetting(compSetting);
			mecl.setParagStyle(paragStyle);
			mecl.setCharStyle(charStyle);
			return mecl;
		}

		@Override
		public ViewerSettings clone() {
			try {
				return (ViewerSettings) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		@Override
		public String toString() {
			StringBuilder _ret = new StringBuilder();
			_ret.append("{ ");
			_ret.append("type=" + getType());
			_ret.append(", meclTables=" + toMeclTables());
			_ret.append(" }");
			return _ret.toString();
		}
	}

	/**
	 * id, value and valueEnd start as null and type as "unknown"; every getter passes its field
	 * through StringUtils.nullToEmpty.
	 */
	public static class ObjectProperty implements Serializable, Cloneable {
		private String id = null;
		private String type = "unknown";
		private String value = null;
		private String valueEnd = null;

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return StringUtils.nullToEmpty(type);
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return StringUtils.nullToEmpty(value);
		}

		public void setValueEnd(String value) {
			this.valueEnd = value;
		}

		public String getValueEnd() {
			return StringUtils.nullToEmpty(valueEnd);
		}

		@Override
		public ObjectProperty clone() {
			try {
				return (ObjectProperty) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		@Override
		public String toString() {
			StringBuilder _ret = new StringBuilder();
			_ret.append("{ ");
			_ret.append("id=" + getId());
			_ret.append(", type=" + getType());
			_ret.append(", value=" + getValue());
			_ret.append(", valueEnd=" + getValueEnd());
			_ret.append(" }");
			return _ret.toString();
		}
	}

	public LinkedHashMap<String, PageInfo> getPages() {
		return this.pages;
	}

	public void setSettings(ViewerSettings settings) {
		this.settings = settings;
	}

	public ViewerSettings getSettings() {
		return this.settings;
	}
}
