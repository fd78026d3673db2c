/*
 * Holds the state of the current load: the context, a ViewerData rooted at the storage path, the
 * DownloadItem being loaded, and the BookPageLoader that makes file requests. Each of the three
 * open methods sets a mode, replaces the item, keeps only the receiver that mode uses, clears the
 * others and creates a fresh loader, so one must run before any member that reads the item.
 * Loading choices such as file names and flags are stored in DownloadItem fields whose names
 * differ from their use here.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.Context;

import app.callback.DownloadListener;
import app.callback.IntCallback;
import app.callback.PageCallback;
import listener.StatusListener;
import app.model2.ServerConfig;
import app.book.DownloadItem;
import app.book.ViewerData;
import app.callback.ViewerCallback;
import app.callback.DownloadCallback;
import app.bitmap.BookPageLoader;
import app.model.IssueUri;
import app.model.PlaceholderData;
import app.model.ThumbnailInfo;
import app.util2.FileUtils;

public class ContentSession {
    private final Context context;
    private final ViewerData viewerData;

    private DownloadItem content = null;
    private BookPageLoader loader = null;

    /**
     * -1 until an open method runs; then 0 for open, 1 for openLocal and 2 for openNetwork, read
     * by the isStartedMode, isLoadingMode and isErrorMode checks.
     */
    private int state = -1;
    private Activity activity;
    private int startCode;
    private ViewerCallback callback;

    private DownloadCallback listener;
    private StatusListener errorListener;

    ContentSession(Context context, String path) {
        this.context = context;
        this.viewerData = new ViewerData(path);
    }

    /**
     * Joins the viewer path with the content id; getFontPath builds font paths under this same
     * key, so both need the item to be set.
     */
    private String buildKey() {
        return FileUtils.joinPath(viewerData.getPath(), content.getName());
    }

    private void createLoader() {
        this.loader = new BookPageLoader(context, getContentId(), buildKey(), getTables(), isTrial());
    }

    private void clearListener() {
        listener = null;
    }

    private void clearErrorListener() {
        errorListener = null;
    }

    private void clearState() {
        activity = null;
        startCode = 0;
        callback = null;
    }

    /**
     * The issue file name is kept in the item's path field and read back by getPrimarySetting.
     */
    void setIssueFileName(String value) {
        content.setPath(value);
    }

    void setCleanFlag(boolean isClean) {
        content.setDeleted(isClean);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The strings file name is kept in the label field and read back by getSecondarySetting.
     */
    void setFileListName(String value) {
        content.setLabel(value);
    }

    void setUncensored(boolean uncensored) {
        content.setPaused(uncensored);
    }

    public String getContentPath() {
        return viewerData.getPath();
    }

    DownloadItem getContent() {
        return content;
    }

    public String getContentId() {
        return content.getName();
    }

    int getMode() {
        return content.getMediaType();
    }

    public Context getContext() {
        return context;
    }

    public ServerConfig getTables() {
        return content.toContentInfo();
    }

    DownloadCallback getListener() {
        return listener;
    }

    /**
     * Reads the same field that setVolume writes, so the value from the progress step becomes the
     * content type used for parsing.
     */
    public int getContentType() {
        return content.getState();
    }

    String getVolumeName() {
        return content.getUrl();
    }

    public String getPrimarySetting() {
        return content.getPath();
    }

    public String getSecondarySetting() {
        return content.getLabel();
    }

    StatusListener getErrorListener() {
        return errorListener;
    }

    public int getRequestCode() {
        return startCode;
    }

    ViewerCallback getCallback() {
        return callback;
    }

    ViewerData getViewerData() {
        return viewerData;
    }

    public String getLanguage() {
        return viewerData.getCurrent();
    }

    boolean isLoadingMode() {
        return state == 1;
    }

    boolean isErrorMode() {
        return state == 2;
    }

    boolean isStartedMode() {
        return state == 0;
    }

    public boolean isTrial() {
        return content.isResumable();
    }

    boolean isUncensored() {
        return content.isPaused();
    }

    void closeLoader() {
        if (loader != null) {
            loader.abort();
        }
    }

    public void setVolume(int value) {
        content.setState(value);
    }

    /**
     * Started mode: keeps the activity, request code and ViewerCallback for launching the viewer,
     * and drops the other two receivers.
     */
    public void open(Activity activity, int requestCode, String contentId, ServerConfig tables, boolean clean, ViewerCallback callback) {
        state = 0;
        content = new DownloadItem(contentId, tables, clean);
        this.activity = activity;
        startCode = requestCode;
        this.callback = callback;

        clearListener();
        clearErrorListener();
        createLoader();
    }

    void setSettings(String title, String author, String imprint, String price, String size) {
        content.setMetadata(title, author, imprint, price, size);
    }

    /**
     * With no loader, the request is dropped and the listener is never called.
     */
    public void requestFile(String relativePath, DownloadListener downloadListener) {
        if (loader != null) {
            loader.fetchFile(relativePath, downloadListener);
        }
    }

    /**
     * Network mode: keeps only the StatusListener; clearState also drops the activity and
     * ViewerCallback.
     */
    public void openNetwork(String contentId, ServerConfig tables, StatusListener statusListener) {
        state = 2;
        content = new DownloadItem(contentId, tables, false);
        errorListener = statusListener;

        clearState();
        clearListener();
        createLoader();
    }

    /**
     * Loading mode: keeps only the DownloadCallback that receives page progress and results.
     */
    public void openLocal(String contentId, ServerConfig tables, boolean clean, DownloadCallback loadListener) {
        state = 1;
        content = new DownloadItem(contentId, tables, clean);
        listener = loadListener;

        clearState();
        clearErrorListener();
        createLoader();
    }

    public void setProgressCallback(IntCallback intCallback) {
        if (loader != null) {
            loader.fetchMimeType(intCallback);
        }
    }

    void loadPages(PageCallback pageCallback) {
        if (loader != null) {
            loader.open(getVolumeName(), getContentType(), getLanguage(), isTrial(), isUncensored(), pageCallback);
        }
    }

    public void sendEvent(ThumbnailInfo thumbnailInfo) {
        viewerData.setParams(thumbnailInfo);
    }

    public void sendInfo(IssueUri issueUri) {
        viewerData.setBounds(issueUri);
    }

    public void bindSource(PlaceholderData source) {
        viewerData.setListener(source);
    }

    public void setLogging(boolean enabled) {
        viewerData.setMultiple(enabled);
    }

    public boolean hasItem(String fileName) {
        if (loader != null) {
            return loader.hasPage(fileName);
        } else {
            return false;
        }
    }

    /**
     * Returns -20223 when no loader exists, which ContentLoader treats as a failure because it
     * continues only on 0.
     */
    int getResultCode() {
        if (loader != null) {
            return loader.loadPageList(getVolumeName(), getContentType(),
                    getLanguage(), isTrial(), isUncensored());
        } else {
            return -20223;
        }
    }

    public String getMetaValue(String lang) {
        return viewerData.selectMatching(lang);
    }

    public void setDebug(boolean enabled) {
        viewerData.setSkipped(enabled);
    }

    public String getFontPath(String fileName) {
        return FileUtils.joinPath(buildKey(), fileName);
    }

    public void setEnabled(boolean enabled) {
        viewerData.setEnabled(enabled);
    }

    /**
     * The file list name is kept in the url field and read back by getVolumeName.
     */
    void setFileListName2(String value) {
        content.setUrl(value);
    }

    public void setAutoSync(boolean autoSync) {
        viewerData.setLocked(autoSync);
    }

    public void setDrawEnabled(boolean enabled) {
        viewerData.setHidden(enabled);
    }

}
