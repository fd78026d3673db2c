/*
 * Declares a final class with no members, so it holds no state and no behavior.
 */
package jp.co.dalvozo.library;

public final class LibraryUtils {

}
