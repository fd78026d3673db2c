/*
 * Declares what every viewer view offers its host: layout options such as spread, vertical,
 * reverse and join, page navigation and counts, menu visibility, zoom, page-image and
 * search-result display, link handling, state saving, refreshing, and a scroll indicator.
 */
package jp.co.dalvozo.viewer;

import android.view.View;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.ScrollIndicatorView;

/**
 * ビューアーの各種ビュークラスが共通して備えるべきメソッドを宣言します。
 */
public interface ViewerControl {
    void applyViewOptions(int type, boolean isSpread, boolean isVertical, boolean isReverse, boolean isJoin);
    boolean getSpreadMode();
    void goToPage(int lPageNum);
    void showNext();
    int getCurrentViewNumber();
    public void hideMenu();
    public void toggleMenu();
    public boolean isMenuVisible();
    void saveState();
    boolean isAnimating();
    void showPageImages(int lPageNum, String path, ArrayList<String> listPath);
    void showSearchResults(int lPageNum, String str, ArrayList<String> imagePaths);
    int getItemCount();
    void zoomAt(int page, float scale, float balance);
    void resetZoom();
    View getView();
    void reloadContent();
    void refresh();
    void handleLink(int type, String url);
    void invalidateLayout();
    void clearSelection();
    void setPageIndicatorView(ScrollIndicatorView view);
}
