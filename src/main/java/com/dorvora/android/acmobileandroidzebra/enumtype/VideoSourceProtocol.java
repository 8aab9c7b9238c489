/*
 * Separates streamed playback from playback of a locally stored file. Each constant tells where
 * the video URI comes from in the launching intent, how document and small-slide URLs are built,
 * how the video's bytes are opened, which fragment the back key returns to, and an interval value.
 * isStreamingPlay lets callers branch on the source without comparing constants themselves.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public enum VideoSourceProtocol {
    HTTP() {

        @Override
        public String getVideoUri(final Activity context) {
            return context.getIntent().getStringExtra(
                    "streaming_url");
        }

        @Override
        public String getUrl(final String filePath, final String checkCode) {
            return PrgDetail.getAspDocUrl(filePath, checkCode);
        }

        @Override
        public String getSmallSlideUrl(final String filePath,
                                       final String checkCode) {
            return PrgDetail.getAspSDocUrl(filePath, checkCode);
        }

        @Override
        public InputStream getInputStream(final String videoUri, final Context curContext)
                throws IOException {
            final URL url = new URL(videoUri);
            // Tags sockets this thread opens for per-tag network usage statistics, so it has to
            // come before openStream.
            TrafficStats.setThreadStatsTag(1013);
            return url.openStream();
        }

        @Override
        public String getKeyCodeBackFragment(final AirSearchType type) {
            String fragmentTag;
            // Both search types return to the search fragment; every other type, null included,
            // returns to the campus fragment.
            if (AirSearchType.AIRSEARCH == type
                    || AirSearchType.LECSEARCH == type) {
                fragmentTag = "AirSearchFragment";
            } else {
                fragmentTag = "AirCampusFragment";
            }
            return fragmentTag;
        }

        @Override
        public int getInterval() {
            return 250;
        }
    },
    STORAGE() {

        @Override
        public String getVideoUri(final Activity context) {
            return context.getIntent().getStringExtra(
                    "storage_uri");
        }

        @Override
        public String getUrl(final String filePath, final String checkCode) {
            return PrgDetail.getDocUri(filePath, checkCode);
        }

        @Override
        public String getSmallSlideUrl(final String filePath,
                                       final String checkCode) {
            return PrgDetail.getSDocUri(filePath, checkCode);
        }

        @Override
        public InputStream getInputStream(final String videoUrl,
                                          final Context curContext) throws FileNotFoundException {
            // Reading through the content resolver accepts content and file URIs;
            // FileNotFoundException signals a URI that cannot be opened.
            return curContext.getContentResolver().openInputStream(
                    Uri.parse(videoUrl));
        }

        @Override
        public String getKeyCodeBackFragment(final AirSearchType type) {
            return "FileManagerFragment";
        }

        @Override
        public int getInterval() {
            return 125;
        }
    };

    public abstract String getVideoUri(Activity context);

    public abstract String getUrl(String filePath, String checkCode);

    public abstract String getSmallSlideUrl(String filePath, String checkCode);

    /**
     * The caller owns the returned stream and must close it.
     */
    public abstract InputStream getInputStream(String videoUri,
                                               Context curContext) throws IOException;

    public abstract String getKeyCodeBackFragment(AirSearchType type);

    public abstract int getInterval();

    /**
     * Returns false for STORAGE and for null.
     */
    public static boolean isStreamingPlay(final VideoSourceProtocol protocol) {
        return HTTP == protocol;
    }
}
