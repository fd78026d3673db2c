/*
 * Runs the multi-step loading of one content item as a chain of Handler messages. Each step either
 * requests a file through the ContentSession and, from the download callback, posts the next
 * message code with the local path, or parses a downloaded file and posts the next code. Messages
 * are skipped while the aborted flag is set. Any failure goes to notifyError, which closes the
 * progress dialog and reports the code to every registered receiver. The session's mode decides
 * how the chain ends: page loading, a status report, or a viewer activity.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Window;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.annotation.AnnotationXmlStore;
import app.store.CacheHelper;
import app.callback.DownloadListener;
import app.callback.IntCallback;
import app.callback.PageCallback;
import app.document.BookMetadata;
import app.document.BookSettings;
import app.document.ItemGroup;
import app.data.store.DownloadInfo;
import jp.co.dalvozo.mecl.MeCLTables;
import app.bitmap.ResourceLoader;
import app.model.IssueUri;
import app.model.ThumbnailInfo;
import app.async.SearchTask;
import app.util2.FileUtils;
import app.util2.HandlerUtils;
import app.util2.NetworkUtils;

public abstract class ContentLoader {
    /**
     * Created only by open; until then it is null, and most methods here dereference it without a
     * check.
     */
    public ContentSession session;
    /**
     * Public so callers can attach a task; cancelTask cancels it if it is still running.
     */
    public SearchTask loadTask;
    /**
     * Aliases taken from the parsed book settings in loadTables; downloadPending walks them in
     * insertion order.
     */
    private LinkedHashMap<String, BookSettings.AliasTable.Alias> pendingItems;

    /**
     * Set only by a successful open; public maintenance methods return -20102 while it is false.
     */
    private boolean initialized = false;       // 初期化
    /**
     * While true, LoaderHandler drops every message, so download callbacks that arrive after a
     * cancel cannot start the next step.
     */
    private boolean aborted = false;
    private Dialog progressDialog = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * loader, so every step runs on that thread.
     */
    private Handler handler = new LoaderHandler(this);

    /**
     * Alias download counters; downloadPending moves on when completedItems reaches totalItems.
     */
    private int totalItems = 0;
    private int completedItems = 0;
    private MeCLTables tables = null;
    /**
     * Join counters for fetchViewerSettings: six downloads with a font, five without.
     * fetchViewerSettings resets them on each run.
     */
    private int expectedCount = 6;
    private int receivedCount = 0;
    private boolean hasFont = true;

    /**
     * Downloads the file named by getPrimarySetting, which is the issue file name chosen by
     * selectIssueFile, and passes its local path to loadTables as message 10051.
     */
    private void fetchResource() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                if (FileUtils.pathExists(filePath)) {
                    HandlerUtils.sendMessageWithString(handler, 10051, filePath);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        fetchFile(session.getPrimarySetting(), downloadListener);
    }

    /**
     * Downloads "issuelist" and hands the local path to handleIssueList as message 10021.
     */
    private void fetchIssueList() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                if (FileUtils.pathExists(filePath)) {
                    HandlerUtils.sendMessageWithString(handler, 10021, filePath);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        fetchFile("issuelist", downloadListener);
    }

    /**
     * Downloads the settings files named by the parsed tables in parallel and joins on a counter,
     * because the callbacks can arrive in any order. Only the call that brings receivedCount up to
     * expectedCount goes on to launch the viewer. For example, with a font, six requests are made
     * and the sixth successful callback calls setCleanFlag(true) and posts 10. If there is no
     * viewer setting, the viewer is launched at once.
     */
    private void fetchViewerSettings() {
        if (!TextUtils.isEmpty(tables.getViewerSetting())) {
            expectedCount = 6;
            receivedCount = 0;
            hasFont = true;

            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void onDownloaded(int resultCode, String filePath) {
                    if (FileUtils.pathExists(filePath)) {
                        receivedCount++;

                        if (receivedCount == expectedCount) {
                            session.setCleanFlag(hasFont);
                        } else {
                            return;
                        }
                    } else if (session.getFontPath(tables.getFont()).equals(filePath)) {
                        receivedCount++;

                        if (receivedCount != expectedCount) {
                            return;
                        }
                    } else {
                        notifyError(resultCode);
                        return;
                    }

                    HandlerUtils.sendEmptyMessage(handler, 10);
                }
            };

            // With no font name, one fewer callback is expected, and hasFont becomes false, which
            // is the value later passed to setCleanFlag.
            if (!TextUtils.isEmpty(tables.getFont())) {
                fetchFile(tables.getFont(), downloadListener);
            } else {
                expectedCount--;
                hasFont = false;
            }

            fetchFile(tables.getViewerSetting(), downloadListener);
            fetchFile(tables.getFormSetting(), downloadListener);
            fetchFile(tables.getCompSetting(), downloadListener);
            fetchFile(tables.getParagStyle(), downloadListener);
            fetchFile(tables.getCharStyle(), downloadListener);
        } else {
            HandlerUtils.sendEmptyMessage(handler, 10);
        }
    }

    /**
     * Downloads "metadata.xml" and hands the local path to loadIssueData as message 10031.
     */
    private void fetchMetadata() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                if (FileUtils.pathExists(filePath)) {
                    HandlerUtils.sendMessageWithString(handler, 10031, filePath);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        fetchFile("metadata.xml", downloadListener);
    }

    /**
     * The first step of the chain. It registers a callback with the loader; a zero result stores
     * the reported value through setVolume, which ContentSession keeps in the same field that
     * getContentType returns, and then posts 10020. If the session is null, no callback is
     * registered and the chain does not advance.
     */
    private void syncProgress() {
        IntCallback intCallback = new IntCallback() {
            @Override
            public void onResult(int resultCode, int totalVolume) {
                if (resultCode == 0) {
                    if (session != null) {
                        session.setVolume(totalVolume);
                    }

                    HandlerUtils.sendEmptyMessage(handler, 10020);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        if (session != null) {
            session.setProgressCallback(intCallback);
        }
    }

    /**
     * Downloads the file named by getSecondarySetting, which is the strings file name set in
     * prepareFileList. When the file is present, started mode moves on to the viewer settings and
     * network mode ends the chain by reporting to the StatusListener; loading mode posts nothing.
     * When the file is missing but the code is -20221 or 0, it skips the viewer settings and
     * launches the viewer directly.
     */
    private void fetchLicense() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                if (FileUtils.pathExists(filePath)) {
                    if (session.isStartedMode()) {
                        HandlerUtils.sendEmptyMessage(handler, 10080);
                    } else if (session.isErrorMode()) {
                        session.getErrorListener().onStatus(resultCode);
                    }
                } else if (resultCode == -20221 || resultCode == 0) {
                    HandlerUtils.sendEmptyMessage(handler, 10);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        fetchFile(session.getSecondarySetting(), downloadListener);
    }

    /**
     * Clears the field, so calling this more than once, as the cancel and error paths do, is a
     * no-op after the first call.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Requests each alias the loader reports as present and counts an absent alias as already
     * done, so the total is reached either way. Example: three aliases with one absent count 1 at
     * once, and the two downloads bring the count to 3, which posts 10070. A failed download
     * reports an error and leaves the count short, so 10070 is not posted.
     */
    private void downloadPending() {
        for (BookSettings.AliasTable.Alias alias : pendingItems.values()) {
            if (session.hasItem(alias.getSrc())) {
                fetchFile(alias.getSrc(), new DownloadListener() {
                    @Override
                    public void onDownloaded(int resultCode, String filePath) {
                        if (FileUtils.pathExists(filePath)) {
                            completedItems++;

                            if (completedItems == totalItems) {
                                HandlerUtils.sendEmptyMessage(handler, 10070);
                            }
                        } else {
                            notifyError(resultCode);
                        }
                    }
                });
            } else {
                completedItems++;

                if (completedItems == totalItems) {
                    HandlerUtils.sendEmptyMessage(handler, 10070);
                }
            }
        }
    }

    /**
     * In loading mode, page loading is handed to the session, and results go to the
     * DownloadCallback rather than to further handler messages. In the other two modes, the page
     * list must load with result 0 before the chain moves on to fetchResource; any other case
     * reports -20103.
     */
    private void streamContent(String string) {
        if (session.isLoadingMode()) {
            session.loadPages(new PageCallback() {
                // Holds the page count from onPageCount so that onProgress can report it together
                // with the number of pages loaded.
                private int current = 0;

                @Override
                public void onFinished(int totalPages) {
                    if (session.getListener() != null) {
                        session.getListener().onResult(totalPages);
                    }
                }

                @Override
                public void onProgress(int pageCount) {
                    if (session.getListener() != null) {
                        session.getListener().onProgress(current, pageCount, null);
                    }
                }

                @Override
                public void onPageCount(int pageNumber) {
                    current = pageNumber;
                }
            });
        } else if ((session.isErrorMode() || session.isStartedMode()) && session.getResultCode() == 0) {
            HandlerUtils.sendEmptyMessage(handler, 10050);
        } else {
            notifyError(-20103);
        }
    }

    /**
     * Every download in the chain goes through this method. When there is no session, no request
     * is made and the listener is never called.
     */
    private void fetchFile(final String relativePath, final DownloadListener downloadListener) {
        if (session != null) {
            session.requestFile(relativePath, downloadListener);
        }
    }

    private void onEmpty() {
        // Nothing to do for this message.
    }

    /**
     * Reports 1 to the ViewerCallback, then starts the viewer activity for a result with the
     * session's request code. The activity class depends on the alternate-viewer flag that
     * loadTables sets when the settings type is "speech". The viewer data is reset only after the
     * start request has been made.
     */
    private void launchViewer() {
        dismissDialog();

        if (session.getCallback() != null) {
            session.getCallback().onResult(1);
        }

        final Intent intent;
        if (session.getViewerData().isAlternateViewer()) {
            intent = new Intent(session.getContext(), ViewerActivity2.class);
        } else {
            intent = new Intent(session.getContext(), MrswActivityMain.class);
        }

        intent.putExtra("CONTENT_ID", session.getContentId());
        intent.putExtra("DATASET_CONTENT", session.getContent());
        intent.putExtra("DATASET_VIEWER", session.getViewerData());

        session.getActivity().startActivityForResult(intent, session.getRequestCode());

        session.getViewerData().reset();
    }

    private void reportAction(ThumbnailInfo thumbnailInfo) {
        if (session != null) {
            session.sendEvent(thumbnailInfo);
        }
    }

    private void reportStatus(IssueUri issueUri) {
        if (session != null) {
            session.sendInfo(issueUri);
        }
    }

    /**
     * Builds the issue file name from the trial flag and the file list, preferring the uncensored
     * variant. Example: a trial with a list holding "issue_trial.xml" but not
     * "issue_trial_uncensored.xml" stores "issue_trial.xml" and returns true. It returns false
     * only when neither the uncensored nor the plain name for that mode is listed; the name is
     * stored even then.
     */
    private boolean selectIssueFile(ArrayList<String> fileList) {
        final StringBuilder issueBuilder = new StringBuilder();
        issueBuilder.append("issue");

        boolean isGenericFileExists = true;
        boolean isUncensored = false;

        if (session.isTrial()) {
            issueBuilder.append("_").append("trial");

            if (fileList.contains("issue_trial_uncensored.xml")) {
                issueBuilder.append("_").append("uncensored");
                isUncensored = true;
            } else if (!fileList.contains("issue_trial.xml")) {
                isGenericFileExists = false;
            }
        } else {
            if (fileList.contains("issue_uncensored.xml")) {
                issueBuilder.append("_").append("uncensored");
                isUncensored = true;
            } else if (!fileList.contains("issue.xml")) {
                isGenericFileExists = false;
            }
        }

        issueBuilder.append(".xml");
        session.setIssueFileName(issueBuilder.toString());
        session.setUncensored(isUncensored);

        return isGenericFileExists;
    }

    /**
     * Builds the file list and strings names. Example: language "en" gives "filelist_en.txt" and
     * "strings_en.xml". An empty language with a trial uncensored item gives
     * "filelist_trial_uncensored.txt" and "strings.xml". The file list name is stored only when
     * isEmpty is true, which is when filelist.json was not obtained. It always returns true.
     */
    private boolean prepareFileList(boolean isEmpty) {
        final String language = session.getLanguage();
        final StringBuilder fileListBuilder = new StringBuilder();
        final StringBuilder stringsBuilder = new StringBuilder();
        fileListBuilder.append("filelist");
        stringsBuilder.append("strings");

        if (TextUtils.isEmpty(language)) {
            if (session.isTrial()) {
                fileListBuilder.append("_").append("trial");

                if (session.isUncensored()) {
                    fileListBuilder.append("_").append("uncensored");
                }
            } else {
                if (session.isUncensored()) {
                    fileListBuilder.append("_").append("uncensored");
                }
            }

            fileListBuilder.append(".txt");
        } else {
            fileListBuilder.append("_").append(language).append(".txt");
            stringsBuilder.append("_").append(language);
        }

        stringsBuilder.append(".xml");

        if (isEmpty) {
            session.setFileListName2(fileListBuilder.toString());
        }

        session.setFileListName(stringsBuilder.toString());

        return true;
    }

    /**
     * Showing the dialog starts the chain: onShow posts 10010 after the platform's short animation
     * time. Cancelling the dialog goes through cancelLoading, which stops further steps.
     */
    private void showProgressDialog(final Activity activity) {
        progressDialog = new Dialog(activity);

        final Window progressWindow = progressDialog.getWindow();

        if (progressWindow != null) {
            progressWindow.requestFeature(1);
            progressWindow.setFlags(1024, 256);
            // ColorDrawable(0) is a fully transparent colour, so only the layout's own views are
            // drawn.
            progressWindow.setBackgroundDrawable(new ColorDrawable(0));
        }

        progressDialog.setContentView(R.layout.book_loading);

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HandlerUtils.sendEmptyMessage(handler, 10010);
                    }
                }, session.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        });

        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLoading();
            }
        });

        progressDialog.show();
    }

    /**
     * The parsed list must have a title and at least one item. In mode 1 it must also either be
     * fetched while online or have a title matching the cached hash for this content, and a
     * passing title is then stored as the new hash. After that, a missing issue file variant
     * reports -10003; otherwise metadata is fetched next.
     */
    private void handleIssueList(String string) {
        final ItemGroup issueList = ResourceLoader.loadIndex(string, session.getContentType());
        boolean failed = TextUtils.isEmpty(issueList.getTitle()) ||
                issueList.getItems().isEmpty();

        if (!failed && session.getMode() == 1) {
            final String contentId = session.getContentId();
            final String value = issueList.getTitle();
            failed = !(NetworkUtils.isOnline(session.getContext())
                    || CacheHelper.isHashMatch(session.getContext(), contentId, "issuelist", value));

            if (!failed) {
                CacheHelper.insertHash(session.getContext(), contentId, "issuelist", value);
            }
        }

        if (failed) {
            notifyError(-20103);
            return;
        }

        final boolean flag = selectIssueFile(issueList.getItems());

        if (flag) {
            HandlerUtils.sendEmptyMessage(handler, 10030);
        } else {
            notifyError(-10003);
        }
    }

    /**
     * Downloads the file list name stored through setFileListName2. The code -20221 counts as a
     * failure even when the file exists.
     */
    private void fetchStringTable() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                if (resultCode != -20221 && FileUtils.pathExists(filePath)) {
                    HandlerUtils.sendMessageWithString(handler, 10042, filePath);
                } else {
                    notifyError(resultCode);
                }
            }
        };

        fetchFile(session.getVolumeName(), downloadListener);
    }

    /**
     * Parses the downloaded issue file into book settings and keeps the viewer tables for
     * fetchViewerSettings. It resets the alias counters before totalItems is set from the alias
     * count, so a repeated run starts from zero. With no aliases, it skips straight to
     * fetchLicense.
     */
    private void loadTables(String cdn) {
        final String language = session.getLanguage();
        final BookSettings bookSettings = ResourceLoader.loadBinaryData(language, cdn, session.getContentType());

        if (bookSettings == null) {
            notifyError(-20103);
            return;
        }

        tables = bookSettings.getViewer().getSettings().toMeclTables();
        session.getViewerData().setAlternateViewer("speech".equals(bookSettings.getViewer().getSettings().getType()));

        totalItems = completedItems = 0;
        pendingItems = bookSettings.getExtraSettings().getAliases();

        if ((totalItems = pendingItems.size()) > 0) {
            HandlerUtils.sendEmptyMessage(handler, 10060);
        } else {
            HandlerUtils.sendEmptyMessage(handler, 10070);
        }
    }

    /**
     * A usable "filelist.json" is stored as the file list name, and prepareFileList(false) then
     * leaves it in place. Otherwise prepareFileList(true) stores the constructed name. The chain
     * moves on in both cases.
     */
    private void fetchFileList() {
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(int resultCode, String filePath) {
                boolean flag = true;

                if (resultCode != -20221 && FileUtils.pathExists(filePath)) {
                    flag = false;
                    session.setFileListName2("filelist.json");
                }

                if (prepareFileList(flag)) {
                    HandlerUtils.sendEmptyMessage(handler, 10041);
                }
            }
        };

        fetchFile("filelist.json", downloadListener);
    }

    /**
     * If the metadata languages match nothing for the session, the default title and description
     * are stored; otherwise the localized name and note for the matched locale are stored.
     */
    private void loadIssueData(String string) {
        final BookMetadata bookMetadata = ResourceLoader.loadRecord(string, session.getContentType());

        if (bookMetadata == null) {
            notifyError(-20103);
            return;
        }

        final String locale = session.getMetaValue(bookMetadata.getLanguages());

        if (TextUtils.isEmpty(locale)) {
            session.setSettings(bookMetadata.getTitle().getName(), bookMetadata.getCover().getSrc(),
                    bookMetadata.getDescription().getDetails(), bookMetadata.getUserId(),
                    bookMetadata.getPrimaryLanguage());
        } else {
            session.setSettings(bookMetadata.getPerson(locale).getName(),
                    bookMetadata.getCover().getSrc(), bookMetadata.getNote(locale).getDetails(),
                    bookMetadata.getUserId(), bookMetadata.getPrimaryLanguage());
        }

        HandlerUtils.sendEmptyMessage(handler, 10040);
    }

    /**
     * Returns -20102 before open and 0 otherwise. A full clear also empties every cache table and
     * all annotations. Either way, the whole content directory is deleted.
     */
    public int clearCache(boolean removeAll) {
        if (!isInitialized()) {
            return -20102;
        }

        if (removeAll) {
            CacheHelper.clearAllTables(session.getContext());
            AnnotationXmlStore.deleteAll(session.getContext());
        } else {
            CacheHelper.clearCacheTables(session.getContext());
        }

        FileUtils.deleteRecursively(new File(getContentPath()));

        return 0;
    }

    /**
     * Returns -20102 before open, -20101 for an empty id, and 0 otherwise. Only that content's
     * subdirectory under the content path is deleted.
     */
    public int deleteIssue(String contentId, boolean cleanUp) {
        if (!isInitialized()) {
            return -20102;
        }

        if (TextUtils.isEmpty(contentId)) {
            return -20101;
        }

        if (cleanUp) {
            CacheHelper.deleteContentData(session.getContext(), contentId);
            AnnotationXmlStore.deleteFile(session.getContext(), contentId);
        } else {
            CacheHelper.deleteContent(session.getContext(), contentId);
        }

        FileUtils.deleteRecursively(getContentPath(), contentId);

        return 0;
    }

    /**
     * Has no initialization check, so it needs open to have run, since it dereferences the
     * session.
     */
    public void deleteLogs(String contentId) {
        if (TextUtils.isEmpty(contentId))
            return;

        CacheHelper.deleteLogs(session.getContext(), contentId);
    }

    /**
     * Returns -1 before open or for an empty id, and 0 when no files are counted. Integer division
     * truncates: 3 of 8 files gives 300 / 8 = 37.
     */
    public int getDownloadPercent(String contentId) {
        if (!isInitialized()) {
            return -1;
        }

        if (TextUtils.isEmpty(contentId)) {
            return -1;
        }

        final DownloadInfo downloadInfo = CacheHelper.getContentFileInfo(session.getContext(), contentId);

        if (downloadInfo.getFileCountMax() == 0) {
            return 0;
        } else {
            return (downloadInfo.getFileCountProgress() * 100) / downloadInfo.getFileCountMax();
        }
    }

    /**
     * The code goes in the first slot: -20102 before open, -20101 for an empty id, -10000 when no
     * log text exists, and 0 with the bytes in the platform default charset.
     */
    public Pair<Integer, byte[]> exportLogCsv(String contentId) {
        if (!isInitialized()) {
            return Pair.create(-20102, null);
        }

        if (TextUtils.isEmpty(contentId)) {
            return Pair.create(-20101, null);
        }

        final String logCsv = CacheHelper.exportLogsCsv(session.getContext(), contentId);

        if (TextUtils.isEmpty(logCsv)) {
            return Pair.create(-10000, null);
        } else {
            return Pair.create(0, logCsv.getBytes());
        }
    }

    public ArrayList<String> listCachedFiles() {
        return CacheHelper.getLoadingContentIds(session.getContext());
    }

    /**
     * Creates a new session each time and makes sure the directory exists; it returns -20101
     * without changing state when the context or path is missing.
     */
    protected int open(final Context context, final String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return -20101;
        } else {
            session = new ContentSession(context, path);
            FileUtils.ensureDirectoryPath(path);
            initialized = true;
        }

        return 0;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Setting aborted first makes the handler drop any step whose download is still in flight.
     * Only the ViewerCallback and the DownloadCallback receive -10000; the StatusListener is not
     * told.
     */
    protected void cancelLoading() {
        aborted = true;
        dismissDialog();

        if (session != null) {
            if (session.getCallback() != null) {
                session.getCallback().onResult(-10000);
            }

            if (session.getListener() != null) {
                session.getListener().onResult(-10000);
            }
        }
    }

    /**
     * Clears the aborted flag and restarts the chain from its first step without showing the
     * dialog.
     */
    protected int resumeLoading() {
        aborted = false;
        HandlerUtils.sendEmptyMessage(handler, 10010);

        return 0;
    }

    /**
     * Loading itself begins only when the dialog is shown.
     */
    protected int start(Activity activity) {
        aborted = false;
        showProgressDialog(activity);

        return 0;
    }

    protected int restartLoading() {
        aborted = false;
        HandlerUtils.sendEmptyMessage(handler, 10010);

        return 0;
    }

    /**
     * Reports the same code to all three receivers, each only if one is set.
     */
    protected void notifyError(int resultCode) {
        dismissDialog();

        if (session.getCallback() != null) {
            session.getCallback().onResult(resultCode);
        }

        if (session.getListener() != null) {
            session.getListener().onResult(resultCode);
        }

        if (session.getErrorListener() != null) {
            session.getErrorListener().onStatus(resultCode);
        }
    }

    public void sendEvent(int volumeId, int pageNo, int clickCount, String functionName) {
        reportAction(new ThumbnailInfo(volumeId, pageNo, clickCount, functionName));
    }

    public void setLogging(boolean enabled) {
        if (session != null) {
            session.setLogging(enabled);
        }
    }

    protected String getContentPath() {
        return session.getContentPath();
    }

    public void setDebug(boolean enabled) {
        if (session != null) {
            session.setDebug(enabled);
        }
    }

    public void setEnabled(boolean enabled) {
        if (session != null) {
            session.setEnabled(enabled);
        }
    }

    public void setAutoSync(boolean autoSync) {
        if (session != null) {
            session.setAutoSync(autoSync);
        }
    }

    public void setDrawEnabled(boolean enabled) {
        if (session != null) {
            session.setDrawEnabled(enabled);
        }
    }

    public void sendInfo(String languages, String name, String note) {
        reportStatus(new IssueUri(languages, name, note));
    }

    /**
     * Aborts the session's page loader before running the usual cancel notifications.
     */
    public void stopLoading() {
        if (!isInitialized()) {
            return;
        }

        session.closeLoader();
        cancelLoading();
    }

    public void cancelTask() {
        if (!isInitialized()) {
            return;
        }

        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        cancelLoading();
    }

    /**
     * Holds the loader weakly, so queued messages do not keep it reachable; a message that arrives
     * after it has been collected is ignored.
     */
    private static class LoaderHandler extends Handler {
        private WeakReference<ContentLoader> owner;

        LoaderHandler(ContentLoader loader) {
            owner = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message message) {
            final ContentLoader loader = owner.get();

            if (loader == null) {
                return;
            } else if (loader.aborted) {
                return;
            }

            // The normal chain is 10010, 10020, 10021, 10030, 10031, 10040, 10041, 10042, 10050,
            // 10051, then 10060 or 10070, then 10080, and finally 10.
            switch (message.what) {
                case 10:
                    loader.launchViewer();
                    break;

                case 11:
                    loader.onEmpty();
                    break;

                case 10010:
                    loader.syncProgress();
                    break;

                case 10020:
                    loader.fetchIssueList();
                    break;

                case 10021:
                    loader.handleIssueList((String) message.obj);
                    break;

                case 10030:
                    loader.fetchMetadata();
                    break;

                case 10031:
                    loader.loadIssueData((String) message.obj);
                    break;

                case 10040:
                    loader.fetchFileList();
                    break;

                case 10041:
                    loader.fetchStringTable();
                    break;

                case 10042:
                    loader.streamContent((String) message.obj);
                    break;

                case 10050:
                    loader.fetchResource();
                    break;

                case 10080:
                    loader.fetchViewerSettings();
                    break;

                case 10051:
                    loader.loadTables((String) message.obj);
                    break;

                case 10060:
                    loader.downloadPending();
                    break;

                case 10070:
                    loader.fetchLicense();
                    break;

                default:
                    break;
            }
        }
    }
}
