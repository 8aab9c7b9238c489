package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.net.SessionPrefs;

import java.io.IOException;

/**
 * The sign-in account: its id, password and auth token as callers encrypted them, the account
 * kept aside while another one signs in (plain values), and which account is active.
 */
public class AccountStore {
    /** The default preferences, where logout also blanks "id", "password" and "authToken". */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores the encrypted id, password and auth token of the account that signs in. */
    public static void saveCredentials(Context context, String userId, String password, String authToken) {
        prefs(context).edit()
                .putString("id", userId)
                .putString("password", password)
                .putString("authToken", authToken)
                .apply();
    }

    /**
     * The stored sign-in account, decrypted: id, password, auth token, and the uuid as
     * description. Throws when a stored value can't be decrypted.
     */
    public static NamedLink loadSavedAccount(Context context) throws InvalidAccountException {
        SharedPreferences prefs = prefs(context);
        NamedLink account = new NamedLink();
        account.setId(decrypted(prefs.getString("id", "")));
        account.setPassword(decrypted(prefs.getString("password", "")));
        account.setAuthToken(decrypted(prefs.getString("authToken", "")));
        account.setDescription(prefs.getString("uuid", ""));
        return account;
    }

    /**
     * The signed-in account with its auth token checked with the server (renewed when needed):
     * id and password as stored, the account id as name, the checked auth token, the session uuid
     * as description.
     */
    public static NamedLink getAccount(Context context) throws InvalidAccountException, IOException {
        AccountCredentials creds = AuthTokenManager.loadAuthToken(context);
        NamedLink account = loadSavedAccount(context);
        account.setName(creds.getAccountId());
        account.setAuthToken(creds.getAuthToken());
        account.setDescription(SessionPrefs.getUuid(context));
        return account;
    }

    private static String decrypted(String value) throws InvalidAccountException {
        if (StringUtil.isEmpty(value)) return "";
        String plain = AccountEditTextPreference.decrypt(value);
        if (plain == null) throw new InvalidAccountException(1004, "The stored account can't be read.");
        return plain;
    }

    /** Saves the signed-in account's id and password (plain) with its session uuid. */
    public static void saveSession(Context context, String userId, String password, String uuid) {
        prefs(context).edit()
                .putString("id", AccountEditTextPreference.encrypt(userId))
                .putString("password", AccountEditTextPreference.encrypt(password))
                .putString("uuid", uuid)
                .apply();
    }

    /** The account kept aside by {@link #clearSavedCredentials}, as it was stored. */
    public static NamedLink loadRemoteAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        NamedLink account = new NamedLink();
        account.setId(prefs.getString("keptUserId", ""));
        account.setPassword(prefs.getString("keptPassword", ""));
        account.setDescription(prefs.getString("keptDescription", ""));
        account.setAuthToken(prefs.getString("keptAuthToken", ""));
        return account;
    }

    /** Keeps an account aside (or, with empty values, forgets the one kept). */
    public static void clearSavedCredentials(Context context, String userId, String password,
            String description, String authToken) {
        prefs(context).edit()
                .putString("keptUserId", userId)
                .putString("keptPassword", password)
                .putString("keptDescription", description)
                .putString("keptAuthToken", authToken)
                .apply();
    }

    public static void setActiveAccount(String userId, Context context) {
        prefs(context).edit().putString("activeUserId", userId).apply();
    }

    public static String loadActiveAccountId(Context context) {
        return prefs(context).getString("activeUserId", "");
    }

    /**
     * After a token check or renewal, stores the session's auth token with the active account,
     * both here and in its account row, so the next start restores the current token.
     */
    public static void syncAccount(Context context) {
        String userId = SessionPrefs.getAccountId(context);
        String authToken = SessionPrefs.getAuthToken(context);
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(authToken)
                || !userId.equals(loadActiveAccountId(context))) return;
        String encryptedToken = AccountEditTextPreference.encrypt(authToken);
        prefs(context).edit().putString("authToken", encryptedToken).apply();
        LocalizedItem account = AccountRepository.findAccount(context, AccountEditTextPreference.encrypt(userId));
        if (account != null && account.getId() != null) {
            account.setThumbnailUrl(encryptedToken);
            account.setName(SessionPrefs.getUuid(context));
            AccountRepository.updateAccount(context, account);
        }
    }
}
