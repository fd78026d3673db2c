/*
 * Runs on a worker thread. It merges all of the view's page image paths into one bitmap at scale
 * 1.0 using the controller's layout mode, then posts the result to the UI thread through
 * PageBitmapSetter.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Bitmap;

import app.bitmap.BitmapLoader;

class PageLoadTask implements Runnable {
  final PageLoadListener listener;
  final String path;

  PageLoadTask(PageLoadListener listener, String path) {
    this.listener = listener;
    this.path = path;
  }

  public void run() {
    final Bitmap bitmap = BitmapLoader.getInstance().combinePages(listener.view.library.getContentDir(), listener.view.pageImages.paths, 1.0f, listener.view.library.getLayoutMode());

    listener.view.post(new PageBitmapSetter(this, bitmap));
  }
}
