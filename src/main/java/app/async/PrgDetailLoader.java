/*
 * Loads the program detail for a lecture in the background and then starts its playback.
 * doInBackground reads the detail from storage or over HTTP, depending on protocol. A detail that
 * carries a code or a message cancels the task; otherwise the detail is committed through
 * BitDataSync, and the result is stamped with the user id and public settings. Without a cancel,
 * onPostExecute shows a toast for a null detail or else calls CampusUtils.startPlayback with the
 * stored params and list position. After a cancel, onCancelled(PrgDetail) treats a 401 as an
 * expired session and otherwise passes the detail to the callback.
 */
package app.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exception.PrgDetailException;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.auth.PrgDetailFetcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PrgDetailLoader extends AsyncTask<LearningParams, Void, PrgDetail> {
    /**
     * The activity and the dialog are held weakly so the task does not keep a closed screen alive;
     * doInBackground and both result callbacks recheck the activity before using it.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<AirCampusLoadingDialogFragment> fragmentRef;
    private DetailCallback callback;
    private VideoSourceProtocol protocol;
    private String userId;
    /**
     * This is set from the first execute argument in doInBackground and read again in
     * onPostExecute. It stays null if the activity was unavailable at start, but that path returns
     * a null detail, which onPostExecute handles before params is used.
     */
    private LearningParams params;
    private boolean airSearch = false;
    private boolean playFromStart = false;
    /**
     * items, itemIndex, txItem, courseItem, lecIndex and txIndex are set only by the second
     * constructor; the other constructors leave them null or zero, and these values are passed to
     * startPlayback as they are.
     */
    private ArrayList<LearningItem> items;
    private int itemIndex;
    private CourseItemLec courseItem;
    private TxCourseItemLec txItem;
    private int lecIndex;
    private int txIndex;

    public PrgDetailLoader(Activity activity, String userToken, AirCampusLoadingDialogFragment fragment, VideoSourceProtocol protocol, DetailCallback callback) {
        this.userId = userToken;
        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);
        this.protocol = protocol;
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public PrgDetailLoader(Activity activity, String userId, AirCampusLoadingDialogFragment fragment, VideoSourceProtocol protocol,
                           DetailCallback callback, ArrayList<LearningItem> items, int itemIndex, TxCourseItemLec txItem,
                           CourseItemLec courseItem,int lecIndex, int txIndex) {
        this.userId = userId;
        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);
        this.protocol = protocol;
        this.fragmentRef = new WeakReference<>(fragment);
        this.items = items;
        this.itemIndex = itemIndex;
        this.txItem = txItem;
        this.courseItem = courseItem;
        this.lecIndex = lecIndex;
        this.txIndex = txIndex;
    }
    public PrgDetailLoader(Activity activity, String userToken, AirCampusLoadingDialogFragment fragment, VideoSourceProtocol protocol, DetailCallback callback, boolean playFromStart) {
        this.userId = userToken;
        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);
        this.protocol = protocol;
        this.fragmentRef = new WeakReference<>(fragment);
        this.playFromStart = playFromStart;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * A detail whose file name or category is non-empty is treated as an error reply, with the
     * file name logged as the code and the category as the message. The task is cancelled, but the
     * detail is still returned, so onCancelled(PrgDetail) receives it. Otherwise the detail is
     * committed with BitDataSync, and a null detail does nothing.
     */
    private void handleDetail(PrgDetail detail, Activity activity, LearningParams params) throws IOException {
        if(detail != null) {
            if(!detail.getFileName().isEmpty() || !detail.getCategory().isEmpty()) {
                Exception exception = new PrgDetailException("code:" + detail.getFileName() + " message:" +
                        detail.getCategory());
                AppLog.errorTaggedThrowable(PrgDetailLoader.class, "Failed GetPrgDetail ", exception);
                cancel(true);
            } else {
                BitDataSync.commitBitData(activity, params, detail);
            }
        }
    }

    @Override
    protected PrgDetail doInBackground(LearningParams... args) {
        Activity activity = activityRef.get();
        if (CampusUtils.isActivityUnavailable(activity)) {
            return null;
        }

        params = args[0];

        PrgDetail detail = null;
        try {
            switch (protocol) {
                case STORAGE:
                    // The storage case catches I/O errors itself, so a failed fetch still falls
                    // through to loadDetailQuietly. A fetch that returned a detail before the
                    // commit threw keeps that detail and skips the fallback.
                    try {
                        detail = PrgDetailFetcher.fetchDownloadDetail(params, activity, false);
                        handleDetail(detail, activity, params);
                    } catch (IOException e) {
                        AppLog.errorThrowable("Storage Error." + e.getMessage(), e);
                    }

                    if(detail == null) {
                        detail = PrgDetail.loadDetailQuietly(params.getFullName(), activity);
                    }
                    break;
                // In the HTTP case an IOException reaches the outer catch and cancels the task;
                // detail may already be set at that point.
                case HTTP:
                    detail = PrgDetailFetcher.fetchStreamDetail(params, activity);
                    handleDetail(detail, activity, params);
                    break;
            }
        } catch (ParserConfigurationException | SAXException e) {
            AppLog.errorThrowable("Slide XML Parse Error.", e);
            this.cancel(true);
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.cancel(true);
        }
        // The detail is stamped on the cancel paths too: its code becomes userId, enabled follows
        // isPublic, and level takes the subtitle only for public params.
        if(detail != null) {
            detail.setCode(userId);
            detail.setEnabled(params.getIsPublic());
            if(params.getIsPublic()) {
                detail.setLevel(params.getSubtitle());
            }
        }
        return detail;
    }

    /**
     * Runs instead of onPostExecute after any cancel call. dismissAllowingStateLoss is called on the fragment before the
     * activity check, so it runs even when the screen is gone.
     */
    @Override
    protected void onCancelled(PrgDetail prgDetail) {
        super.onCancelled();

        AirCampusLoadingDialogFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        Activity activity = activityRef.get();
        if (CampusUtils.isActivityUnavailable(activity)) {
            return;
        }

        // handleDetail reads the file name as an error code. For example, a file name of 401 calls
        // AccountLoginTask.showSessionExpired and skips the callback, while 500 or a non-numeric
        // name goes to onDetailLoaded.
        if(prgDetail != null && StringUtil.isNumeric(prgDetail.getFileName())) {
            final int statusCode = Integer.valueOf(prgDetail.getFileName());
            if(statusCode == 401) {
                AccountLoginTask.showSessionExpired(activity, statusCode);
                return;
            }
        }
        // The callback receives the cancelled detail, which may be null or an error reply;
        // onPostExecute never calls it.
        callback.onDetailLoaded(prgDetail);
    }

    @Override
    protected void onPostExecute(PrgDetail prgDetail) {
        super.onPostExecute(prgDetail);
        Activity activity = activityRef.get();
        if (CampusUtils.isActivityUnavailable(activity)) {
            return;
        }
        // Nullチェック
        if(prgDetail == null) {
            // A null detail here comes from an activity that was unavailable at start, or from a
            // storage fetch and fallback that both returned null without any error.
            CampusUtils.showToast(activity, R.string.download_prgdetail_error_cannot_play);
            AirCampusLoadingDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return;
        }
        int navyVisHeight = CampusUtils.getWindowInset(activity.getWindow(), activity);

        AirSearchType airSearchType = airSearch ? AirSearchType.AIRSEARCH : AirSearchType.NONE;

        try{
            switch (protocol) {
                case STORAGE:
                    // Storage playback uses a content URI built from the video file name; the HTTP
                    // case passes null as the source with the same stream URL and account values.
                    final String playSource = FileUtil.buildContentUri(params.getVideoFileName());
                    CampusUtils.startPlayback(params.getFullName(), playSource, prgDetail
                            , VideoSourceProtocol.STORAGE, activity, navyVisHeight, airSearchType,
                            params.getStreamUrl(), params.getAccountId(), params.getAuthToken(), playFromStart,
                            false, items, itemIndex, txItem, courseItem, lecIndex, txIndex);
                    break;

                case HTTP:
                    CampusUtils.startPlayback(params.getFullName(), null, prgDetail
                            , VideoSourceProtocol.HTTP, activity, navyVisHeight, airSearchType,
                            params.getStreamUrl(), params.getAccountId(), params.getAuthToken(), playFromStart,
                            false, items, itemIndex, txItem, courseItem, lecIndex, txIndex);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable("Not Support Movie Encoding.", e);
        } finally {
            // dismissAllowingStateLoss is called whether playback started or the encoding failed.
            AirCampusLoadingDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    public interface DetailCallback {
        void onDetailLoaded(PrgDetail prgDetail);
    }
}
