/*
 * Unpacks a zip stream into a target directory on a background thread and reports to an
 * UnzipListener. onPrepared is called from the background thread once extraction completes, and
 * onResult then receives an integer code on the main thread. doInBackground first makes sure the
 * directory exists and consults a cache marker, then copies each entry, skipping entries that
 * resolve outside the directory and files that already exist. The first parameter is a version
 * number, which onPostExecute records in the marker file only when it equals 19.
 */
package app.async;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.callback.UnzipListener;
import app.util2.FileUtils;

public class UnzipTask extends AsyncTask<Object, String, Integer> {

    private ZipInputStream zipStream;
    private String targetDir;
    private final UnzipListener listener;
    /**
     * Set from the first execute parameter and read in onPostExecute, which runs after
     * doInBackground.
     */
    private int version = 0;

    public UnzipTask(InputStream in, String dir, UnzipListener listener) {
        this.zipStream = new ZipInputStream(in);
        this.targetDir = dir;
        this.listener = listener;
    }

    private int prepareDir() {
        File dir = new File(targetDir);
        // An existing non-directory at the target path gives -20221; a failed mkdirs gives -20223.
        if (dir.exists() && !dir.isDirectory())
            return -20221;
        if (!dir.exists() && !dir.mkdirs())
            return -20223;

        return 0;
    }

    // Reads the cache marker if present; the cache is never reported as valid.
    private boolean checkCache() {
        if (FileUtils.childExists(targetDir, "cachecheck.dat")) {
            FileUtils.readTextFile(targetDir, "cachecheck.dat");
        }

        return false;
    }

    /**
     * Each task allocates its own 1024-byte copy buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator keeps sibling paths out: with base /data/out, /data/out2/x is
        // rejected and /data/out/x is accepted. Canonical paths also resolve .. segments and
        // symbolic links before the comparison.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (params.length > 0) {
        	// The cast requires an Integer; any other first parameter throws ClassCastException.
        	version = (Integer) params[0];

            if (isCancelled())
                return -10000;

            // Check if dir can be used
            int result = prepareDir();
            if (result != 0)
                return result;

            if (isCancelled())
                return -10000;

            // Check cache and return immediately if already extracted
            if (checkCache()) {
                if (listener != null)
                    listener.onPrepared();
                return 0;
            }

            // Extract and save each file
            ZipEntry entry;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            try {
                // Extract each entry into the specified directory
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Skipping an entry with continue leaves closeEntry uncalled, which does no
                    // harm because getNextEntry closes the current entry before reading the next.
                    String targetPath = targetDir;
                    File file = new File(targetPath, entry.getName());
                    // Entries resolving outside the target directory are skipped
                    if (!isInsideDir(new File(targetPath), file))
                        continue;
                    FileUtils.ensureParentDirectory(file.getPath());
                    if (entry.isDirectory())
                        file.mkdirs();
                    else {
                        // Existing files are kept as they are
                        if (file.exists())
                            continue;
                        FileUtils.writeStreamToFile(zipStream, file.getAbsolutePath(), buffer);
                    }
                    // Cancellation is checked only between entries, so the file being written
                    // always finishes first.
                    zipStream.closeEntry();
                    if (isCancelled())
                        return -10000;
                }
            }
            catch (FileNotFoundException ex) {
                return -20221;
            } catch (IOException err) {
                if ("No space left on device".equals(err.getMessage()))
                    return -20222;
                else
                    return -20223;
            }
            finally {
                // Closing the ZipInputStream also closes the InputStream given to the constructor,
                // and nulling the field means this instance cannot extract again.
                FileUtils.closeQuietly(zipStream);
                zipStream = null;
            }

            // Notify listener that the package is ready
            if (listener != null)
                listener.onPrepared();
        }

        // With no parameters nothing is extracted, and onResult still receives 0.
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The marker is written whatever the result, including error codes, as long as the version
        // is 19.
        if (version == 19) {
        	// Update cache info.
        	FileUtils.writeTextFile(targetDir, "cachecheck.dat", String.valueOf(version), false);
        }
        
        // A cancelled task goes to onCancelled instead, which this class does not override, so the
        // listener then receives no onResult.
        if (listener != null)
            listener.onResult(result);
    }
}
