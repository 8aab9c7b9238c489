/*
 * Shows a report page, wrapping the report URL in an authenticated "direct" URL built from the
 * account name and token. A URL that contains "PdfView" is downloaded as a file and opened in an
 * outside viewer; any other URL is loaded in a WebView. onCreateView reads the URL argument, and
 * onActivityCreated wraps it, saves HTTP auth credentials on the WebView, and picks a branch.
 * Downloads run on PdfDownloadThread, and the result comes back to the main Handler as one of four
 * Runnables. Each of these dismisses the shared progress dialog, then shows a message or opens the
 * file. PdfWebViewClient sends later PDF links down the same download path and replaces load
 * errors with a bundled error page.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.AccountStore;
import app.net.VideoSettings;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.exception.LackOfSpaceException;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.StorageStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 「帳票」の機能をコントロールするクラス
 */
public class OrtPdfFragment extends Fragment {
	/**
	 * Shared by all instances. Results from the download thread are posted here, so dialogs and
	 * startActivity run on this Handler's looper thread and not on the download thread.
	 */
	private static Handler mainHandler = new Handler();

	private View rootView = null;
	private Activity activity;
	private FragmentManager childManager = null;
	private WebView webView;

	// 帳票URL
	private String ortPdfUrl;

	/**
	 * Set by downloadPdf or by the chrome client, and cleared by whichever callback dismisses it.
	 * Each dismissal first checks for null and then sets it to null, so the same dialog is never
	 * dismissed twice.
	 */
	private AirCampusLoadingDialogFragment progressDialog = null;

	private static final String errorPageUrl = CampusUtils.mobileApiUrl + "/error.html";

	/**
	 * ダウンロードダイアログ（メッセージ）表示用クラス
	 */
	public static class MessageDialogFragment extends DialogFragment {
		/**
		 * Title and message go into the arguments so the dialog can be rebuilt from its Bundle.
		 */
		public static MessageDialogFragment newInstance(String title, String message) {
			MessageDialogFragment fragment = new MessageDialogFragment();
			Bundle args = new Bundle();
			args.putString("mTitle", title);
			args.putString("mMessage", message);

			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String mTitle = getArguments().getString("mTitle");
			String mMessage = getArguments().getString("mMessage");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(mTitle);
			builder.setMessage(mMessage);
			// A null listener means OK only closes the dialog.
			builder.setPositiveButton("OK", null);
			Dialog dialog = builder.create();

			return dialog;
		}
	}

	/**
	 * 帳票URL判定
	 * @param url
	 * @return 帳票URLであればtrue
	 */
	public static boolean isOrtPdfUrl(String url) {
		// Matches the lowercased URL, so case is ignored. The first pattern accepts http or https
		// with path /ort/pdf, an optional trailing slash, and nothing after it. The second accepts
		// any path under /svlltepdfmaker/ on the portal host (optionally prefixed staging- or
		// develop-) or on the classroom host.
		return url.toLowerCase().matches("^http(|s)://www\\.portal\\.example/ort/pdf(|/)$") 
		       || url.toLowerCase().matches("^http(|s)://www\\.((staging-|develop-|)portal|classroom)\\.example/svlltepdfmaker/.*$");
	}

	/**
	 * PDF閲覧URL判定処理
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isPdfViewUrl(String url) {
		return url.toLowerCase().matches("^http(|s)://www\\.((staging-|develop-|)portal|classroom)\\.example/svlltepdfmaker/pdfview.*$");
	}

	/**
	 * 帳票フラグメントを生成する
	 * @param url
	 * @return
	 */
	public static OrtPdfFragment newInstance(String url) {
		// Stored under "ort_pdf_url", which onCreateView reads back.
		OrtPdfFragment fragment = new OrtPdfFragment();
		Bundle args = new Bundle();

		args.putString("ort_pdf_url", url);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * PDF ダウンロードスレッド
	 */
	class PdfDownloadThread extends Thread {
		/**
		 * Kept on the thread so the Runnables posted back can reach the fragment, the save
		 * location and the activity once run() has returned.
		 */
		final OrtPdfFragment fragment;
		final AttachFileLocation location;
		final String pdfUrl;
		final Activity activity;

		PdfDownloadThread(OrtPdfFragment fragment, AttachFileLocation location, String pdfUrl, Activity activity) {
			super();

			this.fragment = fragment;
			this.location = location;
			this.pdfUrl = pdfUrl;
			this.activity = activity;
		}

		@Override
		public void run() {
			NamedLink account;
			HttpResponse response;
			String actualFileName = "default_report.pdf";
			DefaultHttpClient client = null;

			try {
				// Reads the activity saved by onActivityCreated. An invalid account throws
				// InvalidAccountException, which is handled below.
				account = AccountStore.getAccount(getActivity(OrtPdfFragment.this));

				// get rootPath
				String rootPath = location.getRootPath(getActivity());
				// An empty root path is turned into an IOException so it takes the generic failure
				// path.
				if (StringUtil.isEmpty(rootPath)) {
					throw new IOException("failed to get root path");
				}

				client = new DefaultHttpClient();
				HttpGet get;
				// The PDF URL is URL-encoded into the continue parameter, and the account name and
				// token are added as u and a.
				String download_url = CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(pdfUrl, "UTF-8") + "&u=" + Uri.encode(account.getName()) + "&a=" + Uri.encode(account.getAuthToken());

				// Tags this thread's socket traffic for TrafficStats accounting.
				TrafficStats.setThreadStatsTag(1007);

				// initialize GET request
				get = new HttpGet(download_url);
				response = client.execute(get);
				AppLog.verbose("response code="+response.getStatusLine().getStatusCode());

				Header[] headers = response.getHeaders("Content-disposition");
				if (headers != null && headers.length >= 1) {
					// Keeps the text after filename=" and strips the quotes. For example,
					// attachment; filename="r.pdf" gives r.pdf. The next line re-reads the
					// ISO-8859-1 characters as UTF-8 bytes, and toBaseFileName then drops any
					// directory parts.
					actualFileName = headers[0].getValue().replaceAll("^.*filename=\"", "").replaceAll("\"", "");
					actualFileName = new String(actualFileName.getBytes("8859_1"), "UTF-8");
					actualFileName = toBaseFileName(actualFileName, "default_report.pdf");
				}

				AppLog.debug("default report url->" + pdfUrl);
				AppLog.debug("default report download_url->" + download_url);

				// check the remaining space
				long total_size = DownloadManager2.getContentLength(response);
				StorageStatus status = StorageStatus.fromFile(new File(rootPath));
				// Free space left after the download. For example, 10000 bytes available with a
				// content length of 12000 gives -2000, which throws LackOfSpaceException.
				long aki = status.getAvailableBytes() - total_size;
				AppLog.debug("file download total_size=" + total_size + " available=" + status.getAvailableBytes() + " aki=" + aki);
				if (aki < 0) {
					throw new LackOfSpaceException("lack of space aki=" + aki);
				}

				// do download
                FileUtil.downloadToFile(rootPath, actualFileName, response);

				// after processing
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				AppLog.errorThrowable(e.getMessage(), e);
				// Each caught failure posts its own result Runnable and returns, so the open-file
				// Runnable is posted only on success.
				mainHandler.post(new DownloadFailedRunnable(this));
				return;
			} catch (InvalidAccountException e) {
				AppLog.warnThrowable(e.getMessage(), e);

				// handleAccessError runs here on the download thread, before the failure dialog is
				// posted.
				CampusUtils.handleAccessError(this.activity);
				mainHandler.post(new DownloadFailedRetryRunnable(this));
				return;
			} catch (LackOfSpaceException e) {
				AppLog.errorThrowable(e.getMessage(), e);
				mainHandler.post(new LackOfSpaceRunnable(this));
				return;
			} finally {
				// Runs on every exit path, including the success path that has already shut the
				// manager down.
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}

			// Reached only on success. The name is either the cleaned header name or
			// "default_report.pdf".
			final String open_file_name = actualFileName;

			mainHandler.post(new OpenDownloadedPdfRunnable(this, open_file_name));
		}
	}

	/**
	 * Main-thread result for an IOException: dismisses the progress dialog and reports a download
	 * failure.
	 */
	class DownloadFailedRunnable implements Runnable {
		final PdfDownloadThread thread;

		DownloadFailedRunnable(PdfDownloadThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			if (getProgressDialog(thread.fragment) != null) {
				getProgressDialog(thread.fragment).dismissAllowingStateLoss();
				setProgressDialog(thread.fragment, null);
			}

			// プログレスをキャンセルし、ダイアログで失敗を通知する
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					thread.activity.getString(R.string.can_not_view), 
					thread.activity.getString(R.string.download_failed));
			dialog.show(getChildManager(thread.fragment), "process");
		}
	}

	/**
	 * Result for InvalidAccountException. It shows the same dialog text as DownloadFailedRunnable.
	 */
	class DownloadFailedRetryRunnable implements Runnable {
		final PdfDownloadThread thread;

		DownloadFailedRetryRunnable(PdfDownloadThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			if (getProgressDialog(thread.fragment) != null) {
				getProgressDialog(thread.fragment).dismissAllowingStateLoss();
				setProgressDialog(thread.fragment, null);
			}

			// プログレスをキャンセルし、ダイアログで失敗を通知する
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					thread.activity.getString(R.string.can_not_view), 
					thread.activity.getString(R.string.download_failed));
			dialog.show(getChildManager(thread.fragment), "process");
		}
	}

	/**
	 * Result for LackOfSpaceException. It shows the lack_of_space message instead.
	 */
	class LackOfSpaceRunnable implements Runnable {
		final PdfDownloadThread thread;

		LackOfSpaceRunnable(PdfDownloadThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			if (getProgressDialog(thread.fragment) != null) {
				getProgressDialog(thread.fragment).dismissAllowingStateLoss();
				setProgressDialog(thread.fragment, null);
			}

			// プログレスをキャンセルし、ダイアログで失敗を通知する
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					thread.activity.getString(R.string.can_not_view), 
					thread.activity.getString(R.string.lack_of_space));
			dialog.show(getChildManager(thread.fragment), "process");
		}
	}

	/**
	 * Success result: resolves the saved file's Uri through its save location and opens it with
	 * ACTION_VIEW.
	 */
	class OpenDownloadedPdfRunnable implements Runnable {
		final PdfDownloadThread thread;
		final String fileName;

		OpenDownloadedPdfRunnable(PdfDownloadThread thread, String fileName) {
			this.thread = thread;
			this.fileName = fileName;
		}

		@Override
		public void run() {
			if (getProgressDialog(thread.fragment) != null) {
				getProgressDialog(thread.fragment).dismissAllowingStateLoss();
				setProgressDialog(thread.fragment, null);
			}

			// get download file URI
			Uri uri = null;
			try {
				// If the fragment's context is no longer alive, uri stays null and the method
				// returns quietly after the dialog has been dismissed.
				if (CampusUtils.isContextAlive(thread.fragment.getContext())) {
					uri = thread.location.getUri(thread.fragment.getContext(), fileName);
				}
			} catch (IllegalArgumentException e) {
				AppLog.errorThrowable(e.getMessage(), e);

				// URIの取得に失敗したらダイアログで通知する
				MessageDialogFragment dialog = MessageDialogFragment.newInstance(
						thread.activity.getString(R.string.can_not_view), 
						thread.activity.getString(R.string.download_failed));
				dialog.show(getChildManager(thread.fragment), "process");
				return;
			} 

			if (uri == null) {
				// URIが取得できない場合は処理を抜ける
				return;
			}

			AppLog.debug(uri.toString());
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The read grant lets the viewer app open the Uri.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The MIME type comes from the extension of the saved file name.
			intent.setDataAndType(uri, FileUtil.getMimeType(FileUtil.getFileExtension(fileName)));

			try {
				thread.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AppLog.errorThrowable(e.getMessage(), e);
				MessageDialogFragment dialog = MessageDialogFragment.newInstance(
						thread.activity.getString(R.string.can_not_view), 
						thread.activity.getString(R.string.not_found_x_viewer));
				dialog.show(getChildManager(thread.fragment), "process");
			}
		}
	}

	/**
	 * Keeps the text after the last '/' or '\\'. "a/b\\c.pdf" gives "c.pdf". With no separator,
	 * max(-1,-1)+1 = 0 keeps the whole name. "dir/", "." and ".." fall back to defaultName.
	 */
	private static String toBaseFileName(String name, String defaultName) {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return defaultName;
		}
		return base;
	}

	/**
	 * These static accessors let the inner classes reach fields through an explicit fragment
	 * reference. childManager holds getFragmentManager(), not the child manager, so the result
	 * dialogs are shown there.
	 */
	static FragmentManager getChildManager(OrtPdfFragment fragment) {
		return fragment.childManager;
	}

	static Activity getActivity(OrtPdfFragment fragment) {
		return fragment.activity;
	}

	static AirCampusLoadingDialogFragment getProgressDialog(OrtPdfFragment fragment) {
		return fragment.progressDialog;
	}

	static void setProgressDialog(OrtPdfFragment fragment, AirCampusLoadingDialogFragment dialog) {
		fragment.progressDialog = dialog;
	}

	static View getRootView(OrtPdfFragment fragment) {
		return fragment.rootView;
	}

	static String getErrorPageUrl() {
		return errorPageUrl;
	}

	static Handler getHandler() {
		return mainHandler;
	}

	/**
	 * Entry point that PdfWebViewClient uses to start the same download path as onActivityCreated.
	 */
	static void startDownload(OrtPdfFragment fragment, String pdfUrl, Activity activity, AttachFileLocation location) {
		fragment.downloadPdf(pdfUrl, activity, location);
	}

	/**
	 * WebChromeClient クラス生成
	 * 
	 * @param activity ホストするアクティビティ
	 * @return WebChromeClient 応答対象となるWebChromeClient
	 */
	private WebChromeClient createChromeClient(final Activity activity) {
		// Shows a loading dialog while a page loads and dismisses it when progress reaches 100.
		WebChromeClient ret = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, final int progress) {
				// Returns before any transaction if there is no activity, or if it is finishing or
				// destroyed.
				Activity current = getActivity();
				if (current == null
						|| current.isFinishing()
						|| current.isDestroyed()) {
					return;
				}

				FragmentManager fm = getChildFragmentManager();
				if (fm != null) {
					FragmentTransaction ft = fm.beginTransaction();
					if (isAdded()) {
						// プログレスダイアログ作成
						if (getProgressDialog(OrtPdfFragment.this) == null) {
							setProgressDialog(OrtPdfFragment.this, AirCampusLoadingDialogFragment.newInstance()); 

							ft.add(getProgressDialog(OrtPdfFragment.this), "WebChromeClient");
							ft.commit();
						}

						activity.setTitle(getString(R.string.loading));
						// Scales the 0–100 progress to the 0–10000 range of Activity.setProgress.
						// For example, 42 becomes 4200.
						activity.setProgress(progress * 100);

						if (progress == 100) {
							activity.setTitle(R.string.app_name);
							if (! activity.isFinishing()) {
								if (getProgressDialog(OrtPdfFragment.this) != null) {
									// dismissAllowingStateLoss does not throw if the activity
									// state has already been saved.
									getProgressDialog(OrtPdfFragment.this).dismissAllowingStateLoss();
									setProgressDialog(OrtPdfFragment.this, null);
								}
							}
						}
					}
				} else {
					AppLog.debug("onProgressChanged getChildFragmentManager is null!");
				}
			}
		};

		return ret;
	}

	/**
	 * WebViewClient クラス拡張
	 * 
	 * エラーメッセージ画面にアプリのテンプレートを適用するためWebViewClientを拡張する
	 */
	class PdfWebViewClient extends WebViewClient {
		/**
		 * ブラウザ履歴から1つ前のURLを取得する（再帰呼び出し）
		 * 
		 * @param list WebView履歴リスト
		 * @param currentUrl 現在計測中のURL
		 * @param efficientCursor 有効走査カーソルポイント（再帰回数用）
		 * @return 次の有効URL
		 */
		private String findPreviousUrl(WebBackForwardList list, String currentUrl, int efficientCursor) {
			// onReceivedError starts with cursor 1. With history [A,B,C], cursor 1 reads index 1
			// (B). If B equals the failing URL, cursor 2 reads A. Cursor 3 gives size minus cursor
			// = 0, which returns null. Recursion depth is bounded by the history size.
			if (list != null && (list.getSize() - efficientCursor) > 0) {
				WebHistoryItem history = null;

				// 一度取得して履歴から利用可能か検査する
				history = list.getItemAtIndex(list.getSize() - efficientCursor - 1);

				if (history == null) {
					return null;
				}

				// 現在ロードしたURLと同じか検査する
				String chk = history.getUrl();
				if (chk != null && chk.equals(currentUrl)) {
					// 同じURLであれば再帰処理でカーソルを移動する
					return findPreviousUrl(list, currentUrl, efficientCursor + 1);
				} else {
					// 最終的に見つかった有効なURLを返却する
					return history.getUrl();
				}
			} else {
				// 対象となるURLがない場合はnullを返却する
				return null;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Locale locale = Locale.getDefault(); 
			InputStream is;

			// JAPAN is ja_JP and JAPANESE is ja. Any other locale, including other Japanese
			// regions, gets the English page.
			if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
				is = getRootView(OrtPdfFragment.this).getResources().openRawResource(R.raw.loaderror_ja);
			} else {
				is = getRootView(OrtPdfFragment.this).getResources().openRawResource(R.raw.loaderror);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				// readLine strips line breaks, so the page lines are joined with no newlines.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					AppLog.errorThrowable(e.getMessage(), e);
				}
			}

			String errorPageData = sb.toString();

			// Literal replacement of every ${message} placeholder with the WebView's error
			// description.
			String errorMessage = errorPageData.replace("${message}", description);

			WebBackForwardList list = view.copyBackForwardList();
			String previousUrl = findPreviousUrl(list, failingUrl, 1);

			// カスタム用エラーページ表示
			view.loadDataWithBaseURL(getErrorPageUrl(), errorMessage, "text/html", "utf-8", previousUrl);

			CampusUtils.showMessage(getActivity(), description);
			AppLog.warn("errorCode=" + errorCode + ",history=" + previousUrl);
		}

		/**
		 * WebViewに保存したHTTP認証用のユーザー名・パスワードで認証する
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Reads the credentials that onActivityCreated saved. Null means none are stored for
			// this host and realm, and the request is cancelled.
			String[] up = view.getHttpAuthUsernamePassword(host, realm);

			if (up == null) {
				AppLog.error("Username/password for domain is null: " + host + " with realm = " + realm);
				handler.cancel();
				return;
			}

			// Proceeds only when there are exactly two entries, taken as username and password.
			if (up.length == 2) {
				handler.proceed(up[0], up[1]);
			} else {
				AppLog.error("May be wrong username/password for domain: " + host + " with realm = " + realm);
				handler.cancel();
				return;
			}
		}

		/**
		 * ロード対象URLの解析を実施
		 * 
		 * PDF閲覧URLはダウンロードし、それ以外は本WebViewでロードする
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Downloads only PDF view URLs, using the clicked URL as given. If the save location
			// is the SD card and external storage is not mounted, it alerts and skips the
			// download. Both branches return true.
			if (StringUtil.isNotEmpty(url) && isPdfViewUrl(url)) {
				AttachFileLocation location = VideoSettings.getSavingLocation(getActivity());

				if (location == AttachFileLocation.SD_CARD && ! FileUtil.isExternalStorageMounted()) {
					CampusUtils.showAlert(OrtPdfFragment.getActivity(OrtPdfFragment.this), "", getActivity(OrtPdfFragment.this).getString(R.string.not_found_sd_card));
					return true;
				} else {
					// ストレージ状態が正の場合のみファイルダウンロード処理を実施
					OrtPdfFragment.startDownload(OrtPdfFragment.this, url, getActivity(), location);
				}

				return true;
			} else {
				// PDF閲覧URL以外はロードシーケンスを継続する
				view.loadUrl(url);
				return true;
			}
		}
	}

	/**
	 * アカウント情報からURLを組み立て、PDFのダウンロードまたはWebViewでの表示を開始する
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These fields are set first because the download thread and the result Runnables read
		// them through the static accessors.
		activity = getActivity();
		webView = (WebView) rootView.findViewById(R.id.ort_pdf_view);
		childManager = getFragmentManager();

		// アカウント情報からアクセス用URLを組み立てる
		try {
			// 各端末が持つアカウントから情報を取得
			NamedLink account = AccountStore.getAccount(activity);
			// ログイン用URLを組み立てる
			ortPdfUrl = CampusUtils.secureAuthUrl + 
					"/direct?continue=" + URLEncoder.encode(ortPdfUrl, "UTF-8") + 
					"&u=" + Uri.encode(account.getName()) + "&a=" + Uri.encode(account.getAuthToken());

			// WebViewプロパティに認証用ユーザー名とパスワードを保存しておく
			webView.setHttpAuthUsernamePassword("www.portal.example", "www.portal.example", account.getName(), account.getPassword());
			// The same credentials are saved again under the host key with :80 appended, so a
			// lookup by either key finds them.
			webView.setHttpAuthUsernamePassword("www.portal.example:80", "www.portal.example", account.getName(), account.getPassword());

		} catch (InvalidAccountException e) {
			// An account error shows a dialog and returns before setRetainInstance.
			// super.onActivityCreated is still called on every exit path.
			AppLog.warnThrowable(e.getMessage(), e);

			CampusUtils.handleAccessError(activity);
			InvalidAccountException.showErrorDialog(activity, e);

			super.onActivityCreated(savedInstanceState);
			return;
		} catch (IOException e) {
			// URLEncoder.encode's UnsupportedEncodingException is an IOException, so an encoding
			// failure lands here.
			AppLog.debugThrowable(e.getMessage(), e);

			CampusUtils.handleAccessError(activity);
			CampusUtils.showMessage(activity, activity.getString(R.string.server_connection_failed));

			super.onActivityCreated(savedInstanceState);
			return;
		}

		AppLog.debug("ort_pdf_url=" + ortPdfUrl);

		// A case-sensitive check on the already wrapped URL. URL encoding leaves letters
		// unchanged, so "PdfView" inside the encoded continue value still matches. The wrapped URL
		// is then passed to downloadPdf.
		if (ortPdfUrl != null && ortPdfUrl.contains("PdfView")) {
			AttachFileLocation location = VideoSettings.getSavingLocation(getActivity());

			if (location == AttachFileLocation.SD_CARD && ! FileUtil.isExternalStorageMounted()) {
				CampusUtils.showAlert(activity, "", activity.getString(R.string.not_found_sd_card));
				super.onActivityCreated(savedInstanceState);
				return;
			} else {
				// ストレージ状態が正の場合のみファイルダウンロード処理を実施

				AppLog.debug("default report url->" + ortPdfUrl);

				// PDFダウンロード
				downloadPdf(ortPdfUrl, getActivity(), location);
			}
		} else {
			// The non-PDF branch sets up the WebView with PdfWebViewClient and the progress chrome
			// client, then loads the wrapped URL.
			webView.requestFocus();
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			webView.getSettings().setJavaScriptEnabled(true);	// JavaScript有効
			// UserAgentを設定する
			webView.getSettings().setUserAgentString(CampusUtils.getUserAgent(activity));
			webView.setWebViewClient(new PdfWebViewClient());
			webView.getSettings().setSupportZoom(true);            // 画面ピンチ有効
			webView.getSettings().setLoadWithOverviewMode(true);   // WebView表示時のズーム自動調整を有効化
			webView.setWebChromeClient(createChromeClient(activity));
			webView.loadUrl(ortPdfUrl);
		}

		// Reached only on the download or WebView paths, after which the instance is retained
		// across configuration changes.
		setRetainInstance(true);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 帳票画面のviewを作成し、引数から「ortPdfUrl」を取得する
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Reads the URL before onActivityCreated wraps it. Inflating with a null parent means the
		// root's layout parameters are not resolved against any container.
		ortPdfUrl = getArguments().getString("ort_pdf_url");
		this.rootView = inflater.inflate(R.layout.ort_pdf, null);

		return this.rootView;
	}

	/**
	 * PDFダウンロードスレッド起動
	 * 
	 * @param pdfUrl PDFのURL
	 * @param activity ホストするアクティビティ
	 * @param location 保存先
	 */
	private void downloadPdf(final String pdfUrl, Activity activity, AttachFileLocation location) {
		// レポート閲覧用モーダルウィンドウ起動
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted before the thread starts, so on the Handler's own thread this Runnable
				// runs before any result the thread posts later. The result Runnables can then
				// find and dismiss this dialog.
				progressDialog = FragmentNavigator.showMessageDialog(getChildManager(OrtPdfFragment.this), R.string.loadingfile, "process");
			}
		});

		// ダウンロードスレッド開始
		(new PdfDownloadThread(this, location, pdfUrl, activity)).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference to the destroyed view. A retained instance gets a new one from the
		// next onCreateView.
		rootView = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};
}
