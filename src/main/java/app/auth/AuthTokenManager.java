/*
 * Obtains an auth token for the saved account, either by reusing the one kept in SessionPrefs or
 * by running a two-step challenge login. loadAuthToken asks the server through checkAuthToken
 * whether the stored token is still good. getAuthTokenSafe and getAuthTokenWithCallback decide
 * only from the stored creation date and the network state. Each fresh login calls start-auth for
 * a realm and nonce, then execute-auth with a hashed response. It then writes the new token, user
 * id, uuid, names and creation date back to SessionPrefs, so later calls see the renewed token.
 * The two login variants differ only in how an execute-auth failure is reported.
 */
package app.auth;

import android.content.Context;
import android.os.Build;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.Date;

import lombok.SneakyThrows;
import app.net.SessionPrefs;
import crypto.Hashing;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenManager {
	/**
	 * loginWithCallback calls this only when the execute-auth step fails; start-auth failures are
	 * still thrown as InvalidAccountException.
	 */
	public interface LoginCallback {
		public void onFailure();
	}

	/**
	 * When offline, returns the stored id and token unchecked. When online, checkAuthToken
	 * decides: a success reply keeps the token unless the creation date says it is nearly expired,
	 * and then a new login runs. A failed reply, a JSON error, or any RPC error other than code
	 * -11 also triggers a login. Code -11 is logged and rethrown as InvalidAccountException with
	 * that code.
	 */
	static AccountCredentials loadAuthToken(Context context)
			throws InvalidAccountException, IOException {
		String accountId = SessionPrefs.getAccountId(context);
		String authToken = SessionPrefs.getAuthToken(context);
		AccountCredentials creds = new AccountCredentials();

		// The offline check comes first, so no network call is attempted without a connection.
		if (NetworkStatus.isOffline(context, false)) {
			creds.setUserId(accountId);
			creds.setAuthToken(authToken);
			return creds;
		}

		// The true default means an unreadable creation date forces a renewal even when the server
		// still accepts the token.
		boolean isNearlyExpired = true;
		Date created = null;
		try {
			created = SessionPrefs.getCreatedDate(context);
			isNearlyExpired = SessionPrefs.isExpiredAfterFourDays(created);
		} catch (ParseException pe) {
			// 作成日時が読めなければ期限切れ間近として扱う
		}

		try {
			JSONObject result = checkAuthToken(context, accountId, authToken);
			if (result.getBoolean("success")) { // not Expired
				if (isNearlyExpired) {  // next time, it will be Expired
					AppLog.debug("Nearly Expired -> "+ isNearlyExpired + ":created->" + created);
					creds = login(context);
				} else {
					creds.setUserId(accountId);
					creds.setAuthToken(authToken);
				}
			} else {
				creds = login(context);
			}
		} catch (JsonRpcException e) {
			// Only code -11 ends here without a retry; every other JsonRpcException falls through
			// to a fresh login below.
			if (e.code == -11) {
				String errMsg = JsonRpcClient.checkAuthMethod + " httpStatus=" + e.subCode + ", code=" + e.code + " " + e.getMessage();
				AppLog.errorThrowable(errMsg, e);
				creds.setUserId(accountId);
				creds.setAuthToken(authToken);
				throw new InvalidAccountException(e.code, errMsg, e);
			}
			AppLog.debugThrowable(JsonRpcClient.checkAuthMethod + " httpStatus=" + e.subCode + ", code=" + e.code + " " + e.getMessage(), e);
			creds = login(context);
			AppLog.debug("renew authToken");
		} catch (JSONException e) {
			AppLog.debugThrowable(JsonRpcClient.checkAuthMethod + " " + e.getMessage(), e);
			creds = login(context);
			AppLog.debug("renew authToken");
		}

		return creds;
	}

	/**
	 * IOException and InvalidAccountException reach the caller. This method never asks the server
	 * about the token. It decides from the creation date alone.
	 */
	@SneakyThrows
	public static AccountCredentials getAuthTokenSafe(Context context)
			throws InvalidAccountException, IOException {
		String accountId = SessionPrefs.getAccountId(context);
		String authToken = SessionPrefs.getAuthToken(context);
		AccountCredentials creds = new AccountCredentials();

		// An empty stored id or token means there is no session, so login runs straight away with
		// no date checks.
		if ("".equals(accountId) || "".equals(authToken)) {
			// もうログインできていないので再度ログイン
			return login(context);
		}

		// If the date cannot be parsed, the token counts as nearly expired but not already
		// expired, so an offline caller still gets the stored token.
		boolean isNearlyExpired = true;
		boolean isAlreadyExpired = false;
		Date created = null;
		try {
			created = SessionPrefs.getCreatedDate(context);
			isNearlyExpired = SessionPrefs.isExpiredAfterFourDays(created);
			isAlreadyExpired = SessionPrefs.isExpiredAfterWeek(created);
			AppLog.debug("Nearly Expired -> "+ isNearlyExpired + ":created->" + created);
			AppLog.debug("Already Expired -> "+ isAlreadyExpired + ":created->" + created);
		} catch(SocketTimeoutException se) {
            // IO failures from reading the date are rethrown unchanged; only ParseException is
            // absorbed.
            throw se;
        } catch (ConnectTimeoutException ce) {
            throw ce;
        } catch (IOException ioe) {
        	throw ioe;
        } catch (ParseException pe) {
        	isNearlyExpired = true;
        	AppLog.debugThrowable("Nearly Expired -> true" + "\n" + pe.getMessage(), pe);
        }

		// Already expired and offline throws IOException; already expired and online logs in.
		// Nearly expired logs in only when online and otherwise keeps the stored token. Anything
		// else keeps the stored token unchanged.
		if (isAlreadyExpired) {
			if (NetworkStatus.isOffline(context, false)) {
				throw new IOException("Could not make an auth token. Network is weak.");
			} else {
				// authTokenが有効期限切れなのでアウト
				creds = login(context);
			}
		} else if (isNearlyExpired) {  // next time, it will be Expired
			// オンラインのときにだけアクセスしよう
			if (NetworkStatus.isOnline(context, false)) {
				creds = login(context);
			} else {
				creds.setUserId(accountId);
				creds.setAuthToken(authToken);
			}
		} else {
			creds.setUserId(accountId);
			creds.setAuthToken(authToken);
		}

		return creds;
	}

	/**
	 * Follows the same decisions as getAuthTokenSafe but logs in through loginWithCallback. An
	 * execute-auth failure therefore reaches the callback and returns credentials without a fresh
	 * token instead of throwing.
	 */
	@SneakyThrows
	public static AccountCredentials getAuthTokenWithCallback(Context context, LoginCallback callback)
			throws InvalidAccountException, IOException {
		String accountId = SessionPrefs.getAccountId(context);
		String authToken = SessionPrefs.getAuthToken(context);
		AccountCredentials creds = new AccountCredentials();

		if ("".equals(accountId) || "".equals(authToken)) {
			// もうログインできていないので再度ログイン
			return login(context);
		}

		boolean isNearlyExpired = true;
		boolean isAlreadyExpired = false;
		Date created = null;
		try {
			created = SessionPrefs.getCreatedDate(context);
			isNearlyExpired = SessionPrefs.isExpiredAfterFourDays(created);
			isAlreadyExpired = SessionPrefs.isExpiredAfterWeek(created);
			AppLog.debug("Nearly Expired -> "+ isNearlyExpired + ":created->" + created);
			AppLog.debug("Already Expired -> "+ isAlreadyExpired + ":created->" + created);
		} catch(SocketTimeoutException se) {
			throw se;
		} catch (ConnectTimeoutException ce) {
			throw ce;
		} catch (IOException ioe) {
			throw ioe;
		} catch (ParseException pe) {
			isNearlyExpired = true;
			AppLog.debugThrowable("Nearly Expired -> true" + "\n" + pe.getMessage(), pe);
		}

		if (isAlreadyExpired) {
			if (NetworkStatus.isOffline(context, false)) {
				throw new IOException("Could not make an auth token. Network is weak.");
			} else {
				// authTokenが有効期限切れなのでアウト
				creds = loginWithCallback(context, callback);
			}
		} else if (isNearlyExpired) {  // next time, it will be Expired
			// オンラインのときにだけアクセスしよう
			if (NetworkStatus.isOnline(context, false)) {
				creds = loginWithCallback(context, callback);
			} else {
				creds.setUserId(accountId);
				creds.setAuthToken(authToken);
			}
		} else {
			creds.setUserId(accountId);
			creds.setAuthToken(authToken);
		}

		return creds;
	}

	/**
	 * start-auth で startAuthMethod の値を取得してハッシュ化して元にauth を発行する
	 */
	private static AccountCredentials login(Context context)
			throws InvalidAccountException, IOException {
        AccountCredentials creds = new AccountCredentials();
        NamedLink loginAccount = AccountStore.loadSavedAccount(context);
        // With no saved account or an empty id, both server calls are skipped and an
        // AccountCredentials with neither field set is returned.
        if (loginAccount != null) {
            if (loginAccount.getId() != null && !loginAccount.getId().equals("")) {
            	String realm, nonce;

            	try {
                    JSONObject params = new JSONObject();
                    params.put("userId", loginAccount.getId());
                    JSONObject result =
                            JsonRpcClient.postJsonRpc(context, JsonRpcClient.startAuthMethod, params);
                    realm = result.getString("realm");
                    nonce = result.getString("nonce");
                } catch (JSONException e) {
                	// A JSON failure in either step is wrapped with code 1004; an RPC failure
                	// keeps the server's code and includes the HTTP status from subCode in the
                	// message.
                	throw new InvalidAccountException(1004,
                    		JsonRpcClient.executeAuthMethod + ":" + e.getMessage(), e);
                } catch (JsonRpcException e) {
                	throw new InvalidAccountException(e.code,
                    		JsonRpcClient.startAuthMethod + ":e.httpStatus" + e.subCode + ", " + e.getMessage(), e);
                }

                try {	// execute-auth
                	// The response is hash(hash(realm:password):nonce), so the password itself is
                	// never sent. Realm and nonce must come from the same start-auth reply.
                	String hashed1 = Hashing.hash(realm + ":" + loginAccount.getPassword());
                    String passwd = Hashing.hash(hashed1 + ":" + nonce);

                    JSONObject params = new JSONObject();
                    params.put("loginId", loginAccount.getId());
                    params.put("nonce", nonce);
                    params.put("realm", realm);
                    params.put("response", passwd);
                    // The user-agent string from buildUserAgent is sent along with the login
                    // request.
                    params.put("ua", buildUserAgent(context));

                    JSONObject result =
                            JsonRpcClient.postJsonRpc(context, JsonRpcClient.executeAuthMethod, params);
                    creds.setAuthToken(result.getString("authToken"));
                    creds.setUserId(result.getString("userId"));
                    // The account id and token are saved before the remaining keys are read. If
                    // uuid or a name is missing, the JSONException leaves these two already stored
                    // while the later fields keep their old values.
                    SessionPrefs.setAccountId(context, result.getString("userId"));
                    SessionPrefs.setAuthToken(context, result.getString("authToken"));

                    SessionPrefs.setUuid(context, result.getString("uuid"));
                    // Setting the creation date to now restarts the age checks used by
                    // getAuthTokenSafe and loadAuthToken.
                    SessionPrefs.setCreatedDate(context, new Date());
                    SessionPrefs.setUserNameEn(context, result.getString("userName_en"));
                    SessionPrefs.setUserNameJa(context, result.getString("userName_ja"));
                } catch (JsonRpcException e) {
                	throw new InvalidAccountException(e.code,
                    		JsonRpcClient.executeAuthMethod + ":e.httpStatus" + e.subCode + ", " + e.getMessage(), e);
                } catch (JSONException e) {
                	throw new InvalidAccountException(1004,
                    		JsonRpcClient.executeAuthMethod + ":" + e.getMessage(), e);
                }
            }
        }
        return creds;
	}

	/**
	 * start-auth で startAuthMethod の値を取得してハッシュ化して元にauth を発行する
	 * execute-auth に失敗したときは callback に通知する
	 */
	private static AccountCredentials loginWithCallback(Context context, LoginCallback callback)
			throws InvalidAccountException, IOException {
		AccountCredentials creds = new AccountCredentials();
		NamedLink loginAccount = AccountStore.loadSavedAccount(context);
		if (loginAccount != null) {
			if (loginAccount.getId() != null && !loginAccount.getId().equals("")) {
				String realm, nonce;

				try {
					JSONObject params = new JSONObject();
					params.put("userId", loginAccount.getId());
					JSONObject result =
							JsonRpcClient.postJsonRpc(context, JsonRpcClient.startAuthMethod, params);
					realm = result.getString("realm");
					nonce = result.getString("nonce");
				} catch (JSONException e) {
					throw new InvalidAccountException(1004,
							JsonRpcClient.executeAuthMethod + ":" + e.getMessage(), e);
				} catch (JsonRpcException e) {
					throw new InvalidAccountException(e.code,
							JsonRpcClient.startAuthMethod + ":e.httpStatus" + e.subCode + ", " + e.getMessage(), e);
				}

				try {	// execute-auth
					String hashed1 = Hashing.hash(realm + ":" + loginAccount.getPassword());
					String passwd = Hashing.hash(hashed1 + ":" + nonce);

					JSONObject params = new JSONObject();
					params.put("loginId", loginAccount.getId());
					params.put("nonce", nonce);
					params.put("realm", realm);
					params.put("response", passwd);
					params.put("ua", buildUserAgent(context));

					JSONObject result =
							JsonRpcClient.postJsonRpc(context, JsonRpcClient.executeAuthMethod, params);
					creds.setAuthToken(result.getString("authToken"));
					creds.setUserId(result.getString("userId"));
					SessionPrefs.setAccountId(context, result.getString("userId"));
					SessionPrefs.setAuthToken(context, result.getString("authToken"));

					SessionPrefs.setUuid(context, result.getString("uuid"));
					SessionPrefs.setCreatedDate(context, new Date());
					SessionPrefs.setUserNameEn(context, result.getString("userName_en"));
					SessionPrefs.setUserNameJa(context, result.getString("userName_ja"));
				} catch (JsonRpcException e) {
					// This failure is logged and reported rather than thrown. The method then
					// returns creds, which are empty or hold only the fields set before the
					// failing line.
					AppLog.error(JsonRpcClient.executeAuthMethod + ":e.httpStatus" + e.subCode + ", " + e.getMessage());
					if (callback != null) {
						callback.onFailure();
					}
				} catch (JSONException e) {
					AppLog.error(JsonRpcClient.executeAuthMethod + ":" + e.getMessage());
					if (callback != null) {
						callback.onFailure();
					}
				}
			}
		}
		return creds;
	}

	/**
	 * Builds a browser-style string from VM name and version, OS, Android release, device and
	 * build id, app name, version name and code, brand, model, screen pixel size, diagonal inches
	 * and network operator. Each call also logs the result at info level.
	 */
	private static String buildUserAgent(Context context) {
		String ua = new StringBuffer()
				.append(System.getProperty("java.vm.name")).append("/")
				.append(System.getProperty("java.vm.version")).append(" (")
				.append(System.getProperty("os.name")).append("; U; Android ")
				.append(Build.VERSION.RELEASE).append("; ")
				.append(Build.DEVICE).append(" Build/")
				.append(Build.ID).append("; ")
				.append(context.getString(R.string.app_name)).append(" ")
		.append(CampusUtils.getAppVersionName()).append(";　")
		.append(CampusUtils.getAppVersionCode()).append(";　")
		.append(Build.BRAND).append(";　")
		.append(Build.MODEL).append(";　")
		.append(context.getResources().getDisplayMetrics().widthPixels).append(";　")
		.append(context.getResources().getDisplayMetrics().heightPixels).append(";　")
		.append(DeviceUtils.getScreenDiagonalInches(context)).append(";　")
		.append(CampusUtils.getNetworkOperator(context))
		.append(")").toString();

		AppLog.info("UA=" + ua);
		return ua;
	}

	/**
	 * Check auth token
	 *
	 * @param context Context of activity
	 */
	private static JSONObject
			checkAuthToken(Context context, String accountId, String authToken)
				throws JsonRpcException, IOException, JSONException
	{
        JSONObject params = new JSONObject();
        // The check-auth call uses the short parameter keys "u" and "a" rather than the names used
        // by start-auth and execute-auth.
        params.put("u", accountId);
        params.put("a", authToken);
        JSONObject result = JsonRpcClient.postJsonRpc(context,
                JsonRpcClient.checkAuthMethod, params);

        // A null reply is turned into an IOException, so callers never call getBoolean on null.
        if (result == null) {
            throw new IOException(
                    "The result is null. Method " +
                    JsonRpcClient.checkAuthMethod + " failed.");
        }

        AppLog.verboseTagged(AuthTokenManager.class, result.toString());

        return result;
	}
}
