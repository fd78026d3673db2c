package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.Context;

import callback.DownloadListener;
import callback.IntCallback;
import callback.PageCallback;
import callback.StatusListener;
import app.model2.ServerConfig;
import dataset.ContentDataset;
import dataset.ViewerData;
import listener.OpenCallback;
import listener.StrategyListener;
import app.bitmap.BookPageLoader;
import app.model.IssueUri;
import app.model.ThumbnailInfo;
import app.util2.FileUtils;

/**
 * Holds the state of one open request. Each open variant replaces the content and the page loader,
 * and it clears the listeners and fields that belong to the other modes.
 */
public class ContentSession {
    private final Context context;
    private final ViewerData viewerData;

    private ContentDataset content = null;
    private BookPageLoader loader = null;

    /**
     * 0 means started with an activity, 1 means loading locally, and 2 means network or error
     * mode. -1 means nothing has been opened yet.
     */
    private int state = -1;
    private Activity activity;
    private int startCode;
    private OpenCallback callback;

    private StrategyListener listener;
    private StatusListener errorListener;

    ContentSession(Context context, String path) {
        this.context = context;
        this.viewerData = new ViewerData(path);
    }

    /**
     * Needs content to be set, so it can only be used after one of the open methods.
     */
    private String buildKey() {
        return FileUtils.joinPath(viewerData.getBasePath(), content.getContentId());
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

    void setIssueFileName(String value) {
        content.setIssueFileName(value);
    }

    void setCleanFlag(boolean isClean) {
        content.setCleanFlag(isClean);
    }

    public Activity getActivity() {
        return activity;
    }

    void setFileListName(String value) {
        content.setStringsFileName(value);
    }

    void setUncensored(boolean uncensored) {
        content.setUncensored(uncensored);
    }

    public String getContentPath() {
        return viewerData.getBasePath();
    }

    ContentDataset getContent() {
        return content;
    }

    public String getContentId() {
        return content.getContentId();
    }

    int getMode() {
        return content.getMode();
    }

    public Context getContext() {
        return context;
    }

    public ServerConfig getTables() {
        return content.getServerConfig();
    }

    StrategyListener getListener() {
        return listener;
    }

    public int getContentType() {
        return content.getContentType();
    }

    String getVolumeName() {
        return content.getVolumeName();
    }

    public String getPrimarySetting() {
        return content.getPrimarySetting();
    }

    public String getSecondarySetting() {
        return content.getSecondarySetting();
    }

    StatusListener getErrorListener() {
        return errorListener;
    }

    public int getRequestCode() {
        return startCode;
    }

    OpenCallback getCallback() {
        return callback;
    }

    ViewerData getViewerData() {
        return viewerData;
    }

    public String getLanguage() {
        return viewerData.getLanguage();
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
        return content.isTrial();
    }

    boolean isUncensored() {
        return content.isUncensored();
    }

    void closeLoader() {
        if (loader != null) {
            loader.abort();
        }
    }

    public void setVolume(int value) {
        content.setVolume(value);
    }

    /**
     * Started mode launches a viewer for the result, so it keeps the activity, the request code
     * and the callback, and it drops both listeners.
     */
    public void open(Activity activity, int requestCode, String contentId, ServerConfig tables, boolean clean, OpenCallback callback) {
        state = 0;
        content = new ContentDataset(contentId, tables, clean);
        this.activity = activity;
        startCode = requestCode;
        this.callback = callback;

        clearListener();
        clearErrorListener();
        createLoader();
    }

    void setSettings(String title, String author, String imprint, String price, String size) {
        content.setSettings(title, author, imprint, price, size);
    }

    public void requestFile(String relativePath, DownloadListener downloadListener) {
        if (loader != null) {
            loader.fetchFile(relativePath, downloadListener);
        }
    }

    /**
     * Error mode reports only through the status listener. It never uses the clean flag and clears
     * the activity state.
     */
    public void openNetwork(String contentId, ServerConfig tables, StatusListener statusListener) {
        state = 2;
        content = new ContentDataset(contentId, tables, false);
        errorListener = statusListener;

        clearState();
        clearListener();
        createLoader();
    }

    /**
     * Loading mode reports through the strategy listener and clears the activity state and the
     * status listener.
     */
    public void openLocal(String contentId, ServerConfig tables, boolean clean, StrategyListener loadListener) {
        state = 1;
        content = new ContentDataset(contentId, tables, clean);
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
        viewerData.addThumbnailInfo(thumbnailInfo);
    }

    public void sendInfo(IssueUri issueUri) {
        viewerData.setIssueUri(issueUri);
    }

    public void setLogging(boolean enabled) {
        viewerData.setLogging(enabled);
    }

    public boolean hasItem(String fileName) {
        if (loader != null) {
            return loader.hasPage(fileName);
        } else {
            return false;
        }
    }

    /**
     * Reloads the page list and returns its result code, or -20223 when no loader exists.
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
        return viewerData.getMetaValue(lang);
    }

    public void setDebug(boolean enabled) {
        viewerData.setDebug(enabled);
    }

    public String getFontPath(String fileName) {
        return FileUtils.joinPath(buildKey(), fileName);
    }

    public void setEnabled(boolean enabled) {
        viewerData.setEnabled(enabled);
    }

    void setFileListName2(String value) {
        content.setFileListName(value);
    }

    public void setAutoSync(boolean autoSync) {
        viewerData.setAutoSync(autoSync);
    }

}
