/*
 * Callback pair: a tap at a point on a page, returning whether it was handled, and a page-changed
 * notice.
 */
package jp.co.dalvozo.viewer;

public interface PageEventListener
{
    boolean onPageTap(int pageIndex, int x, int y);

    void onPageChanged(int selectedPage);
}
