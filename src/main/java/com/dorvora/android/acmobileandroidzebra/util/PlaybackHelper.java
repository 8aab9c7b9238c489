/*
 * Gathers the steps around playing or downloading a lecture video. Permission and debug checks
 * return false and show a confirm dialog whose button leads to the matching settings. Other steps
 * fetch the lecture detail with error handling, build a request token, and record a download
 * before telling the download service to start it. Dialog and message work after a fallible step
 * is posted to the supplied Handler. The download path saves a VideoFileDao record first, then
 * starts the services and sends the full name through DownloadServiceConnector's messenger, either
 * at once or when the connection callback fires.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exception.AuthorizationException;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.auth.AccountStore;
import app.auth.PrgDetailFetcher;

public class PlaybackHelper {

    /**
     * メッセージ送信
     *
     * @param key フルネーム
     */
    static void sendMessage(String key) {
        // Within the shown code the key is the LearningParams full name of the video whose
        // download was just recorded.
        sendToService(key);
    }

    /**
     * Android全面表示権限の要求
     *
     * @param activity アクティビティ
     */
    static void requestOverlayPermission(Activity activity){
        openOverlaySettings(activity);
    }

    /**
     * PrgDetailを生成する
     *
     * @param prgDetail PrgDetailオブジェクト
     * @param obj 動画詳細オブジェクト
     * @return PrgDetailオブジェクト
     */
    public static PrgDetail fillPrgDetail(PrgDetail prgDetail, LearningObj obj) {
        // Fills the given prgDetail in place and returns the same instance. The title joins the
        // course and lecture names with one space, and the whole string then goes through
        // StringUtil.stripHtml.
        prgDetail.setLectureId(obj.getObjectName());
        // The remark is the language, a space, then the object code; e.g. "ja" and "C01" give "ja
        // C01" before stripHtml. The lecture id comes from the object name.
        prgDetail.setRemark(StringUtil.stripHtml(
                obj.getLanguage() + " " + obj.getObjectCode()));
        prgDetail.setLocation(obj.getObjectUrl());
        String slidesImgUrl;
        // A non-null, non-empty thumbnail becomes the cover path; otherwise getVersion is used as
        // it stands.
        if (obj.getThumbnail() != null && !"".equals(obj.getThumbnail())) {
            slidesImgUrl = obj.getThumbnail();
        } else {
            slidesImgUrl = obj.getVersion();
        }
        prgDetail.setCoverPath(slidesImgUrl);
        prgDetail.setSummary(obj.getDescription());
        return prgDetail;
    }

    /**
     * サービスに送信する
     *
     * @param key 送信対象値
     */
    private static void sendToService(String key) {
        Message message;
        try {
            // The message uses what = 0 and carries the key in its data bundle under "key". A
            // RemoteException is only logged, so the caller is not told that the send failed.
            message = Message.obtain(null, 0);
            Bundle b = new Bundle();
            b.putString("key", key);
            message.setData(b);
            DownloadServiceConnector.getMessenger().send(message);
        } catch (RemoteException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * 動画受講の時、アラーム権限がアクセスできますか
     *
     * @param activity アクティビティ
     * @return アラーム許可が付与された場合はtrue,アラーム許可が付与されない場合はfalse
     */
    static boolean checkAlarmPermission(final Activity activity) {
        // The result never waits for the user: when the check fails, the dialog is shown and false
        // returns at once. Callers should stop and let the dialog's button open the exact-alarm
        // settings.
        if (canScheduleAlarms(activity)) {
            return true;
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAlarmPermissionClick(activity, dialog, which);
            }
        };
        CampusUtils.showConfirmDialog(activity, "",
                activity.getString(R.string.need_system_alarm_permission),
                onClickListener, null);
        return false;
    }

    /**
     * 動画受講の時、全面表示権限がアクセスできますか
     * @param activity アクティビティ
     * @return 全面表示許可が付与された場合はtrue,全面表示許可が付与されない場合はfalse
     */
    static boolean checkBackgroundPlayable(final Activity activity) {
        // Same pattern as checkAlarmPermission: false returns immediately, and the dialog's button
        // opens this app's overlay-permission screen.
        if (canDrawOverlays(activity)) {
            return true;
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestOverlayPermission(activity);
            }
        };
        CampusUtils.showConfirmDialog(activity, "",
                activity.getString(R.string.can_not_play_in_background),
                onClickListener, null);
        return false;
    }

    /**
     * 開発者モードが付与の場合
     * @param context アプリケーションコンテキスト
     * @return 開発者モードOFFが付与される場合はtrue,開発者モードONが付与されます場合はfalse
     */
    public static boolean checkDebugDisabled(Context context) {
        // Playback is allowed when CampusUtils.isDebuggable says so or when USB debugging is
        // off. Only with adb on and debugging not allowed does it show the dialog leading to
        // developer settings and return false.
        if (CampusUtils.isDebuggable(context) || !DeviceUtils.isAdbEnabled(context)) {
            return true;
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener captures the same context, and openDeveloperSettings adds
                // FLAG_ACTIVITY_NEW_TASK itself, so a non-activity context works here.
                DeviceUtils.openDeveloperSettings(context);
            }
        };
        CampusUtils.showConfirmDialog(context, "",
                context.getString(R.string.can_not_play_in_debug),
                onClickListener, null);
        return false;
    }

    /**
     * リクエスト Token発行する
     *
     * @param context アプリケーションコンテキスト
     * @return リクエスト Token
     */
    public static String buildRequestToken(Context context) {
        // The token is Sha1Util.sha1Hash of the saved account id directly followed by the
        // installation id. It stays null when loading the account throws InvalidAccountException
        // or when any other exception occurs, such as getId on a null account.
        String requestToken = null;
        try {
            String id = AccountStore.loadSavedAccount(context).getId();
            requestToken = Sha1Util
                    .sha1Hash(id + CampusUtils.getInstallationId(context));
        } catch (InvalidAccountException e) {
            AppLog.warnThrowable(e.getMessage(), e);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        return requestToken;
    }

    /**
     * 受講メッセージ処理
     *
     * @param activity Activity
     * @param item 授業詳細情報
     * @return 受講ステータス
     */
    public static String getAttendMessage(Activity activity, LearningItem item) {
        // The string resource lecture_notstillattend is the default. The item's own status message
        // replaces it only when isNotAttendable matches.
        String attendMessage = activity.getString(R.string.lecture_notstillattend);
        if (isNotAttendable(item)) {
            attendMessage = item.getAttendStatusMessage();
        }
        return attendMessage;
    }

    /**
     * 授業詳細情報読み込み
     *
     * @param activity Activity
     * @param progressDialog 読み込み中ポップアップ
     * @param handler Handler
     * @param params 動画パラメータ
     * @param videoSourceProtocol 動画ソースのプロトコル
     * @param sourceName 呼び出し元の名前
     * @return PrgDetail
     */
    public static PrgDetail loadPrgDetail(final Activity activity, final AirCampusLoadingDialogFragment progressDialog ,
                                          Handler handler, LearningParams params,
                                          VideoSourceProtocol videoSourceProtocol, String sourceName) {
        PrgDetail prgDetail = null;
        String errorMessage = "";
        try {
            // The error text is chosen from the protocol before the fetch: HTTP reports
            // streaming_failed and every other protocol reports download_failed. An
            // AuthorizationException later replaces it with authorization_failed.
            if (VideoSourceProtocol.HTTP == videoSourceProtocol) {
                errorMessage = activity.getString(R.string.streaming_failed);
                prgDetail = PrgDetailFetcher.fetchStreamDetail(params, activity);
            } else {
                errorMessage = activity.getString(R.string.download_failed);
                prgDetail = PrgDetailFetcher.fetchDownloadDetail(params, activity, false);
            }
        } catch (ParserConfigurationException e) {
            // Parser, SAX and I/O failures are only logged and leave prgDetail null, which leads
            // to the message branch below.
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (SAXException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (AuthorizationException e) {
            errorMessage = activity.getString(R.string.authorization_failed);
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        // Three outcomes. A detail whose code is not "400" and whose category and code are both
        // empty is returned. One with either field non-empty gets the error dialog and the method
        // returns null. A null detail or code "400" gets the short message.
        if (prgDetail != null && !prgDetail.getResponseCode().equals("400")) {
            // レスポンスコードまたはメッセージがある場合はエラーとして扱う
            if (!prgDetail.getCategory().equals("") || !prgDetail.getResponseCode().equals("")) {
                String errorCode = prgDetail.getResponseCode();
                String errorMessage1 = prgDetail.getCategory();
                String cid = params.getCid();
                // The logged source name is the second literal only when sourceName equals it
                // exactly; null or any other value logs the first literal.
                String sourceNameRes = "AirSearch";
                if (sourceName != null) {
                    sourceNameRes = "AirCampus";
                    if (!sourceName.equals("AirCampus")) {
                        sourceNameRes = "AirSearch";
                    }
                }
                String logMessage = "Response Code=" + errorCode + ",Response Messages=" + errorMessage1;
                AppLog.error(sourceNameRes);
                AppLog.error(logMessage);
                AppLog.error("Account_id:" + params.getAccountId() + " sid:" + params.getSid() + " pid:" + params.getPid() + " lid:" + params.getLid() + " cid:" + params.getCid());
                // errorMessage is reassigned above and so cannot be captured by the anonymous
                // runnable, which makes these final copies necessary.
                final String finalErrorMessage1 = errorMessage;
                final String finalLogMessage = logMessage;
                final String finalCid = cid;
                // The dialog and its course-update click run through the handler, and the null
                // return tells the caller to stop.
                handler.post(new ErrorDialogRunnable(progressDialog,
                        activity, finalCid, finalLogMessage,
                        finalErrorMessage1));
                return null;
            }
        } else {
            AppLog.error("slides no created");
            final String finalErrorMessage = errorMessage;
            // The progress dialog is dismissed before the message so the loading popup does not
            // stay up after a failure.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    CampusUtils.showMessage(activity, finalErrorMessage);
                }
            });
        }
        return prgDetail;
    }

    /**
     * 動画受講可能でない確認
     *
     * @param item 授業詳細情報
     * @return 動画受講可能の場合、false
     */
    private static boolean isNotAttendable(LearningItem item) {
        // Matches by exact equality only the two fixed texts, one Japanese and one English. Any
        // other message, an empty one or a null item gives false.
        return (item != null
                && !StringUtil.isEmpty(item.getAttendStatusMessage())
                && ("まだ受講できません。".equals(item.getAttendStatusMessage())
                || "You can’t attend this lecture.".equals(item.getAttendStatusMessage())));
    }

    /**
     * アラーム権限がアクセスできますか
     *
     * @param context アプリケーションコンテキスト
     * @return アラーム許可が付与された場合はtrue,アラーム許可が付与されない場合はfalse
     */
    public static boolean canScheduleAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before API 31 canScheduleExactAlarms does not exist and exact alarms need no user grant,
        // so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * 全面表示権限がアクセスできますか
     * @param context アプリケーションコンテキスト
     * @return 全面表示許可が付与された場合はtrue,全面表示許可が付与されない場合はfalse
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * アラーム許可設定ポップアップ
     *
     * @param activity アクティビティ
     * @param dialogInterface ダイアログインターフェース
     * @param which 選択
     */
    private static void onAlarmPermissionClick(Activity activity, DialogInterface dialogInterface, int which) {
        requestExactAlarmPermission(activity);
    }

    /**
     * アラーム許可の要求
     *
     * @param activity アクティビティ
     */
    private static void requestExactAlarmPermission(Activity activity) {
        // Below API 31 there is nothing to request. A null activity or a missing AlarmManager also
        // ends the request without opening settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (activity == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            AppLog.error("Failed to reference AlarmManager");
            return;
        }
        // The grant is checked again at click time, so settings open only if it is still missing.
        if (!alarmManager.canScheduleExactAlarms()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            activity.startActivity(intent);
        }
    }

    /**
     * 全面表示許可の要求
     *
     * @param activity アクティビティ
     */
    private static void openOverlaySettings(Activity activity){
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        // The "package:" URI opens the overlay settings on this app's own entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + packageName));
        activity.startActivity(intent);
    }

    /**
     * 動画ダウンロード開始
     *
     * @param context アプリケーションコンテキスト
     * @param learningParams 動画パラメータ
     * @param progressDialog ダウンロード中ポップアップ
     * @param videoFileSize 動画ダウンロードファイルサイズ
     * @param videoDownloadUrl 動画ダウンロードURL
     * @param videoFileName 動画ダウンロードファイル名
     * @param entry ダウンロードステータス
     * @param handler Handler
     * @param videoId 動画ファイルのID
     */
    public static void startDownloadTask(final Context context, LearningParams learningParams, final AirCampusLoadingDialogFragment progressDialog ,
                                         double videoFileSize,
                                         String videoDownloadUrl,
                                         String videoFileName, VideoFileStatus entry,
                                         Handler handler, final String videoId) {
        try {
            // The record is saved with check-hash "true" and with videoId in the argument position
            // where startLectureDownload passes the request token. An IOException is logged and a
            // download_failed message is posted.
            VideoFileDao.saveVideoFile(context, learningParams, videoFileSize, videoDownloadUrl, videoFileName, entry, "true", videoId);
        } catch (IOException e) {
            AppLog.errorTagged(PlaybackHelper.class , e.getMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CampusUtils.showMessage(context, context.getString(R.string.download_failed));
                }
            });
        }
    }

    /**
     * 動画ダウンロード開始
     *
     * @param activity Activity
     * @param learningParams 動画パラメータ
     * @param progressDialog ダウンロード中ポップアップ
     * @param videoFileSize 動画ダウンロードファイルサイズ
     * @param videoDownloadUrl 動画ダウンロードURL
     * @param videoFileName 動画ダウンロードファイル名
     * @param handler Handler
     * @param checkHash ハッシュチェック要否
     * @param requestToken リクエスト Token
     * @param booleanFlg AirSearchへダウンロードを通知する場合はtrue
     */
    public static void startLectureDownload(final LectureDownloadActivity activity, final LearningParams learningParams, final AirCampusLoadingDialogFragment progressDialog ,
                                            double videoFileSize, String videoDownloadUrl, String videoFileName,
                                            Handler handler, final String checkHash, final String requestToken, final boolean booleanFlg) {
        // An existing record for this full name is saved again with status OK; otherwise a new one
        // is saved as ENTRY. If either save fails, the dialog is dismissed, download_failed is
        // posted and the method returns before any service starts.
        if(VideoFileDao.hasVideoFile(activity, learningParams.getFullName())) {
            try {
                VideoFileDao.saveVideoFile(activity, learningParams, videoFileSize, videoDownloadUrl, videoFileName, VideoFileStatus.OK, checkHash, requestToken);
            } catch (IOException e) {
                if(progressDialog != null){
                    progressDialog.dismissAllowingStateLoss();
                }
                AppLog.errorThrowable(e.getMessage(), e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CampusUtils.showMessage(activity, activity.getString(R.string.download_failed));
                    }
                });
                return;
            }
        } else {
            try {
                VideoFileDao.saveVideoFile(activity, learningParams, videoFileSize, videoDownloadUrl, videoFileName, VideoFileStatus.ENTRY, checkHash, requestToken);
            } catch (IOException e) {
                if(progressDialog != null){
                    progressDialog.dismissAllowingStateLoss();
                }
                AppLog.errorThrowable(e.getMessage(), e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CampusUtils.showMessage(activity, activity.getString(R.string.download_failed));
                    }
                });
                return;
            }
        }
        // Runs only after the record was saved: it starts the download services, dismisses the
        // dialog, then sends the full name.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String fullName = learningParams.getFullName();
                activity.startDownloadServices(activity);
                if (progressDialog != null){
                    progressDialog.dismissAllowingStateLoss();
                }
                // With a messenger already available, the full name is sent at once, and
                // booleanFlg adds a local broadcast with the literal download action.
                if (DownloadServiceConnector.getMessenger() != null) {
                    PlaybackHelper.sendMessage(fullName);
                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    if (booleanFlg) {
                        Intent localIntent = new Intent("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(localIntent);
                    }
                } else {
                    // Otherwise a one-shot callback sends the full name when the connection comes
                    // up and then clears itself, so a later connection does not send it again.
                    // Setting it replaces any earlier callback.
                    DownloadServiceConnector.setCallback(new DownloadServiceConnector.ServiceCallback() {
                        @Override
                        public void onConnected() {
                            PlaybackHelper.sendMessage(fullName);
                            DownloadServiceConnector.setCallback(null);
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });
    }

}
