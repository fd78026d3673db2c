/*
 * Renders one laid-out sheet onto an Android Canvas in three callable passes: background (frame
 * fills, some images, video posters, lines and rectangles of draw order 1, character backgrounds),
 * foreground (further images, gaiji glyph images, characters, lines and rectangles of draw order
 * 0) and an image's caption. Every element position goes through SheetDrawParams, which scales
 * sheet coordinates and then adds a pixel offset. Encoded image bytes come from a
 * SheetDrawCallback, which also draws an alternative when an image yields no bitmap. Drawing
 * shares one static Paint, Rect, RectF and small arrays, used while holding the lock on
 * sharedPaint, plus a process-wide SharedBuffer int array for rasterized text. Static flags set
 * through the setters (honto, CJK, link colors, spread centering) change the output of every later
 * draw.
 */
package jp.co.dalvozo.mecl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

/**
 * All members are static, so the configuration flags and the shared drawing objects below are
 * common to every caller in the process.
 */
public class SheetDrawUtils
{
	/**
	 * Mapping from sheet coordinates to target pixels: positions are scaled, rounded and then
	 * offset, sizes are only scaled. For example, with scalingFactor 1.5 and offsetX 10, sheet x 7
	 * becomes round(10.5) + 10 = 21. width and height describe the target pixel area; they bound
	 * culling and size the rasterize buffer.
	 */
	public static class SheetDrawParams
	{
		/**
		 * Also used as the row stride of the rasterize buffer, so it must match the pixel width
		 * that SheetInfo.getPixels fills.
		 */
		public int width;
		public int height;
		public int offsetX;
		public int offsetY;
		public float scalingFactor;

		public SheetDrawParams()
		{
			super();
			this.width = 0;
			this.height = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			this.scalingFactor = 1.0f;
		}

		/**
		 * Rounding happens before the offset is added, so integer offsets stay exact; a right edge
		 * mapped on its own may differ by one pixel from left plus getDrawSize(width).
		 */
		public int getDrawPositionX(int pos)
		{
			return Math.round(pos * this.scalingFactor) + this.offsetX;
		}

		public int getDrawPositionY(int pos)
		{
			return Math.round(pos * this.scalingFactor) + this.offsetY;
		}

		/**
		 * Unrounded variant; the int overload below rounds half up, so size 3 at factor 0.5 gives
		 * 2 there but 1.5 here.
		 */
		public float getDrawSize(float size)
		{
			return size * this.scalingFactor;
		}

		public int getDrawSize(int size)
		{
			return Math.round(size * this.scalingFactor);
		}

		public void set(int width, int height, int offsetX, int offsetY, float scalingFactor)
		{
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.scalingFactor = scalingFactor;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			builder.append("{ width=");
			builder.append(this.width);
			builder.append(", height=");
			builder.append(this.height);
			builder.append(", offsetX=");
			builder.append(this.offsetX);
			builder.append(", offsetY=");
			builder.append(this.offsetY);
			builder.append(", scalingFactor=");
			builder.append(this.scalingFactor);
			builder.append(" }");

			return builder.toString();
		}
	}

	/**
	 * Process-wide holder for the int array that rasterized characters are written into before
	 * being blitted; callers lock on the instance for the whole fill-and-draw sequence so two
	 * renders cannot overwrite each other's pixels.
	 */
	public static class SharedBuffer
	{
		private static SharedBuffer sharedInstance = null;
		private int[] rasterizeBuffer = null;

		public static SharedBuffer getInstance()
		{
			if (sharedInstance == null) {
				sharedInstance = new SharedBuffer();
			}

			return sharedInstance;
		}

		/**
		 * The array only grows: a request for 100 after one for 400 returns the 400-element array,
		 * and elements beyond the requested size keep pixels from earlier draws.
		 */
		public int[] getRasterizeBuffer(int size)
		{
			if (rasterizeBuffer == null || rasterizeBuffer.length < size) {
				// Clearing the field first means the old array is no longer reachable through it
				// while the new, larger one is allocated.
				rasterizeBuffer = null;
				rasterizeBuffer = new int[size];
			}

			return rasterizeBuffer;
		}
	}

	/**
	 * Supplies encoded image bytes for gaiji glyphs, sheet images (always asked with offset 0
	 * here) and video posters; a null return means no data and sends the caller down its fallback
	 * path. drawAlternateImage receives the image's unscaled sheet rectangle together with the
	 * params to map it.
	 */
	public interface SheetDrawCallback
	{
		void drawAlternateImage(Canvas canvas, Rect imgRect, SheetDrawParams param);
		byte[] getGaijiByteArray(SheetGaijiInfo gaijiInfo);
		byte[] getImageByteArray(SheetImgInfo imgInfo, int offset);
		byte[] getVideoPosterByteArray(SheetVideoInfo videoInfo);
	}

	/**
	 * When true, a center-spread image or poster spans the whole width, character skew uses the
	 * other sign and magnitude, and gaiji without an anchor default to black.
	 */
	private static boolean honto = false;
	/**
	 * Only when set are characters drawn one at a time with Paint text before the rasterized
	 * pixels; otherwise only the rasterized layer is drawn.
	 */
	private static boolean cjkEnabled = false;
	/**
	 * These three colors replace a character's foreground color in resolveLinkColor according to
	 * its link type.
	 */
	private static int linkColor;
	private static int visitedLinkColor;
	private static int internalLinkColor;
	private static boolean disableLinkColor = false;
	/**
	 * Public and also reachable through its setter; same effect as honto on spread-centered images
	 * and posters.
	 */
	public static boolean mFitPageSpreadCenterImageToScreen = false;


	/**
	 * Reset at the start of each use, so no setting leaks between elements; every use is inside
	 * synchronized (sharedPaint), which also guards the Rect, RectF and arrays below.
	 */
	private static final Paint sharedPaint = new Paint();
	private static final Rect sharedRect = new Rect();
	private static final RectF sharedRectF = new RectF();
	/**
	 * Corner radii in x,y pairs: [0],[1] left-top, [2],[3] right-top, [4],[5] left-bottom, [6],[7]
	 * right-bottom.
	 */
	private static final int[] radiusBuffer = new int[8];
	/**
	 * On and off lengths handed to DashPathEffect by drawRect and drawBorderSegments.
	 */
	private static final float[] dashBuffer = new float[2];
	/**
	 * Inverts color: each RGB channel becomes 255 minus itself while alpha is kept, so (255, 200,
	 * 0) becomes (0, 55, 255).
	 */
	public static final ColorMatrix NEGA_MATRIX = new ColorMatrix(new float[] {
			-1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
			0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
			0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f } );

	/**
	 * Set once the int-array drawBitmap overload throws NoSuchMethodError; from then on drawPixels
	 * goes straight to fallbackBitmap, which is kept and reused across calls.
	 */
	private static boolean bitmapDrawUnsupported = false;
	private static Bitmap fallbackBitmap = null;

	/**
	 * Nothing shown turns this back off.
	 */
	public static void enableCJK()
	{
		cjkEnabled = true;
	}

	/**
	 * Returns the advance of a single character at a 1000-pixel text size, so the result is in
	 * thousandths of the em: a glyph half an em wide yields 500. Italic text is not measured and
	 * gets 1000. The char cast keeps only the low 16 bits of code.
	 */
	public static int getPitch(int code, int cset, int ttfOption, boolean fItalic, boolean fBold, boolean fApplyAllItalic, int cs)
	{
		int pitch = 1000;

		if (!fItalic) {
			// The shared Paint is reconfigured here, so the measurement must hold its lock like
			// every drawing method.
			synchronized (sharedPaint) {
			sharedPaint.reset();
			sharedPaint.setAntiAlias(true);
			sharedPaint.setTextSize(1000);

			setPaintTypeface(sharedPaint, code, cset, ttfOption, fItalic, fBold, fApplyAllItalic, cs);

			float[] advances = new float[1];
			sharedPaint.getTextWidths( new String( new char[] { (char) code } ), 0, 1, advances );
			pitch = Math.round( advances[0] );
			}
		}

		return pitch;
	}

	/**
	 * Computes where an image goes in sheet coordinates. It first picks a region (the image's own
	 * rect, the full page, or half a page in a two-page spread), then a fit state: 0 natural size
	 * centered, 1 stretch to the region, 2 width fills, 3 height fills. Example: region 1000x800,
	 * image 500x200, fitmode 2: size_x 0.5 >= size_y 0.25 gives state 2, height 200 / 0.5 = 400,
	 * top (800 - 400) / 2 = 200, result (0, 200, 1000, 600).
	 */
	public static Rect calculateSheetImageDrawRect(SheetImgInfo imgInfo, int width, int height, boolean isMihiraki, int imgWidth, int imgHeight)
	{
		// With a null imgInfo the defaults are fitmode 2, bFitLarge 1 and viewPosition 0.
		Rect drawRect = new Rect(0, 0, width, height);
		int viewPosition = 0;
		int fitmode = 2;
		int bFitLarge = 1;

		if (imgInfo != null) {
			fitmode = imgInfo.getFitmode();
			bFitLarge = imgInfo.getbFitLarge();
			viewPosition = imgInfo.getViewPosition();
			drawRect.set( imgInfo.getImgRect() );
		}

		// viewPosition 0 turns spread handling off; this also keeps a null imgInfo from reaching
		// getSpreadPos below.
		if (viewPosition == 0) {
			isMihiraki = false;
		}

		int posx = 0;
		switch (fitmode) {
			case 1:
			case 2:
			case 3:
				if (isMihiraki) {
					// Spread position 1 is centered across the spread: with width 1000 it uses the
					// full page when honto or the fit flag is set, otherwise a 500-wide region
					// shifted right by posx 250.
					if (imgInfo.getSpreadPos() == 1) {
						if (honto || mFitPageSpreadCenterImageToScreen) {
							drawRect.set(0, 0, width, height);
							posx = 0;
						} else {
							drawRect.set(0, 0, width / 2, height);
							posx = width / 4;
						}
					} else {
						// Other images get half the page: viewPosition 1 shifts it to the right
						// half, 3 shifts it by a quarter so it is centered, any other value keeps
						// the left half. posx is added to the final offset, not to drawRect.
						int width2 = width / 2;
						drawRect.set(0, 0, width2, height);
						if (viewPosition == 1) {
							posx = width2;
						} else if (viewPosition == 3) {
							posx = width / 4;
						}
					}
				} else {
					drawRect.set(0, 0, width, height);
				}
				break;
		}

		// Ratios of image size to region size; float division, so a zero-size region gives
		// infinite or NaN ratios instead of an exception.
		float size_x = (float) imgWidth / (float) drawRect.width();
		float size_y = (float) imgHeight / (float) drawRect.height();
		int fitState;
		// fitmode 0, 1 and 4 stretch; 2, 5 and 7 contain (the axis with the larger ratio fills); 3
		// and 6 cover (the axis with the smaller ratio fills and the other overflows, cropped
		// later by getSheetImageClipRect); any other value keeps natural size.
		switch (fitmode) {
			case 0:
				fitState = 1;
				break;
			case 1:
			case 4:
				fitState = 1;
				break;
			case 2:
			case 5:
			case 7: {

				if (size_x >= size_y) {
					fitState = 2;
				} else {
					fitState = 3;
				}
				// With bFitLarge 0 an image smaller than the region in both dimensions is not
				// enlarged; a 400x300 image in 1000x800 stays 400x300.
				if(bFitLarge == 0){
					if (imgWidth < drawRect.width() && imgHeight < drawRect.height()) {
						fitState = 0;
					}
				}
				break;
			}
			case 3:
			case 6: {

				// Cover example: region 1000x800, image 2000x800 gives size_x 2 and size_y 1, so
				// state 3: width 2000 / 1 = 2000 and left (1000 - 2000) / 2 = -500.
				if (size_x < size_y) {
					fitState = 2;
				} else {
					fitState = 3;
				}
				if(bFitLarge == 0){
					// For cover, being smaller in either dimension is enough to keep natural size.
					if (imgWidth < drawRect.width() || imgHeight < drawRect.height()) {
						fitState = 0;
					}
				}
				break;
			}
			default: {
				fitState = 0;
				break;
			}
		}

		int img_width = 0;
		int img_height = 0;
		int offset_x = 0;
		int offset_y = 0;
		switch (fitState) {
			// Centered at natural size: a 400x300 image in a 1000x800 region starts at (300, 250)
			// plus the region origin and posx; a larger image gets negative offsets.
			case 0: {
				img_width = (drawRect.width() - imgWidth) / 2;
				img_height = (drawRect.height() - imgHeight) / 2;
				offset_x = drawRect.left + img_width + posx;
				offset_y = drawRect.top + img_height;
				img_width = imgWidth;
				img_height = imgHeight;
				break;
			}
			case 1: {
				// Full stretch for bFitLarge 1 or fitmode 0; otherwise each axis separately keeps
				// the image size when smaller (centered) or is clamped to the region.
				if (bFitLarge == 1 || fitmode == 0) {
					offset_x = 0;
					offset_y = 0;
					img_width = drawRect.width();
					img_height = drawRect.height();
				} else {
					img_width = 0;
					img_height = 0;
					if (imgWidth < drawRect.width()) {
						offset_x = (drawRect.width() - imgWidth) / 2;
						img_width = imgWidth;
					} else {
						offset_x = 0;
						img_width = drawRect.width();
					}
					if (imgHeight < drawRect.height()) {
						offset_y = (drawRect.height() - imgHeight) / 2;
						img_height = imgHeight;
					} else {
						offset_y = 0;
						img_height = drawRect.height();
					}
				}
				offset_x += drawRect.left + posx;
				offset_y += drawRect.top;
				break;
			}
			case 2: {
				offset_x += 0;
				// imgHeight / size_x equals imgHeight * regionWidth / imgWidth, which keeps the
				// aspect ratio; the int cast truncates.
				offset_y = (drawRect.height() - (int) ((float) imgHeight / size_x)) / 2;
				offset_x += drawRect.left + posx;
				offset_y += drawRect.top;
				img_width = drawRect.width();
				img_height = (int) ((float) imgHeight / size_x);
				break;
			}
			case 3: {
				offset_x = (drawRect.width() - (int) ((float) imgWidth / size_y)) / 2;
				offset_y += 0;
				offset_x += drawRect.left + posx;
				offset_y += drawRect.top;
				img_width = (int) ((float) imgWidth / size_y);
				img_height = drawRect.height();
				break;
			}
			default: {
				offset_x += drawRect.left + posx;
				offset_y += drawRect.top;
				img_width = imgWidth;
				img_height = imgHeight;
				break;
			}
		}

		// Built at the origin and then moved, so the width and height stay exactly the computed
		// sizes.
		Rect result = new Rect( 0, 0, img_width, img_height );
		result.offset( offset_x, offset_y );
		return result;
	}

	/**
	 * Region that an image is clipped to in sheet coordinates, using the same spread rules as
	 * calculateSheetImageDrawRect so overflow from cover fitting is cropped to the page or half
	 * page. Other fit modes clip to the image's own position and size. imgInfo must not be null.
	 */
	public static Rect getSheetImageClipRect(SheetImgInfo imgInfo, int width, int height, boolean isMihiraki)
	{
		Rect result = null;

		if (imgInfo.getViewPosition() == 0) {
			isMihiraki = false;
		}

		switch (imgInfo.getFitmode()) {
			case 1:
			case 2:
			case 3:
				if (isMihiraki) {
					if (imgInfo.getSpreadPos() == 1) {
						if (honto || mFitPageSpreadCenterImageToScreen) {
							result = new Rect(0, 0, width, height);
						} else {
							result = new Rect(0, 0, width / 2, height);
							result.offset( width / 4, 0 );
						}
					} else {
						int width2 = width / 2;
						result = new Rect(0, 0, width2, height);

						switch (imgInfo.getViewPosition()) {
							case 1:
								result.offset(width2, 0);
								break;
							case 3:
								result.offset(width / 4, 0);
								break;
						}
					}
				} else {
					result = new Rect(0, 0, width, height);
				}
				break;
			default:
				// Right and bottom are position plus size, in sheet units.
				result = new Rect( imgInfo.getImgPosX(), imgInfo.getImgPosY(),
						imgInfo.getImgPosX() + imgInfo.getWidth(), imgInfo.getImgPosY() + imgInfo.getHeight() );
				break;
		}

		return result;
	}

	/**
	 * Draws a sheet's characters in two stages: when CJK is enabled each character is drawn as
	 * text with its own color, size, skew and rotation, then the rasterized pixels from
	 * SheetInfo.getPixels are always drawn over the whole target. rangeColors recolor characters
	 * whose text number lies in a range; with flag true, only characters in a range are drawn, and
	 * flag is passed on to getPixels as well.
	 */
	public static void drawSheetInfoCharacters(Canvas canvas, SheetInfo sheetInfo, RangeColor[] rangeColors, boolean flag, boolean negative, SheetDrawParams param)
	{
		int width = param.width;
		int height = param.height;
		int offset_x = param.offsetX;
		int offset_y = param.offsetY;
		float scale = param.scalingFactor;
		boolean isColorRange = true;

		if (rangeColors == null) {
			isColorRange = false;
		}

		int charCount = sheetInfo.getCharCount();
		if (cjkEnabled) {
			synchronized (sharedPaint) {
			for (int i = 0; i < charCount; ++i) {
				SheetCharInfo charInfo = sheetInfo.getCharInfo(i);

				// Characters marked as excluded or skipped are left to the rasterized stage or not
				// drawn at all.
				if (charInfo.drawExcludeFlag != 0 || charInfo.drawSkipFlag != 0) {
					continue;
				}

				int code = charInfo.code;

				// surrogate halves are not drawn individually
				if (0xD800 <= code && code <= 0xdfff) {
					continue;
				}

				// Same mapping as SheetDrawParams.getDrawPositionX and getDrawSize, written
				// inline.
				int px = Math.round(charInfo.posX * param.scalingFactor) + param.offsetX;
				int py = Math.round(charInfo.posY * param.scalingFactor) + param.offsetY;
				int cx = Math.round(charInfo.getCharSizeW() * param.scalingFactor);
				int cy = Math.round(charInfo.getCharSizeH() * param.scalingFactor);
				int cs = Math.max(cx, cy);

				sharedPaint.reset();
				sharedPaint.setAntiAlias(true);
				int fc = charInfo.foreColor;
				// Only characters without a fixed color take link colors; the alpha byte is then
				// forced opaque, so a color with zero alpha still draws.
				if (charInfo.fixedColorFlag == 0) {
					fc = resolveLinkColor( fc, charInfo.linkType );
				}
				fc |= 0xff000000;
				sharedPaint.setColor(fc);

				if ( isColorRange ) {
					int textNo = charInfo.getTextNo();
					boolean isTarget = false;

					// Ranges are inclusive at both ends and the first matching range wins.
					for (RangeColor rangeColor : rangeColors) {
						if (rangeColor.mStart <= textNo && textNo <= rangeColor.mEnd) {
							sharedPaint.setColor( rangeColor.mColor | 0xff000000 );
							isTarget = true;
							break;
						}
					}

					// The range color is already set, but with flag true characters outside every
					// range, or marked to be left out of ranges, are not drawn.
					if (flag && (!isTarget || charInfo.rangeExcludeFlag != 0 || charInfo.rangeSkipFlag != 0)) {
						continue;
					}
				}

				if (negative) {
					sharedPaint.setColorFilter( new ColorMatrixColorFilter( NEGA_MATRIX ) );
				}

				// Text size follows the box height and the horizontal scale stretches the glyph to
				// the box width: cx 12 and cy 24 give a scale of 0.5.
				sharedPaint.setTextSize(cy);
				sharedPaint.setTextScaleX((float) cx / (float) cy);
				int ttfOption = charInfo.ttfOption;
				boolean fItalic = charInfo.italic != 0;
				// ttfOption values of 50 and above select the bold typeface.
				boolean fBold = ttfOption >= 50;
				setPaintTypeface(sharedPaint, code, 0, ttfOption, fItalic, fBold, false, 0);

				if (charInfo.skewType != 0) {
					// skewType 2 and other values skew in opposite directions; honto mode flips
					// both signs and uses the larger magnitude.
					sharedPaint.setTextSkewX( (honto) ? ((charInfo.skewType == 2) ? -0.20791169f : 0.20791169f) : ((charInfo.skewType == 2) ? 0.17364818f : -0.17364818f) );
				}

				// rotation is given in tenths of a degree
				if (charInfo.rotation != 0) {
					canvas.save();
					// Rotates about the glyph's top-left (px, py): move that point to the origin,
					// rotate, move back. A rotation of 900 gives -90 degrees.
					Matrix matrix = new Matrix();
					matrix.postTranslate(-px, -py);
					matrix.postRotate(-(float)charInfo.rotation / (float)10);
					matrix.postTranslate(px, py);

					// Concatenating the canvas's current matrix keeps any existing transform,
					// because setMatrix replaces it; canvas.restore below brings the previous
					// state back.
					Matrix matrix2 = canvas.getMatrix();
					if (matrix2 != null) {
						matrix.postConcat(matrix2);
					}
					canvas.setMatrix(matrix);
				}

				// drawText takes the baseline; ascent is negative, so py - ascent puts the glyph
				// top at py: ascent -20 and py 100 give baseline 120.
				canvas.drawText(new String(new char[] {(char) charInfo.code}), px, py - sharedPaint.ascent(), sharedPaint);

				if (charInfo.rotation != 0) {
					canvas.restore();
				}
			}
			}
		}

		// Both rasterizing methods take the buffer lock before the paint lock; the locks are
		// nested, so keeping that order the same in every method matters.
		SharedBuffer sharedBuffer = SharedBuffer.getInstance();
		synchronized (sharedBuffer) {
			// Sized from the params, so the buffer covers the whole target and is drawn at (0, 0)
			// with a stride of width.
			int[] buffer = sharedBuffer.getRasterizeBuffer(width * height);
			sheetInfo.getPixels(
					buffer,
					width, height, offset_x, offset_y, scale, rangeColors, flag);

			synchronized (sharedPaint) {
				sharedPaint.reset();

				if (negative) {
					sharedPaint.setColorFilter( new ColorMatrixColorFilter( NEGA_MATRIX ) );
				}

				drawPixels( canvas, buffer, 0, width, 0, 0, width, height, true, sharedPaint );
			}
		}
	}

	/**
	 * Draws gaiji (glyph images) of the sheet. A gaiji inside a range takes that range's color;
	 * with ranges and flag true, gaiji outside every range are skipped; otherwise the color stays
	 * null and drawGaijiBitmap chooses one.
	 */
	public static void drawSheetInfoGaijiImages(Canvas canvas, SheetInfo sheetInfo, RangeColor[] rangeColors, boolean flag, boolean negative, SheetDrawParams param, SheetDrawCallback callback)
	{
		int gaijiCount = sheetInfo.getGaijiCount();

		for (int i = 0; i < gaijiCount; ++i) {
			SheetGaijiInfo gaijiInfo = sheetInfo.getGaijiInfo(i);

			Integer color = null;
			int textNo = gaijiInfo.getTextNo();

			if (rangeColors != null) {
				for (int j = 0; j < rangeColors.length; ++j) {
					RangeColor target = rangeColors[j];

					if (target.mStart <= textNo && textNo <= target.mEnd) {
						color = target.mColor;
						break;
					}
				}

				if (color == null && flag) {
					continue;
				}
			}

			drawGaijiBitmap(canvas, gaijiInfo, negative, color, param, callback);
		}
	}

	/**
	 * Draws only lines with draw order 1; drawSheetBackgroundElements calls this before character
	 * backgrounds.
	 */
	private static void drawSheetLinesFront(Canvas canvas, SheetInfo sheetInfo, boolean negative, SheetDrawParams param)
	{
		int lineCount = sheetInfo.getLineCount();

		for (int i = 0; i < lineCount; ++i) {
			SheetLineInfo lineInfo = sheetInfo.getLineInfo(i);
			if (lineInfo.getDrawOrder() != 1) {
				continue;
			}

			drawLine(canvas, lineInfo, negative, param);
		}
	}

	/**
	 * Draws only lines with draw order 0; drawSheetForegroundElements calls this after the
	 * characters, so these lines cover text.
	 */
	private static void drawSheetLinesBack(Canvas canvas, SheetInfo sheetInfo, boolean negative, SheetDrawParams param)
	{
		int lineCount = sheetInfo.getLineCount();

		for (int i = 0; i < lineCount; ++i) {
			SheetLineInfo lineInfo = sheetInfo.getLineInfo(i);
			if (lineInfo.getDrawOrder() != 0) {
				continue;
			}

			drawLine(canvas, lineInfo, negative, param);
		}
	}

	/**
	 * Order decides what covers what: slot-1 images first, then gaiji and characters, then order-0
	 * lines and rectangles over the text, and slot-0 images last on top. Characters and gaiji are
	 * drawn with flag false, so text outside the ranges is still drawn.
	 */
	public static void drawSheetForegroundElements(Canvas canvas, SheetInfo sheetInfo, int width, int height, RangeColor[] rangeColors, boolean negative, SheetDrawParams param, SheetDrawCallback callback)
	{
		drawAlternateImages(canvas, sheetInfo, width, height, 1, 1, param, callback);
		drawAlternateImages(canvas, sheetInfo, width, height, 2, 1, param, callback);
		drawSheetInfoGaijiImages(canvas, sheetInfo, rangeColors, false, negative, param, callback);
		drawSheetInfoCharacters(canvas, sheetInfo, rangeColors, false, negative, param);
		drawSheetLinesBack(canvas, sheetInfo, negative, param);
		drawRectsByOrder(canvas, sheetInfo, 0, negative, param);
		drawAlternateImages(canvas, sheetInfo, width, height, 1, 0, param, callback);
		drawAlternateImages(canvas, sheetInfo, width, height, 2, 0, param, callback);
	}

	/**
	 * Fills, slot-2 images, video posters, order-1 lines and rectangles and character backgrounds;
	 * no characters are drawn in this pass.
	 */
	public static void drawSheetBackgroundElements(Canvas canvas, SheetInfo sheetInfo, int width, int height, boolean negative, SheetDrawParams param, SheetDrawCallback callback)
	{
		drawFrameBackgrounds(canvas, sheetInfo, negative, param);
		drawAlternateImages(canvas, sheetInfo, width, height, 1, 2, param, callback);
		drawAlternateImages(canvas, sheetInfo, width, height, 2, 2, param, callback);
		drawVideoPlaceholders(canvas, sheetInfo, width, height, param, callback);
		drawSheetLinesFront(canvas, sheetInfo, negative, param);
		drawRectsByOrder(canvas, sheetInfo, 1, negative, param);
		drawCharBackgrounds(canvas, sheetInfo, negative, param);
	}

	/**
	 * Same layering for one image's caption: front lines, order-1 rectangles, character
	 * backgrounds, gaiji and characters, then back lines and order-0 rectangles on top. Caption
	 * gaiji never take a range color.
	 */
	public static void drawSheetImageCaptionElements(Canvas canvas, SheetInfo sheetInfo, int imgIndex, int width, int height, RangeColor[] rangeColors, boolean negative, SheetDrawParams param, SheetDrawCallback callback)
	{
		SheetImgInfo imgInfo = sheetInfo.getImgInfo(imgIndex);

		drawCaptionLinesFront(canvas, imgInfo, negative, param);
		drawImageRectsByOrder(canvas, imgInfo, 1, negative, param);
		drawCaptionCharBackgrounds(canvas, imgInfo, negative, param);
		drawCaptionGaijis(canvas, imgInfo, negative, param, callback);
		drawCaptionCharacters(canvas, sheetInfo, imgIndex, rangeColors, false, negative, param);
		drawCaptionLinesBack(canvas, imgInfo, negative, param);
		drawImageRectsByOrder(canvas, imgInfo, 0, negative, param);
	}

	/**
	 * Draws one sheet image and reports whether the caller can skip the alternative drawing. It
	 * returns false when the callback gives no bytes or every decode attempt fails, and true when
	 * the image was drawn or lies entirely outside the target. The draw rect is computed once in
	 * sheet units, cached on imgInfo, and scaled on every call.
	 */
	private static boolean drawImage(Canvas canvas, SheetImgInfo imgInfo, int width, int height, boolean isMihiraki, SheetDrawParams param, SheetDrawCallback callback)
	{
		byte[] data = null;
		if (callback != null) {
			data = callback.getImageByteArray(imgInfo, 0);
		}
		if (data == null) {
			return false;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// A bounds-only decode leaves the natural image size in options.outWidth and outHeight
		// without allocating pixels; the layout needs that size.
		options.inJustDecodeBounds = true;
		BitmapUtils.decodeByteArray(data, 0, data.length, options);

		// Once cached, the rect is reused as is, even if later calls pass a different width,
		// height or spread state.
		Rect destRect = imgInfo.getDrawRect();
		if (destRect == null) {
			destRect = calculateSheetImageDrawRect(imgInfo, width, height, isMihiraki, options.outWidth, options.outHeight);
			imgInfo.setDrawRect(destRect);
		}

		destRect = new Rect(
				param.getDrawPositionX(destRect.left), param.getDrawPositionY(destRect.top),
				param.getDrawPositionX(destRect.right), param.getDrawPositionY(destRect.bottom) );
		// right < 0 rather than <= 0, so a rect that ends exactly at 0 is still drawn.
		if (destRect.left >= param.width || destRect.top >= param.height
				|| destRect.right < 0 || destRect.bottom < 0) {
			return true;
		}

		Rect clipRect = getSheetImageClipRect(imgInfo, width, height, isMihiraki);
		if (clipRect == null) {
			clipRect = new Rect( 0, 0, width, height );
		}

		clipRect = new Rect(
				param.getDrawPositionX(clipRect.left), param.getDrawPositionY(clipRect.top),
				param.getDrawPositionX(clipRect.right), param.getDrawPositionY(clipRect.bottom) );

		options.inJustDecodeBounds = false;
		// The sample size is chosen against the page width and height given in sheet units, not
		// the scaled destination; low memory doubles it.
		options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth,
				options.outHeight, width, height);
		if (BitmapUtils.isLowMemory()) {
			options.inSampleSize *= 2;
		}

		Bitmap bitmap = null;
		// Each failed decode doubles the sample size, up to eight tries: starting at 2 that is 2,
		// 4, ... 256.
		for (int i = 0; i < 8; ++i) {
			bitmap = BitmapUtils.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null) {
				break;
			}

			options.inSampleSize *= 2;
		}

		if (bitmap == null) {
			return false;
		}

		// The whole decoded bitmap is scaled into destRect, so the sample size changes only
		// detail, not placement.
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		canvas.save();
		canvas.clipRect( clipRect );

		synchronized (sharedPaint) {
			sharedPaint.reset();
			sharedPaint.setFilterBitmap(true);
			canvas.drawBitmap( bitmap, srcRect, destRect, sharedPaint );
		}
		// The bitmap belongs to this call alone and is freed once drawn.
		bitmap.recycle();

		canvas.restore();

		return true;
	}
	/**
	 * Draws the images of one viewmode that belong to the given slot: linetext 2 goes to slot 2,
	 * viewmode 2 with align 0 to slot 1, everything else to slot 0. Each image therefore matches
	 * exactly one slot per viewmode. When drawImage returns false, the callback draws an
	 * alternative in the image's sheet rectangle.
	 */
	private static void drawAlternateImages(Canvas canvas, SheetInfo sheetInfo, int width, int height, int viewmode, int viewpos, SheetDrawParams param, SheetDrawCallback callback) {
		int imgCount = sheetInfo.getImgCount();

		for (int i = 0; i < imgCount; ++i) {
			SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);

			if (imgInfo.getViewmode() != viewmode) {
				continue;
			}

			if (imgInfo.getLinetext() == 2) {
				if (viewpos != 2) {
					continue;
				}
			} else if (imgInfo.getViewmode() == 2 && imgInfo.getAlign() == 0) {
				if (viewpos != 1) {
					continue;
				}
			} else {
				if (viewpos != 0) {
					continue;
				}
			}

			if (!drawImage(canvas, imgInfo, width, height , sheetInfo.isMihiraki(), param, callback)) {
				if (callback != null) {
					callback.drawAlternateImage(canvas, imgInfo.getImgRect(), param);
				}
			}
		}
	}

	/**
	 * Caption gaiji always pass a null color, so their color comes from the anchor rules in
	 * drawGaijiBitmap.
	 */
	private static void drawCaptionGaijis(Canvas canvas, SheetImgInfo imgInfo, boolean negative, SheetDrawParams param, SheetDrawCallback callback)
	{
		int gaijiCount = imgInfo.getCapGaijiCount();

		for (int i = 0; i < gaijiCount; ++i) {
			SheetGaijiInfo gaijiInfo = imgInfo.getCapGaijiInfo(i);

			drawGaijiBitmap(canvas, gaijiInfo, negative, null, param, callback);
		}
	}

	private static void drawCaptionCharBackgrounds(Canvas canvas, SheetImgInfo imgInfo, boolean negative, SheetDrawParams param)
	{
		int bgCount = imgInfo.getCapCharBgCount();

		for (int i = 0; i < bgCount; ++i) {
			SheetBgInfo bgInfo = imgInfo.getCapCharBgInfo(i);

			drawBackgroundRect(canvas, bgInfo, negative, param);
		}
	}

	/**
	 * Caption text is drawn only from the rasterized pixels; there is no per-character text stage
	 * as in drawSheetInfoCharacters.
	 */
	private static void drawCaptionCharacters(Canvas canvas, SheetInfo sheetInfo, int imgIndex, RangeColor[] rangeColors, boolean flag, boolean negative, SheetDrawParams param)
	{
		int width = param.width;
		int height = param.height;

		SharedBuffer sharedBuffer = SharedBuffer.getInstance();
		synchronized (sharedBuffer) {
			int[] buffer = sharedBuffer.getRasterizeBuffer(width * height);
			// The buffer is sized from the params, and getCaptionPixels is given only the buffer
			// and the image index.
			sheetInfo.getCaptionPixels(buffer, imgIndex);

			synchronized (sharedPaint) {
				sharedPaint.reset();

				if (negative) {
					sharedPaint.setColorFilter( new ColorMatrixColorFilter( NEGA_MATRIX ) );
				}

				drawPixels( canvas, buffer, 0, width, 0, 0, width, height, true, sharedPaint );
			}
		}
	}

	private static void drawCaptionLinesBack(Canvas canvas, SheetImgInfo imgInfo, boolean negative, SheetDrawParams param)
	{
		int lineCount = imgInfo.getCapLineCount();

		for (int i = 0; i < lineCount; ++i) {
			SheetLineInfo lineInfo = imgInfo.getCapLineInfo(i);
			if (lineInfo.getDrawOrder() != 0) {
				continue;
			}

			drawLine(canvas, lineInfo, negative, param);
		}
	}

	private static void drawCaptionLinesFront(Canvas canvas, SheetImgInfo imgInfo, boolean negative, SheetDrawParams param)
	{
		int lineCount = imgInfo.getCapLineCount();

		for (int i = 0; i < lineCount; ++i) {
			SheetLineInfo lineInfo = imgInfo.getCapLineInfo(i);
			if (lineInfo.getDrawOrder() != 1) {
				continue;
			}

			drawLine(canvas, lineInfo, negative, param);
		}
	}

	private static void drawCharBackgrounds(Canvas canvas, SheetInfo sheetInfo, boolean negative, SheetDrawParams param)
	{
		int bgCount = sheetInfo.getCharBgCount();

		for (int i = 0; i < bgCount; ++i) {
			SheetBgInfo bgInfo = sheetInfo.getCharBgInfo(i);

			drawBackgroundRect(canvas, bgInfo, negative, param);
		}
	}

	private static void drawFrameBackgrounds(Canvas canvas, SheetInfo sheetInfo, boolean negative, SheetDrawParams param)
	{
		int bgCount = sheetInfo.getFrameBgCount();

		for (int i = 0; i < bgCount; ++i) {
			SheetBgInfo bgInfo = sheetInfo.getFrameBgInfo(i);

			drawBackgroundRect(canvas, bgInfo, negative, param);
		}
	}

	/**
	 * Draws only the sheet rectangles whose draw order equals drawOrder: 1 in the background pass,
	 * 0 in the foreground pass.
	 */
	private static void drawRectsByOrder(Canvas canvas, SheetInfo sheetInfo, int drawOrder, boolean negative, SheetDrawParams param)
	{
		int rectCount = sheetInfo.getRectCount();

		for (int i = 0; i < rectCount; ++i) {
			SheetRectInfo rectInfo = sheetInfo.getRectInfo(i);
			if (rectInfo.getDrawOrder() != drawOrder) {
				continue;
			}

			drawRect(canvas, rectInfo, negative, param);
		}
	}

	private static void drawImageRectsByOrder(Canvas canvas, SheetImgInfo imgInfo, int drawOrder, boolean negative, SheetDrawParams param)
	{
		int rectCount = imgInfo.getCapRectCount();

		for (int i = 0; i < rectCount; ++i) {
			SheetRectInfo rectInfo = imgInfo.getCapRectInfo(i);
			if (rectInfo.getDrawOrder() != drawOrder) {
				continue;
			}

			drawRect(canvas, rectInfo, negative, param);
		}
	}

	/**
	 * A video's poster is drawn if available; otherwise an opaque black box fills its scaled area.
	 * drawVideoPoster also returns true for a poster that lies off the target, so no box is drawn
	 * then either.
	 */
	private static void drawVideoPlaceholders(Canvas canvas, SheetInfo sheetInfo, int width, int height, SheetDrawParams param, SheetDrawCallback callback)
	{
		int videoCount = sheetInfo.getVideoCount();

		for (int i = 0; i < videoCount; ++i) {
			SheetVideoInfo videoInfo = sheetInfo.getVideoInfo(i);

			if (drawVideoPoster(canvas, videoInfo, width, height, sheetInfo.isMihiraki(), param, callback)) {
				continue;
			}

			int left = param.getDrawPositionX( videoInfo.getPosX() );
			int top = param.getDrawPositionY( videoInfo.getPosY() );
			int right = left + param.getDrawSize( videoInfo.getWidth() );
			int bottom = top + param.getDrawSize( videoInfo.getHeight() );

			synchronized (sharedPaint) {
				sharedPaint.reset();
				sharedPaint.setColor(0xff000000);
				canvas.drawRect(left, top, right, bottom, sharedPaint);
			}
		}
	}

	/**
	 * Draws a video's poster fitted inside its scaled box, keeping the aspect ratio and centering
	 * it. It returns false only when there are no bytes or decoding fails; an off-target or empty
	 * box counts as handled.
	 */
	private static boolean drawVideoPoster(Canvas canvas, SheetVideoInfo videoInfo, int width, int height, boolean isMihiraki, SheetDrawParams param, SheetDrawCallback callback)
	{
		byte[] data = null;
		if (callback != null) {
			data = callback.getVideoPosterByteArray(videoInfo);
		}
		if (data == null) {
			return false;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapUtils.decodeByteArray(data, 0, data.length, options);

		int left = param.getDrawPositionX( videoInfo.getPosX() );
		int top = param.getDrawPositionY( videoInfo.getPosY() );
		int right = left + param.getDrawSize( videoInfo.getWidth() );
		int bottom = top + param.getDrawSize( videoInfo.getHeight() );

		// Centers a spread-centered poster horizontally using the width argument while left and
		// right are already in draw coordinates: left 100, right 400, width 1000 give box 300,
		// offset 350, and the final span 350..650. The vertical position is unchanged.
		if (isMihiraki && videoInfo.getSpreadPos() == 1) {
			if (honto || mFitPageSpreadCenterImageToScreen) {
				// In honto or fit mode the box is stretched to the full width instead.
				left = 0;
				right = width;
			} else {
				int box_width = right - left;
				int offset_x = (width - box_width) / 2;
				right -= left;
				left = 0;
				right += left;
				left += offset_x;
				right += offset_x;
			}
		}

		// Also rejects boxes with no area, which would otherwise make the scale below divide by
		// zero.
		if (left >= param.width || top >= param.height || right < 0 || bottom < 0 || right <= left || bottom <= top) {
			return true;
		}

		options.inJustDecodeBounds = false;
		// Unlike drawImage, the sample size here is chosen against the pixel size of the box.
		options.inSampleSize = BitmapUtils.getBitmapSampleSize(
				options.outWidth, options.outHeight, right - left, bottom - top );
		if (BitmapUtils.isLowMemory()) {
			options.inSampleSize *= 2;
		}

		Bitmap bitmap = null;
		for (int i = 0; i < 8; ++i) {
			bitmap = BitmapUtils.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null) {
				break;
			}

			options.inSampleSize *= 2;
		}

		if (bitmap == null) {
			return false;
		}

		Rect srcRect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		// The smaller ratio makes the poster fit inside the box: box 300x300 and bitmap 600x300
		// give scale 0.5, a 300x150 result, and a top 75 pixels below the box top.
		float scale = Math.min( (float) (right - left) / srcRect.width(),
					(float) (bottom - top) / srcRect.height() );
		int resultWidth = Math.round( srcRect.width() * scale );
		int resultHeight = Math.round( srcRect.height() * scale );
		int offset_x = (left + (right - left) / 2) - resultWidth / 2;
		int offset_y = (top + (bottom - top) / 2) - resultHeight / 2;
		Rect destRect = new Rect(
				offset_x, offset_y, offset_x + resultWidth, offset_y + resultHeight );

		synchronized (sharedPaint) {
			sharedPaint.reset();
			sharedPaint.setFilterBitmap(true);
			canvas.drawBitmap( bitmap, srcRect, destRect, sharedPaint );
		}
		bitmap.recycle();

		return true;
	}

	/**
	 * Fills a background with separate radii per corner. The color's RGB is inverted by XOR in
	 * negative mode (0x336699 becomes 0xCC9966), and the alpha comes from getBgAlpha in
	 * thousandths: 500 gives 500 * 255 / 1000 = 127.
	 */
	private static void drawBackgroundRect(Canvas canvas, SheetBgInfo bgInfo, boolean negative, SheetDrawParams param)
	{
		synchronized (sharedPaint) {
			sharedPaint.reset();
			sharedPaint.setStyle(Paint.Style.FILL);

			int color = bgInfo.getBgColor();
			if (negative) {
				color ^= 0xffffff;
			}

			color |= (bgInfo.getBgAlpha() * 255 / 1000) << 24;
			sharedPaint.setColor(color);

			// A fresh RectF rather than sharedRectF, whose contents other drawing code also sets.
			RectF drawRect = new RectF();
			drawRect.set(
					param.getDrawPositionX( bgInfo.getLeft() ), param.getDrawPositionY( bgInfo.getTop() ),
					param.getDrawPositionX( bgInfo.getRight() ), param.getDrawPositionY( bgInfo.getBottom() ) );

			int[] radius = radiusBuffer;
			radius[0] = param.getDrawSize( bgInfo.getRadiusLeftTopX() );
			radius[1] = param.getDrawSize( bgInfo.getRadiusLeftTopY() );
			radius[2] = param.getDrawSize( bgInfo.getRadiusRightTopX() );
			radius[3] = param.getDrawSize( bgInfo.getRadiusRightTopY() );
			radius[4] = param.getDrawSize( bgInfo.getRadiusLeftBottomX() );
			radius[5] = param.getDrawSize( bgInfo.getRadiusLeftBottomY() );
			radius[6] = param.getDrawSize( bgInfo.getRadiusRightBottomX() );
			radius[7] = param.getDrawSize( bgInfo.getRadiusRightBottomY() );
			// The radii are clamped against the truncated rect size, so corners of one side
			// together never exceed that side.
			clampRadii(radius, (int)drawRect.width(), (int)drawRect.height());

			// each quadrant is drawn with its own corner radii
			canvas.save();
			canvas.clipRect(drawRect.left, drawRect.top, drawRect.centerX(), drawRect.centerY());
			// drawRoundRect takes one radius pair for all corners, so the whole shape is drawn
			// four times, each time clipped to one quadrant and with that quadrant's corner radii.
			canvas.drawRoundRect(drawRect, radius[0], radius[1], sharedPaint);
			canvas.restore();

			canvas.save();
			canvas.clipRect(drawRect.centerX(), drawRect.top, drawRect.right, drawRect.centerY());
			canvas.drawRoundRect(drawRect, radius[2], radius[3], sharedPaint);
			canvas.restore();

			canvas.save();
			canvas.clipRect(drawRect.left, drawRect.centerY(), drawRect.centerX(), drawRect.bottom);
			canvas.drawRoundRect(drawRect, radius[4], radius[5], sharedPaint);
			canvas.restore();

			canvas.save();
			canvas.clipRect(drawRect.centerX(), drawRect.centerY(), drawRect.right, drawRect.bottom);
			canvas.drawRoundRect(drawRect, radius[6], radius[7], sharedPaint);
			canvas.restore();
		}
	}

	/**
	 * Draws one gaiji glyph bitmap tinted with a color. It returns early for an empty or
	 * off-target destination, decodes with sample sizes 1, 2 and 4, shrinks oversized bitmaps, and
	 * then draws through a color filter. The return inside the synchronized block releases the
	 * paint lock as usual.
	 */
	private static void drawGaijiBitmap(Canvas canvas, SheetGaijiInfo gaijiInfo, boolean negative, Integer color, SheetDrawParams param, SheetDrawCallback callback)
	{
		synchronized (sharedPaint) {
			int width = param.width;
			int height = param.height;

			sharedPaint.reset();
			sharedPaint.setFilterBitmap(true);

			// Right and bottom are mapped from position plus size, so rounding matches the
			// neighboring positions.
			Rect destRect = new Rect(
					param.getDrawPositionX( gaijiInfo.getPosX() ), param.getDrawPositionY( gaijiInfo.getPosY() ),
					param.getDrawPositionX( gaijiInfo.getPosX() + gaijiInfo.getWidth() ), param.getDrawPositionY( gaijiInfo.getPosY() + gaijiInfo.getHeight() ) );
			if (destRect.width() == 0 || destRect.height() == 0 || destRect.left >= width
					|| destRect.top >= height || destRect.right < 0 || destRect.bottom < 0) {
				return;
			}

			byte[] data = null;
			if (callback != null) {
				data = callback.getGaijiByteArray(gaijiInfo);
			}

			Bitmap bitmap = null;

			if (data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Config.ARGB_8888;
				options.inSampleSize = 1;

				// Three decode attempts at most: sample sizes 1, 2, then 4.
				while (true) {
					bitmap = BitmapUtils.decodeByteArray(data, 0, data.length, options);

					if (bitmap != null) {
						break;
					}

					if (options.inSampleSize >= 4) {
						break;
					}
					options.inSampleSize *= 2;
				}
			}

			if (bitmap != null) {
				// Pre-scaling happens only when the bitmap is larger in both dimensions; any other
				// size is scaled by drawBitmap. A null result from createScaledBitmap keeps the
				// original bitmap.
				if (bitmap.getWidth() > destRect.width() && bitmap.getHeight() > destRect.height()) {
					Bitmap resized = BitmapUtils.createScaledBitmap(bitmap, destRect.width(), destRect.height());
					if (resized != null) {
						bitmap.recycle();
						bitmap = resized;
					}
				}

				Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

				if (color == null) {
					// With no range color, honto mode uses black for gaiji without a positive
					// anchor ID; other modes always take the anchor color.
					color = honto ? ((gaijiInfo.getAnchorID() <= 0) ? 0x000000 : gaijiInfo.getColorByAnchorID()) : gaijiInfo.getColorByAnchorID();
				}

				// The translation column adds the color's RGB to each channel, with results
				// clamped to 255: a black glyph pixel becomes the color, a white one stays white.
				// Negative mode inverts after tinting.
				ColorMatrix colorMatrix = new ColorMatrix(new float[]{
						1.0f, 0.0f, 0.0f, 0.0f, (color >> 16) & 0xff,
						0.0f, 1.0f, 0.0f, 0.0f, (color >> 8) & 0xff,
						0.0f, 0.0f, 1.0f, 0.0f, (color >> 0) & 0xff,
						0.0f, 0.0f, 0.0f, 1.0f, 0.0f} );
		    	if (negative) {
		    		colorMatrix.postConcat(NEGA_MATRIX);
		    	}
		    	sharedPaint.setColorFilter( new ColorMatrixColorFilter(colorMatrix) );

		    	canvas.drawBitmap( bitmap, srcRect, destRect, sharedPaint);
		    	bitmap.recycle();
			}
		}
	}

	/**
	 * Draws one line in one of four styles: solid (any style other than 2, 3 and 4), double (2),
	 * dashed (3) and dotted (4). The color is inverted in negative mode and forced opaque, and the
	 * stroke is at least one pixel. Exact vertical and horizontal lines are shifted by whole and
	 * half pixels so that the stroke lands on pixel boundaries.
	 */
	private static void drawLine(Canvas canvas, SheetLineInfo lineInfo, boolean negative, SheetDrawParams param)
	{
		synchronized (sharedPaint) {
			sharedPaint.reset();
			sharedPaint.setAntiAlias(true);

			int color = lineInfo.getLineColor();
			if (negative) {
				color ^= 0xffffff;
			}

			color |= 0xff000000;
			sharedPaint.setColor(color);

			boolean isHorizontal = false;
			boolean isVertical = false;

			// Vertical is tested first, so a line whose start and end are the same point counts as
			// vertical.
			if (lineInfo.getStartPosX() == lineInfo.getEndPosX()) {
				isVertical = true;
			} else if (lineInfo.getStartPosY() == lineInfo.getEndPosY()) {
				isHorizontal = true;
			}

			float lineStartX = param.getDrawPositionX( lineInfo.getStartPosX() );
			float lineStartY = param.getDrawPositionY( lineInfo.getStartPosY() );
			float lineEndX = param.getDrawPositionX( lineInfo.getEndPosX() );
			float lineEndY = param.getDrawPositionY( lineInfo.getEndPosY() );
			int lineWidth = param.getDrawSize( lineInfo.getLineWidth() );

			if (lineWidth < 1) {
				lineWidth = 1;
			}

			// The angle is computed from the truncated draw coordinates and is used to step dashes
			// and to offset the strokes of a double line.
			int width = (int)lineEndX - (int)lineStartX;
			int height = (int)lineEndY - (int)lineStartY;
			float angle = (float)Math.atan2((double)height, (double)width);
			float angleCosine = (float)Math.cos(angle);
			float angleSine = (float)Math.sin(angle);

			// When scaling made the stroke wider than its sheet width and the sheet width is odd,
			// exact vertical or horizontal lines move by a whole pixel: sheet width 1 at factor 2
			// gives 2 > 1 and a 1-pixel shift.
			if (lineWidth > lineInfo.getLineWidth())
			{
				if ((lineInfo.getLineWidth() % 2) == 1)
				{
					if (isVertical)
					{
						lineStartX += 1.0f;
						lineEndX += 1.0f;
					}
					else if (isHorizontal)
					{
						lineStartY += 1.0f;
						lineEndY += 1.0f;
					}
				}
			}

			// odd stroke widths are shifted half a pixel to stay on pixel boundaries
			if (lineInfo.getLineStyle() == 2) {
				// A double line shifts by its single-stroke width: lineWidth 9 gives 3, which is
				// odd, so the line moves half a pixel.
				int diff = lineWidth / 3;

				if (diff < 1 || (diff % 2) == 1) {
					if (isVertical) {
						lineStartX += 0.5f;
						lineEndX += 0.5f;
					} else if (isHorizontal) {
						lineStartY += 0.5f;
						lineEndY += 0.5f;
					}
				}
			} else {
				if ((lineWidth % 2) == 1) {
					if (isVertical) {
						lineStartX += 0.5f;
						lineEndX += 0.5f;
					} else if (isHorizontal) {
						lineStartY += 0.5f;
						lineEndY += 0.5f;
					}
				}
			}

			switch (lineInfo.getLineStyle()) {
			// Dotted: dash and gap both equal the stroke width. With width 2 and length 10 the
			// segments are 0-2, 4-6 and 8-10.
			case 4:
				sharedPaint.setStrokeWidth(lineWidth);
				int dist = (int)Math.sqrt( (float)(width * width + height * height) );
				int gap_len = lineWidth;
				int dash_len = lineWidth;
				int counter = 0;

				while (counter < dist) {
					// Math.round(dash_len * 1.0f) is just dash_len; the segment end is clamped to
					// dist so the last dot does not run past the line end.
					float startf = (float) (counter + Math.round(dash_len * 1.0f));

					canvas.drawLine(
							lineStartX + (float)counter * angleCosine, lineStartY + (float)counter * angleSine,
							lineStartX + (float)Math.min((int)startf, dist) * angleCosine, lineStartY + (float)Math.min((int)startf, dist) * angleSine,
							sharedPaint );

					counter += gap_len + dash_len;
				}
				break;
			// Dashed: dashes three times the width with one-width gaps. With width 2 and length 10
			// the segments are 0-6 and 8-10.
			case 3:
				sharedPaint.setStrokeWidth(lineWidth);
				dist = (int)Math.sqrt( (float)(width * width + height * height) );
				gap_len = lineWidth;
				dash_len = lineWidth;
				counter = 0;

				while (counter < dist) {
					float startf = (float) (counter + Math.round(dash_len * 3.0f));

					canvas.drawLine(
							lineStartX + (float)counter * angleCosine, lineStartY + (float)counter * angleSine,
							lineStartX + (float)Math.min((int)startf, dist) * angleCosine, lineStartY + (float)Math.min((int)startf, dist) * angleSine,
							sharedPaint );

					counter += gap_len + (dash_len * 3);
				}
				break;
			case 2:
			{
				// double line: two strokes of a third of the width each
				sharedPaint.setStrokeWidth(lineWidth / 3.0f);

				int dlw1 = lineWidth / 3;
				if (dlw1 < 1) {
					dlw1 = 1;
				}

				// The integer divisions set the split: for lineWidth 9, dlw1 is 3, the first
				// stroke moves 4 - 1 = 3 and the second 9 - 4 - 2 = 3. For a horizontal line that
				// is y - 3 and y + 3, and with 3-pixel strokes the two span nine pixels with a
				// three-pixel gap.
				float dx1 = lineWidth / 2 - dlw1 / 2;
				dx1 *= angleSine;
				float dy1 = lineWidth / 2 - dlw1 / 2;
				dy1 *= angleCosine;
				canvas.drawLine(lineStartX - dx1, lineStartY - dy1, lineEndX - dx1, lineEndY - dy1, sharedPaint);

				float dlw3 = lineWidth - lineWidth / 2 - (dlw1 - dlw1 / 2);
				float dx2 = dlw3 * angleSine;
				float dy2 = dlw3 * angleCosine;
				canvas.drawLine(lineStartX + dx2, lineStartY + dy2, lineEndX + dx2, lineEndY + dy2, sharedPaint);

				break;
			}
			default:
				sharedPaint.setStrokeWidth(lineWidth);
				canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, sharedPaint);

				break;
			}
		}
	}

	/**
	 * drawMode is a bit set of edges: 1 left, 2 top, 4 right, 8 bottom; drawBorderSegments draws
	 * only the edges whose bit is set.
	 */
	private static boolean isLeftEdge(int mode)
	{
		return (mode & 0x1) != 0;
	}

	private static boolean isTopEdge(int mode)
	{
		return (mode & 0x2) != 0;
	}

	private static boolean isRightEdge(int mode)
	{
		return (mode & 0x4) != 0;
	}

	private static boolean isBottomEdge(int mode)
	{
		return (mode & 0x8) != 0;
	}

	// Ramanujan's approximation of an ellipse's circumference
	private static float ellipsePerimeter(float rx, float ry)
	{
		// With rx equal to ry, h is 0 and the result is 2 pi r, the circle's circumference; rx and
		// ry both 0 divide zero by zero and give NaN.
		float a = rx + ry;
		float h = (rx - ry) / a;
		return (float)(Math.PI * a * (1.0 + (3.0 * h * h) / (10.0 + Math.sqrt(4.0 - 3.0 * h * h))));
	}

	// scales the corner radii down so that opposite corners never overlap
	private static void clampRadii(int[] radius, int width, int height)
	{
		int sum;
		// Each pair shares one side: [1] and [5] the left side, [0] and [2] the top, [3] and [7]
		// the right, [4] and [6] the bottom. With height 100, a left-top y of 80 and a left-bottom
		// y of 40 sum to 120 and become 66 and 33 through integer division.
		if ((sum = radius[1] + radius[5]) > 0 && sum > height) {
			radius[1] = (radius[1] * height) / sum;
			radius[5] = (radius[5] * height) / sum;
		}

		if ((sum = radius[0] + radius[2]) > 0 && sum > width) {
			radius[0] = (radius[0] * width) / sum;
			radius[2] = (radius[2] * width) / sum;
		}

		if ((sum = radius[3] + radius[7]) > 0 && sum > height) {
			radius[3] = (radius[3] * height) / sum;
			radius[7] = (radius[7] * height) / sum;
		}

		if ((sum = radius[4] + radius[6]) > 0 && sum > width) {
			radius[4] = (radius[4] * width) / sum;
			radius[6] = (radius[6] * width) / sum;
		}
	}

	/**
	 * Strokes a rectangle outline with per-corner radii, drawing only the edges flagged in its
	 * rect type. Style 4 dashes with equal on and off lengths, style 3 with a 3:1 ratio, style 2
	 * draws two thin outlines a third of the width apart, and any other style is solid. The color
	 * is inverted in negative mode and forced opaque.
	 */
	private static void drawRect(Canvas canvas, SheetRectInfo rectInfo, boolean negative, SheetDrawParams param)
	{
		synchronized (sharedPaint) {
			sharedPaint.reset();

			sharedPaint.setAntiAlias(true);
			sharedPaint.setStyle(Paint.Style.STROKE);

			int color = rectInfo.getLineColor();
			if (negative) {
				color ^= 0xffffff;
			}

			color |= 0xff000000;
			sharedPaint.setColor(color);

			int lineWidth = param.getDrawSize( rectInfo.getLineWidth() );

			if (lineWidth < 1) {
				lineWidth = 1;
			}

			int lineStyle = rectInfo.getLineStyle();
			int drawMode = rectInfo.getRectType();

			// drawBorderSegments never sets the stroke width; the width set here is what is drawn,
			// and the width argument passed below only moves the segment ends.
			if (lineStyle == 2) {
				sharedPaint.setStrokeWidth(lineWidth / 3.0f);
			} else {
				sharedPaint.setStrokeWidth(lineWidth);
			}

			Rect drawRect = sharedRect;
			drawRect.set(
					param.getDrawPositionX( rectInfo.getLeft() ), param.getDrawPositionY( rectInfo.getTop() ),
					param.getDrawPositionX( rectInfo.getRight() ), param.getDrawPositionY( rectInfo.getBottom() ) );

			int[] radius = radiusBuffer;
			radius[0] = param.getDrawSize( rectInfo.getRadiusLeftTopX() );
			radius[1] = param.getDrawSize( rectInfo.getRadiusLeftTopY() );
			radius[2] = param.getDrawSize( rectInfo.getRadiusRightTopX() );
			radius[3] = param.getDrawSize( rectInfo.getRadiusRightTopY() );
			radius[4] = param.getDrawSize( rectInfo.getRadiusLeftBottomX() );
			radius[5] = param.getDrawSize( rectInfo.getRadiusLeftBottomY() );
			radius[6] = param.getDrawSize( rectInfo.getRadiusRightBottomX() );
			radius[7] = param.getDrawSize( rectInfo.getRadiusRightBottomY() );
			clampRadii( radius, drawRect.width(), drawRect.height() );

			switch (lineStyle) {
			case 4:
			{
				float[] dashEffect = dashBuffer;

				dashEffect[0] = lineWidth;
				dashEffect[1] = lineWidth;
				drawBorderSegments( canvas, lineWidth, drawRect, radius, drawMode, 0, dashEffect, true, sharedPaint );
				break;
			}
			case 3:
			{
				float[] dashEffect = dashBuffer;

				dashEffect[0] = lineWidth * 3;
				dashEffect[1] = lineWidth;
				drawBorderSegments( canvas, lineWidth, drawRect, radius, drawMode, 0, dashEffect, true, sharedPaint );
				break;
			}
			case 2:
				// The two passes move the outline inward and outward by a third of the width,
				// forming the double line; they do not extend square corners by the stroke.
				drawBorderSegments(
						canvas, lineWidth / 3.0f, drawRect, radius, drawMode, -lineWidth / 3.0f,
						null, false, sharedPaint );
				drawBorderSegments(
						canvas, lineWidth / 3.0f, drawRect, radius, drawMode, lineWidth / 3.0f,
						null, false, sharedPaint );

				break;
			default:
				drawBorderSegments(canvas, lineWidth, drawRect, radius, drawMode, 0, null, true, sharedPaint);

				break;
			}
		}
	}

	/**
	 * Walks the outline clockwise: top edge left to right, top-right arc, right edge down,
	 * bottom-right arc, bottom edge right to left, bottom-left arc, left edge up, top-left arc.
	 * Edges are drawn only when their drawMode bit is set, but an arc is drawn whenever both of
	 * its radii are positive. offset moves the whole outline outward when positive and inward when
	 * negative.
	 */
	private static void drawBorderSegments(
			Canvas canvas, float width, Rect rect, int[] radius, int drawMode,
			float offset, float[] dashEffect, boolean extendToRadius, Paint paint
			)
	{
		float pathEffectOffset = 0.0f;
		float arc_offset = 0.0f;
		float offsetf1 = 0.0f;
		float offsetf2 = 0.0f;

		// Odd-width strokes are moved half a pixel so they cover whole pixels.
		if (extendToRadius && (int)width % 2 == 1) {
			arc_offset = 0.5f;
		}

		if (extendToRadius) {
			// Ends next to a square corner are extended by half the stroke so that the corner
			// fills in; the larger half goes one way: width 5 gives offsetf1 3 and offsetf2 2.
			int tmp = (int)width;
			offsetf1 = (float)(tmp - tmp / 2);
			offsetf2 = (float)(tmp / 2);
		} else {
			offsetf1 = width / 2.0f;
			offsetf2 = width / 2.0f;
		}

		// the dash phase is carried along the outline so the pattern stays continuous
		Float totalPathEffectOffset = null;
		if (dashEffect != null) {
			// Null means no dashing, and no path effect is set on the paint.
			totalPathEffectOffset = dashEffect[0] + dashEffect[1];
		}

		if (isTopEdge(drawMode)) {
			float startX = rect.left;
			float startY = rect.top + arc_offset;
			float endX = rect.right;
			float endY = rect.top + arc_offset;

			if (isLeftEdge(drawMode)) {
				// Next to a rounded corner the edge stops where the arc begins; next to a square
				// one it runs half a stroke past the corner, plus the offset.
				startX += (radius[0] > 0) ? radius[0] : -offsetf2 - offset;
			}

			if (isRightEdge(drawMode)) {
				endX += (radius[2] > 0) ? -radius[2] : offsetf1 + offset;
			}

			startY += -offset;
			endY += -offset;

			if (totalPathEffectOffset != null) {
				// The top edge always starts at phase 0; later segments start at the phase where
				// the previous one ended.
				paint.setPathEffect( new DashPathEffect(dashEffect, 0.0f) );
				pathEffectOffset += Math.abs(endX - startX);
				// Reduces the carried phase to one dash period: period 8 and length 30 leave 6.
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			canvas.drawLine(startX, startY, endX, endY, paint);
		}

		if (radius[2] > 0 && radius[3] > 0) {
			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += ellipsePerimeter(radius[2], radius[3]) / 4;
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			// The arc's bounding box is an ellipse with diameters 2 * rx and 2 * ry in the
			// top-right corner, grown by offset; Android angles start at three o'clock and run
			// clockwise, so 270 with a 90-degree sweep goes from the top to the right side.
			sharedRectF.set(
					rect.right - radius[2] * 2 - arc_offset - offset, rect.top + arc_offset - offset,
					rect.right + arc_offset + offset, rect.top + radius[3] * 2 - arc_offset + offset );
			canvas.drawArc( sharedRectF, 270, 90, false, paint );
		}

		if (isRightEdge(drawMode)) {
			float startX = rect.right + arc_offset;
			float startY = rect.top;
			float endX = rect.right + arc_offset;
			float endY = rect.bottom;

			if (isTopEdge(drawMode)) {
				startY += (radius[3] > 0) ? radius[3] : -offsetf2 - offset;
			}

			if (isBottomEdge(drawMode)) {
				endY += (radius[7] > 0) ? -radius[7] : offsetf1 + offset;
			}

			startX += offset;
			endX += offset;

			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += Math.abs(endY - startY);
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			canvas.drawLine(startX, startY, endX, endY, paint);
		}

		if (radius[6] > 0 && radius[7] > 0) {
			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += ellipsePerimeter(radius[6], radius[7]) / 4;
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			sharedRectF.set(
					rect.right - radius[6] * 2 - arc_offset - offset, rect.bottom - radius[7] * 2 - arc_offset - offset,
					rect.right + arc_offset + offset, rect.bottom + arc_offset + offset);
			// 0 to 90 degrees is the bottom-right quarter, from the right side down to the bottom.
			canvas.drawArc( sharedRectF, 0, 90, false, paint );
		}

		if (isBottomEdge(drawMode)) {
			float startX = rect.right;
			float startY = rect.bottom + arc_offset;
			float endX = rect.left;
			float endY = rect.bottom + arc_offset;

			if (isRightEdge(drawMode)) {
				startX += (radius[6] > 0) ? -radius[6] : offsetf1 + offset;
			}

			if (isLeftEdge(drawMode)) {
				endX += (radius[4] > 0) ? radius[4] : -offsetf2 - offset;
			}

			startY += offset;
			endY += offset;

			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += Math.abs(endX - startX);
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			canvas.drawLine(startX, startY, endX, endY, paint);
		}

		if (radius[4] > 0 && radius[5] > 0) {
			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += ellipsePerimeter(radius[4], radius[5]) / 4;
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			sharedRectF.set(
					rect.left + arc_offset - offset, rect.bottom - radius[5] * 2 - arc_offset - offset,
					rect.left + radius[4] * 2 - arc_offset + offset, rect.bottom + arc_offset + offset);
			// 90 to 180 degrees is the bottom-left quarter.
			canvas.drawArc( sharedRectF, 90, 90, false, paint );
		}

		if (isLeftEdge(drawMode)) {
			float startX = rect.left + arc_offset;
			float startY = rect.bottom;
			float endX = rect.left + arc_offset;
			float endY = rect.top;

			if (isBottomEdge(drawMode)) {
				startY += (radius[5] > 0) ? -radius[5] : offsetf1 + offset;
			}

			if (isTopEdge(drawMode)) {
				endY += (radius[1] > 0) ? radius[1] : -offsetf2 - offset;
			}

			startX += -offset;
			endX += -offset;

			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += Math.abs(endY - startY);
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			canvas.drawLine(startX, startY, endX, endY, paint);
		}

		if (radius[0] > 0 && radius[1] > 0) {
			if (totalPathEffectOffset != null) {
				paint.setPathEffect( new DashPathEffect(dashEffect, pathEffectOffset) );
				pathEffectOffset += ellipsePerimeter(radius[0], radius[1]) / 4;
				while (pathEffectOffset > totalPathEffectOffset) {
					pathEffectOffset -= totalPathEffectOffset;
				}
			}

			sharedRectF.set(
					rect.left + arc_offset - offset, rect.top + arc_offset - offset,
					rect.left + radius[0] * 2 - arc_offset + offset, rect.top + radius[1] * 2 - arc_offset + offset);
			// 180 to 270 degrees closes the outline at the top-left corner.
			canvas.drawArc( sharedRectF, 180, 90, false, paint );
		}
	}

	// draws raw pixels, going through an intermediate bitmap where Canvas cannot draw int arrays
	private static void drawPixels(Canvas canvas, int colors[], int offset, int stride,
			int x, int y, int width, int height, boolean hasAlpha, Paint paint)
	{
		// The failing call falls through to the bitmap path below, so the pixels are still drawn
		// on the call that detects the missing overload.
		if (!bitmapDrawUnsupported) {
			try {
				canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
			} catch (NoSuchMethodError e) {
				bitmapDrawUnsupported = true;
			}
		}

		if (bitmapDrawUnsupported) {
			if (fallbackBitmap != null) {
				// The fallback bitmap only grows; a larger one is reused, and only its top-left
				// width x height area is filled and drawn.
				if (fallbackBitmap.getWidth() < width || fallbackBitmap.getHeight() < height) {
					// If it cannot be resized in place, it is freed and a new one is created
					// below.
					if (!reconfigureBitmap(fallbackBitmap, width, height, Config.ARGB_8888)) {
						fallbackBitmap.recycle();
						fallbackBitmap = null;
					}
				}
			}

			if (fallbackBitmap == null) {
				fallbackBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			}
			fallbackBitmap.setPixels(colors, offset, stride, 0, 0, width, height);
			sharedRect.set(0, 0, width, height);
			sharedRectF.set(x, y, x + width, y + height);
			// sharedRect selects the filled top-left area and sharedRectF places it at (x, y), one
			// pixel per pixel.
			canvas.drawBitmap(fallbackBitmap, sharedRect, sharedRectF, paint);
		}
	}

	/**
	 * Resizes a bitmap in place where Bitmap.reconfigure exists (KitKat and later); it returns
	 * false on older systems or when reconfigure rejects the size, for example when the new size
	 * needs more memory than the bitmap holds.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean reconfigureBitmap(Bitmap bitmap, int width, int height, Config config)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				bitmap.reconfigure(width, height, config);
				return true;
			} catch (IllegalArgumentException e) {
			}
		}

		return false;
	}

	public static boolean isHonto()
	{
		return honto;
	}

	/**
	 * Affects every later draw, since the flag is static.
	 */
	public static void setHonto(boolean honto)
	{
		SheetDrawUtils.honto = honto;
	}
	public static boolean isFitPageSpreadCenterImageToScreen() {
		return mFitPageSpreadCenterImageToScreen;
	}

	public static void setFitPageSpreadCenterImageToScreen(boolean fitPageSpreadCenterImageToScreen) {
		SheetDrawUtils.mFitPageSpreadCenterImageToScreen = fitPageSpreadCenterImageToScreen;
	}
	/**
	 * Colors are used as given; drawSheetInfoCharacters forces them opaque afterwards.
	 */
	public static void setLinkColor(int intLinkColor, int intVisitedLinkColor, int intInternalLinkColor)
	{
		linkColor = intLinkColor;
		visitedLinkColor = intVisitedLinkColor;
		internalLinkColor = intInternalLinkColor;
	}

	public static void setDisableLinkColor(boolean disable)
	{
		disableLinkColor = disable;
	}

	/**
	 * Link types 3 to 6 take the internal link color, 1 and 7 the link color, 2 the visited color;
	 * any other type, or disabled link coloring, keeps the given color.
	 */
	private static int resolveLinkColor(int fc, int atype)
	{
		if (!disableLinkColor) {
			switch (atype) {
			case 3:
			case 4:
			case 5:
			case 6:
				fc = internalLinkColor;
				break;
			case 1:
			case 7:
				fc = linkColor;
				break;
			case 2:
				fc = visitedLinkColor;
				break;
			}
		}

		return fc;
	}

	/**
	 * Sets the default typeface, using its bold variant when fBold is true; no other argument
	 * changes the result.
	 */
	public static void setPaintTypeface(Paint paint, int code, int cset, int ttfOption, boolean fItalic, boolean fBold, boolean fApplyAllItalic, int cs)
	{
		paint.setTypeface(fBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

}
