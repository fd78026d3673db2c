/*
 * Holds the one live reader session. create() builds it from a ViewerData app config and a
 * DownloadItem book description, reads the system animation durations, loads ViewerPreferences and
 * opens a BookAccessor on the book's content path. Most getters pass straight through to one of
 * those two sources. The preference setters forward to ViewerPreferences and persist only when
 * isRestricted() is false, so a restricted session changes values in memory only. A BookPageLoader
 * engine exists only after initEngine(); until then the methods that talk to it return without
 * doing anything.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import app.annotation.AnnotationManager;
import app.annotation.AnnotationXmlStore;
import app.bitmap.BitmapLoader;
import app.bitmap.BookAccessor;
import app.bitmap.BookPageLoader;
import app.callback.LoadCallback;
import app.callback.PageCallback;
import app.book.DownloadItem;
import app.book.ViewerData;
import app.document.BookSettings;
import app.document.TextRegions;
import app.model.PlaceholderData;
import app.model.ThumbnailInfo;
import app.model2.ServerConfig;
import app.store.CacheHelper;
import app.util2.FileUtils;

/**
 * Singleton kept in a static field: getInstance() returns null until create() has run, and each
 * later create() call replaces the stored instance with a new one.
 */
public final class ReaderController {

    private static ReaderController instance;

    private ViewerPreferences preferences;
    /**
     * Null until initEngine() runs; every method that forwards to the engine checks for null
     * first, so calls made earlier are silently dropped.
     */
    private BookPageLoader engine;
    private BookAccessor reader;

    /**
     * -1 means not read yet; getLayoutMode() fills it from the reader on first use and then keeps
     * that value.
     */
    private int layoutMode;
    private DownloadItem settingsSource;
    private ViewerData appConfig;
    /**
     * Built lazily by getContentDir(); an empty or null value makes it rebuild on the next call.
     */
    private String cachedRootPath;
    /**
     * Reported by isPendingFlagAllowed() only when the session is not restricted.
     */
    private boolean pendingFlag;
    /**
     * Plain holder: setSearchQuery() stores the value and getSearchQuery() returns it unchanged,
     * null by default.
     */
    private String searchQuery;

    // Android system standard animation times
    public final int shortAnimTime;
    public final int mediumAnimTime;
    public final int longAnimTime;

    private ReaderController(Context context, ViewerData config, DownloadItem info) {
        this.preferences = null;
        this.engine = null;
        this.reader = null;
        this.layoutMode = -1;
        this.settingsSource = null;
        this.appConfig = null;
        this.cachedRootPath = null;
        this.pendingFlag = false;
        this.searchQuery = null;

        Resources res = context.getResources();
        shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
        longAnimTime = res.getInteger(android.R.integer.config_longAnimTime);

        // These two must be assigned before anything below, because isRestricted(), getLanguage(),
        // getContentRoot(), getOrientation() and getScreenRotation() all read appConfig or
        // settingsSource.
        this.appConfig = config;
        this.settingsSource = info;
        // The preferences singleton is created on its first request with this context; later
        // sessions reuse it and keep whatever values it already holds in memory.
        this.preferences = ViewerPreferences.getInstance(context);

        // In restricted mode, reset the preferences and clear the stored data
        if (isRestricted()) {
            // resetSettings() only changes the values in memory. Deleting the cached pages and the
            // annotation file under "Unspecified" empties the same store name that getStoreId()
            // returns in restricted mode.
            this.preferences.resetSettings();

            CacheHelper.deleteAllPages(context, "Unspecified");
            AnnotationXmlStore.deleteFile(context, "Unspecified");
        }

        // Language code taken from appConfig.getCurrent(); both the BookAccessor and the Japanese
        // options check below use it.
        String language = getLanguage();
        // resolvePath() calls getContentDir(), which caches cachedRootPath from the current
        // appConfig and book root; later changes to those are not picked up.
        reader = new BookAccessor(language, resolvePath(getContentRoot()), getOrientation());

        // getScreenRotation() returns the config's sort order, and -1 means there is none. Any
        // other value becomes the text mode, persisted unless the session is restricted.
        if (getScreenRotation() != -1) {
            setTextMode(getScreenRotation());
        }

        // Enable reader options if language is empty or Japanese
        // and the options are not the defaults
        if ((TextUtils.isEmpty(language) || language.equals("ja"))
                && reader.getPageOptions().getEnabled()) {
            // A fresh flag set is built instead of changing the reader's current options; it turns
            // options on and makes ruby visibility changeable.
            BookSettings.ReadingFlags flags = new BookSettings.ReadingFlags();

            flags.setEnabled(true);
            flags.setChangeableRubyVisibility(true);

            reader.setOptions(flags);
        }

        reader.setFlag(true);
    }

    /**
     * Synchronized on the class so that two concurrent create() calls cannot interleave.
     * getInstance() is not synchronized and simply reads the field.
     */
    public static synchronized ReaderController create(Context context, ViewerData config, DownloadItem info) {
        instance = new ReaderController(context, config, info);
        return instance;
    }

    /**
     * Returns null before create(); ViewerPreferences.isJapaneseWithComposition() calls through
     * this without a null check.
     */
    public static ReaderController getInstance() {
        return instance;
    }

    private String getBaseUrl() {
        return this.settingsSource.getUrl();
    }

    private String getContentRoot() {
        return this.settingsSource.getPath();
    }

    private String getSearchDirectory() {
        return this.settingsSource.getLabel();
    }

    /**
     * Returns the config's highlight colour for the book's color-mode index, which comes from
     * settingsSource.getIndex().
     */
    public int getViewWidth(Context context) {
        return this.appConfig.getHighlightColor(context, getColorMode());
    }

    public String getPrimaryLanguage() {
        return this.settingsSource.getLanguage();
    }

    /**
     * Joins the given path onto getContentDir(). The first call fixes the cached root, so every
     * later resolution uses that same root.
     */
    public String resolvePath(String path) {
        return FileUtils.joinPath(getContentDir(), path);
    }

    public String getTitle() {
        return this.settingsSource.getTitle();
    }

    public String getPlatform() {
        return this.settingsSource.getDescription();
    }

    /**
     * Aborts the engine if there is one but keeps the reference, so later engine calls still reach
     * the aborted loader.
     */
    public void close() {
        if (this.engine != null) {
            this.engine.abort();
        }
    }

    public ViewerPreferences getPreferences() {
        return this.preferences;
    }

    /**
     * Same pattern as every preference setter below: the value always reaches ViewerPreferences in
     * memory, and is committed to SharedPreferences only when isRestricted() is false.
     */
    public void setAudioPlaybackRate(float rate) {
        if (this.preferences != null) {
            this.preferences.setAudioPlaybackRate(rate, !isRestricted());
        }
    }

    public String getLocale() {
        return this.appConfig.getSubtitle();
    }

    public void setCharSize(int size) {
        if (this.preferences != null) {
            this.preferences.setCharSize(size, !isRestricted());
        }
    }

    public String getAppVersion() {
        return this.appConfig.getRemark();
    }

    /**
     * Forwards a page request to the engine; without an engine the callback is never invoked.
     */
    public void loadContent(String path, int index, LoadCallback callback) {
        if (this.engine != null) {
            this.engine.requestPage(path, index, callback);
        }
    }

    public String getSearchUrlTemplate() {
        // Only a null caption falls back to the built-in search URL, whose @@(query)@@ marker is
        // meant for the query text; an empty caption is returned as is.
        return this.appConfig.getCaption() != null ? this.appConfig.getCaption() : "https://www.google.com/search?ie=UTF-8&q=@@(query)@@";
    }

    /**
     * Removes the callback from the engine's listeners.
     */
    public void unregisterCallback(LoadCallback callback) {
        if (this.engine != null) {
            this.engine.removeListener(callback);
        }
    }

    public int getLayoutMode() {
        // The cache is skipped only while the value is -1, so a reader that itself returns -1 is
        // asked again on every call; any other value, such as 2, is kept and read by
        // isVerticalLayout().
        if (this.layoutMode == -1) {
            this.layoutMode = this.reader.getTextAlignmentCode();
        }
        return this.layoutMode;
    }

    public void startLoad(PageCallback callback) {
        if (this.engine != null) {
            // Opens the book with the base URL, the orientation state, the language and the book's
            // resumable and paused flags.
            this.engine.open(getBaseUrl(), getOrientation(), getLanguage(), isEnabled(), isSecure(), callback);
        }
    }

    public TextRegions getSearchResult() {
        // Resolves the book's label under the content directory and looks up its text-region
        // table; the result may be null, which isSearchable() handles.
        String str = resolvePath(getSearchDirectory());
        return BitmapLoader.getInstance().getTable(str);
    }

    public void setAudioLooping(boolean looping) {
        if (this.preferences != null) {
            this.preferences.setAudioLooping(looping, !isRestricted());
        }
    }

    public ThumbnailInfo getFontSource() {
        return this.appConfig.getParams();
    }

    /**
     * True when the app config carries the popup banner of getFontSource().
     */
    public boolean isPopupEnabled() {
        return this.appConfig.hasParams();
    }

    public void setSpeechPlaybackRate(float rate) {
        if (this.preferences != null) {
            this.preferences.setSpeechPlaybackRate(rate, !isRestricted());
        }
    }

    public void setCompositionBackColor(int color) {
        if (this.preferences != null) {
            this.preferences.setCompositionBackColor(color, !isRestricted());
        }
    }

    public void initEngine(Context context) {
        // Each call builds a new loader and replaces the old one without aborting it.
        // getContentDir() here also fixes the cached root if it is not set yet.
        this.engine = new BookPageLoader(context, getBookRoot(), getContentDir(), getColorScheme(), isEnabled());
    }

    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    public void setRubyEnabled(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setCompositionRuby(enabled, !isRestricted());
        }
    }

    public String getContentDir() {
        // TextUtils.isEmpty covers both null and "", so the join is redone only while the cache is
        // unset. After that, changes to the config path or the book name are ignored.
        if (TextUtils.isEmpty(this.cachedRootPath)) {
            this.cachedRootPath = FileUtils.joinPath(this.appConfig.getPath(), getBookRoot());
        }
        return this.cachedRootPath;
    }

    public void setCompositionCharColor(int color) {
        if (this.preferences != null) {
            this.preferences.setCompositionCharColor(color, !isRestricted());
        }
    }

    public void setDisplayTapArea(boolean display) {
        if (this.preferences != null) {
            this.preferences.setDisplayTapArea(display, !isRestricted());
        }
    }

    public String getStoreId() {
        // Restricted sessions always share the "Unspecified" store, the same name the constructor
        // clears. Other sessions use the book name, the same value getBookRoot() returns.
        if (isRestricted()) {
            return "Unspecified";
        }
        return this.settingsSource.getName();
    }

    public void setCharSpacing(int spacing) {
        if (this.preferences != null) {
            this.preferences.setCompositionCharSpacing(spacing, !isRestricted());
        }
    }

    public void setCompositionEnabled(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setCompositionSettingsEnabled(enabled, !isRestricted());
        }
    }

    public int getColorMode() {
        return this.settingsSource.getIndex();
    }

    public void setColorType(int type) {
        if (this.preferences != null) {
            this.preferences.setCompositionColorType(type, !isRestricted());
        }
    }

    public void setFontDownloadEnabled(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setFontDownloadEnabled(enabled, !isRestricted());
        }
    }

    public PlaceholderData getFontStyle() {
        this.appConfig.getCallback();
        return null;
    }

    public int getScreenRotation() {
        return this.appConfig.getSortOrder();
    }

    public void setCompositionDirection(int direction) {
        if (this.preferences != null) {
            this.preferences.setCompositionDirection(direction, !isRestricted());
        }
    }

    public ViewerData.SizeListener getStorageConfig() {
        this.appConfig.getSizeListener();
        return null;
    }

    public void setQuickViewEnabled(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setQuickViewEnabled(enabled, !isRestricted());
        }
    }

    public String getLanguage() {
        return this.appConfig.getCurrent();
    }

    public ServerConfig getColorScheme() {
        return this.settingsSource.toContentInfo();
    }

    public boolean isFirstLaunch() {
        return this.settingsSource.isDeleted();
    }

    public void setCompositionLineSpacing(int spacing) {
        if (this.preferences != null) {
            this.preferences.setCompositionLineSpacing(spacing, !isRestricted());
        }
    }

    public boolean isSearchable() {
        // False both when there is no table for the label and when the table has no regions.
        TextRegions regions = getSearchResult();
        if (regions != null) {
            return regions.hasRegions();
        }
        return false;
    }

    public void setSpeechHighlightEnabled(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setSpeechHighlightEnabled(enabled, !isRestricted());
        }
    }

    public void clearStore() {
        // Acts only when the config reports isLocked(): it points AnnotationManager at the current
        // store id and deletes nothing itself.
        if (isSpeechEnabled()) {
            AnnotationManager.setAnnotationDir(getStoreId());
        }
    }

    public int getOrientation() {
        return this.settingsSource.getState();
    }

    public boolean isDebug() {
        return this.appConfig.isSkipped();
    }

    public void setFloatAlpha(int alpha) {
        if (this.preferences != null) {
            this.preferences.setFloatAlpha(alpha, !isRestricted());
        }
    }

    public boolean isTablet() {
        return this.appConfig.isMultiline();
    }

    public void setTurningPageOnTap(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setTurningPageOnTap(enabled, !isRestricted());
        }
    }

    public boolean isNightMode() {
        return this.appConfig.isHidden();
    }

    public String getBookRoot() {
        return this.settingsSource.getName();
    }

    public boolean isSpeechEnabled() {
        return this.appConfig.isLocked();
    }

    public void setFloatPosition(int position) {
        if (this.preferences != null) {
            this.preferences.setFloatPosition(position, !isRestricted());
        }
    }

    public boolean isLandscape() {
        return this.appConfig.isEnabled();
    }

    public void setVerticalScroll(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setVerticalScroll(enabled, !isRestricted());
        }
    }

    public boolean isNonJapanese() {
        // An empty code counts as Japanese, as in the constructor. Unlike the constructor,
        // getCurrent() is dereferenced directly, so the config must not return null here.
        return (!this.appConfig.getCurrent().isEmpty()) && !this.appConfig.getCurrent().equals("ja");
    }

    public boolean isTextViewable() {
        // All three conditions must hold; the && order means the reader is queried only when the
        // config is visible.
        return (this.appConfig.isVisible())
                && (getReader().getStyleSettings().getEnabled())
                && (getReader().hasFlaggedSection());
    }

    public void setSpeechSpeaker(int speaker) {
        if (this.preferences != null) {
            this.preferences.setSpeechSpeaker(speaker, !isRestricted());
        }
    }

    public boolean isPremium() {
        return this.appConfig.hasBounds();
    }

    public void setSpeechViewerAutoPlay(boolean enabled) {
        if (this.preferences != null) {
            this.preferences.setSpeechViewerAutoPlay(enabled, !isRestricted());
        }
    }

    public boolean isTrial() {
        return this.appConfig.isPending();
    }

    public BookAccessor getReader() {
        return this.reader;
    }

    public boolean isPortrait() {
        // True only for media type 1.
        return this.settingsSource.getMediaType() == 1;
    }

    public void setTextMode(int mode) {
        if (this.preferences != null) {
            this.preferences.setTextMode(mode, !isRestricted());
        }
    }

    public boolean isDefaultOrientation() {
        // True only when the book's state is exactly 0, the same value getOrientation() returns.
        return this.settingsSource.getState() == 0;
    }

    public void setTutorialEdit(boolean shown) {
        if (this.preferences != null) {
            this.preferences.setTutorialEdit(shown, !isRestricted());
        }
    }

    public boolean isWide() {
        return this.appConfig.isFlipped();
    }

    public String getSearchQuery() {
        return this.searchQuery;
    }

    public boolean isEnabled() {
        return this.settingsSource.isResumable();
    }

    public void setTutorialStartUp(boolean shown) {
        if (this.preferences != null) {
            this.preferences.setTutorialStartUp(shown, !isRestricted());
        }
    }

    public boolean isSecure() {
        return this.settingsSource.isPaused();
    }

    public boolean isRestricted() {
        return this.appConfig.isOverlay();
    }

    public void setPendingFlag(boolean pending) {
        this.pendingFlag = pending;
    }

    public boolean isPendingFlagAllowed() {
        // Restriction takes priority: false whatever setPendingFlag() stored.
        if (isRestricted()) {
            return false;
        }
        return this.pendingFlag;
    }

    public boolean isVerticalLayout() {
        // Layout codes 2 and 3 count as vertical; every other code, including -1, does not.
        int layout = getLayoutMode();
        return (layout == 2 || layout == 3);
    }

    public void setReserved(boolean reserved) {
    }

    public void pause() {
        if (this.engine != null) {
            this.engine.allowRetry();
        }
    }

    public void resume() {
        if (this.engine != null) {
            this.engine.cancelLoading();
        }
    }

    public String getAppName() {
        return this.settingsSource.getAuthor();
    }

    public void resetPreferences() {
        if (this.preferences != null) {
            // Resets only direction, ruby and line and character spacing in ViewerPreferences, not
            // the colours or other settings.
            this.preferences.resetComposition(!isRestricted());
        }
    }

    public String getAppId() {
        return this.settingsSource.getGenre();
    }
}
