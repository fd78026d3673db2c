/*
 * Extracts a single entry from a local zip archive into a file under a base directory on a
 * background thread, then reports the outcome and destination path to a DownloadListener. The
 * archive location is the path part of the URL given to the constructor, the entry name is the
 * first parameter, and an optional second parameter overrides the relative output path. Extraction
 * runs under a class-wide lock, so concurrent instances unpack one at a time.
 */
package app.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

import app.callback.DownloadListener;
import app.util2.FileUtils;

public class FileVerifyTask extends AsyncTask<Object, String, Integer> {

    private final String baseDir;
    private final DownloadListener listener;
    /**
     * Class-wide, so it serializes extraction across all instances and also guards closeZipFile.
     */
    private static Object lock = new Object();
    private static ZipFile zipFile;
    private String localPath = null;
    private String path;

    public FileVerifyTask(String url, String baseDir, DownloadListener listener) {
        this(url, baseDir, listener, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public FileVerifyTask(String url, String baseDir, DownloadListener listener, byte[] buffer) {
        this.baseDir = baseDir;
        this.listener = listener;
        try {
            // Only the URL's path is kept; a malformed URL leaves path null, which verify turns
            // into -20221.
            this.path = new URL(url).getPath();
        }
        catch (MalformedURLException ignored) {}

    }

    private int verify(String filePath) {
        FileUtils.ensureParentDirectory(localPath);

        // check zip file entry existence and extract
        synchronized (lock) {
            if (path == null || TextUtils.isEmpty(path) || filePath == null || TextUtils.isEmpty(filePath))
                return -20221;

            return checkFile(filePath, localPath);
        }
    }

    private int checkFile(String filePath, String outDir) {
        File file = new File(path);
        if (!file.exists())
            return -20221;

        // Return inflate operation result
        boolean result = FileUtils.extractZipEntry(path, filePath, outDir);
        // extractZipEntry reports only success or failure, so every failure becomes -20223.
        if (result)
            return 0;
        else
            return -20223;
    }


    private void notifyListener(final Integer result) {
        if (listener != null)
            listener.onDownloaded(result, localPath);
    }

    public static void closeZipFile() {
        synchronized (lock) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {}
                zipFile = null;
            }
        }
    }

    private static final int DEFAULT_BUFFER_SIZE = 0x8000;

    @Override
    protected Integer doInBackground(Object... params) {
        if (params.length > 0) {
            if (isCancelled())
                return -10000;

            // With one parameter the entry name is reused as the output path, so images/a.png
            // lands at baseDir/images/a.png.
            String filePath = (String) params[0];
            if (params.length > 1)
                localPath = FileUtils.joinPath(baseDir, (String) params[1]);
            else
                localPath = FileUtils.joinPath(baseDir, filePath);

            if (isCancelled())
                return -10000;

            return verify(filePath);
        }

        // No parameters yields the same -10000 as a cancel.
        return -10000;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyListener(result);
    }

    @Override
    protected void onCancelled() {
        notifyListener(-10000);
        super.onCancelled();
    }
}
