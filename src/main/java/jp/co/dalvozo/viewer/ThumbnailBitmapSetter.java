/*
 * Runs on the UI thread once ThumbnailLoadTask has combined the thumbnail images. It stores the
 * bitmap, computes its own fit scale and redraws the tile overlay. If combining returned null, it
 * asks the controller to load the path again at THUMBNAIL_BASE_INDEX.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Bitmap;

class ThumbnailBitmapSetter implements Runnable {
    final ThumbnailLoadTask task;
    final Bitmap bitmap;

    ThumbnailBitmapSetter(ThumbnailLoadTask task, Bitmap bitmap) {
      this.task = task;
      this.bitmap = bitmap;
    }

    public void run() {
      this.task.listener.view.thumbnails.thumbnailBitmap = this.bitmap;
      if (this.task.listener.view.thumbnails.thumbnailBitmap != null) {
        this.task.listener.view.thumbnails.scale = this.task.listener.view.fitScale(this.task.listener.view.thumbnails.thumbnailBitmap.getWidth(), this.task.listener.view.thumbnails.thumbnailBitmap.getHeight());
        this.task.listener.view.tileOverlay.invalidate();
      } else
        this.task.listener.view.library.loadContent(this.task.path, PageView.THUMBNAIL_BASE_INDEX, this.task.listener.view.loadListener);
    }
  }
