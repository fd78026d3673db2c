package app.image;

import app.precondition.Preconditions2;

/**
 * A target with fixed dimensions, given in the constructor, that are passed to the
 * {@link SizeCallback} as they are. Both must be positive or {@link Integer#MIN_VALUE}.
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
	public void removeCallback(SizeCallback cb) {
	}

	@Override
	public final void getSize( SizeCallback cb) {
		// Checked on each call, not in the constructor; on failure the callback is never called.
		if (!Preconditions2.isValidSize(width, height)) {
			throw new IllegalArgumentException("Width and height must both be > 0"
					+ " or Target#SIZE_ORIGINAL, but given width: " + width
					+ " and height: " + height + ", either provide dimensions in the constructor"
					+ " or call override()");
		}

		cb.onSizeReady(width, height);
	}
}
