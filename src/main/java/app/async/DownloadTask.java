/*
 * Downloads one or more remote resources into files under a cache directory on a background
 * thread, then reports one integer result and the last local path to a DownloadListener.
 * doInBackground walks its parameters in order, prepares each target's parent directory and calls
 * download. download builds the URI from ServerConfig, adds Basic authentication when an account
 * is set, and streams a 200 response to disk. Each failure maps to a negative code and stops the
 * batch at that item, while the buffer and filePath fields carry over between the items of one
 * run.
 */
package app.async;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.SSLException;

import app.callback.DownloadListener;
import app.model2.ServerConfig;
import app.util2.FileUtils;

/**
 * DownloadTask represents an i/o operation that
 * fetches an external resource and saves the result
 * under the cache directory.
 */
public class DownloadTask extends AsyncTask<Object, String, Integer> {

    private final ServerConfig config;
    private final String cacheDir;
    private final DownloadListener listener;
    /**
     * Reused for every file in a batch, so a buffer handed to the second constructor must not be
     * in use by another running task at the same time.
     */
    private final byte[] buffer;
    /**
     * Written by download before each attempt and read by notifyListener, so the listener sees the
     * path of the last item tried, whether it succeeded or not.
     */
    private String filePath = null;
    /**
     * 32768 bytes, used both as the default buffer length and as the chunk size passed to
     * copyStreamToFile.
     */
    private static final int DEFAULT_BUFFER_SIZE = 0x8000;

    public DownloadTask(ServerConfig config, String cacheDir, DownloadListener listener) {
        this(config, cacheDir, listener, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public DownloadTask(ServerConfig config, String cacheDir, DownloadListener listener, byte[] buffer) {
        this.config = config;
        this.cacheDir = cacheDir;
        this.listener = listener;
        this.buffer = buffer;
    }

    private int download(String href, String path) {
        // Make file path
        filePath = FileUtils.joinPath(cacheDir, path);

        // Build uri and test
        URI url = config.buildUri(href);
        // A URI that ServerConfig cannot build ends the item before any connection is opened.
        if (url == null)
            return -20212;

        // Connect and download
        HttpURLConnection connection = null;
        // The narrower catches (FileNotFoundException, SocketException, SSLException,
        // InterruptedIOException) must stay ahead of the IOException clause, which must precede
        // Exception, or the compiler rejects the later clauses as unreachable.
        try  {
            // toASCIIString percent-encodes any non-ASCII characters so that URL accepts the
            // address.
            connection = (HttpURLConnection) new URL(url.toASCIIString()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Authorization
            if (!TextUtils.isEmpty(config.getAccount())) {
                // The header value is Base64 of account:password in UTF-8; NO_WRAP keeps the
                // encoded text on one line, because a line break would split the header.
                String auth = config.getAccount() + ":" + config.getPassword();
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }

            // Plain GET request
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // Connect
            connection.connect();

            // Save file when an input stream is available
            int responseCode = connection.getResponseCode();
            // Only status 200 writes a file; any other status, including other 2xx codes, returns
            // an error without touching disk.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                FileUtils.copyStreamToFile(is, filePath, buffer, DEFAULT_BUFFER_SIZE);
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND
                    || responseCode == HttpURLConnection.HTTP_GONE) {
                return -20221;
            }
            else {
                return -20223;
            }
        }
        catch (FileNotFoundException ex) {
            return -20221;
        }
        catch (SocketException ex) {
            // Remove file that has already been created.
            FileUtils.deleteFile(new File(filePath));
            // Network and TLS failures return the same code as an unbuildable URI, after removing
            // any partial file.
            return -20212;
        }
        catch (SSLException ex) {
            // Remove file that has already been created.
            FileUtils.deleteFile(new File(filePath));
            return -20212;
        }
        catch (InterruptedIOException ex) {
            // Remove file that has already been created.
            FileUtils.deleteFile(new File(filePath));
            // A timeout returns the general error code rather than the network one.
            return -20223;
        }
        catch (IOException ex) {
            // The message is compared verbatim, so only that exact text yields the disk-full code
            // -20222.
            String msg = ex.getMessage();

            // The exception may be caused by insufficient disk space.
            if ("No space left on device".equals(msg))
                return -20222;

            // Otherwise, use general error
            return -20223;
        }
        catch (Exception ex) {
            return -20212;
        }
        finally {
            // Runs on every exit, including the early error returns inside the try.
            if (connection != null)
                connection.disconnect();
        }

        // Success
        return 0;
    }

    /**
     * filePath is still null here when no item reached download, for example with no parameters or
     * a cancel before the first item.
     */
    private void notifyListener(final Integer result) {
        if (listener != null)
            listener.onDownloaded(result, filePath);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // No parameters, an unsupported parameter type and cancellation all produce -10000.
        if (params.length > 0) {
            if (isCancelled())
                return -10000;

            String href;
            String path;

            // params can either be hrefs, or pairs
            // of href + local path.
            for (Object obj : params) {
                if (obj instanceof Pair) {
                    @SuppressWarnings("unchecked")
                    Pair<String, String> pair = (Pair<String, String>) obj;
                    href = pair.first;
                    path = pair.second;
                }
                else if (obj instanceof String) {
                    href = (String) obj;
                    // A bare href doubles as its relative path under the cache directory.
                    path = href;
                }
                else {
                    // One unrecognised parameter aborts the rest of the batch, and items
                    // downloaded before it stay on disk.
                    return -10000;
                }

                if (isCancelled())
                    return -10000;

                // Prepare, and check path for cache
                FileUtils.ensureParentDirectoryOf(cacheDir, path);
                if (isCancelled())
                    return -10000;

                // Download external file
                int result = download(href, path);
                // The first failing item stops the loop, leaving files from earlier items in
                // place.
                if (result != 0)
                    return result;
            }
            return 0;
        }

        return -10000;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyListener(result);
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute once the task is cancelled, so the
     * listener gets exactly one notification either way.
     */
    @Override
    protected void onCancelled() {
        notifyListener(-10000);
        super.onCancelled();
    }
}
