/*
 * Decodes bitmaps, opens streams and reads document tables for a path through ResourceLoader,
 * always passing the density held by one shared instance, and can join several page images side by
 * side into one RGB_565 bitmap.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

import app.document.Spread;
import app.document.TextRegions;
import app.document.TileMap;
import app.util2.FileUtils;

public class BitmapLoader {
	private int sampleDensity = 0;

	/**
	 * The JVM initialises this nested holder on the first call to getInstance, which creates the
	 * single instance lazily without explicit locking.
	 */
	private static class Holder {
		static final BitmapLoader instance = new BitmapLoader();
	}

	public static BitmapLoader getInstance() {
		return Holder.instance;
	}

	/**
	 * Overwrites the density on the one shared instance, so the new value applies to every holder
	 * of it from then on.
	 */
	public static BitmapLoader getInstance(int sampleDensity) {
		BitmapLoader loader = Holder.instance;
		loader.sampleDensity = sampleDensity;
		return loader;
	}

	private BitmapLoader() {
	}

	public Bitmap loadBitmap(String path) {
		return ResourceLoader.decodeBitmap(path, sampleDensity);
	}

	public Bitmap loadScaled(String path, float scale) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;

		// The sample size is the whole-number inverse of the scale: 0.3 gives 3 and 0.5 gives 2.
		// Any scale above 1 gives 0, which is raised to 1 so the image decodes at full size.
		int sampleSize = (int) (1.0F / scale);
		if (sampleSize < 1)
			sampleSize = 1;

		opts.inSampleSize = sampleSize;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		return decode(path, opts);
	}

	public Bitmap loadResized(String path, int reqWidth, int reqHeight) {
		return ResourceLoader.decodeSampledBitmap(path, this.sampleDensity, reqWidth, reqHeight);
	}

	public InputStream openStream(String path) {
		return ResourceLoader.openStream(path, this.sampleDensity);
	}

	private Bitmap decode(String path, BitmapFactory.Options opts) {
		return ResourceLoader.decodeBitmapWithOptions(path, this.sampleDensity, opts);
	}

	/**
	 * If any page fails to load, the pages already loaded are recycled and null is returned; an
	 * empty array also gives null because width times height is 0. Pages are drawn left to right
	 * in array order when direction is 0, otherwise in reverse, and each source is recycled once
	 * drawn. Example: widths 800 and 600 with direction 1 give a 1400-wide bitmap with the second
	 * page at x 0 and the first at x 600.
	 */
	public synchronized Bitmap combinePages(String basepath, String[] pageNames, float scale, int direction) {
		Bitmap[] bitmaps = new Bitmap[pageNames.length];
		int totalWidth = 0;
		int maxHeight = 0;
		int i;

		for (i = 0; i < pageNames.length; ++i) {
			if (basepath != null) {
				bitmaps[i] = loadScaled(FileUtils.joinPath(basepath, pageNames[i]), scale);
			} else {
				bitmaps[i] = loadScaled(pageNames[i], scale);
			}

			if (bitmaps[i] != null) {
				totalWidth += bitmaps[i].getWidth();
				if (maxHeight < bitmaps[i].getHeight())
					maxHeight = bitmaps[i].getHeight();
			} else {
				for (int j = 0; j < i; ++j)
					bitmaps[j].recycle();
				return null;
			}
		}

		if ((totalWidth * maxHeight) <= 0)
			return null;

		Bitmap combined = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(combined);

		int index;
		int step;

		if (direction == 0) {
			index = 0;
			step = 1;
		} else {
			index = pageNames.length - 1;
			step = -1;
		}

		totalWidth = 0;
		for (i = 0; i < pageNames.length; ++i) {
			if (bitmaps[index] != null) {
				canvas.drawBitmap(bitmaps[index], totalWidth, 0.0F, null);
				totalWidth += bitmaps[index].getWidth();
				bitmaps[index].recycle();
				bitmaps[index] = null;
				index += step;
			}
		}

		return combined;
	}

	public TileMap getMeta(String path) {
		return ResourceLoader.loadMetadata(path, this.sampleDensity);
	}

	public Spread getIndex(String path) {
		return ResourceLoader.loadTable(path, this.sampleDensity);
	}

	public TextRegions getTable(String path) {
		return ResourceLoader.loadLayout(path, this.sampleDensity);
	}
}
