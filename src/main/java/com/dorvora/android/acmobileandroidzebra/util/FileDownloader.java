/*
 * Downloads a URL with the system DownloadManager and opens the result when it finishes.
 * startDownload shows a progress dialog, enqueues the request, keeps its id in downloadId and then
 * registers downloadReceiver for completion broadcasts. The receiver dismisses the dialog and
 * launches a viewer only for that id, and reports a failed status for whatever id the broadcast
 * carries. The receiver stays registered until stopReceiver is called, so the owner needs to call
 * it when done.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;

import app.net.VideoSettings;

public class FileDownloader {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final DownloadManager downloadManager;
    /**
     * Id of the most recently started download; each completion broadcast is compared against it
     * to decide whether to open the file.
     */
    private Long downloadId;
    private AirCampusLoadingDialogFragment progressDialog;

    public FileDownloader(final Context context, final FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Maps the URL's extension to a MIME type; an empty or unknown extension yields null, leaving
     * the viewer intent without a type.
     */
    private String getMimeType(final String url) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // downloadId is auto-unboxed here; it is set before this runs because the receiver is
            // registered only after enqueue returns.
            if (id == downloadId) {
                progressDialog.dismissAllowingStateLoss();
                openDownloadedFile(id);
            }

            // Status is checked for every completion broadcast, so a failed download with another
            // id, such as one from an earlier startDownload call, also produces a toast.
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                int status = cursor.getInt(statusIndex);
                int reason = cursor.getInt(reasonIndex);

                // The toast appends the raw numeric reason code from COLUMN_REASON to the failure
                // text.
                if (status == DownloadManager.STATUS_FAILED) {
                    Toast.makeText(context,
                            context.getString(R.string.download_failed) + ": " + reason,
                            Toast.LENGTH_LONG).show();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    };

    private void openDownloadedFile(Long _downloadId) {
        Uri downloadedFileUri = downloadManager.getUriForDownloadedFile(_downloadId);

        // getUriForDownloadedFile gives null when the download did not succeed, so nothing is
        // opened then.
        if (downloadedFileUri != null) {
            // NEW_TASK allows starting from a non-activity context; the read grant lets the chosen
            // viewer open the download provider's content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(downloadedFileUri, getMimeType(downloadedFileUri.toString()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.not_supported_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startDownload(final String url, final String cookie) {
        final Uri uri = Uri.parse(url);

        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // The caller's cookie is forwarded so the download manager sends it with the request.
        request.addRequestHeader("Cookie", cookie);

        AttachFileLocation location = VideoSettings.getSavingLocation(context);

        final String fileName = URLUtil.guessFileName(url, null, null);
        // Falls back to the download string resource when no file name can be guessed.
        String title = (fileName == null || fileName.isEmpty() ? context.getString(R.string.download) : fileName);
        request.setTitle(title);

        final String rootPath = location.getRootPath(context);
        // An SD-card choice with unmounted external storage falls back to the public Downloads
        // folder; otherwise a non-empty root path puts the file under the app's external files
        // directory, and an empty one leaves the DownloadManager default destination.
        if (location == AttachFileLocation.SD_CARD && !FileUtil.isExternalStorageMounted()) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else if (!StringUtil.isEmpty(rootPath)) {
            request.setDestinationInExternalFilesDir(context, rootPath, fileName);
        }

        // The dialog is shown before enqueueing so it exists by the time the receiver dismisses
        // it.
        progressDialog = FragmentNavigator.showMessageDialog(
                fragmentManager,
                R.string.loadingfile,
                context.getString(R.string.download));
        // Must be assigned before the receiver is registered, since the receiver compares each
        // broadcast id against it.
        downloadId = downloadManager.enqueue(request);

        // the completion broadcast comes from the system download provider
        context.registerReceiver(
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only logged, so calling this twice or before any download does not crash.
     */
    public void stopReceiver(){
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.error(e.getMessage());
        }
    }
}
