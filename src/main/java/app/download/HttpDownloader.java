package app.download;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import k5.a0_2;
import k5.d_2;
import k5.e_2;
import k5.p_2;
import k5.v_2;
import k5.y_2;

import q5.o_2;

/**
 * Sends requests through one shared client and turns each reply into a LoadCallback call; every
 * outcome ends in exactly one of onLoaded or onFailure.
 */
public class HttpDownloader {
	//オブジェクト（クライアント）を作成
	//新しいOkHttpClientを生成する

	private v_2 client = new v_2();


	/**
	 * Every entry in args becomes a form field of the request body; an empty map still sends a
	 * body with no fields.
	 */
	public void downloadWithParams(String url, HashMap<String, String> args, final LoadCallback callback) {
		//p_2、RequestBodyのパラメータを追加
		p_2.a_2 requestBuilder = new p_2.a_2();
		for (Map.Entry<String, String> kv : args.entrySet())
			requestBuilder.a(kv.getKey(), kv.getValue());


		y_2 request = new y_2.a_2()
				.h(url)
				.f(requestBuilder.b())
				.a();

		enqueueRequest(request, callback);
	}


	public void downloadSimple(String url, final LoadCallback callback) {
		y_2 request = new y_2.a_2()
				.h(url)
				.b() //GETメソッドのリクエストを作成する
				.a();

		enqueueRequest(request, callback);
	}


	private void enqueueRequest(y_2 request, final LoadCallback callback) {
		d_2 call = client.q(request);
		call.b(new e_2() {
			@Override
			public void a(d_2 call, a0_2 response) throws EOFException, InterruptedIOException, ProtocolException, o_2 {
				if(response.y()) {
					// The whole body is read into a String and then re-encoded, so the stream
					// handed over is held fully in memory.
					callback.onLoaded(new ByteArrayInputStream(response.b().x().getBytes()));
				} else {
					// A reply with an unsuccessful status is reported as a failure carrying the
					// status code, not as loaded data.
					callback.onFailure(new IOException("response code = "+response.e()));
				}
			}

			@Override
			public void b(d_2 call, IOException e) {
				// Transport errors pass straight through to the caller.
				callback.onFailure(e);
			}
		});
	}


	public interface LoadCallback {
		void onLoaded(InputStream stream);

		void onFailure(Exception ex);
	}
}
