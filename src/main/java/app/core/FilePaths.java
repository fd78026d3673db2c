/*
 * Builds absolute paths for app files. Per-book files live under internal storage, the cache lives
 * in an external cache directory, and storage copies live under base paths from Strings. Internal
 * and cache paths both append the current book id from the server info store, so each book gets
 * its own folder. The internal-storage and cache methods need AppContext to be initialized.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import app.util.FileUtils;
import subscription.Strings;
import jp.co.dalvozo.newsstand.app.AppApplication;

public class FilePaths {

    /**
     * Only a default locale equal to Locale.JAPAN (ja_JP) picks the Japanese file. Plain "ja"
     * without a country gets the English one.
     */
    public static String getEulaPath() {
        Locale locale = Locale.getDefault();

        return Locale.JAPAN.equals(locale)
                ? FileUtils.joinPath(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(), "eula_ja.txt")
                : FileUtils.joinPath(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(), "eula_en.txt");
    }

    /**
     * Yields filesDir/bookId/fileName, joined in two steps.
     */
    public static String getFilePath(String fileName) {
        return FileUtils.joinPath(FileUtils.joinPath(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(), AppApplication.getServerInfoStore().getBookId()), fileName);
    }

    /**
     * Returns null when no writable external cache directory can be found.
     */
    public static String getCacheDirPath() {
        File file = null;
        Context context = AppContext.getInstance().getContext();
        file = context.getExternalCacheDir();
        // If the external cache directory is unavailable, this creates a cache folder beside the
        // external files directory and asks the context again.
        if (file == null) {
            File fileExDir = context.getExternalFilesDir(null);
            if (fileExDir != null) {
                File test = new File(fileExDir, "../cache");
                test.mkdirs();
                file = context.getExternalCacheDir();
            }
        }

        String cacheDir = "";
        if (file != null && file.canWrite()) {
            cacheDir = file.getPath();
        } else {
            cacheDir = null;
        }
        // cacheDir is null in the unwritable case, so this check returns null; otherwise it
        // appends the book id.
        if (!TextUtils.isEmpty(cacheDir)) {
            return FileUtils.joinPath(cacheDir, AppApplication.getServerInfoStore().getBookId());
        } else {
            return null;
        }
    }

    public static String getIssueListPath() {
        return getFilePath("IssueList.xml");
    }

    public static String getBackIssueListPath() {
        return getFilePath("BackIssueList.xml");
    }

    public static String getRecommendPath() {
        return getFilePath("Recommend_Android.xml");
    }

    public static String getBeaconsPath() {
        return getFilePath("beacons.json");
    }

    /**
     * The storage paths take their base path from Strings by index: 1 for the issue lists and the
     * recommend file, 2 for the map HTML, and 3 for beacons.
     */
    public static String getIssueListStoragePath() {
        return FileUtils.joinPath(Strings.getBasePath(1), "IssueList.xml");
    }

    public static String getBackIssueListStoragePath() {
        return FileUtils.joinPath(Strings.getBasePath(1), "BackIssueList.xml");
    }

    public static String getRecommendStoragePath() {
        return FileUtils.joinPath(Strings.getBasePath(1), "Recommend_Android.xml");
    }

    public static String getMapHtmlPath() {
        return getFilePath("map.html");
    }

    public static String getMapKmlPath() {
        return getFilePath("map.kml");
    }

    public static String getBeaconsStoragePath() {
        return FileUtils.joinPath(Strings.getBasePath(3), "beacons.json");
    }

    public static String getMapHtmlStoragePath() {
        return FileUtils.joinPath(Strings.getBasePath(2), "map.html");
    }
}
