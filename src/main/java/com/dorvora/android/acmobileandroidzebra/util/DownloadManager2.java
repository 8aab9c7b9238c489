package com.dorvora.android.acmobileandroidzebra.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoQuality;
import com.dorvora.android.acmobileandroidzebra.exception.DownloadCancelException;
import com.dorvora.android.acmobileandroidzebra.exception.DownloadTerminateException;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.service.VideoDownloadJobService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads a lecture for offline play: the movie into the files directory (named by
 * LearningParams.getVideoFileName(), served by the file provider), and its thumbnail, documents,
 * slides and subtitles under files/&lt;prg id&gt;/. Also resolves the download URL of a program and
 * keeps the shared paused flag.
 */
public class DownloadManager2 {

    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The URL the movie of this program is downloaded from: the middle-quality file of the
     * program detail with the request token of this device.
     */
    public static String getDownloadPath(Context context, PrgDetail detail) {
        return VideoQuality.getUri(VideoQuality.MIDDLE, detail, false, PlaybackHelper.buildRequestToken(context));
    }

    /**
     * The download URL and the size of the movie in megabytes, read from the server's headers.
     */
    public static Pair<String, Double> resolveDownloadUrl(Context context, PrgDetail detail) throws IOException {
        String url = getDownloadPath(context, detail);
        StorageStatus status = StorageStatus.getDataStorage();
        status.probeUrl(url, context);
        if (status.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Error HTTP Status Code -> " + status.getResponseCode() + " url=" + url);
        }
        return new Pair<>(url, toMegabytes(status.getContentLength()));
    }

    /** Bytes as megabytes, rounded to one decimal place. */
    public static double toMegabytes(long bytes) {
        return Math.round(bytes / 1024.0 / 1024.0 * 10.0) / 10.0;
    }

    /** The Content-Length of the response, or 0 when the server sends none. */
    public static long getContentLength(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Length");
        if (header == null) {
            return 0;
        }
        try {
            return Long.parseLong(header.getValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Bytes of the movie file stored so far under the files directory. */
    public static int getCachedSize(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() ? (int) file.length() : 0;
    }

    /** Asks the running movie download to stop (true) or clears that request (false). */
    public static void setPaused(boolean paused, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DownloadKeys.isPauseDownloadKey, paused).apply();
    }

    private static boolean isPaused(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(DownloadKeys.isPauseDownloadKey, false);
    }

    /** The running download service of this app, or null when it is not running. */
    public static ActivityManager.RunningServiceInfo findDownloadService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return null;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (VideoDownloadJobService.class.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return info;
            }
        }
        return null;
    }

    /** The directory that holds the downloaded files of a program (files/&lt;prg id&gt;). */
    public static String getFilePath(Context context, String prgId) {
        return context.getFilesDir().getPath() + "/" + prgId;
    }

    /** The directory, with a trailing slash, that holds the downloaded subtitles of a program. */
    public static String getSubtitleDir(Context context, String prgId) {
        return getFilePath(context, prgId) + "/subtitle/";
    }

    /**
     * Downloads the thumbnail of a program to files/&lt;prg id&gt;/thumb_c/mdoc/, where the file
     * manager and the player read it through the file provider.
     */
    public static void downloadThumbnail(PrgDetail detail, Context context) throws IOException {
        String prgId = detail.getPrgId();
        String thumbnail = detail.getUnit();
        String url;
        String fileName;
        if (StringUtil.isNotEmpty(thumbnail)) {
            fileName = FileUtil.getFileName(thumbnail);
            if (thumbnail.startsWith("http://") || thumbnail.startsWith("https://")) {
                url = thumbnail;
            } else {
                url = CampusUtils.SITE_URL + "/asp/data/" + prgId + "/thumb_c/mdoc/" + fileName;
            }
        } else {
            fileName = "Cut00002.jpg";
            url = PrgDetail.getAspThumbUrl(prgId);
        }
        File dir = new File(getFilePath(context, prgId) + "/thumb_c/mdoc");
        HttpURLConnection con = openConnection(url, context, 0);
        try {
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Error HTTP Status Code -> " + code + " url=" + url);
            }
            writeAtomically(con.getInputStream(), dir, fileName);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Stores the bytes of a lecture material under files/materials and returns the file's path.
     * ext is the extension with its dot, or null.
     */
    public static String saveMaterial(Context context, String videoKey, String ext, byte[] data) throws IOException {
        File dir = new File(context.getFilesDir(), "materials");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("failed to create " + dir.getPath());
        }
        String name = videoKey.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + System.currentTimeMillis()
                + (ext != null ? ext : "");
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    /**
     * Downloads the movie to the files directory, resuming a partial file with a Range request.
     * Progress goes to the database, the notification, the service's clients (through messenger)
     * and a DOWNLOAD_VIDEO broadcast. A pause request ends it with DownloadCancelException, a
     * refusal by the server with DownloadTerminateException; network errors are retried up to
     * attempts times.
     *
     * @return the percent downloaded, 100 once the file is complete
     */
    public static int downloadMovie(LearningParams params, int attempts, String title, NotifyUtil notifyUtil,
                                    Context context, long contentLength, Messenger messenger, String url)
            throws IOException, DownloadCancelException, DownloadTerminateException {
        // a pause asked for before this download started is not meant for it
        setPaused(false, context);
        String key = params.getFullName();
        File file = new File(context.getFilesDir(), params.getVideoFileName());
        long total = contentLength;
        int percent = 0;
        IOException lastError = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            long done = file.exists() ? file.length() : 0;
            if (total > 0 && done >= total) {
                lastError = null;
                percent = 100;
                break;
            }
            HttpURLConnection con;
            int code;
            try {
                con = openConnection(url, context, done);
                code = con.getResponseCode();
            } catch (IOException e) {
                lastError = e;
                continue;
            }
            try {
                if (code == 416 && done > 0) {
                    // the stored file already holds every byte
                    lastError = null;
                    percent = 100;
                    break;
                }
                if (code >= 400 && code < 500) {
                    throw new DownloadTerminateException("Error HTTP Status Code -> " + code + " key=" + key);
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    lastError = new IOException("Error HTTP Status Code -> " + code + " key=" + key);
                    continue;
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    done = 0;
                }
                if (total <= 0 && con.getContentLengthLong() > 0) {
                    total = done + con.getContentLengthLong();
                }
                InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastReport = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            if (isPaused(context)) {
                                setPaused(false, context);
                                out.flush();
                                sendPaused(context, key);
                                throw new DownloadCancelException("download paused key=" + key);
                            }
                            percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                            reportProgress(context, params, percent, done, total, title, notifyUtil, messenger);
                        }
                    }
                } catch (IOException e) {
                    lastError = e;
                    continue;
                } finally {
                    out.close();
                    in.close();
                }
                lastError = null;
                percent = 100;
                reportProgress(context, params, percent, done, total > 0 ? total : done, title, notifyUtil, messenger);
                break;
            } finally {
                con.disconnect();
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        return percent;
    }

    /**
     * Downloads the documents (slides) of the program to files/&lt;prg id&gt;/doc/.
     *
     * @return percent, unchanged
     */
    public static int downloadDocument(LearningParams params, PrgDetail detail, Context context, String key,
                                       int percent, int attempts, String title, NotifyUtil notifyUtil,
                                       Messenger messenger, long contentLength)
            throws IOException, DownloadCancelException, DownloadTerminateException {
        String prgId = contentId(params, detail);
        File dir = new File(getFilePath(context, prgId) + "/doc");
        for (String doc : distinct(detail.getDocs())) {
            downloadFile(context, key, PrgDetail.getAspDocUrl(prgId, doc), dir, doc, attempts);
        }
        return percent;
    }

    /**
     * Downloads the small slide images of the program to files/&lt;prg id&gt;/sdoc/.
     *
     * @return percent, unchanged
     */
    public static int findDownloadService(LearningParams params, PrgDetail detail, Context context, String key,
                                          int percent, int attempts, String title, NotifyUtil notifyUtil,
                                          Messenger messenger, long contentLength)
            throws IOException, DownloadCancelException, DownloadTerminateException {
        String prgId = contentId(params, detail);
        File dir = new File(getFilePath(context, prgId) + "/sdoc");
        for (String doc : distinct(detail.getDocs())) {
            downloadFile(context, key, PrgDetail.getAspSDocUrl(prgId, doc), dir, doc, attempts);
        }
        return percent;
    }

    /**
     * Prepares the subtitle directory of the lecture: creates it and removes subtitles left from an
     * earlier download.
     */
    public static void startMovieDownload(LearningParams params, String key, Context context) {
        String prgId = contentId(params, PrgDetail.loadDetailQuietly(key, context));
        File dir = new File(getSubtitleDir(context, prgId));
        if (dir.exists()) {
            FileUtil.deleteFilesRecursively(dir.getPath());
        } else if (!dir.mkdirs()) {
            AppLog.error("failed to create " + dir.getPath());
        }
    }

    /**
     * Downloads every subtitle of the program into its subtitle directory, keeping the file name
     * of its URL.
     *
     * @return percent, unchanged
     */
    public static int downloadSubtitles(LearningParams params, PrgDetail detail, Context context, String key,
                                        int percent, int attempts, String title, NotifyUtil notifyUtil,
                                        Messenger messenger, long contentLength)
            throws IOException, DownloadCancelException, DownloadTerminateException {
        Map<String, String> captions = detail.getCaptions();
        if (captions == null) {
            return percent;
        }
        File dir = new File(getSubtitleDir(context, contentId(params, detail)));
        for (String url : new LinkedHashSet<>(captions.values())) {
            if (StringUtil.isEmpty(url)) {
                continue;
            }
            downloadFile(context, key, url, dir, org.apache.commons.io.FilenameUtils.getName(url), attempts);
        }
        return percent;
    }

    private static String contentId(LearningParams params, PrgDetail detail) {
        if (detail != null && StringUtil.isNotEmpty(detail.getPrgId())) {
            return detail.getPrgId();
        }
        return params.getFileName();
    }

    private static Set<String> distinct(List<String> names) {
        Set<String> result = new LinkedHashSet<>();
        if (names != null) {
            for (String name : names) {
                if (StringUtil.isNotEmpty(name)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    private static void downloadFile(Context context, String key, String url, File dir, String fileName, int attempts)
            throws IOException, DownloadCancelException, DownloadTerminateException {
        IOException lastError = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (isPaused(context)) {
                setPaused(false, context);
                sendPaused(context, key);
                throw new DownloadCancelException("download paused key=" + key);
            }
            HttpURLConnection con = null;
            try {
                con = openConnection(url, context, 0);
                int code = con.getResponseCode();
                if (code >= 400 && code < 500) {
                    throw new DownloadTerminateException("Error HTTP Status Code -> " + code + " url=" + url);
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    lastError = new IOException("Error HTTP Status Code -> " + code + " url=" + url);
                    continue;
                }
                writeAtomically(con.getInputStream(), dir, fileName);
                return;
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
    }

    private static HttpURLConnection openConnection(String url, Context context, long from) throws IOException {
        TrafficStats.setThreadStatsTag(1011);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT_MS);
        con.setReadTimeout(READ_TIMEOUT_MS);
        con.setRequestProperty("User-Agent", CampusUtils.buildUserAgent(context));
        if (from > 0) {
            con.setRequestProperty("Range", "bytes=" + from + "-");
        }
        con.connect();
        return con;
    }

    /** Writes the stream to dir/fileName through a temporary file, so a broken download leaves no half file. */
    private static void writeAtomically(InputStream in, File dir, String fileName) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("failed to create " + dir.getPath());
        }
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".part");
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("failed to replace " + target.getPath());
        }
        if (!temp.renameTo(target)) {
            throw new IOException("failed to store " + target.getPath());
        }
    }

    private static void reportProgress(Context context, LearningParams params, int percent, long done, long total,
                                       String title, NotifyUtil notifyUtil, Messenger messenger) {
        String key = params.getFullName();
        VideoFileDao.updateDownloadProgress(context, params, percent, (float) toMegabytes(done));
        if (notifyUtil != null) {
            notifyUtil.showProgressNotification(context.getString(R.string.downloading), title, 100, percent,
                    false, notifyUtil.getNotificationId());
        }
        Intent intent = new Intent(DownloadKeys.downloadVideoKey);
        intent.setPackage(context.getPackageName());
        intent.putExtra(DownloadKeys.downloadKey, key);
        intent.putExtra(DownloadKeys.progressDownloadKey, (int) done);
        intent.putExtra(DownloadKeys.totalSizeDownloadKey, (int) total);
        intent.putExtra(DownloadKeys.percentDownloadKey, percent);
        context.sendBroadcast(intent);
        if (messenger != null) {
            // code 4 makes the service send the stored progress to the client of this key
            Message message = Message.obtain(null, 4);
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            message.setData(bundle);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
    }

    private static void sendPaused(Context context, String key) {
        Intent intent = new Intent(DownloadKeys.downloadVideoKey);
        intent.setPackage(context.getPackageName());
        intent.putExtra(DownloadKeys.downloadKey, key);
        intent.putExtra(DownloadKeys.isPauseDownloadKey, true);
        context.sendBroadcast(intent);
    }
}
