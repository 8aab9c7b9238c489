/*
 * Runs one JSON-RPC call through JsonRpcClient.postJsonRpcRaw off the UI thread and reports each
 * stage to a listener. onStart runs on the UI thread before the work, onRequest runs on the
 * background thread, and then either onResult or onError follows. When the network is unavailable
 * or the call throws, the task cancels itself, so AsyncTask delivers onCancelled instead of
 * onPostExecute. onError then receives the exception, or null when offline, together with an error
 * code. That code stays -1 unless the exception is a JsonRpcException, in which case its subCode
 * is used.
 */
package app.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class JsonRpcSecondaryTask extends AsyncTask<JSONObject, Integer, JSONObject> {
	private JsonRpcSecondaryListener listener = null;
	private String method;
	private Exception lastException = null;
	private WeakReference<Context> contextRef;
	/**
	 * Default reported to onError when no JsonRpcException supplies a subCode.
	 */
	private Integer errorCode = -1;

	public JsonRpcSecondaryTask(Context context, String method,
			JsonRpcSecondaryListener listener) {
		this.method = method;
		contextRef = new WeakReference<Context>(context);
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		if (listener != null) {
			// Called on the worker thread, so listeners must not touch views here.
			listener.onRequest();
		}
		Context context = contextRef.get();
		boolean isConnected = CampusUtils.isNetworkAvailable(context);
		if (isConnected) {
			// Only the first argument is sent, so execute must be given at least one request
			// object.
			JSONObject request = params[0];
			JSONObject response = null;
			try {
			  long s = System.currentTimeMillis();
				response = JsonRpcClient.postJsonRpcRaw(context, method, request);
				// Elapsed wall time in milliseconds; a 120 ms call logs "120ms_Input".
				long e = System.currentTimeMillis() - s;
				
				AppLog.verboseTagged(JsonRpcSecondaryTask.class, e + "ms_Input");
			} catch (Exception e) {
				lastException = e;
				// Cancelling routes delivery to onCancelled, so onResult is not called for a
				// failed request and response stays null.
				this.cancel(true);
			}
			return response;
		} else {
			this.cancel(true);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgress(values[0]);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (lastException instanceof JsonRpcException) {
			// subCode is logged as the HTTP status and code as the fault code.
			errorCode = ((JsonRpcException) lastException).subCode;
			AppLog.errorThrowable("httpStatus=" + ((JsonRpcException) lastException).subCode
					+ ", faultCode=" + ((JsonRpcException) lastException).code
					+ ", "
					+ ((JsonRpcException) lastException).getMessage(),
					((JsonRpcException) lastException));
		} else if (lastException != null) {
			AppLog.errorThrowable(lastException.getMessage(), lastException);
		}
		if (listener != null) {
			// lastException is null when the task was cancelled because no network was available.
			listener.onError(lastException, errorCode);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onStart();
		}
	}

	public interface JsonRpcSecondaryListener {
		void onStart();

		void onProgress(int progress);

		void onResult(JSONObject response);

		void onRequest();

		void onError(Exception e, Integer errorCode);
	}
}
