/*
 * Collects string keys in one class so code that writes and code that reads download state use the
 * same names; the fields are public, static and not final.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class DownloadKeys {
	public static String downloadVideoKey = "DOWNLOAD_VIDEO";
	public static String downloadKey = "KEY_DOWNLOAD";
	
	public static String completedDownloadKey = "COMPLETED_DOWNLOAD";
	public static String percentDownloadKey = "PERCENT_DOWNLOAD";
	public static String progressDownloadKey = "PROGRESS_DOWNLOAD";
	public static String totalSizeDownloadKey = "TOTAL_SIZE_DOWNLOAD";
	public static String isPauseDownloadKey = "IS_PAUSE_DOWNLOAD";
}
