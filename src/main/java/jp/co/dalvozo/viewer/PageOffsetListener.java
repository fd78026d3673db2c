package jp.co.dalvozo.viewer;

/**
 * Shows a load or display error of the viewer by its code.
 */
public interface PageOffsetListener {
	void showLoadError(int errorCode);
}
