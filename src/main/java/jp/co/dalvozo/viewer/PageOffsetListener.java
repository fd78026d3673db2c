package jp.co.dalvozo.viewer;

/**
 * Receives the vertical page offset as the viewer scrolls.
 */
public interface PageOffsetListener {
	void updatePageOffset(int offset);
}
