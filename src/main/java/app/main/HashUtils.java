package app.main;

import java.security.MessageDigest;

import app.util2.StringUtils;

/**
 * Salted, stretched hash of the purchase account, used when the server settings (info.dat) turn
 * hashing on. The salt is the SHA-256 of the account followed by the fixed salt; then, stretchCount
 * times, the hash becomes the SHA-256 of the previous hash, the account and the salt (the first
 * round starts from an empty hash). Each SHA-256 is taken over UTF-8 text and written as 64
 * lowercase hex digits.
 */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * A null fixed salt counts as empty. A stretch count below 1 hashes nothing and gives "".
	 * Returns null if SHA-256 is unavailable.
	 */
	public static String hash(String account, String fixedSalt, int stretchCount) {
		try {
			String salt = sha256(account + (fixedSalt == null ? "" : fixedSalt));
			String hash = "";
			for (int i = 0; i < stretchCount; i++) {
				// With stretchCount 2: h1 = sha256("" + account + salt), then h2 = sha256(h1 +
				// account + salt).
				hash = sha256(hash + account + salt);
			}
			return hash;
		} catch (Exception e) {
			return null;
		}
	}

	private static String sha256(String text) throws Exception {
		// A new digest is made on each call, so concurrent callers share no digest state.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return StringUtils.toHexString(digest.digest(text.getBytes("UTF-8")));
	}
}
