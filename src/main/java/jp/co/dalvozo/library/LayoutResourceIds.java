/*
 * Holds three fixed integer layout resource identifiers as public constants.
 */
package jp.co.dalvozo.library;

public final class LayoutResourceIds
{
	public static final int layoutMain = 2130903040;
	public static final int layoutSub = 2130903041;
	public static final int layoutExtra = 2130903042;
}
