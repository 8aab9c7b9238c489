/*
 * Lists the lectures an account has downloaded, read from content providers on a background task,
 * and lets the user search, sort, select and delete them, follow download progress and open a
 * lecture or its materials. refreshEditMode is the only place that starts a LoadRowsTask. The
 * task's background step builds FileManagerRow objects from provider rows, and its UI step
 * installs a fresh FileManagerAdapter2 over the shared fileRows list. checkedItems holds the
 * selection by list position, and the search, toggle and reset paths clear it before they reload.
 * Download progress arrives through a receiver registered in onResume and unregistered in onPause,
 * and Timer tasks refresh rows when status records exist or a download starts. Dialog buttons come
 * back through onButtonClick, keyed by request code.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.EnqueteActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SupportActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.enumtype.ExecLoActionConstants;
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
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.dorvora.android.acmobileandroidzebra.provider.SearchVideoProvider;
import com.dorvora.android.acmobileandroidzebra.provider.VideoMaterialProvider;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DownloadKeys;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.google.gson.Gson;

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;
import app.async.AuthSyncTask;
import app.async.ListRefreshTask;
import app.async.StatusPollTask;
import learning.LearningObjLoader;
import app.auth.LearningParamsKeyParser;
import app.auth.PrgDetailFetcher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.locale.LocaleStrings;
import app.state.FileRowCache;
import suggestion.SuggestionCursorAdapter;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Acts as the callback target for swipe refresh, row actions from FileManagerAdapter2, filtering,
 * the search view, the material repositories and AlertDialogFragment, so many of its methods are
 * entered from those objects rather than called within the class.
 */
public class FileManagerFragment2 extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        FileManagerAdapter2.RowListener,
        FilterListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        VideoMaterialRepository.VideoMaterialListCallback,
        AlertDialogFragment.Listener,
        VideoMaterialRepository.VideoCallback {
    /**
     * Request codes given to AlertDialogFragment builders. onButtonClick switches on them to pick
     * the follow-up. A code that matches none of them, such as the -1 used in onLoaded, only
     * reaches the forwarding and activity refresh steps there.
     */
    private static final int REQUEST_CODE_FROM_ENQUETE = 100;
    private static final int REQUEST_CODE_FROM_SLIDE_SHOW = 200;
    private static final int REQUEST_CODE_FROM_DOWNLOAD = 300;
    private static final int REQUEST_CODE_FROM_DOWNLOAD_ERROR = 400;
    private static final int REQUEST_CODE_FROM_COMPREHENSION = 600;
    private static final int REQUEST_CODE_FROM_DOWNLOAD_COMP = 800;
    /**
     * Set to the hosting activity in onActivityCreated and null before then. The background tasks
     * and the receiver read it, so they must not run earlier.
     */
    private Context context = null;
    /**
     * Backing list for the adapter and the source for position lookups in playRow and the
     * receiver. LoadRowsTask refills this same object in place, onActivityCreated may swap in the
     * cached list, and onPause empties it.
     */
    private ArrayList<FileManagerRow> fileRows = new ArrayList<>();
    private String accountId;
    private String authToken;
    /**
     * Zero means no course filter: queryDownloadedRows keeps every course and
     * querySearchSuggestions skips course matching. Any other value keeps only rows whose cid
     * equals it.
     */
    private int courseId;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Refresh and status-poll tasks are scheduled on this one Timer. onDestroy cancels it, and a
     * cancelled java.util.Timer throws IllegalStateException on any later schedule call.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Time in milliseconds of the last openLearning attempt, compared against
     * BUTTON_EVENT_INTERVAL by isDoubleClick.
     */
    private long lastClickTime = 0L;
    private static final long BUTTON_EVENT_INTERVAL = 1500;
    /**
     * Picks between the edit row layout with multiple choice and the plain row layout in
     * refreshEditMode. It also decides whether a list tap toggles a check or plays the row.
     */
    private boolean editMode = false;
    private boolean showDownloadFlag = false;
    /**
     * Loading dialog shown while materials are fetched or resolved.
     * showMaterialChooser.onPostExecute, onError and onResume dismiss it and set it back to null.
     */
    private ProgressDialogFragment progressDialogHolder = null;
    private static final String DIALOG_TAG_LOADING = "showMaterial";
    private View rootView;
    private SearchView searchView = null;
    private SuggestionCursorAdapter suggestionAdapter = null;
    private CheckBox checkAll = null;
    /**
     * Count label, hidden while the search field has focus and rewritten after every load.
     */
    private TextView downloadCount = null;
    private ImageView fab = null;
    /**
     * Selection keyed by list position and shared with every FileManagerAdapter2 built here.
     * Unchecking stores false rather than removing the key, which is why counts go through the
     * values.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    private FileManagerFragment.FragmentCommunicate callback;
    private PrgDetail prgDetail = null;
    /**
     * Tag used for both the reference chooser and the material chooser dialogs.
     */
    private static final String DIALOG_TAG_CHOOSE_REFERENCE = "ChooseReferenceDialogFragment";
    /**
     * Most recent row load. refreshEditMode cancels it before starting another, and onDestroyView
     * cancels it.
     */
    private LoadRowsTask loadTask = null;
    private boolean showOptions = false;
    /**
     * Static and shared by all instances. A non-zero string resource id is shown as a toast by the
     * next finished LoadRowsTask and then reset to zero.
     */
    private static int pendingMessageResId;
    private AppCompatButton btnDownload, btnMaterials, btnDraftCourse, btnMemoCourse;
    private LinearLayout optionLayout;
    private RelativeLayout downloadInfoLayout;
    private AppCompatImageButton sortButton;
    /**
     * Rows are requested in download_time order. LoadRowsTask reverses them while this is ASC, and
     * onSortClick flips both this value and the current list. For download times t1 < t2 < t3, the
     * query gives t1, t2, t3 and ASC shows t3, t2, t1.
     */
    private SortType sortType = SortType.ASC;
    private TextView emptyView;
    /**
     * Replaced on every load. The receiver, sort, cancel and refresh code always use whichever
     * adapter is current.
     */
    private FileManagerAdapter2 fileAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment. playRow hands it to
     * prepareDownloadTask, which passes it on to PlaybackHelper.loadPrgDetail.
     */
    final Handler handler = new Handler();
    /**
     * Local broadcast action sent when a download completes, or when it is resumed or paused from
     * the row dialog.
     */
    public static final String INTENT_UPDATE_DOWNLOAD_ACTION = "INTENT_UPDATE_DOWNLOAD_ACTION";
    /**
     * Set to this in onCreate so that inner classes can pass the fragment as the adapter listener
     * and as the target of the reference dialog.
     */
    private FileManagerFragment2 instance;
    private AirSearchType airSearchType = null;
    /**
     * Set by refreshEditMode and cleared at the end of LoadRowsTask.onPostExecute or when
     * onDestroyView cancels the load. While it is true, further refreshEditMode calls return
     * without loading.
     */
    private boolean loading = false;
    private TextView editButton;
    /**
     * May be null. newInstanceForAccount passes null, and the framework re-creates fragments
     * through the empty constructor, which does not set it.
     */
    private FileManagerFragment.PageListener listener;

    public FileManagerFragment2(FileManagerFragment.PageListener listener) {
        this.listener = listener;
    }

    /**
     * Registered in onResume and unregistered in onPause, so progress is shown only while the
     * fragment is resumed. It updates the first row whose video key equals the broadcast key and
     * then returns, so later rows with the same key are not touched.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra(DownloadKeys.downloadKey);
            // Missing extras read as 0 or false, which is the no-progress case handled below.
            int downloaded = intent.getIntExtra(DownloadKeys.progressDownloadKey, 0);
            int total = intent.getIntExtra(DownloadKeys.totalSizeDownloadKey, 0);
            int percent = intent.getIntExtra(DownloadKeys.percentDownloadKey, 0);
            boolean done = intent.getBooleanExtra(DownloadKeys.completedDownloadKey, false);
            boolean cancelled = intent.getBooleanExtra(DownloadKeys.isPauseDownloadKey, false);

            for (int i = 0; i < fileRows.size(); i++) {
                String videoKey = fileRows.get(i).getVideoKey();
                // A broadcast without a key matches no row, so nothing is updated.
                if (key == null || !key.equals(videoKey)) continue;

                UpdateFileManagerRowMsg update;
                // The first message for a row with both sizes at zero is shown as NG. Once a row
                // has a message, zero sizes show as LOADING at the broadcast percent. For example,
                // downloaded 0 and total 0 on a fresh row gives NG, 0, 0.0, 0.0.
                if (fileRows.get(i).getUpdateMsg() == null) {
                    if (downloaded == 0 && total == 0) {
                        update = new UpdateFileManagerRowMsg(key, VideoFileStatus.NG, 0, 0.0, 0.0);
                    } else {
                        update = new UpdateFileManagerRowMsg(key, VideoFileStatus.LOADING, percent,
                                DownloadManager2.toMegabytes(total), DownloadManager2.toMegabytes(downloaded));
                    }
                } else {
                    update = new UpdateFileManagerRowMsg(key, VideoFileStatus.LOADING, percent,
                            DownloadManager2.toMegabytes(total), DownloadManager2.toMegabytes(downloaded));
                }

                // Completion overrides the progress message with ARCHIVE and also announces the
                // change through INTENT_UPDATE_DOWNLOAD_ACTION.
                if (done) {
                    update = new UpdateFileManagerRowMsg(key, VideoFileStatus.ARCHIVE, percent,
                            DownloadManager2.toMegabytes(total), DownloadManager2.toMegabytes(downloaded));
                    Intent broadcast = new Intent(INTENT_UPDATE_DOWNLOAD_ACTION);
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(broadcast);
                }

                // Checked last, so a broadcast with both the completed flag and the pause flag set
                // ends as NG with zero sizes, even though the update broadcast was already sent.
                if (cancelled) {
                    update = new UpdateFileManagerRowMsg(key, VideoFileStatus.NG, 0, 0.0, 0.0);
                }

                fileRows.get(i).setUpdateMsg(update);
                // A receiver registered without a handler runs on the main thread, so the adapter
                // can be notified directly here.
                fileAdapter.notifyDataSetChanged();
                return;
            }
        }
    };

    public FileManagerFragment2() {
        // Required empty public constructor
    }

    /**
     * Opens the action that matches the row's stored download status. An empty list or an
     * out-of-range position returns without effect.
     */
    private void playRow(int position) {
        if (fileRows == null || fileRows.isEmpty() || fileRows.size() <= position) {
            return;
        }
        FileManagerRow row = this.fileRows.get(position);
        final String title = row.getTitle();
        final String key = row.getVideoKey();
        final ContentValues contentValues = VideoFileDao.queryVideoValues(context, key);
        VideoFileStatus status = VideoFileDao.getDownloadStatus(contentValues);
        // The grade of the row's PrgDetail is forwarded unchanged to PrgDetailLoadThread.
        String slideError = row.getPrgDetail().getGrade();
        // Params are parsed from the video key with the auth token. Both dialog callbacks and the
        // playback thread use this one object.
        final LearningParams classData = LearningParamsKeyParser.parse(key, authToken);
        airSearchType = AirSearchType.createAirSearchType(row.getPrgDetail());

        // LOADING, NG and ENTRY offer resume or pause, OK plays, and UNKNOWN opens the row's
        // materials. Any other status, such as ARCHIVE, does nothing.
        switch (status) {
            case LOADING:
            case NG:
            case ENTRY:{
                DownloadActionDialog dialog = DownloadActionDialog.createInstance(status,
                        new DownloadActionDialog.DownloadActionListener() {
                            @Override
                            public void onResume() {
                                // The paused flag is cleared before the network check, so it stays
                                // cleared even when the check fails and nothing is started.
                                DownloadManager2.setPaused(false, requireContext());
                                FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_resume_download");

                                // context must be a LectureDownloadActivity here, as the cast
                                // requires.
                                if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) context)) {
                                    return;
                                }

                                prepareDownloadTask(handler, classData, key);

                                Intent bIntent = new Intent(INTENT_UPDATE_DOWNLOAD_ACTION);
                                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(bIntent);
                            }

                            @Override
                            public void onPause() {
                                // Pausing marks the key NG in the DAO and in the row before the
                                // selection is reset and the list reloaded.
                                cancelDownload(key, title, contentValues);
                                FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.ACTION, "filemanager_pause_download");

                                // The anonymous class's field initializer runs on the thread that
                                // creates it. mHandler is therefore bound to the UI looper, and
                                // resetSelection runs on the UI thread even though it is posted
                                // from the new thread.
                                new Thread() {
                                    private Handler mHandler = new Handler();

                                    @Override
                                    public void run() {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                resetSelection();
                                            }
                                        });
                                    }
                                }.start();

                                Intent bIntent = new Intent(INTENT_UPDATE_DOWNLOAD_ACTION);
                                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(bIntent);
                            }
                        });
                FragmentManager mFragment = getActivity().getSupportFragmentManager();
                dialog.show(mFragment, "DownloadActionDialog");
                break;
            }
            case OK:{
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.fragment_filemanager_learning);
                dialog.setTitle(LocaleStrings.getString(context, Integer.valueOf(R.string.attends_lecture)));
                // The keyboard height value and the one-element finished array are handed to
                // PrgDetailLoadThread. The array lets that thread report completion through a
                // final reference.
                final int rotate = CampusUtils.getKeyboardHeight(getActivity().getWindow(), getActivity());
                Handler handler = new Handler();
                ProgressDialog pdialog = new ProgressDialog(context);
                final Boolean[] finished = {Boolean.FALSE};
                // When PlaybackHelper.checkDebugDisabled returns false, the method returns before
                // the progress dialog is shown or the thread is started.
                if(PlaybackHelper.checkDebugDisabled(context) == false) {
                    return;
                }
                pdialog.setMessage(context.getString(R.string.play_ready));
                pdialog.setCancelable(false);
                pdialog.show();
                new PrgDetailLoadThread(this, title, classData, handler, pdialog, key, finished, slideError, rotate).start();
                break;
            }
            case UNKNOWN: {
                // UNKNOWN rows go to openLearning, so they are subject to the 1500 ms double-click
                // guard.
                FileManagerRow memo =  this.fileRows.get(position);
                openLearning(memo.getLearningParams(), memo.getLectureTitle());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reloads rows for one search keyword. The provider query runs in doInBackground, and
     * everything that touches views runs in onPreExecute and onPostExecute. The layout and choice
     * mode decide whether the list shows in edit form.
     */
    private class LoadRowsTask extends AsyncTask<Void, Void, ArrayList<FileManagerRow>> {
        private int layoutRes;
        private int choiceMode;
        private String keyword;
        private ProgressDialogFragment progressDialog = null;
        /**
         * Set in the background when either status map from VideoFileDao has entries.
         * onPostExecute then schedules a ListRefreshTask.
         */
        private Boolean hasStatusEntries = Boolean.FALSE;

        private LoadRowsTask(int layoutRes, int choiceMode, String keyword) {
            this.layoutRes = layoutRes;
            this.choiceMode = choiceMode;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            // Hides the empty message and stops and clears the current adapter before the query,
            // so no stale rows show during the load.
            emptyView.setVisibility(View.INVISIBLE);
            if (fileAdapter != null) {
                fileAdapter.stopUpdates();
                fileAdapter.clear();
            }
        }

        @Override
        protected ArrayList<FileManagerRow> doInBackground(Void... params) {
            Map<String, VideoFileStatus> loadingStatus = VideoFileDao.getLoadingStatusMap(context);
            Map<String, VideoFileStatus> entryStatus = VideoFileDao.getEntryStatusMap(context);
            if(loadingStatus.size() > 0 || entryStatus.size() > 0) {
                hasStatusEntries = Boolean.TRUE;
            }

            // The status maps are read before the rows, so hasStatusEntries reflects the state at
            // the start of the load.
            return queryDownloadedRows(context, this.keyword);
        }

        @Override
        protected void onPostExecute(ArrayList<FileManagerRow> fileRows) {
            // The parameter shadows the field, hence the qualified name. The field is refilled in
            // place rather than replaced.
            FileManagerFragment2.this.fileRows.clear();
            FileManagerFragment2.this.fileRows.addAll(fileRows);

            // With two or more rows the listener gets false, false, 3. With zero or one row it
            // gets true, true, 3.
            if (listener != null) {
                if (FileManagerFragment2.this.fileRows.size() > 1) {
                    listener.onListSizeChanged(false, false, 3);
                } else {
                    listener.onListSizeChanged(true, true, 3);
                }
            }

            // The query returns rows in download_time order, so ASC shows them reversed.
            if (sortType == SortType.ASC) {
                Collections.reverse(FileManagerFragment2.this.fileRows);
            }

            // A new adapter is built on every load so that the row layout chosen by
            // refreshEditMode takes effect. It shares checkedItems and the fileRows list.
            fileAdapter = new FileManagerAdapter2(context, this.layoutRes, FileManagerFragment2.this.fileRows, checkedItems);
            fileAdapter.setListener(instance);
            refreshAdapter();

            if (hasStatusEntries) {
                // Refreshes the list every 4000 ms, starting 4000 ms after the load, when status
                // records existed at load time.
                refreshTimer.schedule(new ListRefreshTask(fileAdapter, context, getListView()), 4000L, 4000L);
            }

            getListView().setChoiceMode(choiceMode);

            // Shows a pending message once, then clears it so the next load does not repeat it.
            if (pendingMessageResId != 0) {
                CampusUtils.showToast(context, context.getString(pendingMessageResId));
                pendingMessageResId = 0;
            }

            setListAdapter(fileAdapter);
            if (FileManagerFragment2.this.fileRows.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }

            if (callback != null) {
                callback.onListLoaded();
                // Scrolling is enabled only for more than three rows: four rows give true, three
                // give false.
                callback.setScrollEnabled(FileManagerFragment2.this.fileRows.size() > 3);
            }

            String text = LocaleStrings.getLocalizedFormat(getContext(), R.string.filemanager_default_count, FileManagerFragment2.this.fileRows.size());
            downloadCount.setText(text);
            // Cleared only after the adapter and count are in place. A refreshEditMode call made
            // during this load was therefore dropped, and the query check below covers it.
            loading = false;
            // A long press goes through toggleEditMode, which clears checkedItems and starts a
            // reload. The pressed position is put afterwards so that the clear does not remove it.
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_long_clicklistener");
                    instance.toggleEditMode();
                    checkedItems.put(position, true);
                    return true;
                }
            });
            // Calls to refreshEditMode were ignored while this load ran. If the query changed
            // meanwhile, the list is loaded again for the text now in the field.
            if (!keyword.equals(searchView.getQuery().toString())) {
                refreshEditMode();
            }
        }
    }

    /**
     * Prepares a paused or failed download to resume. The background step fetches the program
     * detail from storage, marks the key ENTRY and saves the content URI. The UI step then starts
     * the download service and marks the key as loading in the adapter.
     */
    private void prepareDownloadTask(final Handler handler, final LearningParams classData, final String videokey) {
        new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... params) {
                Handler handler = (Handler) params[0];
                LearningParams classData = (LearningParams) params[1];
                String key = (String) params[2];
                // The result is kept in the prgDetail field. A null detail or a null location
                // returns null, which stops the UI step.
                FileManagerFragment2.this.prgDetail  = PlaybackHelper.loadPrgDetail((FragmentActivity) context, progressDialogHolder,
                        handler, classData, VideoSourceProtocol.STORAGE, "FileManager");
                if (FileManagerFragment2.this.prgDetail == null) {
                    return null;
                }
                if (FileManagerFragment2.this.prgDetail.getLocation() == null) {
                    return null;
                }

                // The key is set to ENTRY before the URL token is stored from the content URI.
                VideoFileDao.updateStatus(context, key, VideoFileStatus.ENTRY);
                String contentUri = DownloadManager2.getContentUri(context, FileManagerFragment2.this.prgDetail);
                VideoFileDao.updateUrlToken(context, classData, contentUri);

                return key;
            }

            @Override
            protected void onPostExecute(final String key) {
                if(key == null) { return; }
                // The key is marked loading in the adapter only when getActivity() is a
                // LectureDownloadActivity.
                if (getActivity() instanceof LectureDownloadActivity) {
                    ((LectureDownloadActivity) getActivity()).startDownloadServices(requireContext());
                    fileAdapter.addLoadingKey(key);
                    refreshAdapter();
                }
            }
        }.execute(handler, classData, videokey);
    }

    /**
     * A null courseId leaves the key absent, so onCreate reads 0, meaning all courses.
     */
    public static Fragment newInstance(Integer courseId, String accountId, String authToken, boolean showOptions, FileManagerFragment.PageListener listener) {
        Fragment fragment = new FileManagerFragment2(listener);
        Bundle args = new Bundle();
        if (courseId != null) {
            args.putInt("courseId", courseId);
        }
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putBoolean(FileManagerFragment.KEY_FROM_ALL_DOWNLOAD, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an unfiltered page for the account with no option tabs and no page listener.
     */
    public static Fragment newInstanceForAccount(String accountId, String authToken) {
        return FileManagerFragment2.newInstance(null, accountId, authToken, false, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.instance = this;
        // Saved state takes priority over the arguments. Both paths default courseId to 0 and the
        // option flag to false.
        if (savedInstanceState != null) {
            this.accountId = savedInstanceState.getString("accountId");
            this.authToken = savedInstanceState.getString("authToken");
            this.courseId = savedInstanceState.getInt("courseId", 0);
            this.showOptions = savedInstanceState.getBoolean(FileManagerFragment.KEY_FROM_ALL_DOWNLOAD, false);
        } else {
            this.accountId = getArguments().getString("accountId");
            this.authToken = getArguments().getString("authToken");
            this.courseId = getArguments().getInt("courseId", 0);
            this.showOptions = getArguments().getBoolean(FileManagerFragment.KEY_FROM_ALL_DOWNLOAD, false);
        }

        setHasOptionsMenu(true);
    }

    /**
     * On recreation the rows are taken back from FileRowCache, where onSaveInstanceState put them. A
     * ClassCastException is logged and the current list is kept. A null list is replaced with an
     * empty one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned here and not in onCreate, so every later use of context depends on this step.
        this.context = getActivity();

        if (savedInstanceState != null) {
            try {
                fileRows = FileRowCache.getInstance().getRows();
            } catch (ClassCastException ize) {
                AppLog.error(ize.getMessage(), ize);
            }
        }

        // Covers a null list coming from FileRowCache.
        if (fileRows == null) {
            fileRows = new ArrayList<>();
        }

        // This adapter is replaced by the first LoadRowsTask.
        fileAdapter = new FileManagerAdapter2(context, R.layout.fragment_filemanager_row, fileRows, checkedItems);
        // The fragment instance is kept across configuration changes, so its fields, including the
        // listener, survive those.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filemanager, null);
        downloadCount = (TextView) rootView.findViewById(R.id.download_count);
        // Shows a zero count until the first load finishes.
        String defaultlabel = LocaleStrings.getLocalizedFormat(getContext(), R.string.filemanager_default_count, 0);
        downloadCount.setText(defaultlabel);
        final FileManagerFragment2 self = this;
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        sortButton = (AppCompatImageButton) rootView.findViewById(R.id.btSort);
        swipeRefreshLayout.setOnRefreshListener(this);

        checkAll = (CheckBox) rootView.findViewById(R.id.check_all);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileRows == null) {
                    return;
                }

                final boolean checked = checkAll.isChecked();
                // Marks every position from 0 to size minus 1 with the box state. With three rows
                // and the box checked, positions 0, 1 and 2 become true.
                for (int i = 0; i < fileRows.size(); i++) {
                    checkedItems.put(i, checked);
                }

                refreshAdapter();
            }
        });

        editButton = (TextView) rootView.findViewById(R.id.check_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        fab = (ImageView) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_delete_lecture_button");
                showDeleteDialog();
            }
        });
        emptyView = (TextView) rootView.findViewById(R.id.list_empty);
        emptyView.setText(LocaleStrings.getString(getContext(), Integer.valueOf(R.string.download_empty)));

        // Needs rootView to be inflated first, since it looks the search view up inside it.
        setupSearchView();
        this.downloadInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rlDownloadInfo);
        optionLayout = (LinearLayout) rootView.findViewById(R.id.option_layout);

        // The materials tab is the current page, so it is shown active and disabled. The other
        // three tabs stay enabled and report their page through listener.
        if(showOptions) {
            optionLayout.setVisibility(View.VISIBLE);
            btnDownload = (AppCompatButton) rootView.findViewById(R.id.btn_download);
            btnMaterials = (AppCompatButton) rootView.findViewById(R.id.btn_materials);
            btnDraftCourse = (AppCompatButton) rootView.findViewById(R.id.btn_draft_course);
            btnMemoCourse = (AppCompatButton) rootView.findViewById(R.id.btn_memo_course);
            btnDownload.setActivated(false);
            btnMaterials.setActivated(true);
            btnDraftCourse.setActivated(false);
            btnMemoCourse.setActivated(false);
            btnDownload.setEnabled(true);
            btnMaterials.setEnabled(false);
            btnDraftCourse.setEnabled(true);
            btnMemoCourse.setEnabled(true);

            btnDownload.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
            btnMaterials.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
            btnDraftCourse.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            btnMemoCourse.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));

            btnDownload.setOnClickListener(view -> self.onTabVideoClick(view));
            btnMaterials.setOnClickListener(view -> self.onTabMaterialClick(view));
            btnDraftCourse.setOnClickListener(view -> self.onTabDraftClick(view));
            btnMemoCourse.setOnClickListener(view -> self.onTabMemoClick(view));
        } else {
            optionLayout.setVisibility(View.GONE);
        }

        sortButton.setOnClickListener(view -> self.onSortClick(view));

        return rootView;
    }

    private void setupSearchView() {
        final FileManagerFragment2 self = this;
        searchView = (SearchView) rootView.findViewById(R.id.search_text);

        // The Name column must match the column of the MatrixCursor built in
        // loadSearchSuggestions.
        String[] from = new String[]{"Name"};
        int[] to = new int[]{android.R.id.text1};
        suggestionAdapter = new SuggestionCursorAdapter(getActivity(),
                R.layout.dropdown_item_1line,
                null,
                from,
                to,
                2);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setIconifiedByDefault(true);

        // The text field inside the SearchView is found by its resource name in the app package.
        int id = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        AutoCompleteTextView textView =
                (AutoCompleteTextView) searchView.findViewById(id);
        textView.setThreshold(0);
        // Opening the search field loads suggestions for the text already in it.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.loadSearchSuggestions();
            }
        });
        searchView.setOnSuggestionListener(this);
        searchView.setOnQueryTextListener(this);
        // While the query field has focus, the count label is hidden, and the navigation is hidden
        // when getActivity() is a NavigationActivity. Both come back on focus loss.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    self.downloadCount.setVisibility(View.GONE);
                    if (getActivity() instanceof NavigationActivity) {
                        ((NavigationActivity)getActivity()).setNavigationVisible(false);
                    }
                }else {
                    self.downloadCount.setVisibility(View.VISIBLE);
                    if (getActivity() instanceof NavigationActivity) {
                        ((NavigationActivity)getActivity()).setNavigationVisible(true);
                    }
                }
            }
        });
        final ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
        // Tints the search icon with the base font color.
        searchButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.base_font_color, null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemsFiltered(ArrayList arrayList, CourseItemFilter courseItemFilter) {
        // Filtering only redraws the current rows; nothing is reloaded.
        refreshAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load started here uses the query still in the field. If clearSearch then changes it,
        // the check at the end of LoadRowsTask.onPostExecute loads again.
        this.refreshEditMode();
        clearSearch();

        // Drops a loading dialog left over from before the pause.
        if (progressDialogHolder != null) {
            progressDialogHolder.dismissAllowingStateLoss();
            progressDialogHolder = null;
        }

        IntentFilter intFilt = new IntentFilter(DownloadKeys.downloadVideoKey);
        // Registered as not exported, so other apps cannot send to the receiver. It is paired with
        // the unregister call in onPause.
        requireActivity().registerReceiver(downloadReceiver, intFilt, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops every scheduled refresh and poll task. The field is set to
        // null so that startDownloadFlow can see that scheduling is no longer possible.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        if (loadTask != null) {
            // A cancelled task skips onPostExecute, which is where loading is normally cleared. It
            // is reset here, or no later load could start.
            loadTask.cancel(true);
            loading = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDownloadClick(LearningParams classData, String lectureName) {
        // The dialog depends on the stored status: none while loading or entered, a retry prompt
        // after failure, a notice when already downloaded and a download prompt otherwise.
        VideoFileStatus videoStatus = VideoFileDao.getDownloadStatusByKey(getContext(), classData.getVideoKey());
        String title = LectureListAdapter2.formatLectureName(classData.getLectureNo(), classData.getLectureTitle());
        Bundle bundle;
        switch (videoStatus) {
            case LOADING:
            case ENTRY: // Downloading
                break;
            case NG: // Download failed. Error.
                bundle = new Bundle();
                bundle.putSerializable("LearningParams", classData);
                bundle.putString("lectureName", title);
                // The key names, including titleProgram; with its semicolon, must match the ones
                // onButtonClick reads back.
                bundle.putString("titleProgram;", lectureName);
                new AlertDialogFragment.Builder(this)
                        .setTitle("").setRequestCode(REQUEST_CODE_FROM_DOWNLOAD).setParams(bundle).setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setMessageRes(R.string.download_retry_confirm_message)
                        .show();
                break;
            case OK: // Downloaded
            case ARCHIVE:
                new AlertDialogFragment.Builder(this)
                        .setTitle("")
                        .setRequestCode(REQUEST_CODE_FROM_DOWNLOAD_COMP).setPositiveButton(R.string.yes).setMessageRes(R.string.download_already_completed)
                        .show();
                break;
            default:  // Not yet downloaded
                bundle = new Bundle();
                bundle.putSerializable("LearningParams", classData);
                bundle.putString("lectureName", title);
                bundle.putString("titleProgram;", lectureName);
                new AlertDialogFragment.Builder(this)
                        .setTitleRes(R.string.download).setRequestCode(REQUEST_CODE_FROM_DOWNLOAD).setParams(bundle).setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setMessage(LocaleStrings.getString(getContext(), R.string.download_confirm_message))
                        .show();
                break;
        }
        // Runs for every status, including the ones that show no dialog.
        DownloadManager2.setPaused(false, requireContext());
    }

    /**
     * Pauses downloading, removes the key's notification, stores NG for the key and resets the
     * first row with that key to NG with zero progress.
     */
    private void cancelDownload(String key, String filename, ContentValues download) {
        DownloadManager2.setPaused(true, requireContext());
        int notificationID = VideoFileDao.getNotificationId(context, key);
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(notificationID);
        VideoFileDao.updateStatus(context, key, VideoFileStatus.NG);

        for (int i = 0; i < fileRows.size(); i++) {
            if (fileRows.get(i).getVideoKey().equals(key)) {
                FileManagerRow row = fileRows.get(i);
                row.setUpdateMsg(new UpdateFileManagerRowMsg(key, VideoFileStatus.NG, 0, 0.0, 0.0));
                fileAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes the notification for the key, deletes the material rows stored under it and marks
     * its material status as the string false.
     */
    private void deleteVideo(String path, String key, VideoFileStatus videoFileStatus, String name) {
        int notificationID = VideoFileDao.getNotificationId(context, key);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
        String[] selectionArgs = {String.valueOf(key)};
        context.getContentResolver().delete(VideoMaterialProvider.CONTENT_URI, "video_key=?", selectionArgs);
        VideoFileDao.updateMaterialStatus(context, key, "false");
    }

    @Override
    public void onRefresh() {
        // The reload runs in the background, so the spinner is stopped right away rather than when
        // the rows arrive.
        resetSelection();
        swipeRefreshLayout.setRefreshing(false);
    }

    public boolean hasCheckedItems() {
        // Reports no selection whenever the list is empty, even if checkedItems still holds true
        // values. Otherwise one true value is enough.
        if (fileRows == null || fileRows.isEmpty()) {
            return false;
        }

        int indexOfCheckedItem = checkedItems.indexOfValue(true);
        if (indexOfCheckedItem >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private int countCheckedItems() {
        int count = 0;
        int length = checkedItems.size();
        // Counts true values only, because unchecked positions stay in the array as false. Keys 0
        // true, 1 false and 2 true give 2.
        for (int i = 0; i < length; i++) {
            boolean value = checkedItems.valueAt(i);
            if (value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Forwarded only while getActivity() is a LectureDownloadActivity that is not finishing.
     */
    @Override
    public void onNegativeClick(int requestCode, Bundle bundle) {
        if (getActivity() instanceof LectureDownloadActivity) {
            if (!getActivity().isFinishing()) {
                ((LectureDownloadActivity) getActivity()).onNegativeClick(requestCode, bundle);
            }
        }
    }

    @Override
    public void onButtonClick(int requestCode, int buttonCode, final Bundle bundle) {
        final FileManagerFragment2 self = this;
        // The activity sees every click first, then this fragment acts on its own request codes.
        if (getActivity() instanceof LectureDownloadActivity) {
            if (!getActivity().isFinishing()) {
                ((LectureDownloadActivity) getActivity()).onButtonClick(requestCode, buttonCode, bundle);
            }
        }

        switch (requestCode) {
            case REQUEST_CODE_FROM_DOWNLOAD_COMP:
            // These codes only redraw the list and return early, skipping the activity refresh
            // hooks at the end.
            case REQUEST_CODE_FROM_SLIDE_SHOW:
                self.refreshAdapter();
                return;
            case REQUEST_CODE_FROM_ENQUETE:
                self.openEnquete((LearningParams) bundle.getSerializable("LearningParams"));
                break;
            case REQUEST_CODE_FROM_DOWNLOAD:
                // Any button code other than 2 starts the download with the params, lecture name
                // and program title stored in the bundle.
                if (buttonCode != 2) {
                    LearningParams mLearningParams = (LearningParams) bundle.getSerializable("LearningParams");
                    self.startDownloadFlow(
                            mLearningParams,
                            bundle.getString("lectureName"),
                            bundle.getString("titleProgram;"));
                }
                break;
            case REQUEST_CODE_FROM_DOWNLOAD_ERROR:
                LearningParams mLearningParams = (LearningParams) bundle.getSerializable("LearningParams");
                self.reportError(mLearningParams);
                break;
            case REQUEST_CODE_FROM_COMPREHENSION:
                self.openComprehension(
                        (LearningParams) bundle.getSerializable("LearningParams"),
                        bundle.getString("title"));
                break;
            default:
                break;
        }
        // After the other codes are handled, the host activity is asked to refresh, whichever of
        // the two types it is.
        if (getActivity() instanceof NavigationActivity) {
            NavigationActivity navigationActivity = ((NavigationActivity)getActivity());
            if (navigationActivity != null) {
                navigationActivity.refreshAfterDialog();
            }
        }
        if (getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity courseSelectionActivity = (CourseSelectionActivity) getActivity();
            if (courseSelectionActivity != null) {
                courseSelectionActivity.reloadAfterDialog();
            }
        }
    }

    @Override
    public void openLearning(LearningParams classData, final String lectureName) {
        // Repeat taps within 1500 ms are ignored.
        if (isDoubleClick()) {
            return;
        }
        // Params without materials are fetched through the repository. Params with materials are
        // resolved and offered in the reference chooser.
        if (classData.getMaterials() == null) {
            loadAndShowMaterials(classData, lectureName);
        } else {
            showMaterialChooser(classData);
        }
    }

    public void loadAndShowMaterials(LearningParams classData, final String lectureName) {
        final FileManagerFragment2 self = this;
        // The dialog stays up until onError, onResume or showMaterialChooser dismisses it. This
        // fragment receives the repository result as the callback.
        progressDialogHolder = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loadingMsg, DIALOG_TAG_LOADING);
        MaterialRepository mat = new MaterialRepository(getContext());
        mat.requestVideoMaterial(classData.getVideoKey(), lectureName, classData.getAccountId(), classData.getAuthToken(), self);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rows are dropped while paused and rebuilt by the load that onResume starts.
        requireActivity().unregisterReceiver(downloadReceiver);
        if (fileAdapter != null) {
            fileAdapter.stopUpdates();
            fileAdapter.clear();
            fileRows.clear();
        }
    }

    /**
     * Rows are handed to the FileRowCache singleton rather than the Bundle, and onActivityCreated reads them
     * back. Only the account, token, course id and option flag go into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fileRows != null) {
            FileRowCache.getInstance().setRows(fileRows);
        }

        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putInt("courseId", courseId);
        outState.putBoolean(FileManagerFragment.KEY_FROM_ALL_DOWNLOAD, showOptions);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // In edit mode a tap flips the check at that position, so an unchecked position 2 becomes
        // true. Outside edit mode the row is played.
        if (editMode) {
            boolean checked = checkedItems.get(position);
            checkedItems.put(position, !checked);
            refreshAdapter();
        }else{
            FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_goto_videoplay");
            playRow(position);
        }
    }

    /**
     * The four tab handlers report pages 1 to 4. They are wired only when showOptions is true.
     */
    private void onTabVideoClick(View view) {
        listener.onPageSelected(1);
    }

    private void onTabMaterialClick(View view) {
        listener.onPageSelected(2);
    }

    private void onTabDraftClick(View view) {
        listener.onPageSelected(3);
    }

    private void onTabMemoClick(View view) {
        listener.onPageSelected(4);
    }

    private void onSortClick(View view) {
        // Reverses the rows already loaded instead of querying again: A, B, C becomes C, B, A.
        // checkedItems keeps its positions.
        if (this.sortType == SortType.ASC) {
            this.sortType = SortType.DESC;
        } else {
            this.sortType = SortType.ASC;
        }
        Collections.reverse(this.fileRows);
        this.fileAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the list view's message queue. The work is skipped when self.isVisible() returns false.
     */
    private void refreshAdapter() {
        final FileManagerFragment2 self = FileManagerFragment2.this;
        getListView().post(new Runnable() {
            @Override
            public void run() {
                if (!self.isVisible()) {
                    return;
                }
                fileAdapter.notifyDataSetChanged();
                getListView().invalidateViews();
            }
        });
    }

    /**
     * Resolves each material URL in the background, then shows the chooser with the params encoded
     * by LetterCodec under the frag key.
     */
    public void showMaterialChooser(final LearningParams classData) {
        progressDialogHolder = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loadingMsg, DIALOG_TAG_LOADING);

        new AsyncTask<LearningParams, Void, Void>() {

            @Override
            protected Void doInBackground(LearningParams... params) {
                LearningParams classData = params[0];

                MaterialRepository materialRepository = new MaterialRepository(getContext());
                for (LearningParams.Material m : classData.getMaterials()) {
                    // Each failure is logged, and the loop goes on to the next material.
                    try {
                        materialRepository.resolveMaterial(classData.getVideoKey(),
                                m.getUrl(),
                                classData.getAccountId(),
                                classData.getAuthToken());
                    } catch (Exception ize) {
                        AppLog.error("Lecture Download Error", ize);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(progressDialogHolder != null){
                    progressDialogHolder.dismissAllowingStateLoss();
                    progressDialogHolder = null;
                }

                try {
                    ReferenceDialogFragment dialogFragment = new ReferenceDialogFragment();
                    // Targeting this fragment lets the dialog call loadAndShowMaterials on it.
                    dialogFragment.setTargetFragment(instance, 0);
                    String data = LetterCodec.encode(classData);
                    Bundle args = new Bundle();
                    args.putString("frag", data);
                    dialogFragment.setArguments(args);

                    FragmentTransaction fm = getFragmentManager().beginTransaction();
                    fm.add(dialogFragment, DIALOG_TAG_CHOOSE_REFERENCE);
                    // Allows the commit after state has been saved instead of throwing, but the
                    // dialog can then be lost on restore.
                    fm.commitAllowingStateLoss();
                } catch (IOException ioe) {
                    AppLog.error(ioe.getMessage(), ioe);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute(classData);
    }

    @Override
    public void requestDownload(String videoKey) {
        // Asks for the video's materials with this fragment as callback, so the result arrives in
        // onVideosLoaded or onVideosError.
        MaterialRepository mat = new MaterialRepository(getActivity());
        mat.requestVideos(videoKey, true, this);
    }

    @Override
    public void onVideosLoaded(ArrayList<VideoMaterialItem> materials, Object useless) {
        // Several materials open the chooser, exactly one plays directly and none shows a toast.
        // The second argument is ignored.
        if (materials.size() > 1) {
            try {
                Fragment dialogFragment = new FileManagerFragment.ChooseMaterialDialog();
                dialogFragment.setTargetFragment(this, 0);
                String data = LetterCodec.encode(materials);
                Bundle args = new Bundle();
                args.putString("materials", data);
                dialogFragment.setArguments(args);

                FragmentTransaction fm = getFragmentManager().beginTransaction();
                fm.add(dialogFragment, DIALOG_TAG_CHOOSE_REFERENCE);
                fm.commitAllowingStateLoss();
            } catch (IOException ioe) {
                AppLog.error(ioe.getMessage(), ioe);
            }
        } else if (materials.size() == 1) {
            playMaterial(materials.get(0));
        } else {
            CampusUtils.showToast(getContext(), R.string.no_slide);
        }
    }

    @Override
    public void onError(Exception ex) {
        // Logs the error, dismisses any loading dialog and shows the no-slide toast.
        AppLog.error("URIPath Get Error", ex);
        if (progressDialogHolder != null) {
            progressDialogHolder.dismissAllowingStateLoss();
            progressDialogHolder = null;
        }
        CampusUtils.showToast(getContext(), R.string.no_slide);
    }

    @Override
    public void onVideosError(Exception ex) {
        CampusUtils.showToast(getContext(), R.string.no_slide);
    }

    /**
     * Shows one button per material, numbered from 1, plus Cancel. If decoding fails, the dialog
     * is created without those buttons. parentFragment stays null unless getTargetFragment() is a
     * FileManagerFragment2.
     */
    public static class ReferenceDialogFragment extends DialogFragment {
        private FileManagerFragment2 parentFragment;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            Fragment parentCandidate = getTargetFragment();
            if (parentCandidate != null && parentCandidate instanceof FileManagerFragment2) {
                parentFragment = (FileManagerFragment2) parentCandidate;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The frag string is the LetterCodec encoding written by showMaterialChooser.
            String materialData = args.getString("frag");
            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ScrollView scrollView = new ScrollView(context);
            LinearLayout referenceContainer = new LinearLayout(context);
            referenceContainer.setOrientation(LinearLayout.VERTICAL);
            try {
                final LearningParams g = (LearningParams) LetterCodec.decode(materialData);
                int i = 1;
                for (final LearningParams.Material h : g.getMaterials()) {
                    Button b = new Button(context);
                    b.setText(context.getString(R.string.reference_button, i));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the material URL as the second argument of
                            // loadAndShowMaterials, which forwards it to requestVideoMaterial.
                            parentFragment.loadAndShowMaterials(g, h.getUrl());
                        }
                    });
                    referenceContainer.addView(b);
                    i++;
                }
                Button cancelButton = new Button(context);
                cancelButton.setText(context.getString(R.string.cancel));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReferenceDialogFragment.this.dismissAllowingStateLoss();
                    }
                });
                referenceContainer.addView(cancelButton);

                scrollView.addView(referenceContainer);
                builder.setView(scrollView);
                builder.setCancelable(true);
            } catch (IOException ioe) {
                AppLog.error(ioe.getMessage(), ioe);
            }
            return builder.create();
        }

        @Override
        public void onPause() {
            super.onPause();

            // Dismissed on pause, so the chooser does not stay open across backgrounding.
            dismiss();
        }
    }

    @Override
    public void onLoaded(MaterialFile item) {
        Activity activity = getActivity();
        // Returns when CampusUtils.isUnavailable reports the activity as unusable.
        if (CampusUtils.isUnavailable(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Grants the viewer read access to the file's content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri pdfLocation = item.getUri(getContext());
        String mimeType = item.getMimeType();
        intent.setDataAndType(pdfLocation, mimeType);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AppLog.error(anfe.getMessage(), anfe);
            // Request code -1 matches no case in onButtonClick.
            new AlertDialogFragment.Builder(this).setTitle(getContext().getString(R.string.can_not_view)).setMessage(getContext().getString(R.string.not_found_pdf_viewer)).setRequestCode(-1).setPositiveButton(R.string.yes).show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        FAUtil.logSelectContent(FAUtil.EventCategory.FileManager, FAUtil.EventAction.TAP, "filemanager_search_button");
        // Submitting clears the selection and reloads for the submitted text. Returning false lets
        // the SearchView run its default submit handling.
        checkedItems.clear();
        checkAll.setChecked(false);
        refreshEditMode();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change clears the selection, refreshes suggestions and reloads. A change
        // during a running load is caught by the query check in onPostExecute.
        checkedItems.clear();
        checkAll.setChecked(false);
        loadSearchSuggestions();
        refreshEditMode();
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    private boolean isDoubleClick() {
        // Both branches store the current time. A tap 1000 ms after the last returns true and one
        // 2000 ms after returns false, and taps spaced under 1500 ms keep returning true.
        long currentTime = System.currentTimeMillis();
        long timeSeconds = currentTime - lastClickTime;
        if (timeSeconds < BUTTON_EVENT_INTERVAL) {
            lastClickTime = currentTime;
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }

    public void resetSelection() {
        // Clears every check and reloads the list.
        checkedItems.clear();
        checkAll.setChecked(false);
        refreshEditMode();
    }

    public void setCallback(FileManagerFragment.FragmentCommunicate callback) {
        this.callback = callback;
    }

    /**
     * Synchronized on the fragment and guarded by loading, so at most one load starts until the
     * current one finishes or is cancelled. The keyword is read now, and the edit flag picks the
     * row layout, the choice mode and which controls show.
     */
    private synchronized void refreshEditMode() {
        if (loading) {
            return;
        }
        loading = true;
        String keyword = searchView.getQuery().toString();
        if (editMode) {
            checkAll.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            editButton.setText(getContext().getResources().getString(R.string.cancel_button));
            // Any earlier task is cancelled so that its result cannot replace this one.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadRowsTask(R.layout.fragment_filemanager_edit_row, ListView.CHOICE_MODE_MULTIPLE, keyword);
            loadTask.execute();
        } else {
            checkAll.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            editButton.setText(getContext().getResources().getString(R.string.edit_button));
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadRowsTask(R.layout.fragment_filemanager_row, ListView.CHOICE_MODE_NONE, keyword);
            loadTask.execute();
        }
    }

    public void toggleEditMode() {
        // The selection is cleared both on entering and on leaving edit mode.
        checkedItems.clear();
        checkAll.setChecked(false);
        if (editMode) {
            editMode = false;
        } else {
            editMode = true;
        }
        refreshEditMode();
    }

    /**
     * Does nothing without a checked row. The message shows the number of checked rows, and
     * DeleteConfirmListener receives this fragment and getFragmentManager().
     */
    public void showDeleteDialog() {
        if (!hasCheckedItems()) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("");
        // The count inserted in the message comes from countCheckedItems.
        ad.setMessage(getActivity().getString(R.string.filemanager_delete_selected_lectures, countCheckedItems()));
        ad.setPositiveButton("Yes", new DeleteConfirmListener(this, fm));
        ad.setNegativeButton("No", null);
        final AlertDialog alertDialog = ad.create();

        final FileManagerFragment2 self = this;
        // AlertDialog buttons exist only once the dialog is shown, so the tinting happens in the
        // show listener.
        alertDialog.setOnShowListener(dialog -> self.tintDialogButtons(alertDialog, dialog));

        int found = checkedItems.indexOfValue(true);
        if (found > -1) {
            alertDialog.show();
        }
    }

    private void tintDialogButtons(final AlertDialog dialog, final DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
    }

    public void openComprehension(LearningParams classData, String title) {
        String url;
        boolean isExistTest = false;
        boolean isExistAnswer = false;
        // The values of getTeacherName and getMediaUrl are passed to DisplayButtonType.
        // ENABLE_DISPLAY or ENABLE_NO_DISPLAY sets the test flag and the answer flag respectively,
        // and an empty string leaves the flag false.
        if (!classData.getTeacherName().equals("")) {
            DisplayButtonType code = DisplayButtonType.getDisplayButtonType(classData.getTeacherName());
            if (code == DisplayButtonType.ENABLE_DISPLAY ||
                    code == DisplayButtonType.ENABLE_NO_DISPLAY) {
                isExistTest = true;
            }
        }
        if (!classData.getMediaUrl().equals("")) {
            DisplayButtonType code = DisplayButtonType.getDisplayButtonType(classData.getMediaUrl());
            if (code == DisplayButtonType.ENABLE_DISPLAY ||
                    code == DisplayButtonType.ENABLE_NO_DISPLAY) {
                isExistAnswer = true;
            }
        }
        StringBuilder sb;
        // The test URL is used when set and enabled, then the answer URL. Otherwise a URL is built
        // on CampusUtils.bblExecLoUrl: with session 5, term 2, instructor 7 and course 9 it reads
        // bblExecLoUrl?t=f&lid=5&pid=2&sid=7&cid=9, where f comes from ExecLoActionConstants for
        // the test flag.
        if (!classData.getTestUrl().equals("") && isExistTest) {
            sb = new StringBuilder(classData.getTestUrl());
        } else if (!classData.getAnswerUrl().equals("") && isExistAnswer) {
            sb = new StringBuilder(classData.getAnswerUrl());
        } else {
            int f = ExecLoActionConstants.isTestOrAnswer(isExistTest).getConstant();
            sb = new StringBuilder(CampusUtils.bblExecLoUrl);
            sb.append("?");
            sb.append("t");
            sb.append("=");
            sb.append(f);
            sb.append("&lid");
            sb.append("=");
            sb.append(classData.getSessionNo());
            sb.append("&pid");
            sb.append("=");
            sb.append(classData.getTerm());
            sb.append("&sid");
            sb.append("=");
            sb.append(classData.getInstructor());
            sb.append("&cid");
            sb.append("=");
            sb.append(classData.getCourseId());
        }
        url = sb.toString();
        if (url == null || "".equals(url)) {
            return;
        }
        // The analytics label follows the test flag only, whichever URL was chosen.
        if (isExistTest) {
            FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_comprehension_test");
        } else {
            FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_answer_display");
        }
        // The chosen URL and title go to EnqueteActivity with history clearing and the
        // comprehension close texts.
        final Intent intent = new Intent(getActivity(), EnqueteActivity.class);
        intent.putExtra("start_url", "");
        intent.putExtra("enquete_url", url);
        intent.putExtra("title", title);
        intent.putExtra("clear_history", true);
        intent.putExtra("close_button", R.string.enquete_close_comprehension);
        intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
        startActivityForResult(intent, 1);
    }

    /**
     * Runs only when getActivity() is a LectureDownloadActivity. The network is checked on the UI thread
     * before the background work starts.
     */
    public void startDownloadFlow(final LearningParams classData, final String lectureName, final String titleProgram) {
        if (!(getActivity() instanceof LectureDownloadActivity)) { return; }

        final LectureDownloadActivity activity = (LectureDownloadActivity) getActivity();
        final Handler handler = new Handler();
        new AsyncTask<Void, Void, Void>() {
            // Written on the UI thread in onPreExecute and read in doInBackground; AsyncTask runs
            // the two in that order.
            private boolean networkOk = true;
            private Exception error;

            @Override
            protected void onPreExecute() {
                if (!NetworkStatus.checkNetworkAndWarn(activity)) {
                    networkOk = false;
                }
            }

            @Override
            protected Void doInBackground(Void... v) {
                if (!networkOk) {
                    return null;
                }

                try {
                    FAUtil.logSelectContent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_lecture_downloading");

                    PrgDetail pd = PrgDetailFetcher.fetchDownloadDetail(classData, activity, false);

                    // A null detail, or a file name equal to 400, ends quietly. A non-empty file
                    // name or message becomes an IOException and cancels the task, so onCancelled
                    // shows the error dialog. An empty file name and an empty message let the
                    // download go on.
                    if (pd == null || pd.getFileName().equals("400")) {
                        return null;
                    } else if (!pd.getFileName().isEmpty() || !pd.getMessage().isEmpty()) {
                        error = new IOException(pd.getMessage());
                        AppLog.warn("code:" + pd.getFileName() + " message:" + pd.getMessage());
                        // Cancelling from the background makes AsyncTask call onCancelled instead
                        // of onPostExecute.
                        cancel(true);
                        return null;
                    }

                    // pair.first must hold the new session id as a String and pair.second the duration as a
                    // Double, or the casts fail.
                    Pair pair = DownloadManager2.getMovieInfo(getContext(), pd);
                    String newSessionId = (String) pair.first;
                    double duration = (Double) pair.second;

                    // The params are copied with the new session id as department, and every later
                    // step uses this copy.
                    LearningParams newACP = new LearningParams.LearningParamsBuilder(classData).setDepartment(newSessionId).build();
                    // BitDataSync runs before LearningObjLoader loads the object. The filled
                    // detail is saved under the new video key before the keywords are saved.
                    BitDataSync.commitBitData(activity, newACP, pd);
                    LearningObj li = LearningObjLoader.load(newACP);

                    PrgDetail pdParsed = PlaybackHelper.fillPrgDetail(pd, li);

                    PrgDetail.saveDetail(pdParsed, newACP.getVideoKey(), activity);
                    SearchKeywordSaver.save(pdParsed, newACP, activity);

                    try {
                        // A failure here is logged and the download still starts.
                        DownloadManager2.saveDetail(pdParsed, activity);
                    } catch (IOException ioe) {
                        AppLog.error(ioe.getMessage(), ioe);
                    }

                    StringBuffer searchKeyword = new StringBuffer();
                    // Joins title, course name and grade with commas. Intro, Math and A give
                    // Intro,Math,A, while a missing title with course Math gives ,Math.
                    if (StringUtil.isNotEmpty(pdParsed.getTitle())) {
                        searchKeyword.append(pdParsed.getTitle());
                    }
                    if (StringUtil.isNotEmpty(pdParsed.getCourseName())) {
                        searchKeyword.append(",");
                        searchKeyword.append(pdParsed.getCourseName());
                    }
                    if (StringUtil.isNotEmpty(pdParsed.getGrade())) {
                        searchKeyword.append(",");
                        searchKeyword.append(pdParsed.getGrade());
                    }
                    String keyword = searchKeyword.toString();

                    PlaybackHelper.startLectureDownload(activity, newACP, null, duration, li.getObjectType(), keyword, handler, "true", titleProgram, false);
                    return null;
                } catch (Exception e) {
                    // Any exception is kept and the task cancelled, so onCancelled decides what to
                    // show.
                    error = e;
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled(Void v) {
                super.onCancelled(v);
                // Parser and SAX failures show the download-failed title and IOException the
                // preparation title; any other error shows nothing. Each dialog offers the error
                // report through REQUEST_CODE_FROM_DOWNLOAD_ERROR.
                if (error instanceof ParserConfigurationException) {
                    AppLog.error(error.getMessage(), error);
                    String title = activity.getString(R.string.download_failed);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showDownloadErrorDialog(title, message, classData, lectureName);
                } else if (error instanceof SAXException) {
                    AppLog.error(error.getMessage(), error);
                    String title = activity.getString(R.string.download_failed);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showDownloadErrorDialog(title, message, classData, lectureName);
                } else if (error instanceof IOException) {
                    AppLog.error(error.getMessage(), error);
                    String title = activity.getString(R.string.movie_preparation_is_not_available);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showDownloadErrorDialog(title, message, classData, lectureName);
                }
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getActivity() instanceof NavigationActivity) {
                    NavigationActivity navigationActivity = ((NavigationActivity)getActivity());
                }

                // After onDestroy the timer is null, so no poll is scheduled.
                if (refreshTimer == null) {
                    return;
                }
                FileManagerFragment2.this.refreshAdapter();
                // Polls the status of the new download every 5000 ms, the first time after 5000
                // ms.
                refreshTimer.schedule(new StatusPollTask(classData.getVideoKey(), fileAdapter, getContext(), handler), 5000L, 5000L);
            }
        }.execute();
    }

    public void playMaterial(VideoMaterialItem source) {
        VideoMaterialRepository materialRepository = new MaterialRepository(getActivity());
        // Account and token are read from the arguments, not from the fields restored in onCreate.
        String accountId = getArguments().getString("accountId");
        String authToken = getArguments().getString("authToken");
        materialRepository.requestVideoMaterial(source.getName(), source.getUrl(), accountId, authToken, this);
    }

    public void reportError(LearningParams classData) {
        Intent intent = new Intent(getActivity(), SupportActivity.class);
        intent.putExtra("SUPPORT_TYPE", "REPORT_ERROR");
        intent.putExtra("courseName", "");
        // The course id is sent as text, 0 when no course is set.
        intent.putExtra("courseId", Integer.toString(courseId));
        intent.putExtra("lectureName", "");
        intent.putExtra("LearningParams", classData);
        intent.putExtra("explanation", "");
        startActivityForResult(intent, 0);
    }

    public void openEnquete(LearningParams classData) {
        FragmentActivity activity = getActivity();
        // The work is handed to AuthSyncTask with the activity and the params.
        new AuthSyncTask(activity, classData, null).execute();
    }

    public void showDownloadErrorDialog(String title, String message, LearningParams classData, String lectureName) {
        Bundle args = new Bundle();
        args.putSerializable("LearningParams", classData);
        args.putString("lectureName", lectureName);
        // The positive button leads to reportError through onButtonClick.
        new AlertDialogFragment.Builder(this)
                .setTitle(title).setMessage(message).setRequestCode(REQUEST_CODE_FROM_DOWNLOAD_ERROR).setParams(args).setPositiveButton(R.string.move_error_report).setNegativeButton(R.string.cancel)
                .show();
    }

    /**
     * Collects the distinct stored keywords of the account that contain the typed text, ignoring
     * case, in sorted order. static synchronized serializes calls across all instances.
     */
    private static synchronized Set<String> querySearchSuggestions(Context context, String keyword, int courseId, String accountId) {
        Set<String> result = new TreeSet<>();
        String[] projection = new String[]{"video_key", "video_keyword"};
        String[] selectionArgs = new String[]{accountId};

        Cursor cursor_search = context.getContentResolver().query(SearchVideoProvider.keywordContentUri,
                projection,
                "aid=? ",
                selectionArgs,
                null);

        if (cursor_search == null) {
            return result;
        }

        try {
            if (cursor_search.moveToFirst()) {
                do {
                    String key = cursor_search.getString(cursor_search.getColumnIndex("video_key"));
                    key = VideoFileDao.decryptKey(key);
                    String video_keyword = cursor_search.getString(cursor_search.getColumnIndex("video_keyword"));
                    AppLog.info("video_key=" + key + ",keyword=" + video_keyword);
                    if (courseId > 0) {
                        LearningParams params = LearningParamsKeyParser.parse(key);
                        if (!params.getCourseId().isEmpty()) {
                            int scid = Integer.valueOf(params.getCourseId()).intValue();
                            if (courseId != scid) {
                                continue;
                            }
                            if (keyword.isEmpty()
                                    || video_keyword.toLowerCase().contains(keyword.toLowerCase())) {
                                result.add(video_keyword);
                            }
                        }
                    } else if (keyword.isEmpty() || video_keyword.toLowerCase().contains(keyword.toLowerCase())) {
                        result.add(video_keyword);
                    }
                } while (cursor_search.moveToNext());
            }
        } catch (SQLException sqle) {
            AppLog.error(sqle.getMessage(), sqle);
        } finally {
            // The cursor is closed on every path, including after a SQLException.
            cursor_search.close();
        }

        return result;
    }

    /**
     * Reads the material rows stored for one video key. Returns null when the provider gives no
     * cursor, otherwise a list that may be empty.
     */
    private ArrayList<VideoMaterialItem> loadMaterials(String videoKey) {
        ArrayList projection = new ArrayList<>();
        String[] selectionArgs = {videoKey};
        projection.add("_id");
        projection.add("video_key");
        projection.add("url");
        projection.add("filename");
        projection.add("mimetype");
        projection.add("filepath");
        Cursor cursor = context.getContentResolver().query(VideoMaterialProvider.CONTENT_URI,
                (String[]) projection.toArray(new String[projection.size()]),
                "video_key = ?",
                selectionArgs,
                null);
        ArrayList<VideoMaterialItem> items = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoMaterialItem item = new VideoMaterialItem();
                int idIndex = cursor.getColumnIndex("_id");
                int keyIndex = cursor.getColumnIndex("video_key");
                int urlIndex = cursor.getColumnIndex("url");
                int fileNameIndex = cursor.getColumnIndex("filename");
                int mimeTypeIndex = cursor.getColumnIndex("mimetype");
                int filePathIndex = cursor.getColumnIndex("filepath");
                // Columns map to item fields as stored: _id to size, video_key to name, url to
                // url, filename to type, mimetype to format and filepath to label.
                item.setSize(cursor.getLong(idIndex));
                item.setName(cursor.getString(keyIndex));
                item.setUrl(cursor.getString(urlIndex));
                item.setType(cursor.getString(fileNameIndex));
                item.setFormat(cursor.getString(mimeTypeIndex));
                item.setLabel(cursor.getString(filePathIndex));
                items.add(item);
            }
            cursor.close();
            return items;
        }
        return null;
    }

    /**
     * Builds the rows for one account, optionally limited to keyword matches and to courseId. Rows
     * without stored JSON, with unreadable JSON or with an unreadable detail are skipped.
     */
    private ArrayList<FileManagerRow> queryDownloadedRows(Context context, String keyword) {
        LectureDownloadActivity activity = (LectureDownloadActivity) getActivity();
        ArrayList<FileManagerRow> result = new ArrayList<>();
        String[] projection = new String[]{"video_key", "cid", "learning_param", "mat_url",
                "material_download_status", "title_program", "download_time"};

        Cursor cursor;
        if (StringUtil.isNotEmpty(keyword)) {
            // The keyword is wrapped as %keyword% for LIKE, so bio matches any keyword containing
            // bio. A % or _ typed by the user acts as a LIKE wildcard.
            String sqlFormat = "%" + keyword + "%";
            String[] selectionArgs = new String[]{accountId, sqlFormat};
            cursor = context.getContentResolver().query(FileManagerProvider.CONTENT_URI,
                    projection,
                    "aid=?  AND video_keyword like ?",
                    selectionArgs,
                    "download_time");
        } else {
            String[] selectionArgs = new String[]{accountId};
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
                    String rawKey = cursor.getString(cursor.getColumnIndex("video_key"));
                    int cid = cursor.getInt(cursor.getColumnIndex("cid"));
                    String mat_url = cursor.getString(cursor.getColumnIndex("mat_url"));
                    String materialDownloadStatus = cursor.getString(cursor.getColumnIndex("material_download_status"));
                    String tProgramValue = cursor.getString(cursor.getColumnIndex("title_program"));
                    String learningParamJson = cursor.getString(cursor.getColumnIndex("learning_param"));
                    String downloadTime = cursor.getString(cursor.getColumnIndex("download_time"));

                    // Rows without stored JSON are skipped before any key parsing.
                    if (learningParamJson == null || learningParamJson.equals("")) {
                        AppLog.debug(FileManagerFragment2.class, "No json is saved in Database, learningParamJson return null or empty");
                        continue;
                    }

                    // The stored JSON shape tells which version of the params class wrote it
                    Object classData;
                    JSONObject json;
                    try {
                        json = new JSONObject(learningParamJson);
                    } catch (JSONException je) {
                        AppLog.error(je.getMessage(), je);
                        continue;
                    }
                    // A missing y key, or a y that is not a string, reads as
                    // LearningParamsOldVersion. A string y with a boolean D reads as
                    // LearningParamsVersion34, and any other string y reads as LearningParams.
                    if (!json.has("y")) {
                        Gson gson = new Gson();
                        classData = gson.fromJson(
                                cursor.getString(cursor.getColumnIndex("learning_param")),
                                LearningParamsOldVersion.class);
                    } else {
                        if (json.get("y") instanceof String) {
                            if (json.has("D") && json.get("D") instanceof Boolean) {
                                Gson gson = new Gson();
                                classData = gson.fromJson(
                                        cursor.getString(cursor.getColumnIndex("learning_param")),
                                        LearningParamsVersion34.class);
                            } else {
                                Gson gson = new Gson();
                                classData = gson.fromJson(
                                        cursor.getString(cursor.getColumnIndex("learning_param")),
                                        LearningParams.class);
                            }
                        } else {
                            Gson gson = new Gson();
                            classData = gson.fromJson(
                                    cursor.getString(cursor.getColumnIndex("learning_param")),
                                    LearningParamsOldVersion.class);
                        }
                    }

                    // The stored key is decrypted before parsing and before the course check.
                    String key = VideoFileDao.decryptKey(rawKey);
                    LearningParams keyParams = LearningParamsKeyParser.parse(key);
                    // With a course set, rows from other courses are skipped before the materials
                    // and detail are read.
                    if (courseId != 0 && cid != courseId) {
                        continue;
                    }
                    loadMaterials(key);

                    String tlecture = keyParams.getLectureTitle();

                    PrgDetail pd;
                    try {
                        // A corrupt stream or unknown class skips the row. Any other IOException
                        // also deletes the key's record through VideoFileDao.
                        pd = PrgDetail.loadDetail(key, context);
                    } catch (StreamCorruptedException | ClassNotFoundException sce) {
                        AppLog.error(sce.getMessage(), sce);
                        continue;
                    } catch (IOException ioe) {
                        VideoFileDao.deleteByKey(context, key);
                        AppLog.error(ioe.getMessage(), ioe);
                        continue;
                    }

                    FileManagerRow row = new FileManagerRow();
                    row.setPrgDetail(pd);
                    row.setLectureTitle(tlecture);
                    row.setVideoKey(key);
                    // Without a stored material URL, the URL of a material item whose name equals
                    // the key is used. With several matches the last one wins.
                    if(mat_url == null){
                        if(loadMaterials(key).size() > 0){
                            for(int index = 0; index < loadMaterials(key).size(); ++index){
                                if(key.equals(loadMaterials(key).get(index).getName())){
                                    mat_url = loadMaterials(key).get(index).getUrl();
                                }
                            }
                        }
                    }
                    row.setMaterialUrl(mat_url);
                    if(mat_url != null){
                        // The file name is the last path segment: a/b/c.pdf gives c.pdf, and a URL
                        // with no slash is used whole.
                        String[] spURL = mat_url.split("/");
                        row.setMaterialFileName(spURL[spURL.length-1]);
                    }

                    if (downloadTime != null) {
                        row.setDownloadTime(downloadTime);
                    }

                    if(classData != null) {
                        // Older param versions are copied field by field into a new LearningParams
                        // with their materials converted, and an empty material list becomes null.
                        // Without any stored params, the params parsed from the key are used.
                        if (classData instanceof LearningParams) {
                            row.setLearningParams((LearningParams) classData);
                        } else if (classData instanceof LearningParamsOldVersion) {
                            LearningParamsOldVersion old = (LearningParamsOldVersion) classData;
                            List<LearningParams.Material> newMaterialList = new ArrayList<>();
                            if(((LearningParamsOldVersion) classData).getMaterials() != null){
                                for (LearningParamsOldVersion.Material m : old.getMaterials()) {
                                    LearningParams.Material material = new LearningParams.Material();
                                    material.setUrl(m.getUrl());
                                    material.setTitle(m.getTitle());
                                    newMaterialList.add(material);
                                }
                            }

                            LearningParams classDataWithX = new LearningParams.LearningParamsBuilder()
                                    .setFileName(old.getFileName())
                                    .setCourseCode(old.getCourseCode())
                                    .setInstructor(old.getInstructor())
                                    .setTerm(old.getTerm())
                                    .setSection(old.getSection())
                                    .setSchoolYear(old.getSchoolYear())
                                    .setLectureNo(old.getLectureNo())
                                    .setCampus(old.getCampus())
                                    .setRoom(old.getRoom())
                                    .setSessionNo(old.getSessionNo())
                                    .setLectureTitle(old.getLectureTitle())
                                    .setSubject(old.getSubject())
                                    .setLocation(old.getLocation())
                                    .setGrade(old.getGrade())
                                    .setCategory(old.getCategory())
                                    .setMediaUrl(old.getMediaUrl())
                                    .setStreamUrl(old.getStreamUrl())
                                    .setLanguage(old.getLanguage())
                                    .setPrefix(old.getPrefix())
                                    .setMaterials(newMaterialList.size() > 0?newMaterialList:null)
                                    .setDepartment(old.getDepartment())
                                    .setUnit(old.getUnit())
                                    .setSubtitle(old.getSubtitle())
                                    .setIsPublic(old.getIsPublic())
                                    .build();
                            row.setLearningParams(classDataWithX);
                        } else {
                            LearningParamsVersion34 classDataWithDontUse = (LearningParamsVersion34) classData;
                            List<LearningParams.Material> newMaterialList = new ArrayList<>();
                            if(((LearningParamsVersion34) classData).getMaterials() != null){
                                for (LearningParamsVersion34.Material m : classDataWithDontUse.getMaterials()) {
                                    LearningParams.Material material = new LearningParams.Material();
                                    material.setUrl(m.getUrl());
                                    material.setTitle(m.getTitle());
                                    newMaterialList.add(material);
                                }
                            }

                            LearningParams classDataWithX = new LearningParams.LearningParamsBuilder()
                                    .setFileName(classDataWithDontUse.getFileName())
                                    .setCourseCode(classDataWithDontUse.getCourseCode())
                                    .setInstructor(classDataWithDontUse.getInstructor())
                                    .setTerm(classDataWithDontUse.getTerm())
                                    .setSection(classDataWithDontUse.getSection())
                                    .setSchoolYear(classDataWithDontUse.getSchoolYear())
                                    .setLectureNo(classDataWithDontUse.getLectureNo())
                                    .setCampus(classDataWithDontUse.getCampus())
                                    .setRoom(classDataWithDontUse.getRoom())
                                    .setSessionNo(classDataWithDontUse.getSessionNo())
                                    .setLectureTitle(classDataWithDontUse.getLectureTitle())
                                    .setSubject(classDataWithDontUse.getSubject())
                                    .setLocation(classDataWithDontUse.getLocation())
                                    .setGrade(classDataWithDontUse.getGrade())
                                    .setCategory(classDataWithDontUse.getCategory())
                                    .setMediaUrl(classDataWithDontUse.getMediaUrl())
                                    .setStreamUrl(classDataWithDontUse.getStreamUrl())
                                    .setLanguage(classDataWithDontUse.getLanguage())
                                    .setPrefix(classDataWithDontUse.getPrefix())
                                    .setMaterials(newMaterialList.size() > 0?newMaterialList:null)
                                    .setDepartment(classDataWithDontUse.getDepartment())
                                    .setUnit(classDataWithDontUse.getUnit())
                                    .setSubtitle(classDataWithDontUse.getSubtitle())
                                    .setIsPublic(classDataWithDontUse.getIsPublic())
                                    .build();
                            row.setLearningParams(classDataWithX);
                        }
                    } else {
                        row.setLearningParams(keyParams);
                    }

                    // A row is kept when it has no status, no program title and no params but has
                    // a material URL, or when its material status is the string true. With a
                    // course filter, cid must also equal courseId.
                    if (materialDownloadStatus == null && tProgramValue == null &&
                            classData == null && mat_url != null) {
                        result.add(row);
                    }
                    // Program titles are shown only in the all-courses view.
                    if(courseId != 0){
                        row.setShowProgramTitle(Boolean.FALSE);
                        if(courseId == cid && materialDownloadStatus != null && materialDownloadStatus.equals("true")){
                            result.add(row);
                        }
                    }else{
                        row.setShowProgramTitle(Boolean.TRUE);
                        row.setProgramTitle(tProgramValue);
                        if(materialDownloadStatus != null && materialDownloadStatus.equals("true")) {
                            result.add(row);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException sqle) {
            // A SQLException or JSONException ends the loop and returns the rows gathered so far.
            AppLog.error(sqle.getMessage(), sqle);
        } catch (JSONException je) {
            AppLog.error(je.getMessage(), je);
        } finally {
            cursor.close();
        }

        return result;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
        String keyword = cursor.getString(cursor.getColumnIndex("Name"));
        // Submitting the query triggers onQueryTextSubmit, which reloads the list for the picked
        // keyword.
        searchView.setQuery(keyword, true);
        return false;
    }

    private void loadSearchSuggestions() {
        // Rows get ids 0 to n minus 1 in the sorted order of the keyword set.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Name"});
        final String keyword = searchView.getQuery().toString();

        new Thread() {
            // Initialized on the thread that starts the search. The query runs on the new thread,
            // and the cursor swap is posted back to the UI thread.
            private Handler handler = new Handler();

            @Override
            public void run() {
                Set<String> strings = querySearchSuggestions(context, keyword, courseId, accountId);
                String[] values = strings.toArray(new String[strings.size()]);
                for (int i = 0; i < values.length; i++) {
                    cursor.addRow(new Object[]{Integer.valueOf(i), values[i]});
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestionAdapter.changeCursor(cursor);
                    }
                });
            }
        }.start();
    }

    public void clearSearch() {
        if (searchView != null) {
            // Empties the text without submitting, drops focus and hides the keyboard if the
            // activity is still alive.
            searchView.setQuery("",false);
            searchView.clearFocus();
            Activity activity = getActivity();
            if(CampusUtils.isActivityAlive(activity)){
                InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager == null) return;
                manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }
}
