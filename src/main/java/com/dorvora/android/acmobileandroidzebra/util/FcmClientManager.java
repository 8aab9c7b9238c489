/*
 * Obtains a Firebase Cloud Messaging token and caches it in private SharedPreferences together
 * with the app's versionCode. register first checks Google Play services. It then reuses a stored
 * token whose saved version matches the running one, reporting it with isNewRegistration false.
 * Otherwise fetchRegistrationId awaits a fresh token on an AsyncTask worker, saves it on the UI
 * thread and reports it with true. When Play services is unavailable or the fetch fails, the
 * callback is not invoked.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

public class FcmClientManager
{
    private String registrationId;
    private String senderId;
    private Activity activity;

    private GoogleCloudMessaging tokenStore;

    /**
     * A stored token reaches this callback on the thread that called register; a freshly fetched
     * one arrives on the UI thread from onPostExecute.
     */
    public static abstract class RegistrationCallback
    {
        public abstract void onRegistrationResult(String registrationId, boolean isNewRegistration);
    }

    public FcmClientManager(Activity activity, String senderId)
    {
        this.activity = activity;
        this.senderId = senderId;

        tokenStore = GoogleCloudMessaging.getInstance(activity);
    }

    private Activity getActivity()
    {
        return activity;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS; any other result is logged, and a
     * user-resolvable one also shows Play services' error dialog.
     */
    private boolean checkPlayServices()
    {
        final GoogleApiAvailability gooleAPI = GoogleApiAvailability.getInstance();
        final int result = gooleAPI.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS)
        {
            if (gooleAPI.isUserResolvableError(result))
            {
                AppLog.errorTagged(FcmClientManager.class, "Notifications doesn't work. result Code = " + result);
                // Posted to the main looper so the dialog is built and shown on the UI thread,
                // whichever thread called register.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run() {
                        gooleAPI.getErrorDialog(getActivity(), result, 9000).show();
                    }
                });
            }
            else
            {
                AppLog.errorTagged(FcmClientManager.class, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private Context getContext()
    {
        return activity;
    }

    /**
     * The file is opened through the held activity; only its name, the package name, comes from
     * the argument.
     */
    private SharedPreferences getPreferences(Context context)
    {
        return getContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when no token is stored or it was saved under another versionCode,
     * which makes register fetch a new one.
     */
    private String getStoredRegistrationId(Context context)
    {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id_fcm", "");
        if (registrationId.isEmpty())
        {
            Log.i("FCMClientManager", "Registration not found.");
            return "";
        }

        // Check if app was updated
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // A missing version reads as Integer.MIN_VALUE and fails the match; e.g. a token saved on
        // version 12 is discarded once version 13 runs.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Log.i("FCMClientManager", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Tasks.await blocks and must not run on the main thread, so the wait happens in
     * doInBackground and the result is applied in onPostExecute.
     */
    private void fetchRegistrationId(final RegistrationCallback callback)
    {
        new AsyncTask<Void,Void,String>()
        {
            private Task<String> tokenTask;

            private void onTokenResult(Task<String> task) {
                if (task.isSuccessful()) {
                    registrationId = task.getResult();

                    saveRegistrationId(getContext(), registrationId);
                } else {
                    AppLog.errorTaggedThrowable(FcmClientManager.class,
                            "Fetching FCM registration token failed", task.getException());
                }

            }




            private static void logException(Exception e) {
                AppLog.errorTagged(FcmClientManager.class, e.getMessage());
            }

            @Override
            protected String doInBackground(Void... params) {
                Task<String> task = FirebaseMessaging.getInstance().getToken();
                try {
                    // Await failures are only logged; isSuccessful is checked afterwards, so a
                    // failed or interrupted wait yields null.
                    Tasks.await(task);
                } catch (ExecutionException | InterruptedException e) {
                    logException(e);
                }
                tokenTask = task;

                return task.isSuccessful() ? task.getResult() : null;
            }

            @Override
            protected void onPostExecute(String token) {
                // The token is saved before the callback runs; a failed task only logs its
                // exception here.
                if (tokenTask != null && tokenTask.isComplete()) {
                    onTokenResult(tokenTask);
                }
                // A null token means the fetch failed, and the callback is skipped.
                if (token != null) {
                    callback.onRegistrationResult(token, true);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Storing the versionCode lets getStoredRegistrationId drop the token after an app update;
     * commit writes synchronously.
     */
    private void saveRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("FCMClientManager", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id_fcm", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();


    }

    public void register(final RegistrationCallback callback)
    {
        if (checkPlayServices())
        {
            registrationId = getStoredRegistrationId(getContext());
            if (registrationId.isEmpty())
            {
                fetchRegistrationId(callback);
            }
            else
            {
                Log.i("FCMClientManager", registrationId);
                callback.onRegistrationResult(registrationId, false);
            }
        }
        else
        {
            Log.i("FCMClientManager", "No valid Google Play Services APK found.");
        }
    }
}
