/*
 * Ties a video download job service to this activity's visible lifetime. onStart takes a
 * connection from DownloadServiceConnector, enqueues the job service, sends a local broadcast and
 * registers a receiver for the download-video action. onStop stops the service when
 * DownloadManager2 finds it running and unbinds the connection when the connector reports it
 * bound. The activity also answers the mobile-data confirmation dialog by storing that setting.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.dorvora.android.acmobileandroidzebra.util.DownloadServiceConnector;
import app.net.VideoSettings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.service.VideoDownloadJobService;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadKeys;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;

public abstract class LectureDownloadActivity extends StatusBarBaseActivity implements AlertDialogFragment.OnDialogResultListener {

    /**
     * Replaced on each onStart, so onStop unbinds the connection that this start obtained, not one
     * from an earlier start.
     */
    private ServiceConnection serviceConnection;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onNegativeClick(int requestId, Bundle args) {
    }

    @Override
    public void onButtonClick(int dialogButtonId, int requestId, Bundle args) {
        // 10000: allow downloading over mobile data
        if (dialogButtonId == 10000) {
            // Stored through the application context so the setting outlives this activity; other
            // button ids change nothing.
            VideoSettings.setUsing3g(getApplicationContext(), Boolean.TRUE);
            CampusUtils.showMessage(this, getString(R.string.can_use_3g));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onStart and released here, when the activity is destroyed.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Taken before the services start so the field is already set if onStop runs.
        serviceConnection = DownloadServiceConnector.getConnection();
        startDownloadServices(this);
        IntentFilter filter = new IntentFilter(DownloadKeys.downloadVideoKey);
        registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopDownloadServices();
    }

    private void stopDownloadServices() {
        // Stopping only a running service avoids a stop call for a service that DownloadManager2
        // cannot find.
        if (DownloadManager2.findDownloadService(getApplicationContext()) != null) {
            AppLog.verboseTagged(LectureDownloadActivity.class, "Stop: download service");
            getApplicationContext().stopService(new Intent(this, VideoDownloadJobService.class));
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // both the null check and the bound check guard it.
        if (serviceConnection != null && DownloadServiceConnector.isBound()) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    public void startDownloadServices(Context context) {
        // JobIntentService needs the same job id on every enqueue for a given service class, so 1
        // must stay fixed.
        JobIntentService.enqueueWork(context, VideoDownloadJobService.class, 1, new Intent(context, VideoDownloadJobService.class));
        Intent intentService = new Intent("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
        // A local broadcast reaches only receivers inside this app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intentService);
    }
}
