/*
 * Drives the home screen of one course: a header with the course image, dates and progress rings,
 * a module list filtered between open and all items, a saved tab that hosts download and deadline
 * views, discussion search, and a set of lecture actions. onCreate reads the course and
 * credentials from saved state or from the newInstance arguments. onCreateView binds views, tab
 * listeners and LiveData observers, and setupContent fills the module list and asks
 * CourseViewModel for the course setting and results, which come back through applyCourseSetting
 * and onCourseResponse. Lecture actions from the adapters turn a LearningItem into LearningParams
 * with buildLearningParams, then start an activity, run a download or open an AlertDialogFragment
 * whose request code onButtonClick dispatches. Shared flags such as markRequested, currentFilter
 * and filterChanged, and the activated state of the tab views, decide which loaders show, which
 * filter a refresh reapplies and when pull-to-refresh is enabled.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.adapter.SearchResultAdapter;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseAnnouncementActivity;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.EnqueteActivity;
import com.dorvora.android.acmobileandroidzebra.activity.FileManagerActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LectureDownloadActivity;
import com.dorvora.android.acmobileandroidzebra.activity.ListForumActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.SupportActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.LearningItemAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.NoticeAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.enumtype.ExecLoActionConstants;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.model.forum.CourseSetting;
import com.dorvora.android.acmobileandroidzebra.util.AppInstallUtils;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.util.WrapCustomLinearLayout;
import com.dorvora.android.acmobileandroidzebra.view.FixedAspectFrameLayout;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;

import app.async.CommentPostTask2;
import task.CompletionTask;
import app.async.PhotoLoadTask;
import app.async.PrgDetailLoader;
import app.async.StatusPollTask;

import app.course.BooleanStateViewModel;
import app.course.CourseViewModel;
import app.course.NoticeViewModel;
import app.course.ReactionViewModel;

import learning.LearningObjLoader;
import app.auth.PrgDetailFetcher;

import app.locale.LocaleStrings;

import app.parser.LearningParamsBuilder;
import app.parser.LearningParamsFactory;

import api.model.AccountSummary;
import api.model.CourseItem2;

import api.model2.CourseModule;
import api.model2.LabelFlag;

import app.net.DialogPrefs;

import app.state.SessionHolder;

import app.course.api.CourseProgressRequester;
import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

import app.course.list.CourseDetail;
import app.course.list.CourseOverview;
import app.async.InfoCheckTask;

import androidx.collection.LruCache;

import mark.MarkResult;

import request.ForumMarkRequest;

import search.SearchItem;
import search.SearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Implements callback interfaces for its adapters, child fragments, dialogs and repositories, so
 * most public methods are entry points called from those objects rather than from the host.
 * Several handlers cast requireActivity() straight to CourseSelectionActivity, so they require
 * that host. Others first check for NavigationActivity or LectureDownloadActivity and do nothing
 * on another host.
 */
public class HomeFragment extends BaseLearningFragment implements CourseProgressRequester.CourseProgressCallback, CourseItemFilterListener,
        LectureListAdapter2.LectureActionListener, AlertDialogFragment.OnDialogResultListener, VideoMaterialRepository.VideoCallback,
        SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener, AbsListView.OnScrollListener,
        LectureTopFragment.LectureListener, NoticeAdapter2.OnNoticeClickListener, DiscussionListFragment.DiscussionSelectListener, DismissListener,
        CourseListAdapter.CourseActionListener, DownloadAllFragment.DownloadAllListener {
    /**
     * Given through the constructor, not the Bundle. onShown runs at the end of onResume and onBack is
     * forwarded from onBack(). When no callback is set, onBack falls back to reloadCourses on a
     * CourseSelectionActivity host.
     */
    public interface HomeCallback {
        void onShown();

        void onBack();
    }

    /**
     * Which of the four home tabs is active. It is stored by name in the arguments and in saved
     * state, and parsed back with valueOf in onCreate. DEAD_LINE is the value set for the saved
     * tab by showDeadlineTab.
     */
    public enum SelectedButton {
        NOTICE,
        LEARNING,
        DISCUSSION,
        DEAD_LINE
    }

    /**
     * Created once, when the class is initialized, with the no-argument constructor, so it is
     * bound to the looper of the thread that first loads the class. loadAvatar posts its bitmap
     * through it, and prepareDownload hands it on to the download task.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Static, so every HomeFragment instance observes the same value. Each instance registers in
     * onCreateView with itself as lifecycle owner, so one post reaches every instance that is started.
     */
    public static MutableLiveData<Boolean> homeStateLiveData = new MutableLiveData<>();
    /**
     * The same object as homeStateLiveData, not a copy, so a value posted through either name
     * reaches the same observers, handleHomeState among them.
     */
    public static MutableLiveData<Boolean> tabVisible = homeStateLiveData;

    private String courseImageUrl;
    private int roleType;
    private TextView certificateView;
    private TextView noSearchView;
    private TextView courseNameView;
    private LinearLayoutManager searchLayoutManager;
    private TextView userProgressView;
    private ArrayList<NoticeItem> noticeItems;
    private SearchResultAdapter searchAdapter;
    private TextView lectureTabText;
    private NoticeAdapter2 noticeAdapter;
    private NoticeViewModel noticeViewModel;
    private TextView discussionTabText;
    private View loadingNotice;
    private ReactionViewModel reactionViewModel;
    private ConstraintLayout discussionTabLayout;
    private HomeFragment selfRef;
    private BooleanStateViewModel booleanStateViewModel;
    private TextView savedTabText;
    /**
     * Notice ids clicked during this fragment's life, in click order. onNoticeClick appends one
     * per click, duplicates included, and hands the whole list to each InfoCheckTask.
     */
    private List<Integer> selectedIds;
    private TextView noticeTabText;
    private View noNoticeLayout;
    private ConstraintLayout noticeTabLayout;
    private View progressLayout;
    private FrameLayout lectureContent;
    private LinearLayout progressTextLayout;
    private LinearLayout loadingDiscussion;
    private FrameLayout discussionContent;
    private TextView progressText;
    private RecyclerView searchRecyclerView;
    private FrameLayout downloadContent;
    private TextView messageText;
    private FrameLayout noticeContent;
    private ImageView progressFlagIcon;
    /**
     * Raw list borrowed from the host in onCreateView. Only its AccountSummary entries are read,
     * and only to replace courseName.
     */
    private ArrayList courseList;
    private ImageView discussionIcon;
    private LectureListAdapter2 lectureAdapter;
    private ProgressBar progressBarOne;
    private LearningItemAdapter deadlineAdapter;
    private ProgressBar progressBarTwo;
    /**
     * Only carried through state: onCreate reads it with getInt, which gives 0 when the key is
     * absent, and onSaveInstanceState unboxes it to write it back.
     */
    private Integer filterValue;
    private ArrayList learningItems;
    private ProgressBar progressBarThree;
    private CourseViewModel courseViewModel;
    private ArrayList extraItems;
    private ProgressBar lectureProgressBar;
    private ErrorDialogFragment errorDialog;
    private MesuredListView learningListView;
    private ImageView lectureIcon;
    private ConstraintLayout openCourseTab;
    private MesuredListView deadlineListView;
    private LinearLayoutCompat progressInfoLayout;
    private ConstraintLayout allCourseTab;
    private LinearLayout noLectureLayout;
    private View activeNotice;
    private View openCourseIndicator;
    private LinearLayout noDiscussionLayout;
    private View activeLecture;
    private View allCourseIndicator;
    private LinearLayout noDeadlineLayout;
    private View activeDiscussion;
    private CourseListAdapter courseListAdapter;
    private ImageView backgroundImage;
    private View activeSaved;
    private CircleImageView userPhoto;
    private FrameLayout homeFrame;
    private LinearLayout loadingLayout;
    private FrameLayout markButtonFrame;
    private LinearLayout courseListLayout;
    private FrameLayout forumButtonFrame;
    private RecyclerView courseListView;
    private View unreadDiscussionMark;
    private View viewMoreButton;
    private View unreadNoticeMark;
    /**
     * Loading dialog of the latest streaming, storage or material request. onError and
     * onLoaded(MaterialFile) dismiss and clear it, and the download paths dismiss it when the
     * detail is missing or carries error code "400".
     */
    private AirCampusLoadingDialogFragment progressDialog;
    /**
     * Never null after onCreate, because it is parsed from a key that newInstance always writes.
     * updateTabVisibility switches on it and onSaveInstanceState calls name() on it.
     */
    private SelectedButton selectedButton;
    private LoadingDialogFragment loadingDialog;
    private FixedAspectFrameLayout courseBackView;
    /**
     * The latest mark popup from showMarkPopup. Every popup action dismisses it first if it is
     * still showing.
     */
    private PopupWindow popupWindow;
    private AppBarLayout appBar;
    private String programName;
    FileDownloader fileDownloader;
    private LinearLayout searchDiscussionLayout;
    private EditText searchEditText;
    private View rootView;
    private TextView cancelSearchText;
    private String accountId;
    private ImageView clearSearchIcon;
    private int org;
    private View loadingMainLayout;
    private String authToken;
    private AppCompatImageButton backButton;
    private TextView titleView;
    private int courseId;
    private int complId;
    private String courseName;
    private int fid;
    private String courseLabel;
    private RecyclerView noticeListView;
    private CourseDetail courseDetail;
    private int courseOrder;
    private NestedScrollView nestedScrollView;
    private Boolean isTermDisplay;
    private SwipeRefreshLayout noticeRefreshLayout;
    private String startDate;
    private WrapCustomLinearLayout noticeLayoutManager;
    private String endDate;
    private DiscussionListFragment discussionListFragment;
    private int version;
    /**
     * Updated only after a successful favorite save, where it picks the saved or deleted toast.
     */
    private Boolean favoriteState = Boolean.FALSE;
    /**
     * Set by a mark-as-read or mark-as-unread request and cleared only in onCourseResponse. While
     * it is set, showLoadingLayout keeps the full loader hidden, and the label and error handlers
     * pass true to setLoadingState, which then only hides loaders.
     */
    private boolean markRequested = false;
    /**
     * Name of the last community mode from applyCourseSetting, empty until one arrives.
     * openForumList passes it to ListForumActivity.
     */
    private String communityMode = "";
    /**
     * Mirrors the search box through the TextWatcher. onSearchAction searches only when it is not
     * empty.
     */
    private String searchKeywordValue = "";
    /**
     * Cancelled in onDestroy. A cancelled java.util.Timer can never schedule again, and any later
     * schedule call throws IllegalStateException. Polling is therefore only possible until onDestroy has
     * run.
     */
    private final Timer refreshTimer = new Timer();
    /**
     * Shared by the lecture adapter and the header photo loader, so both draw from the same memory
     * cache.
     */
    public LruCache<String, Bitmap> imageCache = BitmapCache.createMemoryCache();
    private final int pageSize = 20;
    /**
     * Set back to 1, with the other notice paging fields, when onRefresh runs on the notice tab.
     */
    private int noticePage = 1;
    /**
     * Which child of the saved tab onRefresh reloads, set through setTabIndex. It starts at 1,
     * which falls into the file manager case.
     */
    private int tabIndex = 1;
    private final boolean swipeEnabled = true;
    private final boolean compactLayout = false;
    private final boolean downloadAllFlag = false;
    private Boolean favoriteFlag = Boolean.FALSE;
    /**
     * appBarExpanded and atTop together gate pull-to-refresh. onOffsetChanged enables it only when
     * both hold and a course tab is active.
     */
    private boolean appBarExpanded = true;
    private boolean scrolled = false;
    /**
     * Starts false, so onOffsetChanged keeps refresh off until onScrollChanged first reports a
     * scroll position of 0.
     */
    private boolean atTop = false;
    private final boolean downloadAll = false;
    private boolean lectureFlag = false;
    private boolean discussionFlag = false;
    private boolean noticeFlag = false;
    /**
     * Both filters are given to a child fragment when it is created and are updated by
     * setLectureFilter and setCourseFilter, so the next child that is built starts with the last
     * chosen filter.
     */
    private CourseItemFilter lectureFilter = CourseItemFilter.OPEN;
    private CourseItemFilter courseFilter = CourseItemFilter.OPEN;
    /**
     * Makes onCreateView start on the discussion tab and is passed on to the children.
     * openDiscussion clears it after its first commit, so only the first opened list is flagged as
     * opened from mail.
     */
    private boolean openedFromLink = false;
    private boolean notiDownload = false;
    /**
     * Raised by onAnnouncementClick and consumed by the next onResume.
     */
    private boolean returnFromAnnouncement = false;
    /**
     * The lecture and discussion children are created on first use and afterwards only hidden and
     * shown. allDownloadFragment is replaced by showDownloadFragment on every call.
     * currentFragment is the child shown last, and it is what the reuse paths hide.
     */
    private Fragment lectureTopFragment = null;
    private Fragment discussionTopFragment = null;
    private Fragment allDownloadFragment = null;
    private Fragment currentFragment = null;
    private int tabOffset = 0;
    /**
     * The same list object that SearchResultAdapter holds, so showSearchResults refills it in
     * place and notifies instead of swapping the list.
     */
    private final ArrayList<SearchItem> mSearchResults = new ArrayList<>();
    private boolean noticeLoaded = false;
    private boolean noticeFinished = false;
    private boolean loadingVisible = false;
    /**
     * Unread counts from the arguments, saved state or the latest course response. A count above 0
     * lets markFirstFavorite flag the first module.
     */
    private int lpInfoUnread = 0;
    private int msgUnread = 0;
    private boolean isClosedCourse = false;
    /**
     * The list that CourseListAdapter displays. setupContent refills it in place, so the adapter
     * sees the new items after notifyDataSetChanged in onCourseResponse.
     */
    private final ArrayList<CourseModule> favoriteItems = new ArrayList<>();
    /**
     * The filter that refreshes reapply through applyFilter. It is set by the course tabs and
     * reset in onResume, to ALL for a closed course and to OPEN otherwise.
     */
    private CourseItemFilter currentFilter = CourseItemFilter.OPEN;
    /**
     * Set when a course tab is chosen. The next setLoadingState(false) expands the app bar once
     * and clears it.
     */
    private boolean filterChanged = false;
    private boolean firstLoading = true;
    private HomeCallback homeCallback;

    /**
     * The framework uses this constructor when it recreates the fragment from saved state. After
     * such a recreation homeCallback is null, so handleHomeState does nothing and onBack takes its
     * fallback.
     */
    public HomeFragment() {}

    public HomeFragment(HomeCallback callback) {
        this.homeCallback = callback;
    }

    /**
     * Flags only the first module, and only while the course has unread lp info. Called from
     * onCreateView, where an empty list makes it do nothing, and again after each course response.
     */
    private void markFirstFavorite() {
        if (lpInfoUnread > 0 && !favoriteItems.isEmpty()) {
            favoriteItems.get(0).setFavorite(Boolean.TRUE);
        }
    }

    /**
     * isRegister picks the register or delete wording and is passed to onFavoriteConfirmed as the
     * new favorite value. The builder has only a positive button; onFavoriteToggled adds the
     * cancel button before creating it. For example, turning the switch on for forum 12 gives the
     * register dialog and, on OK, updateFavoriteNotification(12, true).
     */
    private AlertDialog.Builder buildFavoriteDialog(boolean isRegister, int forumId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(!isRegister ? R.string.deleteFavoriteForum : R.string.registerFavoriteForum);
        dialog.setMessage(!isRegister ? R.string.deleteFavoriteForumComment : R.string.registerFavoriteForumComment);
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.ok_button, (dialog1, which) -> onFavoriteConfirmed(forumId, isRegister, dialog1, which));
        return dialog;
    }

    /**
     * Copies only the module fields that are not null, so a missing field leaves the item's
     * default. Position is always 1. onLectureClick uses it for courses whose version is not 2.
     */
    private static CourseItemLec toCourseItemLec(CourseModule m) {
        CourseItemLec l = new CourseItemLec();
        if (m.getTitle() != null) l.setPath(m.getTitle());
        if (m.getItemId() != null) l.setId(m.getItemId());
        if (m.getPid() != null) l.setReference(m.getPid());
        if (m.getSid() != null) l.setPeriod(m.getSid());
        if (m.getStartAt() != null) l.setNote(m.getStartAt());
        if (m.getEndAt() != null) l.setTag(m.getEndAt());
        l.setPosition(1);
        return l;
    }

    /**
     * Takes course id, completion id, version and credentials from the fields set in onCreate, so
     * it must not run before onCreate.
     */
    private LearningParams toLearningParams(LearningItem item) {
        return buildLearningParams(item, courseId, complId, version, accountId, authToken);
    }

    /**
     * Version 2 goes to LearningParamsFactory with the item's duration turned into a string, so a
     * duration of 300 becomes "300". Any other version goes to LearningParamsBuilder with the
     * program and session ids. Being static and public, it needs none of the fragment's state.
     */
    public static LearningParams buildLearningParams(LearningItem learningItem, int courseCode, int cmplid, int version,
                                                     String userId, String authToken) {
        LearningParams params;
        if (version == 2) {
            params = LearningParamsFactory.buildParams(courseCode, cmplid, "" + learningItem.getDuration(), userId, authToken, learningItem);
        } else {
            String programId = learningItem.getProgramId();
            params = LearningParamsBuilder.buildParams(courseCode, cmplid, programId, learningItem.getSessionId(), userId, authToken, learningItem);
        }
        return params;
    }

    /**
     * Version 2 counterpart of toCourseItemLec. It reads the Tx title and program name, copies
     * only fields that are not null, and always sets kind 2.
     */
    private static TxCourseItemLec toTxCourseItemLec(CourseModule m) {
        TxCourseItemLec l = new TxCourseItemLec();
        if (m.getTxTitle() != null) l.setName2(m.getTxTitle());
        if (m.getItemId() != null) l.setLevel(m.getItemId());
        if (m.getPid() != null) l.setSummary(m.getPid());
        if (m.getProgramName() != null) l.setText(m.getProgramName());
        if (m.getStartAt() != null) l.setIdentifier(m.getStartAt());
        if (m.getEndAt() != null) l.setLabel(m.getEndAt());
        if (m.getDescription() != null) l.setDescription(m.getDescription());
        l.setKind(2);
        return l;
    }

    /**
     * Anchored to the long-pressed row. The popup is focusable, so it takes touch and key input
     * until it is dismissed, and setOutsideTouchable lets a touch outside close it. The
     * notification row is hidden, leaving mark read, mark unread and the favorite switch.
     */
    private void showMarkPopup(CourseModule item, View anchor, int position) {
        View popupView = LayoutInflater.from(requireContext()).inflate(R.layout.menu_mark_discussion, null);

        // The margin is 8 dp in pixels. On a 1080 px wide screen with a 21 px margin, the popup is
        // 1038 px wide and sits 21 px right of and below the anchor.
        int margin = ListUtil.dpToPx(requireContext(), 8.0F);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // Create PopupWindow with nearly full width
        popupWindow = new PopupWindow(
                popupView,
                screenWidth - margin * 2,  // width = screen width - left & right margin
                WindowManager.LayoutParams.WRAP_CONTENT,
                true
        );

        popupWindow.setElevation(10f);
        popupWindow.setOutsideTouchable(true);

        // Show anchored to the view with margins applied
        popupWindow.showAsDropDown(anchor, margin, margin);

        // UI setup
        TextView markAllAsRead = popupView.findViewById(R.id.tvMarkAllAsRead);
        TextView markAllAsUnread = popupView.findViewById(R.id.tvMarkAllAsUnread);
        LinearLayout updateNotification = popupView.findViewById(R.id.llNotification);
        updateNotification.setVisibility(View.GONE);

        // Set click listeners
        markAllAsRead.setOnClickListener(v -> markForumAsRead(item, v));
        markAllAsUnread.setOnClickListener(v -> markForumAsUnread(item, v));

        // The checked state is set before the listener is attached, so loading the current
        // favorite value does not itself open the favorite dialog through onFavoriteToggled.
        SwitchCompat favoriteSwitch = popupView.findViewById(R.id.switchFavorite);
        // Initialize favorite switch state
        favoriteSwitch.setChecked(item.getFavorite());

        // Handle toggle changes
        favoriteSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onFavoriteToggled(item, buttonView, isChecked)
        );
    }

    /**
     * Any failure, such as a missing input service or a view without a window, is caught and
     * logged under the ProgramFragment tag, so callers never see an exception.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            AppLog.errorTagged(ProgramFragment.class, e.getMessage());
        }
    }

    /**
     * Unlike the lecture and discussion tabs, this creates a new DownloadAllFragment on every call,
     * replacing the previous one, instead of reusing one.
     */
    private void showDownloadFragment() {
        try {
            searchDiscussionLayout.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // The loader stays up until onLoadFinished hides it, and it does not appear while a
            // mark request is pending.
            showLoadingLayout();
            allDownloadFragment = DownloadAllFragment.newInstance(courseId, accountId, authToken, true, this);
            fragmentTransaction.replace(R.id.flAllDownloadContent, allDownloadFragment, "AllDownloadFragment");
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();
            // From here on, the next lecture or discussion switch hides this download child.
            currentFragment = allDownloadFragment;
            ((DownloadAllFragment) currentFragment).setListener(this);
        } catch (Exception ex) {
            AppLog.errorTagged(HomeFragment.class, ex.getMessage());
        }
    }

    /**
     * The discussion child is created and added once, with the current filter and fid. Later calls
     * hide whatever currentFragment holds and show the existing child, so its state survives tab
     * switches. Unlike the lecture tab, this tab shows the search bar. Any exception, such as one
     * from a commit after the state was saved, is logged.
     */
    private void showDiscussionFragment() {
        try {
            searchDiscussionLayout.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            if (discussionTopFragment == null) {
                discussionTopFragment = ProgramFragment.newInstance(accountId, authToken, courseId, fid, openedFromLink, startDate, endDate, roleType, courseFilter, this);
                fragmentTransaction.add(R.id.flDicusstionContent, discussionTopFragment, "DiscussionTopFragment");
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.hide(currentFragment).show(discussionTopFragment).commit();
            }
            currentFragment = discussionTopFragment;
        } catch (Exception ex) {
            AppLog.errorTagged(HomeFragment.class, ex.getMessage());
        }
    }

    /**
     * The lecture child is created once with the current lecture filter and added to its own
     * container. Later calls hide currentFragment and show the same instance. The search bar is
     * hidden on this tab.
     */
    private void showLectureFragment() {
        try {
            searchDiscussionLayout.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            if (lectureTopFragment == null) {
                lectureTopFragment = LectureTopFragment.newInstance(courseId, courseName, complId, version, accountId, authToken, roleType, programName, lectureFilter, openedFromLink, this);
                fragmentTransaction.add(R.id.flLectureTopContent, lectureTopFragment, "LectureTopFragment");
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.hide(currentFragment).show(lectureTopFragment).commit();
            }
            currentFragment = lectureTopFragment;
        } catch (Exception ex) {
            AppLog.errorTagged(HomeFragment.class, ex.getMessage());
        }
    }

    /**
     * Logs the analytics event, then posts the change. The dialog and button arguments are those
     * that the positive-button listener supplies.
     */
    private void onFavoriteConfirmed(int forumId, boolean favorite, DialogInterface dialog, int which) {
        FAUtil.logEvent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.ACTION, "discussiontop_new notification_change");
        updateFavoriteNotification(forumId, favorite);
    }

    /**
     * Observer of courseViewModel.courseResponse. The response is serialized with Gson and
     * reparsed into an org.json object so that CourseListParse can read it. Parse failures,
     * including a role type that Integer.parseInt rejects, are logged, and the UI steps below
     * still run.
     */
    private void onCourseResponse(Object response) {
        if (response != null) {
            String jsonResult = new Gson().toJson(response);
            JsonObject userObject = new JsonParser().parse(jsonResult).getAsJsonObject();
            try {
                JSONObject jsObj = new JSONObject(userObject.toString());
                try {
                    CourseOverview courseOverview = CourseListParse.parseDataObject(jsObj);
                    if (courseOverview != null) {
                        lpInfoUnread = courseOverview.getLpInfoUnreadCount();
                        msgUnread = courseOverview.getMsgUnreadCount();
                        markFirstFavorite();
                        int i = Integer.parseInt(courseOverview.getRoleType());
                        // Kept in default preferences under the account id plus "_roleType", so
                        // account abc uses the key "abc_roleType".
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt(accountId + "_roleType", i)
                                .apply();
                    }
                } catch (JSONException e) {
                    AppLog.errorTagged(CourseSelectionActivity.class, e.getMessage());
                }
            } catch (Exception e) {
                AppLog.errorTagged(CourseSelectionActivity.class, e.getMessage());
            }
        } else if (CampusUtils.isActivityActive(getActivity())) {
            CampusUtils.showAlert(getActivity(), "", requireContext().getString(R.string.can_not_data));
        }
        // Every response, a null one included, lets the app bar scroll again in portrait.
        onStateChanged(Boolean.TRUE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen height minus 220 dp. On a 2400 px tall screen at density 3 that is 2400 - 660 =
        // 1740 px, which is handed to LayoutReadyListener.
        int parentHeight = displayMetrics.heightPixels - dpToPx(requireContext(), 220);
        courseListAdapter.notifyDataSetChanged();
        // After a mark request the loaders are only hidden and the flag is cleared, and no layout
        // listener is added. Otherwise LayoutReadyListener sizes the list once it has laid out.
        if (markRequested) {
            setLoadingState(true);
            markRequested = false;
        } else {
            courseListView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, parentHeight));
        }
    }

    /**
     * Clearing the text fires the TextWatcher, which empties searchKeywordValue and hides the
     * clear icon.
     */
    private void clearSearchText(View view) {
        searchEditText.setText("");
    }

    /**
     * Handles only the keyboard's search action and returns true for it, which consumes the
     * action; any other action returns false. An empty keyword shows a toast instead of searching.
     * The keyboard is hidden in both cases.
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!Objects.equals(searchKeywordValue, "")) {
                searchDiscussions(searchKeywordValue);
            } else {
                Toast.makeText(requireContext(), getString(R.string.please_enter_a_keyword),
                        Toast.LENGTH_LONG).show();
            }
            hideKeyboard(requireContext(), searchEditText);
            return true;
        }
        return false;
    }

    /**
     * Leaves search mode. Emptying the box also resets searchKeywordValue through the TextWatcher,
     * and the course list comes back in place of the results and the no-data label.
     */
    private void cancelSearch(View view) {
        searchEditText.setText("");
        searchEditText.clearFocus();
        hideKeyboard(requireContext(), searchEditText);
        courseListLayout.setVisibility(View.VISIBLE);
        searchRecyclerView.setVisibility(View.GONE);
        noSearchView.setVisibility(View.GONE);
    }

    /**
     * Replaces the content of R.id.rlHome with the mark list and adds the transaction to the back
     * stack, so Back returns here. commitAllowingStateLoss lets the click commit even after state
     * has been saved, at the cost of losing that transaction on recreation.
     */
    private void onArchiveClick(View view) {
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.rlHome, MarkListFragment.newInstance(courseId, accountId, authToken), "ArchiveFragment");
        fragmentTransaction.addToBackStack("ArchiveFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void onForumButtonClick(View view) {
        openForumList();
    }

    /**
     * The error dialog appears only when getContext() is non-null, the dialog exists and DialogPrefs does
     * not hide error dialogs. The course and reaction handlers below use the same rule.
     */
    private void onNoticeLabelChanged(LabelFlag labelFlag) {
        setLoadingState(markRequested);
        if (labelFlag.isError() && getContext() != null && errorDialog != null && !DialogPrefs.isErrorDialogHidden(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    private void onCourseLabelChanged(LabelFlag labelFlag) {
        setLoadingState(markRequested);
        if (labelFlag.isError() && getContext() != null && errorDialog != null && !DialogPrefs.isErrorDialogHidden(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    private void onReactionLabelChanged(LabelFlag labelFlag) {
        setLoadingState(markRequested);
        if (labelFlag.isError() && getContext() != null && errorDialog != null && !DialogPrefs.isErrorDialogHidden(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Opens the hit read-only in DiscussionActivity with directReturn set, pointing at its tree,
     * message and mid. The static CourseSelectionActivity.courseSwitched flag is raised before
     * leaving. If LetterCodec cannot encode the ForumItem, the error is logged and the intent
     * starts without "SerializedForumItem".
     */
    private void openSearchResult(SearchItem item) {
        int forumId2 = item.forumId;
        Intent intent = new Intent(getActivity(), DiscussionActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("version", 0);
        intent.putExtra("fid", forumId2);
        intent.putExtra("title", item.title);
        intent.putExtra("courseId", courseId);
        intent.putExtra("treeid", item.treeId);
        intent.putExtra("readOnly", true);
        intent.putExtra("messageID", item.messageId);
        intent.putExtra("mid", item.mid);
        intent.putExtra("directReturn", true);
        CourseSelectionActivity.courseSwitched = true;
        try {
            ForumItem forumItem2 = ForumItem.createDefault();
            forumItem2.setTitle(item.title);
            forumItem2.setForumId(forumId2);
            forumItem2.setReadOnly(Boolean.TRUE);
            intent.putExtra("SerializedForumItem", LetterCodec.encode(forumItem2));
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        // Only a CourseSelectionActivity host has its forum state cleared; other hosts go straight
        // on.
        if (requireActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) requireActivity()).clearForumState();
        }
        startActivity(intent);
    }

    /**
     * Observer of reactionViewModel.searchResult; it hides the loader that searchDiscussions
     * showed. A null result, a null item list or an empty one shows the no-data label and leaves
     * the course list's visibility as it was. Otherwise the results take the course list's place.
     */
    private void showSearchResults(SearchResult searchResult) {
        loadingLayout.setVisibility(View.GONE);
        if (searchResult != null && searchResult.items != null && !searchResult.items.isEmpty()) {
            noSearchView.setVisibility(View.GONE);
            searchRecyclerView.setVisibility(View.VISIBLE);
            courseListLayout.setVisibility(View.GONE);
            // Cleared and refilled in place, because the adapter holds this same list.
            mSearchResults.clear();
            mSearchResults.addAll(searchResult.items);
            searchAdapter.notifyDataSetChanged();
        } else {
            searchRecyclerView.setVisibility(View.GONE);
            noSearchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observer of the mark result. The result itself is not read. On a CourseSelectionActivity
     * host, the current filter is reapplied so the list is reloaded.
     */
    private void onMarkResult(MarkResult markResult) {
        if (requireActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
        }
    }

    /**
     * Observer of reactionViewModel.errorBodyLiveData. A null body changes nothing. Otherwise the
     * body's JSON "error" field is toasted, or "Unknown error" when that field is missing.
     * string() consumes the body, which an OkHttp ResponseBody allows only once, and an unparsable
     * body is only logged.
     */
    private void onRequestError(ResponseBody errorResponse) {
        if (errorResponse != null) {
            setLoadingState(markRequested);
            try {
                String errorMessage = new JSONObject(errorResponse.string()).optString("error", "Unknown error");
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show();
            } catch (JSONException | IOException e) {
                AppLog.errorTagged(HomeFragment.class, e.getMessage());
            }
        }
    }

    /**
     * Does nothing when CampusUtils reports the activity unavailable. Otherwise it pops the
     * activity's back stack, then, on a CourseSelectionActivity host, marks the host busy and
     * clears its discussion favorite flag; onResume clears the busy state again.
     */
    private void onBackClicked(View view) {
        if (CampusUtils.isAvailable(getActivity())) {
            getActivity().getSupportFragmentManager().popBackStack();
            if (getActivity() instanceof CourseSelectionActivity) {
                ((CourseSelectionActivity) getActivity()).setBusyState(Boolean.TRUE);
                ((CourseSelectionActivity) getActivity()).isDiscussionFavorite = Boolean.FALSE;
            }
        }
    }

    /**
     * Ignored while the loading layout is visible, so the filter cannot change during a load. The
     * chosen tab is disabled and activated and the others are enabled and deactivated, so tapping
     * the active tab again does nothing. The unchecked cast below requires a
     * CourseSelectionActivity host.
     */
    private void selectOpenCourses(View view) {
        if (loadingLayout.getVisibility() == View.VISIBLE) return;

        // Scrolls 48 dp down, which is 126 px at density 2.625 through dpToPx;
        // scrollToSavedPosition restores the same offset.
        nestedScrollView.setScrollY(dpToPx(requireContext(), 48));

        openCourseTab.setEnabled(false);
        openCourseTab.setActivated(true);
        allCourseTab.setActivated(false);
        savedTabText.setActivated(false);
        allCourseTab.setEnabled(true);
        savedTabText.setEnabled(true);

        openCourseIndicator.setVisibility(View.VISIBLE);
        courseListLayout.setVisibility(View.VISIBLE);
        allCourseIndicator.setVisibility(View.GONE);
        activeSaved.setVisibility(View.GONE);
        downloadContent.setVisibility(View.GONE);
        currentFilter = CourseItemFilter.OPEN;
        ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
        searchDiscussionLayout.setVisibility(View.VISIBLE);
        // Makes the next setLoadingState(false) expand the app bar once.
        filterChanged = true;
        markButtonFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps as selectOpenCourses, with the ALL filter and the all tab, including the loading
     * guard and the host cast.
     */
    private void selectAllCourses(View view) {
        if (loadingLayout.getVisibility() == View.VISIBLE) return;

        nestedScrollView.setScrollY(dpToPx(requireContext(), 48));
        allCourseTab.setEnabled(false);
        openCourseTab.setActivated(false);
        allCourseTab.setActivated(true);
        savedTabText.setActivated(false);
        openCourseTab.setEnabled(true);
        savedTabText.setEnabled(true);

        allCourseIndicator.setVisibility(View.VISIBLE);
        courseListLayout.setVisibility(View.VISIBLE);
        openCourseIndicator.setVisibility(View.GONE);
        activeSaved.setVisibility(View.GONE);
        downloadContent.setVisibility(View.GONE);
        currentFilter = CourseItemFilter.ALL;
        ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
        searchDiscussionLayout.setVisibility(View.VISIBLE);
        filterChanged = true;
        markButtonFrame.setVisibility(View.VISIBLE);
    }

    /**
     * markButtonFrame is hidden before the loading check, so it is hidden even when the tap is
     * otherwise ignored. The rest deactivates every other tab, shows the download area, notifies
     * local receivers, then builds a new download child and shows the deadline views.
     */
    private void showSavedCourses(View view) {
        markButtonFrame.setVisibility(View.GONE);

        if (loadingLayout.getVisibility() == View.VISIBLE) return;

        FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "home_notyet_submitted");

        noticeTabLayout.setEnabled(true);
        lectureTabText.setEnabled(true);
        discussionTabLayout.setEnabled(true);
        savedTabText.setEnabled(false);
        openCourseTab.setEnabled(true);
        allCourseTab.setEnabled(true);

        lectureContent.setVisibility(View.GONE);
        discussionContent.setVisibility(View.GONE);
        downloadContent.setVisibility(View.VISIBLE);

        noticeTabLayout.setActivated(false);
        allCourseTab.setActivated(false);
        openCourseTab.setActivated(false);
        lectureTabText.setActivated(false);
        discussionTabLayout.setActivated(false);
        savedTabText.setActivated(true);

        activeNotice.setVisibility(View.GONE);
        activeDiscussion.setVisibility(View.GONE);
        activeLecture.setVisibility(View.GONE);
        allCourseIndicator.setVisibility(View.GONE);
        openCourseIndicator.setVisibility(View.GONE);
        activeLecture.setVisibility(View.GONE);
        activeSaved.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        loadingDiscussion.setVisibility(View.GONE);
        courseListLayout.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.GONE);

        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // that action see it.
        Intent filterIntent = new Intent("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(filterIntent);

        showDownloadFragment();
        showDeadlineTab();
        // Refresh is turned off on the saved tab. onScrollChanged and onOffsetChanged keep it off
        // while no course tab is active.
        noticeRefreshLayout.setEnabled(false);
        searchDiscussionLayout.setVisibility(View.GONE);
    }

    /**
     * Downloads the course image on a plain background thread and hands the scaled bitmap to the
     * UI thread. An empty URL returns before any network use. IO errors and OutOfMemoryError are
     * logged and leave the current image in place.
     */
    private void loadAvatar() {
        new Thread() {
            @Override
            public void run() {
                if (StringUtil.isEmpty(courseImageUrl)) {
                    return;
                }
                Bitmap backgroundBitmap = null;
                BufferedInputStream buf = null;
                InputStream is = null;

                try {
                    // Tags this thread's socket traffic so that network statistics attribute it to
                    // that tag.
                    TrafficStats.setThreadStatsTag(1006);
                    URLConnection conn = new URL(courseImageUrl).openConnection();
                    conn.connect();
                    is = conn.getInputStream();
                    buf = new BufferedInputStream(is);
                    Bitmap bmImg = BitmapFactory.decodeStream(buf);
                    if (bmImg != null) {
                        Bitmap normalized = ImageUtils.cropToWidescreen(bmImg);
                        DisplayMetrics metrics = new DisplayMetrics();
                        // When the fragment is no longer attached, getActivity() is null and no
                        // bitmap is made.
                        if ((getActivity() != null) && (getActivity().getWindowManager() != null) && (getActivity().getWindowManager().getDefaultDisplay() != null)) {
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // The height is 0.5625 of the width, truncated: a 1080 px wide screen
                            // gives 1080 by (int) 607.5 = 607 px.
                            int width = metrics.widthPixels;
                            // 16:9 banner size
                            backgroundBitmap = ImageUtils.scaleAndRotate(normalized, width, (int) (width * 0.5625), 0.0F);
                        }
                    } else {
                        String msg = courseImageUrl + " returns null image";
                        AppLog.errorTagged(HomeFragment.class, msg);
                    }
                } catch (IOException | OutOfMemoryError e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                } finally {
                    // The two streams are closed separately, the buffered one first, and each
                    // failure is logged without stopping the other close.
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                        }
                    }
                }
                //バックグランド画像を挿入する
                if (backgroundBitmap != null) {
                    // Posting through mainHandler moves the view change off the download thread,
                    // because views may only be changed on the thread that owns them.
                    final Bitmap finalBitmap = backgroundBitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            backgroundImage.setPadding(0, 0, 0, 0);
                            backgroundImage.setImageBitmap(finalBitmap);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Observer of the shared homeStateLiveData; it acts only when a HomeCallback was given. true
     * with the saved tab active calls setTabsEnabled(true, true, 3), and false calls it with
     * false. Position 3 is neither 1 nor 2, so in both cases it is noticeFlag that is set.
     */
    private void handleHomeState(Boolean isVisible) {
        if (homeCallback != null) {
            if (isVisible) {
                if (savedTabText.isActivated()) {
                    setTabsEnabled(true, true, 3);
                }
            } else {
                setTabsEnabled(false, false, 3);
            }
        }
    }

    /**
     * Completion of CommentPostTask2. Success needs no exception and an errorResponse that is
     * non-null and true; anything else toasts the failure and keeps favoriteState. Loaders are
     * hidden first either way, and nothing is shown once the activity is no longer active.
     */
    private void onFavoriteSaved(Boolean favorite, Boolean errorResponse, Exception error) {
        setLoadingState(markRequested);
        if (CampusUtils.isActivityActive(getActivity())) {
            if (error != null || errorResponse == null || !errorResponse) {
                CampusUtils.showToast(getActivity(), R.string.memo_failed);
            } else {
                favoriteState = favorite;
                CampusUtils.showToast(getActivity(),
                        !favoriteState ? R.string.deletedFavorite : R.string.savedFavorite);
                if (requireActivity() instanceof CourseSelectionActivity) {
                    ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
                }
            }
        }
    }

    /**
     * atTop records whether the scroll view is at the very top, for onOffsetChanged. Off the
     * course tabs, refresh is always disabled. On them it is enabled only at scroll 0 with the app
     * bar expanded, and any other position leaves the current setting.
     */
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        scrolled = true;
        atTop = (scrollY == 0);
        if (!allCourseTab.isActivated() && !openCourseTab.isActivated()) {
            noticeRefreshLayout.setEnabled(false);
        } else if (scrollY == 0 && appBarExpanded) {
            noticeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Observer of courseViewModel.courseSetting. HIDDEN keeps the archive button. The three
     * visible modes swap it for the forum button. Any other mode changes neither button, though
     * its name is still kept. A null setting shows the archive button.
     */
    private void applyCourseSetting(CourseSetting setting) {
        if (setting != null) {
            communityMode = setting.getCommunityMode().name();
            switch (setting.getCommunityMode()) {
                case HIDDEN:
                    markButtonFrame.setVisibility(View.VISIBLE);
                    forumButtonFrame.setVisibility(View.GONE);
                    break;
                case VISIBLE_WITH_JOIN_LEAVE_DELETE:
                case VISIBLE_WITH_JOIN_LEAVE:
                case VISIBLE_WITH_DELETE_WITHOUT_ACTION:
                    markButtonFrame.setVisibility(View.GONE);
                    forumButtonFrame.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } else {
            markButtonFrame.setVisibility(View.VISIBLE);
            forumButtonFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Sets markRequested before the request, so the loader stays hidden and later label or error
     * callbacks only hide loaders. The request carries "forum", the forum id as a string such as
     * "12", and true for read. The outcome comes back through reactionViewModel.filteredTranscript
     * to onMarkResult.
     */
    private void markForumAsRead(CourseModule item, View view) {
        markRequested = true;

        // Auto-dismiss the PopupWindow on click
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        ForumMarkRequest request = new ForumMarkRequest(
                accountId,
                authToken,
                "forum",
                "" + item.getFid(),
                true
        );
        reactionViewModel.fetchByFilter(request);
    }

    /**
     * Same as markForumAsRead, but it sends false, which marks the forum unread.
     */
    private void markForumAsUnread(CourseModule item, View view) {
        markRequested = true;
        // Auto-dismiss the PopupWindow on click
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        ForumMarkRequest request = new ForumMarkRequest(
                accountId,
                authToken,
                "forum",
                "" + item.getFid(),
                false
        );
        reactionViewModel.fetchByFilter(request);
    }

    /**
     * Runs from the OnShowListener because AlertDialog.getButton returns null until the dialog has
     * been shown. Both buttons get the same activated color.
     */
    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.option_button_activated, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.option_button_activated, null));
    }

    /**
     * Closes the popup first, then asks for confirmation. Nothing happens if the fragment is
     * detached or has no activity. When NetworkStatus reports offline, only the refresh spinner is
     * stopped. isChecked picks the register or delete dialog.
     */
    private void onFavoriteToggled(CourseModule item, CompoundButton buttonView, boolean isChecked) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (!isDetached() && getActivity() != null) {
            if (NetworkStatus.isOffline(getActivity(), false)) {
                stopRefreshing();
                return;
            }
            AlertDialog.Builder dialog = buildFavoriteDialog(isChecked, item.getFid());
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog ad = dialog.create();
            ad.setOnShowListener(di -> styleDialogButtons(ad, di));
            ad.show();
        }
    }

    /**
     * Everything except the callback goes into the arguments Bundle, which survives recreation;
     * the callback is held only through the constructor. putInt unboxes filter, so a null filter
     * throws NullPointerException. A null selectedButton is stored as NOTICE, because onCreate
     * parses this key with valueOf.
     */
    public static Fragment newInstance(String accountId, String authToken, int org, int courseId, int complId, String title,
                                       Boolean isTermDisplay, String start, String end, int version, String courseImageUrl,
                                       int roleType, SelectedButton selectedButton, String programName, boolean isOpenFromLink,
                                       boolean isNotiDownload, int fid, HomeCallback callback, int lpInfoUnreadCount,
                                       int msgUnreadCount, Integer filter, boolean isClosedCourse) {
        Fragment fragment = new HomeFragment(callback);
        Bundle bundle = new Bundle();
        bundle.putString("accountId", accountId);
        bundle.putString("authToken", authToken);
        bundle.putBoolean("isNotiDownload", isNotiDownload);
        bundle.putInt("org", org);
        bundle.putInt("courseId", courseId);
        bundle.putInt("complId", complId);
        bundle.putString("title", title);
        bundle.putBoolean("isTermDisplay", isTermDisplay);
        bundle.putString("start", start);
        bundle.putString("end", end);
        bundle.putInt("version", version);
        bundle.putString("courseImageUrl", courseImageUrl);
        bundle.putInt("roleType", roleType);
        bundle.putString("programName", programName);
        bundle.putBoolean("isOpenFromLink", isOpenFromLink);
        bundle.putInt("fid", fid);
        bundle.putInt("lpInfoUnreadCount", lpInfoUnreadCount);
        bundle.putInt("msgUnreadCount", msgUnreadCount);
        bundle.putInt("filter", filter);
        bundle.putBoolean("isClosedCourse", isClosedCourse);
        if (selectedButton == null) {
            bundle.putString("selectedButton", SelectedButton.NOTICE.name());
        } else {
            bundle.putString("selectedButton", selectedButton.name());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing for an empty adapter or before the list view exists. The notify is posted to
     * the list view's queue, so it runs on the UI thread after the current pass.
     */
    private void refreshLectureAdapter() {
        BaseAdapter adapter = lectureAdapter;
        if (adapter != null && !adapter.isEmpty()) {
            View listView = learningListView;
            if (listView != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        lectureAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Request code 4 makes onActivityResult run the refresh in onRefresh when the forum list closes.
     */
    private void openForumList() {
        Intent intent = new Intent(requireContext(), ListForumActivity.class);
        intent.putExtra("courseCode", courseId);
        intent.putExtra("cmplid", complId);
        intent.putExtra("u", accountId);
        intent.putExtra("a", authToken);
        intent.putExtra("communityMode", communityMode);
        startActivityForResult(intent, 4);
    }

    /**
     * Version type "2" uses the item's own questionnaire URL. Other versions build the exercise
     * URL from lid, pid, sid and cid. Request code 2 makes onActivityResult refresh progress afterwards.
     */
    private void openEnquete(LearningItem item) {
        LearningParams params = toLearningParams(item);
        // getSchoolYear() equal to "2" selects the item's own URL. For another value with lid 5,
        // pid 7, sid 9 and cid 11, the query ends in &lid=5&pid=7&sid=9&cid=11 after the exercise
        // type.
        String enqueteUrl = "2".equals(params.getSchoolYear()) ? item.getCode()
                : CampusUtils.bblExecLoUrl + "?t="
                + ExecLoActionConstants.BUTTON_TYPE_EXERCISE.getConstantAsString() + "&lid=" + params.getLid() + "&pid="
                + params.getPid() + "&sid=" + params.getSid() + "&cid=" + params.getCid();
        Intent intent = new Intent(getActivity(), EnqueteActivity.class);
        intent.putExtra("start_url", "");
        intent.putExtra("enquete_url", enqueteUrl);
        intent.putExtra("clear_history", true);
        intent.putExtra("close_button", R.string.enquete_close_comprehension);
        intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
        intent.putExtra("title", StringUtil.orDefault(item.getSummary(), " "));
        startActivityForResult(intent, 2);
    }

    /**
     * Runs on the caller's thread, which is the UI thread when openMaterialDetail and
     * showMaterialsLoader call it. A null detail or error code "400" only dismisses the progress
     * dialog. Otherwise a LearningParams with the resolved department is built, the bit data,
     * detail, search keywords and thumbnail are stored, and PlaybackHelper starts the download
     * with the given status. Any exception is logged.
     */
    private void prepareDownload(LearningParams params, VideoFileStatus status) {
        try {
            PrgDetail detail = PrgDetailFetcher.fetchDownloadDetail(params, requireActivity(), true);
            if (detail == null || detail.getErrorCode().equals("400")) {
                DialogFragment dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            }
            Pair pair = DownloadManager2.resolveDownloadUrl(getActivity(), detail);
            // resolveDownloadUrl returns the department as the first value and the required capacity as
            // a Double as the second. The casts depend on that order.
            String department = (String) pair.first;
            double requiredCapacity = (Double) pair.second;

            LearningParams newParams = new LearningParams.LearningParamsBuilder(params).setDepartment(department).build();
            BitDataSync.commitBitData(getActivity(), newParams, detail);
            LearningObj learningObj = LearningObjLoader.load(newParams);
            PrgDetail mergedDetail = PlaybackHelper.fillPrgDetail(detail, learningObj);
            PrgDetail.saveDetailQuietly(mergedDetail, newParams.getContentId(), getActivity());
            SearchKeywordSaver.save(mergedDetail, newParams, getActivity());
            try {
                // A thumbnail failure is logged and does not stop the download.
                DownloadManager2.downloadThumbnail(mergedDetail, getActivity());
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }

            // Keyword, category and tag, comma separated
            StringBuffer searchKeywordStr = new StringBuffer();
            // Keywords are joined in the order remark, course name, grade. The comma is added
            // before the course name and the grade whether or not anything precedes it, so an
            // empty remark, course "Math" and grade "A" give ",Math,A".
            if (StringUtil.isNotEmpty(mergedDetail.getRemark())) {
                searchKeywordStr.append(mergedDetail.getRemark());
            }
            if (StringUtil.isNotEmpty(mergedDetail.getCourseName())) {
                searchKeywordStr.append(",");
                searchKeywordStr.append(mergedDetail.getCourseName());
            }
            if (StringUtil.isNotEmpty(mergedDetail.getGrade())) {
                searchKeywordStr.append(",");
                searchKeywordStr.append(mergedDetail.getGrade());
            }
            String searchKeyword = searchKeywordStr.toString();

            // The display label joins course and program name with a full-width "＞", for example
            // "Biology＞Spring".
            PlaybackHelper.startDownloadTask(getActivity(), newParams, null, requiredCapacity, learningObj.getObjectType(), searchKeyword, status,
                    mainHandler, courseName + "＞" + programName);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Applies selectedButton to the four tab headers and the three lists. onCreateView calls it
     * once. DISCUSSION hides all three lists.
     */
    private void updateTabVisibility(int activeColor, int inactiveColor) {
        switch (selectedButton) {
            case NOTICE:
                noticeTabLayout.setActivated(true);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(false);
                activeNotice.setVisibility(View.VISIBLE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);
                noticeListView.setVisibility(View.VISIBLE);
                learningListView.setVisibility(View.GONE);
                deadlineListView.setVisibility(View.GONE);
                break;

            case LEARNING:
                noticeTabLayout.setActivated(false);
                lectureTabText.setActivated(true);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(false);
                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.VISIBLE);
                activeSaved.setVisibility(View.GONE);
                noticeListView.setVisibility(View.GONE);
                learningListView.setVisibility(View.VISIBLE);
                deadlineListView.setVisibility(View.GONE);
                break;

            case DISCUSSION:
                noticeTabLayout.setActivated(false);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(true);
                savedTabText.setActivated(false);
                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.VISIBLE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);
                noticeListView.setVisibility(View.GONE);
                learningListView.setVisibility(View.GONE);
                deadlineListView.setVisibility(View.GONE);
                break;

            case DEAD_LINE:
                noticeTabLayout.setActivated(false);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(true);
                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.VISIBLE);
                noticeListView.setVisibility(View.GONE);
                learningListView.setVisibility(View.GONE);
                deadlineListView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Layout of the saved tab: the deadline list is shown, or its empty view when the deadline
     * adapter has no items, together with the download area, and every other tab's content is
     * hidden. selectedButton becomes DEAD_LINE, which onSaveInstanceState keeps.
     */
    private void showDeadlineTab() {
        searchDiscussionLayout.setVisibility(View.GONE);
        if (deadlineAdapter.getCount() == 0) {
            noDeadlineLayout.setVisibility(View.VISIBLE);
        } else {
            noDeadlineLayout.setVisibility(View.GONE);
        }
        deadlineListView.setVisibility(View.VISIBLE);
        learningListView.setVisibility(View.GONE);
        noLectureLayout.setVisibility(View.GONE);
        noDiscussionLayout.setVisibility(View.GONE);
        selectedButton = SelectedButton.DEAD_LINE;
        noticeListView.setVisibility(View.GONE);
        noNoticeLayout.setVisibility(View.GONE);
        noticeContent.setVisibility(View.GONE);
        downloadContent.setVisibility(View.VISIBLE);
        lectureContent.setVisibility(View.GONE);
        discussionContent.setVisibility(View.GONE);
    }

    /**
     * Does nothing when CampusUtils reports no context. Landscape always lets the header scroll
     * away and collapses it. In portrait, expandable false pins the header with
     * SCROLL_FLAG_NO_SCROLL and true lets it scroll. Refresh is disabled at the end in every case,
     * and the scroll and offset listeners turn it back on.
     */
    private void adjustAppBarLayout(Boolean expandable) {
        if (CampusUtils.isAvailable(getContext())) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) courseBackView.getLayoutParams();
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                appBar.setExpanded(false);
            } else if (!expandable) {
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            } else {
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            }
            courseBackView.setLayoutParams(params);
            noticeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Hides the other tabs' lists and empty views and shows the discussion container. The child
     * itself is shown by showDiscussionFragment, which both callers run first.
     */
    private void showDiscussionTab() {
        learningListView.setVisibility(View.GONE);
        deadlineListView.setVisibility(View.GONE);
        noLectureLayout.setVisibility(View.GONE);
        noDeadlineLayout.setVisibility(View.GONE);
        selectedButton = SelectedButton.DISCUSSION;
        noticeListView.setVisibility(View.GONE);
        noNoticeLayout.setVisibility(View.GONE);
        noticeContent.setVisibility(View.GONE);
        discussionContent.setVisibility(View.VISIBLE);
        downloadContent.setVisibility(View.GONE);
        lectureContent.setVisibility(View.GONE);
    }

    /**
     * learningItems must already exist, which onCreateView ensures. An empty list shows the
     * no-lecture view.
     */
    private void showLearningTab() {
        searchDiscussionLayout.setVisibility(View.GONE);
        if (learningItems.size() <= 0) {
            noLectureLayout.setVisibility(View.VISIBLE);
        } else {
            noLectureLayout.setVisibility(View.GONE);
        }
        noDiscussionLayout.setVisibility(View.GONE);
        noDeadlineLayout.setVisibility(View.GONE);
        deadlineListView.setVisibility(View.GONE);
        learningListView.setVisibility(View.VISIBLE);
        selectedButton = SelectedButton.LEARNING;
        noticeListView.setVisibility(View.GONE);
        noNoticeLayout.setVisibility(View.GONE);
        noticeContent.setVisibility(View.GONE);
        lectureContent.setVisibility(View.VISIBLE);
        discussionContent.setVisibility(View.GONE);
        downloadContent.setVisibility(View.GONE);
    }

    /**
     * Skipped while the fragment is not visible. The listener removes itself before scrolling, so
     * it runs on the next layout pass only, then scrolls 48 dp down, the offset the course tabs
     * use.
     */
    private void scrollToSavedPosition() {
        if (isVisible()) {
            nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        nestedScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        nestedScrollView.scrollTo(0, dpToPx(requireContext(), 48));
                    } catch (Exception e) {
                        AppLog.errorTagged(HomeFragment.class, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Shows the notice list and container and hides every other tab's content; selectedButton
     * becomes NOTICE.
     */
    private void showNoticeTab() {
        searchDiscussionLayout.setVisibility(View.GONE);
        noticeListView.setVisibility(View.VISIBLE);
        noLectureLayout.setVisibility(View.GONE);
        noDiscussionLayout.setVisibility(View.GONE);
        noDeadlineLayout.setVisibility(View.GONE);
        deadlineListView.setVisibility(View.GONE);
        learningListView.setVisibility(View.GONE);
        selectedButton = SelectedButton.NOTICE;
        noticeContent.setVisibility(View.VISIBLE);
        lectureContent.setVisibility(View.GONE);
        discussionContent.setVisibility(View.GONE);
        downloadContent.setVisibility(View.GONE);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) courseBackView.getLayoutParams();
    }

    /**
     * Saved state takes precedence over the arguments. Both branches fill the same fields, but the
     * course name is saved under "courseName" and passed in as "title". The error dialog text is
     * English only when the default locale's display language is exactly "English", and Japanese
     * otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onUrlClick can use it and onDestroy can stop its receiver.
        fileDownloader = new FileDownloader(requireContext(), getChildFragmentManager());
        errorDialog = ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG
                : TextUtil.ERROR_JAPAN).getString(), requireContext());
        errorDialog.setDismissListener(this);
        selfRef = this;
        noticeItems = new ArrayList<>();
        selectedIds = new ArrayList<>();
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            org = savedInstanceState.getInt("org");
            complId = savedInstanceState.getInt("complId");
            version = savedInstanceState.getInt("version");
            courseName = savedInstanceState.getString("courseName");
            courseId = savedInstanceState.getInt("courseId");
            isTermDisplay = savedInstanceState.getBoolean("isTermDisplay");
            startDate = savedInstanceState.getString("start");
            endDate = savedInstanceState.getString("end");
            roleType = savedInstanceState.getInt("roleType");
            courseImageUrl = savedInstanceState.getString("courseImageUrl");
            selectedButton = SelectedButton.valueOf(savedInstanceState.getString("selectedButton"));
            programName = savedInstanceState.getString("programName");
            openedFromLink = savedInstanceState.getBoolean("isOpenFromLink");
            notiDownload = savedInstanceState.getBoolean("isNotiDownload");
            fid = savedInstanceState.getInt("fid");
            lpInfoUnread = savedInstanceState.getInt("lpInfoUnreadCount");
            msgUnread = savedInstanceState.getInt("msgUnreadCount");
            // getInt gives 0 when the key is absent.
            filterValue = savedInstanceState.getInt("filter");
            isClosedCourse = savedInstanceState.getBoolean("isClosedCourse");
        } else {
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            org = getArguments().getInt("org");
            complId = getArguments().getInt("complId");
            version = getArguments().getInt("version");
            courseName = getArguments().getString("title");
            courseId = getArguments().getInt("courseId");
            isTermDisplay = getArguments().getBoolean("isTermDisplay");
            startDate = getArguments().getString("start");
            endDate = getArguments().getString("end");
            roleType = getArguments().getInt("roleType");
            courseImageUrl = getArguments().getString("courseImageUrl");
            selectedButton = SelectedButton.valueOf(getArguments().getString("selectedButton"));
            programName = getArguments().getString("programName");
            openedFromLink = getArguments().getBoolean("isOpenFromLink");
            notiDownload = getArguments().getBoolean("isNotiDownload");
            fid = getArguments().getInt("fid");
            lpInfoUnread = getArguments().getInt("lpInfoUnreadCount");
            msgUnread = getArguments().getInt("msgUnreadCount");
            filterValue = getArguments().getInt("filter");
            isClosedCourse = getArguments().getBoolean("isClosedCourse");
        }
        // Scoped to requireActivity() rather than to this fragment, so the closed-course flag is shared with
        // anything else using that same owner.
        booleanStateViewModel = new ViewModelProvider(requireActivity()).get(BooleanStateViewModel.class);
        booleanStateViewModel.setFlag(isClosedCourse);
    }

    /**
     * Empty. onCreateView calls it when the host's selected tab is 1.
     */
    public void resetView() {
    }

    /**
     * Asks whether to retake a test, with correctRatio formatted into the message. Yes returns
     * through onButtonClick with request code 600, which reads "LearningParams" and "title" back
     * from this Bundle to open the test. A failure to store the params is logged and the dialog
     * still shows.
     */
    public void showExerciseConfirm(LearningParams params, int correctRatio, String title) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(HomeFragment.class, e.getMessage());
        }
        args.putString("title", title);
        String message = getString(R.string.show_exercise_confirm, correctRatio);
        new AlertDialogFragment.Builder(this)
                .setTitleRes(R.string.confirm)
                .setMessage(message)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .setParams(args)
                .setRequestCode(600)
                .show();
    }

    /*
     * コンプレヘンションテスト
     */
    public void openComprehensionTest(LearningParams params, String title) {
        // isTest comes from the display type encoded in getTeacherName(), and isAnswer from the
        // one in getMediaUrl(). Each is true only for ENABLE_DISPLAY or ENABLE_NO_DISPLAY, and an
        // empty string gives false.
        boolean isTest;
        if (!params.getTeacherName().equals("")) {
            DisplayButtonType displayButtonType = DisplayButtonType.getDisplayButtonType(params.getTeacherName());
            isTest = displayButtonType == DisplayButtonType.ENABLE_DISPLAY || displayButtonType == DisplayButtonType.ENABLE_NO_DISPLAY;
        } else {
            isTest = false;
        }
        boolean isAnswer = false;
        if (!params.getMediaUrl().equals("")) {
            DisplayButtonType displayButtonType = DisplayButtonType.getDisplayButtonType(params.getMediaUrl());
            if (displayButtonType == DisplayButtonType.ENABLE_DISPLAY || displayButtonType == DisplayButtonType.ENABLE_NO_DISPLAY) {
                isAnswer = true;
            }
        }
        StringBuilder url;
        // A null test URL launches nothing. Otherwise a non-empty test URL wins when isTest is
        // true, then a non-empty answer URL when isAnswer is true, and else an exec URL is built
        // with the action from isTestOrAnswer(isTest). With isTest false, isAnswer true and an
        // empty answer URL, the built URL uses the non-test action.
        if (params.getTestUrl() != null) {
            if (!params.getTestUrl().equals("") && isTest) {
                url = new StringBuilder(params.getTestUrl());
            } else if (!params.getAnswerUrl().equals("") && isAnswer) {
                url = new StringBuilder(params.getAnswerUrl());
            } else {
                int action = ExecLoActionConstants.isTestOrAnswer(isTest).getConstant();
                url = new StringBuilder(CampusUtils.bblExecLoUrl);
                url.append("?");
                url.append("t=").append(action).append("&lid=").append(params.getLid())
                        .append("&pid=").append(params.getPid()).append("&sid=")
                        .append(params.getSid()).append("&cid=").append(params.getCid());
            }
        } else {
            url = null;
        }
        String testUrl = url != null ? url.toString() : null;

        // Only a non-empty URL opens the page. The analytics event tells the test apart from the
        // answer view by isTest.
        if (testUrl != null && !"".equals(testUrl)) {
            if (isTest) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_comprehension_test");
            } else {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_answer_display");
            }
            Intent intent = new Intent(getActivity(), EnqueteActivity.class);
            intent.putExtra("start_url", "");
            intent.putExtra("enquete_url", testUrl);
            intent.putExtra("title", title);
            intent.putExtra("clear_history", true);
            intent.putExtra("close_button", R.string.enquete_close_comprehension);
            intent.putExtra("close_message", R.string.enquete_close_comprehension_message);
            // Request code 1 makes onActivityResult refresh the host's progress when the page closes.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Runs only inside LectureDownloadActivity. A failed network check in onPreExecute only flags
     * the task, so doInBackground returns at once and onPostExecute still runs. The handler is
     * created on the calling thread and passed to both the download and the status poller.
     */
    public void startLectureDownload(final LearningParams params, final String title) {
        if (!(getActivity() instanceof LectureDownloadActivity)) {
            //講義ダウンロード中画面でなければ何もしない
            return;
        }

        final LectureDownloadActivity activity = (LectureDownloadActivity) getActivity();
        final Handler handler = new Handler();

        new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private boolean runnable = true;

            @Override
            protected void onPreExecute() {
                if (!NetworkStatus.checkNetworkAndWarn(activity)) {
                    runnable = false;
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (!runnable) {
                    return null;
                }

                try {
                    FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.TAP, "home_lecture_downloading");
                    PrgDetail detail = PrgDetailFetcher.fetchDownloadDetail(params, activity, false);
                    // A missing detail or code "400" dismisses the dialog and returns normally, so
                    // onPostExecute still runs and schedules polling.
                    if (detail == null || detail.getErrorCode().equals("400")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return null;
                    }
                    // Any other non-empty error code or category is stored as an IOException with
                    // the category as its message. cancel(true) makes AsyncTask call onCancelled
                    // instead of onPostExecute, so no polling is scheduled.
                    if (!detail.getErrorCode().isEmpty() || !detail.getCategory().isEmpty()) {
                        error = new IOException(detail.getCategory());
                        AppLog.error("code:" + detail.getErrorCode() + " message:" + detail.getCategory());
                        cancel(true);
                        return null;
                    }

                    // The same pair as in prepareDownload: the department first and the required
                    // capacity as a Double second.
                    Pair pair = DownloadManager2.resolveDownloadUrl(getContext(), detail);
                    String department = (String) pair.first;
                    double requiredCapacity = (Double) pair.second;

                    LearningParams newParams = new LearningParams.LearningParamsBuilder(params)
                            .setDepartment(department)
                            .build();

                    BitDataSync.commitBitData(activity, newParams, detail);

                    LearningObj learningObj = LearningObjLoader.load(newParams);
                    PrgDetail mergedDetail = PlaybackHelper.fillPrgDetail(detail, learningObj);
                    PrgDetail.saveDetailQuietly(mergedDetail, newParams.getContentId(), activity);
                    SearchKeywordSaver.save(mergedDetail, newParams, activity);

                    try {
                        DownloadManager2.downloadThumbnail(mergedDetail, activity);
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }

                    // Keyword, category and tag, comma separated
                    StringBuffer searchKeywordStr = new StringBuffer();
                    if (StringUtil.isNotEmpty(mergedDetail.getRemark())) {
                        searchKeywordStr.append(mergedDetail.getRemark());
                    }
                    if (StringUtil.isNotEmpty(mergedDetail.getCourseName())) {
                        searchKeywordStr.append(",");
                        searchKeywordStr.append(mergedDetail.getCourseName());
                    }
                    if (StringUtil.isNotEmpty(mergedDetail.getGrade())) {
                        searchKeywordStr.append(",");
                        searchKeywordStr.append(mergedDetail.getGrade());
                    }
                    String searchKeyword = searchKeywordStr.toString();

                    PlaybackHelper.startLectureDownload(activity, newParams, null, requiredCapacity,
                            learningObj.getObjectType(), searchKeyword, handler, null, courseName + "＞" + programName, false);
                } catch (Exception e) {
                    // Any failure is stored and the task cancelled, so onCancelled chooses the
                    // header by the exception's type.
                    error = e;
                    cancel(true);
                }

                return null;
            }

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
                // IOException shows the "not available" header. Any other exception stored in
                // error shows the "download failed" header.
                if (error instanceof ParserConfigurationException) {
                    AppLog.errorThrowable(error.getMessage(), error);
                    String header = activity.getString(R.string.download_failed);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showMoveError(header, message, params, title);
                } else if (error instanceof SAXException) {
                    AppLog.errorThrowable(error.getMessage(), error);
                    String header = activity.getString(R.string.download_failed);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showMoveError(header, message, params, title);
                } else if (error instanceof IOException) {
                    AppLog.errorThrowable(error.getMessage(), error);
                    String header = activity.getString(R.string.movie_preparation_is_not_available);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showMoveError(header, message, params, title);
                } else if (error != null) {
                    AppLog.errorThrowable(error.getMessage(), error);
                    String header = activity.getString(R.string.download_failed);
                    String message = activity.getString(R.string.move_error_report_when_download_error);
                    showMoveError(header, message, params, title);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Dismisses the loading dialog of a NavigationActivity or CourseSelectionActivity
                // host, then refreshes the lecture list before polling starts.
                if (getActivity() instanceof NavigationActivity) {
                    NavigationActivity navigationActivity = (NavigationActivity) getActivity();
                    if (navigationActivity != null) {
                        navigationActivity.dismissLoadingDialog();
                    }
                } else if (getActivity() instanceof CourseSelectionActivity) {
                    CourseSelectionActivity selectionActivity = (CourseSelectionActivity) getActivity();
                    if (selectionActivity != null) {
                        selectionActivity.dismissLoadingDialog();
                    }
                }
                refreshLectureAdapter();
                // Polls the content's status every 5 s, starting 5 s after the download task
                // finishes. Every call of startLectureDownload adds another task to the same
                // timer. None is stopped before onDestroy cancels the whole timer.
                try {
                    refreshTimer.schedule(new StatusPollTask(params.getContentId(), lectureAdapter, getContext(), handler), 5000L, 5000L);
                } catch (IllegalStateException e) {
                    AppLog.errorTagged(HomeFragment.class, e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Information dialog with only a yes button. Request code -1 matches no action in
     * onButtonClick, so yes only refreshes the host's progress there. The dialogs in onError and
     * onLoaded(MaterialFile) use the same code.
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
     * Rounds dp times the display density to the nearest pixel: 48 dp at density 2.625 is 126 px,
     * and 220 dp at density 3 is 660 px.
     */
    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The course list block whose height LayoutReadyListener measures.
     */
    View getRootLayout() {
        return courseListLayout;
    }

    /**
     * The empty view under the course list that LayoutReadyListener sizes.
     */
    View getSpacerView() {
        return viewMoreButton;
    }

    /**
     * True while a mark request keeps the full loader away; passed on to setLoadingState.
     */
    boolean isMarkRequested() {
        return markRequested;
    }

    /**
     * Starts PrgDetailLoader for the stored copy, behind a loading dialog tagged "storage". Its
     * callback shows the not-available dialog with the streaming error text whenever it is called
     * while the activity is active.
     */
    public void playLocalVideo(final LearningParams params, String title) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            progressDialog = FragmentNavigator.showLoadingDialog(getActivity().getSupportFragmentManager(), R.string.loading, "storage");
            new PrgDetailLoader(getActivity(), title, progressDialog, VideoSourceProtocol.STORAGE, new PrgDetailLoader.DetailCallback() {
                @Override
                public void onDetailLoaded(PrgDetail detail) {
                    if (CampusUtils.isActivityActive(getActivity())) {
                        String header = activity.getString(R.string.movie_preparation_is_not_available);
                        showMoveError(header, activity.getString(R.string.move_error_report_when_streaming_error), params, "");
                    }
                }
            }).execute(params);
        }
    }

    @Override
    public void onProgressError(Exception e) {
        // On a progress failure, the percentage text is replaced by a dash placeholder.
        userProgressView.setText("- - %");
    }

    /**
     * Inflates the layout, binds the views, sets the tab listeners and registers the LiveData
     * observers. The adapters and view models are created here, so any method that touches views,
     * adapters or view models needs onCreateView to have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        loadingDialog = new LoadingDialogFragment();
        loadingLayout = rootView.findViewById(R.id.loadingProgressLinLa);
        courseListView = rootView.findViewById(R.id.rvCourseList);
        courseListLayout = rootView.findViewById(R.id.llCourseList);
        viewMoreButton = rootView.findViewById(R.id.viewMore);
        loadingDiscussion = rootView.findViewById(R.id.llLoadingDiscussion);
        loadingMainLayout = rootView.findViewById(R.id.llLoadingMain);
        backButton = rootView.findViewById(R.id.btBack);
        titleView = rootView.findViewById(R.id.tvTitle);
        int courseIndex;
        // The host's selected tab decides the start state: 0 shows the loader, 1 calls resetView,
        // and any other value does neither. A host of another type counts as 0.
        if (getActivity() instanceof CourseSelectionActivity) {
            courseIndex = ((CourseSelectionActivity) getActivity()).getSelectedTab();
        } else if (getActivity() instanceof NavigationActivity) {
            courseIndex = ((NavigationActivity) getActivity()).getSelectedTab();
        } else {
            courseIndex = 0;
        }
        if (courseIndex != 0) {
            if (courseIndex == 1) {
                resetView();
            }
        } else {
            showLoadingLayout();
        }
        lectureAdapter = new LectureListAdapter2(getContext(), version, courseId, complId, roleType, accountId, authToken, imageCache);
        learningItems = new ArrayList<>();
        extraItems = new ArrayList<>();
        userProgressView = rootView.findViewById(R.id.user_progress);
        certificateView = rootView.findViewById(R.id.certificate);
        TextView dateTextView = rootView.findViewById(R.id.date_text);
        // isTermDisplay is unboxed here, so it must not be null. It always holds a value after onCreate.
        if (isTermDisplay) {
            dateTextView.setText(startDate + " ~ " + endDate);
        } else {
            dateTextView.setText("   ");
        }
        courseNameView = rootView.findViewById(R.id.courseNameTextView);
        courseNameView.setText(courseName);
        backgroundImage = rootView.findViewById(R.id.backgroundImage);
        userPhoto = rootView.findViewById(R.id.home_user_photo);
        PhotoLoadTask.loadInto(userPhoto, null, "s", getActivity(), imageCache);
        if (getActivity() instanceof CourseSelectionActivity) {
            courseList = ((CourseSelectionActivity) getActivity()).groupItems;
        } else if (getActivity() instanceof NavigationActivity) {
            courseList = ((NavigationActivity) getActivity()).courseItems;
        }
        // The first AccountSummary that CampusUtils.isCourseInformationUrl accepts replaces the course
        // name passed in the arguments.
        if (courseList != null) {
            for (Object courseItem : courseList) {
                if (courseItem instanceof AccountSummary) {
                    AccountSummary as = (AccountSummary) courseItem;
                    if (CampusUtils.isCourseInformationUrl(as.getLabel(), as.getAccountId())) {
                        courseName = as.getAccountId();
                        courseLabel = as.getLabel();
                        courseOrder = as.getOrder();
                        break;
                    }
                }
            }
        }
        openCourseTab = rootView.findViewById(R.id.clOpenCourse);
        allCourseTab = rootView.findViewById(R.id.clAllCourse);
        openCourseIndicator = rootView.findViewById(R.id.activeOpenCourse);
        allCourseIndicator = rootView.findViewById(R.id.activeAllCourse);
        learningListView = rootView.findViewById(R.id.learning_list);
        learningListView.setDivider(null);
        learningListView.setAdapter(lectureAdapter);
        deadlineListView = rootView.findViewById(R.id.deadline_list);
        deadlineAdapter = new LearningItemAdapter(getContext());
        deadlineListView.setAdapter(deadlineAdapter);
        noLectureLayout = rootView.findViewById(R.id.nolectureLinLa);
        noDiscussionLayout = rootView.findViewById(R.id.nodiscussionLinLa);
        noDeadlineLayout = rootView.findViewById(R.id.noDeadLineLinLa);
        lectureTabText = rootView.findViewById(R.id.btLecture);
        discussionTabText = rootView.findViewById(R.id.Discussion_Button);
        discussionTabLayout = rootView.findViewById(R.id.clDiscussionBtn);
        savedTabText = rootView.findViewById(R.id.btSaved);
        noticeTabText = rootView.findViewById(R.id.notice_Button);
        noticeTabLayout = rootView.findViewById(R.id.llNoticeBtn);
        lectureContent = rootView.findViewById(R.id.flLectureTopContent);
        discussionContent = rootView.findViewById(R.id.flDicusstionContent);
        downloadContent = rootView.findViewById(R.id.flAllDownloadContent);
        noticeContent = rootView.findViewById(R.id.flNoticeContent);
        noticeListView = rootView.findViewById(R.id.notice_all_list);
        nestedScrollView = rootView.findViewById(R.id.nsvNotice);
        noticeRefreshLayout = rootView.findViewById(R.id.srlNotice);
        noticeAdapter = new NoticeAdapter2(noticeItems, this, getContext());
        noticeLayoutManager = new WrapCustomLinearLayout(getContext());
        noticeListView.setLayoutManager(noticeLayoutManager);
        noticeListView.setAdapter(noticeAdapter);
        loadingNotice = rootView.findViewById(R.id.loading_notice);
        noNoticeLayout = rootView.findViewById(R.id.no_notice);
        courseBackView = rootView.findViewById(R.id.course_back);
        appBar = rootView.findViewById(R.id.appBarHome);
        searchDiscussionLayout = rootView.findViewById(R.id.llSearchDiscussion);
        searchEditText = rootView.findViewById(R.id.edSearchDiscussion);
        clearSearchIcon = rootView.findViewById(R.id.ivClearText);
        cancelSearchText = rootView.findViewById(R.id.tvCancel);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        progressTextLayout = rootView.findViewById(R.id.progress_text_layout);
        progressText = rootView.findViewById(R.id.progress_text);
        messageText = rootView.findViewById(R.id.message_text);
        progressFlagIcon = rootView.findViewById(R.id.progress_flag);
        lectureProgressBar = rootView.findViewById(R.id.progress_lecture);
        lectureIcon = rootView.findViewById(R.id.ic_lecture);
        progressBarOne = rootView.findViewById(R.id.progressBar1);
        progressBarTwo = rootView.findViewById(R.id.progressBar2);
        progressBarThree = rootView.findViewById(R.id.progressBar3);
        discussionIcon = rootView.findViewById(R.id.ic_discussion);
        progressInfoLayout = rootView.findViewById(R.id.llProgressInfo);
        activeNotice = rootView.findViewById(R.id.activeNotice);
        activeLecture = rootView.findViewById(R.id.activeLecture);
        activeDiscussion = rootView.findViewById(R.id.activeDiscussion);
        activeSaved = rootView.findViewById(R.id.activeSaved);
        homeFrame = rootView.findViewById(R.id.rlHome);
        markButtonFrame = rootView.findViewById(R.id.flMarkButton);
        forumButtonFrame = rootView.findViewById(R.id.flForumButton);
        unreadNoticeMark = rootView.findViewById(R.id.viewDotUnreadNotice);
        unreadDiscussionMark = rootView.findViewById(R.id.viewDotUnreadDiscussion);

        noticeTabLayout.setEnabled(true);
        lectureTabText.setEnabled(true);
        discussionTabLayout.setEnabled(true);
        savedTabText.setEnabled(true);
        // A Japanese display language gets the normal tab text size and any other language the
        // large one. The test is a substring match of the lowercase language name against two
        // string resources.
        String lang = Locale.getDefault().getDisplayLanguage().toLowerCase();
        if (lang.contains(getString(R.string.japanese)) || lang.contains(getString(R.string.japan))) {
            noticeTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size));
            lectureTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size));
            discussionTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size));
            savedTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size));
        } else {
            noticeTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size_large));
            lectureTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size_large));
            discussionTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size_large));
            savedTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.option_button_text_size_large));
        }
        TextView noLecturesTextView = rootView.findViewById(R.id.noLecturesHome);
        noLecturesTextView.setText(LocaleStrings.getLocalizedString(getContext(), Integer.valueOf(R.string.no_lectures_home)));
        int playerTextColor = ResourcesCompat.getColor(getContext().getResources(), R.color.colorPrimary, null);
        int noSelectTextColor = ResourcesCompat.getColor(getContext().getResources(), R.color.no_select, null);
        // Each tab listener disables its own tab and enables the others, so the active tab ignores
        // repeat taps. It then sets the activated states and the underline views before switching
        // content.
        noticeTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "Notice");
                noticeTabLayout.setEnabled(false);
                lectureTabText.setEnabled(true);
                discussionTabLayout.setEnabled(true);
                savedTabText.setEnabled(true);

                noticeTabLayout.setActivated(true);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(false);

                activeNotice.setVisibility(View.VISIBLE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);

                loadingDiscussion.setVisibility(View.GONE);

                showNoticeTab();
            }
        });

        lectureTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "home_watching");

                noticeTabLayout.setEnabled(true);
                lectureTabText.setEnabled(false);
                discussionTabLayout.setEnabled(true);
                savedTabText.setEnabled(true);

                noticeTabLayout.setActivated(false);
                lectureTabText.setActivated(true);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(false);

                noticeContent.setVisibility(View.GONE);
                noNoticeLayout.setVisibility(View.GONE);
                lectureContent.setVisibility(View.VISIBLE);
                discussionContent.setVisibility(View.GONE);
                downloadContent.setVisibility(View.GONE);

                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.VISIBLE);
                activeSaved.setVisibility(View.GONE);

                // The loader is hidden before the lecture child appears, whatever state it was in.
                loadingLayout.setVisibility(View.GONE);

                showLectureFragment();
                showLearningTab();
            }
        });

        discussionTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "home_recent_remark");

                noticeTabLayout.setEnabled(true);
                lectureTabText.setEnabled(true);
                discussionTabLayout.setEnabled(false);
                savedTabText.setEnabled(true);

                noticeTabLayout.setActivated(false);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(true);
                savedTabText.setActivated(false);

                noticeContent.setVisibility(View.GONE);
                noNoticeLayout.setVisibility(View.GONE);
                lectureContent.setVisibility(View.GONE);
                discussionContent.setVisibility(View.VISIBLE);
                downloadContent.setVisibility(View.GONE);

                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.VISIBLE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);

                showDiscussionFragment();
                showDiscussionTab();
            }
        });

        // The open filter tab starts activated. onResume moves a closed course to the all tab.
        openCourseTab.setActivated(true);
        openCourseTab.setOnClickListener(HomeFragment.this::selectOpenCourses);
        allCourseTab.setOnClickListener(HomeFragment.this::selectAllCourses);
        savedTabText.setOnClickListener(HomeFragment.this::showSavedCourses);

        // Applies the tab that came from the arguments or saved state, NOTICE by default.
        updateTabVisibility(playerTextColor, noSelectTextColor);
        // The 200 ms delay lets the views lay out before showTutorial measures them with
        // putBounds, since width and height are 0 before layout. Only the two listed host types
        // can show the tutorial, and only when no "tut_dialog" is already present.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof NavigationActivity && !getActivity().isFinishing()) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    if (fragmentManager != null) {
                        TutorialDialogFragment dialog = (TutorialDialogFragment) fragmentManager.findFragmentByTag("tut_dialog");
                        if (dialog == null) showTutorial(fragmentManager);
                    }
                } else if (getActivity() instanceof CourseSelectionActivity && !getActivity().isFinishing()) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    if (fragmentManager != null) {
                        TutorialDialogFragment dialog = (TutorialDialogFragment) fragmentManager.findFragmentByTag("tut_dialog");
                        if (dialog == null) showTutorial(fragmentManager);
                    }
                }
            }
        }, 200L);

        // currentFragment starts as a new LectureTopFragment that is not added here. It is
        // replaced once one of the show methods adds a child.
        currentFragment = LectureTopFragment.newInstance(courseId, courseName, complId, version, accountId, authToken, roleType, programName, lectureFilter, openedFromLink, this);

        // Opened from a link: start on the discussion tab
        if (openedFromLink) {
            FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "home_recent_remark");
            noticeTabLayout.setEnabled(true);
            lectureTabText.setEnabled(true);
            discussionTabLayout.setEnabled(false);
            savedTabText.setEnabled(true);

            noNoticeLayout.setVisibility(View.GONE);
            lectureContent.setVisibility(View.GONE);
            discussionContent.setVisibility(View.VISIBLE);
            downloadContent.setVisibility(View.GONE);

            noticeTabLayout.setActivated(false);
            lectureTabText.setActivated(false);
            discussionTabLayout.setActivated(true);
            savedTabText.setActivated(false);

            activeNotice.setVisibility(View.GONE);
            activeDiscussion.setVisibility(View.VISIBLE);
            activeLecture.setVisibility(View.GONE);
            activeSaved.setVisibility(View.GONE);

            // Mirrors the discussion tab click, then applies OPEN on the host, which must be a
            // CourseSelectionActivity. The discussion loader stays visible until setLoadingState
            // or onLoadFinished hides it.
            showDiscussionFragment();
            showDiscussionTab();
            ((CourseSelectionActivity) requireActivity()).applyFilter(CourseItemFilter.OPEN);
            loadingDiscussion.setVisibility(View.VISIBLE);
        }

        // Scoped to this fragment, unlike booleanStateViewModel, so each HomeFragment has its own
        // notice, reaction and course models.
        noticeViewModel = new ViewModelProvider(this).get(NoticeViewModel.class);
        reactionViewModel = new ViewModelProvider(this).get(ReactionViewModel.class);

        // A notification-download launch opens the file manager straight away.
        if (notiDownload) {
            startActivity(new Intent(requireContext(), FileManagerActivity.class));
        }

        // The fragment itself is the lifecycle owner, so these observers stay registered until the
        // fragment is destroyed, not only while its view exists.
        homeStateLiveData.observe(this, this::handleHomeState);
        courseViewModel = new ViewModelProvider(this).get(CourseViewModel.class);
        courseViewModel.courseResponse.observe(this, this::onCourseResponse);

        // Runs before setupContent has filled favoriteItems, so on a first creation it finds an
        // empty list and does nothing.
        markFirstFavorite();

        // Keeps searchKeywordValue in step with the box and shows the clear icon only while there
        // is text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                searchKeywordValue = s.toString();
                if (!searchKeywordValue.equals("")) {
                    clearSearchIcon.setVisibility(View.VISIBLE);
                } else {
                    clearSearchIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        clearSearchIcon.setOnClickListener(HomeFragment.this::clearSearchText);
        searchEditText.setOnEditorActionListener(HomeFragment.this::onSearchAction);
        cancelSearchText.setOnClickListener(HomeFragment.this::cancelSearch);
        markButtonFrame.setOnClickListener(HomeFragment.this::onArchiveClick);
        forumButtonFrame.setOnClickListener(HomeFragment.this::onForumButtonClick);
        noticeViewModel.errorLiveData.observe(this, HomeFragment.this::onNoticeLabelChanged);
        courseViewModel.errorLiveData.observe(this, HomeFragment.this::onCourseLabelChanged);
        reactionViewModel.errorLiveData.observe(this, HomeFragment.this::onReactionLabelChanged);
        searchAdapter = new SearchResultAdapter(requireContext(), mSearchResults);
        searchAdapter.setOnItemClickListener(HomeFragment.this::openSearchResult);
        noSearchView = rootView.findViewById(R.id.tvNoDataSearch);
        searchRecyclerView = rootView.findViewById(R.id.rvSearchDiscussion);
        searchRecyclerView.setAdapter(searchAdapter);
        searchLayoutManager = new LinearLayoutManager(requireContext());
        searchRecyclerView.setLayoutManager(searchLayoutManager);
        searchRecyclerView.setHasFixedSize(true);
        searchRecyclerView.setItemViewCacheSize(mSearchResults.size());
        reactionViewModel.searchResult.observe(this, HomeFragment.this::showSearchResults);
        reactionViewModel.filteredTranscript.observe(this, HomeFragment.this::onMarkResult);
        // The adapter holds favoriteItems itself, so setupContent's in-place refill reaches it.
        courseListAdapter = new CourseListAdapter(requireContext(), favoriteItems, version);
        courseListAdapter.setListener(this);
        courseListView.setAdapter(courseListAdapter);
        courseListView.setLayoutManager(new LinearLayoutManager(requireContext()));
        reactionViewModel.errorBodyLiveData.observe(this, HomeFragment.this::onRequestError);
        // courseName may already have been replaced by the AccountSummary loop above.
        titleView.setText(courseName);
        backButton.setOnClickListener(HomeFragment.this::onBackClicked);
        return rootView;
    }

    /**
     * Only for a LectureDownloadActivity host that is not finishing. Without a network connection,
     * the check warns and nothing starts. The loader's callback shows the not-available dialog
     * with the streaming error text, titled with lectureName.
     */
    public void streamVideo(final LearningParams params, final String lectureName, String lectureNo) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && activity instanceof LectureDownloadActivity) {
            if (!NetworkStatus.checkNetworkAndWarn((LectureDownloadActivity) activity)) {
                return;
            }
            progressDialog = FragmentNavigator.showLoadingDialog(requireActivity().getSupportFragmentManager(), R.string.loading, "streaming");
            new PrgDetailLoader(getActivity(), lectureNo, progressDialog, VideoSourceProtocol.HTTP, new PrgDetailLoader.DetailCallback() {
                @Override
                public void onDetailLoaded(PrgDetail detail) {
                    if (CampusUtils.isActivityActive(getActivity())) {
                        String header = getActivity().getString(R.string.movie_preparation_is_not_available);
                        String message = getActivity().getString(R.string.move_error_report_when_streaming_error);
                        showMoveError(header, message, params, lectureName);
                    }
                }
            }).execute(params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer ends every status poll that startLectureDownload started, and purge
        // drops the cancelled tasks. The downloader's receiver is stopped so that it does not
        // outlive the fragment.
        refreshTimer.cancel();
        refreshTimer.purge();
        FileDownloader downloader = fileDownloader;
        if (downloader != null) {
            downloader.stopReceiver();
        }
    }

    /**
     * The full loader is skipped while a mark request is pending, and also before the view is
     * bound.
     */
    public void showLoadingLayout() {
        if (!markRequested) {
            View layout = loadingLayout;
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBack() {
        HomeCallback callback = homeCallback;
        if (callback == null) {
            if (getActivity() instanceof CourseSelectionActivity) {
                ((CourseSelectionActivity) getActivity()).reloadCourses();
            }
        } else {
            callback.onBack();
        }
    }

    /**
     * The parameters reach the dialog as a LetterCodec string under "frag". ReferenceChooserDialog
     * finds this fragment through getTargetFragment() in onAttach, which relies on the setTargetFragment(this, 0) call.
     * prepareDownload then runs on this thread right after the commit.
     */
    public void openMaterialDetail(LearningParams params) {
        try {
            Fragment dialog = new ReferenceChooserDialog();
            dialog.setTargetFragment(this, 0);
            // The download status is looked up by content id and mapped through
            // VideoFileStatus.getDownload. An IOException from encoding skips both the dialog and
            // the download.
            String serialized = LetterCodec.encode(params);
            Bundle args = new Bundle();
            args.putString("frag", serialized);
            dialog.setArguments(args);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(dialog, "ChooseReferenceDialogFragment");
            fragmentTransaction.commitAllowingStateLoss();
            prepareDownload(params, VideoFileStatus.getDownload(VideoFileDao.getVideoRecord(getActivity(), params.getContentId()).getAsInteger("video_download_status")));
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Requests the material at materialUrl while the loading dialog shows. The answer arrives in
     * onLoaded(MaterialFile) or onError, and both dismiss the dialog. prepareDownload then runs at
     * once on this thread, apart from that request.
     */
    public void showMaterialsLoader(LearningParams params, String materialUrl) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            progressDialog = FragmentNavigator.showLoadingDialog(getActivity().getSupportFragmentManager(), R.string.loadingMsg, "showMaterial");
            new MaterialRepository(getContext()).requestVideoMaterial(params.getContentId(), materialUrl, params.getAccountId(), params.getAuthToken(), this);
            prepareDownload(params, VideoFileStatus.getDownload(VideoFileDao.getVideoRecord(getActivity(), params.getContentId()).getAsInteger("video_download_status")));
        }
    }

    @Override
    public void setTabsEnabled(boolean isFlag, boolean isTabSelected, int position) {
        if (position != 1) {
            if (position != 2) {
                noticeFlag = isTabSelected;
            } else {
                discussionFlag = isTabSelected;
            }
        } else {
            lectureFlag = isTabSelected;
        }
    }

    /**
     * Version 2 courses get a TxCourseItemLec and others a CourseItemLec, and LectureListFragment
     * receives one of them with null for the other. The list replaces R.id.rlHome on the back
     * stack.
     */
    @Override
    public void onLectureClick(CourseModule item) {
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        LectureListFragment lectureListFragment;
        if (version == 2) {
            TxCourseItemLec lec = toTxCourseItemLec(item);
            lectureListFragment = LectureListFragment.newInstance(version, courseId, complId, accountId, authToken, roleType, courseName, programName, lec, null);
        } else {
            CourseItemLec lec = toCourseItemLec(item);
            lectureListFragment = LectureListFragment.newInstance(version, courseId, complId, accountId, authToken, roleType, courseName, programName, null, lec);
        }
        fragmentTransaction.replace(R.id.rlHome, lectureListFragment, "LectureListFragment");
        fragmentTransaction.addToBackStack("LectureListFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The first-run tutorial over the course home. Its pages frame the title bar, the notice and
     * discussion buttons and the tab row; a button that is not shown drops its page. It is shown
     * once: the flag is written as it is shown.
     */
    private void showTutorial(FragmentManager fragmentManager) {
        SharedPreferences pref = requireContext().getSharedPreferences("Home", Context.MODE_PRIVATE);
        if (pref.getBoolean("home_tutorial", false) || rootView == null) return;
        Bundle args = new Bundle();
        // The title row's bounds are those of titleView's parent, and the tab bar's are those of
        // the notice tab's parent.
        putBounds(args, "titleLinLay", (View) titleView.getParent());
        putBounds(args, "programNotifButton", noticeTabLayout);
        putBounds(args, "courseNotifButton", discussionTabLayout);
        putBounds(args, "tabsBar", (View) noticeTabLayout.getParent());
        args.putInt("statusbarHeight", CampusUtils.getStatusBarHeight(requireActivity()));
        TutorialDialogFragment dialog = new TutorialDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "tut_dialog");
        pref.edit().putBoolean("home_tutorial", true).apply();
    }

    /**
     * Stores screen location and size under the name plus "Location" and "Size", so "tabsBar"
     * gives "tabsBarLocation" and "tabsBarSize". The size is 0 by 0 for a view that has not been
     * laid out.
     */
    private static void putBounds(Bundle args, String name, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        args.putIntArray(name + "Location", location);
        args.putIntArray(name + "Size", new int[]{view.getWidth(), view.getHeight()});
    }

    /**
     * Opens the error report form with the params. Request code 0 matches no branch in
     * onActivityResult.
     */
    public void openSupport(LearningParams params) {
        Intent intent = new Intent(getActivity(), SupportActivity.class);
        intent.putExtra("SUPPORT_TYPE", "REPORT_ERROR");
        intent.putExtra("courseName", courseName);
        intent.putExtra("courseId", Integer.toString(courseId));
        intent.putExtra("lectureName", "");
        intent.putExtra("LearningParams", params);
        intent.putExtra("explanation", "");
        startActivityForResult(intent, 0);
    }

    /**
     * Nothing happens once the activity is destroyed. Items the user's role or the version may not
     * open show the attend message instead. Lecture type 1 plays the downloaded copy when its
     * status is OK and streams otherwise, type 8 opens the questionnaire, and any other type does
     * nothing.
     */
    @Override
    public void openVideo(LearningItem item) {
        if (CampusUtils.isActivityDestroyed(getActivity())) {
            return;
        }
        String message = PlaybackHelper.getAttendMessage(getActivity(), item);
        if (!LearningItem.canAccess(item, version, roleType)) {
            new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .show();
            return;
        }
        int materialType = item.getLectureType();
        if (materialType != 1) {
            if (materialType == 8) {
                openEnquete(item);
            }
        } else {
            LearningParams params = toLearningParams(item);
            VideoFileStatus download = VideoFileStatus.getDownload(VideoFileDao.getVideoRecord(getActivity(), params.getContentId())
                    .getAsInteger("video_download_status"));
            String lectureName = LectureListAdapter2.formatDescription(item.getLectureNo(), item.getSummary());
            if (download == VideoFileStatus.OK) {
                playLocalVideo(params, item.getLectureNo());
            } else {
                streamVideo(params, lectureName, item.getLectureNo());
            }
        }
    }

    /**
     * true only hides the three loaders. false also expands the app bar once after a filter
     * change, shows the search bar, restores the 48 dp scroll and, in landscape, lets the header
     * scroll and collapses it. loadingVisible is set in both cases.
     */
    public void setLoadingState(boolean updated) {
        if (updated) {
            loadingLayout.setVisibility(View.GONE);
            loadingMainLayout.setVisibility(View.GONE);
            loadingDiscussion.setVisibility(View.GONE);
            loadingVisible = true;
        } else {
            if (filterChanged) {
                appBar.setExpanded(true);
                filterChanged = false;
            }
            loadingLayout.setVisibility(View.GONE);
            searchDiscussionLayout.setVisibility(View.VISIBLE);
            loadingMainLayout.setVisibility(View.GONE);
            loadingDiscussion.setVisibility(View.GONE);
            loadingVisible = true;
            scrollToSavedPosition();
            if (CampusUtils.isAvailable(getContext())
                    && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                onStateChanged(Boolean.TRUE);
                appBar.setExpanded(false);
            }
        }
    }

    public void stopRefreshing() {
        noticeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pull-to-refresh entry, also reached from onDismiss and from request code 4. On the notice
     * tab the paging state goes back to page 1 first. Refreshing only happens on a
     * CourseSelectionActivity host. The spinner is stopped on any host.
     */
    @Override
    public void onRefresh() {
        if (noticeTabLayout.isActivated()) {
            noticeItems.clear();
            noticeLoaded = false;
            noticeFinished = false;
            noticePage = 1;
        }
        if (getActivity() != null && getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
            if (savedTabText.isActivated()) {
                // The saved tab's current child is picked by tabIndex, which comes from
                // setTabIndex: 2 is the material list, 3 drafts, 4 saved memos, anything else the
                // file manager. Each child is only touched when it is found by tag and passes
                // isVisible().
                switch (tabIndex) {
                    case 2: {
                        Fragment materialFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("MaterialFragment");
                        if (materialFragment != null && materialFragment.isVisible()) {
                            ((FileManagerFragment) materialFragment).resetAndReload();
                        }
                        break;
                    }
                    case 3: {
                        Fragment draftListFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("DraftListFragment");
                        if (draftListFragment != null && draftListFragment.isVisible()) {
                            ((DraftListFragment) draftListFragment).onRefresh();
                        }
                        break;
                    }
                    case 4: {
                        Fragment memoSavedFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("MemoSavedFragment");
                        if (memoSavedFragment != null && memoSavedFragment.isVisible()) {
                            ((MemoSavedFragment) memoSavedFragment).onRefresh();
                        }
                        break;
                    }
                    default: {
                        Fragment fileManagerFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("FileManagerFragment");
                        if (fileManagerFragment != null && fileManagerFragment.isVisible()) {
                            ((FileManagerFragment) fileManagerFragment).resetAndReload();
                        }
                        break;
                    }
                }
            } else {
                // Off the saved tab, the host reloads with the current filter.
                activity.applyFilter(currentFilter);
            }
        }
        stopRefreshing();
    }

    /**
     * Runs CompletionTask for the params with no callback. onButtonClick refreshes the host's
     * progress after request code 100.
     */
    public void completeLecture(LearningParams params) {
        FragmentActivity activity = getActivity();
        new CompletionTask(activity, params, null).execute();
    }

    /**
     * Any No or cancel still refreshes the lecture list after the base handling.
     */
    @Override
    public void onNegativeClick(int requestCode, Bundle args) {
        super.onNegativeClick(requestCode, args);
        refreshLectureAdapter();
    }

    /**
     * The flag makes the next onResume reload discussions and the filter once.
     */
    @Override
    public void onAnnouncementClick() {
        // Set the return flag
        returnFromAnnouncement = true;
        Intent intent = new Intent(requireContext(), CourseAnnouncementActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("courseId", courseId);
        startActivity(intent);
    }

    /**
     * Codes 800 and 200 only refresh the lecture list. Every other code runs its action, if it has
     * one, then refreshes the host's progress and returns without refreshing the list: 100
     * completes the lecture, 300 downloads unless which is 2, 400 opens support, and 600 retakes
     * the test. The -1 dialogs match no action and only refresh progress.
     */
    @Override
    public void onButtonClick(int requestCode, int which, Bundle args) {
        super.onButtonClick(requestCode, which, args);
        if (requestCode != 800 && requestCode != 200) {
            if (requestCode == 100) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.ACTION, "home_lecture_completed");
                completeLecture((LearningParams) args.getSerializable("LearningParams"));
            } else if (requestCode == 300) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.ACTION, "home_start_download");
                if (which != 2) {
                    startLectureDownload((LearningParams) args.getSerializable("LearningParams"), args.getString("lectureName"));
                }
            } else if (requestCode == 400) {
                openSupport((LearningParams) args.getSerializable("LearningParams"));
            } else if (requestCode == 600) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.ACTION, "home_retake_test");
                openComprehensionTest((LearningParams) args.getSerializable("LearningParams"), args.getString("title"));
            }
            if (getActivity() instanceof NavigationActivity) {
                NavigationActivity navigationActivity = (NavigationActivity) getActivity();
                if (navigationActivity != null) {
                    navigationActivity.refreshProgress();
                }
            } else if (getActivity() instanceof CourseSelectionActivity) {
                CourseSelectionActivity courseSelectionActivity = (CourseSelectionActivity) getActivity();
                if (courseSelectionActivity != null) {
                    courseSelectionActivity.refreshProgress();
                }
            }
            return;
        }
        refreshLectureAdapter();
    }

    /**
     * Builds the discussion list with its arguments, including openedFromLink as isOpenFromMail,
     * and replaces R.id.rlHome on the back stack. Nothing is committed, and the flag is kept, when
     * the view is gone or has no R.id.rlHome inside it.
     */
    @Override
    public void openDiscussion(int version, int fid, String title, String msgType, Boolean readOnly, int roleType, Boolean favorite) {
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        discussionListFragment = new DiscussionListFragment();
        discussionListFragment.setCallback(this);
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putInt("fid", fid);
        args.putInt("version", version);
        args.putString("title", title);
        args.putBoolean("readOnly", readOnly);
        args.putInt("courseId", courseId);
        args.putBoolean("isOpenFromMail", openedFromLink);
        args.putInt("roleType", roleType);
        args.putString("msgtype", msgType);
        args.putBoolean(IntentKeys.discussionFavoriteKey, favorite);
        discussionListFragment.setArguments(args);
        if (getView() != null) {
            if (getView().findViewById(R.id.rlHome) == null) {
                return;
            }
            fragmentTransaction.replace(R.id.rlHome, discussionListFragment, "DiscussionListFragment");
            fragmentTransaction.addToBackStack("DiscussionListFragment");
            fragmentTransaction.commitAllowingStateLoss();
            openedFromLink = false;
        }
    }

    /**
     * The title prefers the Tx title. A module of type "ANN" opens with message type "1", and any
     * other type with "0"; the list is never read-only from here.
     */
    @Override
    public void onBbsClick(CourseModule m) {
        openDiscussion(version, m.getFid(), m.getTxTitle() == null ? m.getTitle() : m.getTxTitle(), m.getType().equals("ANN") ? "1" : "0", Boolean.FALSE, roleType, m.getFavorite());
    }

    @Override
    public void onItemsFiltered(ArrayList filtered, CourseItemFilter itemFilter) {
        refreshLectureAdapter();
    }

    /**
     * Adds the app bar offset listener that onStop removes, points the adapters at this fragment
     * and redraws the progress header from the session's CourseDetail.
     */
    @Override
    public void onResume() {
        super.onResume();
        appBar.addOnOffsetChangedListener(this);
        lectureAdapter.setListener(this);
        refreshLectureAdapter();
        deadlineAdapter.setListener(this);
        noticeAdapter.notifyDataSetChanged();
        noticeRefreshLayout.setOnRefreshListener(this);
        CourseDetail detail = SessionHolder.getInstance().getAccount();
        courseDetail = detail;
        if (detail != null) {
            // The progress header is hidden only when status color, criteria percent and lecture
            // percent are all null.
            if (detail.getStatusColor() == null && courseDetail.getCriteriaPercent() == null && courseDetail.getLecComplatePercent() == null) {
                progressLayout.setVisibility(View.GONE);
                progressTextLayout.setVisibility(View.GONE);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                progressTextLayout.setVisibility(View.VISIBLE);
            }
            if (courseDetail.getStatusColor() != null) {
                progressFlagIcon.setVisibility(View.VISIBLE);
                // Each known color gets its own icon. An unrecognised value keeps whatever
                // drawable was there before.
                if (courseDetail.getStatusColor().equals("BLUE")) {
                    progressFlagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ico_status_01));
                } else if (courseDetail.getStatusColor().equals("GREEN")) {
                    progressFlagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ico_status_02));
                } else if (courseDetail.getStatusColor().equals("YELLOW")) {
                    progressFlagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ico_status_03));
                } else if (courseDetail.getStatusColor().equals("RED")) {
                    progressFlagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ico_status_04));
                } else if (courseDetail.getStatusColor().equals("N/A")) {
                    progressFlagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ico_status_05));
                }
            } else {
                progressFlagIcon.setVisibility(View.INVISIBLE);
            }
            if (courseDetail.getLecComplatePercent() != null) {
                progressText.setVisibility(View.VISIBLE);
                lectureProgressBar.setVisibility(View.VISIBLE);
                lectureIcon.setVisibility(View.VISIBLE);
                int progress;
                // Integer percentage of completed over delivered lectures, 0 when none were
                // delivered: 7 of 20 gives 35 and 1 of 3 gives 33. The ring is first filled to 100
                // and switched to the blue drawable only below 100, so 100 or more shows a full
                // ring in the default drawable.
                if (courseDetail.getLecDelivered() == 0) {
                    progress = 0;
                } else {
                    progress = (courseDetail.getLecComplated() * 100) / courseDetail.getLecDelivered();
                }
                lectureProgressBar.setProgress(100);
                if (progress < 100) {
                    lectureProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circular_blue_progress_bar));
                    lectureProgressBar.setProgress(progress);
                }
            } else {
                progressText.setVisibility(View.INVISIBLE);
                lectureIcon.setVisibility(View.INVISIBLE);
                lectureProgressBar.setVisibility(View.INVISIBLE);
            }
            if (courseDetail.getCriteriaPercent() != null) {
                messageText.setVisibility(View.VISIBLE);
                discussionIcon.setVisibility(View.VISIBLE);
                progressBarOne.setVisibility(View.VISIBLE);
                int progress;
                // Posts over required posts as a percentage, spread over three rings. 30 of 20
                // gives 150: a full first ring and 50 on the second. 50 of 20 gives 250: 100, 200
                // and 50. Exactly 100 matches no branch and leaves the first ring full in the
                // default drawable.
                if (courseDetail.getCriteriaPostCount() == 0) {
                    progress = 0;
                } else {
                    progress = (courseDetail.getPostCount() * 100) / courseDetail.getCriteriaPostCount();
                }

                progressBarOne.setProgress(100);

                if (progress < 100) {
                    progressBarOne.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circular_blue_progress_bar));
                    progressBarOne.setProgress(progress);
                } else if (100 < progress && progress <= 200) {
                    discussionIcon.setVisibility(View.INVISIBLE);
                    progressBarOne.setVisibility(View.VISIBLE);
                    progressBarOne.setProgress(100);

                    progressBarTwo.setVisibility(View.VISIBLE);
                    progressBarTwo.setProgress(progress - 100);
                } else if (progress > 200) {
                    discussionIcon.setVisibility(View.INVISIBLE);
                    progressBarOne.setVisibility(View.VISIBLE);
                    progressBarOne.setProgress(100);

                    progressBarTwo.setVisibility(View.VISIBLE);
                    progressBarTwo.setProgress(200);

                    progressBarThree.setVisibility(View.VISIBLE);
                    progressBarThree.setProgress(progress - 200);
                }
            } else {
                messageText.setVisibility(View.INVISIBLE);
                progressBarOne.setVisibility(View.INVISIBLE);
                progressBarTwo.setVisibility(View.INVISIBLE);
                progressBarThree.setVisibility(View.INVISIBLE);
                discussionIcon.setVisibility(View.INVISIBLE);
            }
        }
        HomeCallback callback = homeCallback;
        if (callback != null) {
            callback.onShown();
        }
        // A closed course always opens on the All filter with the All tab active. Otherwise the
        // filter resets to OPEN on every onResume.
        if (isClosedCourse) {
            allCourseTab.setEnabled(false);
            openCourseTab.setActivated(false);
            allCourseTab.setActivated(true);
            savedTabText.setActivated(false);
            openCourseTab.setEnabled(true);
            savedTabText.setEnabled(true);
            allCourseIndicator.setVisibility(View.VISIBLE);
            courseListLayout.setVisibility(View.VISIBLE);
            openCourseIndicator.setVisibility(View.GONE);
            activeSaved.setVisibility(View.GONE);
            downloadContent.setVisibility(View.GONE);
            currentFilter = CourseItemFilter.ALL;
        } else {
            currentFilter = CourseItemFilter.OPEN;
        }
        // Reload once after returning from the announcement screen, then clear the flag so later
        // onResume calls don't repeat it.
        if (returnFromAnnouncement) {
            ((CourseSelectionActivity) requireActivity()).requestDiscussionPage("");
            ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
            returnFromAnnouncement = false;
        }
        // Clears the busy state that onBackClicked set on the host.
        if (CampusUtils.isAvailable(getActivity()) && getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).setBusyState(Boolean.FALSE);
        }
    }

    /**
     * DONE asks to confirm completion again with request code 100. NONE, STARTED and UNVIEWED go
     * to the base completion prompt. Any other status does nothing.
     */
    @Override
    public void markComplete(LearningItem item) {
        LearningParams params = toLearningParams(item);
        switch (item.getStatus()) {
            case DONE:
                showCompleteConfirm(params);
                break;
            case NONE:
            case STARTED:
                showCompleteLecturePrompt(params);
                break;
            case UNVIEWED:
                showCompleteLecturePrompt(params);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the keys onCreate reads back from saved state. "selectedButton" must always be present,
     * because onCreate parses it with valueOf.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putInt("org", org);
        outState.putInt("complId", complId);
        outState.putInt("version", version);
        outState.putString("courseName", courseName);
        outState.putInt("courseId", courseId);
        outState.putInt("roleType", roleType);
        // isTermDisplay here and filterValue below are unboxed; both hold values once onCreate has
        // run.
        outState.putBoolean("isTermDisplay", isTermDisplay);
        outState.putString("start", startDate);
        outState.putString("end", endDate);
        outState.putString("courseImageUrl", courseImageUrl);
        outState.putString("selectedButton", selectedButton.name());
        outState.putString("programName", programName);
        outState.putBoolean("isOpenFromLink", openedFromLink);
        outState.putBoolean("isNotiDownload", notiDownload);
        outState.putBoolean("isClosedCourse", isClosedCourse);
        outState.putInt("fid", fid);
        outState.putInt("lpInfoUnreadCount", lpInfoUnread);
        outState.putInt("msgUnreadCount", msgUnread);
        outState.putInt("filter", filterValue);
    }

    /**
     * VideoCallback failure. The loading dialog is dismissed, allowing state loss, and cleared
     * before the failure dialog is shown.
     */
    @Override
    public void onError(Exception exception) {
        DialogFragment dialog = progressDialog;
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        new AlertDialogFragment.Builder(this)
                .setTitle(getContext().getString(R.string.can_not_view))
                .setMessage(getContext().getString(R.string.download_failed))
                .setRequestCode(-1)
                .setPositiveLabelRes(R.string.yes)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Child callback that hides all three loaders whatever markRequested holds.
     */
    @Override
    public void onLoadFinished() {
        loadingLayout.setVisibility(View.GONE);
        loadingMainLayout.setVisibility(View.GONE);
        loadingDiscussion.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener that onResume adds, so repeated resumes do not stack listeners.
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    public void setCourseFilter(CourseItemFilter filter) {
        // Kept for the next ProgramFragment that showDiscussionFragment creates.
        this.courseFilter = filter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting in landscape makes the header scrollable and collapses it at once.
        if (CampusUtils.isAvailable(getContext())
                && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustAppBarLayout(Boolean.TRUE);
            appBar.setExpanded(false);
        }
    }

    /**
     * OK and ARCHIVE report an already finished download, ENTRY and LOADING do nothing, NG offers
     * a retry, and any other status asks to confirm a new download.
     */
    @Override
    public void downloadLecture(LearningItem item) {
        LearningParams params = toLearningParams(item);
        VideoFileStatus status = VideoFileDao.getDownloadStatusByKey(getContext(), params.getContentId());
        String lectureName = LectureListAdapter2.formatDescription(item.getLectureNo(), item.getSummary());
        switch (status) {
            case OK:
            case ARCHIVE:
                showAlreadyCompleted(params);
                break;
            case ENTRY:
            case LOADING:
                break;
            case NG:
                showRetryDownload(params, lectureName);
                break;
            default:
                showDownloadConfirm(params, lectureName);
                break;
        }
    }

    /**
     * The item is cast by its version, to TxCourseItemLec for 2 and CourseItemLec otherwise, so an
     * item of the other class throws ClassCastException. This method uses commit(), which throws
     * IllegalStateException once the state has been saved.
     */
    @Override
    public void openLectureList(int courseId, int complId, String accountId, String authToken, int roleType, int position, CourseItem2 courseItem) {
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.rlHome,
                courseItem.getVersion() == 2
                        ? LectureListFragment.newInstance(courseItem.getVersion(), courseId, complId, accountId, authToken, roleType, courseName, programName, (TxCourseItemLec) courseItem, null)
                        : LectureListFragment.newInstance(courseItem.getVersion(), courseId, complId, accountId, authToken, roleType, courseName, programName, null, (CourseItemLec) courseItem),
                "LectureListFragment");
        fragmentTransaction.addToBackStack("LectureListFragment");
        fragmentTransaction.commit();
    }

    /**
     * An item without materials gets the no-material prompt. Params that carry no material list
     * yet go to showMaterialsLoader with params.getLanguage() as the URL; otherwise the chooser
     * dialog lists the materials.
     */
    @Override
    public void downloadMaterial(LearningItem item) {
        if (!item.getMaterials().isEmpty()) {
            LearningParams params = toLearningParams(item);
            if (params.getMaterials() == null) {
                showMaterialsLoader(params, params.getLanguage());
            } else {
                openMaterialDetail(params);
            }
        } else {
            showMaterialPrompt();
        }
    }

    /**
     * && binds tighter than ||, so the test opens when either button is both visible and enabled.
     * A finished lecture with at least one attempt asks first and shows the score; any other
     * lecture goes straight to the test. A button that is enabled but not visible shows the
     * exercise dialog instead.
     */
    @Override
    public void openTest(LearningItem item) {
        if (item.getTestButton().isVisible() && item.getTestButton().isEnabled()
                || item.getAnswerButton().isVisible() && item.getAnswerButton().isEnabled()) {
            LearningParams params = toLearningParams(item);
            LearningItem.Comprehension comprehension = item.getComprehension();
            if (item.getStatus() == LearningItem.ENUM_LEC_STATUS.DONE && comprehension != null && comprehension.getAttemptCount() > 0) {
                showExerciseConfirm(params, comprehension.getScore(), StringUtil.orDefault(item.getSummary(), " "));
            } else {
                openComprehensionTest(params, StringUtil.orDefault(item.getSummary(), " "));
            }
        } else if (item.getTestButton().isEnabled() || item.getAnswerButton().isEnabled()) {
            showExerciseDialog();
        }
    }

    @Override
    public void setLectureFilter(CourseItemFilter filter) {
        this.lectureFilter = filter;
    }

    /**
     * Passes the message, the post and the forum as Gson JSON strings, and the message's HTML
     * content as the title. Request code 123 matches no branch in onActivityResult.
     */
    @Override
    public void onThreadSelected(String forumName, String noticeInfoUrl, MessageItem msg, PostMsgItem mPostMsgItem, ForumItem forumItem, int roleType, boolean isFeedback) {
        Intent intent = new Intent(getContext(), DiscussionActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("selectedItem", new Gson().toJson(msg));
        intent.putExtra("mPostMsgItem", new Gson().toJson(mPostMsgItem));
        intent.putExtra("forumItem", new Gson().toJson(forumItem));
        intent.putExtra("version", version);
        intent.putExtra("fid", forumItem.getForumId());
        intent.putExtra("title", msg.getHtmlContent());
        intent.putExtra("courseId", courseId);
        intent.putExtra("msgtype", msg.getMessageType());
        intent.putExtra("roleType", roleType);
        intent.putExtra("isFeedback", isFeedback);
        startActivityForResult(intent, 123);
    }

    @Override
    public void onStateChanged(Boolean expandable) {
        // Child callback: true lets the portrait header scroll and false pins it.
        adjustAppBarLayout(expandable);
    }

    /**
     * iid must be numeric, because Integer.valueOf parses it. The item is marked read locally at
     * once, and InfoCheckTask sends every id clicked so far, with empty callbacks. The detail
     * extras use keys ending in ";", such as "iid;", and the receiving activity must read them
     * under those keys.
     */
    @Override
    public void onNoticeClick(View view, String iid, String titleName, String sectionName, String courseNameDetail,
                              String personInCharge, String dateTime, int position) {
        selectedIds.add(Integer.valueOf(iid));
        noticeItems.get(position).setIsUnread(false);
        InfoCheckTask task = new InfoCheckTask(accountId, authToken, Boolean.FALSE, getActivity(), selectedIds, Boolean.TRUE);
        task.setListener(new InfoCheckTask.InfoCheckListener() {
            @Override
            public void onCheckSucceeded(Boolean result, Boolean error) {}

            @Override
            public void onCheckFinished() {}
        });
        task.execute();
        Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("iid;", iid);
        intent.putExtra("titleName;", titleName);
        intent.putExtra("sectionName;", sectionName);
        intent.putExtra("courseNameDetail;", courseNameDetail);
        intent.putExtra("personInCharge;", personInCharge);
        intent.putExtra("dateTime;", dateTime);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape collapses the header. In portrait, the active course or saved tab is rebuilt
        // as its click handler would build it, without the loading guard. The checks run in order,
        // but each branch deactivates the other tabs, so at most one runs: an active open tab
        // clears the all and saved flags before they are tested.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustAppBarLayout(Boolean.TRUE);
            appBar.setExpanded(false);
        } else {
            // Restore tab state in portrait mode
            if (openCourseTab.isActivated()) {
                nestedScrollView.setScrollY(dpToPx(requireContext(), 48));

                openCourseTab.setEnabled(false);
                openCourseTab.setActivated(true);
                allCourseTab.setActivated(false);
                savedTabText.setActivated(false);
                allCourseTab.setEnabled(true);
                savedTabText.setEnabled(true);

                openCourseIndicator.setVisibility(View.VISIBLE);
                courseListLayout.setVisibility(View.VISIBLE);
                allCourseIndicator.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);
                downloadContent.setVisibility(View.GONE);
                currentFilter = CourseItemFilter.OPEN;
                ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
                searchDiscussionLayout.setVisibility(View.VISIBLE);
                filterChanged = true;
            }
            if (allCourseTab.isActivated()) {
                nestedScrollView.setScrollY(dpToPx(requireContext(), 48));
                allCourseTab.setEnabled(false);
                openCourseTab.setActivated(false);
                allCourseTab.setActivated(true);
                savedTabText.setActivated(false);
                openCourseTab.setEnabled(true);
                savedTabText.setEnabled(true);

                allCourseIndicator.setVisibility(View.VISIBLE);
                courseListLayout.setVisibility(View.VISIBLE);
                openCourseIndicator.setVisibility(View.GONE);
                activeSaved.setVisibility(View.GONE);
                downloadContent.setVisibility(View.GONE);
                currentFilter = CourseItemFilter.ALL;
                ((CourseSelectionActivity) requireActivity()).applyFilter(currentFilter);
                searchDiscussionLayout.setVisibility(View.VISIBLE);
                filterChanged = true;
            }
            if (savedTabText.isActivated()) {
                FAUtil.logEvent(FAUtil.EventCategory.CAMPUS, FAUtil.EventAction.SELECT, "home_notyet_submitted");

                noticeTabLayout.setEnabled(true);
                lectureTabText.setEnabled(true);
                discussionTabLayout.setEnabled(true);
                savedTabText.setEnabled(false);
                openCourseTab.setEnabled(true);
                allCourseTab.setEnabled(true);

                lectureContent.setVisibility(View.GONE);
                discussionContent.setVisibility(View.GONE);
                downloadContent.setVisibility(View.VISIBLE);

                noticeTabLayout.setActivated(false);
                allCourseTab.setActivated(false);
                openCourseTab.setActivated(false);
                lectureTabText.setActivated(false);
                discussionTabLayout.setActivated(false);
                savedTabText.setActivated(true);

                activeNotice.setVisibility(View.GONE);
                activeDiscussion.setVisibility(View.GONE);
                activeLecture.setVisibility(View.GONE);
                allCourseIndicator.setVisibility(View.GONE);
                openCourseIndicator.setVisibility(View.GONE);
                activeLecture.setVisibility(View.GONE);
                activeSaved.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                loadingDiscussion.setVisibility(View.GONE);
                courseListLayout.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.GONE);

                Intent filterIntent = new Intent("INTENT_FILTER_DOWNLOAD_AIRSEARCH");
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(filterIntent);

                // A new download child replaces the previous one, as in showSavedCourses.
                showDownloadFragment();
                showDeadlineTab();
                noticeRefreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * Closing the error dialog triggers a refresh.
     */
    @Override
    public void onDismiss() {
        onRefresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Completed over total lessons as an integer percentage, 0 when there are no lessons: 3 of 8
     * gives 37 and the text "37%". Ignored before the view is bound.
     */
    @Override
    public void onLoaded(CourseProgress courseProgress) {
        if (courseProgress != null && userProgressView != null) {
            int total = courseProgress.getTotalLessons();
            int completed = courseProgress.getCompletedLessons();
            int progress = total > 0 ? completed * 100 / total : 0;
            Formatter format = new Formatter();
            format.format("%d%%", Integer.valueOf(progress));
            userProgressView.setText(format.toString());
        }
    }

    @Override
    public void onBbsLongClick(CourseModule module, View v, int itemId) {
        showMarkPopup(module, v, itemId);
    }

    /**
     * Opens the file in the system viewer for its MIME type, granting read access to its URI. With
     * no viewer installed, the not-found dialog is shown. finally dismisses the loading dialog on
     * success and on failure. Once the activity is destroyed, only the list is refreshed and the
     * dialog is left as it is.
     */
    @Override
    public void onLoaded(MaterialFile materialFile) {
        refreshLectureAdapter();
        Activity activity = getActivity();
        if (CampusUtils.isActivityDestroyed(activity)) {
            return;
        }
        Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_VIEW);
        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newIntent.setDataAndType(materialFile.getUri(getContext()), materialFile.getMimeType());
        try {
            activity.startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            new AlertDialogFragment.Builder(this)
                    .setTitle(getContext().getString(R.string.can_not_view))
                    .setMessage(getContext().getString(R.string.not_found_pdf_viewer))
                    .setRequestCode(-1)
                    .setPositiveLabelRes(R.string.yes)
                    .show();
        } finally {
            DialogFragment dialog = progressDialog;
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
        if (getActivity() instanceof NavigationActivity) {
            NavigationActivity navigationActivity = (NavigationActivity) getActivity();
        }
    }

    /**
     * The module's URL wins over its link URL, and with neither nothing happens. Downloadable
     * documents go to FileDownloader with the WebView cookies for that URL. A host containing the
     * Docs domain opens in the Docs app when it is installed and resolves the intent, otherwise in
     * any viewer. All other URLs open in WebViewActivity, and a malformed one is logged.
     */
    @Override
    public void onUrlClick(CourseModule item) {
        String url;
        if (item.getUrl() == null) {
            url = item.getLinkUrl();
        } else {
            url = item.getUrl();
        }

        if (url != null) {
            if (FileUtil.isDownloadableDocumentUrl(url)) {
                FileDownloader downloader = fileDownloader;
                if (downloader != null) {
                    downloader.startDownload(url, CookieManager.getInstance().getCookie(url));
                }
            } else {
                try {
                    if (new URL(url).getHost().contains("docs.google.com")) {
                        if (AppInstallUtils.isGoogleDocsInstalled(requireContext())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.setPackage("com.google.android.apps.docs");

                            if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } else {
                        Intent intent = new Intent(requireContext(), WebViewActivity.class);
                        intent.putExtra("url", item.getUrl() == null ? item.getLinkUrl() : item.getUrl());
                        intent.putExtra("title", item.getTxTitle() == null ? item.getTitle() : item.getTxTitle());
                        startActivity(intent);
                    }
                } catch (MalformedURLException e) {
                    AppLog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * showSearchResults hides the loader shown here when the results arrive. loadingLayout is
     * shown directly, so it appears even during a mark request.
     */
    public void searchDiscussions(String searchKeyword) {
        this.searchKeywordValue = searchKeyword;
        loadingLayout.setVisibility(View.VISIBLE);
        reactionViewModel.searchWords(accountId, authToken, courseId, searchKeyword);
    }

    @Override
    public void onShowLoading() {
        showLoadingLayout();
    }

    /**
     * The avatar load starts here, after onCreateView has bound backgroundImage, which the posted
     * runnable uses.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAvatar();
    }

    /**
     * Yes returns request code 100, which makes onButtonClick complete the lecture from the
     * "LearningParams" entry put here.
     */
    public void showCompleteConfirm(LearningParams params) {
        Bundle args = new Bundle();
        try {
            args.putSerializable("LearningParams", params);
        } catch (Exception e) {
            AppLog.errorTagged(HomeFragment.class, e.getMessage());
        }
        new AlertDialogFragment.Builder(this)
                .setTitle(getContext().getString(R.string.confirm))
                .setMessage(LocaleStrings.getLocalizedString(getContext(), R.string.do_you_complete))
                .setRequestCode(100)
                .setParams(args)
                .setPositiveLabelRes(R.string.yes)
                .setNegativeLabelRes(R.string.no)
                .show();
    }

    /**
     * An offset of 0 means fully expanded. Refresh is off outside the course tabs, and on them it
     * is on only when the bar is expanded and the scroll view is at the top.
     */
    @Override
    public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
        appBarExpanded = verticalOffset == 0;
        if (!openCourseTab.isActivated() && !allCourseTab.isActivated()) {
            noticeRefreshLayout.setEnabled(false);
        } else {
            noticeRefreshLayout.setEnabled(appBarExpanded && atTop);
        }
    }

    /**
     * Codes 1 and 2, from the test and questionnaire pages, refresh the progress of an active
     * host. Code 4, from the forum list, refreshes the way a pull does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode || 2 == requestCode) {
            FragmentActivity activity = getActivity();
            if (activity instanceof NavigationActivity && CampusUtils.isActivityActive(activity)) {
                ((NavigationActivity) getActivity()).refreshProgress();
            } else if (activity instanceof CourseSelectionActivity && CampusUtils.isActivityActive(activity)) {
                ((CourseSelectionActivity) getActivity()).refreshProgress();
            }
        }
        if (requestCode == 4) {
            onRefresh();
        }
    }

    /**
     * Shows the loader and posts the new favorite value for the forum, with an empty comment
     * array. CommentPostTask2's callback goes to onFavoriteSaved.
     */
    void updateFavoriteNotification(int forumId, Boolean favorite) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        showLoadingLayout();
        new CommentPostTask2(accountId, authToken, forumId, favorite,
                (errorResult, error) -> onFavoriteSaved(favorite, errorResult, error)).execute(new LecCommentItem[0]);
    }

    /**
     * A null list keeps the current items. Each call registers the scroll listener and a
     * courseSetting observer, then asks the view model for the setting and the results, which
     * arrive through applyCourseSetting and onCourseResponse.
     */
    public void setupContent(ArrayList<CourseModule> courseModuleItemList) {
        if (courseModuleItemList != null) {
            favoriteItems.clear();
            favoriteItems.addAll(courseModuleItemList);
        }
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) HomeFragment.this::onScrollChanged);
        courseViewModel.courseSetting.observe(this, HomeFragment.this::applyCourseSetting);
        courseViewModel.fetchCourseSetting(accountId, authToken, courseId);
        courseViewModel.loadResults(accountId, authToken, courseId);
    }

    @Override
    public void setTabIndex(Integer index) {
        tabIndex = index;
    }

    /**
     * Certificate types below 3 use the fixed certificate service with cmplid. Other types use url
     * plus "/certificate/" plus cmplId, so type 3 with cmplId 42 ends in /certificate/42. The path
     * is URL-encoded as the continue parameter after CampusUtils.secureAuthUrl plus "/direct",
     * with account and token encoded by Uri.encode.
     */
    public void showCertificate(final String url, final int cmplId, final CourseProgress courseProgress) {
        certificateView.setVisibility(View.VISIBLE);
        certificateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = courseProgress.getCertificateType() < 3
                        ? "https://www.campus.example/svlCertificate?cmplid=" + cmplId
                        : url + "/certificate/" + cmplId;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(CampusUtils.secureAuthUrl + "/direct?continue=" + URLEncoder.encode(path, "UTF-8")
                            + "&u=" + Uri.encode(accountId) + "&a=" + Uri.encode(authToken)), "text/html");
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
    }

    /**
     * Lists one button per material of the params it receives as a LetterCodec string under
     * "frag". Buttons are numbered from 1, so three materials give buttons 1, 2 and 3, followed by
     * Cancel. A material button asks the target HomeFragment to load that material's URL.
     */
    public static class ReferenceChooserDialog extends DialogFragment {
        private HomeFragment homeFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String serialized = getArguments().getString("frag");
            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ScrollView scrollView = new ScrollView(context);
            LinearLayout scrollLayout = new LinearLayout(context);
            scrollLayout.setOrientation(LinearLayout.VERTICAL);
            try {
                // A decode failure is logged, and the dialog is created without a content view.
                final LearningParams params = (LearningParams) LetterCodec.decode(serialized);
                Iterator<LearningParams.Material> iterator = params.getMaterials().iterator();
                int index = 1;
                while (iterator.hasNext()) {
                    final LearningParams.Material material = iterator.next();
                    Button button = new Button(context);
                    button.setText(context.getString(R.string.reference_button, Integer.valueOf(index)));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            homeFragment.showMaterialsLoader(params, material.getUrl());
                        }
                    });
                    scrollLayout.addView(button);
                    index++;
                }
                Button cancelBtn = new Button(context);
                cancelBtn.setText(context.getString(R.string.cancel));
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                scrollLayout.addView(cancelBtn);

                scrollView.addView(scrollLayout);
                builder.setView(scrollView);

                //ダイアログの外をクリックしたらキャンセルと認識させる
                builder.setCancelable(true);
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
            return builder.create();
        }

        /**
         * homeFragment stays null unless getTargetFragment() is a HomeFragment. Material buttons rely on it being
         * set.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof HomeFragment) {
                this.homeFragment = (HomeFragment) fragment;
            }
        }
    }
}
