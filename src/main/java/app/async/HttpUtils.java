/*
 * Static helpers for the async HTTP tasks: reading a response into a string, URL-encoding a
 * parameter table, and starting tasks on the shared thread pool.
 */
package app.async;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpUtils {

	public static String readStream(InputStream input) throws IOException {
		StringBuilder output = new StringBuilder();
		String str = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		// readLine strips line terminators, so a multi-line body comes back joined without
		// separators.
		while((str = reader.readLine()) != null) {
			output.append(str);
		}
		reader.close();
		
		return output.toString();
	}
	
	public static void execute(AsyncTask task, Object... args) {
		// THREAD_POOL_EXECUTOR lets tasks started here run in parallel instead of queuing on
		// AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	public static String encodeParams(Hashtable<String, String> params) {
		if (params.size() == 0)
			return "";
		
		StringBuilder sb = new StringBuilder();
		try {
		    Enumeration<String> keys = params.keys();
    		while (keys.hasMoreElements()) {
    		    String key = keys.nextElement();
    			if (sb.length() != 0)
    				sb.append("&");
    			// Only values are URL-encoded; keys are appended as given, in Hashtable
    			// enumeration order, so {q=a b} gives q=a+b.
    			sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
    		}
		}
		catch (UnsupportedEncodingException ignored) {
		}
		
		return sb.toString();
	}
	
	public static String buildQuery(Hashtable<String, String> params) {
		// An empty table yields a lone question mark.
		return "?" + encodeParams(params);
	}

}
