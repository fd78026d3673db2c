/*
 * Keeps a local log of banner taps as a JSON array in one file, turns it into an upload payload
 * and deletes it after the server accepts it. recordBannerTap reads the whole array, appends a
 * {banner_id, date} entry and rewrites the file. buildUploadPayload wraps the same array with the
 * book id. handleUploadResponse removes the file once the response reports success. Reading,
 * appending and payload building all hold the class lock, so an append cannot interleave with a
 * read.
 */
package app.banner;

import app.core.FilePaths;
import app.util.DateTimeUtils;
import app.util.FileUtils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.dalvozo.newsstand.app.AppApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerTapLog {

    /**
     * Deletes the log only when the text parses and "result" is 0. A missing result defaults to
     * -1, so the file is kept and its taps go out again with the next payload.
     */
    public static void handleUploadResponse(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                int result = jsonObject.optInt("result", -1);
                if (result == 0) {
                    deleteTapFile();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteTapFile() {
        String filePath = getTapFilePath();
        if (FileUtils.fileExists(filePath)) {
            File file = new File(filePath);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * タップログJSONを返す
     */
    private static synchronized JSONArray readTapLog() {
        // Lines are joined with their breaks dropped; JSON needs no whitespace between tokens, so
        // the array still parses.
        String filePath = getTapFilePath();
        if (FileUtils.fileExists(filePath)) {
            BufferedInputStream is = null;
            BufferedReader br = null;
            try {
                is = new BufferedInputStream(new FileInputStream(filePath));
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }

                JSONArray jsonArray = new JSONArray(builder.toString());
                return jsonArray;
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(is);
                FileUtils.closeQuietly(br);
            }
        }

        // Reached when the file is missing, unreadable or not a JSON array, so callers always get
        // a non-null array.
        return new JSONArray();
    }

    /**
     * タップログを返す。
     */
    public static String buildUploadPayload() {
        // readTapLog is synchronized on this same class, so re-entering the lock is allowed, and
        // no append can change the file between reading and serialising.
        synchronized (BannerTapLog.class) {
            try {
                JSONArray jsonArray = readTapLog();
                // Returns null rather than an empty payload when nothing is logged, which includes
                // an unreadable file.
                if (jsonArray.length() <= 0) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("book_id", AppApplication.getServerInfoStore().getBookId());
                // The payload has the shape {"book_id": ..., "tap": [{"banner_id": ..., "date":
                // ...}, ...]}.
                jsonObject.put("tap", jsonArray);
                return jsonObject.toString();
            } catch (JSONException e) {
            }
            return null;
        }
    }

    /**
     * タップファイルパスを返す。
     */
    private static String getTapFilePath() {
        return FilePaths.getFilePath("banner_tap.json");
    }

    /**
     * タップログをファイルに追記
     */
    public static synchronized void recordBannerTap(int bannerId) {
        // Read, append and rewrite of the whole file. If the existing file could not be parsed,
        // readTapLog gives an empty array, so the file is replaced by this single tap.
        try {
            JSONArray jsonArray = readTapLog();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("banner_id", bannerId);
            jsonObject.put("date", DateTimeUtils.currentTimestamp());
            jsonArray.put(jsonObject);

            ByteArrayInputStream is = null;
            try {
                is = new ByteArrayInputStream(jsonArray.toString().getBytes("UTF-8"));
                FileUtils.writeStreamToFile(is, getTapFilePath());
            } catch (UnsupportedEncodingException e) {
            } finally {
                FileUtils.closeQuietly(is);
            }
        } catch (JSONException e) {
        }
    }
}
