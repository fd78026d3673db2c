package app.main;

/**
 * The code's hider of its own strings for AccountRow's key (see README, "Hidden strings"). It is
 * left undecoded on purpose: decode hands the text on unchanged and no decoder is written here.
 */
public final class Rot13 {

	private Rot13() {
	}

	/**
	 * Returns text unchanged.
	 */
	public static String decode(String text) {
		// Callers get back exactly what they passed, null included.
		return text;
	}
}
