/*
 * Obtains a push token through FcmClientManager and, when a token arrives while SessionPrefs holds
 * an account id, posts it to the device-registration URL with app, account and device-type fields
 * plus a unique key. register only delegates to registerFcm.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.Context;

import org.apache.commons.codec.binary.Hex;
import crypto.Hashing;
import app.net.SessionPrefs;

public class FcmRegistrar {
    public void sendRegistration(final Context appContext, final String accountId, final String token) {
        final PostRequestTask task = new PostRequestTask(CampusUtils.deviceRegisterUrl);
        task.addParam("app_id", "acmobile");
        task.addParam("account_id", accountId);
        task.addParam("device_type", "android");
        task.addParam("device_token", token);

        final String id = InstallationId.getInstallationId(appContext);
        final String uniqueKey;
        // unique_key is the hex form of the digest of the installation id followed by "acmobile";
        // without an installation id an empty key is still sent.
        if (id != null) {
            final String orig = id + "acmobile";
            final byte[] encoded = Hashing.digest(orig);
            uniqueKey = new String(Hex.encodeHex(encoded));
        } else {
            uniqueKey = "";
        }
        task.addParam("unique_key", uniqueKey);
        task.execute();
    }

    public void registerFcm(final Activity activity) {
        if (activity == null) {
            AppLog.error("Error registreFCM. Activity is Null.");
            return;
        }

        final Context appContext = activity.getApplicationContext();
        final FcmClientManager fcmManager = new FcmClientManager(activity, "YOUR_FCM_SENDER_ID");

        fcmManager.register(new FcmClientManager.RegistrationCallback() {
            @Override
            public void onRegistrationResult(String token, boolean isNewRegistration) {
                final String accountId = SessionPrefs.getAccountId(appContext);
                // Nothing is sent when either the account id or the token is empty, so a token
                // delivered before an account id is stored is not registered here.
                if (!StringUtil.isEmpty(accountId) && !StringUtil.isEmpty(token)) {
                    sendRegistration(appContext, accountId, token);
                }
            }
        });
    }

    public void register(final Activity activity) {
        registerFcm(activity);
    }
}
