/*
 * Downloads queued lecture videos on a JobIntentService worker and reports progress to registered
 * clients and broadcasts. onHandleWork walks every stored entry whose status is ENTRY. For each
 * one it probes the URL and checks storage, then runs the movie, document, service and subtitle
 * downloads through DownloadManager2. After that it writes the final status and notification.
 * Status and key messages are sent through the service's own Messenger to DownloadHandler. The
 * handler keeps a map from download key to client Messenger: codes 0 and 1 add and remove entries,
 * and codes 2 to 4 forward status or progress to the client for that key, with a matching
 * broadcast.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import static com.dorvora.android.acmobileandroidzebra.util.AppLog.debug;
import static com.dorvora.android.acmobileandroidzebra.util.AppLog.error;
import static com.dorvora.android.acmobileandroidzebra.util.AppLog.errorTagged;
import static com.dorvora.android.acmobileandroidzebra.util.AppLog.errorThrowable;
import static com.dorvora.android.acmobileandroidzebra.util.AppLog.verbose;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.exception.DownloadCancelException;
import com.dorvora.android.acmobileandroidzebra.exception.DownloadTerminateException;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.message.UpdateFileManagerRowMsg;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.DownloadKeys;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.NotifyUtil;
import com.dorvora.android.acmobileandroidzebra.util.StorageStatus;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.auth.LearningParamsKeyParser;

public class VideoDownloadJobService extends JobIntentService {

    /**
     * One intent is reused by every sendFileStatus call, so any extra set on it stays on later
     * broadcasts until it is removed.
     */
    private Intent broadcastIntent = new Intent(DownloadKeys.downloadVideoKey);
    /**
     * Created during field initialization, so the handler uses the looper of the thread that
     * constructs the service, not the download worker thread.
     */
    private DownloadHandler handler = new DownloadHandler(this, this);
    /**
     * Every message sent from this class and the messenger handed to DownloadManager2 end up in
     * DownloadHandler.handleMessage.
     */
    private Messenger messenger = new Messenger(handler);
    /**
     * Maps a download key to the client Messenger that registered for it; at most one client per
     * key, since a later registration replaces the earlier one.
     */
    private Map<String, Messenger> messengers = new HashMap<>();
    private NotificationManager notificationManager;
    /**
     * Replaced for each entry in onHandleWork; the content length read from it sizes the later
     * download calls for that entry.
     */
    private StorageStatus storageStatus;
    private io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    public static Boolean flag = false;

    /**
     * Holds the service through a WeakReference, and each method returns early once the service
     * has been collected, so queued messages alone do not keep it reachable.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<VideoDownloadJobService> serviceRef;
        private Context context;

        private DownloadHandler(VideoDownloadJobService service, Context context) {
            serviceRef = new WeakReference<>(service);
            this.context = context;
        }

        private void sendProgress(int what, Message message) {
            VideoDownloadJobService service = serviceRef.get();
            if(service == null) {
                return;
            }

            // The reply bundle carries only the key; percent and size go in arg1 and arg2.
            String key = message.getData().getString("key");
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            Message msg = Message.obtain(null, what);
            // The percent comes from the stored row, not from the incoming message, so it reflects
            // the last value DownloadManager2 wrote.
            int percent = VideoFileDao.getDownloadPercentByKey(service, key);
            LearningParams params = LearningParamsKeyParser.parse(key);
            String moviePath = params.getVideoFileName();
            // arg2 is the cached size of the video file whose name is derived by parsing the key.
            int moviePathSize = DownloadManager2.getCachedSize(service.getApplicationContext(), moviePath);
            msg.arg1 = percent;
            msg.arg2 = moviePathSize;
            msg.setData(bundle);
            sendToClient(key, msg);
        }

        private void sendToClient(String key, Message message) {
            Intent bcIntent = new Intent(DownloadKeys.downloadVideoKey);
            final VideoDownloadJobService service = serviceRef.get();
            if(service == null) {
                return;
            }

            // The map is read through a raw type, so the value is cast back to Messenger.
            Messenger client = (Messenger) getMessengers(service).get(key);
            if (client != null) {
                try {
                    client.send(message);
                    // A broadcast goes out only after the client send succeeds, so keys without a
                    // registered client get no broadcast from this path.
                    bcIntent.putExtra("ABC", message);
                    bcIntent.putExtra(DownloadKeys.downloadKey, key);
                    context.sendBroadcast(bcIntent);
                } catch (RemoteException e) {
                    // A failed send means the client's process or handler is gone; dropping it
                    // makes later sends for this key hit the null branch.
                    getMessengers(service).remove(key);
                }
            } else {
                verbose("Messenger is null.");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoDownloadJobService service = serviceRef.get();
            if(service == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // Code 0 registers replyTo as the client for the key in the data bundle.
                    getMessengers(service).put(msg.getData().getString("key"), msg.replyTo);
                    break;
                case 1:
                    getMessengers(service).remove(msg.getData().getString("key"));
                    break;
                case 2:
                    // Code 2 carries an UpdateFileManagerRowMsg from sendFileStatus; its key picks
                    // the client, and the whole bundle is forwarded unchanged as a code 1 message.
                    UpdateFileManagerRowMsg obj = (UpdateFileManagerRowMsg) msg.getData().getSerializable("key");
                    String key = obj.getKey();
                    Message message = Message.obtain(null, 1);
                    message.setData(msg.getData());
                    sendToClient(key, message);
                    break;
                case 3:
                    // Code 3 becomes a progress message with code 2 and code 4 one with code 3;
                    // both are built by sendProgress.
                    sendProgress(2, msg);
                    break;
                case 4:
                    sendProgress(3, msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Static accessor that lets the nested static handler reach the service's map through the
     * weakly held instance.
     */
    static Map getMessengers(VideoDownloadJobService service) {
        return service.messengers;
    }

    /**
     * The messenger is local, so this only enqueues the message on DownloadHandler; a
     * RemoteException is logged and the message is dropped.
     */
    private void sendMessage(Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            errorThrowable(e.getMessage(), e);
        }
    }

    //予約のキーのみを送ります
    private void sendKeyMessage(String key) {
        // Code 1 reaches handleMessage's removal case, so this unregisters the client for the key
        // after its final status was queued ahead of it.
        Message message = Message.obtain(null, 1);
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        message.setData(bundle);
        sendMessage(message);
    }

    //進捗表示のmessage情報を送ります
    private void sendFileStatus(String fileName, VideoFileStatus status, int progress, double max, double progressMB) {
        // Code 2 routes to the handler case that forwards this status to the key's client.
        Message message = Message.obtain(null, 2);
        UpdateFileManagerRowMsg updateFileManagerRowMsg = new UpdateFileManagerRowMsg(fileName, status, progress, max, progressMB);
        Bundle bundle = new Bundle();
        try {
            bundle.putSerializable("key", updateFileManagerRowMsg);
        } catch (Exception e) {
            errorTagged(VideoDownloadJobService.class, e.getMessage());
        }
        message.setData(bundle);
        sendMessage(message);
        // The key is always set, while the completed flag is set only at progress 100 and
        // otherwise removed, so a reused intent never carries a stale completion.
        broadcastIntent.putExtra(DownloadKeys.downloadKey, fileName);
        if(progress == 100) {
            broadcastIntent.putExtra(DownloadKeys.completedDownloadKey, true);
        } else {
            broadcastIntent.removeExtra(DownloadKeys.completedDownloadKey);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * 映像ファイルのダウンロードします
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // JobIntentService runs this on a background worker, so the blocking downloads here do not
        // run on the main thread.
        debug("Current Thread2: " + Thread.currentThread().getName());
        // The status map is read once per run; entries added while the loop runs are not visited
        // until the next onHandleWork.
        final Map<String, VideoFileStatus> map = VideoFileDao.getEntryStatusMap(this);
        final Set<String> keys = map.keySet();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (String key : keys) {
            VideoFileStatus statusValue = map.get(key);
            // Only ENTRY rows are processed; rows already LOADING, OK or NG are skipped.
            if (statusValue != VideoFileStatus.ENTRY) {
                continue;
            }
            // Announces the entry with progress 0 and zero sizes before any network work.
            sendFileStatus(key, statusValue, 0, 0, 0);
            int notifierId;
            final ContentValues values = VideoFileDao.queryVideoValues(this, key);
            // A row without notify_id is skipped here and keeps its ENTRY status.
            if (values == null || !values.containsKey("notify_id"))
                continue;
            notifierId = values.getAsInteger("notify_id");
            // Minus one marks that no notification id is assigned. The new one is day-of-year,
            // hour, minute and second, so day 45 at 13:07:09 gives 45130709. It is stored so later
            // runs reuse it.
            if (notifierId == -1) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("DDHHmmss");
                notifierId = Integer.parseInt(simpleDateFormat.format(new Date()));
                VideoFileDao.updateNotifyId(this, key, notifierId);
            }
            NotifyUtil notifyUtil = new NotifyUtil(this, notificationManager, notifierId, getString(R.string.download_lecture), android.R.drawable.stat_sys_download, VideoDownloadJobService.class.getName());
            LearningParams params = LearningParamsKeyParser.parse(key);
            // A null or empty url_token leads to the FileNotFoundException below, which marks the
            // row NG.
            String Url = values.getAsString("url_token");
            debug("DOWNLOAD URL >> " + Url);
            try {
                storageStatus = StorageStatus.getDataStorage(); // data領域
                // 現在のストレージ状態を取得します
                if (Url != null && !Url.equals("")) {
                    // The URL is probed before the space check, so the response code and content
                    // length used later are known.
                    storageStatus.probeUrl(Url, this);
                    storageStatus.getRemainingBytes();

                    // A non-200 response is only logged after initializing Firebase; the space
                    // check and download still run.
                    if(storageStatus.getResponseCode() != 200) {
                        com.google.firebase.FirebaseApp.initializeApp(this);
                        error("Error HTTP Status Code -> " + storageStatus.getResponseCode() + ", Message -> " + storageStatus.getResponseMessage());
                    }
                    debug("total="+storageStatus.getTotalBytes()+"[byte]\n"
                                +"used="+storageStatus.getUsedBytes()+"[byte]\n"
                                +"available="+storageStatus.getAvailableBytes()+"[byte]\n"
                                +"mp4_size="+storageStatus.getContentLength()+"[byte]\n"
                                +"aki=0[byte]");

                    if (!storageStatus.isExhausted()) {
                        // Get title
                        final PrgDetail detail = PrgDetail.loadDetailQuietly(key, this);
                        String title = detail.getGrade();
                        //update status to under loading
                        VideoFileDao.updateVideoStatus(this, key, VideoFileStatus.LOADING);
                        int oldProgressValue = VideoFileDao.getDownloadPercentByKey(this, key);
                        // The fifth argument is true only when no earlier progress is stored for
                        // this key.
                        if (oldProgressValue == 0) {
                            notifyUtil.showProgressNotification(getString(R.string.download_start), title, 100, oldProgressValue, true, notifierId);
                        } else {
                            notifyUtil.showProgressNotification(getString(R.string.download_start), title, 100, oldProgressValue, false, notifierId);
                        }
                        int percent;
                        try {
                            percent = DownloadManager2.downloadMovie(
                                params,
                                9,
                                title,
                                notifyUtil,
                                this,
                                storageStatus.getContentLength(),
                                this.messenger,
                                Url
                            );
                        } catch(IOException io) {
                            // FileNotFoundException is an IOException too, so when thrown by
                            // downloadMovie it ends here rather than in the outer handler. The row
                            // becomes NG and the loop moves to the next key.
                            AppLog.errorThrowable(io.getMessage(), io);
                            VideoFileStatus videoFileStatus = VideoFileStatus.NG;
                            VideoFileDao.updateVideoStatus(this, key, videoFileStatus);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            notifyUtil.showFileManagerNotification(getString(R.string.download_cancel), getString(R.string.download_cancel), notifierId, key, true);
                            int downloadPercent = VideoFileDao.getDownloadPercentByKey(this, key);
                            sendFileStatus(key, videoFileStatus, downloadPercent,0,0);
                            sendKeyMessage(key);
                            continue;
                        } catch(DownloadCancelException dce) {
                            AppLog.warnThrowable(dce.getMessage(), dce);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            notifyUtil.showFileManagerNotification(getString(R.string.download_cancel), getString(R.string.download_cancel), notifierId, key, true);
                            sendKeyMessage(key);
                            continue;
                        } catch(DownloadTerminateException dte) {
                            AppLog.warnThrowable(dte.getMessage(), dte);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            notifyUtil.showFileManagerNotification(getString(R.string.download_terminate), getString(R.string.download_terminate_message), notifierId, key, true);
                            sendKeyMessage(key);
                            continue;
                        }
                        try {
                            // downloadDocument runs first because its result is an argument, and
                            // its returned value is passed on as the running percent to
                            // findDownloadService.
                            percent = DownloadManager2.findDownloadService(
                                params,
                                    detail,
                                this,
                                key,
                                DownloadManager2.downloadDocument(
                                    params,
                                    detail,
                                    this,
                                    key,
                                        percent,
                                    3,
                                    title,
                                    notifyUtil,
                                    this.messenger,
                                        storageStatus.getContentLength()),
                                3,
                                title,
                                notifyUtil,
                                this.messenger,
                                storageStatus.getContentLength());
                            // The percent is stored after each stage, so sendProgress reports it
                            // to clients.
                            VideoFileDao.updateDownloadPercentByKey(this, key, percent);
                            debug("download end:" + new Date().toString());
                            notifyUtil.showProgressNotification(getString(R.string.download_completed) + "(" + percent + "%)", title, 100, percent, false, notifierId);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            //字幕を設定します
                            debug("subtitle download start");
                            // startMovieDownload runs before the subtitle download, which
                            // continues from the percent of the previous stage.
                            DownloadManager2.startMovieDownload(params, key, this);
                            percent = DownloadManager2.downloadSubtitles(params, detail, this, key, percent, 3, title, notifyUtil, this.messenger, storageStatus.getContentLength());
                            VideoFileDao.updateDownloadPercentByKey(this, key, percent);
                            debug("download end:" + new Date().toString());
                            notifyUtil.showProgressNotification(getString(R.string.download_completed) + "(" + percent + "%)", title, 100, percent, false, notifierId);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            PrgDetail.loadDetailQuietly(key, this);
                            VideoFileStatus videoFileStatus = VideoFileStatus.OK;
                            VideoFileDao.updateVideoStatus(this, key, videoFileStatus);
                            // The progress notification is cancelled by its id before the
                            // completion notification is shown.
                            notificationManager.cancel(notifyUtil.getNotificationId());
                            notifyUtil.showFileManagerNotification(getString(R.string.download_completed), title, notifierId, key, true);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            // Max and current size are both the content length in megabytes, so
                            // the client shows the file as fully received.
                            sendFileStatus(key, videoFileStatus, percent, DownloadManager2.toMegabytes(storageStatus.getContentLength()), DownloadManager2.toMegabytes(storageStatus.getContentLength()));
                            sendKeyMessage(key);
                            // Resetting to minus one makes a future download of this key get a new
                            // notification id.
                            VideoFileDao.updateNotifyId(this, key, -1);
                        } catch(IOException io) {
                            AppLog.errorThrowable(io.getMessage(), io);
                            VideoFileStatus videoFileStatus = VideoFileStatus.NG;
                            VideoFileDao.updateVideoStatus(this, key, videoFileStatus);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            // Failures after the movie stage report download_failed with the
                            // title, while a failure inside downloadMovie reports download_cancel.
                            notifyUtil.showFileManagerNotification(getString(R.string.download_failed), title, notifierId, key, true);
                            int downloadPercent = VideoFileDao.getDownloadPercentByKey(this, key);
                            sendFileStatus(key, videoFileStatus, downloadPercent,0,0);
                            sendKeyMessage(key);
                        } catch(DownloadCancelException dce) {
                            AppLog.warnThrowable(dce.getMessage(), dce);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            notifyUtil.showFileManagerNotification(getString(R.string.download_cancel), getString(R.string.download_cancel), notifierId, key, true);
                            sendKeyMessage(key);
                        } catch(DownloadTerminateException dte) {
                            AppLog.warnThrowable(dte.getMessage(), dte);
                            notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                            notifyUtil.showFileManagerNotification(getString(R.string.download_terminate), getString(R.string.download_terminate_message), notifierId, key, true);
                            sendKeyMessage(key);
                        }
                    } else {
                        //In case of insufficient space
                        notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                        // Lack of space marks the row NG but sends no key message, so the client
                        // registration for this key is kept.
                        notifyUtil.showFileManagerNotification(getString(R.string.download_stop), getString(R.string.lack_of_space), notifierId, key, true);
                        VideoFileStatus ng = VideoFileStatus.NG;
                        VideoFileDao.updateVideoStatus(this, key, ng);
                        sendFileStatus(key, ng, 0, 0,0);
                    }
                } else {
                    throw new FileNotFoundException("Failed to read download_mp4_str " + key);
                }
            } catch(FileNotFoundException fex) {
                errorThrowable(fex.getMessage(), fex);
                notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                notifyUtil.showFileManagerNotification(getString(R.string.download_failed), getString(R.string.download_file_not_found), notifierId, key, true);
                VideoFileStatus videoFileStatus = VideoFileStatus.NG;
                VideoFileDao.updateVideoStatus(this, key, videoFileStatus);
                sendFileStatus(key, videoFileStatus, 0, 0,0);
            } catch(IOException io) {
                errorThrowable(io.getMessage(), io);
                notifyUtil.reset(android.R.drawable.stat_sys_download_done);
                notifyUtil.showFileManagerNotification(getString(R.string.download_cancel), getString(R.string.download_cancel), notifierId, key, true);
                VideoFileStatus videoFileStatus = VideoFileStatus.NG;
                VideoFileDao.updateVideoStatus(this, key, videoFileStatus);
                sendFileStatus(key, videoFileStatus, 0, 0,0);
            }
        }
    }
}
