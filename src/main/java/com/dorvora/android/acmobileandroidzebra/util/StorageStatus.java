package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Free space of one storage volume, set against the size of a file about to be downloaded
 * (taken from the response headers by probeUrl).
 */
public class StorageStatus {

    private final File path;
    private long contentLength = 0;
    private int responseCode = 0;
    private String responseMessage = "";

    private StorageStatus(File path) {
        this.path = path;
    }

    /** The volume that holds the given file or directory. */
    public static StorageStatus fromFile(File file) {
        return new StorageStatus(file);
    }

    /** The app-private data volume, where downloaded lectures are stored. */
    public static StorageStatus getDataStorage() {
        return new StorageStatus(Environment.getDataDirectory());
    }

    public long getTotalBytes() {
        return new StatFs(path.getPath()).getTotalBytes();
    }

    public long getAvailableBytes() {
        return new StatFs(path.getPath()).getAvailableBytes();
    }

    public long getUsedBytes() {
        return getTotalBytes() - getAvailableBytes();
    }

    /**
     * Requests url and keeps its status, status message and content length; the body is not
     * read. A length the server does not send is kept as 0.
     */
    public void probeUrl(String url, Context context) throws IOException {
        TrafficStats.setThreadStatsTag(1010);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestProperty("User-Agent", CampusUtils.buildUserAgent(context));
            con.connect();
            responseCode = con.getResponseCode();
            responseMessage = con.getResponseMessage();
            contentLength = Math.max(con.getContentLengthLong(), 0);
        } finally {
            con.disconnect();
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** The space left once the probed file is stored; negative when it does not fit. */
    public long getRemainingBytes() {
        return getAvailableBytes() - contentLength;
    }

    /** True when the probed file does not fit in the available space. */
    public boolean isExhausted() {
        return getRemainingBytes() < 0;
    }
}
