/*
 * Shows a settings screen of on/off switches for mail delivery and push notifications across five
 * notification types, kept in step with a server. The activity reads an account id and auth token
 * from its intent and hands them to PushSettingsFragment. That fragment fetches the current
 * settings with JsonLoadTask and sets each switch from the result. Each switch change starts a
 * NotificationSettingUpdateTask, which sends both flags for that type and, on success, calls back
 * into the fragment so it reloads the list from the server.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.SwitchPreference;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the fragment and turns the toolbar home button into a back press; the account id and auth
 * token are passed in only as the "accountId" and "authToken" intent extras.
 */
public class PushSettingsActivity
    extends StatusBarBaseActivity
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setToolbarTitle(getString(R.string.push_on_off), Boolean.TRUE);
        // The intent extras go into the fragment's arguments rather than a constructor, so the
        // fragment can read them again in onCreatePreferences; either extra may be null if the
        // caller left it out.
        PushSettingsFragment
            pushSettingsFragment =
            PushSettingsFragment.newInstance(getIntent().getStringExtra("accountId"),
                                             getIntent().getStringExtra("authToken"));
        // androidx.preference.PreferenceFragment is a platform android.app.Fragment, so it must go
        // through getFragmentManager() and not the support manager. It is placed in the window's
        // root content container.
        getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, pushSettingsFragment)
                            .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home (up) arrow behaves like the back key. Returning true for every item,
        // not just home, marks every menu selection as handled here.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }

    /**
     * Sends one notification type's mail and push flags to the server on a background thread.
     * onPreExecute may cancel it before it starts; a "SUCCESS" reply triggers the callback on the
     * main thread.
     */
    public static class NotificationSettingUpdateTask
        extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Held weakly so a queued or running task does not keep a finished activity alive; it is
         * read only in onPreExecute.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Set when the server answers with a status other than 200; the body is still read and
         * parsed after that.
         */
        protected  Exception                 exception;
        /**
         * The server takes both flags for a type in one request, so each task carries the switch
         * that changed and the current value of its partner.
         */
        private    boolean                   pushEnabled;
        private    boolean                   mailEnabled;
        /**
         * Notification type id sent as the "type" query parameter; the fragment uses 4, 5, 6, 8
         * and 9.
         */
        private    int                       type;
        /**
         * A strong reference to the fragment, invoked only after a successful update.
         */
        private    UpdateCallback            callback;

        /**
         * Takes mail first and push second, the reverse of the query order; every call site in the
         * fragment passes them in this order.
         */
        NotificationSettingUpdateTask(boolean mailEnabled, boolean pushEnabled, int type, UpdateCallback callback, Context context)
        {
            this.mailEnabled = mailEnabled;
            this.pushEnabled = pushEnabled;
            this.type = type;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... strings)
        {
            // onPreExecute cancels the task when the context is gone or the device is offline.
            // This check stops the request in that case, and because the task was cancelled,
            // onCancelled runs instead of onPostExecute.
            if(this.isCancelled())
            {
                return Boolean.FALSE;
            }
            // Callers always pass exactly two strings, account id then auth token; fewer would
            // throw here, before the try block.
            String accountId = strings[0];
            String authToken = strings[1];
            int    mailEnabled = this.mailEnabled ? 1 : 0;
            int    pushEnabled = this.pushEnabled ? 1 : 0;
            // All parameters go in the query string. For example, account "a b", token "t", push
            // off, mail on and type 8 give
            // ".../notificationSetting/update?u=a%20b&a=t&push=0&mail=1&type=8".
            StringBuilder
                url = new StringBuilder().append(CampusUtils.aircampUrl)
                                         .append("/notificationSetting/update?")
                                         .append("u=")
                                         .append(Uri.encode(accountId))
                                         .append("&a=")
                                         .append(Uri.encode(authToken))
                                         .append("&push=")
                                         .append(pushEnabled)
                                         .append("&mail=")
                                         .append(mailEnabled)
                                         .append("&type=")
                                         .append(type);
            // Both start as null so the finally block closes only what was actually opened.
            HttpURLConnection urlConnection = null;
            BufferedReader localBufferedReader = null;
            try
            {
                URL requestUrl = new URL(url.toString());
                urlConnection = (HttpURLConnection)requestUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // A chunk length of 0 asks HttpURLConnection for its default chunk size.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.connect();
                // getResponseCode sends the request and waits for the status line.
                int status = urlConnection.getResponseCode();
                if(status != HttpURLConnection.HTTP_OK)
                {
                    exception = new Exception("Error HTTP Status Code -> " + String.valueOf(status));
                }
                // The whole body is read line by line as UTF-8 and joined without newlines, which
                // JSON parsing does not need.
                localBufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder localStringBuilder = new StringBuilder();
                String line = localBufferedReader.readLine();
                while(line != null)
                {
                    localStringBuilder.append(line);
                    line = localBufferedReader.readLine();
                }
                JSONObject jsonObject = new JSONObject(localStringBuilder.toString());
                // Only a body whose "code" field is exactly "SUCCESS" counts as success. For
                // example, {"code":"SUCCESS"} gives true and {"code":"ERROR"} gives false. A
                // missing "code" throws JSONException, which the catch below turns into false.
                return "SUCCESS".equals(jsonObject.getString("code"));
            }
            catch(Exception e)
            {
                // Any failure along the way, such as I/O, a bad URL or bad JSON, is logged here,
                // and the method falls through to the final FALSE.
                AppLog.errorThrowable(e.getMessage(), e);
            }
            finally
            {
                // The reader is closed before the connection is disconnected. An IOException from
                // closing is logged, not thrown, so it cannot replace the result.
                try
                {
                    if (localBufferedReader != null)
                    {
                        localBufferedReader.close();
                    }
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }
                catch (IOException localIOException)
                {
                    AppLog.errorThrowable(localIOException.getMessage(), localIOException);
                }
            }
            // Reached only when the try block threw, because every normal path returns from inside
            // it.
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A false result is silent: the switch keeps the user's value and nothing is reloaded.
            if (result)
            {
                this.callback.onSettingsUpdated();
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The context may already have been collected. Both checks run before doInBackground,
            // so cancel(true) here means no request is sent.
            Context context = contextRef.get();
            if (! CampusUtils.isContextAlive(context))
            {
                cancel(true);
            }
            if (! NetworkStatus.isOnline(context, true))
            {
                cancel(true);
            }
        }

        /**
         * Implemented by the fragment, which reloads the server settings when it is called.
         */
        public interface UpdateCallback
        {
            void onSettingsUpdated();
        }
    }

    /**
     * A preference screen with a push switch and a mail switch for each of five notification
     * types. It loads their state from the server when created and pushes each user change back to
     * the server.
     */
    public static class PushSettingsFragment
        extends PreferenceFragment
        implements NotificationSettingUpdateTask.UpdateCallback
    {
        /**
         * Ten switches, one pair per type id: reply 4, information 5, new 6, mentions 8, reaction
         * 9. They are looked up in onActivityCreated and must be set before
         * loadNotificationSettings reads them.
         */
        private SwitchPreference replyPushNotify;
        private SwitchPreference replyMailDelivery;
        private SwitchPreference  informationPushNotify;
        private SwitchPreference  informationMailDelivery;
        private SwitchPreference  newMailDelivery;
        private SwitchPreference  newPushNotify;
        private SwitchPreference  mentionsPushNotify;
        private SwitchPreference  mentionsMailDelivery;
        private SwitchPreference  reactionMailDelivery;
        private SwitchPreference  reactionPushNotify;

        /**
         * Credentials sent with every list and update request, restored from arguments or saved
         * state in onCreatePreferences.
         */
        private String accountId;
        private String authToken;

        /**
         * Fetches the current settings and sets each switch pair from the server's "data" array.
         * It does nothing when the activity is gone or the device is offline, so the switches then
         * keep their values from the preference XML.
         */
        private void loadNotificationSettings()
        {
            if (! CampusUtils.isContextAlive(getActivity()))
            {
                return;
            }
            if (! NetworkStatus.isOnline(getActivity(), true))
            {
                return;
            }
            // Only onResult does any work; errors, timeouts and progress are ignored here.
            JsonLoadTask httpTask = new JsonLoadTask(new JsonLoadTask.JsonLoadListener()
            {
                @Override
                public void onError(Exception paramException, Integer paramInteger)
                {

                }

                @Override
                public void onRequestStart()
                {

                }

                @Override
                public void onProgress(int paramInt)
                {

                }

                @Override
                public void onResult(Map<String, Object> resultMap)
                {
                    // JsonLoadTask reports through a map with the keys "result", "error" and
                    // "json". The "result" value is unboxed, so it must be present.
                    boolean messageResult = ((Boolean) resultMap.get("result")).booleanValue();
                    if (! messageResult)
                    {

                        Exception ex = (Exception) resultMap.get("error");
                        if (ex != null)
                        {
                            AppLog.error(ex.getMessage());
                        }
                        else
                        {
                            AppLog.error("Failed to retrieve notification list");
                        }
                    }
                    // The JSON is read even when "result" is false, after that failure has been
                    // logged.
                    JSONObject jsonObject = (JSONObject) resultMap.get("json");
                    try
                    {
                        // A missing "data" key throws JSONException, which is logged by the catch
                        // below, and the switches stay unchanged.
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        if (dataArray != null)
                        {
                            for (int i = 0; i < dataArray.length(); i++)
                            {
                                JSONObject dataJsonObject = (JSONObject) dataArray.get(i);
                                if (dataJsonObject != null)
                                {
                                    int typeId = dataJsonObject.getInt("type_id");
                                    // Only the exact value 1 turns a switch on. For example,
                                    // {"type_id":8,"mail_enabled":1,"push_enabled":0} checks
                                    // mentionsMailDelivery and unchecks mentionsPushNotify.
                                    boolean mailOn =
                                        dataJsonObject.getInt("mail_enabled") == 1 ? Boolean.TRUE : Boolean.FALSE;
                                    boolean pushOn =
                                        dataJsonObject.getInt("push_enabled") == 1 ? Boolean.TRUE : Boolean.FALSE;
                                    // type ids: 4 reply, 5 information, 6 new, 8 mentions, 9 reaction
                                    switch (typeId)
                                    {
                                        case 4:
                                            replyMailDelivery.setChecked(mailOn);
                                            replyPushNotify.setChecked(pushOn);
                                            break;
                                        case 5:
                                            informationMailDelivery.setChecked(mailOn);
                                            informationPushNotify.setChecked(pushOn);
                                            break;
                                        case 6:
                                            newMailDelivery.setChecked(mailOn);
                                            newPushNotify.setChecked(pushOn);
                                            break;
                                        case 8:
                                            mentionsMailDelivery.setChecked(mailOn);
                                            mentionsPushNotify.setChecked(pushOn);
                                            break;
                                        case 9:
                                            reactionMailDelivery.setChecked(mailOn);
                                            reactionPushNotify.setChecked(pushOn);
                                            break;
                                        // Entries for any other type id, such as 7, are skipped.
                                        default:
                                            break;
                                    }
                                }
                            }
                            AppLog.debug(dataArray.toString());
                        }
                    }
                    catch (JSONException ex)
                    {
                        AppLog.error(ex.getLocalizedMessage());
                    }
                }

                @Override
                public void onTimeout()
                {

                }

                @Override
                public void onWorkStart()
                {

                }
            });
            // Same credential query parameters as the update request, for example
            // ".../notificationSetting/list?u=a%20b&a=t".
            httpTask.execute(new String[] {
                CampusUtils.aircampUrl + "/notificationSetting/list?u=" + Uri.encode(accountId) + "&a=" + Uri.encode(authToken)
            });
        }

        /**
         * Stores the credentials in the arguments bundle, so they survive the system recreating
         * the fragment.
         */
        public static PushSettingsFragment newInstance(String accountId, String authToken)
        {
            Bundle args = new Bundle();
            args.putString("accountId", accountId);
            args.putString("authToken", authToken);
            PushSettingsFragment fragment = new PushSettingsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Used only by the two mentions switches, when a change would leave both of them off.
         */
        private void showCannotTurnOffBothDialog()
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.can_not_turn_off_both_notification);
            builder.setNegativeButton(R.string.ok_button, null);
            builder.show();
        }

        /**
         * Called after each successful update, so the switches show what the server actually
         * stored. setChecked does not fire change listeners, so reloading does not send the values
         * back.
         */
        @Override
        public void onSettingsUpdated()
        {
            loadNotificationSettings();
        }

        /**
         * On first creation the credentials come from the arguments; after recreation they come
         * from the bundle written by onSaveInstanceState.
         */
        @Override
        public void onCreatePreferences(Bundle paramBundle, String paramString)
        {
            if (paramBundle == null)
            {
                this.accountId = getArguments().getString("accountId");
                this.authToken = getArguments().getString("authToken");
            }
            else
            {
                this.accountId = paramBundle.getString("accountId");
                this.authToken = paramBundle.getString("authToken");
            }
            addPreferencesFromResource(R.xml.push_settings);
        }

        /**
         * Runs after onCreatePreferences has inflated the preferences, so findPreference can find
         * the keys from push_settings.xml. Each listener reads other switch fields only when it
         * fires, which is after all ten are assigned.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            informationPushNotify = (SwitchPreference)findPreference("information_push_notify");
            this.informationPushNotify
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference paramPreference, Object paramObject)
                    {
                        String str = paramObject.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "information_push_notify" + str);
                        // The listener fires before the switch changes, so the new value comes
                        // from paramObject and the partner switch still shows its current state;
                        // returning true then lets the switch take the new value.
                        new NotificationSettingUpdateTask(informationMailDelivery.isChecked(),
                                                          Boolean.valueOf(paramObject.toString()), 5,
                                                          PushSettingsFragment.this,
                                                          getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            informationMailDelivery = (SwitchPreference)findPreference("information_mail_delivery");
            this.informationMailDelivery
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference paramPreference, Object paramObject)
                    {
                        String str = paramObject.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "information_mail_notify" + str);
                        // Same pattern with the roles swapped: the new mail value comes from the
                        // listener argument and push is read from its switch.
                        new NotificationSettingUpdateTask(Boolean.valueOf(paramObject.toString()),
                                                          informationPushNotify.isChecked(), 5,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            replyPushNotify = (SwitchPreference)findPreference("reply_push_notify");
            this.replyPushNotify
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "reply_push_notify" + str);
                        // Type 4 pair; the update sends the unchanged mail switch along with the
                        // new push value.
                        new NotificationSettingUpdateTask(replyMailDelivery.isChecked(),
                                                          Boolean.valueOf(objectValue.toString()), 4,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            replyMailDelivery = (SwitchPreference)findPreference("reply_mail_delivery");
            this.replyMailDelivery
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "reply_mail_notify" + str);
                        // New reply mail value plus the current reply push state.
                        new NotificationSettingUpdateTask(Boolean.valueOf(objectValue.toString()),
                                                          replyPushNotify.isChecked(), 4,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            newPushNotify = (SwitchPreference)findPreference("new_push_notify");
            this.newPushNotify
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "new_push_notify" + str);
                        // Type 6 pair, the same pattern as the reply switches.
                        new NotificationSettingUpdateTask(newMailDelivery.isChecked(),
                                                          Boolean.valueOf(objectValue.toString()), 6,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            newMailDelivery = (SwitchPreference)findPreference("new_mail_delivery");
            this.newMailDelivery
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "new_mail_notify" + str);
                        // New mail value for type 6, sent together with the current push switch
                        // state.
                        new NotificationSettingUpdateTask(Boolean.valueOf(objectValue.toString()),
                                                          newPushNotify.isChecked(), 6,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            mentionsPushNotify = (SwitchPreference)findPreference("mentions_push_notify");
            this.mentionsPushNotify
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        // mentions may not have both push and mail turned off
                        boolean otherMail = mentionsMailDelivery.isChecked();
                        // For example, with mail already off, turning push off gives currentPush
                        // false and otherMail false, so the dialog is shown.
                        boolean currentPush = Boolean.valueOf(objectValue.toString());
                        if (!currentPush && !otherMail)
                        {
                            showCannotTurnOffBothDialog();
                            // Returning false rejects the change, so the push switch stays on and
                            // no request is sent.
                            return false;
                        }
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "mentions_push_notify" + str);
                        new NotificationSettingUpdateTask(mentionsMailDelivery.isChecked(),
                                                          Boolean.valueOf(objectValue.toString()), 8,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            mentionsMailDelivery = (SwitchPreference)findPreference("mentions_mail_delivery");
            this.mentionsMailDelivery
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        // Mirror of the push rule for mentions: mail may go off only while push
                        // stays on. Only the two mentions switches enforce this; the other types
                        // can have both turned off.
                        boolean otherPush = mentionsPushNotify.isChecked();
                        boolean currentMail = Boolean.valueOf(objectValue.toString());
                        if (!currentMail && !otherPush)
                        {
                            showCannotTurnOffBothDialog();
                            // The mail switch stays checked because the change is rejected.
                            return false;
                        }
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "mentions_mail_delivery" + str);
                        new NotificationSettingUpdateTask(Boolean.valueOf(objectValue.toString()),
                                                          mentionsPushNotify.isChecked(), 8,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            reactionPushNotify = (SwitchPreference)findPreference("reaction_push_notify");
            this.reactionPushNotify
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "reaction_push_notify" + str);
                        // Type 9 pair; the update combines the new push value with the current
                        // reaction mail state.
                        new NotificationSettingUpdateTask(reactionMailDelivery.isChecked(),
                                                          Boolean.valueOf(objectValue.toString()), 9,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            reactionMailDelivery = (SwitchPreference)findPreference("reaction_mail_delivery");
            this.reactionMailDelivery
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object objectValue)
                    {
                        String str = objectValue.toString();
                        AppLog.infoTagged(PushSettingsFragment.class, "mentions_mail_delivery" + str);
                        // New reaction mail value plus the current reaction push state.
                        new NotificationSettingUpdateTask(Boolean.valueOf(objectValue.toString()),
                                                          reactionPushNotify.isChecked(), 9,
                                                          PushSettingsFragment.this, getActivity())
                            .execute(new String[]{accountId, authToken});
                        return true;
                    }
                });
            // Called last, so every switch field is set before onResult can use it.
            loadNotificationSettings();
        }

        /**
         * Saves the credentials under the same keys that onCreatePreferences reads when the
         * fragment is recreated.
         */
        @Override
        public void onSaveInstanceState(Bundle paramBundle)
        {
            super.onSaveInstanceState(paramBundle);
            paramBundle.putString("accountId", this.accountId);
            paramBundle.putString("authToken", this.authToken);
        }
    }
}
