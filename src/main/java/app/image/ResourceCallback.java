package app.image;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

/**
 * A target with fixed dimensions, given in the constructor, that are passed to the
 * {@link SizeReadyCallback} as they are. Both must be positive or {@link Integer#MIN_VALUE}.
 */
@Deprecated
public abstract class ResourceCallback<Z> extends BaseTarget<Z> {

	private final int width;
	private final int height;

	/**
	 * Passes Integer.MIN_VALUE for both, the one value besides positive sizes that the class
	 * comment allows.
	 */
	public ResourceCallback() {
		this(Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public ResourceCallback(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Empty because getSize answers at once and never keeps the callback.
	 */
	@Override
	public void removeCallback(SizeReadyCallback cb) {
	}

	@Override
	public final void getSize( SizeReadyCallback cb) {
		// Checked on each call, not in the constructor; on failure the callback is never called.
		if (!Util.isValidDimensions(width, height)) {
			throw new IllegalArgumentException("Width and height must both be > 0"
					+ " or Target#SIZE_ORIGINAL, but given width: " + width
					+ " and height: " + height + ", either provide dimensions in the constructor"
					+ " or call override()");
		}

		cb.onSizeReady(width, height);
	}
}
