/*
 * Performs one HTTP request on a background thread and hands the response body, or null, to a
 * ResponseCallback on the main thread. Optional credentials arrive as execute arguments. GET sends
 * the parameter table as a query string, and POST sends it form-encoded or, when there is no
 * table, sends the raw body as JSON.
 */
package app.async;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import app.callback.ResponseCallback;

public class HttpRequestTask extends AsyncTask<Object, Void, String> {

	private String method;
	private String url;
	private Hashtable<String, String> params;
	private ResponseCallback listener;
	private String body;

	public HttpRequestTask(String method, String url, Hashtable<String, String> params, ResponseCallback listener) {
	    this.method = method;
	    this.url = url;
	    this.params = params;
	    this.listener = listener;
	}

	/** Use POST method by default */
	public HttpRequestTask(String url, String body, ResponseCallback listener) {
	    this.method = "POST";
	    this.url = url;
	    this.body = body;
	    this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... args) {
		String result = null;
		try {
			// When at least two execute arguments are given, the first two become user:password
			// for Basic authentication, and any further arguments are ignored.
			String user = null;
			if (args.length >= 2)
				user = args[0] + ":" + args[1];

			URL uri;
			// Only GET puts params in the URL; a method that is neither GET nor POST never sends
			// them.
			if (this.method.equals("GET") && params != null)
				uri = new URL(url + HttpUtils.buildQuery(params));
			else
				uri = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			if (!TextUtils.isEmpty(user)) {
			    // getBytes() uses the platform default charset here, unlike the UTF-8 used for
			    // request bodies.
			    String hash = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
			    connection.setRequestProperty("Authorization", "Basic " + hash);
			}

			connection.setRequestMethod(method);
			connection.setDoInput(true);

			OutputStream out;
			BufferedWriter writer;
			if (method.equals("POST")) {
			    connection.setDoOutput(true);
			    // The parameter table takes precedence over body, and the three-argument
			    // constructor never sets params, so it sends its body whenever that is non-null; a
			    // POST with neither sends no payload.
			    if (params != null) {
	                out = connection.getOutputStream();
	                writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(HttpUtils.encodeParams(params));
                    writer.flush();
	                writer.close();
	                out.close();
			    }
			    else if (body != null) {
			        connection.setRequestProperty("Content-Type", "application/json");
			        out = connection.getOutputStream();
	                writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	                writer.write(body);
	                writer.flush();
	                writer.close();
	                out.close();
			    }
			}

			// Any status other than 200, and any exception caught below, leaves result null, so
			// the callback cannot tell a failed status from a network error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				result = HttpUtils.readStream(is);
			}
		}
		catch (Exception ex) {
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onResponse(result);
	}
}
