/*
 * Posts to the server, in one pass on the IntentService worker thread, every message that
 * MessageDbUtil lists as unsent, then reports the outcome to a ResultReceiver. Each message gets
 * the account and auth token from the "u" and "a" extras and its stored attachments. A sent
 * message and its attachments are deleted, while a failed one is saved with an error status. The
 * static running flag lets other code check through isRunning whether a pass is under way.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;
import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

import app.auth.MessageService;

import java.util.List;

/**
 * メッセージ投稿サービス.
 */
public class MessageAllPostService extends IntentService {
    /**
     * volatile, so isRunning sees values written on the worker thread; it is written only in
     * onHandleIntent and onLowMemory.
     */
    private static volatile boolean running = false;

    /**
     * コンストラクタ.
     */
    public MessageAllPostService() {
        super("MessagePostService");
        // With redelivery, if the process dies before onHandleIntent returns, the system restarts
        // the service with the same Intent, and the pass runs again over messages still in the
        // database.
        setIntentRedelivery(true);
    }

    /**
     * メソッド名:isRunning
     * 処理概要:システム起動中フラグ判定処理
     *
     * @return boolean running: 起動フラグ.
     */
    public static synchronized boolean isRunning() {
        return running;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.debugTagged(MessageAllPostService.class, "onHandleIntent:start");

        running = true;

        if (intent == null) {
            // Intent が null の場合、Intent から受け取るパラメータがない
            AppLog.errorTagged(MessageAllPostService.class, "Intent is null. Stop MessageAllPostService.onHandleIntent()");
            return;
        }

        // 送信に成功したメッセージ数
        int sentCount = 0;
        String account;
        // A missing account becomes "" and a missing token keeps its initial ""; posting goes
        // ahead in both cases.
        String authToken = "";

        if (intent.getStringExtra("u") != null) {
            account = intent.getStringExtra("u");
        } else {
            account = "";
            AppLog.errorTagged(MessageAllPostService.class, "account is null");
        }

        if (intent.getStringExtra("a") != null) {
            authToken = intent.getStringExtra("a");
        } else {
            AppLog.errorTagged(MessageAllPostService.class, "authToken is null");
        }

        // 未送信のメッセージ一覧を取得
        List<PostMsgItem> msgList = MessageDbUtil.getUnsentMessages(getApplicationContext());

        for (PostMsgItem item : msgList) {
            item.setAccountId(account);
            item.setAuthToken(authToken);

            String sid = item.getSid();

            // 添付ファイル一覧を取得
            List<AttachFileItem> atatchFiles = AttachmentDao.queryAttachments(getApplication(), sid);
            // A null attachment list skips the message without saving or deleting it, so it stays
            // unsent for a later pass.
            if (atatchFiles == null) {
                AppLog.errorTagged(MessageAllPostService.class, "atatchFiles is null.\r\n" + item.toString());
                // 添付ファイルが取得できない場合、他に処理すべきメッセージがあるかも知れない
                continue;
            }
            // メッセージに添付ファイル一覧を設定
            item.setAttachments(atatchFiles);

            // メッセージを送信
            try {
                MessageService.postMessage(getApplicationContext(), item);
            } catch (JsonRpcException e) {
                // サーバからエラーが返された場合
                item.setErrorStatus(e.code);
                item.setErrorMessage(e.getMessage());
                // The server fault code and message are stored on the item and saved before the
                // delete check.
                AppLog.errorTaggedThrowable(
                        MessageAllPostService.class,
                        "httpStatus = " + e.subCode + ", faultCode=" + e.code + ", faultMessage=" + e.getMessage() + "\r\n"
                                + item.toString(),
                        e);
                // エラー内容を保存
                MessageDbUtil.saveMessage(getApplication(), item);
                // サーバでエラーとなったメッセージを削除(やむをえない場合)
                if (e.code == MessageDbUtil.ERROR_SERVER.intValue() || e.code == MessageDbUtil.ERROR_NETWORK.intValue()) {
                    // Server-class and network-class fault codes delete the message after its
                    // error was saved; other fault codes keep it stored with that status.
                    MessageDbUtil.deleteMessage(getApplication(), sid);
                }
                continue;
            } catch (Exception e) {
                // サーバ以外からエラーの場合は「キャンセル」ステータスを設定
                item.setErrorStatus(MessageDbUtil.ERROR_CANCELLED);
                // Any other exception marks the message ERROR_CANCELLED and keeps it stored.
                item.setErrorMessage(e.getMessage());
                AppLog.errorTaggedThrowable(MessageAllPostService.class, e.getMessage() + "\r\n"
                        + item.toString(), e);
                // エラー内容を保存
                MessageDbUtil.saveMessage(getApplication(), item);
                continue;
            }

            // Counted only after postMessage returns normally. Attachments are then deleted only
            // when the list is non-empty, and the message row last.
            sentCount++;

            // 添付ファイルが存在する場合
            if (item.getAttachments().size() > 0) {
                // 添付ファイルを削除
                AttachmentDao.deleteAttachments(getApplicationContext(), sid);
            }

            // メッセージをDBから削除
            MessageDbUtil.deleteMessage(getApplicationContext(), sid);
        }

        // Without a receiver in the extras, nothing is reported.
        if (intent.getParcelableExtra("receiver") == null) {
            AppLog.errorTagged(MessageAllPostService.class, "intent.getParcelableExtra(INTENT_KEY_RECEIVER) is null");
            running = false;
            return;
        } else if (sentCount > 0 && sentCount == msgList.size()) {
            String msg = getString(R.string.backgroud_saving_draft);

            ResultReceiver rec = intent.getParcelableExtra("receiver");
            Bundle bundle = new Bundle();
            bundle.putString("resultValue", msg);
            if (rec != null) {
                rec.send(Activity.RESULT_OK, bundle);
            } else {
                AppLog.errorTagged(MessageAllPostService.class, "rec is null");
            }
        } else {
            ResultReceiver rec = intent.getParcelableExtra("receiver");
            Bundle bundle = new Bundle();

            if (rec != null) {
                rec.send(Activity.RESULT_CANCELED, bundle);
            } else {
                AppLog.errorTagged(MessageAllPostService.class, "rec is null");
            }
        }

        running = false;

        AppLog.debugTagged(MessageAllPostService.class, "onHandleIntent:end");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Clears the flag without stopping a pass that may still be running on the worker thread.
        AppLog.error("onLowMemory...");
        //アプリ起動状態に初期化する
        running = false;
    }
}
