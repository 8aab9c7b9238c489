/*
 * Collects drawing and I/O helpers. drawChart renders a list of small integers as a strip of bars
 * into a BitmapDrawable, two integer helpers do ceiling division, padTwoDigits zero-pads,
 * loadBitmap decodes an image read through a VideoSourceProtocol stream, and isUrlReachable sends
 * a GET and reports whether the status was 200. The four static Paint objects are shared by every
 * drawChart call and set again before each use.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageUtil {
	private static Paint borderPaint = new Paint();
	private static Paint barPaint = new Paint();
	private static Paint innerPaint = new Paint();
	private static Paint valuePaint = new Paint();

	public static BitmapDrawable drawChart(Context context, List<Integer> results, int width) {
		//create the bitmap
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// In portrait the passed width is ignored and the full screen width is used; in landscape
		// it is used unless it is 0.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = dm.widthPixels;
		} else {
			if (width == 0) // not specified
				width = dm.widthPixels;
		}

		// The chart is 10dp tall; with the default fill style the grey border rectangle is painted
		// whole and the white inner one covers it, leaving a 3-pixel grey frame.
		float chartHeight = ImageUtils.dpToPx(context, 10f);
        Bitmap bitmap = Bitmap.createBitmap(width, (int) chartHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);

		// setup the border
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStrokeWidth(1f);
		RectF border = new RectF(0,0,width,chartHeight);
		canvas.drawRect(border, borderPaint);

		//setup the inner rectangle
		innerPaint.setStrokeWidth(1f);
		innerPaint.setColor(Color.WHITE);
		RectF inner = new RectF(3,3,width-3,chartHeight-3);
		canvas.drawRect(inner, innerPaint);

		if(results != null) {
			// width of one bar per item and height of one value step
			float barWidth = (width - 6f) / results.size();
			// Nine value steps fill the inner height: with a 30px chart, valueBlock is 24/9 ≈
			// 2.67, so a value of 9 reaches the top (27 − 24 = 3) and a value of 3 stops at 19.
			float valueBlock = (chartHeight - 6) / 9f;

			// setup the paints
			barPaint.setStrokeWidth(1f);
			barPaint.setColor(Color.CYAN);
			valuePaint.setStrokeWidth(1f);
			valuePaint.setColor(Color.BLUE);

			for (int i = 0; i < results.size(); i++) {
				// Zero or negative values draw nothing and leave the white inner area; positive
				// ones draw a full-height cyan bar overlaid by a blue bar proportional to the
				// value.
				if (results.get(i) > 0) {
					// Bar i spans i to i+1 bar widths, rounded and shifted 3px right past the
					// frame: width 366 with 10 results gives barWidth 36, so bar 2 covers 75 to
					// 111.
					float barRight = (i + 1) * barWidth;
					float barLeft = i * barWidth;
					canvas.drawRect(new RectF(Math.round(barLeft) + 3, 3, Math.round(barRight) + 3, chartHeight - 3), barPaint);
					canvas.drawRect(new RectF(Math.round(barLeft) + 3, Math.round(chartHeight - 3 - results.get(i) * valueBlock), Math.round(barRight) + 3, chartHeight - 3), valuePaint);
				}
			}
		}

		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Returns the count of tens rounded up, not a multiple of ten: 23 gives 3, 30 gives 3, 0 gives
	 * 0.
	 */
	public static int roundUpToTens(int num) {
		int integerPart = num / 10;
		int remainder = num % 10;
		return remainder > 0 ? integerPart + 1 : integerPart;
	}

	/**
	 * The same ceiling division by 10000: 12345 gives 2.
	 */
	public static int roundUpToTenThousands(int num) {
		int integerPart = num / 10000;
		int remainder = num % 10000;
		return remainder > 0 ? integerPart + 1 : integerPart;
	}

	/**
	 * Only single-character values 0 to 9 get a leading zero: 7 becomes "07", while 12 and -5 are
	 * returned unchanged.
	 */
	public static String padTwoDigits(Integer i) {
		if(i.toString().length() == 1) {
			return "0" + i;
		} else {
			return i.toString();
		}
	}

	/**
	 * Reads a bitmap through the given protocol
	 *
	 * @param url the complete url of the image to read
	 * @return a bitmap, or null on failure
	 */
	public synchronized static Bitmap loadBitmap(String url, Context context, VideoSourceProtocol protocol, float width, float height, int retryNum) {
		// Returned when reading or decoding fails with IOException or OutOfMemoryError; other
		// exceptions propagate, and the class-level lock lets only one bitmap load run at a time.
		final Bitmap aBitmap = null;
		InputStream is = null;

		try {
			is = protocol.getInputStream(url, context);
			Bitmap bitmap = ImageUtils.decodeSampled(is, width, height, retryNum);
			return bitmap;
		} catch (IOException e) {
			AppLog.errorThrowable(e.getMessage() + ", url=" + url, e);
		} catch (OutOfMemoryError e) {
			AppLog.errorThrowable(e.getMessage() + ", url=" + url, e);
		} finally {
			// The stream is closed on every path; a failure while closing is only logged.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2){
					AppLog.errorThrowable(e2.getMessage(), e2);
				}
			}
		}
		return aBitmap;
	}

	/**
	 * 指定したURLが実際に接続先として有効かチェック
	 */
	public static boolean isUrlReachable(String url) {
		boolean isConnectable = false;
		String state = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// 接続とレスポンス受信に30Sのタイムアウトを設定
			HttpParams params = client.getParams();
			HttpGet method = new HttpGet(url);

			method.addHeader("user-agent", "Android");
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			// リクエスト送信
			HttpResponse response = client.execute(method);
			state = response.getStatusLine().toString();
			AppLog.debug(state);

			// Only an exact 200 counts as reachable; any other status, or a protocol, I/O or state
			// exception, returns false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				isConnectable = true;
			}
		} catch (ClientProtocolException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (IOException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (IllegalStateException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} finally {
			// Shutting down the connection manager releases the client's connections however the
			// request ended.
			client.getConnectionManager().shutdown();
		}

		return isConnectable;
	}
}
