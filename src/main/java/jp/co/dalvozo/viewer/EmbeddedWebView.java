/*
 * Loads a packaged piece of embedded content and shows it in a web view. load records the paths,
 * shows the loading indicator and asks the reader controller for the content, which answers
 * through onLoaded. On success, startLoad either shows an already unpacked package at once or
 * opens the package on a worker thread and unzips it with an UnzipTask; when the package is
 * prepared, showContent is posted to the view. showContent reads the entry path from root.txt and
 * loads it into a video or an interactive web view, chosen by the package's mimetype file; each
 * view is created once and reused. Prepared state is static, keyed by content name and shared by
 * every instance.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.async.HttpUtils;
import app.async.UnzipTask;
import app.bitmap.ResourceLoader;
import app.callback.LoadCallback;
import app.callback.UnzipListener;
import jp.co.dalvozo.library.ReaderController;
import app.util2.FileUtils;
import widget.LoadingLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 埋め込みWebコンテンツを表示するビュークラスです。
 */
public class EmbeddedWebView extends LoadingLayout implements PlaybackControl, LoadCallback {

    /**
     * Static, and reassigned from ReaderController.getInstance() in every constructor; the worker
     * runnable and release read it.
     */
    private static ReaderController readerController = null;
    /**
     * Content names whose unzip reached onPrepared. Entries are only ever added, so a name
     * unpacked once skips unpacking in any later load or instance in the same process.
     */
    private static HashMap<String, Boolean> preparedFiles = new HashMap<>();

    /**
     * Created by showContent the first time a video-format package is shown, then kept as a child
     * and reused.
     */
    private VideoWebView videoView = null;
    private InteractiveWebView interactiveView = null;
    /**
     * Non-null while an unzip runs: startLoad refuses to start another, release cancels it, and
     * onResult clears it.
     */
    private UnzipTask loadTask = null;

    private String bookPath = null;
    private String contentName = null;
    /**
     * Unpack target, the app files dir joined with the store id and the content name; set by load.
     */
    private String contentDir = null;

    private EmbeddedWebListener listener = null;

    /**
     * A Thread can be started only once, so startLoad runs this in a new thread each time, once the
     * last one is no longer alive.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the worker thread started by startLoad and opens the package at
                // bookPath/contentName for the current orientation.
                InputStream is = ResourceLoader.openStream(FileUtils.joinPath(bookPath, contentName), readerController.getOrientation());
                if (is != null) {
                    UnzipListener listener = new UnzipListener() {
                        @Override
                        public void onPrepared() {
                            // Recorded before posting, so a startLoad that arrives after this
                            // skips unpacking; post hands showContent, which adds views and loads
                            // URLs, to the view's UI thread.
                            preparedFiles.put(contentName, true);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    showContent();
                                }
                            });
                        }

                        @Override
                        public void onResult(int reason) {
                            // Cleared for every result reason, failures included, which is what
                            // lets startLoad run again.
                            loadTask = null;
                        }
                    };
                    loadTask = new UnzipTask(is, contentDir, listener);
                    HttpUtils.execute(loadTask, 19);
                } else {
                    // With no stream only the indicator is hidden: the listener hears nothing and
                    // the name stays unprepared, so a later load tries again.
                    hideLoading();
                }
            } catch (Exception e) {
                hideLoading();
            }
        }
    };
    private Thread loadThread = new Thread(loadRunnable);

    public EmbeddedWebView(Context context) {
        super(context);

        readerController = ReaderController.getInstance();

        setBackgroundColor(0x00); // 透過
    }

    /**
     * コンテンツの表示を開始します。
     */
    private void showContent() {
        hideLoading();
        // root.txt holds the entry path relative to contentDir; if it is missing or unreadable,
        // root stays empty and the URL points at contentDir itself.
        File file = new File(contentDir, "root.txt");
        String root = "";
        WebView webView;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int size = fis.available();
                byte[] buf = new byte[size];
                fis.read(buf, 0, size);
                // Drops a leading byte order mark before decoding, so that a file saved with a BOM
                // still yields a clean path such as html/index.html.
                buf = FileUtils.stripBom(buf, size); // BOM削除
                root = new String(buf, "UTF-8");
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(fis);
            }
        }
        String url = FileUtils.toFileUrl(FileUtils.joinPath(contentDir, root));
        // 動画形式の場合
        if (ResourceLoader.getFileFormat(FileUtils.joinPath(contentDir, "mimetype")) == 12) {
            // The listener is handed over only when the view is created, so setEmbeddedWebListener
            // must be called before content is first shown for this view to receive it.
            if (videoView == null) {
                videoView = new VideoWebView(getContext());
                videoView.setBackgroundColor(0x00);
                videoView.setListener(listener);
                addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            webView = videoView;
        } else {
            if (interactiveView == null) {
                interactiveView = new InteractiveWebView(getContext());
                interactiveView.setBackgroundColor(0x00);
                interactiveView.setListener(listener);
                addView(interactiveView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            webView = interactiveView;
        }
        // If formats differ between loads, both views can be children at once; only the one chosen
        // here gets the new URL.
        webView.loadUrl(url);
    }

    /*
     * ZIPの解凍を開始します。
     */
    private void startLoad() {
        // Guards against a second unpacking while a thread or a task is still running.
        if (loadThread.isAlive()) {
            return;
        }
        if (loadTask != null) {
            return;
        }
        // Already unpacked: content is shown directly, on the calling thread, with no new thread
        // or task.
        if (preparedFiles.containsKey(contentName)) {
            showContent();
        } else {
            loadThread = new Thread(loadRunnable);
            loadThread.start();
        }
    }

    @Override
    public boolean togglePlayback() {
        // Playback control does nothing for embedded web content; both methods report false.
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public void release() {
        // Unregisters from the controller and cancels an unfinished unzip; the created web views
        // stay attached.
        readerController.unregisterCallback(this);

        if (null != loadTask) {
            loadTask.cancel(true);
        }
    }

    /**
     * 指定されたファイルを読み込みます。
     */
    public void load(String bookPath, String contentName) {
        showLoading(this);
        this.bookPath = bookPath;
        this.contentName = contentName;
        // For example, a files dir ending in files, store id s1 and content name c1 give
        // files/s1/c1.
        contentDir = FileUtils.joinPath(FileUtils.joinPath(getContext().getFilesDir().getPath(), ReaderController.getInstance().getStoreId()), this.contentName);

        // The result comes back through onLoaded, where an errorCode of 0 means success.
        readerController.loadContent(this.contentName, 30000, this);
    }

    @Override
    public void onLoaded(String path, int priority, int errorCode) {
        // A failed load hands its error code to the listener.
        if (errorCode == 0) {
            // Each success goes through startLoad's guards, so a repeated callback during an unzip
            // is ignored.
            startLoad();
        } else {
            if (listener != null) {
                listener.onProgress(errorCode);
            }
        }
    }

    public void setEmbeddedWebListener(EmbeddedWebListener listener) {
        this.listener = listener;
    }
}
