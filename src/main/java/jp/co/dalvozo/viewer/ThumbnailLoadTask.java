/*
 * Runs on a worker thread. It merges all of the view's thumbnail paths into one bitmap at scale
 * 1.0 using the controller's layout mode, then posts the result to the UI thread through
 * ThumbnailBitmapSetter.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Bitmap;

import app.bitmap.BitmapLoader;

class ThumbnailLoadTask implements Runnable {
  final PageLoadListener listener;
  final String path;

  ThumbnailLoadTask(PageLoadListener listener, String path) {
    this.listener = listener;
    this.path = path;
  }

  public void run() {
    final Bitmap bitmap = BitmapLoader.getInstance().combinePages(listener.view.library.getContentDir(), listener.view.thumbnails.paths, 1.0f, listener.view.library.getLayoutMode());

    listener.view.post(new ThumbnailBitmapSetter(this, bitmap));
  }
}
