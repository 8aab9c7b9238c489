/*
 * Shows a search web page in a WebView and turns tapped links into playback, material or download
 * work. onCreateView loads the user's downloaded videos into the static fileManagerRows list,
 * onActivityCreated sets up the WebView and logs in to fill userInfo, and setSearchParams supplies
 * the ids and loads the search page. AirSearchWebClient sends content links to openContentPage,
 * member links to requestMaterial and acm: links to handleAcmLink. Content links with a cur id
 * reach playDownloadedRow, which starts PrgDetailDownloadThread for a matching downloaded row and
 * PrgDetailLoadThread otherwise; both post their results to the main looper as runnables.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;
import app.async.AccountLoginTask;
import connection.ConnectionStateListener;
import app.xml.parser.PrgDetailXmlHandler;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchAuth;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsOldVersion;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsVersion34;
import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.dorvora.android.acmobileandroidzebra.receiver.ConnectionReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.LearningUrlParser;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.view.ACWebView;
import com.google.gson.Gson;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import learning.LearningObjLoader;
import app.auth.LearningParamsKeyParser;
import app.auth.PrgDetailFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AirSearchFragment extends Fragment implements AccountLoginTask.LoginResultListener, VideoMaterialRepository.VideoCallback, ConnectionStateListener {
    /**
     * Base URL for the bundled error page that onReceivedError loads, so relative references in
     * that HTML resolve against the mobile API host.
     */
    private static final String errorPageUrl = CampusUtils.mobileApiUrl + "/error.html";
    /**
     * Registered in onViewCreated with this fragment as listener, so connectivity changes arrive
     * in onNetworkStateChanged; unregistered in onDestroy.
     */
    private ConnectionReceiver connectionReceiver;
    private TextView networkFailedView;
    /**
     * Login result from onLoginSuccess; handleAcmLink ignores acm links while this is still null.
     */
    private NamedLink userInfo;
    private View rootView = null;
    private View webViewLayout;
    private View faqLayout;
    private TextView faqLink;
    /**
     * Set in onAttach only when the host is a LectureDownloadActivity, otherwise null; the worker
     * threads and runnables reach it through getLectureActivity.
     */
    private LectureDownloadActivity lectureActivity;
    private ACWebView airSearchWebView;
    private MenuObject firstMenu;
    private MenuObject secondMenu;
    private FragmentManager fragmentManager = null;
    private String pendingUrl = null;
    private String pendingPath = null;
    private String userId;
    private String accountId;
    /**
     * Full URL of the last link the web client let through unhandled; passed to
     * AirSearchDialogFragment and read by PrgDetailLoadThread through getProgramId.
     */
    private String programId = null;
    /**
     * When true, onPageFinished hides the FAQ bar on every page.
     */
    private boolean acmOnlyMode;
    /**
     * Chooses whether onPageFinished records the finished page into lastUrl (true) or currentUrl
     * (false).
     */
    private boolean pageLoaded = false;
    private String currentUrl;
    private String lastUrl;
    private View loadingView;
    private AirCampusLoadingDialogFragment progressDialog;
    /**
     * Integer from the cur query parameter of the last content link, null when absent; non-null
     * makes fetchPrgDetail take the playDownloadedRow path, and PrgDetailLoadThread copies it into
     * the detail's level.
     */
    private Integer currentCurId;
    /**
     * Package-visible so the threads and runnables read it directly; handleAirSearchAuth,
     * fetchPrgDetail and the member-link handler each overwrite it, so it reflects the latest link
     * handled.
     */
    LearningParams learningParams;
    LearningObj learningObj;
    /**
     * Set in onActivityCreated; the login paths and loadFileRows use it and find null if they run
     * earlier.
     */
    private Activity hostActivity;
    /**
     * onCreateView cancels the running task before starting a new one; the login listener in
     * loadFileRows replaces it without cancelling.
     */
    private FileRowLoadTask fileRowTask = null;
    /**
     * Cursor of the latest provider query, closed by loadFileRows once its rows are read or a
     * failure occurs.
     */
    private Cursor fileCursor = null;
    /**
     * Static list shared by every instance: FileRowLoadTask replaces its contents and
     * playDownloadedRow searches it, both synchronized on the list object.
     */
    public static ArrayList<FileManagerRow> fileManagerRows = new ArrayList<>();
    /**
     * Last dialog created; a new one is added only while this one is not showing, so repeated taps
     * don't stack dialogs.
     */
    private AirSearchDialogFragment playbackFragment;
    /**
     * Static search type for the next storage playback: playDownloadedRow derives it from the
     * selected row, and PrgDetailDownloadThread can force AIRSEARCH before PlaybackRunnable reads
     * it.
     */
    public static AirSearchType airSearchType;

    /**
     * Holds the detail fetch subscription from openContentPage; disposing it in onDestroy stops
     * results reaching a destroyed fragment.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * initializes this class; playLearningParams hands it to startDownloadTask.
     */
    private static Handler mainHandler = new Handler();

    // Accessors for the thread and runnable classes of this package
    static LectureDownloadActivity getLectureActivity(AirSearchFragment fragment) {
        // Null until onAttach has seen a LectureDownloadActivity host.
        return fragment.lectureActivity;
    }

    static String getProgramId(AirSearchFragment fragment) {
        return fragment.programId;
    }

    static Integer getCurrentCurId(AirSearchFragment fragment) {
        return fragment.currentCurId;
    }

    /**
     * Checks url against the token stored in userInfo. SUCCESS rebuilds learningParams and
     * learningObj from the URL and opens AirSearchDialogFragment as a child dialog; INVALID_URL,
     * CONNECTION_FAILED and any other result each show their own message instead.
     */
    private void handleAirSearchAuth(String url) {
        AirSearchAuth authStatus = LearningUrlParser.validateAuthUrl(url, userInfo.getAuthToken());
        if (authStatus == AirSearchAuth.SUCCESS) {
            learningParams = LearningUrlParser.buildLearningParams(url, userInfo);
            learningObj = LearningUrlParser.parseLearningObject(url);
            boolean isActive = true;
            // A dialog that is already showing blocks a second one.
            if (playbackFragment != null && playbackFragment.isDialogShowing()) {
                isActive = false;
            }
            if (isActive) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                try {
                    playbackFragment = AirSearchDialogFragment.newInstance(learningParams, learningObj, AirSearchType.AIRSEARCH, programId, userId, null);
                    // Back presses and outside taps can't dismiss the dialog; its own code must
                    // close it.
                    playbackFragment.setCancelable(false);
                    fragmentTransaction.add(playbackFragment, null);
                    fragmentTransaction.commit();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
        } else if (authStatus == AirSearchAuth.INVALID_URL) {
            CampusUtils.showMessage(getActivity(), getString(R.string.as_url_invalid));
        } else if (authStatus == AirSearchAuth.CONNECTION_FAILED) {
            CampusUtils.showMessage(getActivity(), getString(R.string.server_connection_failed));
        } else {
            CampusUtils.showMessage(getActivity(), getString(R.string.authorization_failed));
        }
    }

    /**
     * Pulls an auth token out of the acm URI's path and stores it on userInfo before validating
     * that same path, because handleAirSearchAuth checks the path against userInfo's token.
     */
    private void handleAcmLink(String url) {
        Uri playUri = Uri.parse(url);
        String authUrl = LearningUrlParser.extractAuthToken(playUri.getPath());
        // The link is ignored until the login started in onActivityCreated has delivered userInfo.
        if (userInfo == null) {
            return;
        }
        userInfo.setAuthToken(authUrl);
        AppLog.debug(userInfo.getAuthToken());
        handleAirSearchAuth(playUri.getPath());
    }

    /**
     * A WebChromeClient without overrides, so the WebView gets the base class behaviour for its
     * chrome callbacks.
     */
    private WebChromeClient createChromeClient(Activity activity) {
        return new WebChromeClient() {};
    }

    /**
     * Runs on the FileRowLoadTask thread. It queries the provider for the current user's videos,
     * narrowed by a LIKE on video_keyword when prgNameFilter is not empty and sorted by the listed
     * columns, then turns each record into a FileManagerRow carrying its key, saved PrgDetail and
     * learning params. Records with no JSON, unparsable JSON, an unreadable saved detail or a
     * video_download_status of -1 are left out; an empty list comes back when nothing was queried.
     */
    private ArrayList<FileManagerRow> loadFileRows(final Context context, String prgNameFilter) {
        ArrayList<FileManagerRow> fileRows = new ArrayList<>();
        if (StringUtil.isNotEmpty(prgNameFilter)) {
            String[] projection = {"video_key", "cid", "learning_param", "mat_url", "video_download_status", "material_download_status", "title_program"};
            // The filter is wrapped in % so LIKE matches it anywhere: math becomes %math%.
            String[] whereArgs = {this.userId, "%" + prgNameFilter + "%"};
            fileCursor = context.getContentResolver().query(FileManagerProvider.VIDEO_KEY_URI, projection,
                    "aid=?  AND video_keyword like ?",
                    whereArgs, "aid,cid,pid,pid,sid,lecNO,lec_status");
        } else {
            String[] projection = {"video_key", "cid", "learning_param", "mat_url", "video_download_status", "material_download_status", "title_program"};
            String[] whereArgs = new String[1];
            // A null and an empty user id are both treated as no user.
            if (this.userId == null || this.userId.equals("")) {
                if (CampusUtils.isActivityValid(this.hostActivity)) {
                    Activity activity = this.hostActivity;
                    // Without a user id the rows are queried once the login has finished
                    AccountLoginTask.LoginResultListener loginResultListener = new AccountLoginTask.LoginResultListener() {
                        @Override
                        public void onLoginSuccess(NamedLink loggedInUserInfo) {
                            if (loggedInUserInfo != null) {
                                // The login's name becomes userId and its auth token becomes
                                // accountId, the pair that buildAirSearchUrl and the detail fetch
                                // later send.
                                AirSearchFragment.this.userId = loggedInUserInfo.getName();
                                AirSearchFragment.this.accountId = loggedInUserInfo.getAuthToken();
                                // A login that yields no name sends the user to the login screen
                                // instead of starting a load.
                                if (AirSearchFragment.this.userId == null || AirSearchFragment.this.userId.equals("")) {
                                    AccountLoginTask.redirectToLogin(AirSearchFragment.this.hostActivity, null);
                                    return;
                                }
                                whereArgs[0] = AirSearchFragment.this.userId;
                                // The new task passes an empty keyword, so its loadFileRows call
                                // comes back through this unfiltered branch and, with userId now
                                // set, runs the query in the else branch.
                                AirSearchFragment.this.fileRowTask = new FileRowLoadTask(AirSearchFragment.this.lectureActivity, R.layout.fragment_filemanager_edit_row, 0, "");
                                AirSearchFragment.this.fileRowTask.execute(new Void[0]);
                                return;
                            }
                            AccountLoginTask.redirectToLogin(AirSearchFragment.this.hostActivity, null);
                        }

                        @Override
                        public void onLoginFailure(Exception e) {
                            AccountLoginTask.handleError(AirSearchFragment.this.hostActivity, e);
                        }

                        @Override
                        public void onInvalidAccount(NamedLink account, Exception e) {
                            AccountLoginTask.handleError(AirSearchFragment.this.hostActivity, e);
                        }
                    };
                    // Nothing is queried in this call; with no valid host activity no login starts
                    // either.
                    new AccountLoginTask(activity, loginResultListener).execute(new Void[0]);
                }
            } else {
                whereArgs[0] = this.userId;
                fileCursor = context.getContentResolver().query(FileManagerProvider.VIDEO_KEY_URI, projection,
                        "aid=? ",
                        whereArgs, "aid,cid,pid,pid,sid,lecNO,lec_status");
            }
        }
        // No query ran, or the provider returned no cursor: the result is empty.
        if (fileCursor == null) {
            return fileRows;
        }
        try {
            if (fileCursor.moveToFirst()) {
                do {
                    String videoFileKey = fileCursor.getString(fileCursor.getColumnIndex("video_key"));
                    fileCursor.getInt(fileCursor.getColumnIndex("cid"));
                    String matUrl = fileCursor.getString(fileCursor.getColumnIndex("mat_url"));
                    int videoDownloadStatus = fileCursor.getInt(fileCursor.getColumnIndex("video_download_status"));
                    String matStatus = fileCursor.getString(fileCursor.getColumnIndex("material_download_status"));
                    String learningParamJson = fileCursor.getString(fileCursor.getColumnIndex("learning_param"));
                    // A record without saved JSON is logged and not added.
                    if (learningParamJson == null || learningParamJson.equals("")) {
                        AppLog.errorTagged(AirSearchDialogFragment.class, "No json is saved in Database, learningParamJson return null or empty");
                    } else {
                        // The parsed object picks the class Gson decodes into: key y holding a
                        // String plus key D holding a Boolean gives LearningParamsVersion34, y a
                        // String without a Boolean D gives LearningParams, and y missing or not a
                        // String gives LearningParamsOldVersion. For example {"y":"a","D":true}
                        // decodes as LearningParamsVersion34 and {"y":"a"} as LearningParams.
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(learningParamJson);
                        } catch (JSONException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                            // continue inside a do-while still evaluates the moveToNext condition,
                            // so the bad record is skipped and the loop goes on.
                            continue;
                        }
                        // The stored JSON tells which version of the params class wrote it
                        Object learningParamsObject = jsonObject.has("y") ? jsonObject.get("y") instanceof String ? (!jsonObject.has("D") || !(jsonObject.get("D") instanceof Boolean)) ? new Gson().fromJson(fileCursor.getString(fileCursor.getColumnIndex("learning_param")), LearningParams.class) : new Gson().fromJson(fileCursor.getString(fileCursor.getColumnIndex("learning_param")), LearningParamsVersion34.class) : new Gson().fromJson(fileCursor.getString(fileCursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class) : new Gson().fromJson(fileCursor.getString(fileCursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class);
                        String titlePrgHtml = fileCursor.getString(fileCursor.getColumnIndex("title_program"));
                        // The key returned by decryptKey becomes the row's file name and the key
                        // for loading or deleting the saved detail.
                        String videoFileKeyDecrypt = VideoFileDao.decryptKey(videoFileKey);
                        String videoFileName = LearningParamsKeyParser.parse(videoFileKeyDecrypt).getVideoFileName();
                        PrgDetail prgDetail;
                        try {
                            // A corrupt stream or unknown class skips just this record; any other
                            // IOException also deletes the video record for that key.
                            prgDetail = PrgDetail.loadDetail(videoFileKeyDecrypt, context);
                        } catch (StreamCorruptedException | ClassNotFoundException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                            continue;
                        } catch (IOException e) {
                            VideoFileDao.deleteByKey(context, videoFileKeyDecrypt);
                            AppLog.errorThrowable(e.getMessage(), e);
                            continue;
                        }
                        FileManagerRow row = new FileManagerRow();
                        row.setPrgDetail(prgDetail);
                        row.setFolderPath(videoFileName);
                        row.setFileName(videoFileKeyDecrypt);
                        // The row's lastModified holds the material URL, and its thumbnailUrl, set
                        // below, holds the title_program text; readers of the row must expect that
                        // mapping.
                        row.setLastModified(matUrl);
                        if (matStatus != null) {
                            row.setType(matStatus);
                        }
                        // Old and version-34 params are copied field by field into a new
                        // LearningParams: getRoom fills the auth token, getPrefix the account id,
                        // and an empty material list becomes null.
                        if (learningParamsObject != null) {
                            if (learningParamsObject instanceof LearningParams) {
                                row.setLearningParams((LearningParams) learningParamsObject);
                            } else if (learningParamsObject instanceof LearningParamsOldVersion) {
                                List<LearningParams.Material> materialList = new ArrayList<>();
                                LearningParamsOldVersion oldObject = (LearningParamsOldVersion) learningParamsObject;
                                if (((LearningParamsOldVersion) learningParamsObject).getMaterials() != null) {
                                    for (LearningParamsOldVersion.Material learningParamsOldVersion : oldObject.getMaterials()) {
                                        LearningParams.Material material = new LearningParams.Material();
                                        material.setUrl(learningParamsOldVersion.getUrl());
                                        material.setTitle(learningParamsOldVersion.getTitle());
                                        materialList.add(material);
                                    }
                                }
                                row.setLearningParams(new LearningParams.LearningParamsBuilder().setFileName(oldObject.getFileName()).setCourseCode(oldObject.getCourseCode()).setInstructor(oldObject.getInstructor()).setTerm(oldObject.getTerm()).setSection(oldObject.getSection()).setSchoolYear(oldObject.getSchoolYear()).setLectureNo(oldObject.getLectureNo()).setCampus(oldObject.getCampus()).setAuthToken(oldObject.getRoom()).setSessionNo(oldObject.getSessionNo()).setLectureTitle(oldObject.getLectureTitle()).setSubject(oldObject.getSubject()).setLocation(oldObject.getLocation()).setGrade(oldObject.getGrade()).setCategory(oldObject.getCategory()).setMediaUrl(oldObject.getMediaUrl()).setStreamUrl(oldObject.getStreamUrl()).setLanguage(oldObject.getLanguage()).setAccountId(oldObject.getPrefix()).setMaterials(materialList.size() > 0 ? materialList : null).setDepartment(oldObject.getDepartment()).setUnit(oldObject.getUnit()).setSubtitle(oldObject.getSubtitle()).setIsPublic(oldObject.getIsPublic()).build());
                            } else {
                                // Only LearningParamsVersion34 reaches this branch, since the
                                // decoder produces just three classes.
                                List<LearningParams.Material> materialList2 = new ArrayList<>();
                                LearningParamsVersion34 oldObject2 = (LearningParamsVersion34) learningParamsObject;
                                if (((LearningParamsVersion34) learningParamsObject).getMaterials() != null) {
                                    for (LearningParamsVersion34.Material learningParamsUrl : oldObject2.getMaterials()) {
                                        LearningParams.Material material2 = new LearningParams.Material();
                                        material2.setUrl(learningParamsUrl.getUrl());
                                        material2.setTitle(learningParamsUrl.getTitle());
                                        materialList2.add(material2);
                                    }
                                }
                                row.setLearningParams(new LearningParams.LearningParamsBuilder().setFileName(oldObject2.getFileName()).setCourseCode(oldObject2.getCourseCode()).setInstructor(oldObject2.getInstructor()).setTerm(oldObject2.getTerm()).setSection(oldObject2.getSection()).setSchoolYear(oldObject2.getSchoolYear()).setLectureNo(oldObject2.getLectureNo()).setCampus(oldObject2.getCampus()).setAuthToken(oldObject2.getRoom()).setSessionNo(oldObject2.getSessionNo()).setLectureTitle(oldObject2.getLectureTitle()).setSubject(oldObject2.getSubject()).setLocation(oldObject2.getLocation()).setGrade(oldObject2.getGrade()).setCategory(oldObject2.getCategory()).setMediaUrl(oldObject2.getMediaUrl()).setStreamUrl(oldObject2.getStreamUrl()).setLanguage(oldObject2.getLanguage()).setAccountId(oldObject2.getPrefix()).setMaterials(materialList2.size() > 0 ? materialList2 : null).setDepartment(oldObject2.getDepartment()).setUnit(oldObject2.getUnit()).setSubtitle(oldObject2.getSubtitle()).setIsPublic(oldObject2.getIsPublic()).build());
                            }
                        } else {
                            // Gson gave null for this record; the row is still added, without
                            // learning params.
                            AppLog.errorTagged(AirSearchDialogFragment.class, "Cannot parse json to object, learningParams return null");
                        }
                        // Every row starts out selected.
                        row.setSelected(Boolean.TRUE);
                        row.setThumbnailUrl(titlePrgHtml);
                        // A video_download_status of -1 keeps the fully built row out of the
                        // result.
                        if (videoDownloadStatus != -1) {
                            fileRows.add(row);
                        }
                    }
                } while (fileCursor.moveToNext());
            }
            // On normal exit the cursor is closed here; the catch blocks below close it on failure
            // as well.
            if (fileCursor != null) {
                fileCursor.close();
            }
        } catch (SQLException | JSONException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            if (fileCursor != null) {
                fileCursor.close();
            }
        } catch (Throwable th) {
            if (fileCursor != null) {
                fileCursor.close();
            }
            throw th;
        }
        return fileRows;
    }

    /**
     * Login redirect whose continue target is the search page, carrying the URI-encoded userId and
     * accountId; both must be set by setSearchParams or the login listener before the page is
     * loaded.
     */
    private String buildAirSearchUrl() {
        return CampusUtils.secureAuthUrl + "/direct?continue=https://www.lecture-service.example/svlAirSearch/&u=" + Uri.encode(this.userId) + "&a=" + Uri.encode(this.accountId) + "&device_type=" + "android";
    }

    /**
     * The one-element arrays are mutable slots shared by PrgDetailLoadThread and the runnables it
     * posts; the dialog slot starts null, so their dismiss steps act only if it gets filled. The
     * handler is bound to the main looper, so those runnables run on the UI thread.
     */
    private Thread createPrgDetailThread(final VideoFileStatus status) {
        Handler handler = new Handler(Looper.getMainLooper());
        PrgDetail[] prgDetail = {null};
        AirCampusLoadingDialogFragment[] dialog = {null};
        return new PrgDetailLoadThread(this, status, prgDetail, dialog, handler);
    }

    /**
     * Runs on the Rx io thread. It requests the program detail XML for prg with the given user and
     * account, parses it with PrgDetailXmlHandler, and rebuilds learningParams and learningObj
     * from prg and the parsed grade and course name. A null cur id opens AirSearchDialogFragment;
     * otherwise playDownloadedRow runs with the stored download status. An IOException is logged
     * and the loading dialog is still dismissed at the end; a SAXException escapes after
     * disconnecting, skips that dismissal and reaches onPrgDetailError.
     */
    private void fetchPrgDetail(String prg, String user, String account) throws IOException, ParserConfigurationException, SAXException {
        URL url = new URL(CampusUtils.prgDetailUrl + "?u=" + Uri.encode(user) + "&a=" + Uri.encode(account) + "&prg=" + prg);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 5 s to connect, 8 s per read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser saxParser = spf.newSAXParser();
        try {
            // Tags this thread's socket traffic for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1012);
            AppLog.info("Response Code=" + conn.getResponseCode() + ",Response Messages=" + conn.getResponseMessage());
            InputStream inputStream = conn.getInputStream();
            InputSource is = new InputSource(inputStream);
            PrgDetailXmlHandler handler = new PrgDetailXmlHandler();
            saxParser.parse(is, handler);
            inputStream.close();
            PrgDetail prgDetail = handler.getPrgDetail();
            // The account id slot gets userId and the auth token slot gets accountId, the same
            // pairing the member-link handler uses.
            this.learningParams = new LearningParams.LearningParamsBuilder().setFileName(prg).setAccountId(userId).setAuthToken(accountId).build();
            this.learningObj = new LearningObj();
            this.learningObj.setLanguage("Air Search");
            this.learningObj.setObjectCode(prgDetail.getGrade());
            this.learningObj.setDescription(prgDetail.getCourseName());
            boolean isActive = true;
            if (this.playbackFragment != null && this.playbackFragment.isDialogShowing()) {
                isActive = false;
            }
            if (isActive) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                try {
                    this.playbackFragment = AirSearchDialogFragment.newInstance(this.learningParams, this.learningObj, AirSearchType.AIRSEARCH, this.programId, this.userId, this.currentCurId);
                    // With a cur id the dialog built above is never added; playback goes through
                    // the downloaded-row lookup, using the download status stored under the
                    // params' full name.
                    if (this.currentCurId != null) {
                        playDownloadedRow(VideoFileDao.getDownloadStatusByKey(this.hostActivity, this.learningParams.getFullName()));
                    } else {
                        this.playbackFragment.setCancelable(false);
                        fragmentTransaction.add(this.playbackFragment, null);
                        fragmentTransaction.commit();
                    }
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            AppLog.errorTagged(AirSearchFragment.class, e.getMessage());
        } finally {
            conn.disconnect();
        }
        // Posted to the UI thread because this method runs on the io thread; requireActivity
        // throws if the fragment has been detached by then.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AirSearchFragment.this.progressDialog != null) {
                    AirSearchFragment.this.progressDialog.dismissAllowingStateLoss();
                    AirSearchFragment.this.progressDialog = null;
                }
            }
        });
    }

    /**
     * Adapter for Observable.create; userId and accountId are read when the io thread runs, not
     * when the link was tapped.
     */
    private void fetchPrgDetailRx(String prg, ObservableEmitter emitter) throws IOException, ParserConfigurationException, SAXException {
        fetchPrgDetail(prg, userId, accountId);
    }

    /**
     * Dismisses the loading dialog if it is still present.
     */
    private void onPrgDetailLoaded(Object result) {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Error path of the Rx fetch: dismisses the loading dialog and logs the message.
     */
    private void onPrgDetailError(Throwable throwable) {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        AppLog.errorTagged(AirSearchFragment.class, throwable.getMessage());
    }

    /**
     * The activated state set here is what shouldOverrideUrlLoading checks to route content and
     * member links; the spinner shown here stays until onPageFinished hides it.
     */
    private void showAirSearchTab() {
        rootView.findViewById(R.id.air_search_btn).setActivated(true);
        rootView.findViewById(R.id.my_library_btn).setActivated(false);
        loadingView.setVisibility(View.VISIBLE);
        airSearchWebView.loadUrl(buildAirSearchUrl());
    }

    public AirSearchFragment() {
        currentUrl = "";
        lastUrl = "";
    }

    public static Fragment newInstance() {
        return new AirSearchFragment();
    }

    /**
     * Runs on the plain thread started by requestMaterial. It fetches the download detail,
     * resolves the download URL and size, records them, rebuilds the learning object and detail,
     * saves detail, keywords and thumbnail, then starts the download task. Any exception aborts
     * the remaining steps and is only logged; a thumbnail failure alone is logged without
     * stopping.
     */
    private void playLearningParams(LearningParams params, VideoFileStatus status) {
        try {
            PrgDetail prgDetail = PrgDetailFetcher.fetchDownloadDetail(params, requireActivity(), true);
            Pair urlAndSize = DownloadManager2.resolveDownloadUrl(getActivity(), prgDetail);
            String downloadUrl = (String) urlAndSize.first;
            double downloadBytes = (Double) urlAndSize.second;
            // A new params object built from params, with the resolved download URL placed in its
            // department field.
            LearningParams downloadParams = new LearningParams.LearningParamsBuilder(params).setDepartment(downloadUrl).build();
            BitDataSync.commitBitData(getActivity(), downloadParams, prgDetail);
            LearningObj learningObject = LearningObjLoader.load(downloadParams);
            PrgDetail finalDetail = PlaybackHelper.fillPrgDetail(prgDetail, learningObject);
            PrgDetail.saveDetailQuietly(finalDetail, downloadParams.getFullName(), getActivity());
            SearchKeywordSaver.saveSearchKeywords(finalDetail, downloadParams, getActivity());
            try {
                DownloadManager2.downloadThumbnail(finalDetail, getActivity());
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            // The keyword joins remark, course name and grade with commas, skipping empty parts,
            // though a comma still precedes the course name when the remark is empty. Example:
            // remark empty, course C1, grade G2 gives ,C1,G2.
            StringBuffer sb = new StringBuffer();
            if (StringUtil.isNotEmpty(finalDetail.getRemark())) {
                sb.append(finalDetail.getRemark());
            }
            if (StringUtil.isNotEmpty(finalDetail.getCourseName())) {
                sb.append(",");
                sb.append(finalDetail.getCourseName());
            }
            if (StringUtil.isNotEmpty(finalDetail.getGrade())) {
                sb.append(",");
                sb.append(finalDetail.getGrade());
            }
            String keyword = sb.toString();
            // The size comes from resolveDownloadUrl and the object type from the reloaded
            // learning object.
            PlaybackHelper.startDownloadTask(getActivity(), downloadParams, null, downloadBytes, learningObject.getObjectType(), keyword, status, mainHandler, "");
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Needs a network connection and a passing debug check. It searches fileManagerRows for a row
     * matching learningParams and, if one is found, fetches its detail on PrgDetailDownloadThread
     * for storage playback; otherwise PrgDetailLoadThread loads the detail for downloadStatus.
     */
    private void playDownloadedRow(VideoFileStatus downloadStatus) {
        FileManagerRow selectedRow = null;
        if (!NetworkStatus.checkNetworkAndWarn(lectureActivity)) {
            return;
        }
        if (!PlaybackHelper.checkDebugDisabled(lectureActivity)) {
            return;
        }
        // A downloaded row matches when its key shares the first and last segment of the current key
        synchronized (fileManagerRows) {
            Iterator<FileManagerRow> it = fileManagerRows.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                FileManagerRow result = it.next();
                // Requires the full name to contain '-', since indexOf returning -1 makes
                // substring(0, -1) throw. Example: full name AB-12-X9 gives prefix AB and suffix
                // X9, so a row named AB-99-X9 matches; the first match wins.
                if (result.getFileName().startsWith(learningParams.getFullName().substring(0, learningParams.getFullName().indexOf("-"))) && result.getFileName().endsWith(learningParams.getFullName().substring(learningParams.getFullName().lastIndexOf("-") + 1))) {
                    selectedRow = result;
                    break;
                }
            }
        }
        if (selectedRow != null) {
            // Set before the thread starts; PrgDetailDownloadThread may overwrite it.
            airSearchType = AirSearchType.createAirSearchType(selectedRow.getPrgDetail());
            // Params rebuilt from the row's file name and the current auth token, keeping the
            // current account id.
            final LearningParams rowParams = new LearningParams.LearningParamsBuilder(LearningParamsKeyParser.parse(selectedRow.getFileName(), learningParams.getAuthToken())).setAccountId(learningParams.getAccountId()).build();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Shared with the thread and PlaybackRunnable; starts FALSE and is set when the detail
            // could not be fetched.
            final Boolean[] errorFlag = new Boolean[1];
            errorFlag[0] = Boolean.FALSE;
            final String folderPath = selectedRow.getFolderPath();
            final String grade = selectedRow.getPrgDetail().getGrade();
            // Measured here and handed to the thread for startPlayback.
            final int windowInset = CampusUtils.getWindowInset(this.lectureActivity.getWindow(), this.lectureActivity);
            if (!PlaybackHelper.checkDebugDisabled(this.lectureActivity)) {
                return;
            }
            new PrgDetailDownloadThread(this, folderPath, rowParams, handler, selectedRow, errorFlag, grade, windowInset).start();
        } else {
            // No downloaded match: the detail is loaded for the given download status instead.
            createPrgDetailThread(downloadStatus).start();
        }
    }

    /**
     * Takes the program id from the last path segment, cut at '?', and the cur id from the query,
     * then shows a non-cancelable loading dialog and runs fetchPrgDetail on an io thread with
     * results observed on the main thread. Example: .../content/P123?cur=45&x=1 gives prgId P123;
     * the matcher captures =45, and the text after its last '=' gives currentCurId 45.
     */
    private void openContentPage(String openUrl) {
        String str = "";
        String prgId = openUrl.contains("?") ? openUrl.substring(openUrl.lastIndexOf("/") + 1, openUrl.indexOf("?")) : openUrl.substring(openUrl.lastIndexOf("/") + 1);
        // The cur id is read only when cur is the first query parameter; any other URL clears it.
        if (openUrl.contains("?cur=")) {
            Matcher matcher = Pattern.compile("\\?cur(.*?)(&|$)").matcher(openUrl);
            if (matcher.find()) {
                str = matcher.group(1);
            }
            if (str == null || str.equals("")) {
                this.currentCurId = null;
            } else {
                // The captured value must be an integer, or parseInt throws on this thread.
                this.currentCurId = Integer.parseInt(str.substring(str.lastIndexOf("=") + 1));
            }
        } else {
            this.currentCurId = null;
        }
        this.progressDialog = FragmentNavigator.showMessageDialog(getChildFragmentManager(), R.string.loading, "showDialog");
        this.progressDialog.setCancelable(false);
        this.disposables.add(Observable.create(emitter -> fetchPrgDetailRx(prgId, emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onPrgDetailLoaded(result), error -> onPrgDetailError(error)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other host types leave lectureActivity null.
        if (context instanceof LectureDownloadActivity) {
            this.lectureActivity = (LectureDownloadActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_airsearch, container, false);
        this.fragmentManager = getFragmentManager();
        this.loadingView = this.rootView.findViewById(R.id.loading_progress);
        this.faqLayout = this.rootView.findViewById(R.id.FAQ_layout);
        this.faqLink = (TextView) this.rootView.findViewById(R.id.link_FAQ);
        this.webViewLayout = this.rootView.findViewById(R.id.webview_layout);
        this.networkFailedView = (TextView) this.rootView.findViewById(R.id.tvNetworkFailed);
        Spanned text = StringUtil.fromHtml("<a href=\"http://support.lecture-service.example/support/lecture/search/\">FAQ</a>");
        this.faqLink.setText(text);
        this.faqLink.setMovementMethod(LinkMovementMethod.getInstance());
        this.airSearchWebView = (ACWebView) this.rootView.findViewById(R.id.web_view);
        // Offline at creation: the spinner is hidden right away.
        if (NetworkStatus.isOffline(getActivity(), true)) {
            this.loadingView.setVisibility(View.GONE);
        }
        // The downloaded-row list is reloaded each time the view is created, cancelling any load
        // still running.
        if (CampusUtils.isActivityValid(this.lectureActivity)) {
            if (this.fileRowTask != null) {
                this.fileRowTask.cancel(true);
            }
            this.fileRowTask = new FileRowLoadTask(this.lectureActivity, R.layout.fragment_filemanager_edit_row, 0, "");
            this.fileRowTask.execute(new Void[0]);
        }
        return this.rootView;
    }

    /**
     * Sets hostActivity, which the login paths need, configures the WebView with JavaScript, DOM
     * storage, the app user agent and AirSearchWebClient, and starts the login whose callbacks are
     * this fragment's LoginResultListener methods.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.hostActivity = getActivity();
        this.airSearchWebView.requestFocus();
        this.airSearchWebView.setScrollBarStyle(33554432);
        this.airSearchWebView.setScrollbarFadingEnabled(true);
        this.airSearchWebView.getSettings().setJavaScriptEnabled(true);
        this.airSearchWebView.getSettings().setUserAgentString(CampusUtils.getUserAgent(this.hostActivity));
        this.airSearchWebView.setWebViewClient(new AirSearchWebClient());
        // HTTPS pages may not load plain-HTTP subresources.
        this.airSearchWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        this.airSearchWebView.getSettings().setDomStorageEnabled(true);
        WebChromeClient mWebChromeClient = createChromeClient(this.hostActivity);
        this.airSearchWebView.setWebChromeClient(mWebChromeClient);
        AccountLoginTask loginTask = new AccountLoginTask(this.hostActivity, this);
        loginTask.execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view unregisters the previous receiver first, so the activity never holds
        // two.
        if (this.connectionReceiver != null) {
            requireActivity().unregisterReceiver(this.connectionReceiver);
        }
        this.connectionReceiver = new ConnectionReceiver(this);
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        requireActivity().registerReceiver(this.connectionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending detail fetch from delivering results to this fragment.
        this.disposables.dispose();
        requireActivity().unregisterReceiver(this.connectionReceiver);
    }

    /**
     * Coming back online reloads the search page through showAirSearchTab, so every reconnect
     * starts a fresh load.
     */
    @Override
    public void onNetworkStateChanged(boolean isOnline) {
        if (!isOnline) {
            this.networkFailedView.setVisibility(View.VISIBLE);
        } else {
            this.networkFailedView.setVisibility(View.GONE);
            showAirSearchTab();
        }
    }

    /**
     * Stores the ids used by buildAirSearchUrl and the detail fetch, then loads the search page at
     * once, so onCreateView and onActivityCreated must have run: showAirSearchTab uses rootView,
     * loadingView and the configured WebView.
     */
    public void setSearchParams(MenuObject menuObj, MenuObject secondMenuObj, String userId, String accountId, boolean isAcmOnly) {
        this.firstMenu = menuObj;
        this.secondMenu = secondMenuObj;
        this.userId = userId;
        this.accountId = accountId;
        this.acmOnlyMode = isAcmOnly;
        showAirSearchTab();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The only place userInfo is set; handleAcmLink depends on it.
     */
    @Override
    public void onLoginSuccess(NamedLink loggedInUserInfo) {
        this.userInfo = loggedInUserInfo;
    }

    /**
     * Shows the error, then sends the user to the login screen with the rejected account.
     */
    @Override
    public void onInvalidAccount(NamedLink account, Exception e) {
        AccountLoginTask.handleError(this.hostActivity, e);
        AccountLoginTask.redirectToLogin(getActivity(), account);
    }

    @Override
    public void onLoginFailure(Exception e) {
        AccountLoginTask.handleError(this.hostActivity, e);
    }

    /**
     * Starts two things at once: MaterialRepository requests the material with this fragment as
     * callback, so onLoaded or onError follows, while a new thread runs playLearningParams with
     * the status read from the stored video_download_status for the params' full name.
     */
    public void requestMaterial(LearningParams params, String accessKey) {
        new MaterialRepository(getContext()).requestVideoMaterial(params.getFullName(), accessKey, params.getAccountId(), params.getAuthToken(), this);
        new Thread(() -> playLearningParams(params, VideoFileStatus.getDownload(VideoFileDao.queryVideoValues(getActivity(), params.getFullName()).getAsInteger("video_download_status")))).start();
    }

    /**
     * Dismisses the loading dialog, then asks another app to show the file through an ACTION_VIEW
     * intent with read permission on its URI; nothing opens while the activity is finishing, and a
     * missing viewer is only logged.
     */
    @Override
    public void onLoaded(MaterialFile materialFile) {
        if (this.progressDialog != null) {
            this.progressDialog.dismissAllowingStateLoss();
            this.progressDialog = null;
        }
        Activity activity = getActivity();
        if (!CampusUtils.isActivityFinishing(activity)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(materialFile.getFileUri(getContext()), materialFile.getUrl());
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }
    }

    /**
     * The material request failed: the loading dialog is dismissed and the error logged.
     */
    @Override
    public void onError(Exception e) {
        if (this.progressDialog != null) {
            this.progressDialog.dismissAllowingStateLoss();
            this.progressDialog = null;
        }
        AppLog.errorThrowable(e.getMessage(), e);
    }

    /**
     * Loads the downloaded rows off the main thread and publishes them to fileManagerRows on the
     * main thread.
     */
    private class FileRowLoadTask extends AsyncTask<Void, Void, ArrayList<FileManagerRow>> {
        private int layoutId;
        private int mode;
        private String keyword;
        private AirCampusLoadingDialogFragment loadingDialog = null;
        private Boolean hasFiles = Boolean.FALSE;
        private LectureDownloadActivity activity;

        private FileRowLoadTask(LectureDownloadActivity activity, int layoutId, int mode, String keyword) {
            this.layoutId = layoutId;
            this.mode = mode;
            this.keyword = keyword;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<FileManagerRow> doInBackground(Void... voids) {
            // hasFiles becomes TRUE when either status map has entries.
            Map<String, VideoFileStatus> downloadStatus = VideoFileDao.getLoadingStatusMap(this.activity);
            Map<String, VideoFileStatus> downloadStatusN = VideoFileDao.getEntryStatusMap(this.activity);
            if (downloadStatus.size() > 0 || downloadStatusN.size() > 0) {
                this.hasFiles = Boolean.TRUE;
            }
            // Calls the outer loadFileRows with this task's keyword; an empty keyword means no
            // filter.
            return AirSearchFragment.this.loadFileRows(this.activity, this.keyword);
        }

        @Override
        protected void onPostExecute(ArrayList<FileManagerRow> loadedRows) {
            // Locks the same list object that playDownloadedRow iterates under, so a search never
            // sees a half-replaced list.
            synchronized (AirSearchFragment.fileManagerRows) {
                AirSearchFragment.fileManagerRows.clear();
                AirSearchFragment.fileManagerRows.addAll(loadedRows);
            }
        }
    }

    /**
     * Routes link taps, records loaded URLs and FAQ visibility, and swaps failed loads for the
     * bundled error page.
     */
    class AirSearchWebClient extends WebViewClient {
        /**
         * Walks back through history starting at the entry before the last, skipping entries equal
         * to url, and returns the first different URL, or null when history runs out. Example:
         * history A, F, F with url F checks index 1 (F), then index 0 and returns A; history F, F
         * returns null.
         */
        private String previousUrl(WebBackForwardList history, String url, int stepsBack) {
            if (history == null || history.getSize() - stepsBack <= 0) {
                return null;
            }
            WebHistoryItem item = history.getItemAtIndex((history.getSize() - stepsBack) - 1);
            if (item == null) {
                return null;
            }
            String historyUrl = item.getUrl();
            if (historyUrl == null || !historyUrl.equals(url)) {
                return item.getUrl();
            }
            return previousUrl(history, url, stepsBack + 1);
        }

        /**
         * Hides the spinner once a page finishes; the FAQ bar shows only outside acm-only mode and
         * on URLs containing #viewArea.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (AirSearchFragment.this.pageLoaded) {
                AirSearchFragment.this.lastUrl = AirSearchFragment.this.airSearchWebView.getUrl();
            } else {
                AirSearchFragment.this.currentUrl = AirSearchFragment.this.airSearchWebView.getUrl();
            }
            if (AirSearchFragment.this.acmOnlyMode) {
                AirSearchFragment.this.faqLayout.setVisibility(View.GONE);
            } else if (AirSearchFragment.this.airSearchWebView.getUrl().contains("#viewArea")) {
                AirSearchFragment.this.faqLayout.setVisibility(View.VISIBLE);
            } else {
                AirSearchFragment.this.faqLayout.setVisibility(View.GONE);
            }
            AirSearchFragment.this.loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            AirSearchFragment.this.loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Loads a bundled error page in place of the failed one: the Japanese page for locales
         * equal to Locale.JAPAN or Locale.JAPANESE, the default page otherwise, with ${message}
         * replaced by the error description. A ja locale with another country, such as ja_US, gets
         * the default page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            InputStream errorPageInputStream;
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                errorPageInputStream = AirSearchFragment.this.rootView.getResources().openRawResource(R.raw.loaderror_ja);
            } else {
                errorPageInputStream = AirSearchFragment.this.rootView.getResources().openRawResource(R.raw.loaderror);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(errorPageInputStream));
            StringBuilder buf = new StringBuilder();
            try {
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lines are joined without their line breaks.
                    buf.append(line);
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            WebBackForwardList history = view.copyBackForwardList();
            String html = buf.toString().replace("${message}", description);
            String baseUrl = AirSearchFragment.errorPageUrl;
            // Used as the error page's history entry, so Back leads to the last page that differs
            // from the failed URL; null when there is none.
            String historyUrl = previousUrl(history, failingUrl, 1);
            view.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", historyUrl);
            CampusUtils.showMessage(AirSearchFragment.this.getActivity(), description);
            AppLog.warn("errorCode=" + errorCode + ",history=" + historyUrl);
        }

        /**
         * With the search tab active, URLs containing /content/ go to openContentPage and URLs
         * containing /member/OBU/ to requestMaterial, both consumed, with the /content/ test
         * first. With it inactive, only URLs starting with acm: are consumed. Every other URL is
         * stored as programId and left to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (AirSearchFragment.this.rootView.findViewById(R.id.air_search_btn).isActivated()) {
                if (url.contains("/content/")) {
                    AirSearchFragment.this.openContentPage(url);
                    return true;
                } else if (url.contains("/member/OBU/")) {
                    FragmentManager manager = AirSearchFragment.this.getChildFragmentManager();
                    AirSearchFragment.this.progressDialog = FragmentNavigator.showMessageDialog(manager, R.string.loadingMsg, "showMaterial");
                    AirSearchFragment.this.progressDialog.setCancelable(false);
                    // The material request starts 200 ms later on the main looper, after the
                    // loading dialog has been requested; the tapped URL is passed as the access
                    // key.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AirSearchFragment.this.learningParams = new LearningParams.LearningParamsBuilder().setAccountId(AirSearchFragment.this.userId).setAuthToken(AirSearchFragment.this.accountId).build();
                            AirSearchFragment.this.requestMaterial(AirSearchFragment.this.learningParams, url);
                        }
                    }, 200L);
                    return true;
                } else {
                    AirSearchFragment.this.programId = url;
                }
            } else if (url.matches("^acm:.*$")) {
                AirSearchFragment.this.handleAcmLink(url);
                return true;
            } else {
                AirSearchFragment.this.programId = url;
            }
            // The base WebViewClient returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
