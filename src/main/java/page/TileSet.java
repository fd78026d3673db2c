package page;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The tiles of one page image: one Level per resolution layer of the slices metadata, each with
 * its tiles laid out in page pixels of that level. PageView synchronises on the set while it
 * changes tile states and bitmaps.
 */
public class TileSet {
	private int width = 0;
	private int height = 0;
	/**
	 * Null until setLevels; getLevel and recycle both allow for that.
	 */
	private Level[] levels = null;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Level[] getLevels() {
		return levels;
	}

	public void setLevels(Level[] levels) {
		this.levels = levels;
	}

	/**
	 * Null for an index outside the levels, or before any level is set.
	 */
	public Level getLevel(int index) {
		if (levels == null || index < 0 || index >= levels.length) {
			return null;
		}
		return levels[index];
	}

	/**
	 * Recycles and drops every tile bitmap; the layout of the tiles is kept.
	 */
	public synchronized void recycle() {
		if (levels == null) return;
		for (Level level : levels) {
			if (level == null || level.getTiles() == null) continue;
			for (Tile tile : level.getTiles()) {
				// Only tiles that hold a bitmap are touched; path, rect and state are kept.
				if (tile != null && tile.getBitmap() != null) {
					// Recycled before the reference is dropped, so anything else still holding
					// this bitmap must not draw it afterwards.
					tile.getBitmap().recycle();
					tile.setBitmap(null);
					// Back to 0, as for a new tile.
					tile.setAlpha(0);
				}
			}
		}
	}

	public static class Level {
		private int width = 0;
		private int height = 0;
		private Tile[] tiles = null;
		/**
		 * Set from outside; the level does not count loads itself.
		 */
		private int loadedCount = 0;

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public Tile[] getTiles() {
			return tiles;
		}

		public void setTiles(Tile[] tiles) {
			this.tiles = tiles;
		}

		public int getLoadedCount() {
			return loadedCount;
		}

		public void setLoadedCount(int loadedCount) {
			this.loadedCount = loadedCount;
		}

		/**
		 * True once every tile of the level has been loaded.
		 */
		public boolean isLoaded() {
			// A level with no tiles counts as loaded, since 0 >= 0. A null tile array never does.
			return tiles != null && loadedCount >= tiles.length;
		}
	}

	/**
	 * One image file of a level. A new tile is in state 0 (idle), transparent and without bitmap.
	 */
	public static class Tile {
		private String path = null;
		/**
		 * getRect hands out this instance, so a caller changing it moves the tile.
		 */
		private final Rect rect = new Rect();
		private int state = 0;
		private Bitmap bitmap = null;
		private int alpha = 0;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(int left, int top, int right, int bottom) {
			rect.set(left, top, right, bottom);
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		/**
		 * The sum is not clamped; keeping alpha in range is up to the caller.
		 */
		public void addAlpha(int delta) {
			alpha += delta;
		}
	}
}
