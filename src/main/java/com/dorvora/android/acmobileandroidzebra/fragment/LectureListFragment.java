/*
 * Shows one course's lectures as a filtered, sectioned list and opens what each item points to:
 * local or streamed video, reference materials, surveys, comprehension tests, links and downloads.
 * refreshLectures asks the message repository for the course, and onResult copies the sections
 * into allSections, starts location lookups and refilters into incompleteSections, the list the
 * adapter draws. Adapter events come back through the section-listener methods, which build
 * LearningParams with buildParams and then start a load, a dialog or another activity. Each
 * confirmation dialog carries a request code that onButtonClick maps back to an action, and
 * activities started for a result refresh the host's progress in onActivityResult.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.EnqueteActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MenuItemDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SupportActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.enumtype.ExecLoActionConstants;
import com.dorvora.android.acmobileandroidzebra.enumtype.OptionLectureStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LectureEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.item.Lecture;
import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.SectionItem;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.google.gson.Gson;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;

import learning.LearningObjLoader;
import app.auth.PrgDetailFetcher;

import app.lecturelist.SectionListAdapter;

import app.locale.LocaleStrings;

import api.model.AccountListResponse;
import api.model.ApiResponse;

import org.json.JSONObject;
import org.xml.sax.SAXException;

import app.parser.LearningParamsBuilder;
import app.parser.LearningParamsFactory;

import app.net.DialogPrefs;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;

import app.course.api.CourseMessageRepository;
import app.course.api.CourseMessageRepositoryImpl;
import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.async.AuthSyncTask;
import app.async.PrgDetailLoader;
import app.async.StatusPollTask;

/**
 * The superclass supplies the errorDialog field used by onCreate and both error helpers. The
 * fragment is its own listener for the message and video repositories, for adapter section events,
 * for AlertDialogFragment results, for pull-to-refresh and for the error dialog's dismissal, so
 * each overriding callback below is reached from one of these sources rather than called directly.
 */
public class LectureListFragment extends com.dorvora.android.acmobileandroidzebra.fragment.ErrorDialogFragment implements CourseMessageRepository.MessageCallback, SectionListAdapter.SectionEventListener, AlertDialogFragment.OnDialogResultListener, VideoMaterialRepository.VideoCallback, SwipeRefreshLayout.OnRefreshListener, VideoMaterialRepository.VideoMaterialListCallback, DismissListener {

    /**
     * One handler shared by every instance and passed to PlaybackHelper and the download tasks so
     * they can post work back. The no-argument Handler constructor binds it to the looper of the
     * thread that first initialises this class.
     */
    private static Handler mainHandler = new Handler();

    ProgressBar loadingBar;
    AppCompatButton incompleteButton;
    AppCompatButton completedButton;
    AppCompatButton allButton;
    RecyclerView lectureRecycler;
    SwipeRefreshLayout refreshLayout;
    AppCompatImageButton backButton;
    TextView titleView;

    /**
     * Created in onCreateView over incompleteSections, so any change to that list has to be
     * followed by notifyDataSetChanged on this adapter before the rows reflect it.
     */
    private SectionListAdapter lectureAdapter;
    private CourseMessageRepository lectureRequester;

    /**
     * The filtered sections the adapter draws. filterSections rebuilds it from allSections, and
     * onResult clears it before refilling.
     */
    private final ArrayList<SectionItem> incompleteSections = new ArrayList<>();
    /**
     * Unfiltered copy of the last loaded sections. filterSections only reads it, so switching
     * filters does not lose items; only onResult replaces its contents.
     */
    private final ArrayList<SectionItem> allSections = new ArrayList<>();
    TextView noDataView;
    private OptionLectureStatus filterStatus = OptionLectureStatus.INCOMPLETE;

    /**
     * Runs the StatusPollTask scheduled by LectureDownloadTask after a download starts.
     * LectureDownloadTask swaps in a new Timer each time, and onDestroy cancels whichever one the
     * field holds.
     */
    private Timer refreshTimer = new Timer();
    private ProgressDialog progressDialog;
    /**
     * The loading dialog on screen, if any. Code that ends the work it covers dismisses it with
     * dismissAllowingStateLoss and sets the field to null, so the null checks in the other
     * callbacks skip it afterwards.
     */
    private AirCampusLoadingDialogFragment loadingDialog;
    private String accountId;
    private String authToken;
    private int roleType;
    private int version;
    private TxCourseItemLec txCourseItem;
    private CourseItemLec courseItem;
    private int courseId;
    private int completionId;
    private String courseName;
    /**
     * Downloads document URLs found in link items, passing the WebView cookies for the URL;
     * created in onCreate and its receiver stopped in onDestroy.
     */
    FileDownloader urlLauncher;
    /**
     * Lookup URL built by refreshLectures and read later in onResult for the per-section location
     * tasks, so it matches the most recent reload request.
     */
    private String locationUrl;
    private String programName;
    private boolean selectionChanged = false;
    /**
     * Given ErrorPageWebViewClient in onCreateView, so load failures in this view show the bundled
     * error page.
     */
    private WebView webView;
    private boolean pendingNavigation = false;
    /**
     * Set once playback has been started, so that the next onResume shows the loading bar one time and
     * then clears the flag.
     */
    private boolean reloadOnResume = false;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created anew in each onResume and unregistered and cleared in onPause, so one resume-pause
     * cycle registers one receiver with the activity.
     */
    private BroadcastReceiver syncCompleteProcess;
    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onDestroy. The action check ignores any
     * other broadcast delivered to it.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Called on the main thread by LocalBroadcastManager for each local broadcast matching the
        // filter registered in onResume.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The redraw goes through refreshOnDownloadUpdate, which posts it to the recycler, so
            // the rows pick up new download states from the database-backed adapter.
            if (intent.getAction() != null && intent.getAction().equals("INTENT_UPDATE_DOWNLOAD_ACTION")) {
                refreshOnDownloadUpdate();
            }
        }
    };

    /**
     * WebViewClient for the embedded view that swaps load failures for a local error page and
     * stops any page with a certificate error.
     */
    class ErrorPageWebViewClient extends WebViewClient {

        /**
         * num counts back from the end of the list, and the entry at size - num - 1 is examined.
         * Example: with 5 entries and num 1, index 3 is checked. If that entry is the failed URL,
         * the method recurses with num 2 and checks index 2. It returns null when there is no list
         * or when size <= num.
         */
        private String findPreviousUrl(WebBackForwardList b, String failedUrl, int num) {
            if (b == null || b.getSize() - num <= 0) {
                return null;
            }
            WebHistoryItem prevHistory = b.getItemAtIndex(b.getSize() - num - 1);
            if (prevHistory == null) {
                return null;
            }
            String prevUrl = prevHistory.getUrl();
            // Skipping entries equal to the failed URL keeps the error page's history entry from
            // naming the page that just failed.
            if (prevUrl != null && prevUrl.equals(failedUrl)) {
                return findPreviousUrl(b, failedUrl, num + 1);
            } else {
                return prevHistory.getUrl();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Builds the error page from a raw HTML resource chosen by locale and loads it in place of
         * the failed page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Exact Locale equality is used: ja_JP matches Locale.JAPAN and a bare ja matches
            // Locale.JAPANESE, while ja with any other country, or any other language, gets the
            // default page.
            Locale locale = Locale.getDefault();
            InputStream file;
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                file = view.getResources().openRawResource(R.raw.loaderror_ja);
            } else {
                file = view.getResources().openRawResource(R.raw.loaderror);
            }
            // InputStreamReader without a charset argument decodes with the default charset.
            BufferedReader r = new BufferedReader(new InputStreamReader(file));
            StringBuilder html = new StringBuilder();
            String line;
            try {
                // readLine drops the line breaks, so the lines are joined directly one after
                // another into a single string.
                while ((line = r.readLine()) != null) {
                    html.append(line);
                }
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                try {
                    r.close();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            // The ${message} placeholder in the resource is replaced by the WebView's error
            // description. The last argument is the history URL, so the error page is recorded in
            // history under the earlier page rather than the failed one; null is passed when no
            // such page exists.
            String src = html.toString();
            view.loadDataWithBaseURL(null,
                    src.replace("${message}", description),
                    "text/html",
                    "utf-8",
                    findPreviousUrl(view.copyBackForwardList(), failingUrl, 1));

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            error.getPrimaryError();
            // Cancelling stops the load for every certificate error; no path lets the page
            // continue.
            handler.cancel();
        }
    }

    /**
     * The keys written here are read back in onCreate, and ACCOUNTID and AUTHTOKEN are read again in
     * openSlide. Version 1 stores only CourseItemLec and every other version stores only
     * TxCourseItemLec, so the other field is null after onCreate. refreshLectures and buildParams branch
     * on version == 2, so versions 1 and 2 are the only values on which the stored and the used
     * item agree.
     */
    public static LectureListFragment newInstance(int version, int courseId, int completionId, String accountId, String authToken, int roleType, String courseName, String programName, TxCourseItemLec txCourseItem, CourseItemLec courseItem) {
        // The version and item are written first, and only one of the two item keys is present for
        // any version.
        LectureListFragment fragment = new LectureListFragment();
        Bundle args = new Bundle();
        args.putInt("version", version);
        if (version == 1) {
            args.putSerializable("CourseItemLec", courseItem);
        } else {
            args.putSerializable("TxCourseItemLec", txCourseItem);
        }
        args.putInt("CID", courseId);
        args.putInt("CMPLID", completionId);
        args.putString("ACCOUNTID", accountId);
        args.putString("AUTHTOKEN", authToken);
        args.putString("COURSENAME", courseName);
        args.putString("PROGRAMNAME", programName);
        args.putInt("ROLETYPE", roleType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments written by newInstance. It runs before onCreateView, which needs version
     * and roleType for the adapter, and before refreshLectures, which needs the course item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        urlLauncher = new FileDownloader(requireContext(), getChildFragmentManager());

        // The dialog is built only when the superclass holds none. getDisplayLanguage names the
        // language in the default locale's own language, so it reads English only under an English
        // default; every other language gets the Japanese text.
        if (this.errorDialog == null) {
            this.errorDialog = ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(), this.requireContext());
        }
        // Set on every creation, including when the superclass already held a dialog, so its
        // dismissal reaches this instance.
        this.errorDialog.setDismissListener(this);

        if (this.getArguments() != null) {
            this.version = this.getArguments().getInt("version");
            this.courseId = this.getArguments().getInt("CID");
            this.completionId = this.getArguments().getInt("CMPLID");
            this.accountId = this.getArguments().getString("ACCOUNTID");
            this.authToken = this.getArguments().getString("AUTHTOKEN");
            this.courseName = this.getArguments().getString("COURSENAME");
            this.programName = this.getArguments().getString("PROGRAMNAME");
            this.roleType = this.getArguments().getInt("ROLETYPE");
            this.txCourseItem = (TxCourseItemLec) this.getArguments().getSerializable("TxCourseItemLec");
            this.courseItem = (CourseItemLec) this.getArguments().getSerializable("CourseItemLec");
        }

        Locale locale = Locale.getDefault();

        // Built after the arguments are read, so it receives the account, token and role from
        // them; with no arguments these stay null and 0.
        this.lectureRequester = new CourseMessageRepositoryImpl(this.accountId, this.authToken, this.roleType, locale);
    }

    /**
     * Returns the playable lectures after learningItem in the flattened order of all sections;
     * playLecture passes them on to PrgDetailLoader as the queue. Only later items with lecture
     * type 1 that canAccess allows are kept. Example: flattened [A type 1, B type 8, C type 1 not
     * accessible, D type 1] with A selected gives [D]. An item that none of the three searches
     * finds gives an empty list.
     */
    public ArrayList<LearningItem> findNextItems(final LearningItem learningItem, final List<SectionItem> sections, final int version, final int roleType) {
        ArrayList<LearningItem> allItems = new ArrayList<>();
        for (SectionItem section : sections) {
            allItems.addAll(section.getItems());
        }
        // The position is searched three ways, each only when the previous found nothing: by
        // reference identity, then by equals, then by lecture type.
        int pos = -1;
        for (int i = 0; i < allItems.size(); ++i) {
            if (allItems.get(i) == learningItem) {
                pos = i;
                break;
            }
        }
        if(pos == -1) {
            for (int i = 0; i < allItems.size(); ++i) {
                if (allItems.get(i).equals(learningItem)) {
                    pos = i;
                    break;
                }
            }
        }
        // This fallback takes the first item in the flattened list with the same lecture type,
        // wherever it stands.
        if(pos == -1 && learningItem.getLectureType() != null) {
            for (int i = 0; i < allItems.size(); ++i) {
                if (allItems.get(i).getLectureType() != null && allItems.get(i).getLectureType().equals(learningItem.getLectureType())) {
                    pos = i;
                    break;
                }
            }
        }


        if (pos == -1) return new ArrayList<>();
        ArrayList<LearningItem> result = new ArrayList<>();
        // Only items after pos are scanned, so the selected item itself is never part of the
        // result.
        for (int i = pos + 1; i < allItems.size(); ++i) {
            if (allItems.get(i).getLectureType() != null
                    && allItems.get(i).getLectureType() == 1
                    && LearningItem.canAccess(allItems.get(i), version, roleType)) {
                result.add(allItems.get(i));
            }
        }
        return result;
    }

    /**
     * Repository callback for a course with no data: the loading bar is hidden, a short toast
     * shows, and the current list stays as it was.
     */
    @Override
    public void onEmpty() {
        loadingBar.setVisibility(View.GONE);
        Toast.makeText(requireContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds the views, wires the three filter buttons and creates the adapter over
     * incompleteSections, then starts the first load. onResume calls refreshLectures as well, so
     * the list is requested again when the fragment first resumes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View lectureListView = inflater.inflate(R.layout.fragment_lecture_list, container, false);

        this.loadingBar = (ProgressBar) lectureListView.findViewById(R.id.pbLoading);
        this.incompleteButton = (AppCompatButton) lectureListView.findViewById(R.id.btIncomplete);
        this.completedButton = (AppCompatButton) lectureListView.findViewById(R.id.btCompleted);
        this.allButton = (AppCompatButton) lectureListView.findViewById(R.id.btAll);
        this.lectureRecycler = lectureListView.findViewById(R.id.rvLectureList);
        this.refreshLayout = lectureListView.findViewById(R.id.srlLectureList);
        this.refreshLayout.setOnRefreshListener(this);
        this.webView = lectureListView.findViewById(R.id.wvLoadURL);
        this.backButton = lectureListView.findViewById(R.id.btBack);
        this.titleView = lectureListView.findViewById(R.id.tvTitle);
        this.noDataView = lectureListView.findViewById(R.id.tvNoDataClosedCourse);
        webView.setWebViewClient(new ErrorPageWebViewClient());
        // Starting on Incomplete makes currentFilter return INCOMPLETE for the first onResult,
        // matching the initial value of filterStatus.
        highlightFilter(R.id.btIncomplete);

        this.incompleteButton.setOnClickListener((button) ->
                LectureListFragment.this.selectIncomplete(button)
        );
        this.completedButton.setOnClickListener((button) ->
                LectureListFragment.this.selectCompleted(button)
        );
        this.allButton.setOnClickListener((button) ->
                LectureListFragment.this.selectAll(button)
        );
        // The adapter receives the fragment twice, once as its host and once as the section
        // listener, plus version and roleType for access checks.
        this.lectureAdapter = new SectionListAdapter(this, requireContext(), this.incompleteSections, this, this.version, this.roleType);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        lectureRecycler.setAdapter(this.lectureAdapter);
        lectureRecycler.setItemViewCacheSize(this.incompleteSections.size());
        lectureRecycler.setLayoutManager(layoutManager);
        // The load needs titleView and lectureRecycler, so it has to come after the view lookups
        // above.
        refreshLectures();

        this.backButton.setOnClickListener((view) ->
                LectureListFragment.this.onBackClicked(view)
        );
        return lectureListView;
    }

    private void onBackClicked(View view) {
        this.showErrorAndPop();
    }

    /**
     * Shows the inherited error dialog only when the fragment has a context, the dialog exists,
     * DialogPrefs reports no other dialog showing and the state is not yet saved, since showing a
     * DialogFragment after onSaveInstanceState throws IllegalStateException.
     */
    private void showErrorIfNeeded() {
        if(getContext() != null && this.errorDialog != null && !DialogPrefs.isShowingDialog(this.requireContext()) && !this.isStateSaved()) {
            this.errorDialog.show(this.getChildFragmentManager(), "");
        }
    }

    /**
     * Releases what the fragment owns: the adapter, the polling timer, the local download
     * receiver, pending Rx work and the document downloader's receiver. The AUTHSYNC_COMPLETED
     * receiver is unregistered in onPause instead.
     */
    @Override
    public void onDestroy() {
        if (this.lectureAdapter != null) {
            this.lectureAdapter.release();
        }
        if (this.refreshTimer != null) {
            // cancel stops future runs and purge removes the cancelled tasks from the timer's
            // queue.
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
        }
        // The receiver was registered in onResume through LocalBroadcastManager, so it is
        // unregistered through the same instance.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this.downloadReceiver);
        this.disposables.dispose();
        if(this.urlLauncher != null) {
            this.urlLauncher.stopReceiver();
        }
        super.onDestroy();
    }

    /**
     * Called by downloadReceiver and by onButtonClick. Posting to the recycler runs the redraw on
     * the main thread whichever thread calls this.
     */
    public void refreshOnDownloadUpdate() {
        this.lectureRecycler.post(new Runnable() {
            @Override
            public void run() {
                getLectureAdapter(LectureListFragment.this).notifyDataSetChanged();
            }
        });
    }

    /**
     * Pull-to-refresh entry; the swipe spinner is stopped when onResult arrives.
     */
    @Override
    public void onRefresh() {
        this.refreshLectures();
    }

    /**
     * Each filter button first updates the activated states through highlightFilter, which
     * currentFilter reads on later reloads, then rebuilds the visible list from allSections.
     */
    private void selectIncomplete(View view) {
        highlightFilter(R.id.btIncomplete);
        this.filterSections(OptionLectureStatus.INCOMPLETE);
        this.filterStatus = OptionLectureStatus.INCOMPLETE;
    }

    private void selectCompleted(View view) {
        highlightFilter(R.id.btCompleted);
        this.filterSections(OptionLectureStatus.COMPLETED);
        this.filterStatus = OptionLectureStatus.COMPLETED;
    }

    private void selectAll(View view) {
        highlightFilter(R.id.btAll);
        this.filterSections(OptionLectureStatus.ALL);
        this.filterStatus = OptionLectureStatus.ALL;
    }

    /**
     * Marks the button whose id matches newFilter as activated and the others as not, then sets
     * the backgrounds; the Incomplete button uses the left-edge drawables.
     */
    private void highlightFilter(int newFilter) {
        List<Button> buttons = Arrays.asList(this.incompleteButton, this.completedButton, this.allButton);
        for(Button button: buttons) {
            button.setActivated(button.getId() == newFilter);
        }

        // Any id other than btIncomplete or btCompleted takes the default branch and styles All as
        // selected.
        switch (newFilter) {
            case R.id.btIncomplete:
                incompleteButton.setBackgroundDrawable(requireContext().getDrawable((R.drawable.btn_option_left_background)));
                completedButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
                allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
                break;

            case R.id.btCompleted:
                incompleteButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
                completedButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
                allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
                break;

            default:
                incompleteButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
                completedButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
                allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
        }
    }

    /**
     * Entry for a lecture-detail tap, reached 200 ms after onLectureDetail shows its dialog.
     * Disposing disposables in onDestroy drops the subscription if the fragment goes away first.
     */
    public void handleLectureLoad(LearningItem lecture) {
        // openLectureItem runs on the scheduler passed to subscribeOn, and results are observed on
        // AndroidSchedulers.mainThread(). refreshLectures runs right after subscribing and does not wait for
        // the load.
        this.disposables.add(
                Observable.create((ObservableEmitter<Object> emitter) ->
                                this.openLectureItem(lecture, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe());

        this.refreshLectures();

    }

    /**
     * Runs on an io thread from handleLectureLoad. Items with material buttons get params: without
     * a materials list the video material and a download are requested through downloadForOpen,
     * otherwise the listed materials are resolved and the chooser shown. Items without material
     * buttons close the loading dialog and show the missing-material dialog.
     */
    private void openLectureItem(LearningItem learningItem, ObservableEmitter<Object> emitter) {
        if (!learningItem.getMaterialButtons().isEmpty()) {
            LearningParams params = this.buildParams(learningItem);
            if (params.getMaterials() == null) {
                this.downloadForOpen(params, params.getLanguage());
            } else {
                this.downloadAndShowReferences(params);
            }
        } else {
            if (this.loadingDialog != null) {
                this.loadingDialog.dismissAllowingStateLoss();
                this.loadingDialog = null;
            }
            this.showMaterialMissing();
        }


    }

    /**
     * Resolves every listed material on an AsyncTask thread, then closes the loading dialogs and
     * adds the chooser dialog with the params serialized under frag. The download part runs on the
     * calling thread right after execute and does not wait for the task.
     */
    public void downloadAndShowReferences(LearningParams params) {
        AsyncTask<LearningParams, Void, Void> task = new AsyncTask<LearningParams, Void, Void>() {

            @Override
            protected Void doInBackground(LearningParams... paramsArray) {
                LearningParams params = paramsArray[0];
                MaterialRepository materialRepository = new MaterialRepository(getContext());
                // A failure on one material is logged and the loop moves on, so the chooser still
                // opens with a button for every listed material.
                for (LearningParams.Material material : params.getMaterials()) {
                    try {
                        materialRepository.resolveMaterial(params.getFullName(), material.getUrl(), params.getAccountId(), params.getAuthToken());
                    } catch (Exception e) {
                        AppLog.errorThrowable("Lecture Download Error", e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                //Dismiss the loading dialog when done
                if (getLoadingDialog(LectureListFragment.this) != null) {
                    getLoadingDialog(LectureListFragment.this).dismissAllowingStateLoss();
                    setLoadingDialog(LectureListFragment.this, null);
                }

                if (getProgressDialog(LectureListFragment.this) != null) {
                    getProgressDialog(LectureListFragment.this).dismiss();
                }
                try {
                    // The target fragment lets the chooser call openMaterial or openSlide back on
                    // this fragment, and commitAllowingStateLoss lets the add go through even
                    // after the state has been saved.
                    Fragment dialogFragment = new ReferenceChooserDialogFragment();
                    dialogFragment.setTargetFragment(LectureListFragment.this, 0);
                    String serializedParams = LetterCodec.serialize(params);
                    Bundle arguments = new Bundle();
                    arguments.putString("frag", serializedParams);
                    dialogFragment.setArguments(arguments);
                    FragmentTransaction fragmentManager = LectureListFragment.this.getFragmentManager().beginTransaction();
                    fragmentManager.add(dialogFragment, "ChooseReferenceDialogFragment");
                    fragmentManager.commitAllowingStateLoss();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        task.execute(params);
        // The stored video_download_status for this lecture's full name is mapped to a
        // VideoFileStatus and handed to downloadLecture, which passes it to the download task.
        VideoFileStatus downloadStatus = VideoFileStatus.getDownload(VideoFileDao.queryVideoValues(getActivity(), params.getFullName()).getAsInteger("video_download_status"));
        downloadLecture(params, downloadStatus);

    }

    /**
     * Static accessors that the AsyncTasks and LectureDownloadTask use to read and replace
     * instance fields through an explicit fragment reference.
     */
    static ProgressDialog getProgressDialog(LectureListFragment instance) {
        return instance.progressDialog;
    }

    static AirCampusLoadingDialogFragment getLoadingDialog(LectureListFragment instance) {
        return instance.loadingDialog;
    }

    static void setLoadingDialog(LectureListFragment instance, AirCampusLoadingDialogFragment progressDialogFragment) {
        instance.loadingDialog = progressDialogFragment;
    }

    static void setRefreshTimer(LectureListFragment instance, Timer timer) {
        instance.refreshTimer = timer;
    }

    static SectionListAdapter getLectureAdapter(LectureListFragment instance) {
        return instance.lectureAdapter;
    }

    static Timer getRefreshTimer(LectureListFragment instance) {
        return instance.refreshTimer;
    }

    /**
     * Requests the video material for the given language with this fragment as the callback, then
     * starts downloadLecture with the stored download status; the download does not wait for the
     * material request.
     */
    public void downloadForOpen(LearningParams params, String language) {

        MaterialRepository materialLoader = new MaterialRepository(this.getContext());
        materialLoader.requestVideoMaterial(params.getFullName(), language, params.getAccountId(), params.getAuthToken(), this);
        VideoFileStatus downloadStatus = VideoFileStatus.getDownload(VideoFileDao.queryVideoValues(getActivity(), params.getFullName()).getAsInteger("video_download_status"));
        this.downloadLecture(params, downloadStatus);
    }

    /**
     * Fetches the program detail, derives the department and duration from the download URL,
     * stores the detail, keywords and thumbnail, then hands everything to
     * PlaybackHelper.startDownloadTask. Any exception stops the remaining steps and is logged;
     * only a thumbnail IOException is logged and skipped.
     */
    private void downloadLecture(LearningParams params, VideoFileStatus status) {
        try {
            PrgDetail result = PrgDetailFetcher.fetchDownloadDetail(params, requireActivity(), true);
            Pair departmentAndDuration = DownloadManager2.resolveDownloadUrl(getActivity(), result);
            // The Pair is raw, so these casts require a String department and a Double duration; a
            // null duration throws on unboxing and lands in the catch below.
            String department = (String) departmentAndDuration.first;
            double duration = (Double) departmentAndDuration.second;
            // The department returned from the URL replaces the one in params, and the rebuilt
            // params name the stored detail, keywords and download.
            LearningParams serverPrgParams = new LearningParams.LearningParamsBuilder(params).setDepartment(department).build();
            BitDataSync.commitBitData(getActivity(), serverPrgParams, result);
            LearningObj learningObj = LearningObjLoader.load(serverPrgParams);
            PrgDetail prgDetail = PlaybackHelper.fillPrgDetail(result, learningObj);
            PrgDetail.saveDetailQuietly(prgDetail, serverPrgParams.getFullName(), getActivity());
            SearchKeywordSaver.saveSearchKeywords(prgDetail, serverPrgParams, getActivity());
            try {
                DownloadManager2.downloadThumbnail(prgDetail, getActivity());
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            // Tags are remark, course name and grade, each added only when not empty, with a comma
            // before the last two. Example: remark R, course C and an empty grade give R,C; an
            // empty remark with course C gives ,C.
            StringBuffer buf = new StringBuffer();
            if (StringUtil.isNotEmpty(prgDetail.getRemark())) {
                buf.append(prgDetail.getRemark());
            }
            if (StringUtil.isNotEmpty(prgDetail.getCourseName())) {
                buf.append(",");
                buf.append(prgDetail.getCourseName());
            }
            if (StringUtil.isNotEmpty(prgDetail.getGrade())) {
                buf.append(",");
                buf.append(prgDetail.getGrade());
            }
            String tags = buf.toString();
            // The full-width ＞ joins course and program names into the title shown with the
            // download.
            PlaybackHelper.startDownloadTask(getActivity(), serverPrgParams, null, duration, learningObj.getObjectType(), tags, status, mainHandler, courseName + "＞" + programName);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Looks up the videos behind the URL; the list comes back to onVideosLoaded.
     */
    @Override
    public void onUrl(String url) {

        MaterialRepository repository = new MaterialRepository(this.requireActivity());
        repository.requestVideos(url, true, this);
    }

    /**
     * Reloads the course only under a CourseSelectionActivity host; with any other host it does
     * nothing. Results arrive in onResult, onEmpty, onFailure or onTimeout, while the host's
     * loading dialog is dismissed at once without waiting for them.
     */
    public void refreshLectures() {
        if (getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity navActivity = (CourseSelectionActivity) getActivity();
            if (navActivity != null) {

                if (this.version == 2) {
                    // locationUrl is set before the request so onResult uses the lookup URL of
                    // this reload. Version 2 sends the txCourseItem level as item_id and loads by
                    // course, completion and level.
                    this.locationUrl = buildLocationUrl("2", this.txCourseItem.getSummary(), this.txCourseItem.getPeriod(), this.txCourseItem.getLevel());
                    this.titleView.setText(this.txCourseItem.getName());
                    this.lectureRequester.loadMessages(this.courseId, this.completionId, this.txCourseItem.getLevel(), null, null, this);
                } else {
                    // Every version other than 2 reads courseItem, sends its reference and period
                    // as pid and sid, and loads by reference, period and room.
                    this.locationUrl = buildLocationUrl("1", this.courseItem.getReference(), this.courseItem.getPeriod(), 0);
                    this.titleView.setText(this.courseItem.getName());
                    this.lectureRequester.loadMessagesFor(this.courseItem.getReference(), this.courseItem.getPeriod(), this.courseItem.getRoom(), null, this);
                }
                navActivity.dismissLoadingDialog();
            }
        }
    }

    /**
     * Rebuilds both section lists from the loaded lecture and reapplies the filter. A lecture
     * without sections becomes one section holding lecture.getItems(), with every other field
     * null. A null lecture shows the no-data toast after incompleteSections has been cleared.
     */
    @Override
    public void onResult(Lecture lecture, Object extra) {
        this.refreshLayout.setRefreshing(false);

        this.loadingBar.setVisibility(View.GONE);

        this.incompleteSections.clear();
        if (lecture != null) {
            if(lecture.getSections() != null) {
                for(SectionItem s: lecture.getSections()) {
                    // Each section's score is set to its item count, so a section of 4 items gets
                    // score 4; filterSections copies this score into the visible section.
                    s.setScore(s.getItems().size());
                }
                this.incompleteSections.addAll(lecture.getSections());
            } else {
                SectionItem section = new SectionItem(null, null, null, lecture.getItems(), null, null, null, null);
                this.incompleteSections.add(section);
            }
            this.allSections.clear();
            this.allSections.addAll(this.incompleteSections);
            // One location lookup starts per section, each covering only that section's items and
            // the same locationUrl, and only while CourseListFragment.sHasAccess is set; results
            // land in createDownloadStatusTask's listener.
            for (SectionItem s : this.allSections) {
                if (CourseListFragment.sHasAccess) {
                    JsonLoadTask downloadStatusTask = this.createDownloadStatusTask(this.locationUrl, s.getItems());
                    downloadStatusTask.execute(this.locationUrl);
                }
            }
            // The filter is read back from the buttons' activated states, so a reload keeps
            // whichever filter the user picked.
            switch (currentFilter()) {
                case COMPLETED:
                    this.filterSections(OptionLectureStatus.COMPLETED);
                    break;
                case ALL:
                    this.filterSections(OptionLectureStatus.ALL);
                    break;
                default:
                    this.filterSections(OptionLectureStatus.INCOMPLETE);
                    break;
            }
            this.lectureAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(requireContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Version 2 passes the txCourseItem level as a decimal string department to
     * LearningParamsFactory, so level 3 gives "3". Every other version passes courseItem's
     * reference as course code and its period as school year string to LearningParamsBuilder. Both
     * get the course id, completion id and credentials.
     */
    public LearningParams buildParams(LearningItem lectureItem) {
        LearningParams learningParams;
        if (this.version == 2) {
            String department = "" + this.txCourseItem.getLevel();
            learningParams = LearningParamsFactory.buildParams(this.courseId, this.completionId, department, this.accountId, this.authToken, lectureItem);
        } else {
            String courseCode = this.courseItem.getReference();
            String schoolYear = "" + this.courseItem.getPeriod();
            learningParams = LearningParamsBuilder.buildParams(this.courseId, this.completionId, courseCode, schoolYear, this.accountId, this.authToken, lectureItem);
        }
        return learningParams;
    }

    /**
     * Opens a downloaded material file in another app. The loading dialogs are closed first, even
     * when the activity is gone, and only then is the activity checked.
     */
    @Override
    public void onLoaded(MaterialFile materialFile) {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Activity activity = getActivity();
        if (CampusUtils.isActivityInvalid(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The read grant lets the viewing app open the file URI returned by getFileUri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(materialFile.getFileUri(getContext()), materialFile.getMimeType());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            // With no app for the MIME type a dialog is shown with request code -1, which matches
            // no branch in onButtonClick.
            new AlertDialogFragment.Builder(this)
                    .setTitle(getContext().getString(R.string.can_not_view))
                    .setMessage(getContext().getString(R.string.not_found_pdf_viewer))
                    .setRequestCode(-1)
                    .setPositiveLabelRes(R.string.yes)
                    .show();
        }

    }

    /**
     * Any error while listing videos shows the no-slide toast, the same message as an empty list
     * in onVideosLoaded.
     */
    @Override
    public void onVideosError(Exception e) {
        CampusUtils.showToast(getContext(), R.string.no_slide);
    }

    /**
     * Derives the filter from the activated states: Incomplete alone gives INCOMPLETE, Completed
     * alone gives COMPLETED, and any other combination, including none or several, gives ALL.
     */
    public OptionLectureStatus currentFilter() {
        if (this.incompleteButton.isActivated() && !this.completedButton.isActivated() && !this.allButton.isActivated()) {
            return OptionLectureStatus.INCOMPLETE;

        } else if (!this.incompleteButton.isActivated() && this.completedButton.isActivated() && !this.allButton.isActivated()) {
            return OptionLectureStatus.COMPLETED;
        } else {
            return OptionLectureStatus.ALL;
        }
    }

    /**
     * Builds the visible sections from allSections without changing it. COMPLETED keeps items
     * whose status is COMPLETED, ALL keeps every item, and any other filter keeps items that are
     * not COMPLETED. Example: a three-item section with one COMPLETED item yields a one-item
     * section under COMPLETED and a two-item section under INCOMPLETE.
     */
    private void filterSections(OptionLectureStatus filter) {
        ArrayList<SectionItem> toRemove = new ArrayList<>();
        for (SectionItem section : this.allSections) {
            // itemRemove collects the items that pass the filter, and toRemove the sections built
            // from them.
            ArrayList<LearningItem> itemRemove = new ArrayList<>();
            for (LearningItem item : section.getItems()) {
                switch (filter) {
                    case COMPLETED:
                        if (item.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
                            itemRemove.add(item);
                        }
                        break;
                    case ALL:
                        itemRemove.add(item);
                        break;
                    default:
                        if (item.getStatus() != LearningItem.ENUM_LEC_STATUS.COMPLETED) {
                            itemRemove.add(item);
                        }
                        break;
                }
            }
            // A section with no passing items is dropped; a kept one is copied with its id, done
            // flag, title, progress, position, total and score, so the section in allSections is
            // not modified.
            if (!itemRemove.isEmpty()) {
                SectionItem newSection = new SectionItem();
                newSection.setItems(itemRemove);
                newSection.setId(section.getId());
                newSection.setDone(section.getDone());
                newSection.setTitle(section.getTitle());
                newSection.setProgress(section.getProgress());
                newSection.setPosition(section.getPosition());
                newSection.setTotal(section.getTotal());
                newSection.setScore(section.getScore());
                newSection.setItems(itemRemove);
                toRemove.add(newSection);
            }
        }

        incompleteSections.clear();
        incompleteSections.addAll(toRemove);
        // The no-data view shows whenever the filter leaves no section, including when the course
        // itself has none.
        if (this.incompleteSections == null || this.incompleteSections.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        lectureAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches a tapped item by lecture type: 1 plays it with the queue from findNextItems, 25
     * opens the authenticated direct link, 8 opens a survey, 12 and 22 open a link, 0 does nothing
     * and any other type shows the invalid-lecture dialog.
     */
    @Override
    public void onSectionUpdate(LearningItem item, final List<SectionItem> sections) {
        ArrayList<LearningItem> nextItems = this.findNextItems(item, sections, this.version, this.roleType);
        // The switch unboxes the lecture type, so it must not be null here.
        switch (item.getLectureType()) {
            case 1:
                this.playLecture(item, nextItems, this.version, this.txCourseItem, this.courseItem, this.courseId, this.completionId);
                break;
            case 25:
                this.openDirectLink(item);
                break;
            case 8:
                this.openEnqueteForItem(item);
                break;
            case 12:
            case 22:
                this.openLinkItem(item);
                break;
            case 0:
                break;
            default:
                this.showUnsupportedItem(item);
        }
    }

    /**
     * Blocked items get the attendance reason dialog. Otherwise a stored status of OK plays the
     * local file and any other status streams.
     */
    private void playLecture(final LearningItem curLecture, ArrayList<LearningItem> nextItems, final int version, final TxCourseItemLec txCourseItem, final CourseItemLec courseItem, final int courseId, final int completionId) {
        if (!LearningItem.canAccess(curLecture, version, this.roleType)) {
            showLectureBlocked(curLecture);
        } else {
            LearningParams learningParams = this.buildParams(curLecture);
            ContentValues videoValues = VideoFileDao.queryVideoValues(getActivity(), learningParams.getFullName());
            VideoFileStatus status = VideoFileStatus.getDownload(videoValues.getAsInteger("video_download_status"));
            // The formatted description is used only on the streaming path, where it becomes the
            // lecture name carried into an error report.
            String description = LectureListAdapter2.formatDescription(curLecture.getBodyText(), curLecture.getSummary());
            if (status == VideoFileStatus.OK) {
                this.playLocalVideo(learningParams, curLecture.getBodyText(), nextItems, version, txCourseItem, courseItem, courseId, completionId);
            } else {
                this.streamVideo(learningParams, description, curLecture.getBodyText(), nextItems, version, txCourseItem, courseItem, courseId, completionId);
            }
            // Set once a player has been requested, so the loading bar shows when the fragment
            // resumes.
            this.reloadOnResume = true;
        }
    }

    /**
     * Shows the message PlaybackHelper gives for the item as the reason; nothing shows when the
     * activity is invalid.
     */
    public void showLectureBlocked(LearningItem lectureItem) {
        if (CampusUtils.isActivityInvalid(getActivity()))
            return;
        String reason = PlaybackHelper.getAttendMessage(this.getActivity(), lectureItem);
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setMessage(reason)
                .setPositiveLabel(getString(R.string.ok_button))
                .show();
    }

    /**
     * Shown by StatusActionRunnable when the lecture's download status is OK or ARCHIVE.
     */
    public void showDownloadCompleted(LearningParams learning) {
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setRequestCode(800)
                .setPositiveLabelRes(R.string.yes)
                .setMessageRes(R.string.download_already_completed)
                .show();
    }

    /**
     * Shows a loading dialog and has PrgDetailLoader prepare playback from storage with the queue
     * and course data. Nothing happens when the activity is null or finishing.
     */
    public void playLocalVideo(final LearningParams params, String bodyText, ArrayList<LearningItem> nextItems, int version, TxCourseItemLec txCourseItem, CourseItemLec courseItem, int courseId, int completionId) {
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loading, "storage");
            // The loader gets the loading dialog; its DetailCallback, when called, shows the
            // preparation error whose positive button leads to reportError through request code
            // 400.
            PrgDetailLoader loader = new PrgDetailLoader(getActivity(), bodyText, loadingDialog, VideoSourceProtocol.STORAGE, new PrgDetailLoader.DetailCallback() {
                @Override
                public void onDetailLoaded(PrgDetail prgDetail) {
                    if (CampusUtils.isActivityAlive(getActivity())) {
                        String errMessage = activity.getString(R.string.movie_preparation_is_not_available);
                        showDownloadError(errMessage, activity.getString(R.string.move_error_report_when_streaming_error), params, "");
                    }
                }
            }, nextItems, version, txCourseItem, courseItem, courseId, completionId);
            loader.execute(params);
        }

    }

    /**
     * Same flow as playLocalVideo over HTTP, but only under a LectureDownloadActivity host that is
     * not finishing and only when checkNetworkAndWarn passes. lectureName travels into the error
     * dialog's bundle for the report.
     */
    public void streamVideo(final LearningParams params, final String lectureName, String bodyText, ArrayList<LearningItem> nextItems, int version, TxCourseItemLec txCourseItem, CourseItemLec courseItem, int courseId, int completionId) {
        Activity activity = this.getActivity();
        if ((activity != null) && (!activity.isFinishing() && activity instanceof LectureDownloadActivity)) {
            if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) activity)) {
                return;
            }
            loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loading, "streaming");
            PrgDetailLoader loader = new PrgDetailLoader(getActivity(), bodyText, loadingDialog, VideoSourceProtocol.HTTP, new PrgDetailLoader.DetailCallback() {
                @Override
                public void onDetailLoaded(PrgDetail prgDetail) {
                    if (CampusUtils.isActivityAlive(getActivity())) {
                        String errMessage = getActivity().getString(R.string.movie_preparation_is_not_available);
                        showDownloadError(errMessage, getActivity().getString(R.string.move_error_report_when_streaming_error), params, lectureName);
                    }
                }
            }, nextItems, version, txCourseItem, courseItem, courseId, completionId);
            loader.execute(params);
        }

    }


    /**
     * A completed item only gets the "already authenticated" notice. Otherwise the target is the
     * item's note, or else an exec URL built with the biometrics type and the lid, pid, sid and
     * cid values. The target is URL-encoded into continue, so its own "?" and "&" do not split the
     * outer query; for example "?t=1&lid=2" becomes "%3Ft%3D1%26lid%3D2". The u and a values are
     * URL-encoded. UTF-8 is a required charset in Java, so the catch is not reached
     * in practice.
     */
    private void openDirectLink(LearningItem lectureItem) {
        // Params are built before the status check; the completed branch shows only the notice.
        LearningParams params = this.buildParams(lectureItem);
        if (lectureItem.getStatus() == LearningItem.ENUM_LEC_STATUS.COMPLETED) {
            this.showAlreadyAuthenticated();
        } else {
            StringBuffer url = new StringBuffer(CampusUtils.secureAuthUrl);
            url.append("/direct");
            url.append("?continue=");
            try {
                StringBuffer execLoUrl;
                if (lectureItem.getNote() != null) {
                    execLoUrl = new StringBuffer(lectureItem.getNote());
                } else {
                    execLoUrl = new StringBuffer(CampusUtils.bblExecLoUrlAlias);
                    execLoUrl.append("?t=");
                    execLoUrl.append(ExecLoActionConstants.BUTTON_TYPE_BIOMETRICS.getConstantAsString());
                    execLoUrl.append("&lid=");
                    execLoUrl.append(params.getSessionNo());
                    execLoUrl.append("&pid=");
                    execLoUrl.append(params.getTerm());
                    execLoUrl.append("&sid=");
                    execLoUrl.append(params.getInstructor());
                    execLoUrl.append("&cid=");
                    execLoUrl.append(params.getCourseCode());
                }
                url.append(URLEncoder.encode(execLoUrl.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            url.append("&u=");
            url.append(Uri.encode(this.accountId));
            url.append("&a=");
            url.append(Uri.encode(this.authToken));

            // Request code 3 makes onActivityResult refresh the host's progress when the viewer
            // returns.
            this.openUrl(url.toString(), 3);
            this.pendingNavigation = true;
        }

    }

    public void showAlreadyAuthenticated() {
        if (CampusUtils.isActivityInvalid(getActivity())) {
            return;
        }
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setMessage(getActivity().getString(R.string.already_authenticated))
                .show();
    }

    /**
     * Opens the survey for a type 8 item in EnqueteActivity; a missing or disabled download button
     * shows the invalid dialog instead. School year "2" uses the item's code as the URL; otherwise
     * an exec URL is built with the exercise type and the lid, pid, sid and cid values appended
     * without encoding.
     */
    private void openEnqueteForItem(final LearningItem lectureItem) {
        LearningItem.Button downloadButton = lectureItem.getDownloadButton();
        if (downloadButton == null || !downloadButton.isEnabled()) {
            this.showInvalidLecture();
            return;
        }

        LearningParams params = this.buildParams(lectureItem);

        String url = "2".equals(params.getSchoolYear()) ? lectureItem.getCode() : new StringBuilder(CampusUtils.bblExecLoUrl).append("?").append("t=").append(ExecLoActionConstants.BUTTON_TYPE_EXERCISE.getConstantAsString()).append("&lid=").append(params.getSessionNo()).append("&pid=").append(params.getTerm()).append("&sid=").append(params.getInstructor()).append("&cid=").append(params.getCourseCode()).toString();

        Intent intent = new Intent(this.getActivity(), EnqueteActivity.class);
        intent.putExtra("start_url", "");
        intent.putExtra("enquete_url", url);
        intent.putExtra("clear_history", true);
        intent.putExtra("close_button", R.string.enquete_close_comprehension);
        intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
        // HTML tags in the summary are replaced by spaces to form the screen title.
        intent.putExtra("title", StringUtil.replaceHtmlTags(lectureItem.getSummary(), " "));
        // Request code 1 makes onActivityResult refresh progress when the survey closes.
        this.startActivityForResult(intent, 1);
    }

    /**
     * Opens a link item by trying the cases in order, first match wins: blank URL, the site's
     * survey pages, downloadable document, search URL, lesson-site URL, the same two checks for
     * the OGP link, an allowed WebView host, and finally any app that views the URL. A missing or
     * disabled link button returns early; every other path ends by setting pendingNavigation, the
     * blank case included.
     */
    private void openLinkItem(LearningItem lectureItem) {
        LearningItem.LinkButton linkButton = lectureItem.getLinkButton();
        if (linkButton == null || !linkButton.isEnabled()) {
            this.showInvalidLecture();
            return;
        }
        // School year "2" in the built params decides which fields supply the URL and the text.
        boolean isVersion2 = "2".equals(this.buildParams(lectureItem).getSchoolYear());

        String url;
        String urlForOgp = "";
        String text;
        if (isVersion2) {
            url = lectureItem.getCode();
            text = lectureItem.getSummary();
            if (lectureItem.getOgpLink() != null) {
                urlForOgp = lectureItem.getOgpLink().getUrl();
            }
        } else {
            // On this path the button's label serves as the URL and the button's URL as the
            // display text.
            url = linkButton.getLabel();
            // ボタンのテキストが空の場合はアイテムのタイトルを表示する
            String buttonUrl = linkButton.getUrl();
            text = StringUtil.isEmpty(buttonUrl) ? lectureItem.getSummary() : buttonUrl;
        }

        if (StringUtil.isBlankFullWidth(url)) {
            this.showInvalidLecture();

        } else if (url.toLowerCase().matches("^https?://www\\.(staging-|develop-|)campus-site\\.example/svlenquete/.*$")) {
            // The pattern runs on the lowercased URL and accepts http or https, the www host with
            // an optional staging- or develop- prefix, and the survey path.
            this.openEnquete(url);

        } else if (FileUtil.isDownloadableDocumentUrl(url)) {
            if (urlLauncher != null) {
                // The cookie CookieManager holds for the URL goes with the download request;
                // without urlLauncher the tap does nothing.
                urlLauncher.startDownload(url, CookieManager.getInstance().getCookie(url));
            }
        } else if (CampusUtils.isAirSearchUrl(url, text)) {
            // The search case opens the home menu's entry in MenuItemDetailActivity with the link
            // text as title, so ACMobileApplication.homeMenu must be set by then.
            MenuObject menu = ACMobileApplication.homeMenu;

            Intent intent = new Intent(getContext(), MenuItemDetailActivity.class);
            intent.putExtra("AccountID", this.accountId);
            intent.putExtra("authToken", this.authToken);
            intent.putExtra("url", menu.getUrl());
            intent.putExtra("type", menu.getType());
            intent.putExtra("webtype", menu.getWebtype());
            intent.putExtra("title", text);
            this.startActivity(intent);

        } else if (StringUtil.isNotEmpty(url) && url.replaceFirst("http://", "https://").contains("https://lesson.campus-school.example")) {
            try {
                Intent direct = new Intent(Intent.ACTION_VIEW);
                direct.setDataAndType(Uri.parse(CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(url.replaceFirst("http://", "https://"), "UTF-8") + "&u=" + Uri.encode(this.accountId) + "&a=" + Uri.encode(this.authToken)), "text/html");
                this.startActivity(direct);
            } catch (UnsupportedEncodingException e) {
                AppLog.warnThrowable(e.getMessage(), e);
            }

        } else if (StringUtil.isNotEmpty(urlForOgp) && urlForOgp.replaceFirst("http://", "https://").contains("https://lesson.campus-school.example")) {
            Intent direct = new Intent(Intent.ACTION_VIEW);
            try {
                // The OGP link gets the same direct-auth wrapping, but only when the main URL did
                // not match the lesson host.
                direct.setDataAndType(Uri.parse(CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(urlForOgp.replaceFirst("http://", "https://"), "UTF-8") + "&u=" + Uri.encode(this.accountId) + "&a=" + Uri.encode(this.authToken)), "text/html");
                this.startActivity(direct);
            } catch (UnsupportedEncodingException e) {
                AppLog.warnThrowable(e.getMessage(), e);
            }

        } else if (StringUtil.isNotEmpty(urlForOgp) && (FileUtil.isDownloadableDocumentUrl(urlForOgp.toLowerCase()) || FileUtil.isSharedFileUrl(urlForOgp))) {
            if (urlLauncher != null) {
                urlLauncher.startDownload(urlForOgp, CookieManager.getInstance().getCookie(urlForOgp));
            }

        } else if (WebViewActivity.isAllowedHost(url)) {
            // Allowed hosts open inside WebViewActivity with the link text as title instead of an
            // external viewer.
            Intent intentWebView = new Intent(getContext(), WebViewActivity.class);
            intentWebView.putExtra("url", url);
            intentWebView.putExtra("title", text);

            getContext().startActivity(intentWebView);
        } else {
            // Request code 4 also makes onActivityResult refresh the host's progress.
            this.openUrl(url, 4);
        }

        this.pendingNavigation = true;
    }

    /**
     * Same EnqueteActivity launch as the survey item, without a title; request code 1 refreshes
     * progress on return.
     */
    public void openEnquete(String uRL) {
        Intent intent = new Intent(this.getActivity(), EnqueteActivity.class);
        intent.putExtra("start_url", "");
        intent.putExtra("enquete_url", uRL);
        intent.putExtra("clear_history", true);
        intent.putExtra("close_button", R.string.enquete_close_comprehension);
        intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Shared by disabled buttons, blank links and unsupported item types.
     */
    public void showInvalidLecture() {
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setMessage(getActivity().getString(R.string.lecture_invalid))
                .show();
    }

    /**
     * Requests the chosen video material by name and URL with this fragment as the callback. The
     * credentials come from the fragment arguments, which hold the same values onCreate copied
     * into fields.
     */
    public void openSlide(VideoMaterialItem material) {
        VideoMaterialRepository videoMaterialRepository = new MaterialRepository(getActivity());
        String encodeAccountId = this.getArguments().getString("ACCOUNTID");
        String token = this.getArguments().getString("AUTHTOKEN");
        videoMaterialRepository.requestVideoMaterial(material.getName(), material.getUrl(), encodeAccountId, token, this);
    }

    /**
     * Called from the chooser dialog. The loading dialog shown here is closed by whichever
     * callback ends the request, since onLoaded and onError both dismiss loadingDialog.
     */
    public void openMaterial(LearningParams params, String material) {
        loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loadingMsg, "showMaterial");
        MaterialRepository materialRepository = new MaterialRepository(getContext());
        materialRepository.requestVideoMaterial(params.getFullName(), material, params.getAccountId(), params.getAuthToken(), this);
    }

    /**
     * Bundles the params and lecture name so that request code 400's positive button can hand them
     * to reportError; the negative button does nothing.
     */
    public void showDownloadError(String reason, String message, final LearningParams params, final String lectureName) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
        }
        args.putString("lectureName", lectureName);
        new AlertDialogFragment.Builder(this)
                .setTitle(reason)
                .setMessage(message)
                .setRequestCode(400)
                .setParams(args)
                .setPositiveLabelRes(R.string.move_error_report)
                .setNegativeLabelRes(R.string.cancel)
                .show();
    }

    /**
     * Asks before retaking a test; totalCount fills the message's format argument, and
     * handleItemClick passes the comprehension score there. Request code 600 then opens the test
     * with the title stored in the bundle.
     */
    public void showExerciseConfirm(final LearningParams params, int totalCount, final String lectureName) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(LectureListFragment.class, e.getMessage());
        }
        args.putString("title", lectureName);
        String message = getString(R.string.show_exercise_confirm, totalCount);
        new AlertDialogFragment.Builder(this)
                .setTitleRes(R.string.confirm)
                .setMessage(message)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .setParams(args)
                .setRequestCode(600)
                .show();
    }

    /**
     * Shown for an item whose play or share button is visible but not enabled; code -1 gives no
     * follow-up action.
     */
    public void showExerciseDialog() {
        new AlertDialogFragment.Builder(this)
                .setTitleRes(R.string.show_exercise_title)
                .setMessageRes(R.string.show_exercise_message)
                .setRequestCode(-1)
                .setPositiveLabelRes(R.string.yes)
                .show();
    }

    /**
     * Shown by openLectureItem for an item without material buttons; code -1 gives no follow-up
     * action.
     */
    public void showMaterialMissing() {
        new AlertDialogFragment.Builder(this)
                .setTitleRes(R.string.show_material_title)
                .setMessageRes(R.string.show_material_message)
                .setRequestCode(-1)
                .setPositiveLabelRes(R.string.yes)
                .show();
    }

    /**
     * Error callback for the material and video requests: closes the loading dialog and shows the
     * download-failed dialog with code -1.
     */
    @Override
    public void onError(Exception exception) {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismissAllowingStateLoss();
            this.loadingDialog = null;
        }
        new AlertDialogFragment.Builder(this)
                .setTitle(this.getContext().getString(R.string.can_not_view))
                .setMessage(this.getContext().getString(R.string.download_failed))
                .setRequestCode(-1)
                .setPositiveLabelRes(R.string.yes)
                .show();
    }

    /**
     * The dialog goes through runOnUiThread, so this works from any thread; requireActivity throws
     * IllegalStateException if the fragment is no longer attached.
     */
    @Override
    public void onTimeout(Exception exception) {
        this.requireActivity().runOnUiThread(() -> this.showErrorIfNeeded());
    }

    /**
     * Only hides the loading bar and keeps the list that was already shown.
     */
    @Override
    public void onFailure(String message) {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Several videos open the chooser with the list serialized under materials, a single one opens
     * directly through openSlide, and an empty list shows the no-slide toast.
     */
    @Override
    public void onVideosLoaded(ArrayList<VideoMaterialItem> result, Object extra) {
        if (result.size() > 1) {
            try {
                Fragment dialogFragment = new ReferenceChooserDialogFragment();
                dialogFragment.setTargetFragment(LectureListFragment.this, 0);
                String serializedParams = LetterCodec.serialize(result);
                Bundle arguments = new Bundle();
                arguments.putString("materials", serializedParams);
                dialogFragment.setArguments(arguments);
                FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
                fragmentManager.add(dialogFragment, "ChooseReferenceDialogFragment");
                fragmentManager.commitAllowingStateLoss();
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } else if (result.size() == 1) {
            this.openSlide(result.get(0));
        } else {
            CampusUtils.showToast(getContext(), R.string.no_slide);
        }
    }

    /**
     * Shows a non-cancelable loading dialog in the child fragment manager, then starts
     * handleLectureLoad 200 ms later. The dialog is closed by whichever callback ends the load.
     */
    @Override
    public void onLectureDetail(LearningItem lectureItem) {

        this.loadingDialog = FragmentNavigator.showMessageDialog(this.getChildFragmentManager(), R.string.loadingMsg, "showMaterial");
        this.loadingDialog.setCancelable(false);

        // A Handler built without a looper uses the looper of the calling thread, so the delayed
        // load is posted back to that thread.
        final Handler hander = new Handler();
        hander.postDelayed(new Runnable() {
            @Override
            public void run() {
                LectureListFragment.this.handleLectureLoad(lectureItem);
            }
        }, 200L);

    }

    /**
     * Same as downloadAndShowReferences without the download step: resolves each listed material
     * in the background and then adds the chooser with the params under frag. Only loadingDialog
     * is closed afterwards.
     */
    @Override
    public void onShowMaterials(LearningParams params) {
        loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loadingMsg, "showMaterial");
        AsyncTask<LearningParams, Void, Void> task = new AsyncTask<LearningParams, Void, Void>() {

            @Override
            protected Void doInBackground(LearningParams... paramsArray) {
                LearningParams params = paramsArray[0];
                MaterialRepository materialRepository = new MaterialRepository(getContext());
                // params.getMaterials() must not be null here; the loop throws on a null list.
                for (LearningParams.Material material : params.getMaterials()) {
                    try {
                        materialRepository.resolveMaterial(params.getFullName(), material.getUrl(), params.getAccountId(), params.getAuthToken());
                    } catch (Exception e) {
                        AppLog.errorThrowable("Lecture Download Error", e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                //Dismiss the loading dialog when done
                if (getLoadingDialog(LectureListFragment.this) != null) {
                    getLoadingDialog(LectureListFragment.this).dismissAllowingStateLoss();
                    setLoadingDialog(LectureListFragment.this, null);
                }
                try {
                    Fragment dialogFragment = new ReferenceChooserDialogFragment();
                    dialogFragment.setTargetFragment(LectureListFragment.this, 0);
                    String serializedParams = LetterCodec.serialize(params);
                    Bundle arguments = new Bundle();
                    arguments.putString("frag", serializedParams);
                    dialogFragment.setArguments(arguments);
                    FragmentTransaction fragmentManager = LectureListFragment.this.getFragmentManager().beginTransaction();
                    fragmentManager.add(dialogFragment, "ChooseReferenceDialogFragment");
                    fragmentManager.commitAllowingStateLoss();
                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        task.execute(params);
    }

    /**
     * Lets the adapter build params with the same version rules as the rest of the fragment.
     */
    @Override
    public LearningParams getParams(LearningItem learningItem) {
        return this.buildParams(learningItem);
    }

    /**
     * DONE asks with code 100 whether to complete the lecture, and its Yes runs markComplete.
     * NONE, STARTED and UNVIEWED show the code 200 prompt, which has only a Yes button. Any other
     * status, such as COMPLETED, shows nothing.
     */
    @Override
    public void onLectureOpen(LearningItem lectureItem) {
        LearningParams params = this.buildParams(lectureItem);
        switch (lectureItem.getStatus()) {
            case DONE:
                this.confirmCompletion(params);
                break;
            case NONE:
            case STARTED:
            case UNVIEWED:
                this.confirmComplete(params);
                break;
            default:
                break;
        }
    }

    /**
     * No dialog here needs an action on its negative button.
     */
    @Override
    public void onNegativeClick(int dialog, Bundle arguments) {
    }

    // 800/200 の結果はダウンロード状態の再描画のみ
    @Override
    public void onButtonClick(int dialog, int button, Bundle arguments) {
        // Maps each dialog's request code back to its action: 300 from confirmDownload and
        // confirmRetryDownload starts the real download, 100 from confirmCompletion marks the
        // lecture complete, 400 from showDownloadError opens the error report, 500 plays a stored
        // video from the bundle, 600 from showExerciseConfirm opens the test, and 700 opens the
        // lecture survey. Any code outside these and 800 or 200, such as -1, returns without
        // action.
        if (dialog != 800 && dialog != 200) {
            if (dialog == 300) {
                // A button value of 2 skips the download; any other value starts it.
                if (button != 2) {
                    FAUtil.logSelectContent(
                            FAUtil.EventCategory.LectureList,
                            FAUtil.EventAction.ACTION,
                            "lecturelist_start_download"
                    );
                    // 正式ダウンロードを開始する
                    LearningParams params = (LearningParams) arguments.getSerializable("LearningParams");
                    String lectureName = arguments.getString("lectureName");
                    // The INTENT_FILTER_DOWNLOAD_AIRSEARCH broadcast goes out before the task, and
                    // startDownloadTask returns at once unless the host is a
                    // LectureDownloadActivity.
                    Intent intent = new Intent("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    startDownloadTask(params, lectureName, courseName + "＞" + programName);
                }
            } else if (dialog == 100) {
                FAUtil.logSelectContent(
                        FAUtil.EventCategory.LectureList,
                        FAUtil.EventAction.ACTION,
                        "lecturelist_complete_lecture"
                );
                this.markComplete((LearningParams) arguments.getSerializable("LearningParams"));
                // Progress is refreshed on whichever host type is present and not finishing;
                // selectionChanged is set only under CourseSelectionActivity.
                if (getActivity() instanceof NavigationActivity && !getActivity().isFinishing()) {
                    ((NavigationActivity) getActivity()).refreshProgress();
                } else if (getActivity() instanceof CourseSelectionActivity && !getActivity().isFinishing()) {
                    ((CourseSelectionActivity) getActivity()).refreshProgress();
                    selectionChanged = true;
                }
            } else if (dialog == 400) {
                this.reportError((LearningParams) arguments.getSerializable("LearningParams"), arguments.getString("lectureName"));
            } else if (dialog == 500) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    // All playback data comes from the dialog arguments under video_key,
                    // storage_uri, slides, statusBarHeight, lec_status, accountId and authToken;
                    // an UnsupportedEncodingException shows the can-not-play toast.
                    CampusUtils.playVideo(arguments.getString("video_key"),
                            arguments.getString("storage_uri"), (PrgDetail) arguments.getSerializable("slides"),
                            VideoSourceProtocol.STORAGE, getContext(), arguments.getInt("statusBarHeight"),
                            AirSearchType.AIRSEARCH, arguments.getString("lec_status"), arguments.getString("accountId"),
                            arguments.getString("authToken"), false, false);
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(getContext(), R.string.can_not_play, Toast.LENGTH_SHORT).show();
                }
            } else if (dialog == 600) {
                FAUtil.logSelectContent(
                        FAUtil.EventCategory.LectureList,
                        FAUtil.EventAction.ACTION,
                        "lecturelist_retake_test"
                );
                this.openComprehensionTest((LearningParams) arguments.getSerializable("LearningParams"), arguments.getString("title"));
            } else if (dialog == 700) {
                // The close texts here are formatted strings built from the survey title, unlike
                // the resource ids the other survey launches pass, and request code 2 refreshes
                // progress on return.
                LectureEnqueteItem enqueteItem = (LectureEnqueteItem) arguments.getSerializable("enqueteItem");

                Intent intent = new Intent(getActivity(), EnqueteActivity.class);
                String closeButtonText = getString(R.string.enquete_close_lecture, enqueteItem.getTitle());
                String closeMsgText = getString(R.string.enquete_close_lecture_message, enqueteItem.getTitle());
                intent.putExtra("start_url", "");
                intent.putExtra("enquete_url", enqueteItem.getEnqueteUrl());
                intent.putExtra("title", enqueteItem.getTitle());
                intent.putExtra("clear_history", true);
                intent.putExtra("close_button", closeButtonText);
                intent.putExtra("close_message", closeMsgText);
                startActivityForResult(intent, 2);
            }
            return;
        }
        this.refreshOnDownloadUpdate();
    }

    /**
     * Code 200 with only a Yes button, so the user can only acknowledge the prompt.
     */
    public void confirmComplete(LearningParams params) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
        }

        new AlertDialogFragment.Builder(this)
                .setTitle(this.getContext().getString(R.string.confirm))
                .setMessage(LocaleStrings.getLocalizedString(this.getContext(), R.string.please_complete_lecture))
                .setRequestCode(200)
                .setParams(args)
                .setPositiveLabelRes(R.string.yes)
                .show();
    }

    /**
     * Code 100 with Yes and No; Yes marks the bundled params complete and refreshes the host's
     * progress.
     */
    public void confirmCompletion(LearningParams params) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(LectureListFragment.class, e.getMessage());
        }
        new AlertDialogFragment.Builder(this)
                .setTitle(this.getContext().getString(R.string.confirm))
                .setMessage(LocaleStrings.getLocalizedString(this.getContext(), R.string.do_you_complete))
                .setRequestCode(100)
                .setParams(args)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .show();
    }

    /**
     * Code 300 asks before a first download; StatusActionRunnable shows it for statuses it has no
     * other case for.
     */
    public void confirmDownload(LearningParams params, String lectureName) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
        }
        args.putString("lectureName", lectureName);
        new AlertDialogFragment.Builder(this)
                .setTitleRes(R.string.download)
                .setRequestCode(300)
                .setParams(args)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .setMessage(LocaleStrings.getLocalizedString(getContext(), R.string.download_confirm_message))
                .show();
    }

    /**
     * The same code 300 flow with retry wording, shown by StatusActionRunnable after an NG status.
     */
    public void confirmRetryDownload(LearningParams params, String lectureName) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(BaseLearningFragment.class, e.getMessage());
        }
        args.putString("lectureName", lectureName);
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setRequestCode(300)
                .setParams(args)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .setMessageRes(R.string.download_retry_confirm_message)
                .show();
    }

    /**
     * Opens SupportActivity as an error report with the course id as text, course name, lecture
     * name and params. Request code 0 matches no branch in onActivityResult.
     */
    public void reportError(LearningParams params, String lectureName) {
        Intent intent = new Intent(getActivity(), SupportActivity.class);
        intent.putExtra("SUPPORT_TYPE", "REPORT_ERROR");
        intent.putExtra("courseId", Integer.toString(this.courseId));
        intent.putExtra("courseName", this.courseName);
        intent.putExtra("lectureName", lectureName);
        intent.putExtra("LearningParams", params);
        intent.putExtra("explanation", "");
        startActivityForResult(intent, 0);
    }

    /**
     * Only a LectureDownloadActivity host can run the download task; under any other host the
     * request is dropped without a message.
     */
    public void startDownloadTask(LearningParams params, String lectureName, String courseTitle) {
        if (!(this.getActivity() instanceof LectureDownloadActivity))
            return;

        LectureDownloadActivity activity = (LectureDownloadActivity) this.getActivity();
        LectureDownloadTask downloadTask = new LectureDownloadTask(activity, this, params, lectureName, mainHandler, courseTitle);
        downloadTask.execute();

    }

    /**
     * Request codes 1 for surveys and tests, 2 for the lecture survey, 3 for the direct link and 4
     * for an external link all refresh progress on a NavigationActivity or CourseSelectionActivity
     * host. Any other code, including 0 from reportError, does nothing, and resultCode and data
     * are not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            if (getActivity() instanceof NavigationActivity) {
                NavigationActivity activity = (NavigationActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            } else if (getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            }
        } else if (2 == requestCode) {
            if (getActivity() instanceof NavigationActivity) {
                NavigationActivity activity = (NavigationActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            } else if (getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            }
        } else if (4 == requestCode) {
            if (getActivity() instanceof NavigationActivity) {
                NavigationActivity activity = (NavigationActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            } else if (getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            }
        } else if (3 == requestCode) {
            if (getActivity() instanceof NavigationActivity) {
                NavigationActivity activity = (NavigationActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            } else if (getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
                if (activity != null) {
                    activity.refreshProgress();
                }
            }
        }
    }

    /**
     * Registers the AUTHSYNC_COMPLETED receiver on the activity and the download receiver with
     * LocalBroadcastManager, then reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag set by playLecture shows the loading bar once after returning from the player;
        // onResult hides it again.
        if (this.reloadOnResume) {
            this.loadingBar.setVisibility(View.VISIBLE);
            this.reloadOnResume = false;
        }
        // A completed sync reloads the list; this receiver lives until the next onPause.
        syncCompleteProcess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLectures();
            }
        };
        IntentFilter syncIntentFilter = new IntentFilter("AUTHSYNC_COMPLETED");
        requireActivity().registerReceiver(syncCompleteProcess, syncIntentFilter, Context.RECEIVER_EXPORTED);

        IntentFilter filter = new IntentFilter("INTENT_UPDATE_DOWNLOAD_ACTION");
        // Unlike the sync receiver, this one is unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadReceiver, filter);

        refreshLectures();

        // The host's refresh flag is cleared only while the activity is alive and only for
        // CourseSelectionActivity.
        if (!CampusUtils.isActivityAlive(getActivity())) {
            return;
        }
        if (getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
            activity.setRefreshRequired(Boolean.FALSE);
        }
    }

    /**
     * Pairs with onResume: the sync receiver is unregistered and cleared, so a sync broadcast does
     * not reload the list while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.syncCompleteProcess != null) {
            requireActivity().unregisterReceiver(this.syncCompleteProcess);
            this.syncCompleteProcess = null;
        }
    }

    /**
     * teacherName and mediaUrl hold display-button codes, and a test or an answer page counts as
     * available when its code is ENABLE_DISPLAY or ENABLE_NO_DISPLAY. Both values must be
     * non-null. The URL order is: the lecture title for a test, the subject for an answer,
     * otherwise a built exec URL. A null or empty title or subject skips that choice.
     */
    public void openComprehensionTest(LearningParams params, String lectureName) {
        String url;

        boolean isTest;
        // equals("") on getTeacherName and getMediaUrl throws if either is null, which is why both
        // must be set.
        if (!params.getTeacherName().equals("")) {
            DisplayButtonType type = DisplayButtonType.getDisplayButtonType(params.getTeacherName());
            isTest = type == DisplayButtonType.ENABLE_DISPLAY || type == DisplayButtonType.ENABLE_NO_DISPLAY;
        } else {
            isTest = false;
        }
        boolean isAnswer;
        if (!params.getMediaUrl().equals("")) {
            DisplayButtonType type = DisplayButtonType.getDisplayButtonType(params.getMediaUrl());
            isAnswer = type == DisplayButtonType.ENABLE_DISPLAY || type == DisplayButtonType.ENABLE_NO_DISPLAY;
        } else {
            isAnswer = false;
        }

        // The test URL wins over the answer URL when both are available.
        if (params.getLectureTitle() != null && !params.getLectureTitle().equals("") && isTest) {
            url = params.getLectureTitle();
        } else if (params.getSubject() != null && !params.getSubject().equals("") && isAnswer) {
            url = params.getSubject();
        } else {
            // The fallback exec URL takes the test or answer action type from isTestOrAnswer and
            // appends lid, pid, sid and cid without encoding.
            int t = ExecLoActionConstants.isTestOrAnswer(isTest).getConstant();

            StringBuilder comprehensionbuilder = new StringBuilder(CampusUtils.bblExecLoUrl);
            comprehensionbuilder.append("?");
            comprehensionbuilder.append("t=");
            comprehensionbuilder.append(t);
            comprehensionbuilder.append("&lid=");
            comprehensionbuilder.append(params.getSessionNo());
            comprehensionbuilder.append("&pid=");
            comprehensionbuilder.append(params.getTerm());
            comprehensionbuilder.append("&sid=");
            comprehensionbuilder.append(params.getInstructor());
            comprehensionbuilder.append("&cid=");
            comprehensionbuilder.append(params.getCourseCode());
            url = comprehensionbuilder.toString();
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        // The logged event follows isTest, not which of the three URLs was chosen.
        if (isTest) {
            FAUtil.logSelectContent(
                    FAUtil.EventCategory.LectureList,
                    FAUtil.EventAction.TAP,
                    "lecturelist_comprehension_test"
            );
        } else {
            FAUtil.logSelectContent(
                    FAUtil.EventCategory.LectureList,
                    FAUtil.EventAction.TAP,
                    "lecturelist_answer_page"
            );
        }
        Intent intent = new Intent(getActivity(), EnqueteActivity.class);
        intent.putExtra("start_url", "");
        intent.putExtra("enquete_url", url);
        intent.putExtra("title", lectureName);
        intent.putExtra("clear_history", true);
        intent.putExtra("close_button", R.string.enquete_close_comprehension);
        intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
        // Request code 1 refreshes the host's progress when the test screen closes.
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void onLectureSelect(final LearningItem learningItem) {
        handleItemClick(learningItem);
    }

    /**
     * A download tap first reads the stored status on a background thread; the dialog it leads to
     * is chosen in StatusActionRunnable.
     */
    @Override
    public void onDownloadSelect(final LearningItem learningItem) {
        startStatusThread(learningItem);
    }

    /**
     * An item whose play or share button is both enabled and visible opens its test. If a button
     * is only visible, the exercise notice shows instead, and an item with neither visible gets no
     * dialog. Every call ends with refreshLectures.
     */
    public void handleItemClick(LearningItem learningItem) {
        if ((learningItem.getPlayButton().isEnabled() && learningItem.getPlayButton().isVisible()) || (learningItem.getShareButton().isEnabled() && learningItem.getShareButton().isVisible())) {
            LearningParams params = this.buildParams(learningItem);
            LearningItem.Comprehension comprehension = learningItem.getComprehension();
            // A DONE item with at least one comprehension attempt asks first through code 600; any
            // other item opens the test directly.
            if (learningItem.getStatus() == LearningItem.ENUM_LEC_STATUS.DONE && comprehension != null && comprehension.getAttemptCount() > 0) {
                this.showExerciseConfirm(params, comprehension.getScore(), StringUtil.replaceHtmlTags(learningItem.getSummary(), " "));
            } else {
                this.openComprehensionTest(params, StringUtil.replaceHtmlTags(learningItem.getSummary(), " "));
            }
        } else if (learningItem.getPlayButton().isVisible() || learningItem.getShareButton().isVisible()) {
            this.showExerciseDialog();
        }
        this.refreshLectures();
    }

    /**
     * refreshLectures is handed to AuthSyncTask as its callback, so the list reloads after the
     * task has run with these params.
     */
    public void markComplete(LearningParams params) {
        FragmentActivity activity = getActivity();
        AuthSyncTask task = new AuthSyncTask(activity, params, this::refreshLectures);
        task.execute();
    }

    /**
     * Uri.parse does not validate, so a bad URL fails only when no activity handles it, which
     * shows the invalid-link dialog.
     */
    public void openUrl(String url, int requestCode) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable("URL is not valid.", e);
            new AlertDialogFragment.Builder(this).setTitle("").setMessage(getActivity().getString(R.string.link_url_invalid)).show();
        }
    }

    private void showUnsupportedItem(LearningItem lectureItem) {
        this.showInvalidLecture();
    }

    @Override
    public void onDismiss() {
        // This fragment was set as the error dialog's dismiss listener in onCreate, so dismissing that
        // dialog reloads the list.
        this.onRefresh();
    }

    /**
     * Only "1" sends pid and sid. Every other value sends item_id. The courseId field is always
     * used, and only u and a are URL-encoded. Example: version "2" with curriculum 7 ends in
     * "&version=2&course_code=<courseId>&item_id=7".
     */
    public String buildLocationUrl(String courseVersion, String programId, int scheduledCourseId, int curriculumId) {
        String url;
        if(courseVersion.equals("1")) {

            url = "https://api.campus-platform.example/course/current_lec_locations?u=";
            url += Uri.encode(accountId);
            url += "&a=" + Uri.encode(authToken);
            url += "&version=" + courseVersion;
            url += "&course_code=" + courseId;
            url += "&pid=" + programId;
            url += "&sid=" + scheduledCourseId;

        } else {

            url = "https://api.campus-platform.example/course/current_lec_locations?u=";
            url += Uri.encode(accountId);
            url += "&a=" + Uri.encode(authToken);
            url += "&version=" + courseVersion;
            url += "&course_code=" + courseId;
            url += "&item_id=" + curriculumId;

        }

        return url;

    }

    /**
     * Builds the listener for one section's location lookup. Each item takes the first location
     * entry whose key equals its duration value as text, so duration 42 matches key "42". The
     * adapter is redrawn even when the response has no locations; timeouts show the shared error
     * dialog on the UI thread, other errors are only logged.
     */
    private JsonLoadTask createDownloadStatusTask(final String url, final Collection<LearningItem> items) {
        return new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            // Same guard as showErrorIfNeeded without the context check, so it relies on the
            // fragment still being attached.
            private void showErrorDialog() {
                LectureListFragment fragment = LectureListFragment.this;
                if (fragment.errorDialog != null && !DialogPrefs.isShowingDialog(fragment.requireContext()) && !fragment.isStateSaved()) {
                    fragment.errorDialog.show(fragment.getChildFragmentManager(), "");
                }
            }

            @Override
            public void onRequestStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(Map<String, Object> jsonMap) {
                Gson prettyGson = new Gson();

                // The value under json is cast to JSONObject, so any other type there throws
                // ClassCastException; Gson maps its text into ApiResponse.
                ApiResponse responseObject = prettyGson.fromJson(((JSONObject) jsonMap.get("json")).toString(), ApiResponse.class);
                if (responseObject != null && responseObject.getData() != null && responseObject.getData().getAllLocations() != null) {
                    for (LearningItem item : items) {
                        // Entries with a null key and items with a null duration are skipped, and
                        // the inner break stops at the first matching key.
                        for (Map.Entry<String, AccountListResponse> message : responseObject.getData().getAllLocations().entrySet()) {
                            if (message != null && message.getKey() != null && item.getDuration() != null) {
                                if (message.getKey().equals(item.getDuration().toString())) {
                                    item.setFeedback(message.getValue());
                                    break;
                                }
                            }

                        }
                    }
                }

                getLectureAdapter(LectureListFragment.this).notifyDataSetChanged();
            }

            @Override
            public void onWorkStart() {
            }


            @Override
            public void onError(Exception exception, Integer jsonStatus) {
                AppLog.errorThrowable("httpsStatus=" + jsonStatus + " , " + exception.getMessage(), exception);
            }

            @Override
            public void onTimeout() {
                LectureListFragment.this.requireActivity().runOnUiThread(() -> showErrorDialog());
            }
        });


    }

    /**
     * The status check runs on its own thread, and the list reload starts immediately without
     * waiting for it.
     */
    private void startStatusThread(final LearningItem lectureItem) {
        LearningParams l = LectureListFragment.this.buildParams(lectureItem);
        Thread thread = new StatusCheckThread(LectureListFragment.this, l, lectureItem);
        thread.start();

        refreshLectures();
    }

    /**
     * Lists one numbered button per material from the params under "frag", or per video under
     * "materials", plus a cancel button.
     */
    public static class ReferenceChooserDialogFragment extends DialogFragment {

        /**
         * Set in onAttach only when getTargetFragment() returns a LectureListFragment. Otherwise it stays null,
         * and the failed call in openReferenceMaterial is caught and logged.
         */
        private LectureListFragment parentFragment;

        /**
         * Neither open method dismisses the dialog, so it stays on screen until cancelled or
         * closed by the user.
         */
        private void openReferenceMaterial(LearningParams params, LearningParams.Material material, View button) {
            try {
                parentFragment.openMaterial(params, material.getUrl());
            } catch (Exception e) {
                AppLog.errorTagged(LectureListFragment.class, e.getMessage());
            }
        }

        private void openVideoMaterial(VideoMaterialItem material, View button) {
            try {
                parentFragment.openSlide(material);
            } catch (Exception e) {
                AppLog.errorTagged(LectureListFragment.class, e.getMessage());
            }
        }

        private void onCancelClicked(View button) {
            this.dismissAllowingStateLoss();
        }

        /**
         * Builds a scrolling column of buttons in an AlertDialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String serializedParams = getArguments().getString("frag");

            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ScrollView scrollView = new ScrollView(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            try {
                // frag holds LearningParams from downloadAndShowReferences or onShowMaterials;
                // without it, the video list from onVideosLoaded is read from materials.
                final LearningParams params = serializedParams == null ? null : (LearningParams) LetterCodec.deserialize(serializedParams);
                // Buttons are numbered from 1 in list order through the reference_button format,
                // so three materials give buttons 1, 2 and 3.
                int index = 1;
                if (params == null) {
                    // The unchecked cast relies on materials decoding to an ArrayList of
                    // VideoMaterialItem, which onVideosLoaded writes.
                    for (final VideoMaterialItem video : (ArrayList<VideoMaterialItem>) LetterCodec.deserialize(getArguments().getString("materials"))) {
                        Button reference = new Button(context);
                        reference.setText(context.getString(R.string.reference_button, index));
                        reference.setOnClickListener((view) -> this.openVideoMaterial(video, view));
                        content.addView(reference);
                        index += 1;
                    }
                } else {
                    for (final LearningParams.Material material : params.getMaterials()) {
                        Button reference = new Button(context);
                        reference.setText(context.getString(R.string.reference_button, index));
                        reference.setOnClickListener((view) -> this.openReferenceMaterial(params, material, view));
                        content.addView(reference);
                        index += 1;
                    }
                }

                Button cancelButton = new Button(context);
                cancelButton.setText(context.getString(R.string.cancel));
                cancelButton.setOnClickListener((view) -> this.onCancelClicked(view));
                content.addView(cancelButton);

                scrollView.addView(content);
                builder.setView(scrollView);
                // Cancelable means back or an outside tap also closes the dialog.
                builder.setCancelable(true);
            } catch (IOException e) {
                // A decoding error is logged and the dialog is still created, without the content
                // view.
                AppLog.errorThrowable(e.getMessage(), e);
            }
            return builder.create();
        }

        /**
         * The target set with setTargetFragment is resolved here, once, when the dialog attaches.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            Fragment parent = getTargetFragment();
            if (parent != null && parent instanceof LectureListFragment) {
                parentFragment = (LectureListFragment) parent;
            }
        }
    }

    /**
     * Fetches a lecture's download detail and starts the download in the background, then reloads
     * the list and polls the status every 5 seconds, or shows an error dialog matching the
     * failure. The activity and fragment are held only through weak references, so a running task
     * does not keep them alive.
     */
    private static class LectureDownloadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<LectureDownloadActivity> activityRef;
        private WeakReference<LectureListFragment> fragmentRef;

        /**
         * Cleared when onPreExecute cancels; doInBackground returns at once when it is false.
         */
        private boolean active = true;
        private LearningParams params;
        private String lectureName;
        private Handler handler;
        private String courseTitle;
        /**
         * Set by doInBackground before cancelling; onCancelled chooses the dialog from its type
         * and shows none when it is null.
         */
        private Exception exception = null;

        private LectureDownloadTask(LectureDownloadActivity activity, LectureListFragment fragment, LearningParams params, String lectureName, Handler handler, String courseTitle) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            this.params = params;
            this.lectureName = lectureName;
            this.handler = handler;
            this.courseTitle = courseTitle;
        }

        /**
         * Runs the same storage, keyword, thumbnail and tag steps as downloadLecture, but starts
         * the download through PlaybackHelper.startLectureDownload.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!active)
                return null;

            LectureDownloadActivity activity = activityRef.get();
            if (CampusUtils.isActivityInvalid(activity)) {
                return null;
            }

            try {
                FAUtil.logSelectContent(
                        FAUtil.EventCategory.LectureList,
                        FAUtil.EventAction.TAP,
                        "lecturelist_lecture_downloading"
                );
                // The result's file name and category serve as an error code and message, as the
                // log line below reports them.
                PrgDetail result = PrgDetailFetcher.fetchDownloadDetail(params, activity, false);
                // A null result or the code "400" skips both branches and returns normally, so
                // onPostExecute still reloads and starts polling.
                if (result != null && !result.getFileName().equals("400")) {
                    // Both fields empty means success; any other code becomes an IOException
                    // carrying the category, which onCancelled reports as the preparation error.
                    if (result.getFileName().isEmpty() && result.getCategory().isEmpty()) {
                        Pair departmentAndDuration = DownloadManager2.resolveDownloadUrl(activity, result);
                        String department = (String) departmentAndDuration.first;
                        double duration = (Double) departmentAndDuration.second;
                        LearningParams serverPrgParams = new LearningParams.LearningParamsBuilder(this.params).setDepartment(department).build();
                        BitDataSync.commitBitData(activity, serverPrgParams, result);

                        LearningObj learningObj = LearningObjLoader.load(serverPrgParams);
                        PrgDetail prgDetail = PlaybackHelper.fillPrgDetail(result, learningObj);
                        PrgDetail.saveDetailQuietly(prgDetail, serverPrgParams.getFullName(), activity);

                        SearchKeywordSaver.saveSearchKeywords(prgDetail, serverPrgParams, activity);

                        try {
                            DownloadManager2.downloadThumbnail(prgDetail, activity);
                        } catch (IOException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                        }

                        StringBuffer buf = new StringBuffer();

                        if (StringUtil.isNotEmpty(prgDetail.getRemark())) {
                            buf.append(prgDetail.getRemark());
                        }
                        if (StringUtil.isNotEmpty(prgDetail.getCourseName())) {
                            buf.append(",");
                            buf.append(prgDetail.getCourseName());
                        }
                        if (StringUtil.isNotEmpty(prgDetail.getGrade())) {
                            buf.append(",");
                            buf.append(prgDetail.getGrade());
                        }

                        String tags = buf.toString();
                        PlaybackHelper.startLectureDownload(activity, serverPrgParams, null, duration, learningObj.getObjectType(), tags, handler, null, courseTitle, false);
                        // Returning without cancelling sends the task to onPostExecute.
                        return null;
                    }
                    exception = new IOException(result.getCategory());
                    AppLog.error("code:" + result.getFileName() + " message:" + result.getCategory());
                    cancel(true);
                }
            } catch (Exception e) {
                // Any exception, including one from the fetch or the unboxing casts, cancels the
                // task so onCancelled shows a dialog.
                exception = e;
                cancel(true);
            }

            return null;
        }

        /**
         * Runs on the thread that called execute; a dead activity or a failed network check
         * cancels the task before any background work.
         */
        @Override
        protected void onPreExecute() {
            LectureDownloadActivity activity = activityRef.get();
            if (CampusUtils.isActivityInvalid(activity)) {
                cancel(true);
                active = false;
            } else if (!NetworkStatus.checkNetworkAndWarn(activity)) {
                cancel(true);
                active = false;
            }
        }

        /**
         * Runs only when the task was not cancelled. Closes the host's loading dialog, reloads the
         * list and starts a new Timer whose StatusPollTask first runs after 5000 ms and then every
         * 5000 ms for this lecture's full name.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LectureListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                return;
            }

            if (fragment.getActivity() instanceof NavigationActivity) {
                NavigationActivity navActivity = (NavigationActivity) fragment.getActivity();
                if (CampusUtils.isActivityAlive(navActivity)) {
                    navActivity.dismissLoadingDialog();
                }
            } else if (fragment.getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity selectionActivity = (CourseSelectionActivity) fragment.getActivity();
                if (CampusUtils.isActivityAlive(selectionActivity)) {
                    selectionActivity.dismissLoadingDialog();
                }
            }
            fragment.refreshLectures();
            // The fragment's timer field is replaced, so onDestroy cancels this new timer.
            setRefreshTimer(fragment, new Timer());
            getRefreshTimer(fragment).schedule(new StatusPollTask(this.params.getFullName(), getLectureAdapter(fragment), fragment.getContext(), handler), 5000L, 5000L);
        }

        /**
         * Nothing is shown when the activity or the fragment is gone by the time the cancellation
         * is delivered.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            LectureDownloadActivity activity = activityRef.get();
            if (CampusUtils.isActivityInvalid(activity)) {
                return;
            }

            LectureListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                return;
            }
            // These three exception types get their own dialog, and any other exception gets the
            // download-failed one. The null left by a cancel from onPreExecute shows nothing.
            if (exception instanceof ParserConfigurationException) {
                AppLog.errorThrowable(exception.getMessage(), exception);
                fragment.showDownloadError(activity.getString(R.string.download_failed), activity.getString(R.string.move_error_report_when_download_error), this.params, this.lectureName);

            } else if (exception instanceof SAXException) {
                AppLog.errorThrowable(exception.getMessage(), exception);
                fragment.showDownloadError(activity.getString(R.string.download_failed), activity.getString(R.string.move_error_report_when_download_error), this.params, this.lectureName);

            } else if (exception instanceof IOException) {
                AppLog.errorThrowable(exception.getMessage(), exception);
                fragment.showDownloadError(activity.getString(R.string.movie_preparation_is_not_available), activity.getString(R.string.move_error_report_when_download_error), this.params, this.lectureName);
            } else if (exception != null) {
                AppLog.errorThrowable(exception.getMessage(), exception);
                fragment.showDownloadError(activity.getString(R.string.download_failed), activity.getString(R.string.move_error_report_when_download_error), this.params, this.lectureName);
            }
        }

    }


}
