/*
 * Returns a fixed user-agent string naming the okhttp client version.
 */
package internal;

public final class Version {
  public static String userAgent() {
    return "okhttp/3.7.0";
  }
}
