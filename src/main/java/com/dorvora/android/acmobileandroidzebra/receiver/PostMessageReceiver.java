/*
 * Forwards results delivered to a ResultReceiver to a listener that can be set at any time, and
 * offers a factory that turns OK results into a toast plus an onOk callback and canceled results
 * into onCancel for an activity.
 */
package com.dorvora.android.acmobileandroidzebra.receiver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class PostMessageReceiver extends ResultReceiver {
    private ResultListener callback;

    public interface ResultListener {
        void onResult(int result, Bundle data);
    }

    public interface ResultCallbacks {
        void onOk();
        void onCancel();
    }

    public PostMessageReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    public static PostMessageReceiver createWithCallbacks(final Activity activity, final ResultCallbacks resultCallbacks) {
        // new Handler() binds to the calling thread's looper, so the factory must be called on a
        // thread that has one, usually the UI thread.
        PostMessageReceiver receiver = new PostMessageReceiver(new Handler());
        receiver.setCallback(new ResultListener() {
            @Override
            public void onResult(int result, Bundle data) {
                // Results that arrive after the activity is destroyed are dropped, so no toast or
                // callback runs for it.
                if (CampusUtils.isActivityDestroyed(activity)) return;
                if (result == Activity.RESULT_OK) {
                    // The toast text comes from the "resultValue" entry; result codes other than
                    // OK and canceled are ignored.
                    String msg = data.getString("resultValue");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    if(resultCallbacks !=null) resultCallbacks.onOk();
                }
                else if(result == Activity.RESULT_CANCELED) {
                    if(resultCallbacks !=null) resultCallbacks.onCancel();
                }
            }
        });
        return receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setCallback is called are discarded.
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
