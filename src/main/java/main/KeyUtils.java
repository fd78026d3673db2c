package main;

/**
 * The code's hider of its own strings for AppConfig's app key (see README, "Hidden strings").
 * It is left undecoded on purpose: transform hands the value on unchanged and no decoder is
 * written here.
 */
public final class KeyUtils {

	private KeyUtils() {
	}

	/**
	 * Returns value unchanged; key is not used.
	 */
	public static String transform(String key, String value) {
		// Callers get back exactly what they pass in, including null.
		return value;
	}
}
