/*
 * Models a paged document: an insertion-ordered map of Page entries by id, a separate
 * insertion-ordered map of media objects by id, and a page direction string. Each Page holds its
 * pixel size, paper size strings and video and audio flags. It also keeps separate collections for
 * regions (a list and an id map), annotations, media links, page links, destination links, and the
 * media objects of its Layout. Getters return the live collections, so a builder can fill a page
 * either through add and put methods or by adding to the returned lists. Positional lookups such
 * as getPageAt walk the maps in insertion order.
 */
package app.document;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.util2.StringUtils;

public class Document implements Serializable {
	/**
	 * Defaults to "left". The setter stores whatever it receives, null included, and the getter
	 * passes it through StringUtils.nullToEmpty.
	 */
	private String pageDirection = "left";
	private LinkedHashMap<String, Page> pages = new LinkedHashMap<String, Page>();
	/**
	 * Document-wide media objects keyed by id, kept apart from the per-page Layout lists.
	 * putObject adds nothing to any page, and Page.addObject adds nothing here.
	 */
	private LinkedHashMap<String, Page.Layout.MediaObject> objects = new LinkedHashMap<String, Document.Page.Layout.MediaObject>();

	public void setPageDirection(String pageDirection) {
		this.pageDirection = pageDirection;
	}

	public String getPageDirection() {
		return StringUtils.nullToEmpty(pageDirection);
	}

	public static class Page implements Serializable, Cloneable {
		private String id = null;
		/**
		 * width and height are ints that getBounds turns into a rectangle anchored at the origin.
		 */
		private int width = 0;
		private int height = 0;
		/**
		 * Paper sizes are kept as text with a unit suffix, as the "0pt" defaults show, and nothing
		 * here parses them.
		 */
		private String paperWidth = "0pt";
		private String paperHeight = "0pt";
		/**
		 * Kept as a string rather than a boolean, so callers compare text.
		 */
		private String controlZoom = "false";
		private String size = null;

		private Layout layout = new Layout();

		/**
		 * regionsById and regions are filled separately: putRegion fills only the map and
		 * addRegion only the list. A region must be given to both to be found both by id and by
		 * position.
		 */
		private HashMap<String, Region> regionsById = new HashMap<String, Document.Page.Region>();
		private ArrayList<Annotation> annotations = new ArrayList<Document.Page.Annotation>();
		private ArrayList<MediaLink> mediaLinks = new ArrayList<Document.Page.MediaLink>();
		private ArrayList<PageLink> pageLinks = new ArrayList<Document.Page.PageLink>();
		private ArrayList<DestinationLink> destinationLinks = new ArrayList<Document.Page.DestinationLink>();

		private ArrayList<Region> regions = new ArrayList<Document.Page.Region>();

		/**
		 * Starts at -1 until setPageIndex assigns a position.
		 */
		private int pageIndex = -1;
		private boolean hasVideo = false;
		private boolean hasAudio = false;

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		public int getPageIndex() {
			return this.pageIndex;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getWidth() {
			return this.width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getHeight() {
			return this.height;
		}

		/**
		 * Example: a page of width 768 and height 1024 gives Rect(0, 0, 768, 1024).
		 */
		public Rect getBounds() {
			return new Rect(0, 0, width, height);
		}

		public void setPaperWidth(String paperWidth) {
			this.paperWidth = paperWidth;
		}

		public String getPaperWidth() {
			return StringUtils.nullToEmpty(paperWidth);
		}

		public void setPaperHeight(String paperHeight) {
			this.paperHeight = paperHeight;
		}

		public String getPaperHeight() {
			return StringUtils.nullToEmpty(paperHeight);
		}

		public void setControlZoom(String controlZoom) {
			this.controlZoom = controlZoom;
		}

		public String getControlZoom() {
			return StringUtils.nullToEmpty(controlZoom);
		}

		public void setSize(String size) {
			this.size = size;
		}

		public String getSize() {
			return StringUtils.nullToEmpty(size);
		}

		public void putRegion(String id, Region region) {
			regionsById.put(id, region);
		}

		// RegionsByIdのgetter
		public HashMap<String, Region> getRegionsById() {
			return regionsById;
		}

		public void addRegion(Region region) {
			regions.add(region);
		}

		public ArrayList<Region> getRegions() {
			return this.regions;
		}

		/**
		 * Appends to the objects list of this page's Layout, which is the same list getObjects
		 * returns; the Layout's own width and height stay unchanged.
		 */
		public void addObject(Page.Layout.MediaObject object) {
			layout.objects.add(object);
		}

		public void setHasVideo(boolean hasVideo) {
			this.hasVideo = hasVideo;
		}

		public boolean hasVideo() {
			return hasVideo;
		}

		public void setHasAudio(boolean hasAudio) {
			this.hasAudio = hasAudio;
		}

		public boolean hasAudio() {
			return hasAudio;
		}

		public ArrayList<Page.Layout.MediaObject> getObjects() {
			return this.layout.objects;
		}

		public ArrayList<Annotation> getAnnotations() {
			return this.annotations;
		}

		public ArrayList<PageLink> getPageLinks() {
			return this.pageLinks;
		}

		public ArrayList<MediaLink> getMediaLinks() {
			return this.mediaLinks;
		}

		public ArrayList<DestinationLink> getDestinationLinks() {
			return this.destinationLinks;
		}

		/**
		 * Object.clone copies field references, so the clone shares its layout, regionsById, and
		 * every link, annotation and region list with the original.
		 */
		@Override
		public Page clone() {
			try {
				return (Page) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		@Override
		public String toString() {
			StringBuilder _ret = new StringBuilder();
			_ret.append("{ ");
			_ret.append("id=" + getId());
			_ret.append(", width=" + getWidth());
			_ret.append(", height=" + getHeight());
			_ret.append(", paperWidth=" + getPaperWidth());
			_ret.append(", paperHeight=" + getPaperHeight());
			_ret.append(", controlZoom=" + getControlZoom());
			_ret.append(", size=" + getSize());
			_ret.append(", hasVideo=" + hasVideo());
			_ret.append(", hasAudio=" + hasAudio());
			_ret.append(" }");
			return _ret.toString();
		}

		/**
		 * Coordinates are floats. The constructor calls reset, so a new region has a null id, zero
		 * position and size, visible set to true and zIndex 0.
		 */
		public static class Region implements Serializable, Cloneable {
			private String id;
			private float left;
			private float top;
			private float width;
			private float height;
			private boolean visible;
			private int zIndex;

			public Region() {
				reset();
			}

			/**
			 * Restores the constructor's defaults on an existing instance so it can be reused.
			 */
			public void reset() {
				this.id = null;
				this.left = 0;
				this.top = 0;
				this.width = 0;
				this.height = 0;
				this.visible = true;
				this.zIndex = 0;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getId() {
				return StringUtils.nullToEmpty(id);
			}

			public void setLeft(float left) {
				this.left = left;
			}

			public float getLeft() {
				return this.left;
			}

			public void setTop(float top) {
				this.top = top;
			}

			public float getTop() {
				return this.top;
			}

			public void setWidth(float width) {
				this.width = width;
			}

			public float getWidth() {
				return this.width;
			}

			public void setHeight(float height) {
				this.height = height;
			}

			public float getHeight() {
				return this.height;
			}

			/**
			 * Each edge is cast to int on its own, which drops the fraction toward zero. Example:
			 * left 10.7 and width 5.6 give a left edge of 10 and a right edge of 16, since 10.7 +
			 * 5.6 = 16.3 truncates to 16.
			 */
			public Rect getRect() {
				return new Rect((int)left, (int)top, (int)(left + width), (int)(top + height));
			}

			public void setVisible(boolean visible) {
				this.visible = visible;
			}

			public boolean isVisible() {
				return this.visible;
			}

			public void setZIndex(int zIndex) {
				this.zIndex = zIndex;
			}

			public int getZIndex() {
				return zIndex;
			}

			@Override
			public Region clone() {
				try {
					return (Region) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("id=" + getId());
				_ret.append(", rect=" + getRect());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		/**
		 * region, asset, range and page all start as null, and each getter passes its field
		 * through StringUtils.nullToEmpty.
		 */
		public static class MediaLink implements Serializable, Cloneable {
			private String region = null;
			private String asset = null;
			private String range = null;
			private String page = null;

			public void setRegion(String region) {
				this.region = region;
			}

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setAsset(String asset) {
				this.asset = asset;
			}

			public String getAsset() {
				return StringUtils.nullToEmpty(asset);
			}

			public String getRange() {
				return StringUtils.nullToEmpty(range);
			}

			public String getPage() {
				return StringUtils.nullToEmpty(page);
			}

			@Override
			public MediaLink clone() {
				try {
					return (MediaLink) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("region=" + getRegion());
				_ret.append(", asset=" + getAsset());
				_ret.append(", range=" + getRange());
				_ret.append(", page=" + getPage());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		/**
		 * Pairs a region string with a page string; both start as null.
		 */
		public static class PageLink implements Serializable, Cloneable {
			private String region = null;
			private String page = null;

			public void setPage(String page) {
				this.page = page;
			}

			public String getPage() {
				return StringUtils.nullToEmpty(page);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			@Override
			public PageLink clone() {
				try {
					return (PageLink) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("region=" + getRegion());
				_ret.append(", page=" + getPage());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		/**
		 * Pairs a region string with a destination string; both start as null.
		 */
		public static class DestinationLink implements Serializable, Cloneable {
			private String region = null;
			private String destination = null;

			public void setDestination(String destination) {
				this.destination = destination;
			}

			public String getDestination() {
				return StringUtils.nullToEmpty(destination);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			@Override
			public DestinationLink clone() {
				try {
					return (DestinationLink) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("region=" + getRegion());
				_ret.append(", destination=" + getDestination());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		/**
		 * target starts as "popup" and transition as "none", while the other strings start as null
		 * and showAsset starts false.
		 */
		public static class Annotation implements Serializable, Cloneable {
			private String region = null;
			private String asset = null;
			private String range = null;
			private String page = null;
			private String target = "popup";
			private String destination = null;
			private boolean showAsset = false;
			private String transition = "none";

			public void setRegion(String region) {
				this.region = region;
			}

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setAsset(String asset) {
				this.asset = asset;
			}

			public String getAsset() {
				return StringUtils.nullToEmpty(asset);
			}

			public void setRange(String range) {
				this.range = range;
			}

			public String getRange() {
				return StringUtils.nullToEmpty(range);
			}

			public void setPage(String page) {
				this.page = page;
			}

			public String getPage() {
				return StringUtils.nullToEmpty(page);
			}

			public void setTarget(String target) {
				this.target = target;
			}

			public String getTarget() {
				return StringUtils.nullToEmpty(target);
			}

			public void setDestination(String destination) {
				this.destination = destination;
			}

			public String getDestination() {
				return StringUtils.nullToEmpty(destination);
			}

			public boolean isShowAsset() {
				return showAsset;
			}

			public String getTransition() {
				return StringUtils.nullToEmpty(transition);
			}

			@Override
			public Annotation clone() {
				try {
					return (Annotation) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("region=" + getRegion());
				_ret.append(", asset=" + getAsset());
				_ret.append(", range=" + getRange());
				_ret.append(", page=" + getPage());
				_ret.append(", target=" + getTarget());
				_ret.append(", destination=" + getDestination());
				_ret.append(", showAsset=" + isShowAsset());
				_ret.append(", transition=" + getTransition());
				_ret.append(" }");
				return _ret.toString();
			}
		}

		/**
		 * Holds the media object list used by Page.addObject and Page.getObjects. Its width and
		 * height are separate from the enclosing Page's own width and height.
		 */
		public static class Layout implements Serializable {
			private int width = 0;
			private int height = 0;
			private ArrayList<MediaObject> objects = new ArrayList<MediaObject>();

			public void setWidth(int width) {
				this.width = width;
			}

			public int getWidth() {
				return this.width;
			}

			public void setHeight(int height) {
				this.height = height;
			}

			public int getHeight() {
				return this.height;
			}

			@Override
			public String toString() {
				StringBuilder _ret = new StringBuilder();
				_ret.append("{ ");
				_ret.append("width=" + getWidth());
				_ret.append(", height=" + getHeight());
				_ret.append(" }");
				return _ret.toString();
			}

			/**
			 * Width and height are given at construction; position starts at 0, 0 and type at
			 * "unknown".
			 */
			public static class MediaObject implements Serializable, Cloneable {
				private String id = null;
				private String src = null;
				private String thumbnail = null;
				private String type = "unknown";
				private int left = 0;
				private int top = 0;
				private int width;
				private int height;
				private int pageNumber;
				private int sheetNumber;

				public MediaObject(int width, int height) {
					this.width = width;
					this.height = height;
					// Both numbers start at -1 until their setters are called.
					this.pageNumber = -1;
					this.sheetNumber = -1;
				}

				public void setId(String id) {
					this.id = id;
				}

				public String getId() {
					return StringUtils.nullToEmpty(id);
				}

				public void setSrc(String src) {
					this.src = src;
				}

				public String getSrc() {
					return StringUtils.nullToEmpty(src);
				}

				public void setThumbnail(String thumbnail) {
					this.thumbnail = thumbnail;
				}

				public String getThumbnail() {
					return StringUtils.nullToEmpty(thumbnail);
				}

				public void setType(String type) {
					this.type = type;
				}

				public String getType() {
					return StringUtils.nullToEmpty(type);
				}

				public void setLeft(int left) {
					this.left = left;
				}

				public int getLeft() {
					return this.left;
				}

				public void setTop(int top) {
					this.top = top;
				}

				public int getTop() {
					return this.top;
				}

				public void setWidth(int width) {
					this.width = width;
				}

				public int getWidth() {
					return this.width;
				}

				public void setHeight(int height) {
					this.height = height;
				}

				public int getHeight() {
					return this.height;
				}

				/**
				 * Example: left 10, top 20, width 100 and height 50 give Rect(10, 20, 110, 70).
				 */
				public Rect getRect() {
					return new Rect(left, top, left + width, top + height);
				}

				public void setPageNumber(int pageNumber) {
					this.pageNumber = pageNumber;
				}

				public int getPageNumber() {
					return this.pageNumber;
				}

				public void setSheetNumber(int sheetNumber) {
					this.sheetNumber = sheetNumber;
				}

				public int getSheetNumber() {
					return this.sheetNumber;
				}

				/**
				 * Every field is an int or a String, and Strings are immutable, so changing the
				 * copy through its setters never affects the original.
				 */
				@Override
				public MediaObject clone() {
					try {
						return (MediaObject) super.clone();
					} catch (CloneNotSupportedException e) {
						throw new InternalError(e.toString());
					}
				}

				@Override
				public String toString() {
					StringBuilder _ret = new StringBuilder();
					_ret.append("{ ");
					_ret.append("id=" + getId());
					_ret.append(", src=" + getSrc());
					_ret.append(", thumbnail=" + getThumbnail());
					_ret.append(", type=" + getType());
					_ret.append(", rect=" + getRect());
					_ret.append(", pageNumber=" + getPageNumber());
					_ret.append(", sheetNumber=" + getSheetNumber());
					_ret.append(" }");
					return _ret.toString();
				}
			}
		}
	}

	/**
	 * Walks the map's values in insertion order, counting up to index, so the cost grows with the
	 * index. It returns null for a negative index or for one at or past getObjectCount.
	 */
	public Page.Layout.MediaObject getObjectAt(int index) {
		int count = 0;
		for (Page.Layout.MediaObject object : objects.values()) {
			if (index == count)
				return object;
			count++;
		}
		return null;
	}

	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * Same walk as getObjectAt, but over pages. Example: with pages put as "p1", "p2", "p3",
	 * getPageAt(1) returns the "p2" page and getPageAt(3) returns null.
	 */
	public Page getPageAt(int index) {
		int count = 0;
		for (Page page : pages.values()) {
			if (index == count)
				return page;
			count++;
		}
		return null;
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Returns null when no page was put under id.
	 */
	public Page getPage(String id) {
		return pages.get(id);
	}

	/**
	 * Putting an existing id replaces its Page but keeps that id's original position for
	 * getPageAt, since LinkedHashMap does not reorder on re-insertion.
	 */
	public void putPage(String id, Page page) {
		pages.put(id, page);
	}

	/**
	 * As with putPage, a repeated id replaces the object in place, so getObjectAt positions do not
	 * shift.
	 */
	public void putObject(String id, Page.Layout.MediaObject object) {
		objects.put(id, object);
	}

	public Page.Layout.MediaObject getObject(String id) {
		return objects.get(id);
	}

	public boolean hasObject(String id) {
		return objects.containsKey(id);
	}

	/**
	 * Returns the live map, so pages put through it are seen by getPage, getPageAt and
	 * getPageCount.
	 */
	public LinkedHashMap<String, Page> getPages() {
		return pages;
	}
}
