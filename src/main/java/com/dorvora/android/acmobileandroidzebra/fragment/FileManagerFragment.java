/*
 * Lists the downloaded lectures of one account, optionally narrowed to one course and a search
 * keyword, and lets the user play them, pause or resume their downloads, open their reference
 * materials, and delete a selection of them. reloadList starts a RefreshTask, which reads rows
 * through queryFileRows off the main thread and then rebuilds the adapter over the shared rows
 * list and the checkedItems map. Search, edit-mode toggles, swipe refresh and download actions all
 * reload through that path, while sorting reverses rows in place. Broadcast receivers registered
 * in onResume update row progress or trigger reloads, and onPause unregisters them. Material
 * requests go to MaterialRepository, whose results come back through the callback methods this
 * class implements.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;
import app.async.ListRefreshTask;
import learning.LearningObjLoader;
import app.auth.LearningParamsKeyParser;
import app.auth.PrgDetailFetcher;
import app.course.FavoritesViewModel;
import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.locale.LocaleStrings;
import api.model2.LabelFlag;
import app.net.DialogPrefs;
import app.state.FileRowCache;

import io.reactivex.rxjava3.core.ObservableEmitter;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.enumtype.SortType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsOldVersion;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsVersion34;
import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.message.UpdateFileManagerRowMsg;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.dorvora.android.acmobileandroidzebra.provider.SearchVideoProvider;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadKeys;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's row actions, the search view callbacks, the material repository
 * callbacks and the dialog result callbacks, so each of those components is handed this fragment
 * itself as its listener.
 */
public class FileManagerFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
        FileManagerAdapter.OnItemActionListener, CourseItemFilterListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        VideoMaterialRepository.VideoMaterialListCallback, AlertDialogFragment.OnDialogResultListener,
        VideoMaterialRepository.VideoCallback, DismissListener {
    /**
     * Created with the no-argument Handler constructor during class initialization, so it is bound
     * to the looper of the thread that first loads this class. It is passed to the playback and
     * download helpers as their callback handler.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Bundle key for the fromAllDownload flag, used both in the creation arguments and in the
     * saved instance state.
     */
    public static String FROM_ALL_DOWNLOAD_KEY = "FROM_ALL_DOWNLOAD_FR";
    /**
     * String resource id that RefreshTask.onPostExecute shows once as a message and then resets. 0
     * means nothing is pending. The field is static, so the value is shared by every instance of
     * this fragment.
     */
    private static int pendingErrorRes = 0;

    /**
     * Set to this in onCreate. Inner classes use it as the adapter listener and as the target of
     * the reference dialog.
     */
    private FileManagerFragment instance;
    /**
     * 0 means all courses. Any other value limits queryFileRows and the search suggestions to that
     * course id.
     */
    private int courseId;
    private String accountId;
    private String authToken;
    /**
     * Backs the adapter. RefreshTask replaces its contents in place, onPause empties it, and
     * onSortClicked reverses it. Its positions are the keys of checkedItems, so the two must
     * change together.
     */
    private ArrayList<FileManagerRow> rows = new ArrayList<>();
    private FileManagerAdapter adapter;
    private Context appContext = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Runs ListRefreshTask every 4000 ms while downloads are active. onDestroy cancels it.
     */
    private Timer refreshTimer = new Timer();

    /**
     * Time of the last accepted or rejected tap, in milliseconds since the epoch. Only
     * isDoubleClick reads and writes it.
     */
    private long lastClickTime = 0;
    // view references for different modes
    private TextView editButton;
    private TextView emptyView;
    /**
     * Chooses between the edit row layout with multiple choice and the normal row layout with no
     * choice when reloadList builds its RefreshTask.
     */
    private boolean editMode = false;
    // view references for selection mode
    private ImageView fab;
    private CheckBox checkAll;
    private TextView downloadCount;
    /**
     * Position of the last tapped row. onFavoriteChanged replays the click at this position once
     * the favorites arrive.
     */
    private int selectedPosition = 0;
    /**
     * File key of the row last opened for playback. onFavoriteChanged stores the favorites
     * response under this key.
     */
    private String selectedVideoKey = "";
    private boolean refreshing = false;
    private SearchView searchView = null;
    private SimpleCursorAdapter suggestionsAdapter = null;
    private View rootView;
    /**
     * Maps a row position to its checked state. Because the keys are positions, every change to
     * the order or content of rows (search, sort, edit toggle, swipe refresh) clears the map along
     * with the check-all box.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    private AirCampusLoadingDialogFragment loadingDialog = null;
    /**
     * The task that reloadList started most recently. reloadList cancels it before starting a
     * replacement, and onDestroyView also cancels it.
     */
    private RefreshTask refreshTask = null;

    private AppDatabaseHelper dbHelper;
    /**
     * Local store of favorites responses keyed by video key. Whether it holds an entry decides if
     * onRowClicked fetches the favorites before playing.
     */
    private FavoriteCountDao favoritesStore;
    private FavoritesViewModel viewModel;
    private ProgressDialog progressDialog;

    private RelativeLayout downloadInfoLayout;
    private LinearLayout optionLayout;
    private AppCompatButton downloadButton, materialsButton, draftCourseButton, memoCourseButton;
    private AppCompatImageButton sortButton;
    private LinearLayoutCompat loadingLayout;
    private boolean fromAllDownload = false;
    private ToolbarListener toolbarListener;

    /**
     * With ASC, RefreshTask.onPostExecute reverses the order the provider returned. onSortClicked
     * flips this value and reverses the current rows to match.
     */
    private SortType sortType = SortType.ASC;

    private PrgDetail prgDetail = null;
    private ErrorDialogFragment errorDialog;

    private PageListener pageListener;

    /**
     * Implemented by the host of the tab bar. This fragment reports itself as tab index 3 in
     * setTabState, and the option buttons select tabs 1 to 4.
     */
    interface PageListener {
        public void onTabSelected(int currentTabIndex);

        public void setTabState(boolean flg, boolean tabFlg, int currentTabIndex);
    }

    /**
     * Told when a reload finishes and whether the toolbar may collapse. The toolbar may collapse
     * when there is more than one row, or in landscape.
     */
    public interface ToolbarListener {
        public void onListRefreshed();

        public void setCollapsible(Boolean flg);
    }

    /**
     * Registered in onResume on the local broadcast manager; a matching broadcast drops the selection
     * and reloads.
     */
    private final BroadcastReceiver airSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("INTENT_FILTER_DOWNLOAD_AIRSEARCH")) {
                resetAndReload();
            }
        }
    };

    /**
     * Maps each progress broadcast to an update message on the first row whose file name matches
     * the broadcast's file name. The status is chosen in order, and later checks override earlier
     * ones. A row with no previous message and 0/0 sizes gets NG. Otherwise it gets LOADING with
     * the sizes converted to megabytes. isComplete turns the result into ARCHIVE, and isPause
     * turns it into NG with zero values. A broadcast with both flags set therefore ends as NG.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName = intent.getStringExtra(DownloadKeys.downloadKey);
            int downloadedSize = intent.getIntExtra(DownloadKeys.progressDownloadKey, 0);
            int maxSize = intent.getIntExtra(DownloadKeys.totalSizeDownloadKey, 0);
            int percentage = intent.getIntExtra(DownloadKeys.percentDownloadKey, 0);
            boolean isComplete = intent.getBooleanExtra(DownloadKeys.completedDownloadKey, false);
            boolean isPause = intent.getBooleanExtra(DownloadKeys.isPauseDownloadKey, false);
            for (int x = 0; x < rows.size(); x++) {
                String key = rows.get(x).getFileName();
                if (fileName != null && fileName.equals(key)) {
                    UpdateFileManagerRowMsg msg;
                    if (rows.get(x).getUpdateMsg() == null) {
                        // Only a row's first message can be NG from empty sizes. Once a row has a
                        // message, a 0/0 broadcast gives LOADING at the reported percentage.
                        if (downloadedSize == 0 && maxSize == 0) {
                            msg = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.NG, 0, 0.0, 0.0);
                        } else {
                            msg = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.LOADING, percentage, DownloadManager2.toMegabytes(maxSize), DownloadManager2.toMegabytes(downloadedSize));
                        }
                    } else {
                        msg = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.LOADING, percentage, DownloadManager2.toMegabytes(maxSize), DownloadManager2.toMegabytes(downloadedSize));
                    }

                    if (isComplete) {
                        // On completion, other screens are told through
                        // INTENT_UPDATE_DOWNLOAD_ACTION on the local broadcast manager.
                        msg = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.ARCHIVE, percentage, DownloadManager2.toMegabytes(maxSize), DownloadManager2.toMegabytes(downloadedSize));
                        Intent intentUpdate = new Intent("INTENT_UPDATE_DOWNLOAD_ACTION");
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intentUpdate);
                    }

                    if (isPause) {
                        // Checked last, so a pause overrides both LOADING and ARCHIVE.
                        msg = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.NG, 0, 0.0, 0.0);
                    }

                    rows.get(x).setUpdateMsg(msg);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
    /**
     * Holds the subscriptions from onStartLearning. onDestroyView clears them, which disposes any
     * that are still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * reloadList sets this, and RefreshTask.onPostExecute or onDestroyView clears it. While it is
     * true, further reload requests are ignored.
     */
    private boolean isReloading = false;
    /**
     * Set from the clicked row's detail in onRowClicked. The worker classes read and replace it
     * through the static accessors.
     */
    private AirSearchType airSearchType = null;

    /**
     * Used when the system recreates the fragment. In that case pageListener stays null, which the
     * null checks around setTabState allow for.
     */
    public FileManagerFragment() {

    }

    public FileManagerFragment(PageListener mPageListener) {
        pageListener = mPageListener;
    }

    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListener = toolbarListener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FileManagerFragment.
     */
    public static Fragment newInstance(Integer course_id, String accountId, String authToken, boolean fromAllDownload, PageListener mPageListener) {
        // When course_id is null, no courseId entry is written, so onCreate reads the default 0,
        // meaning all courses.
        Fragment fragment = new FileManagerFragment(mPageListener);
        Bundle args = new Bundle();
        if (course_id != null) {
            args.putInt("courseId", course_id);
        }
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putBoolean(FROM_ALL_DOWNLOAD_KEY, fromAllDownload);
        fragment.setArguments(args);

        return fragment;
    }

    public static Fragment newInstanceForAccount(String accountId, String authToken) {
        // Creates a fragment for all courses with no page listener and the normal,
        // non-all-download layout.
        return newInstance(null, accountId, authToken, false, null);
    }

    /*
     * Accessors for the worker threads and tasks of this screen.
     */
    static Context contextOf(FileManagerFragment fragment) {
        return fragment.appContext;
    }

    static ArrayList<FileManagerRow> rowsOf(FileManagerFragment fragment) {
        return fragment.rows;
    }

    static SparseBooleanArray getCheckedItems(FileManagerFragment fragment) {
        return fragment.checkedItems;
    }

    static FileManagerAdapter getAdapter(FileManagerFragment fragment) {
        return fragment.adapter;
    }

    static ProgressDialog getProgressDialog(FileManagerFragment fragment) {
        return fragment.progressDialog;
    }

    static AirCampusLoadingDialogFragment getDetailFragment(FileManagerFragment fragment) {
        return fragment.loadingDialog;
    }

    static void setProgressDialog(FileManagerFragment fragment, AirCampusLoadingDialogFragment dialog) {
        fragment.loadingDialog = dialog;
    }

    static AirSearchType getSearchType(FileManagerFragment fragment) {
        return fragment.airSearchType;
    }

    static void setSearchType(FileManagerFragment fragment, AirSearchType type) {
        fragment.airSearchType = type;
    }

    static void setDeleting(FileManagerFragment fragment, boolean editMode) {
        fragment.editMode = editMode;
    }

    /**
     * Touches the check-all view, so callers must be on the main thread and the view must already
     * exist.
     */
    static void setAllChecked(FileManagerFragment fragment, boolean checked) {
        fragment.checkAll.setChecked(checked);
    }

    /**
     * Deletes the downloaded lecture of a row: filePath is its movie file, key its video key.
     */
    static void updateVideoStatus(FileManagerFragment fragment, String filePath, String key, VideoFileStatus status) {
        fragment.deleteLecture(filePath, key, status);
    }

    /**
     * Saved state takes precedence over getArguments(), so values survive recreation. A missing courseId
     * reads as 0, which queryFileRows treats as all courses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            courseId = savedInstanceState.getInt("courseId", 0);
            fromAllDownload = savedInstanceState.getBoolean(FROM_ALL_DOWNLOAD_KEY, false);
        } else {
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            courseId = getArguments().getInt("courseId", 0);
            fromAllDownload = getArguments().getBoolean(FROM_ALL_DOWNLOAD_KEY, false);
        }
        setHasOptionsMenu(true);

        // A default locale whose display language reads "English" gets the English error text;
        // every other language gets the Japanese text. Dismissing the dialog calls onDismiss,
        // which refreshes the list.
        errorDialog = ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(), this.requireContext());
        errorDialog.setDismissListener(this);
    }

    /**
     * The selection is cleared even if reloadList then ignores the request because a reload is
     * already pending. checkAll must already be set, so this needs onCreateView to have run.
     */
    public void resetAndReload() {
        checkedItems.clear();
        checkAll.setChecked(false);
        reloadList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root parameters apply when the list
        // fragment attaches it.
        rootView = inflater.inflate(R.layout.fragment_filemanager, null);

        downloadCount = (TextView) rootView.findViewById(R.id.download_count);

        // Shows a count of 0 until the first RefreshTask finishes and writes the real row count.
        String downloadCountStr = LocaleStrings.getLocalizedFormat(getContext(), R.string.filemanager_default_count, 0);

        downloadCount.setText(downloadCountStr);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        sortButton = rootView.findViewById(R.id.btSort);

        swipeRefresh.setOnRefreshListener(this);

        // In all-download mode the list is not refreshed by swiping. It reloads only through the
        // other triggers.
        if (fromAllDownload) {
            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(true);
        }

        checkAll = (CheckBox) rootView.findViewById(R.id.check_all);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rows is replaced only in onActivityCreated, but the guard keeps a tap on a
                // missing list from throwing.
                if (rows == null) {
                    return;
                }

                // Marks every current position with the box's new state. For example, with three
                // rows and the box checked, positions 0, 1 and 2 become true. Positions beyond the
                // current size are left untouched.
                boolean allChecked = checkAll.isChecked();
                for (int i = 0; i < rows.size(); ++i) {
                    checkedItems.put(i, allChecked);
                }
                refreshListView();
            }
        });


        editButton = (TextView) rootView.findViewById(R.id.check_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });

        fab = (ImageView) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_delete_lecture_button");
                // confirmDelete does nothing when no row is checked, so the delete button can be
                // tapped safely outside a selection.
                confirmDelete();
            }
        });

        emptyView = (TextView) rootView.findViewById(R.id.list_empty);
        emptyView.setText(LocaleStrings.getString(getContext(), R.string.download_empty));

        setupSearchView();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        downloadInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rlDownloadInfo);

        optionLayout = (LinearLayout) rootView.findViewById(R.id.option_layout);
        loadingLayout = (LinearLayoutCompat) rootView.findViewById(R.id.llLoading);

        // The all-download mode shows a four-button bar with the download tab active and disabled
        // and the other three enabled. The backgrounds give the first button left-edge styling and
        // the last one right-edge styling.
        if (fromAllDownload) {
            optionLayout.setVisibility(View.VISIBLE);
            downloadButton = (AppCompatButton) rootView.findViewById(R.id.btn_download);
            materialsButton = (AppCompatButton) rootView.findViewById(R.id.btn_materials);
            draftCourseButton = (AppCompatButton) rootView.findViewById(R.id.btn_draft_course);
            memoCourseButton = (AppCompatButton) rootView.findViewById(R.id.btn_memo_course);
            downloadButton.setActivated(true);
            materialsButton.setActivated(false);
            draftCourseButton.setActivated(false);
            memoCourseButton.setActivated(false);

            downloadButton.setEnabled(false);
            materialsButton.setEnabled(true);
            draftCourseButton.setEnabled(true);
            memoCourseButton.setEnabled(true);

            downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
            materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));

            // The listeners send fixed indexes 1 to 4 to pageListener.onTabSelected.
            if (null != downloadButton) downloadButton.setOnClickListener(this::onTabOneClick);

            if (null != materialsButton) materialsButton.setOnClickListener(this::onTabTwoClick);

            if (null != draftCourseButton) draftCourseButton.setOnClickListener(this::onTabThreeClick);

            if (null != memoCourseButton) memoCourseButton.setOnClickListener(this::onTabFourClick);
        } else {
            optionLayout.setVisibility(View.GONE);
        }
        if (pageListener != null) {
            // Shows the tabs while the first load runs. RefreshTask.onPostExecute hides them again
            // when more than one row arrives.
            pageListener.setTabState(true, true, 3);
        }
        // Sorting only reverses the loaded rows and does not query again. See onSortClicked.
        sortButton.setOnClickListener(this::onSortClicked);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timer.cancel stops the ListRefreshTask runs that were scheduled, and purge drops them
        // from the timer's queue.
        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(airSearchReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver);
        // the progress receiver is registered on the activity, not on the local broadcast manager
        Activity activity = getActivity();
        if (activity != null) {
            // onPause has already unregistered this receiver from the activity before onDestroy
            // runs, so the activity then throws IllegalArgumentException, which is only logged
            // here.
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                AppLog.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending task and clearing isReloading lets the next reloadList start a
        // new task once a view exists again. Without the reset, a task cancelled here would leave
        // reloads blocked, because onCancelled does not clear the flag.
        super.onDestroyView();
        rootView = null;
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        isReloading = false;
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Removes both receivers while the screen is not in front, so progress broadcasts stop
        // touching rows until onResume registers them again.
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(airSearchReceiver);
        try {
            requireActivity().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.error(e.getMessage(), e);
        }
        // The adapter is detached from this fragment and emptied along with rows. onResume then
        // rebuilds everything through reloadList.
        if (adapter != null) {
            adapter.clearListener();
            adapter.clear();
            rows.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reloadList reads the search text before clearSearch empties the search view.
        reloadList();
        clearSearch();
        // A loading dialog still open from before the pause is closed without a state check,
        // because the state may already be saved.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
        IntentFilter airSearchFilter = new IntentFilter("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(airSearchReceiver, airSearchFilter);
        IntentFilter progressFilter = new IntentFilter(DownloadKeys.downloadVideoKey);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering progress broadcasts. This
        // receiver is registered on requireActivity(), unlike the air search one. onDestroy therefore also unregisters
        // it from getActivity() and logs the IllegalArgumentException raised when it is not registered
        // there.
        requireActivity().registerReceiver(downloadReceiver, progressFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (rows != null) {
            FileRowCache.getInstance().setRows(rows);
        }

        savedInstanceState.putString("accountId", accountId);
        savedInstanceState.putString("authToken", authToken);
        savedInstanceState.putInt("courseId", courseId);
        savedInstanceState.putBoolean(FROM_ALL_DOWNLOAD_KEY, fromAllDownload);
    }

    /**
     * Fetches the download detail for params and, on success, prepares and starts the download.
     * The steps run in order: resolve the URL into a header path and total size, store that path
     * as the department, commit the bit data, load the learning object, fill and save the playback
     * detail, save its search keywords, fetch the thumbnail, and start the download task. A null
     * detail shows "can not play". A detail whose file name is "400", or any exception, only
     * closes the open dialogs.
     */
    private void prepareDetail(LearningParams params, String nowPositionStr) {
        try {
            PrgDetail detail = PrgDetailFetcher.fetchDownloadDetail(params, requireActivity(), true);

            if (detail != null) {
                if (detail.getFileName().equals("400")) {
                    if (loadingDialog != null && loadingDialog.hasDialog()) {
                        loadingDialog.dismiss();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    // The pair holds the header path first and the total size second. A null size
                    // fails on unboxing, which the outer catch handles by closing the dialogs.
                    Pair hData = DownloadManager2.resolveDownloadUrl(getActivity(), detail);

                    String headerPath = (String) hData.first;
                    double totalBytes = (Double) hData.second;

                    // Only the department is replaced. Every other field is copied from params.
                    LearningParams learningParams = new LearningParams.LearningParamsBuilder(params).setDepartment(headerPath).build();
                    BitDataSync.commitBitData(getActivity(), learningParams, detail);

                    LearningObj learningObj = LearningObjLoader.load(learningParams);
                    PrgDetail playDetail = PlaybackHelper.fillPrgDetail(detail, learningObj);

                    PrgDetail.saveDetailQuietly(playDetail, learningParams.getLectureId(), getActivity());

                    SearchKeywordSaver.save(playDetail, learningParams, getActivity());
                    // A failed thumbnail download is logged and does not stop the video download.
                    try {
                        DownloadManager2.downloadThumbnail(playDetail, getActivity());
                    } catch (IOException e) {
                        AppLog.error(e.getMessage(), e);
                    }

                    // The keyword is the remark, course name and subject name, joined with commas
                    // and skipping empty parts. A comma is always written before the course and
                    // before the subject, even when nothing precedes it. Remark "R" and course "C"
                    // with no subject give "R,C". An empty remark with course "C" gives ",C".
                    StringBuffer sBuffer = new StringBuffer();
                    if (StringUtil.isNotEmpty(playDetail.getRemark())) {
                        sBuffer.append(playDetail.getRemark());
                    }

                    if (StringUtil.isNotEmpty(playDetail.getCourseName())) {
                        sBuffer.append(",");
                        sBuffer.append(playDetail.getCourseName());
                    }

                    if (StringUtil.isNotEmpty(playDetail.getSubjectName())) {
                        sBuffer.append(",");
                        sBuffer.append(playDetail.getSubjectName());
                    }
                    String keyword = sBuffer.toString();
                    PlaybackHelper.startDownloadTask(getActivity(), learningParams, null, totalBytes, learningObj.getObjectType(), keyword, VideoFileStatus.OK, mainHandler, nowPositionStr);
                }
            } else {
                if (loadingDialog != null && loadingDialog.hasDialog()) {
                    loadingDialog.dismiss();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                CampusUtils.showMessage(appContext, appContext.getString(R.string.can_not_play));
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
            if (loadingDialog != null && loadingDialog.hasDialog()) {
                loadingDialog.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Plays or manages one row, depending on the download status read from the database rather
     * than from the row. Out-of-range positions are ignored, because reloads can shrink rows
     * between a tap and this call.
     */
    private void onRowClicked(int i) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (rows.size() <= i) {
            return;
        }
        final FileManagerRow row = rows.get(i);
        final String nowPositionStr = row.getFolderPath();
        final String fileKey = row.getFileName();
        final ContentValues videoFile = VideoFileDao.queryVideoValues(appContext, fileKey);
        final VideoFileStatus status = VideoFileDao.getDownloadStatus(videoFile);
        String subjectName = row.getPrgDetail().getSubjectName();
        // The parameters are parsed from the file key together with the session token, then given
        // this fragment's account id.
        final LearningParams learningParams = new LearningParams.LearningParamsBuilder(LearningParamsKeyParser.parse(fileKey, authToken)).setAccountId(accountId).build();

        airSearchType = AirSearchType.createAirSearchType(row.getPrgDetail());
        switch (status) {
            // For unfinished downloads, a dialog offers to resume or pause. Both actions broadcast
            // INTENT_UPDATE_DOWNLOAD_ACTION so other screens refresh.
            case LOADING:
            case NG:
            case ENTRY:
                DownloadActionDialog.createInstance(status, new DownloadActionDialog.DownloadActionListener() {
                    @Override
                    public void onResume() {
                        // The global pause flag is cleared before the network check. If there is
                        // no connection, the method returns with downloads already unpaused but
                        // this one not restarted.
                        DownloadManager2.setPaused(false, requireContext());
                        FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_resume_download");
                        // The cast requires the host activity to be a LectureDownloadActivity. Any
                        // other host fails here with a ClassCastException.
                        if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) appContext))
                            return;
                        startDownloadTask(mainHandler,
                                learningParams,
                                fileKey);
                        Intent intent = new Intent("INTENT_UPDATE_DOWNLOAD_ACTION");
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
                    }

                    @Override
                    public void onPause() {
                        cancelDownload(fileKey, nowPositionStr, videoFile);
                        FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_pause_download");
                        // The thread's Handler is created in its field initializer while the
                        // Thread object is built, on the calling thread. The reload is therefore
                        // posted back to that thread's looper, not run on the new thread.
                        new Thread() {
                            private Handler handler = new Handler();

                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetAndReload();
                                    }
                                });
                            }
                        }.start();

                        Intent intent = new Intent("INTENT_UPDATE_DOWNLOAD_ACTION");
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
                    }
                }).show(getActivity().getSupportFragmentManager(), "DownloadActionDialog");
                break;
            // For finished or unknown downloads, playback goes through PrgDetailFetchThread.
            // Favorites are fetched first when none are stored for this key and a connection
            // exists.
            case OK:
            case UNKNOWN:
                selectedVideoKey = fileKey;

                Dialog dialog = new Dialog(appContext);

                dialog.setContentView(R.layout.fragment_filemanager_learning);
                dialog.setTitle(LocaleStrings.getString(appContext, R.string.attends_lecture));
                int deviceWidth = CampusUtils.getKeyboardHeight(getActivity().getWindow(), getActivity());
                final Handler handler = new Handler();

                // A one-element array, so the fetch thread and this method share a flag they can
                // both change.
                Boolean[] isPause = {false};

                // If this check fails, the method returns before the progress dialog appears.
                if (!PlaybackHelper.checkDebugDisabled(appContext)) return;

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (!favoritesStore.isFavorite(fileKey)) {
                    NetworkStatus diagnostics = new NetworkStatus(appContext);
                    if (diagnostics.hasAnyConnection()) {
                        // The result arrives in onFavoriteChanged, which stores it under
                        // selectedVideoKey and calls onRowClicked(selectedPosition) again. On that
                        // second pass the key is stored, so the else branch launches the thread.
                        // The row's file name must be numeric, or parseInt throws.
                        viewModel.loadFavorites(accountId, authToken, Integer.parseInt(row.getLearningParams().getFileName()));
                    } else {
                        // Offline with nothing stored, playback starts anyway with the object
                        // check turned on.
                        launchDownloadThread(nowPositionStr,
                                fileKey,
                                subjectName,
                                learningParams,
                                handler,
                                deviceWidth,
                                isPause,
                                true,
                                i);
                    }
                } else {
                    launchDownloadThread(nowPositionStr,
                            fileKey,
                            subjectName,
                            learningParams,
                            handler,
                            deviceWidth,
                            isPause,
                            false,
                            i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posting to the list view runs the update on the main thread after any pending layout.
     * Nothing happens while the fragment is not visible.
     */
    private void refreshListView() {
        // ensures that we always interact with a View on the MainThread!
        getListView().post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    adapter.notifyDataSetChanged();
                    getListView().invalidateViews();
                }
            }
        });
    }

    /**
     * Builds a two-column cursor, with _ID and Name, of the stored keywords that match the current
     * query, and hands it to the suggestions adapter. The query text is read on the calling thread
     * before the worker starts, and the database is read on the worker thread.
     */
    private void searchSuggestions() {
        // search cursor from video keyword
        final MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "Name"});

        final String query = searchView.getQuery().toString();
        new Thread() {
            // The Handler is created when the Thread object is built, on the calling thread, so
            // changeCursor runs there and not on the worker thread.
            private Handler handler = new Handler();

            @Override
            public void run() {
                Set<String> keywords = querySearchKeywords(appContext, query, courseId, accountId);

                // The keywords come from a TreeSet, so they are unique and sorted. Their _ID
                // values are their positions 0 to n-1.
                String[] temp = keywords.toArray(new String[keywords.size()]);

                for (int i = 0; i < temp.length; i++) {
                    cursor.addRow(new Object[]{i, temp[i]});
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestionsAdapter.changeCursor(cursor);
                    }
                });
            }
        }.start();
    }

    /**
     * Connects the search view to a one-line suggestion list fed by searchSuggestions. Tapping the
     * search icon fills the list right away, and this fragment receives query and suggestion
     * events.
     */
    private void setupSearchView() {
        searchView = (SearchView) rootView.findViewById(R.id.search_text);
        String[] from = {"Name"};
        int[] to = {android.R.id.text1};

        suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.dropdown_item_1line,
                null,
                from,
                to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setIconifiedByDefault(true);
        // The inner text field is looked up by its framework id name at run time.
        int autoCompleteTextViewID = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        AutoCompleteTextView searchAutoComplete = (AutoCompleteTextView) searchView.findViewById(autoCompleteTextViewID);
        searchAutoComplete.setThreshold(0);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSuggestions();
            }
        });
        searchView.setOnSuggestionListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the search field has focus, the download count is hidden, and so is the
                // tab bar when the host is a NavigationActivity. Losing focus shows both again.
                if (hasFocus) {
                    downloadCount.setVisibility(View.GONE);
                    Log.d("devtag", "GONE " + hasFocus);
                    if (getActivity() instanceof NavigationActivity)
                        ((NavigationActivity) getActivity()).setTabVisible(false);

                } else {
                    downloadCount.setVisibility(View.VISIBLE);
                    if (getActivity() instanceof NavigationActivity)
                        ((NavigationActivity) getActivity()).setTabVisible(true);
                    Log.d("devtag", "VISIBLE " + hasFocus);

                }
            }
        });

        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        searchIcon.setColorFilter(ResourcesCompat.getColor(getResources(),
                R.color.base_font_color,
                null));
    }

    /**
     * Returns the sorted, unique keywords of the account's stored videos that contain query,
     * ignoring case. An empty query matches every keyword. With contextCourseId above 0, only
     * videos whose key parses to that course id count. For example, query "bio" matches "Biology
     * 101". The method is synchronized on the fragment, so concurrent suggestion workers run one
     * at a time.
     */
    private synchronized Set<String> querySearchKeywords(Context context, String query, int contextCourseId, String accountID) {
        Set<String> keywords = new TreeSet<String>();
        String[] projection = {"video_key", "video_keyword"};

        // Without an account id nothing is queried. A CourseSelectionActivity host is asked for
        // the id, and an empty set is returned.
        if (accountID == null) {
            if (requireActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity courseSelectionActivity = (CourseSelectionActivity) requireActivity();
                courseSelectionActivity.requestAccountId();
            }
            return keywords;
        }
        String[] selectionArgs = {accountID};
        Cursor cursor = context.getContentResolver().query(SearchVideoProvider.keywordContentUri,
                projection,
                "aid=? ",
                selectionArgs,
                null);
        if (cursor == null) {
            return keywords;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String videoKey = cursor.getString(cursor.getColumnIndex("video_key"));
                    // Stored keys are encrypted. The decrypted key is needed to parse the course
                    // id.
                    videoKey = VideoFileDao.decryptKey(videoKey);
                    String videoKeyword = cursor.getString(cursor.getColumnIndex("video_keyword"));
                    AppLog.info("video_key=" + videoKey + ",keyword=" + videoKeyword);
                    if (contextCourseId > 0) {
                        LearningParams learningParams = LearningParamsKeyParser.parse(videoKey);
                        // Keys whose course id is empty are skipped when a course filter is
                        // active.
                        if (!learningParams.getCourseId().isEmpty() && Integer.valueOf(learningParams.getCourseId()) == contextCourseId) {
                            if (query.isEmpty() || videoKeyword.toLowerCase().contains(query.toLowerCase())) {
                                keywords.add(videoKeyword);
                            }
                        }
                    } else {
                        if (query.isEmpty() || videoKeyword.toLowerCase().contains(query.toLowerCase())) {
                            keywords.add(videoKeyword);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            AppLog.error(e.getMessage(), e);
        } finally {
            // Closed in finally, so the cursor is released even when a SQLException ends the scan
            // early.
            cursor.close();
        }
        return keywords;
    }

    /**
     * Loads the file rows in the background and rebuilds the list afterwards
     */
    private class RefreshTask
            extends AsyncTask<Void, Void, ArrayList<FileManagerRow>> {
        /**
         * Row layout that the new adapter is built with. reloadList picks it from editMode.
         */
        private int layoutRes;
        private AirCampusLoadingDialogFragment dialog = null;
        /**
         * Set in doInBackground when any lecture is loading or entered. onPostExecute then
         * schedules the periodic list refresh.
         */
        private Boolean hasDownloads = false;
        private String query;
        private int choiceMode;

        private RefreshTask(int layoutRes,
                            int choiceMode,
                            String query) {
            this.layoutRes = layoutRes;
            this.choiceMode = choiceMode;
            this.query = query;
        }

        @Override
        protected ArrayList<FileManagerRow> doInBackground(Void... params) {
            // do we have active downloads (which need refresh)?
            Map loadingLectures = VideoFileDao.getLoadingStatusMap(appContext);
            Map entryLectures = VideoFileDao.getEntryStatusMap(appContext);

            if (loadingLectures.size() > 0 || entryLectures.size() > 0) {
                hasDownloads = true;
            }

            return queryFileRows(appContext, query);
        }

        @Override
        protected void onPostExecute(ArrayList<FileManagerRow> fileManagerRows) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.GONE);
            }
            rows.clear();
            rows.addAll(fileManagerRows);

            if (pageListener != null) {
                // A single row, or none, keeps the tabs visible. Two or more rows hide them, both
                // through the listener and through HomeFragment.tabVisible.
                if (rows.size() > 1) {
                    pageListener.setTabState(false, false, 3);
                    HomeFragment.tabVisible.postValue(false);
                } else {
                    pageListener.setTabState(true, true, 3);
                    HomeFragment.tabVisible.postValue(true);
                }
            }

            if (sortType == SortType.ASC) {
                Collections.reverse(rows);
            }

            // save new rows
            adapter = new FileManagerAdapter(appContext,
                    layoutRes,
                    rows,
                    checkedItems);
            adapter.setListener(instance);
            refreshListView();
            // setup timer for listView refresh
            if (hasDownloads) {
                // After 4000 ms, and then every 4000 ms, ListRefreshTask refreshes the new adapter
                // and list view.
                refreshTimer.schedule(new ListRefreshTask(adapter,
                        appContext,
                        getListView()),
                        4000,
                        4000);
            }
            getListView().setChoiceMode(choiceMode);
            if (pendingErrorRes != 0) {
                CampusUtils.showMessage(appContext, appContext.getString(pendingErrorRes));
                pendingErrorRes = 0;
            }
            setListAdapter(adapter);
            // emptyView was made invisible in onPreExecute, so it shows again only when this load
            // returned nothing.
            if (rows.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (toolbarListener != null) {
                toolbarListener.onListRefreshed();
                toolbarListener.setCollapsible(rows.size() > 1);
            }
            String downloadCountStr = LocaleStrings.getLocalizedFormat(getContext(), R.string.filemanager_default_count, rows.size());

            downloadCount.setText(downloadCountStr);

            isReloading = false;

            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView,
                                               View view,
                                               int p,
                                               long l) {
                    FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_long_clicklistener");

                    // Entering edit mode clears checkedItems and starts a reload. The pressed
                    // position is marked afterwards, so it is still checked when the edit layout
                    // appears.
                    instance.toggleEditMode();
                    checkedItems.put(p, true);
                    return true;
                }
            });

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            if (loadingLayout.getVisibility() != View.VISIBLE) {
                if (pageListener != null) {
                    pageListener.setTabState(true, true, 3);
                    HomeFragment.tabVisible.postValue(true);
                }
                if (!fromAllDownload)
                    loadingLayout.setVisibility(View.VISIBLE);
            }

            emptyView.setVisibility(View.INVISIBLE);

            if (adapter != null) {
                // stops timer on adapter refresh
                adapter.clearListener();
                adapter.clear();
            }
        }
    }

    /**
     * Calls made while a RefreshTask is pending are dropped, not queued, and isReloading is
     * cleared at the end of RefreshTask.onPostExecute or in onDestroyView. The edit layout goes with multiple
     * choice and the normal layout with no choice. A task still held is cancelled before its
     * replacement starts.
     */
    private synchronized void reloadList() {
        if (isReloading) {
            return;
        }

        isReloading = true;
        // The current search text is captured here, so a query typed while the task runs needs
        // another reload to take effect.
        String query = searchView.getQuery().toString();

        if (editMode) {
            // Edit mode shows the check-all box and the delete button, and turns the edit button
            // into a cancel button. The else branch hides them again.
            checkAll.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            editButton.setText(getContext().getResources().getString(R.string.cancel_button));
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }

            refreshTask = new RefreshTask(R.layout.fragment_filemanager_edit_row,
                    ListView.CHOICE_MODE_MULTIPLE,
                    query);
            refreshTask.execute();
        } else {
            checkAll.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            editButton.setText(getContext().getResources().getString(R.string.edit_button));
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }

            refreshTask = new RefreshTask(R.layout.fragment_filemanager_row,
                    ListView.CHOICE_MODE_NONE,
                    query);
            refreshTask.execute();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped right away. The list's own loading layout shows progress
        // instead.
        resetAndReload();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Reads the downloaded lectures of the account; called off the main thread.
     */
    private ArrayList<FileManagerRow> queryFileRows(Context context, String queryText) {
        // Rows come from the file manager provider for this account, ordered by download_time. A
        // non-empty queryText adds a LIKE filter on the keyword with % on both sides, so "math"
        // becomes "%math%". A row is skipped when its parameter JSON is empty, its course does not
        // match a non-zero courseId, its detail cannot be read, or its video status is -1. A null
        // cursor gives an empty list.
        ArrayList<FileManagerRow> result = new ArrayList<FileManagerRow>();
        String[] projection = {"video_key",
                "cid",
                "learning_param",
                "mat_url",
                "video_download_status",
                "material_download_status",
                "title_program",
                "download_time"};

        String[] selectionArgs;

        Cursor cursor;

        if (StringUtil.isNotEmpty(queryText)) {
            selectionArgs = new String[2];
            selectionArgs[0] = accountId;
            selectionArgs[1] = "%" + queryText + "%";

            cursor = context.getContentResolver().query(FileManagerProvider.CONTENT_URI,
                    projection,
                    "aid=?  AND video_keyword like ?",
                    selectionArgs,
                    "download_time");
        } else {
            selectionArgs = new String[1];
            selectionArgs[0] = accountId;

            cursor = context.getContentResolver().query(FileManagerProvider.CONTENT_URI,
                    projection,
                    "aid=? ",
                    selectionArgs,
                    "download_time");
        }

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex("video_key"));
                    int course_id = cursor.getInt(cursor.getColumnIndex("cid"));
                    String downloadDate = cursor.getString(cursor.getColumnIndex("download_time"));
                    String matUrl = cursor.getString(cursor.getColumnIndex("mat_url"));
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex("video_download_status"));
                    String materialStatusDatabase = cursor.getString(cursor.getColumnIndex("material_download_status"));
                    String learningParamJson = cursor.getString(cursor.getColumnIndex("learning_param"));
                    Object learningParams = null;
                    //現状 learningParamJson が取れない場合、必要な情報が足りないので、拾わない
                    if (learningParamJson == null || learningParamJson.equals("")) {
                        AppLog.debug(FileManagerFragment.class, "No json is saved in Database, learningParamJson return null or empty");
                        // continue inside the do-while jumps to the while condition, so moveToNext
                        // still runs and the scan goes on with the next row.
                        continue;
                    }

                    // a JSON error ends the whole scan
                    JSONObject jsonObject = new JSONObject(learningParamJson);

                    // The stored parameter format is chosen from the JSON shape. No "y", or a "y"
                    // that is not a string, gives the old format. A string "y" with a boolean "D"
                    // gives the version-34 format. A string "y" without a boolean "D" gives the
                    // current LearningParams.
                    if (!jsonObject.has("y")) {
                        learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class);
                    } else if (jsonObject.get("y") instanceof String) {
                        if (jsonObject.has("D") && jsonObject.get("D") instanceof Boolean) {
                            learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsVersion34.class);
                        } else {
                            learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParams.class);
                        }
                    } else {
                        learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class);
                    }

                    String title = cursor.getString(cursor.getColumnIndex("title_program"));
                    String fileKey = VideoFileDao.decryptKey(path);

                    LearningParams params = LearningParamsKeyParser.parse(fileKey);
                    // With a course filter, rows of other courses are dropped before any detail is
                    // loaded from storage.
                    if (courseId != 0 && course_id != courseId) {
                        continue;
                    }
                    String nowPositionStr = params.getVideoFileName();

                    PrgDetail info;
                    try {
                        // Unreadable serialized data only skips the row. An IOException also
                        // deletes the row's database entry by key, so the entry does not come back
                        // on later reloads.
                        info = PrgDetail.loadDetail(fileKey, context);
                    } catch (StreamCorruptedException | ClassNotFoundException e) {
                        AppLog.error(e.getMessage(), e);
                        continue;
                    } catch (IOException e) {
                        // cleanup and skip the row
                        VideoFileDao.deleteByKey(context, fileKey);
                        AppLog.error(e.getMessage(), e);
                        continue;
                    }

                    FileManagerRow row = new FileManagerRow();
                    row.setPrgDetail(info);
                    // The row fields hold these values: folder path is the video file name parsed
                    // from the key, file name is the decrypted key, last-modified is the material
                    // URL, type is the material status, and note is the download time.
                    row.setFolderPath(nowPositionStr);
                    row.setFileName(fileKey);
                    row.setLastModified(matUrl);
                    if (materialStatusDatabase != null) {
                        row.setType(materialStatusDatabase);
                    }

                    if (downloadDate != null) {
                        row.setNote(downloadDate);
                    }

                    if (learningParams != null) {
                        if (learningParams instanceof LearningParams) {
                            row.setLearningParams((LearningParams) learningParams);
                        } else if (learningParams instanceof LearningParamsOldVersion) {
                            List<LearningParams.Material> materials = new ArrayList<>();
                            if (((LearningParamsOldVersion) learningParams).getMaterials() != null) {
                                for (LearningParamsOldVersion.Material material : ((LearningParamsOldVersion) learningParams).getMaterials()) {
                                    LearningParams.Material mMaterial = new LearningParams.Material();
                                    mMaterial.setUrl(material.getUrl());
                                    mMaterial.setTitle(material.getTitle());
                                    materials.add(mMaterial);
                                }
                            }

                            // Converts the old format into the current LearningParams field by
                            // field. Room is written as the auth token and prefix as the account
                            // id. An empty materials list becomes null.
                            LearningParams learningParams2 = new LearningParams.LearningParamsBuilder()
                                    .setFileName(((LearningParamsOldVersion) learningParams).getFileName())
                                    .setCourseCode(((LearningParamsOldVersion) learningParams).getCourseCode())
                                    .setInstructor(((LearningParamsOldVersion) learningParams).getInstructor())
                                    .setTerm(((LearningParamsOldVersion) learningParams).getTerm())
                                    .setSection(((LearningParamsOldVersion) learningParams).getSection())
                                    .setSchoolYear(((LearningParamsOldVersion) learningParams).getSchoolYear())
                                    .setLectureNo(((LearningParamsOldVersion) learningParams).getLectureNo())
                                    .setCampus(((LearningParamsOldVersion) learningParams).getCampus())
                                    .setAuthToken(((LearningParamsOldVersion) learningParams).getRoom())
                                    .setSessionNo(((LearningParamsOldVersion) learningParams).getSessionNo())
                                    .setLectureTitle(((LearningParamsOldVersion) learningParams).getLectureTitle())
                                    .setSubject(((LearningParamsOldVersion) learningParams).getSubject())
                                    .setLocation(((LearningParamsOldVersion) learningParams).getLocation())
                                    .setGrade(((LearningParamsOldVersion) learningParams).getGrade())
                                    .setCategory(((LearningParamsOldVersion) learningParams).getCategory())
                                    .setMediaUrl(((LearningParamsOldVersion) learningParams).getMediaUrl())
                                    .setStreamUrl(((LearningParamsOldVersion) learningParams).getStreamUrl())
                                    .setLanguage(((LearningParamsOldVersion) learningParams).getLanguage())
                                    .setAccountId(((LearningParamsOldVersion) learningParams).getPrefix())
                                    .setMaterials(materials.size() > 0 ? materials : null)
                                    .setDepartment(((LearningParamsOldVersion) learningParams).getDepartment())
                                    .setUnit(((LearningParamsOldVersion) learningParams).getUnit())
                                    .setSubtitle(((LearningParamsOldVersion) learningParams).getSubtitle())
                                    .setIsPublic(((LearningParamsOldVersion) learningParams).getIsPublic())
                                    .build();

                            row.setLearningParams(learningParams2);
                        } else if (learningParams instanceof LearningParamsVersion34) {
                            List<LearningParams.Material> materials = new ArrayList<>();
                            if (((LearningParamsVersion34) learningParams).getMaterials() != null) {
                                for (LearningParamsVersion34.Material material : ((LearningParamsVersion34) learningParams).getMaterials()) {
                                    LearningParams.Material mMaterial = new LearningParams.Material();
                                    mMaterial.setUrl(material.getUrl());
                                    mMaterial.setTitle(material.getTitle());
                                    materials.add(mMaterial);
                                }
                            }

                            // The same field-by-field conversion as for the old format, applied to
                            // the version-34 type.
                            LearningParams learningParams2 = new LearningParams.LearningParamsBuilder()
                                    .setFileName(((LearningParamsVersion34) learningParams).getFileName())
                                    .setCourseCode(((LearningParamsVersion34) learningParams).getCourseCode())
                                    .setInstructor(((LearningParamsVersion34) learningParams).getInstructor())
                                    .setTerm(((LearningParamsVersion34) learningParams).getTerm())
                                    .setSection(((LearningParamsVersion34) learningParams).getSection())
                                    .setSchoolYear(((LearningParamsVersion34) learningParams).getSchoolYear())
                                    .setLectureNo(((LearningParamsVersion34) learningParams).getLectureNo())
                                    .setCampus(((LearningParamsVersion34) learningParams).getCampus())
                                    .setAuthToken(((LearningParamsVersion34) learningParams).getRoom())
                                    .setSessionNo(((LearningParamsVersion34) learningParams).getSessionNo())
                                    .setLectureTitle(((LearningParamsVersion34) learningParams).getLectureTitle())
                                    .setSubject(((LearningParamsVersion34) learningParams).getSubject())
                                    .setLocation(((LearningParamsVersion34) learningParams).getLocation())
                                    .setGrade(((LearningParamsVersion34) learningParams).getGrade())
                                    .setCategory(((LearningParamsVersion34) learningParams).getCategory())
                                    .setMediaUrl(((LearningParamsVersion34) learningParams).getMediaUrl())
                                    .setStreamUrl(((LearningParamsVersion34) learningParams).getStreamUrl())
                                    .setLanguage(((LearningParamsVersion34) learningParams).getLanguage())
                                    .setAccountId(((LearningParamsVersion34) learningParams).getPrefix())
                                    .setMaterials(materials.size() > 0 ? materials : null)
                                    .setDepartment(((LearningParamsVersion34) learningParams).getDepartment())
                                    .setUnit(((LearningParamsVersion34) learningParams).getUnit())
                                    .setSubtitle(((LearningParamsVersion34) learningParams).getSubtitle())
                                    .setIsPublic(((LearningParamsVersion34) learningParams).getIsPublic())
                                    .build();

                            row.setLearningParams(learningParams2);
                        }
                    } else {
                        AppLog.debug(FileManagerFragment.class, "Cannot parse json to object, learningParams return null");
                    }

                    // In all-courses mode, rows are marked selected and use the stored program
                    // title as their thumbnail URL. In both modes, a video status of -1 keeps the
                    // row out of the result.
                    if (courseId == 0) {
                        row.setSelected(true);
                        row.setThumbnailUrl(title);
                        if (downloadStatus != -1) {
                            result.add(row);
                        }
                    } else {
                        row.setSelected(false);
                        if (course_id == courseId && downloadStatus != -1) {
                            result.add(row);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException | JSONException e) {
            AppLog.error(e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private void launchDownloadThread(String nowPositionStr,
                                      String fileKey,
                                      String subjectName,
                                      LearningParams learningParams,
                                      Handler mainHandler,
                                      int deviceWidth,
                                      Boolean[] isPause,
                                      boolean isObjectCheckRequired,
                                      int currentVideoPosition) {
        // The fetch thread receives this fragment and calls back into it through the static
        // accessors on this class.
        PrgDetailFetchThread thread = new PrgDetailFetchThread(this,
                nowPositionStr,
                learningParams,
                mainHandler,
                fileKey,
                isPause,
                subjectName, deviceWidth, isObjectCheckRequired, currentVideoPosition);
        thread.start();
    }

    /**
     * Opens one material chosen in the reference dialog. The non-cancellable loading dialog stays
     * until onLoaded or a later reload closes it, and errors arrive in onError.
     */
    public void downloadMaterials(LearningParams learningParams, String selectedMatId) {
        // show loading spinner
        loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(),
                R.string.loadingMsg,
                "showMaterial");
        loadingDialog.setCancelable(false);

        MaterialRepository repository = new MaterialRepository(getContext());
        repository.requestVideoMaterial(learningParams.getLectureId(),
                selectedMatId,
                learningParams.getAccountId(),
                learningParams.getAuthToken(),
                this);
    }

    @Override
    public void onStartLearning(LearningParams learningParams,
                                String fileKey,
                                String nowPositionStr) {
        if (isDoubleClick()) return;

        // isDoubleClick drops repeat taps within 1500 ms. The subscription is kept in disposables,
        // which onDestroyView clears. Subscriptions added after that point run normally.
        disposables.add(Observable.create(emitter -> startLearning(learningParams, fileKey, nowPositionStr, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }

    /**
     * Requests the lecture's material, then runs prepareDetail on the calling thread while the
     * request is pending. When reached through onStartLearning, that calling thread is the io
     * scheduler.
     */
    public void openMaterials(LearningParams params, String movieMatUrlTmp, String nowPositionStr) {
        // show loading spinner
        loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(),
                R.string.loadingMsg,
                "showMaterial");
        loadingDialog.setCancelable(false);

        MaterialRepository repository = new MaterialRepository(getContext());
        repository.requestVideoMaterial(params.getLectureId(),
                movieMatUrlTmp,
                params.getAccountId(),
                params.getAuthToken(),
                this);

        prepareDetail(params, nowPositionStr);
    }

    @Override
    public void onError(Exception e) {
        // Logs the failure and shows the no-slide toast. The loading dialog opened for the request
        // is left open here.
        AppLog.error("URIPath Get Error", e);
        CampusUtils.showToast(getContext(),
                R.string.no_slide);
    }

    @Override
    public void onVideosError(Exception e) {
        CampusUtils.showToast(getContext(),
                R.string.no_slide);
    }

    @Override
    public void onLoaded(MaterialFile materialFile) {
        refreshListView();
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
        Activity activity = getActivity();
        if (CampusUtils.isActivityFinished(activity)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(materialFile.getUri(getContext()), materialFile.getMimeType());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(e.getMessage(), e);
            new AlertDialogFragment.Builder(this).setTitle(getContext().getString(R.string.can_not_view))
                    .setMessage(getContext().getString(R.string.not_found_pdf_viewer)).setRequestCode(-1)
                    .setPositiveLabelRes(R.string.yes).show();
        }
    }

    @Override
    public void onVideosLoaded(ArrayList<VideoMaterialItem> list, Object tag) {
        if (list.size() > 1) {
            try {
                ReferenceDialogFragment addDialog = new ReferenceDialogFragment();
                addDialog.setTargetFragment(this, 0);
                String encoded = LetterCodec.encode(list);
                Bundle args = new Bundle();
                args.putString("materials", encoded);
                addDialog.setArguments(args);
                FragmentTransaction addTransaction = getFragmentManager().beginTransaction();
                addTransaction.add(addDialog, "ChooseReferenceDialogFragment");
                addTransaction.commitAllowingStateLoss();
            } catch (IOException e) {
                AppLog.error(e.getMessage(), e);
            }
        } else if (list.size() == 1) {
            openMaterialItem(list.get(0));
        } else {
            CampusUtils.showToast(getContext(),
                    R.string.no_slide);
        }
    }

    @Override
    public void onRequestDownload(String matUrl) {
        // The true flag and this callback route the result to onVideosLoaded or onVideosError.
        new MaterialRepository(getActivity()).requestVideos(matUrl, true, this);
    }

    /**
     * process user cancel click
     *
     * @param clickId the onscreen button the user clicked
     */
    @Override
    public void onNegativeClick(int clickId, Bundle data) {
        // Forwarded only to a LectureDownloadActivity host that is not finishing. Other hosts
        // ignore the click.
        if (getActivity() instanceof LectureDownloadActivity
                && !getActivity().isFinishing()) {
            ((LectureDownloadActivity) getActivity()).onNegativeClick(clickId, data);
        }
    }

    /**
     * Rows are restored from FileRowCache, where onSaveInstanceState saves them, only when there is saved state. A
     * cache of the wrong type is logged and the current list is kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appContext = getActivity();

        if (savedInstanceState != null) {
            try {
                rows = FileRowCache.getInstance().getRows();
            } catch (ClassCastException ce) {
                AppLog.error(ce.getMessage(), ce);
            }
        }
        if (rows == null) {
            rows = new ArrayList<>();
        }

        adapter = new FileManagerAdapter(appContext,
                R.layout.fragment_filemanager_row,
                rows,
                checkedItems);

        // The fragment instance survives configuration changes, so its fields and rows persist
        // without the cache.
        setRetainInstance(true);

        dbHelper = new AppDatabaseHelper(appContext);
        favoritesStore = new FavoriteCountDao(dbHelper);
        viewModel = new ViewModelProvider(this)
                .get(FavoritesViewModel.class);

        // The observers are registered only once per view model, even when this method runs again
        // for a retained fragment.
        if (!viewModel.favorites.hasObservers()) {
            viewModel.favorites.observe(this,
                    this::onFavoriteChanged);
            viewModel.errorLiveData.observe(this,
                    this::onLoadingStateChanged);
        }
        // Shown by onRowClicked before playback is prepared. It cannot be cancelled, so the code
        // that handles playback has to dismiss it.
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage(appContext.getString(R.string.play_ready));
        progressDialog.setCancelable(false);
    }

    /**
     * Resolves every material of the lecture in the background, logging each failure and moving
     * on, then shows the chooser built from the encoded parameters under "frag". prepareDetail
     * runs on the calling thread right after the task starts, so the detail fetch overlaps the
     * material resolving.
     */
    public void showReferences(LearningParams learningParams, String nowPositionStr) {
        loadingDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(),
                R.string.loadingMsg,
                "showMaterial");
        loadingDialog.setCancelable(false);

        new AsyncTask<LearningParams, Void, Void>() {
            @Override
            protected Void doInBackground(LearningParams... pararms) {
                LearningParams params = pararms[0];
                MaterialRepository repository = new MaterialRepository(getContext());
                for (LearningParams.Material material : params.getMaterials()) {
                    try {
                        repository.resolveMaterial(params.getLectureId(),
                                material.getMatId(),
                                params.getAccountId(),
                                params.getAuthToken());
                    } catch (Exception e) {
                        AppLog.error("Lecture Download Error", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // remove loading spinner, if any
                if (loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                    loadingDialog = null;
                }
                try {
                    ReferenceDialogFragment addDialog = new ReferenceDialogFragment();
                    addDialog.setTargetFragment(instance, 0);
                    String encoded = LetterCodec.encode(learningParams);
                    Bundle args = new Bundle();
                    args.putString("frag", encoded);
                    addDialog.setArguments(args);
                    FragmentTransaction addTransaction = getFragmentManager().beginTransaction();
                    addTransaction.add(addDialog, "ChooseReferenceDialogFragment");
                    addTransaction.commitAllowingStateLoss();
                } catch (IOException e) {
                    AppLog.error(e.getMessage(), e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute(learningParams);
        prepareDetail(learningParams, nowPositionStr);
    }

    @Override
    public void onOpenPlaylist(LearningParams learningParams) {
        // Works like showReferences, without prepareDetail and without making the loading dialog
        // non-cancellable.
        loadingDialog = FragmentNavigator.showMessageDialog(
                getActivity().getSupportFragmentManager(),
                R.string.loadingMsg,
                "showMaterial");
        new AsyncTask<LearningParams, Void, Void>() {
            @Override
            protected Void doInBackground(LearningParams... params) {
                LearningParams params1 = params[0];

                MaterialRepository repository = new MaterialRepository(getContext());
                for (LearningParams.Material material : params1.getMaterials()) {
                    try {
                        repository.resolveMaterial(params1.getLectureId(),
                                material.getMatId(),
                                params1.getAccountId(),
                                params1.getAuthToken());
                    } catch (Exception e) {
                        AppLog.error("Lecture Download Error", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void Void) {
                super.onPostExecute(Void);

                // remove loading spinner, if any
                if (loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                    loadingDialog = null;
                }

                try {
                    ReferenceDialogFragment addDialog = new ReferenceDialogFragment();
                    addDialog.setTargetFragment(FileManagerFragment.this, 0);
                    String encoded = LetterCodec.encode(learningParams);
                    Bundle args = new Bundle();
                    args.putString("frag", encoded);
                    addDialog.setArguments(args);

                    FragmentTransaction addTransaction = getFragmentManager().beginTransaction();
                    addTransaction.add(addDialog,
                            "ChooseReferenceDialogFragment");
                    addTransaction.commitAllowingStateLoss();
                } catch (IOException e) {
                    AppLog.error(e.getMessage(), e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute(learningParams);
    }

    public void openMaterialItem(VideoMaterialItem item) {
        VideoMaterialRepository repository = new MaterialRepository(getActivity());
        // The account and token are read from the creation arguments rather than the fields, which
        // may have come from saved state.
        String accountId = getArguments().getString("accountId");
        String authToken = getArguments().getString("authToken");
        repository.requestVideoMaterial(item.getName(), item.getUrl(), accountId, authToken, this);
    }

    /**
     * Asks for confirmation before deleting the checked rows. Nothing shows when nothing is
     * checked. The message shows the checked count, and Yes hands the work to
     * DeleteConfirmListener with this fragment and its fragment manager.
     */
    public void confirmDelete() {
        if (!hasSelection()) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(getActivity().getString(R.string.filemanager_delete_selected_lectures, countSelected()));
        builder.setPositiveButton("Yes", new DeleteConfirmListener(this, manager));
        builder.setNegativeButton("No", null);
        AlertDialog alertDialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so they are styled in the show
        // listener.
        alertDialog.setOnShowListener(dialog -> styleDialogButtons(alertDialog, dialog));
        if (checkedItems.indexOfValue(true) > -1) {
            alertDialog.show();
        }
    }

    public boolean hasSelection() {
        // An empty list counts as having no selection, even if checkedItems still holds true
        // values.
        if (rows != null && !rows.isEmpty()) {
            return checkedItems.indexOfValue(true) >= 0;
        }
        return false;
    }

    /**
     * Emitted from different types of AlertDialogFragment button click
     *
     * @param clickId - identifier for user interaction
     * @param data    - Bundle to represent incoming data
     */
    @Override
    public void onButtonClick(int clickId, int resultCode, Bundle data) {
        // Forwarded only to a LectureDownloadActivity host that is not finishing.
        if (getActivity() instanceof LectureDownloadActivity
                && !getActivity().isFinishing()) {
            ((LectureDownloadActivity) getActivity()).onButtonClick(clickId, resultCode, data);
        }
    }

    /**
     * Leaves or enters edit mode with an empty selection. The reload switches the row layout and
     * choice mode.
     */
    public void toggleEditMode() {
        checkedItems.clear();
        checkAll.setChecked(false);
        editMode = !editMode;
        reloadList();
    }

    /**
     * Counts only true entries, because unchecking stores false rather than removing the key. For
     * example, {0: true, 1: false, 2: true} gives 2.
     */
    private int countSelected() {
        int selected = 0;
        int size = checkedItems.size();
        for (int i = 0; i < size; i++) {
            if (checkedItems.valueAt(i)) {
                selected++;
            }
        }

        return selected;
    }

    /**
     * Cancels the lecture's notification, deletes its provider entry, drops its stored favorites
     * and marks it UNKNOWN. Parameters with both term and section empty also have their encrypted
     * key removed from the bit data. The video file itself is removed only when no other lecture
     * still uses the same file name.
     */
    private void deleteLecture(final String fileKey, String nowPositionStr, VideoFileStatus downloadStatus) {
        final int notificationId = VideoFileDao.getNotificationId(appContext, nowPositionStr);

        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        // delete lecture & reference files
        String movieMatUrlTmp = fileKey;
        int deleteCount = 0;

        appContext.getContentResolver().delete(Uri.parse("content://com.dorvora.fileproviderzebra/" + movieMatUrlTmp),
                null,
                null);

        favoritesStore.remove(nowPositionStr);
        VideoFileDao.updateStatus(appContext, nowPositionStr, VideoFileStatus.UNKNOWN);

        LearningParams learningParams = LearningParamsKeyParser.parse(nowPositionStr);

        if (StringUtil.isEmpty(learningParams.getTerm()) && StringUtil.isEmpty(learningParams.getSection())) {
            BitDataSync.deleteVideoKey(appContext, VideoFileDao.encryptKey(nowPositionStr));
        }

        // delete video file only when no other lecture use it
        if (!VideoFileDao.hasVideoFile(appContext,
                learningParams.getFileName())) {
            // Archived downloads are two files, a header in the app's files directory and an
            // archive under the SD card root. Both are deleted directly. Any other status is
            // deleted through the provider, which returns the count.
            if (downloadStatus == VideoFileStatus.ARCHIVE) {
                new File(headerPath(movieMatUrlTmp)).delete();
                new File(archivePath(movieMatUrlTmp)).delete();
                ++deleteCount;
            } else {
                deleteCount = appContext.getContentResolver().delete(Uri.parse("content://com.dorvora.fileproviderzebra/" + movieMatUrlTmp),
                        null,
                        null);
            }

            StringBuffer message = new StringBuffer();
            if (deleteCount == 1) {
                message.append("deleted a video file.\n");
            }
            AppLog.verbose(message.toString());
        } else {
            AppLog.verbose("other lectures use this movie");
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Submitting the suggestion's name through setQuery with submit true goes through
        // onQueryTextSubmit, which reloads with that name as the filter.
        Cursor item = (Cursor) suggestionsAdapter.getItem(position);
        String name = item.getString(item.getColumnIndex("Name"));
        searchView.setQuery(name, true);
        return false;
    }

    /**
     * Invoked whenever the query text changes.
     *
     * @param query
     * @return true to consume the event
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change clears the selection, refreshes the suggestions and requests a reload.
        // A reload already pending makes this request a no-op.
        checkedItems.clear();

        checkAll.setChecked(false);

        searchSuggestions();

        reloadList();
        return true;
    }

    /**
     * Invoked either by search button or by keyboard enter button.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the search view's own submit handling in place after the reload
        // starts.
        FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_search_button");
        checkedItems.clear();
        checkAll.setChecked(false);
        reloadList();
        return false;
    }

    /**
     * populate listView using new fetched content
     */
    @Override
    public void onItemsFiltered(ArrayList items, CourseItemFilter filter) {
        // The filtered items are ignored. Only the list is redrawn from the current rows.
        refreshListView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        selectedPosition = position;
        // In edit mode a tap flips the row's checked state. For example, tapping position 2 twice
        // stores true and then false. Outside edit mode the tap opens the lecture.
        if (editMode) {
            boolean checked = checkedItems.get(position);
            checkedItems.put(position, !checked);
            refreshListView();
        } else {
            FAUtil.logEvent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_goto_videoplay");
            onRowClicked(position);
        }
    }

    public void clearSearch() {
        if (searchView != null) {
            // Setting the query to empty without submitting, then hiding the keyboard, is only
            // attempted while the activity is active and the input service is available.
            searchView.setQuery("", false);
            searchView.clearFocus();
            Activity activity = getActivity();
            if (CampusUtils.isActivityActive(activity)) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape always allows collapsing. Portrait allows it only with more than one row,
        // matching RefreshTask.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (toolbarListener != null) {
                toolbarListener.setCollapsible(Boolean.TRUE);
            }
        } else {
            if (toolbarListener != null) {
                toolbarListener.setCollapsible(rows.size() > 1);
            }
        }
    }

    @Override
    public void onDismiss() {
        // Closing the error dialog drops the selection and reloads.
        onRefresh();
    }

    @SuppressLint("DefaultLocale")
    private String archivePath(String videoKey) {
        String rootPath = AttachFileLocation.SD_CARD.getRootPath(getActivity());
        int videoSuffixIndex = videoKey.toLowerCase().lastIndexOf("mp4");
        String extension = videoKey.substring(0, videoSuffixIndex) + "ac";
        return rootPath + "/" + extension;
    }

    @SuppressLint("DefaultLocale")
    private String headerPath(String videoKey) {
        String rootPath = getActivity().getFilesDir().toString();
        int videoSuffixIndex = videoKey.toLowerCase().lastIndexOf("mp4");
        String extension = videoKey.substring(0,
                videoSuffixIndex) + "header";
        return rootPath + "/" + extension;
    }

    /**
     * Resumes a download. In the background it loads the detail from storage, marks the video
     * ENTRY, and stores the download path as its URL token. On the main thread it starts the
     * download services, marks the row as downloading and reloads. A missing detail or location
     * returns null, and nothing else happens.
     */
    private void startDownloadTask(Handler h,
                                   LearningParams learningParams,
                                   String fileKey) {
        AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                Handler h = (Handler) params[0];
                LearningParams learningParams = (LearningParams) params[1];
                String videoKey = (String) params[2];

                prgDetail = PlaybackHelper.loadPrgDetail((FragmentActivity) appContext, loadingDialog, h, learningParams, VideoSourceProtocol.STORAGE, "FileManager");
                if (prgDetail == null) {
                    return null;
                }
                if (prgDetail.getLocation() == null) {
                    return null;
                }

                VideoFileDao.updateStatus(appContext, videoKey, VideoFileStatus.ENTRY);//更新数据库状态为准备下载
                String downloadPath = DownloadManager2.getDownloadPath(appContext, prgDetail);


                VideoFileDao.updateUrlToken(appContext, learningParams, downloadPath);
                return videoKey;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    ((LectureDownloadActivity) getActivity()).startDownloadServices(requireContext());
                    adapter.startDownload(s);
                    resetAndReload();
                }
            }
        };
        task.execute(h, learningParams, fileKey);
    }

    /**
     * A tap within 1500 ms of the previous one is rejected, and it still moves lastClickTime
     * forward. Taps at 0, 1000 and 2000 ms after a long pause give false, true, true, because each
     * gap is 1000 ms. The first tap passes because lastClickTime starts at 0.
     */
    private boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1500) {
            lastClickTime = time;
            return true;
        }
        lastClickTime = time;
        return false;
    }

    private void cancelDownload(final String videoKey, String nowPositionStr, ContentValues videoFile) {
        // The pause flag is global to the download manager, so it affects more than this one
        // video.
        DownloadManager2.setPaused(true, requireContext());

        final int notificationId = VideoFileDao.getNotificationId(appContext, videoKey);
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        VideoFileDao.updateStatus(appContext, videoKey, VideoFileStatus.NG);
        // Only the first row with this key is reset to NG with zero progress.
        for (int x = 0; x < rows.size(); x++) {
            String key = rows.get(x).getFileName();
            if (key.equals(videoKey)) {
                rows.get(x).setUpdateMsg(new UpdateFileManagerRowMsg(videoKey, VideoFileStatus.NG, 0, 0.0, 0.0));
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Both buttons get the same activated color. The buttons are looked up from the shown dialog,
     * so this must run after show.
     */
    private void styleDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
        final Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        int color = getResources().getColor(R.color.option_button_activated, null);
        cancelButton.setTextColor(color);
        final Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.option_button_activated, null));
    }

    private void startLearning(LearningParams learningParams, String fileKey, String nowPositionStr, ObservableEmitter emitter) {
        // Lectures without a materials list go straight to the material request. Those with a list
        // get the chooser of their references.
        if (learningParams.getMaterials() == null) {
            openMaterials(learningParams, fileKey, nowPositionStr);
        } else {
            showReferences(learningParams, nowPositionStr);
        }
    }

    /**
     * 全ダウンロードを選択するとき
     */
    private void onTabOneClick(View v) {

        // Wired only in all-download mode, where onCreateView creates the tab buttons.
        pageListener.onTabSelected(1);
    }

    /**
     * 教材を選択するとき
     */
    private void onTabTwoClick(View v) {
        pageListener.onTabSelected(2);
    }

    /**
     * 下書き授業を選択するとき
     */
    private void onTabThreeClick(View v) {
        pageListener.onTabSelected(3);
    }

    /**
     * メモ授業を選択するとき
     */
    private void onTabFourClick(View v) {
        pageListener.onTabSelected(4);
    }

    /**
     * The response is stored under selectedVideoKey, updating an existing entry or inserting a new
     * one. The row click for selectedPosition is then replayed so playback continues with
     * the stored entry.
     */
    private void onFavoriteChanged(final FavoritesResponse response) {
        if (response != null) {
            if (favoritesStore.isFavorite(selectedVideoKey)) {
                favoritesStore.update(selectedVideoKey, new Gson().toJson(response));
            } else {
                favoritesStore.insert(selectedVideoKey, new Gson().toJson(response));
            }
        }
        onRowClicked(selectedPosition);
    }

    /**
     * The error dialog is shown only when the flag is set, getContext() is non-null, and DialogPrefs does
     * not report it as already shown.
     */
    private void onLoadingStateChanged(final LabelFlag flag) {
        if (flag.getEnabled() && getContext() != null) {
            if (errorDialog != null) {
                if (!DialogPrefs.isShowingDialog(requireContext())) {
                    errorDialog.show(getChildFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Chooser of reference materials, with one numbered button per entry and a cancel button. It
     * dismisses itself in onPause, so it does not come back after the screen returns.
     */
    public static class ReferenceDialogFragment extends DialogFragment {
        private FileManagerFragment owner;

        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        /**
         * One numbered button is built per material, starting at 1, plus a cancel button; three
         * materials give buttons 1, 2, 3 and cancel. The parameters come from the "frag" argument,
         * or the videos from the "materials" one. If decoding fails or yields null, the dialog has
         * no content.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String frag = getArguments().getString("frag");

            Context context = getActivity();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            ScrollView sv = new ScrollView(context);
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);

            try {
                // Only one source is decoded: "frag" when it is present, and "materials"
                // otherwise.
                LearningParams params = frag == null ? null : (LearningParams) LetterCodec.decode(frag);
                ArrayList<VideoMaterialItem> videos = frag != null ? null
                        : (ArrayList<VideoMaterialItem>) LetterCodec.decode(getArguments().getString("materials"));
                if (params != null || videos != null) {
                    int index = 1;
                    if (videos != null) {
                        for (final VideoMaterialItem video : videos) {
                            Button button = new Button(context);
                            button.setText(context.getString(R.string.reference_button, index));
                            button.setOnClickListener(v -> owner.openMaterialItem(video));
                            ll.addView(button);
                            index++;
                        }
                    } else {
                        for (final LearningParams.Material material : params.getMaterials()) {
                            Button button = new Button(context);
                            button.setText(context.getString(R.string.reference_button, index));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    owner.downloadMaterials(params, material.getMatId());
                                }
                            });
                            ll.addView(button);
                            index++;
                        }
                    }
                    Button cancelButton = new Button(context);
                    cancelButton.setText(context.getString(R.string.cancel));
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAllowingStateLoss();
                        }
                    });
                    ll.addView(cancelButton);
                    sv.addView(ll);
                    dialogBuilder.setView(sv);
                    dialogBuilder.setCancelable(true);
                }
            } catch (IOException e) {
                AppLog.error(e.getMessage(), e);
            }
            return dialogBuilder.create();
        }

        /**
         * owner is set only when getTargetFragment() returns a FileManagerFragment, and the material buttons call
         * it.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Fragment parentFragment = getTargetFragment();

            if (parentFragment != null && parentFragment instanceof FileManagerFragment) {
                owner = (FileManagerFragment) parentFragment;
            }
        }

    }

    /**
     * Reverses the loaded rows in place instead of reloading, and flips sortType so the next
     * reload keeps the same order. The selection is cleared because each checked position would
     * now point at a different row. For example, [A, B, C] with position 0 checked becomes [C, B,
     * A] with nothing checked.
     */
    private void onSortClicked(View view) {
        if (sortType == SortType.ASC) {
            sortType = SortType.DESC;
        } else {
            sortType = SortType.ASC;
        }
        Collections.reverse(rows);
        checkedItems.clear();
        checkAll.setChecked(false);
        adapter.notifyDataSetChanged();
    }
}
