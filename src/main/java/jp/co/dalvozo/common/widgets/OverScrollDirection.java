package jp.co.dalvozo.common.widgets;

/**
 * The axis along which an OverScrollContainer lets its view be pulled past the first or last
 * position.
 */
public enum OverScrollDirection {
	/**
	 * Horizontal reads x and translationX; Vertical reads y and translationY.
	 */
	Horizontal,
	Vertical
}
