/*
 * Color helpers for an Android UI. They resolve color and drawable resource ids through
 * ContextCompat and apply them as SRC_IN color filters to drawables and ImageButtons, picking
 * between ColorIds entries by a boolean where asked. The loading methods mutate a drawable before
 * filtering it, and loadTintedDrawable hands the tint off to tintDrawableDefault. The pure helpers
 * compute a darker shade and a contrast test on linearized luminance. They also parse color
 * strings through a name table that is built lazily and shared by all calls, falling back to
 * Color.parseColor.
 */
package app.util2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;

import java.util.HashMap;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;

public class ColorUtils {

	/**
	 * Mutating first puts the filter on a private copy of the drawable's state, not on the state
	 * shared with every other drawable loaded from the same resource. SRC_IN keeps the image's
	 * alpha shape and paints every visible pixel in the resolved color.
	 */
	public static Drawable tintDrawable(Context ctx, int drawableId, int colorId) {
		Drawable drawable = ContextCompat.getDrawable(ctx, drawableId).mutate();
		drawable.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
		return drawable;
	}
	
	/**
	 * Builds a new filter object on each call, resolving ColorIds.filterTint against ctx, so the
	 * color follows whatever theme or configuration ctx carries.
	 */
	public static ColorFilter createTintFilter(Context ctx) {
		return new PorterDuffColorFilter(ContextCompat.getColor(ctx, ColorIds.filterTint), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Follows the same mutate-then-filter path as tintDrawable, but takes its color from
	 * tintDrawableDefault, so a change to the default icon color applies here too.
	 */
	public static Drawable loadTintedDrawable(Context ctx, int drawableId) {
		Drawable drawable = ContextCompat.getDrawable(ctx, drawableId).mutate();
		tintDrawableDefault(ctx, drawable);
		return drawable;
	}

	/**
	 * Halves the HSV value (brightness) and keeps hue and saturation. For example, pure red
	 * (255,0,0) has V 1.0, which becomes 0.5, a dark red at about half intensity.
	 * HSVToColor(float[]) returns an opaque color, so any alpha in c is not carried over.
	 */
	public static int darkenColor(int c) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		hsv[2] *= 0.5f;	// adjust brightness
		return Color.HSVToColor(hsv);
	}

	/**
	 * Weights linear red, green and blue by how bright each looks to the eye. The weights sum to
	 * 1, so white gives 1.0 and black gives 0.0.
	 */
	private static float relativeLuminance(float r, float g, float b) {
		return 0.2126f * r + 0.7152f * g + 0.0722f * b;
	}

	// sRGB channel (0..255) to linear value (0..1)
	private static float linearize(int c) {
		// Small values follow the straight segment of the sRGB curve and larger ones the 2.4
		// power. For example, c = 10 gives f ≈ 0.0392, which is under the threshold, so the result
		// is about 0.0030; c = 128 gives about 0.216.
		float f = c / 255f;
		return (float) (f <= 0.03928f ? f / 12.92f : Math.pow((f + 0.055f) / 1.055f, 2.4f));
	}

	/**
	 * Compares the contrast ratio (lighter + 0.05) / (darker + 0.05) with 4.5 in either argument
	 * order, ignoring alpha. Black on white gives 1.05 / 0.05 = 21, so true. Mid gray (128) has
	 * luminance about 0.216: against white the ratio is 1.05 / 0.266 ≈ 3.95, false; against black
	 * it is 0.266 / 0.05 ≈ 5.3, true. The test is strict, so a ratio of exactly 4.5 fails.
	 */
	public static boolean hasEnoughContrast(int c1, int c2) {
		float r1 = linearize(Color.red(c1));
		float g1 = linearize(Color.green(c1));
		float b1 = linearize(Color.blue(c1));
		float cl1 = relativeLuminance(r1, g1, b1);

		float r2 = linearize(Color.red(c2));
		float g2 = linearize(Color.green(c2));
		float b2 = linearize(Color.blue(c2));
		float cl2 = relativeLuminance(r2, g2, b2);

		return (Math.max(cl1, cl2) + 0.05f) / (Math.min(cl1, cl2) + 0.05f) > 4.5; //standard for normal text, use 3.0 for large text
	}

	/**
	 * Maps lowercase names to ARGB ints. It is filled on the first parseColor call and kept for
	 * the life of the process.
	 */
	private static HashMap<String, Integer> colorNames = null;

	/**
	 * A name found in the table wins. Anything else goes to Color.parseColor, which accepts forms
	 * such as #RRGGBB and #AARRGGBB and throws IllegalArgumentException for text it cannot read. A
	 * null s throws NullPointerException at toLowerCase.
	 */
	public static int parseColor(String s) {
		if (colorNames == null) {
			colorNames = new HashMap<String, Integer>();
			// transparent is white with zero alpha, not the int 0.
			colorNames.put("transparent", Color.argb(0, 255, 255, 255));
			colorNames.put("black", Color.argb(255, 0, 0, 0));
			colorNames.put("silver", Color.argb(255, 192, 192, 192));
			colorNames.put("gray", Color.argb(255, 128, 128, 128));
			colorNames.put("white", Color.argb(255, 255, 255, 255));
			colorNames.put("maroon", Color.argb(255, 128, 0, 0));
			colorNames.put("red", Color.argb(255, 255, 0, 0));
			colorNames.put("purple", Color.argb(255, 128, 0, 128));
			colorNames.put("fuchsia", Color.argb(255, 255, 0, 255));
			colorNames.put("green", Color.argb(255, 0, 128, 0));
			colorNames.put("lime", Color.argb(255, 0, 255, 0));
			colorNames.put("olive", Color.argb(255, 128, 128, 0));
			colorNames.put("yellow", Color.argb(255, 255, 255, 0));
			colorNames.put("navy", Color.argb(255, 0, 0, 128));
			colorNames.put("blue", Color.argb(255, 0, 0, 255));
			colorNames.put("teal", Color.argb(255, 0, 128, 128));
			colorNames.put("aqua", Color.argb(255, 0, 255, 255));

			// Some extended names repeat entries above with identical values, so the later put
			// leaves the mapping unchanged. Spelling pairs such as gray/grey map to the same
			// color.
			colorNames.put("aliceblue", Color.argb(255, 240, 248, 255));
			colorNames.put("antiquewhite", Color.argb(255, 250, 235, 215));
			colorNames.put("aqua", Color.argb(255, 0, 255, 255));
			colorNames.put("aquamarine", Color.argb(255, 127, 255, 212));
			colorNames.put("azure", Color.argb(255, 240, 255, 255));
			colorNames.put("beige", Color.argb(255, 245, 245, 220));
			colorNames.put("bisque", Color.argb(255, 255, 228, 196));
			colorNames.put("black", Color.argb(255, 0, 0, 0));
			colorNames.put("blanchedalmond", Color.argb(255, 255, 235, 205));
			colorNames.put("blue", Color.argb(255, 0, 0, 255));
			colorNames.put("blueviolet", Color.argb(255, 138, 43, 226));
			colorNames.put("brown", Color.argb(255, 165, 42, 42));
			colorNames.put("burlywood", Color.argb(255, 222, 184, 135));
			colorNames.put("cadetblue", Color.argb(255, 95, 158, 160));
			colorNames.put("chartreuse", Color.argb(255, 127, 255, 0));
			colorNames.put("chocolate", Color.argb(255, 210, 105, 30));
			colorNames.put("coral", Color.argb(255, 255, 127, 80));
			colorNames.put("cornflowerblue", Color.argb(255, 100, 149, 237));
			colorNames.put("cornsilk", Color.argb(255, 255, 248, 220));
			colorNames.put("crimson", Color.argb(255, 220, 20, 60));
			colorNames.put("cyan", Color.argb(255, 0, 255, 255));
			colorNames.put("darkblue", Color.argb(255, 0, 0, 139));
			colorNames.put("darkcyan", Color.argb(255, 0, 139, 139));
			colorNames.put("darkgoldenrod", Color.argb(255, 184, 134, 11));
			colorNames.put("darkgray", Color.argb(255, 169, 169, 169));
			colorNames.put("darkgreen", Color.argb(255, 0, 100, 0));
			colorNames.put("darkgrey", Color.argb(255, 169, 169, 169));
			colorNames.put("darkkhaki", Color.argb(255, 189, 183, 107));
			colorNames.put("darkmagenta", Color.argb(255, 139, 0, 139));
			colorNames.put("darkolivegreen", Color.argb(255, 85, 107, 47));
			colorNames.put("darkorange", Color.argb(255, 255, 140, 0));
			colorNames.put("darkorchid", Color.argb(255, 153, 50, 204));
			colorNames.put("darkred", Color.argb(255, 139, 0, 0));
			colorNames.put("darksalmon", Color.argb(255, 233, 150, 122));
			colorNames.put("darkseagreen", Color.argb(255, 143, 188, 143));
			colorNames.put("darkslateblue", Color.argb(255, 72, 61, 139));
			colorNames.put("darkslategray", Color.argb(255, 47, 79, 79));
			colorNames.put("darkslategrey", Color.argb(255, 47, 79, 79));
			colorNames.put("darkturquoise", Color.argb(255, 0, 206, 209));
			colorNames.put("darkviolet", Color.argb(255, 148, 0, 211));
			colorNames.put("deeppink", Color.argb(255, 255, 20, 147));
			colorNames.put("deepskyblue", Color.argb(255, 0, 191, 255));
			colorNames.put("dimgray", Color.argb(255, 105, 105, 105));
			colorNames.put("dimgrey", Color.argb(255, 105, 105, 105));
			colorNames.put("dodgerblue", Color.argb(255, 30, 144, 255));
			colorNames.put("firebrick", Color.argb(255, 178, 34, 34));
			colorNames.put("floralwhite", Color.argb(255, 255, 250, 240));
			colorNames.put("forestgreen", Color.argb(255, 34, 139, 34));
			colorNames.put("fuchsia", Color.argb(255, 255, 0, 255));
			colorNames.put("gainsboro", Color.argb(255, 220, 220, 220));
			colorNames.put("ghostwhite", Color.argb(255, 248, 248, 255));
			colorNames.put("gold", Color.argb(255, 255, 215, 0));
			colorNames.put("goldenrod", Color.argb(255, 218, 165, 32));
			colorNames.put("gray", Color.argb(255, 128, 128, 128));
			colorNames.put("green", Color.argb(255, 0, 128, 0));
			colorNames.put("greenyellow", Color.argb(255, 173, 255, 47));
			colorNames.put("grey", Color.argb(255, 128, 128, 128));
			colorNames.put("honeydew", Color.argb(255, 240, 255, 240));
			colorNames.put("hotpink", Color.argb(255, 255, 105, 180));
			colorNames.put("indianred", Color.argb(255, 205, 92, 92));
			colorNames.put("indigo", Color.argb(255, 75, 0, 130));
			colorNames.put("ivory", Color.argb(255, 255, 255, 240));
			colorNames.put("khaki", Color.argb(255, 240, 230, 140));
			colorNames.put("lavender", Color.argb(255, 230, 230, 250));
			colorNames.put("lavenderblush", Color.argb(255, 255, 240, 245));
			colorNames.put("lawngreen", Color.argb(255, 124, 252, 0));
			colorNames.put("lemonchiffon", Color.argb(255, 255, 250, 205));
			colorNames.put("lightblue", Color.argb(255, 173, 216, 230));
			colorNames.put("lightcoral", Color.argb(255, 240, 128, 128));
			colorNames.put("lightcyan", Color.argb(255, 224, 255, 255));
			colorNames.put("lightgoldenrodyellow", Color.argb(255, 250, 250, 210));
			colorNames.put("lightgray", Color.argb(255, 211, 211, 211));
			colorNames.put("lightgreen", Color.argb(255, 144, 238, 144));
			colorNames.put("lightgrey", Color.argb(255, 211, 211, 211));
			colorNames.put("lightpink", Color.argb(255, 255, 182, 193));
			colorNames.put("lightsalmon", Color.argb(255, 255, 160, 122));
			colorNames.put("lightseagreen", Color.argb(255, 32, 178, 170));
			colorNames.put("lightskyblue", Color.argb(255, 135, 206, 250));
			colorNames.put("lightslategray", Color.argb(255, 119, 136, 153));
			colorNames.put("lightslategrey", Color.argb(255, 119, 136, 153));
			colorNames.put("lightsteelblue", Color.argb(255, 176, 196, 222));
			colorNames.put("lightyellow", Color.argb(255, 255, 255, 224));
			colorNames.put("lime", Color.argb(255, 0, 255, 0));
			colorNames.put("limegreen", Color.argb(255, 50, 205, 50));
			colorNames.put("linen", Color.argb(255, 250, 240, 230));
			colorNames.put("magenta", Color.argb(255, 255, 0, 255));
			colorNames.put("maroon", Color.argb(255, 128, 0, 0));
			colorNames.put("mediumaquamarine", Color.argb(255, 102, 205, 170));
			colorNames.put("mediumblue", Color.argb(255, 0, 0, 205));
			colorNames.put("mediumorchid", Color.argb(255, 186, 85, 211));
			colorNames.put("mediumpurple", Color.argb(255, 147, 112, 219));
			colorNames.put("mediumseagreen", Color.argb(255, 60, 179, 113));
			colorNames.put("mediumslateblue", Color.argb(255, 123, 104, 238));
			colorNames.put("mediumspringgreen", Color.argb(255, 0, 250, 154));
			colorNames.put("mediumturquoise", Color.argb(255, 72, 209, 204));
			colorNames.put("mediumvioletred", Color.argb(255, 199, 21, 133));
			colorNames.put("midnightblue", Color.argb(255, 25, 25, 112));
			colorNames.put("mintcream", Color.argb(255, 245, 255, 250));
			colorNames.put("mistyrose", Color.argb(255, 255, 228, 225));
			colorNames.put("moccasin", Color.argb(255, 255, 228, 181));
			colorNames.put("navajowhite", Color.argb(255, 255, 222, 173));
			colorNames.put("navy", Color.argb(255, 0, 0, 128));
			colorNames.put("oldlace", Color.argb(255, 253, 245, 230));
			colorNames.put("olive", Color.argb(255, 128, 128, 0));
			colorNames.put("olivedrab", Color.argb(255, 107, 142, 35));
			colorNames.put("orange", Color.argb(255, 255, 165, 0));
			colorNames.put("orangered", Color.argb(255, 255, 69, 0));
			colorNames.put("orchid", Color.argb(255, 218, 112, 214));
			colorNames.put("palegoldenrod", Color.argb(255, 238, 232, 170));
			colorNames.put("palegreen", Color.argb(255, 152, 251, 152));
			colorNames.put("paleturquoise", Color.argb(255, 175, 238, 238));
			colorNames.put("palevioletred", Color.argb(255, 219, 112, 147));
			colorNames.put("papayawhip", Color.argb(255, 255, 239, 213));
			colorNames.put("peachpuff", Color.argb(255, 255, 218, 185));
			colorNames.put("peru", Color.argb(255, 205, 133, 63));
			colorNames.put("pink", Color.argb(255, 255, 192, 203));
			colorNames.put("plum", Color.argb(255, 221, 160, 221));
			colorNames.put("powderblue", Color.argb(255, 176, 224, 230));
			colorNames.put("purple", Color.argb(255, 128, 0, 128));
			colorNames.put("red", Color.argb(255, 255, 0, 0));
			colorNames.put("rosybrown", Color.argb(255, 188, 143, 143));
			colorNames.put("royalblue", Color.argb(255, 65, 105, 225));
			colorNames.put("saddlebrown", Color.argb(255, 139, 69, 19));
			colorNames.put("salmon", Color.argb(255, 250, 128, 114));
			colorNames.put("sandybrown", Color.argb(255, 244, 164, 96));
			colorNames.put("seagreen", Color.argb(255, 46, 139, 87));
			colorNames.put("seashell", Color.argb(255, 255, 245, 238));
			colorNames.put("sienna", Color.argb(255, 160, 82, 45));
			colorNames.put("silver", Color.argb(255, 192, 192, 192));
			colorNames.put("skyblue", Color.argb(255, 135, 206, 235));
			colorNames.put("slateblue", Color.argb(255, 106, 90, 205));
			colorNames.put("slategray", Color.argb(255, 112, 128, 144));
			colorNames.put("slategrey", Color.argb(255, 112, 128, 144));
			colorNames.put("snow", Color.argb(255, 255, 250, 250));
			colorNames.put("springgreen", Color.argb(255, 0, 255, 127));
			colorNames.put("steelblue", Color.argb(255, 70, 130, 180));
			colorNames.put("tan", Color.argb(255, 210, 180, 140));
			colorNames.put("teal", Color.argb(255, 0, 128, 128));
			colorNames.put("thistle", Color.argb(255, 216, 191, 216));
			colorNames.put("tomato", Color.argb(255, 255, 99, 71));
			colorNames.put("turquoise", Color.argb(255, 64, 224, 208));
			colorNames.put("violet", Color.argb(255, 238, 130, 238));
			colorNames.put("wheat", Color.argb(255, 245, 222, 179));
			colorNames.put("white", Color.argb(255, 255, 255, 255));
			colorNames.put("whitesmoke", Color.argb(255, 245, 245, 245));
			colorNames.put("yellow", Color.argb(255, 255, 255, 0));
			colorNames.put("yellowgreen", Color.argb(255, 154, 205, 50));
		}

		// The lookup uses the lowercased input, so RED and Red both match red. Hex strings miss
		// the table and reach Color.parseColor with their original case.
		Integer value = colorNames.get(s.toLowerCase());
		return value == null ? Color.parseColor(s) : value;
	}

	/**
	 * Filters the drawable as given, without mutating it. If it shares state with other drawables
	 * from the same resource, they pick up the tint too, so pass a mutated drawable when that
	 * matters.
	 */
	public static void tintDrawableWith(Context ctx, Drawable drawable, int colorId) {
		drawable.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * A true flag picks ColorIds.iconOn and false picks ColorIds.iconOff; tintImageButtonByFlag
	 * makes the same choice for buttons.
	 */
	public static void tintDrawableByFlag(Context ctx, Drawable drawable, boolean flag) {
		int colorId;
		if (flag)
			colorId = ColorIds.iconOn;
		else
			colorId = ColorIds.iconOff;
		drawable.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * ImageButton.setColorFilter tints the button's image content, not its background.
	 */
	public static void tintImageButtonWith(Context ctx, ImageButton button, int colorId) {
		button.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
	}
	
	public static void tintImageButtonByFlag(Context ctx, ImageButton button, boolean flag) {
		int colorId;
		if (flag)
			colorId = ColorIds.iconOn;
		else
			colorId = ColorIds.iconOff;
		button.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Resource id 0 clears the background, so a false flag leaves the button with no background
	 * rather than a default one.
	 */
	public static void setButtonBackgroundFlag(Context ctx, ImageButton button, boolean flag) {
		int background;
		if (flag)
			background = DrawableIds.selectedBackground;
		else
			background = 0;
		button.setBackgroundResource(background);
	}
	
	/**
	 * Selected uses ColorIds.iconSelected. Unselected uses ColorIds.iconOff, the same color as the
	 * false case of tintImageButtonByFlag.
	 */
	public static void tintImageButtonSelected(Context ctx, ImageButton button, boolean selected) {
		int colorId;
		if (selected)
			colorId = ColorIds.iconSelected;
		else
			colorId = ColorIds.iconOff;
		button.setColorFilter(ContextCompat.getColor(ctx, colorId), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Default icon tint; loadTintedDrawable goes through this, so both share ColorIds.iconDefault.
	 */
	public static void tintDrawableDefault(Context ctx, Drawable drawable) {
		drawable.setColorFilter(ContextCompat.getColor(ctx, ColorIds.iconDefault), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Button counterpart of tintDrawableDefault, using the same ColorIds.iconDefault color.
	 */
	public static void tintImageButtonDefault(Context ctx, ImageButton button) {
		button.setColorFilter(ContextCompat.getColor(ctx, ColorIds.iconDefault), PorterDuff.Mode.SRC_IN);
	}
	
}
