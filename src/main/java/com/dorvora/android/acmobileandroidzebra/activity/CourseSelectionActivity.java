package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CoursePagerAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemType;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseSectionsFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseItemFilterListener;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.CourseEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.MenuGroup;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.Organization;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.orm.NotifyListOrm;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseItemParser;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.HttpGetMenuList;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.RequestCodes;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import api.model.CourseItem;

import app.async.AccountLoginTask;
import api.model2.CourseOutlineResponse;

import app.auth.AuthTokenManager;
import app.course.CourseViewModel;
import app.course.api.CourseEnqueteFetcher;
import app.course.api.CourseProgressFetcher;
import app.course.api.CourseProgressRequester;
import app.course.api.EnqueteRequester;
import app.net.SessionPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub after login: a drawer filled from the account's menu and a pager with the course list,
 * news, downloads and search tabs. A course opened from the list shows its home over the list;
 * the hub loads that course's items and hands them to the home and its discussion tab. Push and
 * link intents are passed on to NavigationActivity, which routes them.
 */
public class CourseSelectionActivity extends LectureDownloadActivity implements CoursePagerAdapter2.PageEventListener,
        CourseSectionsFragment.CourseSelectionListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set before a discussion screen is started from a course, so that screen reloads its course
     * state when it comes back.
     */
    public static boolean courseSwitched = false;
    /**
     * The Campus, Community and Support menus of the selected program, as the drawer shows them.
     */
    public static MenuObject[] mainMenus = null;
    public static MenuObject[] secondaryMenus = null;
    public static MenuObject[] tertiaryMenus = null;
    /**
     * The same three groups as chosen in the program list, kept for the course selector.
     */
    public static MenuObject[] courseMenuItems = null;
    public static MenuObject[] courseMenuItemsAlt = null;
    public static MenuObject[] sideMenus = null;

    public String accountId = "";
    public String authToken = "";
    NamedLink account = null;
    /**
     * Every item of the opened course, and its discussion items with their group headers.
     */
    public ArrayList groupItems = new ArrayList<>();
    public ArrayList discussionItems = new ArrayList<>();
    public LruCache<String, Bitmap> imageCache = BitmapCache.createMemoryCache();
    public Boolean isDiscussionFavorite = Boolean.FALSE;

    private Context context = this;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private View contentLayout;
    private View courseListLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CoursePagerAdapter2 pagerAdapter;
    private ProgressDialog loadingDialog;
    private NavigationActivity.NavigationListener navigationListener;
    private CourseViewModel courseViewModel;

    private String programName = "";
    private int org = 0;
    private int spinnerPosition = 0;
    private boolean programListExpanded = false;

    private int courseId = 0;
    private int complId = 0;
    private int roleType = 0;
    private int version = 0;
    private int selectedTab = 0;
    private CourseItemFilter courseItemFilter = CourseItemFilter.OPEN;
    private int itemsRequest = 0;
    private boolean enqueteDialogShowing = false;
    private final CourseProgressRequester courseProgressRequester = new CourseProgressFetcher();
    private final EnqueteRequester enqueteRequester = new CourseEnqueteFetcher();

    /**
     * Set when the user leaves a course home, so the course list is refreshed once the home is gone.
     */
    private boolean refreshOnReturn = false;
    private boolean refreshRequired = false;

    private ForumItem pendingForumItem = null;
    private NotifyListOrm pendingNotify = null;

    static View getContentLayout(CourseSelectionActivity activity) {
        return activity.contentLayout;
    }

    static View getCourseListLayout(CourseSelectionActivity activity) {
        return activity.courseListLayout;
    }

    static NamedLink getCurrentUser(CourseSelectionActivity activity) {
        return activity.account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_course_selection);
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        contentLayout = findViewById(R.id.program_selection_layout);
        courseListLayout = findViewById(R.id.course_list_layout);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.container);
        // When a course home leaves the back stack, the tabs come back and a pending refresh of the
        // course list runs.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        courseViewModel = new ViewModelProvider(this).get(CourseViewModel.class);
        courseViewModel.outlineResponse.observe(this, this::onOutlineLoaded);

        new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
            @Override
            public void onLoginSuccess(NamedLink loggedInAccount) {
                account = loggedInAccount;
                onAccountLoaded(intent);
            }

            @Override
            public void onLoginFailure(Exception e) {
                AccountLoginTask.redirectToLogin(CourseSelectionActivity.this, null);
            }

            @Override
            public void onInvalidAccount(NamedLink invalidAccount, Exception e) {
                AccountLoginTask.redirectToLogin(CourseSelectionActivity.this, invalidAccount);
            }
        }).execute(new Void[0]);
        // A push opened the app: the hub stays underneath the screen the push leads to.
        if (isPushIntent(intent)) {
            forwardToNavigation(intent);
        }
    }

    /**
     * The credentials are copied first, because the pager, the menu load and the preference keys
     * all use the account id.
     */
    private void onAccountLoaded(Intent intent) {
        accountId = account.getName();
        authToken = account.getAuthToken();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        programName = prefs.getString(accountId + "_programName", "");
        org = prefs.getInt(accountId + "_org", 0);
        spinnerPosition = prefs.getInt(accountId + "_spinnerPosition", 0);
        setTitle(programName);
        pagerAdapter = new CoursePagerAdapter2(getSupportFragmentManager(), context, accountId, authToken, org,
                spinnerPosition, programName, spinnerPosition, false, ACMobileApplication.homeMenu,
                ACMobileApplication.settingsMenu, SessionPrefs.getUuid(context), roleType, version,
                prefs.getInt(accountId + "_courseListFilter", 1), this);
        viewPager.setAdapter(pagerAdapter);
        // All four tabs stay attached once created.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);
        new MenuLoadTask().execute();
        // Without a saved program the program list is shown first.
        if (isExitPending()) {
            showProgramSelection();
        }
        handleFragmentExtra(intent);
    }

    private static boolean isPushIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        return "pendingIntent".equals(action) || "pushList".equals(action);
    }

    /**
     * NavigationActivity reads the push extras and routes the push once its menus are loaded.
     */
    private void forwardToNavigation(Intent intent) {
        Intent forward = new Intent(intent);
        forward.setClass(getApplicationContext(), NavigationActivity.class);
        startActivity(forward);
    }

    /**
     * "FileManagerFragment" (a download notification) opens the downloads tab, and "tools" (back
     * from the settings screen) opens the drawer the settings were chosen from.
     */
    private void handleFragmentExtra(Intent intent) {
        if (intent == null || pagerAdapter == null) {
            return;
        }
        String fragment = intent.getStringExtra("fragment");
        if ("FileManagerFragment".equals(fragment)) {
            openSavedTab();
        } else if ("tools".equals(fragment)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isPushIntent(intent)) {
            forwardToNavigation(intent);
            return;
        }
        // A login hands over a fresh account, so the hub starts again with it.
        if (intent.getBooleanExtra("fromLogin", false)) {
            finish();
            startActivity(intent);
            return;
        }
        setIntent(intent);
        handleFragmentExtra(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FAUtil.logScreenView(this, FAUtil.ScreenName.Campus);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (contentLayout != null && contentLayout.getVisibility() == View.VISIBLE && !isExitPending()) {
            hideProgramSelection();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 3 is the account form. A changed password sends the user to the login screen
        // after half a second, so the toast can be read.
        if (requestCode == 3 && resultCode == RESULT_OK && intent != null
                && intent.getBooleanExtra("isPasswordChanged", false)) {
            CampusUtils.showToastResource(this, R.string.new_password_enter);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    overridePendingTransition(0, 0);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    loginIntent.putExtra("userID", account != null ? account.getId() : "");
                    loginIntent.putExtra("isPasswordChanged", true);
                    startActivityForResult(loginIntent, 0);
                    finish();
                }
            }, 500L);
        } else if (requestCode == 121) {
            // Back from the course survey: progress is fetched again a second later.
            new Handler().postDelayed(this::refreshProgress, 1000L);
        }
    }

    private CourseListFragment getCourseListFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        Fragment fragment = pagerAdapter.getFragmentAt(viewPager, 0);
        // The pager adds its pages on its first layout, which a program list shown first delays:
        // the page is added here then, so that it has its views.
        pagerAdapter.finishUpdate(viewPager);
        return fragment instanceof CourseListFragment ? (CourseListFragment) fragment : null;
    }

    private Fragment getHomeFragment() {
        return getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    private void onBackStackChanged() {
        if (getHomeFragment() == null) {
            tabLayout.setVisibility(View.VISIBLE);
            if (refreshOnReturn) {
                refreshOnReturn = false;
                reloadCourses();
            }
        }
    }

    // ----- drawer -----

    /**
     * The ids are the ones HttpGetMenuList.populateMenu gives its items: settings, the account
     * form, logout, the inquiry mail, the system information page and the community pages. Items
     * it gave an intent that no case here takes (browser and tool links) are left to that intent.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        drawerLayout.closeDrawers();
        if (id == RequestCodes.CODE_NOTICE) {
            startActivity(new Intent(this, ToolsActivity.class).putExtra("accountId", accountId).putExtra("authToken", authToken));
            return true;
        }
        if (id == RequestCodes.CODE_FORUM_POST) {
            if (NetworkStatus.isOnline(getApplicationContext(), true)) {
                Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
                intent.putExtra("SUPPORT_TYPE", "ACCOUNT_SETTINGS");
                intent.putExtra("URL", CampusUtils.secureAuthUrl + "/direct?continue=" + CampusUtils.secureAuthUrl
                        + "/account/form&");
                startActivityForResult(intent, 3);
            }
            return true;
        }
        if (id == RequestCodes.CODE_REPORT) {
            CourseListFragment courseListFragment = getCourseListFragment();
            if (courseListFragment != null) {
                courseListFragment.logout();
            }
            return true;
        }
        if (id == RequestCodes.CODE_SEARCH_RESULT && item.getIntent() != null) {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("accountId", accountId);
            intent.putExtra("authToken", authToken);
            intent.putExtra("url", item.getIntent().getDataString());
            intent.putExtra("title", String.valueOf(item.getTitle()));
            startActivity(intent);
            return true;
        }
        if (id == RequestCodes.CODE_VIDEO_PAUSE) {
            MenuObject mail = findMenu(tertiaryMenus, MenuItemType.mail.toString());
            if (mail != null && mail.getUrl() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mail.getUrl())));
            }
            return true;
        }
        // Community items are numbered from CODE_UPLOAD in the order of the menu.
        int communityIndex = id - RequestCodes.CODE_UPLOAD;
        if (item.getIntent() == null && secondaryMenus != null && communityIndex >= 0
                && communityIndex < secondaryMenus.length) {
            MenuObject menu = secondaryMenus[communityIndex];
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", menu.getUrl());
            intent.putExtra("title", menu.getName());
            startActivity(intent);
            return true;
        }
        return false;
    }

    private static MenuObject findMenu(MenuObject[] menus, String type) {
        if (menus == null) {
            return null;
        }
        for (MenuObject menu : menus) {
            if (menu != null && type.equals(menu.getType())) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Loads the menu list (the cached copy when offline), keeps the Campus, Community and Support
     * groups of the selected program, and rebuilds the drawer and the search tab from them.
     */
    private class MenuLoadTask extends AsyncTask<Void, Void, RootObject> {
        @Override
        protected RootObject doInBackground(Void... voids) {
            try {
                AccountCredentials credentials = AuthTokenManager.getAuthTokenSafe(context);
                return HttpGetMenuList.fetchMenuList(context, credentials);
            } catch (IOException e) {
                AppLog.warnThrowable(e.getMessage(), e);
                return HttpGetMenuList.loadCachedMenu(accountId, context);
            } catch (Exception e) {
                AppLog.logException(e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RootObject root) {
            if (isFinishing() || root == null) {
                return;
            }
            ACMobileApplication.rootObject = root;
            Organization[] organizations = root.getData();
            if (organizations == null || organizations.length == 0) {
                return;
            }
            Organization selected = organizations[0];
            for (Organization organization : organizations) {
                if (organization.getName().equals(programName)) {
                    selected = organization;
                    break;
                }
            }
            // Group index 0 is not a drawer group; the named groups follow it. A group the program
            // lacks is left out of the drawer, not kept from the program shown before.
            MenuGroup[] groups = selected.getCampuses();
            mainMenus = secondaryMenus = tertiaryMenus = null;
            for (int index = 1; groups != null && index < groups.length; index++) {
                if ("Campus".equals(groups[index].getName())) {
                    mainMenus = groups[index].getMenus();
                }
                if ("Community".equals(groups[index].getName())) {
                    secondaryMenus = groups[index].getMenus();
                }
                if ("Support".equals(groups[index].getName())) {
                    tertiaryMenus = groups[index].getMenus();
                }
            }
            ACMobileApplication.mainMenus = mainMenus;
            ACMobileApplication.secondaryMenus = secondaryMenus;
            ACMobileApplication.tertiaryMenus = tertiaryMenus;
            HttpGetMenuList.populateMenu(navigationView.getMenu(), mainMenus, secondaryMenus, tertiaryMenus, context,
                    getResources());
            pagerAdapter.updateSearch(ACMobileApplication.homeMenu, ACMobileApplication.settingsMenu,
                    NetworkStatus.isOnline(context, false));
        }
    }

    // ----- programs -----

    public void setProgramName(String name) {
        this.programName = name;
    }

    public void setProgramListExpanded(boolean expanded) {
        this.programListExpanded = expanded;
    }

    public void setSpinnerPosition(int position) {
        this.spinnerPosition = position;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(accountId + "_spinnerPosition", position).apply();
    }

    /**
     * True while no program has been chosen for the account, so one must be picked before the
     * course list can be used.
     */
    public boolean isExitPending() {
        return "".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(accountId + "_programName", ""));
    }

    /**
     * Shows the program list in place of the tabs.
     */
    public void showProgramSelection() {
        CourseSectionsFragment fragment = new CourseSectionsFragment();
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putString("programName", programName);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.program_selection_layout, fragment, "CourseSectionsFragment").commitNow();
        fragment.setSelectProgramVisible(programListExpanded);
        contentLayout.setVisibility(View.VISIBLE);
        courseListLayout.setVisibility(View.GONE);
    }

    private void hideProgramSelection() {
        contentLayout.setVisibility(View.GONE);
        courseListLayout.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        hideProgramSelection();
    }

    /**
     * A compact layout leaves the program list out and shows only the tabs.
     */
    public void setCompactLayout(boolean compact) {
        if (compact) {
            hideProgramSelection();
        }
    }

    /**
     * A row of the program list: the program is saved for the account and the course list
     * switches to it.
     */
    @Override
    public void onCourseSelected(int position) {
        ArrayList<ImageItem> programs = ACMobileApplication.itemList;
        if (programs == null || position < 0 || position >= programs.size()) {
            return;
        }
        ImageItem program = programs.get(position);
        programName = program.getName();
        org = program.getPosition();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(accountId + "_programName", programName)
                .putInt(accountId + "_org", org)
                .apply();
        setTitle(programName);
        hideProgramSelection();
        CourseListFragment courseListFragment = getCourseListFragment();
        if (courseListFragment != null) {
            courseListFragment.selectProgram(programName, org, position);
        }
        new MenuLoadTask().execute();
    }

    // ----- tabs -----

    public boolean isOnFirstTab() {
        return viewPager != null && viewPager.getCurrentItem() == 0;
    }

    public int getCurrentPageIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public void openSavedTab() {
        viewPager.setCurrentItem(2);
    }

    /**
     * The adapter reports every page as changed, so the pages are bound again.
     */
    public void refreshCurrentPage() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void reloadAfterDialog() {
        refreshCurrentPage();
    }

    public void setKeyboardVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The tab strip is shown only while the course list, not a course home, is in front.
     */
    public void setCourseListActive(boolean active) {
        tabLayout.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    public void onTouchDismiss() {
        contentLayout.setVisibility(View.GONE);
        courseListLayout.setVisibility(View.VISIBLE);
    }

    public void requestAccountId() {
        if (account != null) {
            accountId = account.getName();
        }
    }

    // ----- course list -----

    public void onCourseListRefreshed() {
        new MenuLoadTask().execute();
    }

    public void reloadCourses() {
        CourseListFragment courseListFragment = getCourseListFragment();
        if (courseListFragment != null) {
            courseListFragment.onRefresh();
        }
    }

    /**
     * Opens the course with the given id in the course list; sub is passed on to the course home
     * as the forum to open. The loading dialog stays until the course opens.
     */
    public void selectCourse(Integer courseId, Integer sub) {
        showLoadingDialog();
        viewPager.setCurrentItem(0);
        CourseListFragment courseListFragment = getCourseListFragment();
        if (courseListFragment != null) {
            courseListFragment.selectCourseById(courseId, sub);
        }
    }

    public void prepareCourseOpen() {
        dismissLoadingDialog();
        drawerLayout.closeDrawers();
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * True when the user leaves a course home; the course list is then refreshed once the home is
     * gone. The home clears it again when it is shown.
     */
    public void setBusyState(Boolean busy) {
        refreshOnReturn = busy;
    }

    @Override
    public void onRefreshRequested() {
        reloadCourses();
    }

    @Override
    public void onLoadFinished() {
        hideProgramSelection();
    }

    /**
     * A course was opened in the course list: its values are kept and its items are loaded.
     */
    @Override
    public void onCourseSelected(int courseId, int complId, int roleType, String termStart, String termEnd,
                                 int version, int filterStatus) {
        this.courseId = courseId;
        this.complId = complId;
        this.roleType = roleType;
        this.version = version;
        this.selectedTab = PreferenceManager.getDefaultSharedPreferences(context).getInt(accountId + "_selectedTab", 0);
        CourseItemFilter filter = CourseItemFilter.getFilter(filterStatus);
        applyFilter(filter != CourseItemFilter.UNKNOWN ? filter : CourseItemFilter.OPEN);
    }

    /**
     * The tab the course home was left on; 0 makes the home show its loader until the items come.
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    // ----- course items -----

    public void applyFilter(CourseItemFilter filter) {
        courseItemFilter = filter;
        loadCourseItems();
        if (courseId != 0) {
            courseViewModel.loadFolderTree(accountId, authToken, courseId, complId > 0 ? complId : null);
        }
    }

    /**
     * The outline of the opened course (its lectures, discussions and folders) goes to its home.
     */
    private void onOutlineLoaded(CourseOutlineResponse outline) {
        Fragment home = getHomeFragment();
        if (home instanceof HomeFragment && home.getView() != null) {
            ((HomeFragment) home).setupContent(outline != null ? outline.getOutline() : null);
        }
    }

    /**
     * Like applyFilter, from the tab that changed the filter: 1 is the lecture tab and 2 the
     * discussion tab.
     */
    public void selectFilter(CourseItemFilter filter, int tab) {
        if (tab == 1) {
            FAUtil.logEvent(FAUtil.EventCategory.LectureTop, FAUtil.EventAction.SELECT,
                    "lecturetop_change_course_status_to_all");
        } else if (tab == 2) {
            FAUtil.logEvent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.SELECT,
                    "discussiontop_courseitem_status_to_all");
        }
        applyFilter(filter);
    }

    public void setNavigationListener(NavigationActivity.NavigationListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Shows the discussions of the course whose title holds the keyword; an empty keyword shows
     * all of them.
     */
    public void requestDiscussionPage(String keyword) {
        if (navigationListener == null) {
            return;
        }
        ArrayList items = new ArrayList<>();
        for (Object item : discussionItems) {
            if (keyword == null || keyword.isEmpty() || item instanceof CourseItemGroup
                    || item instanceof TxCourseItemGroup
                    || (item instanceof CourseItem && String.valueOf(((CourseItem) item).getName()).contains(keyword))) {
                items.add(item);
            }
        }
        navigationListener.onItemsFiltered(NavigationActivity.removeEmptyGroups(items), courseItemFilter);
    }

    private void loadCourseItems() {
        if (courseId == 0) {
            return;
        }
        final int request = ++itemsRequest;
        String url = NavigationActivity.buildCourseItemsUrl(accountId, authToken, courseId, version, courseItemFilter, complId);
        new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onRequestStart() {}

            @Override
            public void onProgress(int progress) {}

            @Override
            public void onResult(Map<String, Object> map) {
                if (request != itemsRequest || isFinishing() || isDestroyed()) {
                    return;
                }
                if (!(Boolean) map.get("result")) {
                    Exception error = (Exception) map.get("error");
                    if (error != null) {
                        AppLog.logException(error.getMessage(), error);
                    }
                    return;
                }
                JSONObject object = (JSONObject) map.get("json");
                if (object == null) {
                    return;
                }
                ArrayList items = null;
                try {
                    items = new CourseItemParser(version).parseItems(object.getJSONArray("outline"), "");
                } catch (JSONException e) {
                    AppLog.logError(e.getLocalizedMessage());
                }
                applyCourseItems(items != null ? items : new ArrayList<>());
            }

            @Override
            public void onWorkStart() {}

            @Override
            public void onError(Exception e, Integer status) {
                AppLog.logException("httpsStatus=" + status + ", " + e.getMessage(), e);
                if (!isFinishing() && !isDestroyed()) {
                    AccountLoginTask.showSessionExpired(CourseSelectionActivity.this, status);
                }
            }

            @Override
            public void onTimeout() {}
        }).execute(new String[]{url});
    }

    /**
     * The discussion tab gets the discussion items with their group headings, the course home and
     * its lecture tab get every item.
     */
    private void applyCourseItems(ArrayList items) {
        groupItems = items;
        ArrayList<Object> bbsCandidates = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof CourseItemGroup || item instanceof TxCourseItemGroup
                    || item instanceof CourseItemBbs || item instanceof TxCourseItemBbs) {
                bbsCandidates.add(item);
            }
        }
        discussionItems = NavigationActivity.removeEmptyGroups(bbsCandidates);
        refreshRequired = true;
        if (navigationListener != null) {
            navigationListener.onItemsFiltered(discussionItems, courseItemFilter);
        }
        // The course home and its lecture tab both take the new items.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CourseItemFilterListener && fragment.isAdded()) {
                ((CourseItemFilterListener) fragment).onItemsFiltered(groupItems, courseItemFilter);
            }
        }
        refreshProgress();
    }

    public void setRefreshRequired(Boolean required) {
        this.refreshRequired = required;
    }

    /**
     * Fetches the progress of the opened course for its home.
     */
    public synchronized void refreshProgress() {
        if (courseId == 0) {
            return;
        }
        courseProgressRequester.requestProgress(courseId, accountId, authToken, String.valueOf(complId),
                new CourseProgressRequester.CourseProgressCallback() {
                    @Override
                    public void onLoaded(CourseProgress progress) {
                        onCourseProgress(progress);
                    }

                    @Override
                    public void onProgressError(Exception e) {
                        // The fetcher hands null when the status is not 200; it has logged it.
                    }
                });
    }

    /**
     * The home shows the progress. A finished course (course status 2, completion status 1) is
     * offered its survey when one is available; otherwise completion type 5 with a count shows the
     * certificate on the home.
     */
    private void onCourseProgress(CourseProgress progress) {
        if (isFinishing() || progress == null) {
            return;
        }
        Fragment home = getHomeFragment();
        HomeFragment homeFragment = home instanceof HomeFragment && home.getView() != null ? (HomeFragment) home : null;
        if (homeFragment != null) {
            homeFragment.onLoaded(progress);
        }
        if (progress.getEnqueteStatus() == 2 && progress.getCmplStatus() == 1) {
            enqueteRequester.requestEnquete(accountId, authToken, complId, new EnqueteRequester.EnqueteCallback() {
                @Override
                public void onLoaded(CourseEnqueteItem item) {
                    if (!isFinishing() && item != null && item.isCompleted()) {
                        showEnqueteDialog(item);
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppLog.logException("onGetCourseEnqueteError", e);
                }
            });
        } else if (homeFragment != null && progress.getCertificateType() == 5 && progress.getCmplOpen() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            homeFragment.showCertificate(prefs.getString("portalDomain_" + prefs.getInt(accountId + "_org", 0), ""),
                    complId, progress);
        }
    }

    /**
     * One survey prompt at a time; the answer comes back as request 101.
     */
    private void showEnqueteDialog(CourseEnqueteItem item) {
        if (enqueteDialogShowing) {
            return;
        }
        enqueteDialogShowing = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("enqueteItem", item);
        new AlertDialogFragment.Builder(this).setTitle("Congratulations")
                .setMessageRes(R.string.confirm_course_enquete).setNegativeLabel(null)
                .setPositiveLabel("\u56de\u7b54\u3059\u308b").setRequestCode(101).setParams(bundle).show();
    }

    @Override
    public void onButtonClick(int requestCode, int which, Bundle bundle) {
        super.onButtonClick(requestCode, which, bundle);
        if (requestCode == 101) {
            enqueteDialogShowing = false;
            CourseEnqueteItem enqueteItem = (CourseEnqueteItem) bundle.getSerializable("enqueteItem");
            Intent intent = new Intent(this, EnqueteActivity.class);
            intent.putExtra("start_url", "");
            intent.putExtra("enquete_url", enqueteItem.getEnqueteUrl());
            intent.putExtra("title", enqueteItem.getEnqueteTitle());
            intent.putExtra("clear_history", true);
            intent.putExtra("close_button", R.string.enquete_close_course);
            intent.putExtra("close_message", R.string.enquete_close_course_message);
            startActivityForResult(intent, 121);
        }
    }

    @Override
    public void onNegativeClick(int requestCode, Bundle bundle) {
        super.onNegativeClick(requestCode, bundle);
        if (requestCode == 101) {
            enqueteDialogShowing = false;
        }
    }

    // ----- discussions -----

    public void setPendingForumItem(ForumItem forumItem) {
        this.pendingForumItem = forumItem;
    }

    public void setPendingNotify(NotifyListOrm notify) {
        this.pendingNotify = notify;
    }

    public void clearForumState() {
        pendingForumItem = null;
        pendingNotify = null;
    }

    /**
     * The course was opened for a discussion notification: once its forum is shown, the notified
     * message opens in the discussion screen.
     */
    public void handleOpenFromMail() {
        dismissLoadingDialog();
        if (pendingForumItem != null && pendingNotify != null && pendingNotify.getMessageId() != null) {
            try {
                Intent intent = new Intent(this, DiscussionActivity.class);
                intent.putExtra("accountId", accountId);
                intent.putExtra("authToken", authToken);
                intent.putExtra("version", version);
                intent.putExtra("fid", pendingForumItem.getForumId());
                intent.putExtra("title", pendingForumItem.getTitle());
                intent.putExtra("courseId", courseId);
                intent.putExtra("mid", Integer.parseInt(pendingNotify.getMessageId()));
                intent.putExtra("directReturn", true);
                startActivity(intent);
            } catch (NumberFormatException e) {
                AppLog.logException(e.getMessage(), e);
            }
        }
        clearForumState();
    }

    /**
     * New thread in the given forum.
     */
    public void openPostMessageEditor(ForumItem forum, int forumId, int courseId, String forumTitle) {
        Intent intent = new Intent(this, PostMessageActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("fid", forumId);
        intent.putExtra("courseId", courseId);
        intent.putExtra("title", forumTitle);
        try {
            intent.putExtra("SerializedForumItem", LetterCodec.serialize(forum));
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        startActivityForResult(intent, 120);
    }

    // ----- loading dialog -----

    public void showLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        (loadingDialog = new ProgressDialog(this)).setMessage(getString(R.string.Push_Loading));
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (!isFinishing() && loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
