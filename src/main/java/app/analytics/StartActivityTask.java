/*
 * Starts the stored Intent from SdkState.context when run; context must be set first.
 */
package app.analytics;

import android.content.Intent;

final class StartActivityTask implements Runnable {

	final Intent intent;
    StartActivityTask(Intent intent) {
		this.intent = intent;
    }
    @Override
    public void run() {
    	SdkState.context.startActivity(intent);
    }
}
