/*
 * Shows the user's saved memos for one course as a paged list, lets the user delete a memo, and
 * opens a memo's lecture at the memo's position. Memos come from CommentSyncManager in pages of
 * 50. onResume, pull-to-refresh, the memo-update broadcast and onMemoUpdated load page 1, and the
 * scroll listener loads later pages. Every load ends in onMemosLoaded, which feeds the adapter and
 * the tab and toolbar listeners. Separately, onCreateView starts LoadFileRowsTask, which reads
 * downloaded-lecture rows from FileManagerProvider into fileRows; onEditRequested then uses those
 * rows to choose local playback over streaming.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.SavedMemoAdapter;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsOldVersion;
import com.dorvora.android.acmobileandroidzebra.item.LearningParamsVersion34;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.google.gson.Gson;

import app.async.AccountLoginTask;
import app.async.PrgDetailLoader;
import app.auth.LearningParamsKeyParser;
import app.course.api.CommentSyncManager;
import app.course.api.SimpleActionListener;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the refresh listener, the memo dialog listener, the alert dialog result listener and the
 * adapter's edit listener. Five of these callbacks have empty bodies: onMemoInserted,
 * onDraftChanged, onShown, onDismissed and onNegativeClick.
 */
public class MemoSavedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        MemoDialogFragment.MemoListener, AlertDialogFragment.OnDialogResultListener, SavedMemoAdapter.MemoEditListener {

    /**
     * Read from the arguments or from saved state. loadFileRows can overwrite both after a
     * background login when accountId is empty. Deletion does not use these fields; it takes the
     * values carried in the dialog params.
     */
    private String accountId;
    private String authToken;
    /**
     * Course whose memos are requested; it is passed to every fetchCourseComments call.
     */
    private int courseId = 0;

    private TextView emptyView;
    private RecyclerView memoList;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout optionLayout;
    private RelativeLayout headerLayout;
    private AppCompatButton downloadButton;
    private AppCompatButton materialsButton;
    private AppCompatButton draftCourseButton;
    private AppCompatButton memoCourseButton;
    private TextView memoTitleView;
    /**
     * Page number for the next scroll load. onMemosLoaded increments it after each non-empty
     * batch. After onRefresh resets it to 1 and page 1 returns items, the next scroll asks for
     * page 2.
     */
    private int page = 1;
    /**
     * True only while the last batch held exactly 50 items, the page size used in requestMemos.
     * While it is false the scroll listener stops asking for more pages.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is outstanding and cleared in onMemosLoaded, so the scroll listener does
     * not start a second request in the meantime.
     */
    private boolean loading = false;
    /**
     * True makes the adapter replace its list, and false makes it append. The empty view is shown
     * only for an empty result that arrives while this flag is true.
     */
    private boolean replaceList = true;
    /**
     * Guards showMoveErrorReport so that its dialog appears at most once for each fragment
     * instance; nothing in this class sets it back to false.
     */
    protected boolean reportShown = false;
    /**
     * Comes from FROM_ALL_DOWNLOAD_KEY. It controls the header and option bar, the initial
     * progress bar, and whether the memo count title is updated.
     */
    private boolean showOptionBar = false;
    private SavedMemoAdapter memoAdapter;
    /**
     * Holds only the most recent batch, because each load clears it before adding. The same list
     * instance is passed to setItems on every load.
     */
    private final ArrayList<LecCommentItem> memos = new ArrayList<>();
    private CommentSyncManager memoApi;
    private FileManagerFragment.ToolbarListener memoListCallback;
    /**
     * Receives tab indices 1 to 4 from the option buttons and receives tab state after each load.
     * It is null when the fragment was made with the no-argument constructor.
     */
    private FileManagerFragment.PageListener tabSwitcher;
    protected VideoSourceProtocol videoSourceProtocol;

    /**
     * Reloads page 1 with the refresh spinner visible. replaceList keeps whatever value the
     * previous request left, so that value decides between replacing and appending.
     */
    private final BroadcastReceiver memoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the memo-update action triggers a reload; the intent filter registered in
            // onResume matches the same action string.
            if (intent.getAction() != null && intent.getAction().equals(
                    "INTENT_FILTER_MEMO_UPDATE")) {
                swipeRefreshLayout.setRefreshing(true);
                requestMemos(1);
            }

        }
    };

    /**
     * Android recreates fragments through this constructor, and a fragment built this way has no
     * tabSwitcher.
     */
    public MemoSavedFragment() {
        super();
    }

    public MemoSavedFragment(FileManagerFragment.PageListener pageListener) {
        tabSwitcher = pageListener;
    }

    /**
     * Holds the running scan of local files so that a new onCreateView can cancel it before
     * starting another.
     */
    private LoadFileRowsTask loadTask = null;
    /**
     * Empty until LoadFileRowsTask delivers results. Until then onEditRequested finds no match and
     * falls back to streaming.
     */
    ArrayList<FileManagerRow> fileRows = new ArrayList();
    /**
     * Set in onAttach and used by the file scan, by the title updates and by the login path in
     * loadFileRows.
     */
    private Context context = null;
    /**
     * Shared by loadFileRows and its login callback, and closed in loadFileRows' finally block
     * after the rows are read.
     */
    Cursor cursor = null;

    /**
     * The four option buttons map to tab indices 1 (download), 2 (materials), 3 (draft course) and
     * 4 (memo course); the memo button is this tab.
     */
    private void onDownloadClick(View view) {
        tabSwitcher.onTabSelected(1);
    }

    private void onMaterialsClick(View view) {
        tabSwitcher.onTabSelected(2);
    }

    private void onDraftCourseClick(View view) {
        tabSwitcher.onTabSelected(3);
    }

    private void onMemoCourseClick(View view) {
        tabSwitcher.onTabSelected(4);
    }

    /**
     * The argument keys written here are the ones onCreate and onSaveInstanceState read. The page
     * listener goes to the constructor and is not stored in the bundle.
     */
    public static MemoSavedFragment newInstance(String accountId, String authToken, int courseId, boolean fromAllDownload, FileManagerFragment.PageListener pageListener) {
        final MemoSavedFragment fragment = new MemoSavedFragment(pageListener);
        final Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putInt("courseId", courseId);
        args.putBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY, fromAllDownload);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments. Both use the keys written by newInstance,
        // and onSaveInstanceState writes them again.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            courseId = savedInstanceState.getInt("courseId");
            showOptionBar = savedInstanceState.getBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY);
        } else {
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            courseId = getArguments().getInt("courseId");
            showOptionBar = getArguments().getBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY);
        }
        // Taking valueOf of HTTP's own name always yields HTTP.
        videoSourceProtocol = VideoSourceProtocol.valueOf(VideoSourceProtocol.HTTP.name());
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putInt("courseId", courseId);
        outState.putBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY, showOptionBar);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_memo_saved, container, false);
        emptyView = (TextView) view.findViewById(R.id.tv_empty);
        memoList = (RecyclerView) view.findViewById(R.id.memo_list);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        // Both stay hidden until onViewCreated and onMemosLoaded decide what to show.
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        swipeRefreshLayout.setOnRefreshListener(this);

        setupRecyclerView();

        // Get the scan local files
        if (CampusUtils.isContextValid(context)) {
            // context is set in onAttach, which runs before onCreateView, so the scan normally
            // starts here. Cancelling an earlier task stops its onPostExecute from running, so
            // only the newest scan fills fileRows.
            if (null != loadTask) {
                loadTask.cancel(true);
            }
            // The empty keyword makes loadFileRows run the query filtered only by account, not the
            // keyword search.
            loadTask = new LoadFileRowsTask(R.layout.fragment_filemanager_edit_row,
                    0, "");
            loadTask.execute();
        }

        memoTitleView = (TextView) view.findViewById(R.id.title_memo);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);
        // The count starts at 0 and is rewritten by onMemosLoaded when the option bar is shown.
        memoTitleView.setText(getString(R.string.memo)+ ": " + 0);

        optionLayout = (LinearLayout) view.findViewById(R.id.option_layout);
        if (showOptionBar) {
            headerLayout.setVisibility(View.VISIBLE);
            optionLayout.setVisibility(View.VISIBLE);
            downloadButton = (AppCompatButton) view.findViewById(R.id.btn_download);
            materialsButton = (AppCompatButton) view.findViewById(R.id.btn_materials);
            draftCourseButton = (AppCompatButton) view.findViewById(R.id.btn_draft_course);
            memoCourseButton = (AppCompatButton) view.findViewById(R.id.btn_memo_course);

            // The memo button is marked active and disabled because it stands for the tab already
            // on screen; the other three stay enabled so they can switch tabs.
            downloadButton.setActivated(false);
            materialsButton.setActivated(false);
            draftCourseButton.setActivated(false);
            memoCourseButton.setActivated(true);
            downloadButton.setEnabled(true);
            materialsButton.setEnabled(true);
            draftCourseButton.setEnabled(true);
            memoCourseButton.setEnabled(false);

            downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
            materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background));

            downloadButton.setOnClickListener(btn -> onDownloadClick(btn));
            materialsButton.setOnClickListener(btn -> onMaterialsClick(btn));
            draftCourseButton.setOnClickListener(btn -> onDraftCourseClick(btn));
            memoCourseButton.setOnClickListener(btn -> onMemoCourseClick(btn));

        } else {
            headerLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requestMemos depends on memoApi, which is created here. onResume, which makes the first
        // request, runs after this, so the order is kept.
        memoApi = new CommentSyncManager(accountId, authToken, getActivity());
        replaceList = true;
        // The centre spinner is used only without the option bar; onMemosLoaded hides it in every
        // case.
        if (!showOptionBar)
            progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    public void setMemoListCallback(final FileManagerFragment.ToolbarListener callback) {
        this.memoListCallback = callback;
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        // This fragment is passed both as the host and as the MemoEditListener, so edit taps come
        // back to onEditRequested.
        memoAdapter =
                new SavedMemoAdapter(this, accountId, authToken, this);

        memoList.setLayoutManager(layoutManager);
        memoList.setAdapter(memoAdapter);
        memoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx,
                                   final int dy) {
                // Loads only on downward scrolls, when no request is outstanding and the last
                // batch was full.
                if (dy > 0 && !loading && hasMore) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // The next page loads once at most two rows remain below the visible window.
                    // For example, with 50 items, 8 visible and the first visible at 40, the check
                    // is 42 <= 42, which is true.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 2)) {
                        // A scroll load appends, so replaceList is cleared before the request.
                        replaceList = false;
                        requestMemos(page);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with the unregister in onPause, and each pass reloads the first
        // page.
        final IntentFilter intentFilter = new IntentFilter("INTENT_FILTER_MEMO_UPDATE");
        // Registration here is undone in onPause, so broadcasts reach the fragment only while it
        // is resumed.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(memoUpdateReceiver, intentFilter);
        requestMemos(1);
    }

    @Override
    public void onRefresh() {
        // A user refresh starts again from page 1 and replaces the list.
        page = 1;
        emptyView.setVisibility(View.GONE);
        replaceList = true;
        requestMemos(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(memoUpdateReceiver);
    }

    @Override
    public void onMemoInserted(final LecCommentItem saved) {

    }

    @Override
    public void onDraftChanged(final String draft) {

    }

    /**
     * Reloads page 1 and replaces the list, then scrolls to the top where the reloaded items
     * begin.
     */
    @Override
    public void onMemoUpdated(final LecCommentItem saved) {
        page = 1;
        emptyView.setVisibility(View.GONE);
        replaceList = true;
        requestMemos(1);
        memoList.scrollToPosition(0);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onButtonClick(final int requestCode, final int whichButton, final Bundle params) {
        // Only request code 1, the delete confirmation, is handled. Other codes do nothing here,
        // including 400 from showMoveErrorReport.
        if (requestCode == 1) {
            FAUtil.logEvent(FAUtil.EventCategory.VideoPlayer,
                    FAUtil.EventAction.ACTION, "memo_saved_delete_memo");
            final LecCommentItem lecCommentItem =
                    (LecCommentItem) params.getSerializable("KEY_LEC_COMMENT_ITEM");
            if (lecCommentItem == null) {
                return;
            }
            // These credentials come from the dialog params, not the fragment fields, and they
            // feed a separate CommentSyncManager built only for this deletion.
            final String accountId = params.getString("accountId");
            final String authToken = params.getString("authToken");
            // The online state is checked once and handed to deleteComment with the item.
            final boolean connected =
                    NetworkStatus.isOnline(requireContext(), false);
            final CommentSyncManager memoApi =
                    new CommentSyncManager(accountId, authToken, requireContext());
            memoApi.deleteComment(lecCommentItem, connected, new SimpleActionListener() {
                @Override
                public void onError(final Exception e) {
                    // On failure the list is left unchanged; the user sees a toast and the error
                    // is logged.
                    CampusUtils.showToast(requireContext(),
                            R.string.memo_failed);
                    AppLog.errorTagged(MemoSavedFragment.class, e.getMessage());
                    FAUtil.logEvent(FAUtil.EventCategory.VideoPlayer,
                            FAUtil.EventAction.ACTION, "fail_delete_favorite_memo");
                }

                @Override
                public void onDone() {
                    // When isDetached() is true, the toast and the list removal are skipped. The delete
                    // itself has already succeeded.
                    if (!isDetached()) {
                        CampusUtils.showToast(requireActivity(), requireActivity().getString(
                                R.string.deleted));
                        // Removes the row from the adapter directly instead of reloading from the
                        // server.
                        memoAdapter.removeItem(lecCommentItem);
                    }
                }
            });
        }
    }

    @Override
    public void onNegativeClick(final int whichButton, final Bundle params) {

    }

    /**
     * Each request asks for 50 items of courseId at the given page. The parameter shadows the page
     * field, so callers choose between page 1 and the field.
     */
    private void requestMemos(final int page) {
        loading = true;
        memoApi.fetchCourseComments(page, 50, courseId, this::onMemosLoaded);
    }

    /**
     * items must be non-null, because isEmpty is called on it without a check, and the exception
     * argument is never read. The order is: clear loading and the spinner, advance page, fill
     * memos, update the tab and title, hand the list to the adapter, then set hasMore and notify
     * the toolbar.
     */
    private void onMemosLoaded(final ArrayList<LecCommentItem> items, final Exception e) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);

        // The progress bar is hidden either way. page advances only when the batch had items, so
        // an empty batch is requested again at the same page number.
        if (items.isEmpty()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            this.page++;
        }

        // An empty page 1 load shows the empty view. An empty appended page keeps it hidden, so
        // the rows already listed stay in view.
        emptyView.setVisibility(items.isEmpty() && replaceList ? View.VISIBLE : View.GONE);
        memos.clear();
        memos.addAll(items);

        if (tabSwitcher != null) {
            // The tab state depends on this batch's size. Two or more items send (false, false,
            // 3), and zero or one item send (true, true, 3).
            if (items.size() > 1) {
                tabSwitcher.setTabState(false, false, 3);
            } else tabSwitcher.setTabState(true, true, 3);

            if (showOptionBar) {
                // The title shows this batch's size, not the adapter total. For example, 12 items
                // give the memo label followed by ": 12".
                if (items.size() > 0) {
                    if (CampusUtils.isContextValid(context))
                        memoTitleView.setText(context.getString(R.string.memo) + ":" + " " + items.size());
                } else {
                    if (CampusUtils.isContextValid(context))
                        memoTitleView.setText(context.getString(R.string.memo) + ":" + " " + 0);
                }
            }
        }

        memoAdapter.setItems(memos, replaceList);

        // For example, a batch of 50 keeps paging open, and a batch of 37 closes it until the next
        // refresh.
        hasMore = items.size() == 50;
        if (memoListCallback != null) {
            // The toolbar may collapse only when this batch has more than 3 memos; onListRefreshed
            // follows every load.
            memoListCallback.setCollapsible(items.size() > 3 ? true : false);
            memoListCallback.onListRefreshed();
        }
    }

    @Override
    public void onEditRequested(final LecCommentItem item) {
        // The subtitle is second scaled by 1000 and passed as text; a second value of 5 gives
        // "5000". The same value is passed again when the local file path is used.
        LearningParams learningParams = new LearningParams.LearningParamsBuilder()
                .setFileName(item.getPrgPerId().toString())
                .setAccountId(accountId)
                .setAuthToken(authToken)
                .setSubtitle(String.valueOf(item.getSecond() * 1000))
                .setIsPublic(Boolean.TRUE)
                .build();
        // The full name built from the memo's prgPerId must contain a hyphen; with none, indexOf
        // returns -1 and substring throws.
        String studentIdFromMemo = learningParams.getFullName();
        boolean matched = false;
        FileManagerRow matchingFile = null;
        // The first matching row wins, so when several downloads match, the one earliest in the
        // provider's sort order is played.
        for (FileManagerRow row : fileRows) {
            // A row matches when it shares the text before the first hyphen and the text after the
            // last hyphen of the full name. For "A-B-C", a row named "A-x-C" matches and "A-x-D"
            // does not.
            if (row.getFileName().startsWith(studentIdFromMemo.substring(0, studentIdFromMemo.indexOf("-")))
                    && row.getFileName().endsWith(studentIdFromMemo.substring(studentIdFromMemo.lastIndexOf("-") + 1))) {
                matched = true;
                matchingFile = row;
                break;
            }
        }
        if (matched) {
            // The local parameters are parsed again from the matched row's file name with the
            // current token and the same millisecond subtitle.
            LearningParams params = LearningParamsKeyParser.parse(matchingFile.getFileName(), authToken, String.valueOf(item.getSecond() * 1000));
            playFromStorage(params, "");
        } else
            playFromStreaming(learningParams, "");
    }

    public void playFromStreaming(LearningParams params, String lectureName) {
        // Without a network connection this returns without a message. getActivity() must be a
        // LectureDownloadActivity.
        if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) getActivity())) {
            return;
        }
        // The activity is required to exist because its fragment manager hosts the loading dialog.
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        AirCampusLoadingDialogFragment progressDialog = FragmentNavigator.showMessageDialog(activity.getSupportFragmentManager(), R.string.loading, "streaming");
        // The loader receives the HTTP protocol and the option-bar flag, and its callback goes to
        // showPreparationError.
        new PrgDetailLoader(getActivity(), lectureName, progressDialog, VideoSourceProtocol.HTTP, (PrgDetail item) -> showPreparationError(item), showOptionBar).execute(params);
    }

    private void showPreparationError(PrgDetail item) {
        if (CampusUtils.isActivityAlive(getActivity())) {
            final String errorMsg = getActivity().getString(R.string.movie_preparation_is_not_available);
        }
    }

    /**
     * Returns without action when there is no activity or it is finishing, because the loading
     * dialog needs a live fragment manager.
     */
    public void playFromStorage(LearningParams params, String lectureName) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        AirCampusLoadingDialogFragment progressDialog = FragmentNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), R.string.loading, "storage");
        // The loader reads from STORAGE. Its onDetailLoaded callback offers the move-error report
        // for the same parameters, as long as the activity is still alive.
        new PrgDetailLoader(getActivity(), lectureName, progressDialog, VideoSourceProtocol.STORAGE, new PrgDetailLoader.DetailCallback() {

            @Override
            public void onDetailLoaded(PrgDetail item) {
                if (CampusUtils.isActivityAlive(getActivity())) {
                    // The activity captured at the start of the method supplies the strings, and
                    // isActivityAlive is checked on a fresh getActivity().
                    String errorMsg = activity.getString(R.string.movie_preparation_is_not_available);
                    showMoveErrorReport(
                            errorMsg,
                            activity.getString(R.string.move_error_report_when_streaming_error),
                            params,
                            ""
                    );
                }
            }
        }).execute(params);
    }

    public void showMoveErrorReport(
            final String title,
            final String content,
            final LearningParams player,
            final String lectureName) {
        // Once a report has been shown, later calls on this instance return at once.
        if (reportShown) {
            return;
        }
        reportShown = true;
        final Bundle parameters = new Bundle();
        // The parameters and lecture name travel in the dialog params under "LearningParams" and
        // "lectureName", keyed to request code 400.
        parameters.putSerializable("LearningParams", player);
        parameters.putString("lectureName", lectureName);
        new AlertDialogFragment.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setRequestCode(400)
                .setParams(parameters)
                .setPositiveLabelRes(R.string.move_error_report)
                .setNegativeLabelRes(R.string.cancel)
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Runs loadFileRows off the main thread and copies the result into fileRows on the main
     * thread. Because it is an inner class, it reads the fragment's context and account fields
     * directly.
     */
    private class LoadFileRowsTask extends AsyncTask<Void, Void, ArrayList<FileManagerRow>> {
        private int layoutId;
        private int mode;
        private String keyword;
        private AirCampusLoadingDialogFragment progressDialog = null;

        /**
         * Set in doInBackground when either VideoFileDao status map has an entry.
         */
        private Boolean hasOfflineFiles = false;

        private LoadFileRowsTask(int layoutId,
                                 int mode, String keyword) {
            super();
            this.layoutId = layoutId;
            this.mode = mode;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<FileManagerRow> doInBackground(
                Void... params) {
            // To check if there are any files stored offline
            Map<String, VideoFileStatus> loadingFiles = VideoFileDao.getLoadingStatusMap(context);
            Map<String, VideoFileStatus> entryFiles = VideoFileDao.getEntryStatusMap(context);
            if (loadingFiles.size() > 0 || entryFiles.size() > 0) {
                hasOfflineFiles = true;
            }

            return loadFileRows(context, keyword);
        }

        @Override
        protected void onPostExecute(ArrayList<FileManagerRow> results) {
            // fileRows is replaced rather than merged, so it always reflects the latest completed
            // scan.
            fileRows.clear();
            fileRows.addAll(results);
        }
    }

    /**
     * Builds one row for each provider record that has learning-parameter JSON, loads its program
     * detail, and has a download status other than -1. It returns an empty list when no cursor was
     * obtained, and whatever rows it collected if reading fails midway.
     */
    private ArrayList<FileManagerRow> loadFileRows(Context context, String searchString) {
        final ArrayList<FileManagerRow> results = new ArrayList<>();

        // A keyword adds a LIKE filter on the video keyword. For example, "math" becomes "%math%",
        // so any record containing it matches for the account.
        if (StringUtil.isNotEmpty(searchString)) {
            String[] filterColumns = {"video_key",
                    "cid", "learning_param", "mat_url",
                    "video_download_status", "material_download_status", "title_program"};
            String[] param = {accountId, "%" + searchString + "%"};
            // Rows are sorted by account, course, program, session, lecture number and status, so
            // results come back in that order.
            final String orderBy =
                    "aid" + ",cid" + ",pid" + ",pid" + ",sid" + ",lecNO" + "," + "lec_status";
            cursor = context.getContentResolver().query(
                    FileManagerProvider.VIDEO_KEY_URI, filterColumns, "aid=?  AND "
                            + "video_keyword" + " like ?",
                    param, orderBy);
        } else {
            final String[] selectColumns = {"video_key",
                    "cid", "learning_param", "mat_url",
                    "video_download_status", "material_download_status", "title_program"};

            final String[] param = {accountId};
            // With a known account the provider is queried straight away; without one, the login
            // path below is taken.
            if (accountId != null && !accountId.equals("")) {
                final String orderBy =
                        "aid" + ",cid" + ",pid" + ",pid" + ",sid" + ",lecNO" + "," + "lec_status";
                cursor = context.getContentResolver().query(FileManagerProvider.VIDEO_KEY_URI,
                        selectColumns, "aid=? ", param, orderBy);
            } else if (CampusUtils.isContextValid(this.context)) {
                // AccountLoginTask runs asynchronously, so this method does not wait. Its listener
                // stores the returned account and token in the fields and queries the provider
                // itself, or redirects to login when no usable account comes back.
                AccountLoginTask.LoginResultListener loginResultListener = new AccountLoginTask.LoginResultListener() {
                    @Override
                    public void onLoginSuccess(NamedLink acct) {
                        if (acct != null) {
                            accountId = acct.getName();
                            authToken = acct.getAuthToken();
                            if (accountId != null && !accountId.equals("")) {
                                // The selection array is final for the inner class, so its element
                                // is overwritten instead of replacing the array.
                                param[0] = accountId;
                                final String orderBy =
                                        "aid" + ",cid" + ",pid" + ",pid" + ",sid" + ",lecNO" + "," + "lec_status";
                                cursor = context.getContentResolver().query(FileManagerProvider.VIDEO_KEY_URI,
                                        selectColumns, "aid=? ", param, orderBy);
                            }else
                                AccountLoginTask.redirectToLogin((Activity) MemoSavedFragment.this.context, null);
                        } else
                            AccountLoginTask.redirectToLogin((Activity) MemoSavedFragment.this.context, null);
                    }

                    @Override
                    public void onLoginFailure(Exception exception) {
                        AccountLoginTask.handleError((Activity) MemoSavedFragment.this.context, exception);
                    }

                    @Override
                    public void onInvalidAccount(NamedLink acct, Exception e) {
                        AccountLoginTask.handleError((Activity) MemoSavedFragment.this.context, e);
                    }
                };
                AccountLoginTask task = new AccountLoginTask(this.context,
                        loginResultListener);
                task.execute();
            }
        }

        // No query ran, for example because the account was empty and the login is still pending,
        // so the list is empty.
        if (cursor == null) {
            return results;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor
                            .getColumnIndex("video_key"));

                    final int BeforeDecrycCourseId = cursor.getInt(cursor
                            .getColumnIndex("cid"));
                    final String materialUrl = cursor.getString(cursor
                            .getColumnIndex("mat_url"));
                    final int videoDownLoadStatus = cursor.getInt(cursor.getColumnIndex("video_download_status"));
                    final String downloadType = cursor.getString(cursor
                            .getColumnIndex("material_download_status"));
                    final String json = cursor.getString(cursor
                            .getColumnIndex("learning_param"));
                    Object learningParams;
                    // Records with null or empty JSON are logged and skipped without a row.
                    if (json != null && !json.equals("")) {
                        final JSONObject jsonObject = new JSONObject(json);
                        // The JSON shape picks the class. {"y":"s","D":true} parses as
                        // LearningParamsVersion34, {"y":"s"} as LearningParams, and {"y":5} or
                        // JSON with no "y" as LearningParamsOldVersion.
                        if (jsonObject.has("y")) {
                            if (jsonObject.get("y") instanceof String) {
                                if (jsonObject.has("D") && jsonObject.get("D") instanceof Boolean) {
                                    learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsVersion34.class);
                                } else {
                                    learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParams.class);
                                }
                            } else {
                                learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class);
                            }
                        } else {
                            learningParams = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("learning_param")), LearningParamsOldVersion.class);
                        }
                        String lecName = cursor.getString(cursor
                                .getColumnIndex("title_program"));
                        // The stored key is decrypted before use, and the decrypted key serves as
                        // the row's file name and as the source of its folder path.
                        key = VideoFileDao.decryptKey(key);
                        final String folderPath = LearningParamsKeyParser.parse(key).getVideoFileName();
                        PrgDetail detail;
                        // The multi-catch must come before IOException because
                        // StreamCorruptedException is a subclass of it. In this do-while, continue
                        // skips the row and goes on to moveToNext.
                        try {
                            detail = PrgDetail.loadDetail(key, context);
                        } catch (StreamCorruptedException | ClassNotFoundException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                            continue;
                        } catch (IOException e) {
                            // Any other I/O failure loading the detail removes the provider record
                            // for this key before skipping the row.
                            VideoFileDao.deleteByKey(context, key);
                            AppLog.errorThrowable(e.getMessage(), e);
                            continue;
                        }
                        FileManagerRow row = new FileManagerRow();
                        row.setPrgDetail(detail);
                        row.setFolderPath(folderPath);
                        row.setFileName(key);
                        // The material URL is stored through setLastModified, and the program
                        // title goes in through setThumbnailUrl further down.
                        row.setLastModified(materialUrl);
                        if (downloadType != null)
                            row.setType(downloadType);
                        if (learningParams != null) {
                            if (learningParams instanceof LearningParams) {
                                row.setLearningParams((LearningParams) learningParams);
                            } else {
                                // Older JSON shapes are converted field by field into a
                                // LearningParams, so every row carries the same type.
                                if (learningParams instanceof LearningParamsOldVersion) {

                                    final LearningParamsOldVersion learningParamsOldVersion = (LearningParamsOldVersion) learningParams;
                                    List<LearningParams.Material> mMaterials = new ArrayList<>();
                                    LearningParams.Material mMaterial;
                                    if (((LearningParamsOldVersion) learningParams).getMaterials() != null)
                                        for (LearningParamsOldVersion.Material m : learningParamsOldVersion.getMaterials()) {
                                            mMaterial = new LearningParams.Material();
                                            mMaterial.setUrl(m.getUrl());
                                            mMaterial.setTitle(m.getTitle());
                                            mMaterials.add(mMaterial);
                                        }
                                    // Room is passed to setAuthToken and prefix to setAccountId.
                                    // An empty materials list becomes null instead of an empty
                                    // list.
                                    LearningParams.LearningParamsBuilder mLearningParamsBuilder
                                            = new LearningParams.LearningParamsBuilder()
                                            .setFileName(learningParamsOldVersion.getFileName())
                                            .setCourseCode(learningParamsOldVersion.getCourseCode())
                                            .setInstructor(learningParamsOldVersion.getInstructor())
                                            .setTerm(learningParamsOldVersion.getTerm())
                                            .setSection(learningParamsOldVersion.getSection())
                                            .setSchoolYear(learningParamsOldVersion.getSchoolYear())
                                            .setLectureNo(learningParamsOldVersion.getLectureNo())
                                            .setCampus(learningParamsOldVersion.getCampus())
                                            .setAuthToken(learningParamsOldVersion.getRoom())
                                            .setSessionNo(learningParamsOldVersion.getSessionNo())
                                            .setLectureTitle(learningParamsOldVersion.getLectureTitle())
                                            .setSubject(learningParamsOldVersion.getSubject())
                                            .setLocation(learningParamsOldVersion.getLocation())
                                            .setGrade(learningParamsOldVersion.getGrade())
                                            .setCategory(learningParamsOldVersion.getCategory())
                                            .setMediaUrl(learningParamsOldVersion.getMediaUrl())
                                            .setStreamUrl(learningParamsOldVersion.getStreamUrl())
                                            .setLanguage(learningParamsOldVersion.getLanguage())
                                            .setAccountId(learningParamsOldVersion.getPrefix()).setMaterials(mMaterials != null && mMaterials.size() > 0 ? mMaterials : null)
                                            .setDepartment(learningParamsOldVersion.getDepartment())
                                            .setUnit(learningParamsOldVersion.getUnit())
                                            .setSubtitle(learningParamsOldVersion.getSubtitle())
                                            .setIsPublic(learningParamsOldVersion.getIsPublic());
                                    row.setLearningParams(mLearningParamsBuilder.build());
                                } else {
                                    // Any parsed object that is neither LearningParams nor
                                    // LearningParamsOldVersion is cast to LearningParamsVersion34
                                    // here. The same field mapping is used as for the old version.
                                    final LearningParamsVersion34 learningParamsVersion34 = (LearningParamsVersion34) learningParams;
                                    List<LearningParams.Material> mMaterials = new ArrayList<>();
                                    LearningParams.Material mMaterial;
                                    if (((LearningParamsVersion34) learningParams).getMaterials() != null)
                                        for (LearningParamsVersion34.Material m : learningParamsVersion34.getMaterials()) {
                                            mMaterial = new LearningParams.Material();
                                            mMaterial.setUrl(m.getUrl());
                                            mMaterial.setTitle(m.getTitle());
                                            mMaterials.add(mMaterial);
                                        }
                                    LearningParams.LearningParamsBuilder mLearningParamsBuilder
                                            = new LearningParams.LearningParamsBuilder()
                                            .setFileName(learningParamsVersion34.getFileName())
                                            .setCourseCode(learningParamsVersion34.getCourseCode())
                                            .setInstructor(learningParamsVersion34.getInstructor())
                                            .setTerm(learningParamsVersion34.getTerm())
                                            .setSection(learningParamsVersion34.getSection())
                                            .setSchoolYear(learningParamsVersion34.getSchoolYear())
                                            .setLectureNo(learningParamsVersion34.getLectureNo())
                                            .setCampus(learningParamsVersion34.getCampus())
                                            .setAuthToken(learningParamsVersion34.getRoom())
                                            .setSessionNo(learningParamsVersion34.getSessionNo())
                                            .setLectureTitle(learningParamsVersion34.getLectureTitle())
                                            .setSubject(learningParamsVersion34.getSubject())
                                            .setLocation(learningParamsVersion34.getLocation())
                                            .setGrade(learningParamsVersion34.getGrade())
                                            .setCategory(learningParamsVersion34.getCategory())
                                            .setMediaUrl(learningParamsVersion34.getMediaUrl())
                                            .setStreamUrl(learningParamsVersion34.getStreamUrl())
                                            .setLanguage(learningParamsVersion34.getLanguage())
                                            .setAccountId(learningParamsVersion34.getPrefix())
                                            .setMaterials(mMaterials != null && mMaterials.size() > 0 ? mMaterials : null)
                                            .setDepartment(learningParamsVersion34.getDepartment())
                                            .setUnit(learningParamsVersion34.getUnit())
                                            .setSubtitle(learningParamsVersion34.getSubtitle())
                                            .setIsPublic(learningParamsVersion34.getIsPublic());
                                    row.setLearningParams(mLearningParamsBuilder.build());
                                }
                            }
                        } else {
                            // When Gson yields null, the row is still built, just without learning
                            // parameters.
                            AppLog.errorTagged(MemoSavedFragment.class, "Cannot parse json to object, learningParams return null");
                        }
                        // Every row starts selected.
                        row.setSelected(true);
                        row.setThumbnailUrl(lecName);
                        // A download status of -1 keeps the record out of the results, even though
                        // its row was already built.
                        if (videoDownLoadStatus != -1) {
                            results.add(row);
                        }
                    } else
                        AppLog.errorTagged(MemoSavedFragment.class, "No json is saved in Database, learningParamJson return null or empty");

                } while (cursor.moveToNext());
            }
        } catch (SQLException | JSONException ex) {
            // An SQL or JSON error ends the whole loop, and the rows added before it are still
            // returned.
            AppLog.errorThrowable(ex.getMessage(), ex);
        } finally {
            // The cursor is closed however the loop ends.
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;

    }
}
