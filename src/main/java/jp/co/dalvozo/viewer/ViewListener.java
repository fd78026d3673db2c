/*
 * Declares callbacks for menu visibility, allowed swipe directions, page and mode changes and
 * messages, and extends PageOffsetListener.
 */
package jp.co.dalvozo.viewer;

public interface ViewListener extends PageOffsetListener {

    void setMenuVisible(boolean visible);

    void setSwipeEnabled(boolean vertical, boolean horizontal);

    void onPageChanged(int leftIndex, int rightIndex);

    void onModeChanged(int mode);

    void showMessage(int type, String message);
}
