/*
 * Receives load results for a PageView's page and thumbnail images and starts the next step once
 * every path in a group has been reported. The priority decides the group: at or above
 * PAGE_BASE_INDEX it is a page image, and between THUMBNAIL_BASE_INDEX and that it is a thumbnail.
 * When all page paths are flagged, sliced pages build and request tiles, other pages start a
 * PageLoadTask thread, and onPageReady is called. When all thumbnail paths are flagged, a
 * ThumbnailLoadTask thread starts.
 */
package jp.co.dalvozo.viewer;

import app.callback.LoadCallback;

class PageLoadListener implements LoadCallback {
  final PageView view;

  PageLoadListener(PageView view) {
    this.view = view;
  }

  public void onLoaded(String path, int priority, int errorCode) {
    // A nonzero errorCode is a status report and not a completion; it goes straight to the view.
    if (errorCode != 0) {
      view.onStatusChanged(errorCode);
      return;
    }
    // Results that arrive before the view sets ready are dropped, so their paths stay unflagged.
    if (!view.ready) return;

    // For example, 20000 or more is a page image, 10000 to 19999 a thumbnail, and anything below
    // 10000 is ignored.
    if (priority >= PageView.PAGE_BASE_INDEX) {
      for (int i = 0, len = view.pageImages.paths.length; i < len; ++i) {
        if (path.equals(view.pageImages.paths[i])) {
          view.pageImages.loaded[i] = true;

          boolean ready = true;

          for (int j = 0, n = view.pageImages.loaded.length; j < n; ++j) {
            if (view.pageImages.loaded[j]) continue;
            ready = false;
            break;
          }
          if (ready) {
            if (view.useTiles) {
              view.buildTiles();

              final PageView.PageTileView tileOverlay = view.tileOverlay;
              if (tileOverlay != null) {
                tileOverlay.requestTiles();
              }
            } else {
              new Thread(new PageLoadTask(this, path)).start();
            }
            view.onPageReady();
          }
          break;
        }
      }
    } else if (priority >= PageView.THUMBNAIL_BASE_INDEX) {
      for (int i = 0, len = view.thumbnails.paths.length; i < len; ++i) {
        if (path.equals(view.thumbnails.paths[i])) {
          view.thumbnails.loaded[i] = true;

          boolean ready = true;

          for (int j = 0, n = view.thumbnails.loaded.length; j < n; ++j) {
            if (view.thumbnails.loaded[j]) continue;
            ready = false;
            break;
          }
          if (ready) {
            new Thread(new ThumbnailLoadTask(this, path)).start();
          }
          break;
        }
      }
    }
  }
}
