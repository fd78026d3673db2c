/*
 * Thin wrappers that post Handler messages; the immediate send is a delayed send with a delay of
 * 0.
 */
package app.util2;

import android.os.Handler;

public final class HandlerUtils{

	public static void sendEmptyMessage(Handler handler, int what){
		HandlerUtils.sendEmptyMessageWithDelay(handler, what, 0);
	}
	
	public static void sendMessageWithString(Handler handler, int tag, String data){
		handler.sendMessage(handler.obtainMessage(tag, data));
	}

	public static void sendEmptyMessageWithDelay(Handler handler, int tag, long delayMillis){
		handler.sendEmptyMessageDelayed(tag, delayMillis);
	}
}
