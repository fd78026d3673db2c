/*
 * Runs HTTP requests asynchronously on one shared OkHttp client and reports each outcome through a
 * LoadCallback. Both public methods build a Request, either a form-encoded POST or a plain GET,
 * and pass it to enqueueRequest. A successful response becomes an in-memory stream; a network
 * error, a body-read error or a non-2xx status goes to onFailure.
 */
package app.download;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader {
	//オブジェクト（クライアント）を作成
	//新しいOkHttpClientを生成する

	private OkHttpClient client = new OkHttpClient();


	/**
	 * Each map entry becomes one form field, and an empty map still sends a POST with an empty
	 * form body.
	 */
	public void downloadWithParams(String url, HashMap<String, String> args, final LoadCallback callback) {
		//FormBody、RequestBodyのパラメータを追加
		FormBody.Builder requestBuilder = new FormBody.Builder();
		for (Map.Entry<String, String> kv : args.entrySet())
			requestBuilder.add(kv.getKey(), kv.getValue());


		Request request = new Request.Builder()
				.url(url)
				.post(requestBuilder.build())
				.build();

		enqueueRequest(request, callback);
	}


	public void downloadSimple(String url, final LoadCallback callback) {
		Request request = new Request.Builder()
				.url(url)
				.get() //GETメソッドのリクエストを作成する
				.build();

		enqueueRequest(request, callback);
	}


	private void enqueueRequest(Request request, final LoadCallback callback) {
		Call call = client.newCall(request);
		// OkHttp runs both callback methods on its dispatcher thread, not the caller's, so
		// LoadCallback implementations receive results off the UI thread.
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, IOException {
				if(response.isSuccessful()) {
					// The whole body is read into a byte array, so the stream
					// handed over is held fully in memory.
					byte[] body;
					try {
						body = response.body().bytes();
					} catch (IOException e) {
						callback.onFailure(e);
						return;
					}
					callback.onLoaded(new ByteArrayInputStream(body));
				} else {
					// The unread body is closed here, and the status code still feeds the message,
					// so a 404 is reported as "response code = 404".
					response.close();
					callback.onFailure(new IOException("response code = "+response.code()));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailure(e);
			}
		});
	}


	public interface LoadCallback {
		void onLoaded(InputStream stream);

		void onFailure(Exception ex);
	}
}
