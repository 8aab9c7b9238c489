/*
 * Drives the main course screen: a login task resolves the account, then onAccountLoaded starts a
 * background menu load, restores the last course chosen by that account from default
 * SharedPreferences, and fetches that course's item outline as JSON. A successful outline is
 * parsed into courseItems, split into lecture, discussion and URL lists, and handed to a four-page
 * ViewPager whose fragments call back into the public fields and methods here. Course progress is
 * requested after each full rebuild and can open an enquete dialog or a certificate. Push
 * notifications and VIEW links are classified in onCreate and onNewIntent and acted on once the
 * menu task finishes, or directly for a new in-place intent. Course state is mirrored into the
 * CourseSession singleton so onRestoreInstanceState can read it back.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CoursePagerAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseMenuAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemUrl;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLpinfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemUrl;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchAuth;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemWebType;
import com.dorvora.android.acmobileandroidzebra.enumtype.PushIntentEnum;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseItemFilterListener;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureTopFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.ProgramFragment;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.CourseEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.MenuGroup;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.Organization;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;
import com.dorvora.android.acmobileandroidzebra.receiver.PostMessageReceiver;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.AnalyticsUser;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseItemParser;
import com.dorvora.android.acmobileandroidzebra.util.CourseSelector;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.FcmRegistrar;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.HttpGetMenuList;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.LearningUrlParser;
import com.dorvora.android.acmobileandroidzebra.util.ValueUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.course.api.CourseEnqueteFetcher;
import app.course.api.CourseListFetcher;
import app.course.api.CourseListListener;
import app.course.api.CourseProgressFetcher;
import app.course.api.CourseProgressRequester;
import app.course.api.EnqueteRequester;
import app.course.api.IdListCallback;
import app.course.api.CommentSyncManager;
import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import androidx.collection.LruCache;
import app.course.list.CourseDetail;
import app.async.AccountLoginTask;
import api.model.AccountSummary;
import api.model.EntryResponse;
import app.net.CoursePrefs;
import app.net.SessionPrefs;
import app.state.CourseSession;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends LectureDownloadActivity implements CourseListFragment.CourseListCallback,
        EventListener, AlertDialogFragment.OnDialogResultListener, CourseSelector.CourseIntentListener,
        CourseProgressRequester.CourseProgressCallback {
    /**
     * Static, so it stays set after this instance is gone; handlePushIntent sets it when a VIEW
     * link is handled.
     */
    public static boolean urlLinkLaunched;
    /**
     * Static result of the entry info request: TRUE for entry status "2" or "3", or for status "4"
     * with a participant and course type 6, 9 or 45; FALSE otherwise.
     */
    public static Boolean isLearningCourse = Boolean.FALSE;
    private static boolean pendingFlag = false;
    /**
     * Boxed flag read from preferences, a TxCourseItemInfo/CourseItemInfo item or a course
     * selection result, and passed to the pager adapter.
     */
    private Boolean isTermDisplay;
    private CourseProgress courseProgress;
    /**
     * Raw parsed outline in server order. Depending on version it holds Tx-prefixed or plain item
     * classes. A successful load replaces it whole, an onError callback resets it to an empty
     * list, and a failed or empty result leaves it unchanged.
     */
    public ArrayList courseItems;
    private CoursePagerAdapter pagerAdapter;
    private CourseMenuAdapter menuAdapter;
    public ViewPager viewPager;
    public FrameLayout informationButton;
    private NavigationActivity navigationActivity;
    private DrawerLayout drawerLayout;
    public TabLayout tabLayout;
    /**
     * Saved tab index from preferences. Any value above 0 makes a full rebuild open page 2, and
     * onBackPressed treats 2 as the discussion tab that returns to course selection.
     */
    private int selectedTab;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    public RelativeLayout programTitleLayout;
    private LinearLayout noSelectionLayout;
    private Button selectProgramCourseButton;
    private LinearLayout loadingLayout;
    private View actionBarView;
    private TextView titleTextView;
    /**
     * Passed to each new CoursePagerAdapter; a course picked in the selection screen resets it to
     * NOTICE before its items load.
     */
    private HomeFragment.SelectedButton selectedButton;
    private CourseProgressRequester courseProgressRequester;
    private EnqueteRequester enqueteRequester;
    private BroadcastReceiver authSyncReceiver;
    private IntentFilter authSyncFilter;
    private PostMessageReceiver postMessageReceiver;
    private ImageButton backButton;
    /**
     * Program id restored from the per-account "_org" key and sent back to course selection when
     * leaving from the discussion tab.
     */
    private int savedOrg;
    private String programName;
    private NavigationListener navigationListener;
    /**
     * Push type read in onCreate; only "discussionReply" and "information" lead to work in
     * handlePushNotification.
     */
    private String pushType;
    /**
     * Organization id from a push extra, later overwritten by the org of any course info item
     * parsed in applyCourseItems.
     */
    private int orgId;
    /**
     * Start URL of the push; its query string carries cid, fid and treeid, which
     * parseQueryParameters extracts for discussion replies.
     */
    private String startUrl;
    /**
     * Account named by the push; compared case-insensitively with accountId before the push is
     * acted on.
     */
    private String pushAccountId;
    /**
     * Numeric text of the system notification to cancel once the push is handled.
     */
    private String notificationId;
    private ProgressDialog loadingDialog;
    private int messageId;
    private Context context = this;
    /**
     * Logged-in account from the login task; its name, auth token and description become
     * accountId, authToken and sessionId.
     */
    NamedLink account = null;
    private boolean loaded = false;
    /**
     * Prefix of every per-account preference key used here, so two accounts on one device keep
     * separate course choices.
     */
    public String accountId = "";
    public String authToken = "";
    private String sessionId = "";
    private Object lock = new Object();
    private RootObject rootObject = null;
    private MenuObject[] campusMenus = null;
    private MenuObject[] supportMenus = null;
    private MenuObject[] communityMenus = null;
    /**
     * Menu load state: 0 from MenuLoadTask construction, 1 set in doInBackground on an exception
     * other than IOException, 2 set at the start of onPostExecute.
     */
    private int menuLoadStatus = 0;
    /**
     * Set while a push captured in onCreate is being routed, cleared by handlePushNotification on
     * each of its paths.
     */
    private boolean pushInProgress = false;
    /**
     * Set in onCreate for a discussion-reply or information push; MenuLoadTask.onPostExecute
     * consumes it so the push is handled only after the menu tree is known.
     */
    private boolean pushPending = false;
    /**
     * Read and cleared by onCoursesChanged to decide whether the start URL's fid, treeid and cid
     * select a discussion.
     */
    private boolean pendingDiscussion = false;
    private boolean pendingCourseOpen = false;
    /**
     * Selected course; 0 means none, which makes setupActionBar skip the custom bar and
     * changeCourseItemFilter refuse with a toast.
     */
    public int courseId = 0;
    public int roleType = 0;
    private int complId = 0;
    /**
     * Course item format: 2 selects the Tx item list endpoint in buildCourseItemsUrl, and the
     * value is also handed to CourseItemParser.
     */
    private int version = 0;
    private CourseItemFilter courseItemFilter = CourseItemFilter.OPEN;
    /**
     * Course list filter, 1 by default; a value of 3 returned by course selection turns an OPEN
     * item filter into CLOSED.
     */
    private int courseListFilter = 1;
    public String title = "";
    public String startDate = "";
    public String endDate = "";
    /**
     * The three per-tab lists are rebuilt from courseItems on each successful load; group headers
     * appear in all three so each tab keeps its sections.
     */
    public ArrayList lectureItems = new ArrayList<>();
    public ArrayList bbsItems = new ArrayList<>();
    public ArrayList urlItems = new ArrayList<>();
    /**
     * Result of parsePushIntent; handlePushIntent switches on it and resets it to NONE at its end.
     */
    private PushIntentEnum pushIntentType = PushIntentEnum.NONE;
    private String courseImageUrl = null;
    private String programNotificationsUrl = "";
    private String courseNotificationsUrl = "";
    private String informationCode = "";
    /**
     * While this or reloadingDiscussion is set, applyCourseItems updates the existing fragments
     * instead of building a new adapter, and changeCourseItemFilter ignores calls.
     */
    private boolean reloadingLectures = false;
    private boolean reloadingDiscussion = false;
    /**
     * Set when a VIEW link carries no message path; a full rebuild then opens the lecture page,
     * and onResume passes the flag to that fragment and clears it.
     */
    private boolean openLectureTab = false;
    private boolean extraFlag = false;
    /**
     * Guards against stacking enquete dialogs; cleared by the dialog's negative button or by the
     * positive handler in onButtonClick.
     */
    private boolean enqueteDialogShowing = false;
    private boolean hasCourseInformation = false;
    /**
     * Unread count for course information, kept only when the matched item reports more than zero.
     */
    private int courseInformationCount = 0;
    private boolean hasProgramInformation = false;
    /**
     * Program information count, raised only by setInfoCount with a positive value.
     */
    private int informationCount = 0;
    /**
     * Bitmap cache exposed to fragments through this public field.
     */
    public LruCache<String, Bitmap> imageCache = BitmapCache.createMemoryCache();
    private boolean stateFlag = false;

    /**
     * Restores the last course of the current account from default SharedPreferences, then starts
     * the outline request and the entry info request. Must run after accountId and authToken are
     * set, since every key and both URLs are built from them; missing keys give courseId 0, an
     * OPEN filter and tab 0.
     */
    private void loadSavedCourse(Bundle bundle) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        courseId = defaultSharedPreferences.getInt(accountId + "_courseId", 0);
        complId = defaultSharedPreferences.getInt(accountId + "_complId", 0);
        roleType = defaultSharedPreferences.getInt(accountId + "_roleType", 0);
        version = defaultSharedPreferences.getInt(accountId + "_version", 0);
        courseItemFilter = CourseItemFilter.getFilter(defaultSharedPreferences.getInt(accountId + "_filter",
                CourseItemFilter.OPEN.getStatus()));
        title = defaultSharedPreferences.getString(accountId + "_title", "");
        isTermDisplay = defaultSharedPreferences.getBoolean(accountId + "_isTermDisplay", true);
        startDate = defaultSharedPreferences.getString(accountId + "_start", "");
        endDate = defaultSharedPreferences.getString(accountId + "_end", "");
        courseImageUrl = defaultSharedPreferences.getString(accountId + "_courseImageUrl", "");
        courseListFilter = defaultSharedPreferences.getInt(accountId + "_courseListFilter", 1);
        selectedTab = defaultSharedPreferences.getInt(accountId + "_selectedTab", 0);
        savedOrg = defaultSharedPreferences.getInt(accountId + "_org", 0);
        // The loader and title bar show while the outline loads; the drawer indicator is turned
        // off so the toolbar does not offer the drawer meanwhile.
        loadingLayout.setVisibility(View.VISIBLE);
        programTitleLayout.setVisibility(View.VISIBLE);
        noSelectionLayout.setVisibility(View.GONE);
        drawerToggle.setDrawerIndicatorEnabled(false);
        // A saved bundle only exists when the activity is recreated; the restored items show until
        // the new outline replaces them.
        if (bundle != null) {
            courseItems = (ArrayList) bundle.getSerializable("mCourseItemArray");
        }
        loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
        // The URL is built twice from the same fields: once for the listener, which logs only its
        // path, and once as the task argument.
        createEntryInfoTask(getEntryInfoUrl()).execute(new String[]{getEntryInfoUrl()});
    }

    /**
     * Installs the custom title bar for the selected course. Titles of 25 or more characters are
     * cut to 22 characters plus "...", so a 30-character title shows its first 22 characters and
     * the dots, 25 in all; shorter titles pass unchanged.
     */
    private void setupActionBar() {
        String displayTitle = title;
        if (displayTitle.length() >= 25) {
            displayTitle = displayTitle.substring(0, 22) + "...";
        }
        ActionBar bar = getSupportActionBar();
        // Nothing is installed until a course is selected or the support action bar exists.
        if (bar != null && courseId > 0) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            // Mask and value are both DISPLAY_SHOW_CUSTOM, so only that display bit is switched on
            // and the other options stay as set above.
            bar.setDisplayOptions(16, 16);
            titleTextView.setText(displayTitle);
            programTitleLayout.setVisibility(View.VISIBLE);
            // Back is routed through onBackPressed, so on the discussion tab it returns to course
            // selection instead of finishing.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationActivity.this.onBackPressed();
                }
            });
            informationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Null and empty URLs both become an empty string, so NotificationsActivity
                    // never receives a null extra for either key.
                    String courseUrl = courseNotificationsUrl != null && !courseNotificationsUrl.equals("")
                            ? courseNotificationsUrl : "";
                    String programUrl = programNotificationsUrl != null && !programNotificationsUrl.equals("")
                            ? programNotificationsUrl : "";
                    Intent intent = new Intent(context, NotificationsActivity.class);
                    intent.putExtra("AccountID", NavigationActivity.this.accountId);
                    intent.putExtra("authToken", NavigationActivity.this.authToken);
                    intent.putExtra("course_notifications_url", courseUrl);
                    intent.putExtra("program_notifications_url", programUrl);
                    NavigationActivity.this.startActivity(intent);
                }
            });
            MenuObject[] menus = this.campusMenus;
            if (menus != null) {
                AppLog.logDebug(menus.toString());
            }
            bar.setCustomView(actionBarView);
            // -1 is MATCH_PARENT, making the custom view span the whole action bar width.
            ViewGroup.MarginLayoutParams layoutParams = (ActionBar.LayoutParams) bar.getCustomView().getLayoutParams();
            layoutParams.width = -1;
            bar.getCustomView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Classifies an incoming intent. A VIEW action wins over any extras; otherwise a
     * "FileManagerFragment" fragment extra is checked before the type extra. Type "courseOpen",
     * "discussionFavorite" or the literal name of NONE set the matching value; any other type, or
     * an intent without extras, leaves pushIntentType as it was, so a "discussionReply" type keeps
     * the default NONE.
     */
    private void parsePushIntent(Intent intent) {
        BaseBundle extras = intent.getExtras();
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            pushIntentType = PushIntentEnum.URL_LINK_ACTION;
        } else if (extras != null) {
            if ("FileManagerFragment".equals(extras.getString("fragment", ""))) {
                pushIntentType = PushIntentEnum.FILEMANAGER;
            } else {
                String type = extras.getString("type");
                if (type != null && type.equals("courseOpen")) {
                    pushIntentType = PushIntentEnum.COURSE_OPEN;
                } else if (type != null && type.equals("discussionFavorite")) {
                    pushIntentType = PushIntentEnum.DISCUSSION_FAVORITE;
                } else if (type != null) {
                    PushIntentEnum none = PushIntentEnum.NONE;
                    if (type.equals(none.toString())) {
                        pushIntentType = none;
                    }
                }
            }
        }
    }

    /**
     * Shows the information button when the course or the program has notifications.
     */
    private void updateInformationButton() {
        // Everything is reset and the button hidden first, so a course without information does
        // not keep the button of the previous course.
        hasCourseInformation = false;
        courseInformationCount = 0;
        hasProgramInformation = false;
        informationCount = 0;
        informationButton.setVisibility(View.INVISIBLE);
        informationButton.setClickable(false);
        courseNotificationsUrl = "";
        // Scans the URL list for the first AccountSummary whose label and account id pass
        // isCourseInformationUrl; its label becomes the notifications URL and its order the unread
        // count. With no match the loop ends with a count of 0.
        Iterator iterator = urlItems.iterator();
        int unreadCount;
        while (true) {
            if (!iterator.hasNext()) {
                unreadCount = 0;
                break;
            }
            Object item = iterator.next();
            if (!(item instanceof AccountSummary)) {
                continue;
            }
            AccountSummary info = (AccountSummary) item;
            if (CampusUtils.isCourseInformationUrl(info.getLabel(), info.getAccountId())) {
                informationCode = info.getAccountId();
                courseNotificationsUrl = info.getLabel();
                unreadCount = info.getOrder();
                break;
            }
        }
        String url = courseNotificationsUrl;
        if (url != null && !url.equals("")) {
            informationButton.setVisibility(View.VISIBLE);
            informationButton.setClickable(true);
            hasCourseInformation = true;
            // A zero or negative count leaves courseInformationCount at 0, which lets the
            // program-level check below run.
            if (unreadCount > 0) {
                courseInformationCount = unreadCount;
            }
        } else {
            hasCourseInformation = false;
            informationButton.setVisibility(View.INVISIBLE);
            informationButton.setClickable(false);
        }
        // Falls back to program information only while the course count is 0. The first campus
        // menu entry passing isUserInformationUrl shows the button and starts loadUnreadCount;
        // when none matches, hasProgramInformation ends false.
        if (courseInformationCount == 0 && this.campusMenus != null) {
            int index = 0;
            while (true) {
                MenuObject[] menus = this.campusMenus;
                if (index >= menus.length) {
                    return;
                }
                MenuObject object = menus[index];
                if (object != null && CampusUtils.isUserInformationUrl(object.getUrl(), object.getName())) {
                    informationButton.setVisibility(View.VISIBLE);
                    informationButton.setClickable(true);
                    hasProgramInformation = true;
                    loadUnreadCount();
                    return;
                }
                hasProgramInformation = false;
                index++;
            }
        }
    }

    /**
     * Turns a freshly parsed courseItems into the per-tab lists and either builds the pager from
     * scratch or, during a reload, updates the existing fragments. Info items also refresh the
     * course metadata fields and persist them on a worker thread.
     */
    private void applyCourseItems(int selectedTab) {
        // The old lists are emptied before being replaced, so any holder of the previous list
        // objects sees them cleared.
        ArrayList bbsList = bbsItems;
        if (bbsList != null) {
            bbsList.clear();
        }
        ArrayList lectureList = lectureItems;
        if (lectureList != null) {
            lectureList.clear();
        }
        ArrayList urlList = urlItems;
        if (urlList != null) {
            urlList.clear();
        }
        ArrayList<Object> bbsCandidates = new ArrayList<>();
        ArrayList<Object> lectureCandidates = new ArrayList<>();
        ArrayList<Object> urlCandidates = new ArrayList<>();
        // Sorting rule: groups go to all three lists, bulletin-board items to discussion, lecture
        // items to lecture, and URL and learning-path items to URL. For [Group A, Lec1, Bbs1,
        // Group B, Url1] the discussion list becomes [A, Bbs1, B], lecture [A, Lec1, B] and URL
        // [A, B, Url1]; removeEmptyGroups then yields [A, Bbs1], [A, Lec1] and [B, Url1].
        for (int index = 0; index < courseItems.size(); index++) {
            Object item = courseItems.get(index);
            if (item instanceof CourseItemGroup) {
                bbsCandidates.add(item);
                lectureCandidates.add(item);
                urlCandidates.add(item);
            } else if (item instanceof CourseItemBbs) {
                bbsCandidates.add(item);
            } else if (item instanceof CourseItemLec) {
                lectureCandidates.add(item);
            } else if (item instanceof CourseItemUrl) {
                urlCandidates.add(item);
            } else if (item instanceof TxCourseItemUrl) {
                urlCandidates.add(item);
            } else if (item instanceof TxCourseItemGroup) {
                bbsCandidates.add(item);
                lectureCandidates.add(item);
                urlCandidates.add(item);
            } else if (item instanceof TxCourseItemBbs) {
                bbsCandidates.add(item);
            } else if (item instanceof TxCourseItemLec) {
                lectureCandidates.add(item);
            } else if (item instanceof TxCourseItemLpinfo) {
                urlCandidates.add(item);
            } else {
                boolean isTxInfo = item instanceof TxCourseItemInfo;
                if (isTxInfo) {
                    // The info item overwrites the current course metadata, so later code such as
                    // the new adapter sees the values sent by the server rather than those from
                    // preferences.
                    TxCourseItemInfo info = (TxCourseItemInfo) item;
                    orgId = info.getOrgId();
                    programName = info.getProgramName();
                    title = info.getCourseName();
                    isTermDisplay = info.getTermDisplay();
                    courseImageUrl = info.getImageUrl();
                    roleType = Integer.valueOf(info.getRoleType());
                    version = info.getPosition();
                    complId = info.getCmplId();
                    // Saving runs off the main thread; startDate and endDate are read from the
                    // fields when the thread runs, not when it is created.
                    new Thread() {
                        @Override
                        public void run() {
                            Context ctx = context;
                            String userId = NavigationActivity.this.accountId;
                            int org = info.getOrgId();
                            String name = info.getProgramName();
                            int infoCourseId = info.getCourseId();
                            int infoComplId = info.getCmplId();
                            String infoTitle = info.getCourseName();
                            Boolean termDisplay = info.getTermDisplay();
                            NavigationActivity activity = NavigationActivity.this;
                            CoursePrefs.saveCourseSettings(ctx, userId, org, name, infoCourseId, infoComplId, infoTitle,
                                    termDisplay, activity.startDate, activity.endDate, info.getImageUrl(),
                                    info.getRoleType(), info.getPosition());
                        }
                    }.start();
                    // The info item becomes a URL tab entry only when it has a non-empty syllabus
                    // URL.
                    if (info.getSyllabusUrl() != null && !info.getSyllabusUrl().equals("")) {
                        urlCandidates.add(item);
                    }
                } else if (isTxInfo) {
                    urlCandidates.add(item);
                } else if (item instanceof CourseItemInfo) {
                    // Same handling for the plain item format, where a non-empty second subtitle
                    // decides whether the info item joins the URL list.
                    CourseItemInfo info = (CourseItemInfo) item;
                    orgId = info.getOrgId();
                    programName = info.getProgramName();
                    title = info.getCourseName();
                    isTermDisplay = info.getTermDisplay();
                    courseImageUrl = info.getImageUrl();
                    roleType = Integer.valueOf(info.getRoleType());
                    version = info.getPosition();
                    complId = info.getCmplId();
                    if (info.getSubtitle2() != null && !info.getSubtitle2().equals("")) {
                        urlCandidates.add(item);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            Context ctx = context;
                            String userId = NavigationActivity.this.accountId;
                            int org = info.getOrgId();
                            String name = info.getProgramName();
                            int infoCourseId = info.getCourseId();
                            int infoComplId = info.getCmplId();
                            String infoTitle = info.getCourseName();
                            Boolean termDisplay = info.getTermDisplay();
                            NavigationActivity activity = NavigationActivity.this;
                            CoursePrefs.saveCourseSettings(ctx, userId, org, name, infoCourseId, infoComplId, infoTitle,
                                    termDisplay, activity.startDate, activity.endDate, info.getImageUrl(),
                                    info.getRoleType(), info.getPosition());
                        }
                    }.start();
                }
            }
        }
        // Headers without content are dropped per list, so a group holding only lecture items does
        // not show as an empty section on the discussion tab.
        bbsItems = removeEmptyGroups(bbsCandidates);
        lectureItems = removeEmptyGroups(lectureCandidates);
        urlItems = removeEmptyGroups(urlCandidates);
        // Must follow the urlItems assignment, because the information button is derived from the
        // new URL list.
        updateInformationButton();
        // Full rebuild path, taken on a first load, a course switch or any load not flagged as a
        // reload. A new adapter is created and all session state is mirrored before the pager
        // shows.
        if (!reloadingDiscussion && !reloadingLectures) {
            pagerAdapter = new CoursePagerAdapter(getSupportFragmentManager(), context, accountId, authToken, roleType,
                    orgId, courseId, complId, version, courseItemFilter, title, isTermDisplay, startDate, endDate,
                    programName, courseImageUrl, selectedButton);
            // The session slots are reused: title holds the account id, subtitle the auth token
            // and code the session id, and onRestoreInstanceState reads them back from the same
            // slots.
            CourseSession.getInstance().setTitle(accountId);
            CourseSession.getInstance().setSubtitle(authToken);
            CourseSession.getInstance().setCode(sessionId);
            CourseSession.getInstance().setSections(courseItems);
            CourseSession.getInstance().setItems(urlItems);
            CourseSession.getInstance().setProgress(courseProgress);
            CourseSession.getInstance().setMenuItems(campusMenus);
            CourseSession.getInstance().setSideMenuItems(communityMenus);
            (viewPager = (ViewPager) findViewById(R.id.container)).setAdapter(pagerAdapter);
            // With four pages, a limit of 4 keeps each page's fragment alive while swiping, so
            // getFragmentAt can reach pages that are not on screen.
            viewPager.setOffscreenPageLimit(4);
            int currentItem = viewPager.getCurrentItem();
            (tabLayout = (TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
            // The current page's tab gets the white icon and the others the dark one: page 1
            // lights lecture, 2 discussion, 3 file manager, and 0 or any other value lights home.
            int[] icons = currentItem != 1
                    ? currentItem != 2
                    ? currentItem != 3
                    ? new int[]{R.drawable.t_ic_home_w,
                    R.drawable.t_ic_lecture_b,
                    R.drawable.t_ic_discussion_b,
                    R.drawable.t_ic_filemanager_b}
                    : new int[]{R.drawable.t_ic_home_b,
                    R.drawable.t_ic_lecture_b,
                    R.drawable.t_ic_discussion_b,
                    R.drawable.t_ic_filemanager_w}
                    : new int[]{R.drawable.t_ic_home_b,
                    R.drawable.t_ic_lecture_b,
                    R.drawable.t_ic_discussion_w,
                    R.drawable.t_ic_filemanager_b}
                    : new int[]{R.drawable.t_ic_home_b,
                    R.drawable.t_ic_lecture_w,
                    R.drawable.t_ic_discussion_b,
                    R.drawable.t_ic_filemanager_b};
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                tabLayout.getTabAt(index).setIcon(icons[index]);
            }
            // Gravity 0 is GRAVITY_FILL and mode 1 is MODE_FIXED, so the four tabs share the full
            // width without scrolling.
            tabLayout.setTabGravity(0);
            tabLayout.setTabMode(1);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    NavigationActivity.this.invalidateOptionsMenu();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    NavigationActivity.this.invalidateOptionsMenu();
                }

                @Override
                public void onPageSelected(int position) {
                    // Changing pages closes any open ProgramFragment popup, logs the screen view
                    // and repaints the tab icons; positions above 3 are logged and painted as the
                    // home page.
                    dismissPopups();
                    int index = 0;
                    int[] icons;
                    if (position != 0) {
                        if (position != 1) {
                            if (position != 2) {
                                if (position != 3) {
                                    FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.Campus);
                                    icons = new int[]{R.drawable.t_ic_home_w,
                                            R.drawable.t_ic_lecture_b,
                                            R.drawable.t_ic_discussion_b,
                                            R.drawable.t_ic_filemanager_b};
                                } else {
                                    FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.FileManager);
                                    icons = new int[]{R.drawable.t_ic_home_b,
                                            R.drawable.t_ic_lecture_b,
                                            R.drawable.t_ic_discussion_b,
                                            R.drawable.t_ic_filemanager_w};
                                }
                            } else {
                                FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.DiscussionTop);
                                icons = new int[]{R.drawable.t_ic_home_b,
                                        R.drawable.t_ic_lecture_b,
                                        R.drawable.t_ic_discussion_w,
                                        R.drawable.t_ic_filemanager_b};
                            }
                        } else {
                            FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.LectureTop);
                            icons = new int[]{R.drawable.t_ic_home_b,
                                    R.drawable.t_ic_lecture_w,
                                    R.drawable.t_ic_discussion_b,
                                    R.drawable.t_ic_filemanager_b};
                        }
                    } else {
                        FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.Campus);
                        icons = new int[]{R.drawable.t_ic_home_w,
                                R.drawable.t_ic_lecture_b,
                                R.drawable.t_ic_discussion_b,
                                R.drawable.t_ic_filemanager_b};
                    }
                    for (; index < NavigationActivity.this.tabLayout.getTabCount(); index++) {
                        NavigationActivity.this.tabLayout.getTabAt(index).setIcon(icons[index]);
                    }
                    NavigationActivity.this.invalidateOptionsMenu();
                }
            });
            // Start page: any saved tab above 0 opens page 2 whatever its value; otherwise a
            // link-driven lecture request opens page 1, else the home page.
            if (selectedTab > 0) {
                viewPager.setCurrentItem(2);
            } else if (openLectureTab) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
            // The program notifications URL is taken from the campus menus, then progress is
            // requested and the current items and filter pushed to the visible filter listeners.
            findProgramNotificationsUrl();
            refreshProgress();
            applyCourseFilterToFragments();
            View loading = this.loadingLayout;
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            return;
        }
        // Reload path: only the navigation listener and the lecture fragment at page 1 are told
        // about the new items; the adapter and pager are left as they are.
        if (getNavigationListener() != null) {
            getNavigationListener().onItemsFiltered(bbsItems, courseItemFilter);
        }
        CoursePagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            Fragment fragment = adapter.getFragmentAt(viewPager, 1);
            if (fragment instanceof LectureTopFragment) {
                LectureTopFragment lectureTopFragment = (LectureTopFragment) fragment;
                lectureTopFragment.resetList();
                lectureTopFragment.onItemsFiltered(courseItems, courseItemFilter);
                refreshProgress();
            }
        }
        // Both reload flags are cleared here, so the next load not flagged as a reload rebuilds
        // the pager.
        if (reloadingDiscussion) {
            reloadingDiscussion = false;
        }
        if (reloadingLectures) {
            reloadingLectures = false;
        }
    }

    private void showEnqueteDialog(CourseEnqueteItem item) {
        // The flag stops a second dialog from stacking on the first. It is cleared in
        // onNegativeClick and onButtonClick.
        if (!enqueteDialogShowing) {
            enqueteDialogShowing = true;
            Bundle bundle = new Bundle();
            try {
                // The enquete item travels in the dialog params so onButtonClick can read its URL
                // and title back under the same key.
                bundle.putSerializable("enqueteItem", item);
            } catch (Exception e) {
                AppLog.errorTagged(NavigationActivity.class, e.getMessage());
            }
            // Request code 101 routes the positive button to onButtonClick, which opens
            // EnqueteActivity.
            new AlertDialogFragment.Builder(this).setTitle("Congratulations")
                    .setMessageRes(R.string.confirm_course_enquete).setNegativeLabel(null)
                    .setPositiveLabel("\u56de\u7b54\u3059\u308b").setRequestCode(101).setParams(bundle).show();
        }
    }

    /**
     * Acts on the value set by parsePushIntent. Each case leaves the switch with break, so the
     * reset to NONE at the end always runs and the same intent is not handled twice.
     */
    private void handlePushIntent() {
        switch (pushIntentType) {
            case FILEMANAGER:
                startActivity(new Intent(this, FileManagerActivity.class));
                break;
            // The three path patterns are tested independently, so one path can start more than
            // one action.
            case URL_LINK_ACTION:
                {
                    urlLinkLaunched = true;
                    Uri data = getIntent().getData();
                    if (data != null && StringUtil.isNotEmpty(data.getPath())) {
                        // A path such as "/svlAirCampus/mes/12/345" yields a fid of 12 and a mid
                        // of 345 for the discussion screen opened after re-login.
                        Matcher matcher = Pattern.compile("/svlAirCampus/mes/(\\d+)/(\\d+)").matcher(data.getPath());
                        if (matcher.find()) {
                            String fidText = matcher.group(1);
                            String midText = matcher.group(2);
                            new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
                                @Override
                                public void onLoginSuccess(NamedLink loggedInAccount) {
                                    try {
                                        // The digits are parsed inside the callback; a number too
                                        // long for an int throws NumberFormatException, which is
                                        // caught and logged, and no screen opens.
                                        int fid = Integer.parseInt(fidText);
                                        int mid = Integer.parseInt(midText);
                                        Intent intent = new Intent(NavigationActivity.this, DiscussionActivity.class);
                                        intent.putExtra("accountId", loggedInAccount.getName());
                                        intent.putExtra("authToken", loggedInAccount.getAuthToken());
                                        intent.putExtra("version", 0);
                                        intent.putExtra("fid", fid);
                                        intent.putExtra("title",
                                                NavigationActivity.this.getString(R.string.discussionReply));
                                        intent.putExtra("courseId", 0);
                                        intent.putExtra("mid", mid);
                                        intent.putExtra("directReturn", true);
                                        intent.putExtra("urlLinkFlag", true);
                                        // Marks the course as switched before the discussion
                                        // screen starts.
                                        CourseSelectionActivity.courseSwitched = true;
                                        NavigationActivity.this.startActivity(intent);
                                    } catch (NumberFormatException e) {
                                        AppLog.logException(e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onLoginFailure(Exception e) {
                                    AccountLoginTask.handleError(NavigationActivity.this, e);
                                }

                                @Override
                                public void onInvalidAccount(NamedLink invalidAccount, Exception e) {
                                    AccountLoginTask.handleError(NavigationActivity.this, e);
                                }
                            }).execute(new Void[0]);
                        } else {
                            // Without a message path the lecture page is requested instead.
                            openLectureTab = true;
                        }
                        // A "/where/<org>/course/<id>" path loads that organization's course list
                        // and selects the matching course, which stores it and reloads through
                        // selectCourse; no match or a failed load shows the wrong-account message.
                        Matcher courseMatcher = Pattern.compile("/where/(\\d+)/course/(\\d+)").matcher(data.getPath());
                        if (courseMatcher.find()) {
                            String orgText = courseMatcher.group(1);
                            String courseIdText = courseMatcher.group(2);
                            new CourseListFetcher().fetchCourseList(accountId, authToken, orgText, "1", new CourseListListener() {
                                int targetCourseId;

                                {
                                    this.targetCourseId = Integer.parseInt(courseIdText);
                                }

                                @Override
                                public void onCourseListLoaded(ArrayList<CourseListOrm> list) {
                                    for (CourseListOrm orm : list) {
                                        if (orm.getCourseId() == this.targetCourseId) {
                                            navigationActivity.selectCourse(orm);
                                            return;
                                        }
                                    }
                                    new AlertDialog.Builder(navigationActivity)
                                            .setTitle("")
                                            .setMessage(context.getString(R.string.push_wrong_account))
                                            .setPositiveButton("OK", null).show();
                                }

                                @Override
                                public void onCourseListFailed(Exception e) {
                                    new AlertDialog.Builder(navigationActivity)
                                            .setTitle("")
                                            .setMessage(context.getString(R.string.push_wrong_account))
                                            .setPositiveButton("OK", null).show();
                                }
                            });
                        }
                        // A learning-add path is validated with the auth key taken from the same
                        // path; only SUCCESS starts LearningLaunchThread, and the other results
                        // show a toast each, with a generic authorization message for any other
                        // value.
                        if (Pattern.compile("/addWithPrgPerId/(\\d+)/").matcher(data.getPath()).find()) {
                            String path = data.getPath();
                            String authKey = LearningUrlParser.extractAuthToken(data.getPath());
                            AirSearchAuth auth = LearningUrlParser.validateAuthUrl(data.getPath(), authKey);
                            if (auth == AirSearchAuth.SUCCESS) {
                                LearningParams params = LearningUrlParser.buildLearningParams(path, account);
                                LearningObj obj = LearningUrlParser.parseLearningObject(path);
                                new LearningLaunchThread(this, params, path, obj).start();
                                break;
                            }
                            if (auth == AirSearchAuth.INVALID_URL) {
                                CampusUtils.showToast(this, getString(R.string.as_url_invalid));
                                break;
                            }
                            if (auth == AirSearchAuth.CONNECTION_FAILED) {
                                CampusUtils.showToast(this, getString(R.string.server_connection_failed));
                                break;
                            }
                            CampusUtils.showToast(this, getString(R.string.authorization_failed));
                        }
                    }
                    break;
                }
            // A favourite-discussion push is ignored when extras are missing.
            case DISCUSSION_FAVORITE:
                {
                    Bundle extras = getIntent().getExtras();
                    if (extras == null) {
                        break;
                    }
                    String aid = extras.getString("aid");
                    // The push account is compared case-insensitively; an empty or missing aid
                    // skips the check and proceeds.
                    if (StringUtil.isNotEmpty(aid) && !accountId.toUpperCase().equals(aid.toUpperCase())) {
                        new AlertDialog.Builder(this).setTitle("")
                                .setMessage(context.getString(R.string.push_another_account, accountId, aid))
                                .setPositiveButton("OK", null).show();
                        break;
                    }
                    // The account is re-authenticated before opening the discussion; a missing or
                    // non-numeric fid, cid or mid makes parseInt throw NumberFormatException,
                    // which is logged, and no screen opens.
                    new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
                        @Override
                        public void onLoginSuccess(NamedLink loggedInAccount) {
                            String fid = extras.getString("fid");
                            String mid = extras.getString("mid");
                            String cid = extras.getString("cid");
                            extras.getString("notificationId");
                            try {
                                Intent intent = new Intent(NavigationActivity.this, DiscussionActivity.class);
                                intent.putExtra("accountId", loggedInAccount.getName());
                                intent.putExtra("authToken", loggedInAccount.getAuthToken());
                                intent.putExtra("version", 0);
                                intent.putExtra("fid", Integer.parseInt(fid));
                                intent.putExtra("title", NavigationActivity.this.getString(R.string.discussionNew));
                                intent.putExtra("courseId", Integer.parseInt(cid));
                                intent.putExtra("mid", Integer.parseInt(mid));
                                intent.putExtra("directReturn", true);
                                FAUtil.logScreenView(NavigationActivity.this, FAUtil.ScreenName.NewMessage);
                                FAUtil.logEvent(FAUtil.EventCategory.PushNotification, FAUtil.EventAction.TAP,
                                        "new_message_tap");
                                NavigationActivity.this.startActivity(intent);
                            } catch (NumberFormatException e) {
                                AppLog.logException(e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onLoginFailure(Exception e) {
                            AccountLoginTask.handleError(NavigationActivity.this, e);
                        }

                        @Override
                        public void onInvalidAccount(NamedLink invalidAccount, Exception e) {
                            AccountLoginTask.handleError(NavigationActivity.this, e);
                        }
                    }).execute(new Void[0]);
                    break;
                }
            // A course-open push proceeds only when aid is present and matches the current
            // account, ignoring case; an empty aid falls through to the other-account dialog.
            case COURSE_OPEN:
                try {
                    BaseBundle extras = getIntent().getExtras();
                    String courseCodeText = extras.getString("courseCode");
                    String aid = extras.getString("aid");
                    if (StringUtil.isNotEmpty(aid) && accountId.toUpperCase().equals(aid.toUpperCase())) {
                        // The org extra defaults to -1 when absent and is sent as text to the
                        // course list request.
                        int org = extras.getInt("org", -1);
                        Integer courseCode = Integer.parseInt(courseCodeText);
                        new CourseListFetcher().fetchCourseList(accountId, authToken, String.valueOf(org), "1", new CourseListListener() {
                            @Override
                            public void onCourseListLoaded(ArrayList<CourseListOrm> list) {
                                for (CourseListOrm orm : list) {
                                    if (orm.getCourseId() == courseCode.intValue()) {
                                        navigationActivity.selectCourse(orm);
                                        return;
                                    }
                                }
                                new AlertDialog.Builder(navigationActivity)
                                        .setTitle("")
                                        .setMessage(context.getString(R.string.push_no_account))
                                        .setPositiveButton("OK", null).show();
                            }

                            @Override
                            public void onCourseListFailed(Exception e) {
                                new AlertDialog.Builder(navigationActivity)
                                        .setTitle("")
                                        .setMessage(context.getString(R.string.push_no_account))
                                        .setPositiveButton("OK", null).show();
                            }
                        });
                        break;
                    }
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage(context.getString(R.string.push_another_account, accountId, aid))
                            .setPositiveButton("OK", null).show();
                    break;
                } catch (Exception e) {
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage(context.getString(R.string.push_no_account))
                            .setPositiveButton("OK", null).show();
                    break;
                }
            default:
                break;
        }
        pushIntentType = PushIntentEnum.NONE;
    }

    /**
     * Synchronises memos only when the network is up. loadAll returns the ids of items with memos;
     * duplicates are removed through a HashSet before one fetch per id, so [3, 5, 3] fetches for 3
     * and 5 once each in HashSet order.
     */
    private void syncMemos() {
        if (NetworkStatus.isOnline(getApplicationContext(), false)) {
            CommentSyncManager syncManager = new CommentSyncManager(accountId, authToken, getApplicationContext());
            syncManager.loadAll(new IdListCallback() {
                @Override
                public void onIdsLoaded(ArrayList<Integer> list) {
                    CampusUtils.showToast(NavigationActivity.this.getApplicationContext(),
                            NavigationActivity.this.getApplicationContext().getString(R.string.sync_memo_done));
                    Set<Integer> set = new HashSet<>();
                    set.addAll(list);
                    list.clear();
                    list.addAll(set);
                    for (Integer id : list) {
                        syncManager.fetchPrgComments(id, null);
                    }
                }
            });
        }
    }

    /**
     * Removes the system notification of the handled push. The tag and numeric id must match those
     * used when the notification was posted; an empty notificationId skips the cancel.
     */
    private void cancelNotification() {
        String id = this.notificationId;
        AppLog.logInfoFor(NavigationActivity.class, "notificationID = " + id);
        if (StringUtil.isNotEmpty(this.notificationId)) {
            int intValue = Integer.valueOf(this.notificationId);
            ((NotificationManager) getSystemService("notification")).cancel("FcmNotificationListenerService", intValue);
        }
    }

    /**
     * Closes the popup of the first attached ProgramFragment and stops there; without an adapter
     * nothing happens.
     */
    private void dismissPopups() {
        CoursePagerAdapter adapter = pagerAdapter;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            Fragment fragment = pagerAdapter.getFragmentAt(viewPager, index);
            if (fragment instanceof ProgramFragment && !fragment.isDetached()) {
                ((ProgramFragment) fragment).dismissPopup();
                break;
            }
        }
    }

    /**
     * Builds the outline request listener for one load. The fragment is the page that was current
     * when the load started, or null before the pager exists, and only a ProgramFragment or
     * LectureTopFragment gets its busy flag switched.
     */
    private JsonLoadTask createCourseItemsTask(Fragment fragment) {
        return new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            // Safety timeout: if 30 seconds pass without the timer being cancelled, the fragment's
            // busy flag is cleared so its loading state does not stay on.
            CountDownTimer timeoutTimer = new CountDownTimer(30000L, 1000L) {
                @Override
                public void onFinish() {
                    Fragment target = fragment;
                    if (target instanceof ProgramFragment) {
                        ((ProgramFragment) target).isFiltering = false;
                    } else if (target instanceof LectureTopFragment) {
                        ((LectureTopFragment) target).isLoading = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            };

            @Override
            public void onRequestStart() {
                // The timer starts with the request; the busy flag is set only once the pager
                // exists.
                CountDownTimer timer = timeoutTimer;
                if (timer != null) {
                    timer.start();
                }
                if (NavigationActivity.this.viewPager != null) {
                    Fragment target = fragment;
                    if (target instanceof ProgramFragment) {
                        ((ProgramFragment) target).isFiltering = true;
                    } else if (target instanceof LectureTopFragment) {
                        ((LectureTopFragment) target).isLoading = true;
                    }
                }
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void onResult(Map<String, Object> map) {
                if (NavigationActivity.this.isFinishing()) {
                    return;
                }
                if (NavigationActivity.this.isDestroyed()) {
                    return;
                }
                // The timer is cancelled and dropped so it cannot clear the busy flag later than
                // this result.
                CountDownTimer timer = timeoutTimer;
                if (timer != null) {
                    timer.cancel();
                    timeoutTimer = null;
                }
                // On a failed request or an empty answer, courseItems keeps its previous value and
                // the screen is not refreshed. Only a successful response reaches applyCourseItems.
                JSONObject object = (JSONObject) map.get("json");
                if (!(Boolean) map.get("result") || object == null) {
                    Throwable error = (Exception) map.get("error");
                    if (error != null) {
                        AppLog.logException(error.getMessage(), error);
                    }
                    // On failure the saved timer is finished at once, clearing the busy flag now
                    // instead of after the timeout.
                    if (timer != null) {
                        timer.onFinish();
                    }
                    NavigationActivity.this.reloadingLectures = false;
                    NavigationActivity.this.reloadingDiscussion = false;
                    return;
                }
                try {
                    // The parser is built with the version captured from the field at result time,
                    // which picks the item format.
                    CourseItemParser parser = new CourseItemParser(version);
                    JSONArray jsonArray = object.getJSONArray("outline");
                    NavigationActivity.this.courseItems = parser.parseItems(jsonArray, "");
                } catch (JSONException e) {
                    AppLog.logError(e.getLocalizedMessage());
                }
                NavigationActivity activity = NavigationActivity.this;
                // A parse exception leaves the previous items; null is replaced by an empty list
                // so applyCourseItems can iterate.
                if (activity.courseItems == null) {
                    activity.courseItems = new ArrayList<>();
                }
                if (activity.viewPager != null) {
                    Fragment target = fragment;
                    if (target instanceof ProgramFragment) {
                        ((ProgramFragment) target).isFiltering = false;
                    } else if (target instanceof LectureTopFragment) {
                        ((LectureTopFragment) target).isLoading = false;
                    }
                }
                activity.applyCourseItems(activity.selectedTab);
            }

            @Override
            public void onWorkStart() {}

            @Override
            public void onError(Exception e, Integer status) {
                // An HTTP error may end in the session-expired screen depending on the status; the
                // timeout timer is not cancelled here and still clears the busy flag when it ends.
                AppLog.logException("httpsStatus=" + status + ", " + e.getMessage(), e);
                if (NavigationActivity.this.isFinishing()) {
                    return;
                }
                if (NavigationActivity.this.isDestroyed()) {
                    return;
                }
                AccountLoginTask.showSessionExpired(NavigationActivity.this, status);
                NavigationActivity.this.courseItems = new ArrayList<>();
                NavigationActivity.this.reloadingLectures = false;
                NavigationActivity.this.reloadingDiscussion = false;
            }

            @Override
            public void onTimeout() {
                // A timeout only clears the reload flags, so the next load rebuilds the pager.
                NavigationActivity.this.reloadingLectures = false;
                NavigationActivity.this.reloadingDiscussion = false;
            }
        });
    }

    /**
     * Requests the course entry info and sets the static isLearningCourse from the answer; the URL
     * is kept only for logging its path on error.
     */
    private JsonLoadTask createEntryInfoTask(String url) {
        return new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onRequestStart() {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void onResult(Map<String, Object> map) {
                // The loader hides on any result, successful or not.
                loadingLayout.setVisibility(View.GONE);
                // Only a successful result is read, and its map must hold a "json" object with an
                // entry info block.
                if (!(Boolean) map.get("result")) {
                    return;
                }
                EntryResponse response = new Gson().fromJson(((JSONObject) map.get("json")).toString(), EntryResponse.class);
                // Worked cases: status "2" or "3" gives TRUE; status "4" with a participant and
                // course type 9 gives TRUE; status "4" with type 7, or without a participant,
                // gives FALSE; any other status gives FALSE.
                if (!response.getEntryInfo().getStatus().equals("2") && !response.getEntryInfo().getStatus().equals("3")
                        && (!response.getEntryInfo().getStatus().equals("4") || !response.getEntryInfo().getParticipant()
                        || response.getEntryInfo().getCourseType().intValue() != 6
                        && response.getEntryInfo().getCourseType().intValue() != 9
                        && response.getEntryInfo().getCourseType().intValue() != 45)) {
                    NavigationActivity.isLearningCourse = Boolean.FALSE;
                } else {
                    NavigationActivity.isLearningCourse = Boolean.TRUE;
                }
            }

            @Override
            public void onWorkStart() {}

            @Override
            public void onError(Exception e, Integer status) {
                // The query string carries the auth token, so only the path is logged.
                AppLog.logException("httpsStatus=" + status + ", url=" + Uri.parse(url).getPath() + " , "
                        + e.getMessage(), e);
            }

            @Override
            public void onTimeout() {}
        });
    }

    /**
     * Finishes start-up for a resolved account. Order matters: the credentials are set first
     * because loadSavedCourse builds its preference keys and URLs from them, and setupActionBar
     * runs last so it sees the restored title and courseId. Called after login and again from
     * selectCourse with a null bundle.
     */
    private void onAccountLoaded(Bundle bundle) {
        accountId = account.getName();
        authToken = account.getAuthToken();
        sessionId = account.getDescription();
        // The active account is recorded in the account store and as the analytics user id.
        AccountStore.setActiveAccount(accountId, this);
        AnalyticsUser.setUserId(accountId);
        selectProgramCourseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCourseSelectionScreen(false);
            }
        });
        SessionPrefs.setAccountId(context, accountId);
        // Push token registration runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                new FcmRegistrar().register(NavigationActivity.this);
            }
        }.start();
        // Menus load in parallel with the course outline; their completion is where pending pushes
        // and push intents are handled.
        new MenuLoadTask().execute(new String[]{""});
        loadSavedCourse(bundle);
        setupActionBar();
    }

    /**
     * Drops group headers that are not followed by a non-group item.
     */
    static ArrayList removeEmptyGroups(ArrayList<Object> list) {
        ArrayList result = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            Object item = list.get(index);
            boolean isGroup = item instanceof CourseItemGroup;
            if (!isGroup && !(item instanceof TxCourseItemGroup)) {
                result.add(item);
            } else {
                int nextIndex = index + 1;
                if (nextIndex < list.size()) {
                    Object next = list.get(nextIndex);
                    if (next != null && !(next instanceof CourseItemGroup) && !(next instanceof TxCourseItemGroup)) {
                        result.add(item);
                    }
                } else if (!isGroup && !(item instanceof TxCourseItemGroup)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Starts an outline load for the given course. The current pager fragment, when the adapter
     * exists, is passed along so its busy flag can follow the request.
     */
    private void loadCourseItems(String userId, String token, int cid, int role, int itemVersion,
            CourseItemFilter filter, int cmplId) {
        CoursePagerAdapter adapter = pagerAdapter;
        Fragment fragment;
        if (adapter != null) {
            ViewPager pager = viewPager;
            fragment = adapter.getFragmentAt(pager, pager.getCurrentItem());
        } else {
            fragment = null;
        }
        AsyncTask task = createCourseItemsTask(fragment);
        task.execute(new String[]{buildCourseItemsUrl(userId, token, cid, itemVersion, filter, cmplId)});
    }

    /**
     * Builds the outline URL: account and token are URI-encoded, cmplid is added only when above
     * 0, and flt carries the filter status. For version 2, user "u1", token "t", cid 10, cmplId 0
     * and status 1 the result is the Tx list URL followed by
     * "?u=u1&a=t&cid=10&flt=1&format=json&lpinfo=0"; other versions use the plain list URL with
     * tag, act, flat and mode added before the format.
     */
    static String buildCourseItemsUrl(String userId, String token, int cid, int itemVersion,
            CourseItemFilter filter, int cmplId) {
        String url;
        if (itemVersion == 2) {
            String base = CampusUtils.txCourseItemListUrl + "?";
            String withUser = base + "u=" + Uri.encode(userId);
            String withToken = withUser + "&a=" + Uri.encode(token);
            String withCourse = withToken + "&cid=" + cid;
            String withFilter = (cmplId > 0 ? withCourse + "&cmplid=" + cmplId : withCourse) + "&flt=" + filter.getStatus();
            url = withFilter + "&format=json&lpinfo=0";
        } else {
            String base = CampusUtils.courseItemListUrl + "?";
            String withUser = base + "u=" + Uri.encode(userId);
            String withToken = withUser + "&a=" + Uri.encode(token);
            String withCourse = withToken + "&cid=" + cid;
            String withFilter = (cmplId > 0 ? withCourse + "&cmplid=" + cmplId : withCourse) + "&flt=" + filter.getStatus();
            url = withFilter + "&tag=0&act=1&flat=1&mode=0&format=json&lpinfo=0";
        }
        return url;
    }

    /**
     * Derives the course list filter from progress: a completion status other than 0 gives 1. With
     * status 0, an end date still in the future gives 1, while an empty, unparsable or passed end
     * date gives 3. Needs courseProgress to be non-null, which openCourseSelectionScreen checks.
     */
    private int getCourseListFilter() {
        int status = courseProgress.getCmplStatus();
        int filter = 1;
        if (status == 0) {
            if (StringUtil.isNotEmpty(courseProgress.getEndDate())) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN);
                try {
                    Date date = format.parse(courseProgress.getEndDate());
                    if (new Date().before(date)) {
                        return filter;
                    }
                } catch (ParseException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            }
            filter = 3;
        }
        return filter;
    }

    /**
     * Returns the last visible HomeFragment among the pager's pages, or null when there is no
     * adapter or none is visible.
     */
    private HomeFragment getHomeFragment() {
        CoursePagerAdapter adapter = pagerAdapter;
        HomeFragment homeFragment = null;
        if (adapter == null) {
            return null;
        }
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            Fragment fragment = pagerAdapter.getFragmentAt(viewPager, index);
            if (fragment instanceof HomeFragment && fragment.isVisible()) {
                homeFragment = (HomeFragment) fragment;
            }
        }
        return homeFragment;
    }

    /**
     * Takes the URL of the first campus menu whose webtype is information; with no menus or no
     * match the previous value stays.
     */
    private void findProgramNotificationsUrl() {
        MenuObject[] menus = this.campusMenus;
        if (menus != null && menus.length > 0) {
            for (MenuObject object : menus) {
                if (MenuItemWebType.information.toString().equals(object.getWebtype())) {
                    programNotificationsUrl = object.getUrl();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Maps query names to values, turning empty values into null: "x?cid=5&fid=&treeid=7" gives
     * cid "5", fid null and treeid "7". For a repeated name the first value wins; a null URL gives
     * an empty map, and a parse exception is logged and returns what was collected so far.
     */
    public static Map<String, String> parseQueryParameters(String url) {
        Map<String, String> map = new HashMap<>();
        if (url == null) {
            return map;
        }
        try {
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                String queryParameter = uri.getQueryParameter(name);
                if (queryParameter.isEmpty()) {
                    queryParameter = null;
                }
                map.put(name, queryParameter);
            }
        } catch (Exception e) {
            AppLog.logException("URL Parse Error:" + url, e);
        }
        return map;
    }

    /**
     * Opens course selection with request code 1, whose result onActivityResult applies; org and
     * list filter are sent only when progress is known.
     */
    private void openCourseSelectionScreen(boolean autoSelect) {
        Intent intent = new Intent(getApplicationContext(), CourseSelectionActivity.class);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("autoselect", autoSelect);
        CourseProgress progress = courseProgress;
        if (progress != null) {
            intent.putExtra("org", progress.getSectionId());
            intent.putExtra("courseListFilter", getCourseListFilter());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Creates a new cancelable dialog each call and keeps only the latest in loadingDialog, which
     * dismissLoadingDialog closes.
     */
    public void showLoadingDialog() {
        (loadingDialog = new ProgressDialog(this)).setMessage(context.getString(R.string.Push_Loading));
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Pushes the current items and filter to each visible page implementing
     * CourseItemFilterListener.
     */
    public void applyCourseFilterToFragments() {
        CoursePagerAdapter adapter = pagerAdapter;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            Fragment fragment = pagerAdapter.getFragmentAt(viewPager, index);
            if (fragment instanceof CourseItemFilterListener && fragment.isVisible()) {
                ((CourseItemFilterListener) fragment).onItemsFiltered(courseItems, courseItemFilter);
            }
        }
    }

    /**
     * Stores a chosen course under the same per-account keys that loadSavedCourse reads, then
     * reruns onAccountLoaded so menus, outline and title reload for it. The selected-course key
     * holds the program name and course id joined by an underscore, such as "Prog_42".
     */
    public void selectCourse(CourseListOrm orm) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(accountId + "_selectedCourse", orm.getProgramName() + "_" + orm.getCourseId());
        editor.putInt(accountId + "_courseId", orm.getCourseId());
        editor.putInt(accountId + "_complId", orm.getCmplId());
        editor.putInt(accountId + "_roleType", orm.getRoleType());
        editor.putInt(accountId + "_version", orm.getVersion());
        editor.putString(accountId + "_title", orm.getCourseSubject());
        editor.putBoolean(accountId + "_isTermDisplay", orm.getTermDisplay());
        editor.putString(accountId + "_start", new DateFormatter().format(orm.getStartDate()));
        editor.putString(accountId + "_end", new DateFormatter().format(orm.getEndDate()));
        editor.putString(accountId + "_courseImageUrl", orm.getCourseImageUrl());
        editor.putInt(accountId + "_complId", orm.getCmplId());
        editor.putInt(accountId + "_org", orm.getProgramId());
        editor.putString(accountId + "_programName", orm.getProgramName());
        editor.apply();
        onAccountLoaded(null);
    }

    @Override
    public void onProgressError(Exception error) {}

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    /**
     * The tab saved for the course: 0 is the home tab, which then shows its loader until the
     * items come.
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    public void setTabVisible(boolean isVisible) {
        if (isVisible) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive counts are kept; 0 or a negative count leaves the previous value.
     */
    public void setInfoCount(int count) {
        if (count > 0) {
            informationCount = count;
        }
    }

    /**
     * Receives the course chosen by CourseSelector for a push: course fields are taken from the
     * intent, the outline reloads, and menus come from the application's static arrays. A
     * "discussionReply" type also opens the discussion at the given fid, treeId and mid.
     */
    @Override
    public void onCourseIntent(Intent intent) {
        dismissLoadingDialog();
        courseId = intent.getIntExtra("courseId", 0);
        complId = intent.getIntExtra("complId", 0);
        roleType = intent.getIntExtra("roleType", 0);
        version = intent.getIntExtra("version", 0);
        messageId = intent.getIntExtra("mid", 0);
        courseItemFilter = CourseItemFilter.getFilter(intent.getIntExtra("filter", 1));
        title = intent.getStringExtra("title");
        programName = intent.getStringExtra("programName");
        startDate = intent.getStringExtra("start");
        endDate = intent.getStringExtra("end");
        courseImageUrl = intent.getStringExtra("courseImageUrl");
        setupActionBar();
        loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
        campusMenus = ACMobileApplication.mainMenus;
        communityMenus = ACMobileApplication.secondaryMenus;
        supportMenus = ACMobileApplication.tertiaryMenus;
        drawerLayout.closeDrawers();
        String type = intent.getStringExtra("type");
        if ("discussionReply".equals(type)) {
            Intent discussionIntent = new Intent(this, DiscussionActivity.class);
            discussionIntent.putExtra("accountId", accountId);
            discussionIntent.putExtra("authToken", authToken);
            discussionIntent.putExtra("version", version);
            discussionIntent.putExtra("fid", intent.getIntExtra("fid", 0));
            discussionIntent.putExtra("title", "\u8fd4\u4fe1\u901a\u77e5");
            discussionIntent.putExtra("courseId", courseId);
            discussionIntent.putExtra("treeid", intent.getIntExtra("treeId", 0));
            discussionIntent.putExtra("mid", messageId);
            startActivity(discussionIntent);
        } else {
            "courseOpen".equals(type);
        }
    }

    @Override
    public void onNegativeClick(int requestCode, Bundle bundle) {
        // Clears the enquete guard so a later progress result can show the dialog again.
        enqueteDialogShowing = false;
        super.onNegativeClick(requestCode, bundle);
    }

    /**
     * Opens a course from a loaded course list for a push. Without a start URL or with an empty
     * list an error dialog shows instead. The target id comes from the start URL's cid when a
     * discussion or course-open is pending, else it stays 0; the first detail with that id is
     * used, or an empty CourseDetail when none matches.
     */
    @Override
    public void onCoursesChanged(List<CourseDetail> list) {
        dismissLoadingDialog();
        if (startUrl == null) {
            new AlertDialog.Builder(this)
                    .setTitle(context.getString(R.string.Push_Error_Title))
                    .setMessage(context.getString(R.string.Push_Error_Message)).setPositiveButton("OK", null)
                    .show();
            AppLog.logError("starturl\u304c\u7a7a\u306e\u305f\u3081\u3001\u901a\u77e5\u306e\u8d77\u52d5\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
            return;
        }
        if (list.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(context.getString(R.string.Push_Error_Title))
                    .setMessage(context.getString(R.string.Push_Error_Message)).setPositiveButton("OK", null)
                    .show();
            AppLog.logError("\u30b3\u30fc\u30b9\u30ea\u30b9\u30c8\u304c\u7a7a\u306e\u305f\u3081\u3001\u901a\u77e5\u306e\u8d77\u52d5\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
            return;
        }
        Map<String, String> map = parseQueryParameters(startUrl);
        boolean discussion = this.pendingDiscussion;
        int targetCourseId = 0;
        int treeId;
        int forumId;
        if (discussion) {
            this.pendingDiscussion = false;
            forumId = Integer.valueOf(map.get("fid"));
            treeId = Integer.valueOf(map.get("treeid"));
            targetCourseId = Integer.valueOf(map.get("cid"));
        } else if (pendingCourseOpen) {
            pendingCourseOpen = false;
            targetCourseId = Integer.valueOf(map.get("cid"));
            forumId = 0;
            treeId = 0;
        } else {
            forumId = 0;
            treeId = 0;
        }
        CourseDetail emptyDetail = new CourseDetail();
        Iterator<CourseDetail> iterator = list.iterator();
        CourseDetail detail;
        do {
            if (!iterator.hasNext()) {
                detail = emptyDetail;
                break;
            }
            detail = iterator.next();
        } while (detail.getCourseId().intValue() != targetCourseId);
        // The course is opened only when page 1 holds a CourseListFragment.
        Fragment fragment = pagerAdapter.getFragmentAt(viewPager, 1);
        if (fragment instanceof CourseListFragment) {
            ((CourseListFragment) fragment).openCourse(detail, forumId, treeId, false, false);
        }
    }

    @Override
    public void onButtonClick(int requestCode, int which, Bundle bundle) {
        // Request 100 opens the file manager; request 101 is the enquete prompt, whose item is
        // read back from the dialog params and opened with request code 121.
        super.onButtonClick(requestCode, which, bundle);
        if (requestCode == 100) {
            startActivity(new Intent(this, FileManagerActivity.class));
        } else if (requestCode == 101) {
            CourseEnqueteItem enqueteItem = (CourseEnqueteItem) bundle.getSerializable("enqueteItem");
            Intent intent = new Intent(this, EnqueteActivity.class);
            intent.putExtra("start_url", "");
            intent.putExtra("enquete_url", enqueteItem.getEnqueteUrl());
            intent.putExtra("title", enqueteItem.getEnqueteTitle());
            intent.putExtra("clear_history", true);
            intent.putExtra("close_button", R.string.enquete_close_course);
            intent.putExtra("close_message", R.string.enquete_close_course_message);
            startActivityForResult(intent, 121);
            enqueteDialogShowing = false;
        }
    }

    public void onDialogCancelled() {}

    /**
     * Stores the home button choice for the next adapter and reloads the outline, which ends in a
     * full rebuild unless a reload flag is set.
     */
    public void setSelectedButton(HomeFragment.SelectedButton button) {
        this.selectedButton = button;
        loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
    }

    /**
     * The flag makes the coming result update the lecture fragment in place.
     */
    public void reloadLectures() {
        reloadingLectures = true;
        loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
    }

    public void onDialogDismissed() {}

    /**
     * Skipped while finishing; a null dialog, when none was shown, is ignored.
     */
    public void dismissLoadingDialog() {
        if (!isFinishing()) {
            Dialog dialog = this.loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Account and token are URI-encoded and courseId appended as is, so it is 0 when no course is
     * selected.
     */
    public String getEntryInfoUrl() {
        String base = "https://www.campus.example/svlAC/GetCourseEntryInfo?u=" + Uri.encode(accountId);
        String withToken = base + "&a=" + Uri.encode(authToken);
        return withToken + "&cid=" + courseId;
    }

    /**
     * Fetches the program's unread information count and stores a positive value through
     * setInfoCount. The org comes from the per-account "_org" key, defaulting to the first program
     * in the application's item list; without that list the request is not sent.
     */
    public void loadUnreadCount() {
        AsyncTask task = new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onRequestStart() {}

            @Override
            public void onProgress(int progress) {}

            @Override
            public void onResult(Map<String, Object> map) {
                if (!(Boolean) map.get("result")) {
                    AppLog.logError(((Exception) map.get("error")).getMessage());
                    return;
                }
                JSONObject object = (JSONObject) map.get("json");
                try {
                    JSONObject data = object.getJSONObject("data");
                    // A missing or null info_count leaves the count unchanged.
                    if (!data.isNull("info_count")) {
                        int count = data.getInt("info_count");
                        NavigationActivity.this.setInfoCount(count);
                    }
                } catch (JSONException e) {
                    AppLog.logError(e.getLocalizedMessage());
                }
            }

            @Override
            public void onWorkStart() {}

            @Override
            public void onError(Exception e, Integer status) {
                AppLog.logException("httpsStatus=" + status + ", " + e.getMessage(), e);
            }

            @Override
            public void onTimeout() {}
        });
        String base = CampusUtils.aircampUrl + "/information/unread/?";
        String withAid = base + "aid=" + accountId;
        String withToken = withAid + "&a=" + Uri.encode(authToken);
        String withUser = withToken + "&u=" + Uri.encode(accountId);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<ImageItem> spinnerArray = ACMobileApplication.itemList;
        if (spinnerArray != null && !spinnerArray.isEmpty()) {
            task.execute(new String[]{withUser + "&org="
                    + defaultSharedPreferences.getInt(accountId + "_org", ACMobileApplication.itemList.get(0).getPosition())});
        } else {
            AppLog.warn("ACMobileApplication.itemList is not set.");
        }
    }

    /**
     * Request 1 applies a course chosen in course selection, 121 refreshes progress after the
     * enquete, and 3 handles a password change. -1 is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == -1) {
                // A choice arriving while a course is still loading is dropped with a toast, so
                // two loads do not overlap.
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    CampusUtils.showToastResource(this, R.string.loading_course_information);
                    return;
                }
                drawerToggle.setDrawerIndicatorEnabled(false);
                noSelectionLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                courseId = intent.getIntExtra("courseId", 0);
                complId = intent.getIntExtra("complId", 0);
                roleType = intent.getIntExtra("roleType", 0);
                version = intent.getIntExtra("version", 0);
                courseItemFilter = CourseItemFilter.getFilter(intent.getIntExtra("filter", 1));
                // A finished-course list (filter 3, as getCourseListFilter yields for a passed end
                // date) turns an OPEN item filter into CLOSED; any other combination keeps the
                // returned filter.
                if ((courseListFilter = intent.getIntExtra("courseListFilter", 1)) == 3
                        && courseItemFilter == CourseItemFilter.OPEN) {
                    courseItemFilter = CourseItemFilter.CLOSED;
                }
                title = intent.getStringExtra("title");
                programName = intent.getStringExtra("programName");
                isTermDisplay = intent.getBooleanExtra("isTermDisplay", true);
                startDate = intent.getStringExtra("start");
                endDate = intent.getStringExtra("end");
                courseImageUrl = intent.getStringExtra("courseImageUrl");
                setupActionBar();
                selectedButton = HomeFragment.SelectedButton.NOTICE;
                loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
                campusMenus = ACMobileApplication.mainMenus;
                communityMenus = ACMobileApplication.secondaryMenus;
                supportMenus = ACMobileApplication.tertiaryMenus;
                drawerLayout.closeDrawers();
            }
        } else if (requestCode == 121) {
            // Request 121 is the enquete screen opened from onButtonClick. Progress is refetched
            // one second after it returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationActivity.this.refreshProgress();
                }
            }, 1000L);
        } else if (requestCode == 3 && resultCode == -1 && intent.getBooleanExtra("isPasswordChanged", false)) {
            CampusUtils.showToastResource(this, R.string.new_password_enter);
            // After a password change the login screen opens half a second later with the user id,
            // and this activity finishes.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent loginIntent = new Intent(NavigationActivity.this.getApplicationContext(), LoginActivity.class);
                    NavigationActivity.this.overridePendingTransition(0, 0);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    loginIntent.putExtra("type", PushIntentEnum.NONE.toString());
                    loginIntent.putExtra("userID", account.getId());
                    loginIntent.putExtra("isPasswordChanged", true);
                    NavigationActivity.this.startActivityForResult(loginIntent, 0);
                    NavigationActivity.this.finish();
                }
            }, 500L);
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedTab == 2) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(accountId + "_programName", programName);
            editor.putString(accountId + "_selectedCourse", programName);
            editor.apply();
            Intent intent = new Intent(getApplicationContext(), CourseSelectionActivity.class);
            intent.putExtra("AccountID", accountId);
            intent.putExtra("authToken", authToken);
            intent.putExtra("org", savedOrg);
            intent.putExtra("programName", programName);
            // NEW_TASK with CLEAR_TASK removes this activity together with its task, so no finish
            // call is needed here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The drawer toggle must get configuration changes to keep its indicator in step.
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        DrawerLayout layout = drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(this, layout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                dismissPopups();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        noSelectionLayout = (LinearLayout) findViewById(R.id.noProgramCourseSelectionLinLa);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingProgressLinLa);
        selectProgramCourseButton = (Button) findViewById(R.id.selectProgramCourseBtn);
        programTitleLayout = (RelativeLayout) (actionBarView = getLayoutInflater()
                .inflate(R.layout.actionbar_title, null))
                .findViewById(R.id.programTitleLinLa);
        titleTextView = (TextView) actionBarView.findViewById(R.id.actionbarTitle);
        informationButton = (FrameLayout) actionBarView.findViewById(R.id.information_button);
        backButton = (ImageButton) actionBarView.findViewById(R.id.back_to_select_course);
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // For push launches, discussion replies and information pushes show the loading dialog
            // and are deferred through pushPending until the menus load; any failure reading the
            // extras cancels the deferral.
            if (action != null && ("pendingIntent".equals(action) || "pushList".equals(action))) {
                try {
                    pushType = intent.getExtras().getString("type");
                    notificationId = intent.getExtras().getString("notificationId");
                    if ("discussionReply".equals(pushType) || "information".equals(pushType)) {
                        showLoadingDialog();
                        pushPending = true;
                        orgId = intent.getExtras().getInt("org");
                        startUrl = intent.getExtras().getString("starturl");
                        pushAccountId = intent.getExtras().getString("aid");
                        messageId = intent.getExtras().getInt("messageID", 0);
                    }
                } catch (Exception e) {
                    AppLog.logError("\u5024\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"
                            + e.getLocalizedMessage());
                    pushPending = false;
                    dismissLoadingDialog();
                }
            }
        }
        parsePushIntent(intent);
        // On "AUTHSYNC_COMPLETED" progress is refreshed; when no items are loaded, the home page
        // triggers a reload through setSelectedButton and other pages are refiltered. Nothing
        // happens before the pager exists.
        authSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NavigationActivity activity = NavigationActivity.this;
                if (activity.viewPager == null) {
                    return;
                }
                activity.refreshProgress();
                if (NavigationActivity.this.courseItems.isEmpty()) {
                    int currentItem = NavigationActivity.this.viewPager.getCurrentItem();
                    if (pagerAdapter.getFragmentAt(NavigationActivity.this.viewPager, currentItem) instanceof HomeFragment) {
                        NavigationActivity.this.setSelectedButton(selectedButton);
                    } else {
                        NavigationActivity.this.applyCourseFilterToFragments();
                    }
                }
            }
        };
        IntentFilter filter = authSyncFilter = new IntentFilter("AUTHSYNC_COMPLETED");
        // Registered as not exported, so only broadcasts from this app reach it; onDestroy
        // unregisters it.
        registerReceiver(authSyncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        navigationActivity = this;
        postMessageReceiver = PostMessageReceiver.createWithCallbacks(this, null);
        // The requesters must exist before login completes, since the first full rebuild calls
        // refreshProgress.
        courseProgressRequester = new CourseProgressFetcher();
        enqueteRequester = new CourseEnqueteFetcher();
        // Saved progress is restored from the bundle so course selection can send the org and
        // filter before new progress arrives.
        if (savedInstanceState != null) {
            courseProgress = (CourseProgress) savedInstanceState.getSerializable("mCourseProgress");
        } else {
            courseProgress = null;
        }
        // The whole screen waits on this task: success loads the account and starts message
        // posting, and failure or an invalid account returns to login.
        new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
            @Override
            public void onLoginSuccess(NamedLink loggedInAccount) {
                account = loggedInAccount;
                onAccountLoaded(savedInstanceState);
                CampusUtils.startMessagePost(NavigationActivity.this, postMessageReceiver,
                        loggedInAccount.getName(), loggedInAccount.getAuthToken());
            }

            @Override
            public void onLoginFailure(Exception e) {
                AccountLoginTask.redirectToLogin(NavigationActivity.this, null);
            }

            @Override
            public void onInvalidAccount(NamedLink invalidAccount, Exception e) {
                AccountLoginTask.redirectToLogin(NavigationActivity.this, invalidAccount);
            }
        }).execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(authSyncReceiver);
    }

    /**
     * A new push of type "discussionReply" or "information", or an intent from login, restarts the
     * activity so onCreate takes the deferred push path; other intents are parsed and handled in
     * place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int pushFlag = 0;
        boolean fromLogin = intent.getBooleanExtra("fromLogin", false);
        String action = intent.getAction();
        if (action != null && ("pendingIntent".equals(action) || "pushList".equals(action))) {
            String type = intent.getExtras().getString("type");
            if ("discussionReply".equals(type) || "information".equals(type)) {
                pushFlag = 1;
            }
        }
        if (!fromLogin && pushFlag == 0) {
            setIntent(intent);
            parsePushIntent(intent);
            handlePushIntent();
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        AppLog.logDebug("onRestoreInstanceState start");
        accountId = CourseSession.getInstance().getTitle();
        authToken = CourseSession.getInstance().getSubtitle();
        sessionId = CourseSession.getInstance().getCode();
        courseItems = CourseSession.getInstance().getSections();
        urlItems = CourseSession.getInstance().getItems();
        courseProgress = CourseSession.getInstance().getProgress();
        campusMenus = CourseSession.getInstance().getMenuItems();
        communityMenus = CourseSession.getInstance().getSideMenuItems();
        AppLog.logDebug("onRestoreInstanceState end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewPager pager = viewPager;
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            if (pagerAdapter.getFragmentAt(viewPager, currentItem) instanceof LectureTopFragment) {
                applyCourseFilterToFragments();
            }
        }
        AppLog.debugTagged(getClass(), "onResume start");
        FAUtil.logScreenView(this, FAUtil.ScreenName.Campus);
        syncMemos();
        CampusUtils.startMessagePost(this, postMessageReceiver, accountId, authToken);
        AppLog.debugTagged(getClass(), "onResume end");
        if (openLectureTab) {
            CoursePagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                ((LectureTopFragment) adapter.getFragmentAt(viewPager, 1)).setOpenedFromLink(openLectureTab);
            }
            openLectureTab = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        AppLog.logInfoFor(NavigationActivity.class, "onSaveInstanceState start");
        CourseSession.getInstance().setTitle(accountId);
        CourseSession.getInstance().setSubtitle(authToken);
        CourseSession.getInstance().setCode(sessionId);
        CourseSession.getInstance().setSections(courseItems);
        CourseSession.getInstance().setItems(urlItems);
        CourseSession.getInstance().setProgress(courseProgress);
        CourseSession.getInstance().setMenuItems(campusMenus);
        CourseSession.getInstance().setSideMenuItems(communityMenus);
        AppLog.logInfoFor(NavigationActivity.class, "onSaveInstanceState end");
    }

    /**
     * Requests progress for the current course and completion id; the result arrives in onLoaded
     * or onProgressError.
     */
    public synchronized void refreshProgress() {
        courseProgressRequester.requestProgress(courseId, accountId, authToken, String.valueOf(complId), this);
    }

    @Override
    public void onLoaded(CourseProgress progress) {
        if (!isFinishing() && progress != null) {
            CoursePagerAdapter adapter = pagerAdapter;
            // Without an adapter the result is dropped, courseProgress included.
            if (adapter == null) {
                return;
            }
            int count = adapter.getCount();
            int index = 0;
            HomeFragment homeFragment;
            while (true) {
                if (index >= count) {
                    homeFragment = null;
                    break;
                }
                Fragment fragment = pagerAdapter.getFragmentAt(viewPager, index);
                if (fragment instanceof HomeFragment && ValueUtils.isNotEmpty(courseItems)) {
                    homeFragment = (HomeFragment) fragment;
                    homeFragment.onLoaded(progress);
                    break;
                }
                index++;
            }
            if (progress.getEnqueteStatus() == 2 && progress.getCmplStatus() == 1) {
                enqueteRequester.requestEnquete(accountId, authToken, complId, new EnqueteRequester.EnqueteCallback() {
                    @Override
                    public void onError(Exception e) {
                        AppLog.logException("onGetCourseEnqueteError", e);
                    }

                    @Override
                    public void onLoaded(CourseEnqueteItem item) {
                        if (!NavigationActivity.this.isFinishing() && item != null && item.isCompleted()) {
                            showEnqueteDialog(item);
                        }
                    }
                });
            } else if (homeFragment != null && progress.getCertificateType() == 5 && progress.getCmplOpen() > 0) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                homeFragment.showCertificate(defaultSharedPreferences.getString("portalDomain_"
                        + defaultSharedPreferences.getInt(accountId + "_org", 0), ""), complId, progress);
            }
            // Progress is stored last, so the branches above act on the new result, not the stored
            // one.
            courseProgress = progress;
            return;
        }
    }

    public NavigationListener getNavigationListener() {
        return navigationListener;
    }

    public int getMenuLoadStatus() {
        return menuLoadStatus;
    }

    /**
     * Triggers a refresh on the first visible page that implements
     * SwipeRefreshLayout.OnRefreshListener.
     */
    public void reloadFragments() {
        CoursePagerAdapter adapter = pagerAdapter;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int index = 0; index < count; index++) {
            Fragment fragment = pagerAdapter.getFragmentAt(viewPager, index);
            if (fragment instanceof SwipeRefreshLayout.OnRefreshListener && fragment.isVisible()) {
                ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
                break;
            }
        }
    }

    @Override
    public void onCourseDetailsChanged(int itemCourseId, int itemRoleType, int itemVersion, String itemTitle,
            String itemProgramName, int itemComplId, int itemFilter) {}

    /**
     * The course list asks for its course again; the items of the current course are reloaded.
     */
    @Override
    public void onRetry() {
        loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
    }

    /**
     * A course was opened from a push; the push loading dialog is closed.
     */
    @Override
    public void onCourseOpened() {
        dismissLoadingDialog();
    }

    /**
     * Changes the item filter and reloads. Calls during a reload are ignored, and without a course
     * only a toast shows. The pages at 1 and 2 are told the filter first; the reload flag is set
     * from the current page after the request starts but before its result arrives, so the result
     * updates in place. On page 0 no flag is set and the pager is rebuilt.
     */
    public void changeCourseItemFilter(CourseItemFilter filter) {
        if (!reloadingDiscussion && !reloadingLectures) {
            if (courseId == 0) {
                CampusUtils.showToastResource(this, R.string.no_ProgramCourseSelection_yet);
                return;
            }
            courseItemFilter = filter;
            CoursePagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                ((LectureTopFragment) adapter.getFragmentAt(viewPager, 1)).setFilter(filter);
                ((ProgramFragment) pagerAdapter.getFragmentAt(viewPager, 2)).applyFilter(filter);
            }
            loadCourseItems(accountId, authToken, courseId, roleType, version, courseItemFilter, complId);
            ViewPager pager = viewPager;
            if (pager != null && pager.getCurrentItem() == 1) {
                FAUtil.logEvent(FAUtil.EventCategory.LectureTop, FAUtil.EventAction.SELECT,
                        "lecturetop_change_course_status_to_all");
                reloadingLectures = true;
            } else {
                ViewPager currentPager = viewPager;
                if (currentPager != null && currentPager.getCurrentItem() == 2) {
                    FAUtil.logEvent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.SELECT,
                            "discussiontop_courseitem_status_to_all");
                    reloadingDiscussion = true;
                }
            }
        }
    }

    /**
     * Routes a push captured in onCreate once the menus are loaded. A push for another account
     * shows a dialog; a discussion reply resolves its course through CourseSelector, which calls
     * back onCourseIntent or onCoursesChanged; an information push opens the start URL in a web
     * view. Without an account the no-account dialog shows and the notification is cancelled.
     */
    public void handlePushNotification() {
        if (!isFinishing() && !isDestroyed()) {
            if (accountId != null) {
                if (StringUtil.isNotEmpty(pushAccountId) && !accountId.toUpperCase().equals(pushAccountId.toUpperCase())) {
                    pushInProgress = false;
                    dismissLoadingDialog();
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage(context.getString(R.string.push_another_account, accountId, pushAccountId))
                            .setPositiveButton("OK", null).show();
                    return;
                }
                cancelNotification();
                pushInProgress = false;
                if ("discussionReply".equals(pushType)) {
                    Map<String, String> map = parseQueryParameters(startUrl);
                    // Course, forum and tree ids come from the start URL's query string through
                    // parseQueryParameters.
                    int cid = Integer.valueOf(map.get("cid"));
                    int fid = Integer.valueOf(map.get("fid"));
                    int treeId = Integer.valueOf(map.get("treeid"));
                    CourseSelector selector = new CourseSelector(this, pushType, orgId, cid, fid, treeId, startUrl, messageId);
                    selector.setListener(this);
                    selector.loadCourseList();
                } else if ("information".equals(pushType)) {
                    dismissLoadingDialog();
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("url", startUrl);
                    intent.putExtra("title", context.getString(R.string.Push));
                    startActivity(intent);
                }
                return;
            }
            pushInProgress = false;
            dismissLoadingDialog();
            new AlertDialog.Builder(this).setTitle("")
                    .setMessage(context.getString(R.string.push_no_account)).setPositiveButton("OK", null).show();
            cancelNotification();
        }
    }

    /**
     * Loads the menu tree in the background, picks the menus of the current program, and then
     * releases any deferred push and push intent.
     */
    private class MenuLoadTask extends AsyncTask<String, Integer, String> {
        private MenuLoadTask() {
            menuLoadStatus = 0;
        }

        @Override
        protected String doInBackground(String... params) {
            // The first argument is returned as the result; the caller passes an empty string.
            String result = params[0];
            if (isCancelled()) {
                return null;
            }
            try {
                AccountCredentials credentials = AuthTokenManager.getAuthTokenSafe(context);
                ACMobileApplication.rootObject = HttpGetMenuList.fetchMenuList(context, credentials);
            } catch (IOException e) {
                AppLog.warnThrowable(e.getMessage(), e);
                NavigationActivity activity = NavigationActivity.this;
                ACMobileApplication.rootObject = HttpGetMenuList.loadCachedMenu(activity.accountId, context);
            } catch (Exception e) {
                AppLog.logException(e.getMessage(), e);
                menuLoadStatus = 1;
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the load, whatever its outcome.
            menuLoadStatus = 2;
            rootObject = ACMobileApplication.rootObject;
            if (rootObject != null) {
                Organization[] organizations = ACMobileApplication.rootObject.getOrganizations();
                if (organizations.length > 0) {
                    String selectedProgramName = AccountRepository.getProgramName(context,
                            NavigationActivity.this.accountId);
                    ImageItem[] emptyItems = new ImageItem[ACMobileApplication.itemList.size()];
                    ImageItem[] programItems = ACMobileApplication.itemList.toArray(emptyItems);
                    menuAdapter = new CourseMenuAdapter(NavigationActivity.this.getBaseContext(), programItems,
                            selectedProgramName);
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The stored org and program name default to the first program in the
                    // application's item list and are written back, so later requests find both
                    // keys set.
                    int org = defaultSharedPreferences.getInt(NavigationActivity.this.accountId + "_org",
                            ACMobileApplication.itemList.get(0).getPosition());
                    programName = defaultSharedPreferences.getString(NavigationActivity.this.accountId + "_programName",
                            ACMobileApplication.itemList.get(0).getProgramName());
                    menuAdapter.setSelectedPosition(defaultSharedPreferences.getInt(NavigationActivity.this.accountId + "_org", org));
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putString(NavigationActivity.this.accountId + "_programName", programName);
                    editor.putInt(NavigationActivity.this.accountId + "_org", org);
                    editor.putInt(NavigationActivity.this.accountId + "_selectedOrgForCourseList", org);
                    editor.putInt("beforPosition", -1).apply();
                    editor.apply();
                    setupActionBar();
                    // Menus are taken from the organization whose name equals the stored program
                    // name, picking the Campus, Community and Support groups by name; a name
                    // matching no organization leaves the previous menus.
                    if (rootObject != null && !"".equals(programName)) {
                        int length = organizations.length;
                        int orgIndex = 0;
                        while (true) {
                            int groupIndex = 1;
                            if (orgIndex >= length) {
                                break;
                            }
                            Organization organization = organizations[orgIndex];
                            if (programName.equals(organization.getName())) {
                                MenuGroup[] groups = organization.getCampuses();
                                for (; groupIndex < groups.length; groupIndex++) {
                                    if ("Campus".equals(groups[groupIndex].getName())) {
                                        campusMenus = groups[groupIndex].getMenus();
                                    }
                                    if ("Community".equals(groups[groupIndex].getName())) {
                                        communityMenus = groups[groupIndex].getMenus();
                                    }
                                    if ("Support".equals(groups[groupIndex].getName())) {
                                        supportMenus = groups[groupIndex].getMenus();
                                    }
                                }
                            }
                            orgIndex++;
                        }
                        // A push deferred in onCreate is handled only after the menus for its
                        // program are chosen.
                        if (pushPending) {
                            pushPending = false;
                            pushInProgress = true;
                            NavigationActivity.this.handlePushNotification();
                        }
                    }
                }
            }
            // Runs whether or not the menus loaded, so a parsed push intent is never left waiting.
            handlePushIntent();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled load tells the visible home page that loading has ended.
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment == null) {
                return;
            }
            homeFragment.onLoadFinished();
        }

        @Override
        protected void onPreExecute() {}
    }

    /**
     * Receives the discussion list and filter when a reload updates the pages in place.
     */
    public interface NavigationListener {
        void onItemsFiltered(ArrayList items, CourseItemFilter filter);
    }

    public static class PlaceholderFragment extends Fragment {
        /**
         * Stores the section number in the arguments under "section_number".
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("section_number", sectionNumber);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_main, container, false);
            ((TextView) view.findViewById(R.id.section_label)).setText(getString(R.string.section_format));
            return view;
        }
    }
}
