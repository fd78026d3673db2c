/*
 * Signs a parameter map by joining its values, plus the app id and key from SdkState, in key order
 * with colons, then hashing the result as lowercase hex. signParams ties the steps together:
 * buildSignatureBase makes the string, computeDigest hashes it with SHA-256, and the digest is
 * stored under the key digest.
 */
package app.analytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes the digest that signs request parameters.
 */
public class RequestSigner {

  /**
   * Returns the hex-encoded message digest of the data using the given algorithm.
   */
  static String computeDigest(String algorithm, String data) {
    // Null data gives an empty digest, while an unknown algorithm gives null.
    if (data == null) {
      return "";
    }
    String mdAlgorithm = toAlgorithmName(algorithm);
    MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance(mdAlgorithm);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    }
    StringBuilder hexString = new StringBuilder();

    // getBytes uses the platform default charset.
    messageDigest.update(data.getBytes());
    byte messageDigestAlgorithm[] = messageDigest.digest();
    for (byte aMessageDigestAlgorithm : messageDigestAlgorithm) {
      // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes ff; a single digit such
      // as a gets a leading zero, giving two characters per byte.
      String h = Integer.toHexString(0xFF & aMessageDigestAlgorithm);
      if (h.length() == 1) hexString.append(0);
      hexString.append(h);
    }
    return hexString.toString();
  }

  /**
   * Rewrites lowercase names, so md5 becomes MD5 and sha256 becomes SHA-256; other names pass
   * through unchanged, including SHA-256 as signParams passes it.
   */
  static String toAlgorithmName(String algorithm) {
    Matcher matcher;
    String replacement;
    if (algorithm.startsWith("m")) {
      matcher = Pattern.compile("md").matcher(algorithm);
      replacement = "MD";
    } else {
      if (!algorithm.startsWith("s")) return algorithm;
      matcher = Pattern.compile("sha").matcher(algorithm);
      replacement = "SHA-";
    }
    return matcher.replaceFirst(replacement);
  }

  /**
   * Signs the specified parameters and adds in the 'digest' parameter.
   */
  static SortedMap signParams(SortedMap params) {
    // The digest is computed before the null check, so a null map is signed as just app_id and
    // app_key.
    String digest = computeDigest("SHA-256", buildSignatureBase(params));
    if (params == null) params = new TreeMap();
    params.put("digest", digest);
    return params;
  }

  static String buildSignatureBase(SortedMap params) {
    StringBuilder builder = new StringBuilder();
    TreeMap treeMap = new TreeMap();
    // Work on a copy so the caller's map is not modified
    if (params != null) treeMap.putAll(params);
    // Added to the copy, so they sort with the caller's keys and overwrite any caller entry of the
    // same name.
    treeMap.put("app_id", String.valueOf(SdkState.appId));
    treeMap.put("app_key", SdkState.appKey);
    Set set = treeMap.entrySet();
    Iterator i = set.iterator();
    while (i.hasNext()) {
      Map.Entry paramEntry = (Map.Entry) i.next();
      // A non-string value throws ClassCastException; a null value adds only its colon.
      String paramValue = (String) paramEntry.getValue();
      if (paramValue != null) builder.append(paramValue);
      builder.append(":");
    }
    String base = builder.toString();
    // Drops the trailing colon; the map holds at least app_id and app_key, so base is non-empty.
    // Example: {a=x} with id 7 and key k gives x:7:k.
    return base.substring(0, base.length() - 1);
  }

}
