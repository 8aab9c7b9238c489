/*
 * Performs one JSON-RPC call with JsonRpcClient.postJsonRpc in the background and reports each
 * step to a JsonRpcListener. The listener sees onStart on the UI thread, then onRequest on the
 * worker thread, and finally onResult with the response or onError. Both a missing network and any
 * exception from the call make the task cancel itself. AsyncTask therefore calls onCancelled
 * rather than onPostExecute. There the exception is logged and passed on with an error code that
 * is -1 unless a JsonRpcException provides its subCode.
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

public class JsonRpcTask extends AsyncTask<JSONObject, Integer, JSONObject> {
	private JsonRpcListener listener = null;
	private String method;
	private Exception lastException = null;
	private WeakReference<Context> contextRef;
	/**
	 * -1 means no server status was available.
	 */
	private Integer errorCode = -1;
	
	public JsonRpcTask(Context context, String method, JsonRpcListener listener) {
		this.method = method;
		contextRef = new WeakReference<Context>(context);
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		if (listener != null) {
			// Runs off the UI thread; listener code here must not update views.
			listener.onRequest();
		}
		Context context = contextRef.get();
		boolean isConnected = CampusUtils.isNetworkAvailable(context);
		if (isConnected) {
			// Only params[0] is used; calling execute with no arguments would throw here.
			JSONObject request = params[0];
			JSONObject response = null;
			try {
			  long s = System.currentTimeMillis();
				response = JsonRpcClient.postJsonRpc(context, method, request);
				long e = System.currentTimeMillis() - s;
				// Logs the round-trip time, e.g. "85ms_Input" for 85 ms.
				AppLog.verboseTagged(JsonRpcTask.class, e + "ms_Input");
			} catch (Exception e) {
				lastException = e;
				// After cancel, AsyncTask skips onPostExecute and calls onCancelled, which reports
				// lastException.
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
			// The JsonRpcException subCode becomes the error code and is logged as the HTTP
			// status.
			errorCode = ((JsonRpcException) lastException).subCode;
			AppLog.errorThrowable("httpStatus=" + ((JsonRpcException) lastException).subCode + ", faultCode=" + ((JsonRpcException) lastException).code + ", " + ((JsonRpcException) lastException).getMessage(),  ((JsonRpcException) lastException));
		} else if (lastException != null) {
			AppLog.errorThrowable(lastException.getMessage(),  lastException);			
		}
		if (listener != null) {
			// The exception is null when the network check failed.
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

	public interface JsonRpcListener {
		void onStart();
		void onProgress(int progress);
		void onResult(JSONObject response);
		void onRequest();
		void onError(Exception e, Integer errorCode);
	}
}
