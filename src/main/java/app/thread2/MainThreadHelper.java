package app.thread2;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the Handler that posts work to the main thread.
 */
class MainThreadHelper {

	private static Handler mainHandler;


	static synchronized Handler mainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

}
