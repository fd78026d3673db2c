/*
 * Runs on the UI thread once PageLoadTask has combined the page images. It stores the bitmap and
 * fits it to the viewport, then redraws the tile overlay. If combining returned null, it asks the
 * controller to load the page path again at PAGE_BASE_INDEX.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Bitmap;

class PageBitmapSetter implements Runnable {
    final PageLoadTask task;
    final Bitmap bitmap;

    PageBitmapSetter(PageLoadTask task, Bitmap bitmap) {
      this.task = task;
      this.bitmap = bitmap;
    }

    public void run() {
      this.task.listener.view.pageImages.pageBitmap = this.bitmap;
      if (this.task.listener.view.pageImages.pageBitmap != null) {
        this.task.listener.view.pageImages.scale = this.task.listener.view.fitScale(this.task.listener.view.pageImages.pageBitmap.getWidth(), this.task.listener.view.pageImages.pageBitmap.getHeight());
        this.task.listener.view.tileOverlay.invalidate();
      } else
        this.task.listener.view.library.loadContent(this.task.path, PageView.PAGE_BASE_INDEX, this.task.listener.view.loadListener);
    }
  }
