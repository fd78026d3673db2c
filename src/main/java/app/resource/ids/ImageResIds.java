package app.resource.ids;

// Generated drawable resource id.
public final class ImageResIds {
	public static final int imageRes;
	static {
		// Fixed drawable id assigned once in the static initializer; callers read it as a
		// constant.
		imageRes = 2131230845;
	}
}
