/*
 * Shows one discussion thread as a wide, horizontally scrollable list of indented messages, and
 * handles reading, rating, thumbs-up reactions, replies, edits and deletes for it. onCreate and
 * onCreateView register LiveData observers on two view models, and these form a chain. Course info
 * leads to the course outline. The outline sets roleType and courseType and calls loadMessages.
 * The message list is parsed and its writable window checked. fetchDetail then delivers the forum
 * profile, which requests reactions. handleReactions merges the reactions, prunes deleted threads,
 * hands the list to the adapter and picks the focused row. Scrolling reports rows as read through
 * updateMessageStatus and moves a focus index, which scrolls the outer horizontal view to the
 * focused card. Fields such as messages, currentIndex, treeId and courseId are shared across these
 * callbacks, and static flags such as isAutoRefresh and CourseSelectionActivity.courseSwitched
 * couple this fragment to other screens.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DraftListActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MessageReplyActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DiscussionDetailRecyclerAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.exception.CenterLayoutManager;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ReactionMessageResponse;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Thumbsup;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ThumbsupData;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseItemParser;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.ValueUtils;
import com.dorvora.android.acmobileandroidzebra.util.XmlResultLoader;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.net.DialogPrefs;
import app.net.SessionPrefs;

import app.dialog.DismissListener;

import app.course.CourseViewModel;
import app.course.ReactionViewModel;

import app.course.list.CourseOverview;

import app.course.api.PostDraftLoader;
import app.course.api.PostListCallback;

import app.async.AccountLoginTask;

import api.model2.CourseOutlineResponse;
import api.model2.LabelFlag;

import rating.RatingResult;
import rating.TranscriptRequest;

import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener, AlertDialogFragment.OnDialogResultListener, DismissListener {
    /**
     * Static, so it outlives this instance. At the end of the message list observer it is set to
     * refreshRequested. handleReactions reads it: true makes renderMessages scroll to the selected
     * reply and delays the draft work by 2000 ms. refreshAfterReply reads it the same way.
     */
    public static Boolean isAutoRefresh = Boolean.FALSE;
    /**
     * Static mirror of the focusability set on listContainer: onQuoteCountChanged makes it false
     * while at least one quote is picked and true once the count drops to zero.
     */
    public static boolean descendantsFocusable = false;
    /**
     * Static, shared by every message body row: set by a long press on a body with no quote
     * picked, so that the next tap on a paragraph is not taken as a quote pick.
     */
    public static boolean descendantFocusBlocked = false;
    /**
     * Fragment-scoped ReactionViewModel. It supplies course info, the message list, forum detail,
     * reactions, the thumbs-up account list, rating results and errors. Each of these is observed
     * below.
     */
    private ReactionViewModel discussionViewModel;
    /**
     * Fragment-scoped CourseViewModel. It supplies the course outline (in two shapes), the forum's
     * course, the forum access check, a loading flag and its own errors.
     */
    private CourseViewModel detailViewModel;
    /**
     * Last reactions response handed to handleReactions; null when that response was null.
     */
    private ReactionMessageResponse reactionResponse;
    /**
     * Dialog listing who gave a thumbs-up; created anew for each count tap in showThumbsupList.
     */
    ThumbsUpDialogFragment thumbsupDialog;
    /**
     * Parsed in handleCourseList. Its version becomes courseType, and its getCmplId() decides
     * whether loadOutline gets a component id.
     */
    private CourseOverview courseListInfo;
    /**
     * Overwritten by each outline item in turn, so it ends with the course id of the last
     * TxCourseItemInfo or CourseItemInfo in the outline.
     */
    private int tempCourseId;
    /**
     * Row touched by the last thumbs-up tap, after its local count change.
     */
    private MessageItem clickedMessage;
    /**
     * Kept so submitRating can dismiss the star popup once a score is picked.
     */
    PopupWindow ratePopup;
    /**
     * Kept so the copy, edit and delete handlers can dismiss the popup after acting.
     */
    PopupWindow morePopup;
    /**
     * Set in onCreateView from getContext(). convertDp, the toasts and most callbacks use it, so
     * none of them may run before onCreateView.
     */
    private Context context;
    /**
     * Public so other classes can reach the list; it is sized wider than the screen in
     * renderMessages.
     */
    public RecyclerView detailRecycler;
    private DiscussionDetailRecyclerAdapter detailAdapter;
    /**
     * Used for the visible-position queries in onScrolled and for scrollToPositionWithOffset.
     */
    private CenterLayoutManager layoutManager;
    protected AnimationSet tapAnimation;
    private LinearLayout loadingLayout;
    /**
     * Starts as the message held by the host activity. onReply replaces it with the message being
     * answered, and the NotificationActivity path of openReplyEditor reads it.
     */
    private MessageItem rootMessage;
    /**
     * Pull-to-refresh container; onScrolled enables it only while row 0 sits at its recorded top.
     */
    private SwipeRefreshLayout swipeRefresh;
    private String accountId;
    /**
     * Horizontal scroller that holds the list. Because the list is wider than the screen for
     * nested replies, every focus change scrolls this view sideways to the focused card.
     */
    private HorizontalScrollView outlineScroll;
    private String authToken;
    /**
     * Shown instead of the list when no messages are left to render.
     */
    private LinearLayout noDiscussionLayout;
    private TextView noDiscussionText;
    /**
     * Forum id from the "fid" argument. It is used for every thread, reaction, draft and
     * forum-course request.
     */
    private int forumId;
    private RelativeLayout listContainer;
    /**
     * 0 means the fragment was opened for a single message, not a tree (see isTopLevel). In that
     * case the thread is first loaded by message id, and treeId is then taken from the single
     * message that comes back.
     */
    private int treeId;
    /**
     * Comes from the "courseId" argument, or from the forum course's "cid" after a course switch.
     * loadMessages sends null instead of 0.
     */
    private int courseId;
    /**
     * Key into DiscussionActivity.viewStateCache and NotificationActivity.positionCache, where
     * this thread's unread count is kept between screens.
     */
    private int messageThreadId;
    /**
     * Row that scrollToTopItem scrolls to after a delete. It is unboxed there, so it must be
     * non-null whenever needsRefresh is true.
     */
    public Integer pendingTopPosition;
    /**
     * Starts from the "unreadCount" argument. updateMessageStatus reloads it from the host's cache
     * when an entry exists, then moves it by one.
     */
    private int unreadCount;
    /**
     * Holds the guid passed to refreshAfterReply. handleReactions scrolls to this value and, when
     * it is non-zero, passes it to setHighlightPosition.
     */
    public int pendingBottomPosition;
    private int messageGuid;
    private FileDownloader cookieHelper;
    /**
     * Message id from "mid" (default 0). A top-level load requests the thread by this id, and
     * after a course switch the focus goes to the row with this id.
     */
    private int messageId;
    /**
     * Forum item deserialized from the "SerializedForumItem" argument. It stays null if decoding
     * throws, and it is serialized again for every reply or edit screen.
     */
    private ForumItem forumItem;
    /**
     * Index of the message last answered through onReply. renderMessages with init true scrolls to
     * the row after it.
     */
    private int selectedIndex;
    /**
     * Raw list built by CourseItemParser from the outline. Only its TxCourseItemInfo and
     * CourseItemInfo entries are read.
     */
    public ArrayList outlineItems;
    /**
     * Starts from the "roleType" argument and is overwritten by the outline items.
     */
    private int roleType = 0;
    /**
     * The rows on screen. The message list observer replaces it with a freshly parsed list each
     * time, so the adapter keeps the earlier list until handleReactions calls setMessages.
     */
    private ArrayList<MessageItem> messages = null;
    private boolean pendingLoad = false;
    /**
     * refreshAfterLoad of the latest loadMessages call; copied into isAutoRefresh when the
     * messages arrive.
     */
    private boolean refreshRequested = false;
    /**
     * From "urlLinkFlag". When the thread comes back empty, it makes the empty view show the
     * wrong-account text instead of the no-messages text.
     */
    private boolean fromPushLink = false;
    /**
     * Collects the getMessageId() of every message sent to updateMessageStatus. It is added even
     * when the request could not be queued.
     */
    private ArrayList<Integer> pendingFlagIds = new ArrayList<>();
    /**
     * "REACTION_ENABLE" argument (default false), passed once to the adapter's constructor.
     */
    private Boolean reactionEnabled = Boolean.FALSE;
    /**
     * Set before a scroll made in code (scrollToIndex, renderMessages with init). The next
     * onScrolled keeps currentIndex as it is instead of recomputing it, and clears the flag.
     */
    private boolean scrollPending = false;
    /**
     * Focus index before the latest change; rebound together with the new one so its highlight is
     * removed.
     */
    private int previousFocusIndex = 0;
    /**
     * Adapter position of the focused row. onScrolled, scrollToIndex, renderMessages and
     * handleReactions write it.
     */
    private int currentIndex = 0;
    /**
     * True between showRefreshing and hideRefreshing. A null message list or a finished
     * handleReactions ends the spinner only when this is set.
     */
    private boolean refreshing = false;
    /**
     * Starts true. The message list observer sets it from "readonly" and the start/end window.
     * While true, loadPostStatuses returns without loading drafts.
     */
    private boolean readOnly = true;
    /**
     * Starts from the "isFeedback" argument. applyForumProfile replaces it when the response has a
     * "forumprofile" object, and the adapter receives the new value.
     */
    private boolean isRateFeedback = false;
    /**
     * Positions marked unread by updateMessageStatus in DiscussionActivity; cleared in onDestroy.
     */
    List<Integer> flaggedIds = new ArrayList<>();
    /**
     * Course version. handleCourseList sets it from the course info and outline items overwrite
     * it. It picks the CourseItemParser mode and is sent to loadOutline.
     */
    private int courseType = 0;
    int replyTo = 0;
    /**
     * Outline filter; only its getStatus() value is sent with loadOutline.
     */
    private CourseItemFilter itemFilter = CourseItemFilter.OPEN;
    /**
     * Starts from an argument and is set true by a message-link tap. While true, loadMessages
     * requests no tree and the message list observer calls loadForumInfo instead. The forumCourse
     * observer opens the linked thread and clears it.
     */
    private boolean openedFromLink = false;
    /**
     * Row index of the last thumbs-up tap, used to find its view for the flip animation.
     */
    private int thumbsupPosition = 0;
    /**
     * Guid whose thumbs-up list was requested; showThumbsupList looks it up as String.valueOf of
     * this value.
     */
    private int thumbsupMessageId = 0;
    /**
     * Starts true. onScrolled keeps recording the top of row 0 while this is set, and clears it
     * once that top is zero or more.
     */
    private boolean atTop = true;
    /**
     * Top edge of row 0 as recorded at the start. Swipe refresh is enabled only while row 0's top
     * equals this value.
     */
    private int topOffset = 0;
    /**
     * Row whose rating request is in flight; applyRatingResult writes the score into it.
     */
    private int ratedIndex = 0;
    /**
     * Score sent with the rating request: 1 to 5 from the popup, or 0 when a rating is cleared.
     */
    private int ratedValue = 0;
    /**
     * From the forum detail's "richedit" (false when missing), passed to the adapter.
     */
    public boolean richEdit = false;
    /**
     * When true, the next handleReactions scrolls to pendingTopPosition, shows the delete success
     * toast and clears the flag.
     */
    public boolean needsRefresh = false;
    /**
     * Set by refreshAfterReply for a new reply. The next handleReactions scrolls to
     * pendingBottomPosition and clears it.
     */
    public boolean pendingRefresh = false;
    private boolean initialLoad = true;
    /**
     * Maps a draft's numeric reply-to id to that draft. It is rebuilt on each successful draft
     * load, and when two drafts share a reply-to id the later one in the list wins.
     */
    private HashMap<Integer, PostMsgItem> draftById = new HashMap<>();
    /**
     * Course id from the last course link; the accessResult observer puts it in the intent it
     * starts.
     */
    private int targetCourseId = 0;
    /**
     * Forum id from the last message or course link, read when the forum course or access result
     * arrives.
     */
    private int targetForumId = 0;
    /**
     * Message id from the last message or course link, sent as "mid" to the DiscussionActivity
     * that is started.
     */
    private int targetMessageId = 0;
    /**
     * Tried in order by findUrlPrefixIndex; the first prefix that a link contains is the one used
     * to cut the ids out of it.
     */
    private final String[] deepLinkPrefixes = {
            "learning.example/svlAirCampus/mes/",
            "lms.example/svlAirCampus/mes/"
    };

    /**
     * Converts dp to whole pixels with the display density, dropping the fraction. Example: at
     * density 2.0, 17 dp gives 34 px and 32 dp gives 64 px. It needs context, so it works only
     * after onCreateView.
     */
    private int convertDp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs before the view exists. It creates the download helper and error dialog, then registers
     * the three observers that must outlive any single view. Their owner is the fragment, not the
     * view lifecycle, so they stay attached as long as the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cookieHelper = new FileDownloader(requireContext(), getChildFragmentManager());
        // Built only when none exists yet, with English text when the default locale's display
        // language is "English" and Japanese text otherwise. showErrorAndRetry replaces it later
        // with the server's label.
        if (errorDialog == null) {
            errorDialog = app.dialog.ErrorDialogFragment.newInstance((Locale.getDefault().getDisplayLanguage().equals("English")) ? TextUtil.ERROR_ENG.getString() : TextUtil.ERROR_JAPAN.getString(), requireContext());
        }
        // Dismissing the dialog calls onDismiss, which reloads the thread; that is the retry path.
        errorDialog.setDismissListener(this);
        setHasOptionsMenu(true);
        discussionViewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        detailViewModel = new ViewModelProvider(this).get(CourseViewModel.class);

        // Forum detail, requested by fetchDetail once messages are parsed, reaches
        // applyForumProfile. That method then asks for reactions, which reach handleReactions
        // below.
        discussionViewModel.detailData.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object data) {
                applyForumProfile(data);
            }
        });

        // The reactions response is the last step of each load; handleReactions renders and prunes
        // the list.
        discussionViewModel.reactions.observe(this, new Observer<ReactionMessageResponse>() {
            @Override
            public void onChanged(ReactionMessageResponse respomses) {
                handleReactions(respomses);
            }
        });

        // Answer to a tap on a thumbs-up count; it opens the list of accounts.
        discussionViewModel.thumbsupList.observe(this, new Observer<ReactionMessageResponse>() {
            @Override
            public void onChanged(ReactionMessageResponse respomses) {
                showThumbsupList(respomses);
            }
        });
    }

    /**
     * Slides in from the right when the fragment opens and from the left when it comes back into
     * view after a close. Other transitions use the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Removes a search item that the host may have added, inflates this screen's menu, and shows
     * its help item as a white icon that opens the support manual in a browser.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.removeItem(R.id.action_search);
        inflater.inflate(R.menu.fragment_discussiondetail, menu);
        MenuItem favoriteMarkItem = menu.findItem(R.id.action_help);
        favoriteMarkItem.setVisible(true);
        final Drawable originalDrawable = favoriteMarkItem.getIcon();
        // SRC_IN keeps the icon's shape and replaces every visible pixel with white.
        originalDrawable.setColorFilter(ResourcesCompat.getColor(this.getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
        favoriteMarkItem.setIcon(originalDrawable);
        favoriteMarkItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        favoriteMarkItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Uri uri = Uri.parse("https://support.example/support/system_manuals/2650/");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the arguments, registers the view-bound observers, finds the views, builds the adapter
     * with its callbacks and scroll listener, and starts the one-time tutorial check. Nothing is
     * loaded until either loadForumInfo or loadCourseInfo answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_discussion_detail, container, false);
        tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.tap_image_button);

        // fidなど必要な引数取得
        context = getContext();
        // getArguments() must be non-null; every value on this screen comes from it.
        accountId = getArguments().getString("accountId");
        authToken = getArguments().getString("authToken");
        roleType = getArguments().getInt("roleType");
        forumId = getArguments().getInt("fid");
        reactionEnabled = getArguments().getBoolean("REACTION_ENABLE", false);

        // After a course switch the course id is not known here. loadForumInfo fetches it from the
        // forum, and the forumCourse observer then loads the course info. Otherwise the course id
        // comes from the arguments and course info is loaded at once.
        if (CourseSelectionActivity.courseSwitched) {
            loadForumInfo();
        } else {
            courseId = getArguments().getInt("courseId");
            discussionViewModel.loadCourseInfo(accountId, authToken, courseId);
        }

        // Course info goes to handleCourseList, which requests the outline that ends in
        // loadMessages.
        discussionViewModel.courseInfo.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                handleCourseList(o);
            }
        });

        discussionViewModel.rateResult.observe(getViewLifecycleOwner(), new Observer<RatingResult>() {
            @Override
            public void onChanged(RatingResult ratingResult) {
                applyRatingResult(ratingResult);
            }
        });

        // One of two outline shapes. The outline is turned back into JSON text with Gson and
        // parsed by CourseItemParser. A JSONException is logged and leaves outlineItems as it was,
        // or empty if it was null.
        detailViewModel.outlineResponse.observe(getViewLifecycleOwner(), new Observer<CourseOutlineResponse>() {
            @Override
            public void onChanged(CourseOutlineResponse o) {
                if (o == null) {
                    return;
                }
                try {
                    String jsonArray = new Gson().toJson(o.getOutline());
                    CourseItemParser parser = new CourseItemParser(courseType);
                    JSONArray jsonArray1 = new JSONArray(jsonArray);
                    outlineItems = parser.parseItems(jsonArray1, "");
                } catch (JSONException e) {
                    AppLog.error(e.getLocalizedMessage());
                }

                if (outlineItems == null) {
                    outlineItems = new ArrayList<>();
                }
                // Each matching item overwrites the same three fields, so the values of the last
                // matching item are the ones used by loadMessages.
                for (int i = 0; i < outlineItems.size(); i++) {
                    if (outlineItems.get(i) instanceof TxCourseItemInfo) {
                        TxCourseItemInfo courseItemInfo = (TxCourseItemInfo) outlineItems.get(i);
                        tempCourseId = courseItemInfo.getCourseId();
                        roleType = Integer.valueOf(courseItemInfo.getRoleType());
                        courseType = courseItemInfo.getPosition();
                    } else if (outlineItems.get(i) instanceof CourseItemInfo) {
                        CourseItemInfo courseItemInfo = (CourseItemInfo) outlineItems.get(i);
                        tempCourseId = courseItemInfo.getCourseId();
                        roleType = Integer.valueOf(courseItemInfo.getRoleType());
                        courseType = courseItemInfo.getPosition();
                    }
                }
                // The outline is only a step toward the thread. Whichever outline shape arrives,
                // the thread is loaded with refreshAfterLoad false.
                loadMessages(false, isTopLevel());
            }
        });

        // Same handling as outlineResponse, but the payload is a generic object whose "outline"
        // array is read. A missing "outline" key throws JSONException, which is logged. Gson's
        // getAsJsonObject throws if the payload is not a JSON object.
        detailViewModel.outlineData.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                if (o == null) {
                    return;
                }
                String jsonArray = new Gson().toJson(o);
                JsonElement element = new JsonParser().parse(jsonArray).getAsJsonObject();

                JSONObject object = null;
                JSONArray outlineArray = null;
                try {
                    object = new JSONObject(element.toString());
                    CourseItemParser parser = new CourseItemParser(courseType);
                    outlineArray = object.getJSONArray("outline");
                    outlineItems = parser.parseItems(outlineArray, "");
                } catch (JSONException e) {
                    AppLog.error(e.getLocalizedMessage());
                }

                if (outlineItems == null) {
                    outlineItems = new ArrayList<>();
                }
                for (int i = 0; i < outlineItems.size(); i++) {
                    if (outlineItems.get(i) instanceof TxCourseItemInfo) {
                        TxCourseItemInfo courseItemInfo = (TxCourseItemInfo) outlineItems.get(i);
                        tempCourseId = courseItemInfo.getCourseId();
                        roleType = Integer.valueOf(courseItemInfo.getRoleType());
                        courseType = courseItemInfo.getPosition();
                    } else if (outlineItems.get(i) instanceof CourseItemInfo) {
                        CourseItemInfo courseItemInfo = (CourseItemInfo) outlineItems.get(i);
                        tempCourseId = courseItemInfo.getCourseId();
                        roleType = Integer.valueOf(courseItemInfo.getRoleType());
                        courseType = courseItemInfo.getPosition();
                    }
                }
                loadMessages(false, isTopLevel());
            }
        });

        // Shows or hides the in-page loading layout for the course view model's requests.
        detailViewModel.loading.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        });

        // Answer to the access check started by onCourseLinkClick. When it is true, a new
        // DiscussionActivity opens on the linked forum and message. Setting courseSwitched makes
        // that screen take its course from the forum; a false result does nothing here.
        detailViewModel.accessResult.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                if (success) {
                    try {
                        int forumId = targetForumId;
                        int messageId = targetMessageId;
                        int courseId = targetCourseId;

                        Intent intent = new Intent(context, DiscussionActivity.class);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("authToken", authToken);
                        intent.putExtra("fid", forumId);
                        CourseSelectionActivity.courseSwitched = true;
                        intent.putExtra("mid", messageId);
                        intent.putExtra("courseId", courseId);
                        context.startActivity(intent);
                    } catch (NumberFormatException e) {
                        CampusUtils.showToast(context, context.getString(R.string.can_not_view));
                    }
                }
            }
        });

        // Answer to loadForumCourse. "cid" becomes courseId (0 when missing) and the progress bar
        // is hidden.
        detailViewModel.forumCourse.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                if (o == null) {
                    return;
                }
                String jsonArray = new Gson().toJson(o);
                JsonElement element = new JsonParser().parse(jsonArray).getAsJsonObject();
                JSONObject object = null;

                try {
                    object = new JSONObject(element.toString());
                    NavigationActivity.urlLinkLaunched = false;
                    CampusUtils.hideProgress((AppCompatActivity) getActivity());
                    courseId = object.optInt("cid", 0);

                    // Set by a message-link tap: the linked thread opens in a new
                    // DiscussionActivity with the course id just fetched.
                    if (openedFromLink) {
                        int forumId = targetForumId;
                        int messageId = targetMessageId;
                        int courseId = DiscussionDetailFragment.this.courseId;

                        Intent intent = new Intent(context, DiscussionActivity.class);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("authToken", authToken);
                        intent.putExtra("fid", forumId);
                        CourseSelectionActivity.courseSwitched = true;
                        intent.putExtra("mid", messageId);
                        intent.putExtra("courseId", courseId);
                        context.startActivity(intent);
                    }
                    // Course info is loaded for the fetched course in both cases, so this screen
                    // continues its own chain too.
                    discussionViewModel.loadCourseInfo(accountId, authToken, courseId);

                    // Cleared after handling, so the next message list is shown instead of being
                    // sent back to loadForumInfo.
                    openedFromLink = false;
                } catch (JSONException e) {
                    AppLog.error(e.getLocalizedMessage());
                }
            }

        });

        treeId = getArguments().getInt("treeId");
        messageGuid = getArguments().getInt("messageGUID", 0);
        messageId = getArguments().getInt("mid", 0);
        messageThreadId = getArguments().getInt("messageThreadId");
        unreadCount = getArguments().getInt("unreadCount");
        fromPushLink = getArguments().getBoolean("urlLinkFlag", false);
        replyTo = getArguments().getInt("replyto");
        String mSerializedForumItem = getArguments().getString("SerializedForumItem");
        openedFromLink = getArguments().getBoolean("isLinkContentClick;");
        isRateFeedback = getArguments().getBoolean("isFeedback");
        // If decoding throws, the error is logged and forumItem stays null.
        try {
            forumItem = (ForumItem) LetterCodec.deserialize(mSerializedForumItem);
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        // The root message comes from whichever of the two known hosts this fragment sits in; with
        // any other host it stays null.
        if (getActivity() instanceof DiscussionActivity) {
            rootMessage = ((DiscussionActivity) getActivity()).getMessageItem();
        } else if (getActivity() instanceof NotificationActivity) {
            rootMessage = ((NotificationActivity) getActivity()).getRootMessage();
        }
        // 一覧
        detailRecycler = (RecyclerView) view.findViewById(R.id.detailList);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingProgressLinLa);
        noDiscussionLayout = (LinearLayout) view.findViewById(R.id.nodiscussionLinLa);
        noDiscussionText = (TextView) view.findViewById(R.id.nodiscussionLinLaText);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        outlineScroll = view.findViewById(R.id.hsvDiscussionDetail);
        listContainer = (RelativeLayout) view.findViewById(R.id.rlDetailList);
        // Pull-to-refresh calls onRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(this);

        // The adapter starts with an empty list; handleReactions gives it the loaded list through
        // setMessages.
        messages = new ArrayList<>();
        detailAdapter = new DiscussionDetailRecyclerAdapter(requireContext(), messages, accountId, authToken, this, this.getFragmentManager(), replyTo, reactionEnabled);

        detailAdapter.setItemActionListener(new DiscussionDetailRecyclerAdapter.ItemActionListener() {
            @Override
            public void onUserClick(MessageItem item) {

                if (isDetached() || getActivity() == null) {
                    return;
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                // 以前のダイアログが表示されていたら削除する
                final String DIALOG_TAG = "dialog";
                Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                // このトランザクションをスタックに入れる
                ft.addToBackStack(null);
                // ユーザー記述ダイアログ
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionDetail, FAUtil.EventAction.TAP, "discussiondetail_to_whoiswhodialog");
                UserDetailDialogFragment newFragment = UserDetailDialogFragment.newInstance(accountId, authToken, item.getAuthorId(), item.getAuthorName(), courseId, false);
                newFragment.show(ft, DIALOG_TAG);
            }

            @Override
            public void onMessageLinkClick(String link) {
                int domenprefix = findUrlPrefixIndex(link);
                if (domenprefix >= 0) {

                    String prefixUrl = deepLinkPrefixes[findUrlPrefixIndex(link)];
                    String[] splited = link.split(prefixUrl);
                    String changeToMyDomen = splited[1];
                    String[] idArray = changeToMyDomen.split("/");

                    // Can not find the fid,cid
                    if (idArray.length < 2) {
                        CampusUtils.showToast(context,
                                context.getString(R.string.can_not_view));
                        return;
                    }
                    String fid = idArray[0].replace("/", "");
                    String cid = idArray[1].replace("/", "");

                    try {
                        // A segment that is not a number ends here with the can-not-view toast and
                        // no request.
                        targetForumId = Integer.parseInt(fid);
                        targetMessageId = Integer.parseInt(cid);
                        openedFromLink = true;
                        detailViewModel.loadForumCourse(accountId, authToken, targetForumId);
                    } catch (NumberFormatException e) {
                        CampusUtils.showToast(context,
                                context.getString(R.string.can_not_view));
                    }
                }
            }

            @Override
            public void onQuoteCountChanged(int position) {
                // The argument is the number of quotes picked. While it is above zero, the list
                // container blocks focus for its children; at zero, children may take focus again.
                if (position > 0) {
                    listContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    descendantsFocusable = false;
                } else {
                    listContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    descendantsFocusable = true;
                }
            }

            @Override
            public void onRateClick(MessageItem item, View view, int position, boolean selected) {
                ratedIndex = position;
                String fixedBaseUrl = "https://www.learning.example".replace("https", "http");
                String urlMessageLink = fixedBaseUrl + "/svlAirCampus/mes/" + item.getForumId() + "/" + item.getMessageId();
                // Example: forumId 12 and messageId 345 give the key "12,345".
                String sequenceReaction = item.getForumId() + "," + item.getMessageId();

                if (item.getRate() == 0) {
                    showRatePopup(view, position, urlMessageLink, sequenceReaction);
                } else if (!selected) {
                    // ratedValue is set before sending, so applyRatingResult writes 0 into the row
                    // when the answer comes.
                    ratedValue = 0;
                    TranscriptRequest rating = new TranscriptRequest(accountId, authToken, sequenceReaction, urlMessageLink, 0);
                    loadingLayout.setVisibility(View.VISIBLE);
                    discussionViewModel.rateMessage(rating);
                } else {
                    showRatePopup(view, position, urlMessageLink, sequenceReaction);
                }
            }

            @Override
            public void onThumbsupClick(MessageItem item, int position) {
                // The local count and your-reaction flag change before the server answers, so the
                // icon flips at once. Reactions use getMessageGuid() as the message key.
                thumbsupPosition = position;
                MessageItem itemSelected = messages.get(position);
                clickedMessage = itemSelected;
                if (itemSelected.getReaction() == null) {
                    discussionViewModel.addThumbsup(forumId, item.getMessageGuid(), accountId, authToken, courseId, getLocaleCode());
                    // A message nobody has reacted to yet starts from an empty reaction.
                    messages.get(position).setReaction(new Thumbsup(new ThumbsupData(false, 0, new ArrayList<>())));
                    messages.get(position).getReaction().getThumbsup().setYourReaction(true);
                    messages.get(position).getReaction().getThumbsup().setCount(messages.get(position).getReaction().getThumbsup().getCount() + 1);
                    updateThumbsupView(thumbsupPosition, true, clickedMessage);
                } else if (itemSelected.getReaction().getThumbsup().getYourReaction()) {
                    discussionViewModel.removeThumbsup(forumId, item.getMessageGuid(), accountId, authToken, courseId, getLocaleCode());
                    messages.get(position).getReaction().getThumbsup().setYourReaction(false);
                    messages.get(position).getReaction().getThumbsup().setCount(messages.get(position).getReaction().getThumbsup().getCount() - 1);
                    updateThumbsupView(thumbsupPosition, false, clickedMessage);
                } else {
                    discussionViewModel.addThumbsup(forumId, item.getMessageGuid(), accountId, authToken, courseId, getLocaleCode());
                    messages.get(position).getReaction().getThumbsup().setYourReaction(true);
                    messages.get(position).getReaction().getThumbsup().setCount(messages.get(position).getReaction().getThumbsup().getCount() + 1);
                    updateThumbsupView(thumbsupPosition, true, clickedMessage);
                }
                // clickedMessage is taken again after the update, so it holds the row with its new
                // count.
                clickedMessage = messages.get(position);
            }

            @Override
            public void onCourseLinkClick(final String url) {
                String courseId = "";
                String forumId = "";

                Uri uri = Uri.parse(url);
                List<String> segments = uri.getPathSegments();

                int courseIndex = segments.indexOf("course");
                if (courseIndex != -1 && courseIndex + 1 < segments.size()) {
                    courseId = segments.get(courseIndex + 1);
                }

                int forumIndex = segments.indexOf("forum");
                if (forumIndex != -1 && forumIndex + 1 < segments.size()) {
                    forumId = segments.get(forumIndex + 1);
                }

                // Get the value of the "id" query parameter
                String id = uri.getQueryParameter("id");

                try {
                    targetCourseId = Integer.parseInt(courseId);
                    targetForumId = Integer.parseInt(forumId);
                    targetMessageId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    CampusUtils.showToast(context,
                            context.getString(R.string.can_not_view));
                    return;
                }

                // The check's result arrives in the accessResult observer, which opens the thread
                // when access is granted.
                detailViewModel.checkForumAccess(accountId, authToken, Integer.parseInt(courseId), Integer.parseInt(forumId));
            }

            @Override
            public void onMoreClick(View view, MessageItem item, int position, Boolean canDelete, Boolean canCopyLink, Boolean canEdit) {
                showMoreMenu(view, position, item, canDelete, canCopyLink, canEdit);
            }

            @Override
            public void onFileLinkClick(String url) {
                if (cookieHelper != null) {
                    String cookie = CookieManager.getInstance().getCookie(url);
                    cookieHelper.startDownload(url, cookie);
                }
            }

            @Override
            public void onThumbsupCountClick(MessageItem message, int position) {
                thumbsupMessageId = message.getMessageGuid();
                loadingLayout.setVisibility(View.VISIBLE);
                discussionViewModel.loadThumbsupList(forumId, accountId, authToken, message.getMessageGuid());
            }
        });


        layoutManager = new CenterLayoutManager(this.requireContext());
        detailRecycler.setLayoutManager(layoutManager);
        detailRecycler.setAdapter(detailAdapter);
        // The list's size does not depend on its content; its width is set from the thread depth
        // in renderMessages instead.
        detailRecycler.setHasFixedSize(true);
        detailRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

                // safe top detection
                if (atTop) {
                    // Row 0's top is stored until it is zero or more, and that value becomes the
                    // resting top used by the swipe checks below.
                    View firstChild = layoutManager.findViewByPosition(0);
                    if (firstChild != null) {
                        topOffset = firstChild.getTop();
                        if (topOffset >= 0) {
                            atTop = false;
                        }
                    } else {
                        // Row 0 is reported visible but has no view yet, so it is rebound to get
                        // one laid out.
                        if (firstVisibleItem == 0) {
                            detailAdapter.notifyItemChanged(0);
                        }
                    }
                }

                // No item is completely visible: use the first partly visible item
                if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION
                        && lastCompletelyVisibleItem == RecyclerView.NO_POSITION) {

                    View firstVisibleItemView = layoutManager.findViewByPosition(firstVisibleItem);
                    if (firstVisibleItemView != null) {
                        // A row taller than the screen can be the only one on screen; refresh
                        // stays possible only when it is row 0 at its resting top.
                        swipeRefresh.setEnabled(firstVisibleItem == 0 && firstVisibleItemView.getTop() == topOffset);
                    }

                    // Reading happens only when more than one row is partly visible, or when the
                    // single visible row is the last one. That keeps a tall row from being marked
                    // read while it is still being scrolled through.
                    if (lastVisibleItem > firstVisibleItem
                            || (firstVisibleItem == lastVisibleItem && lastVisibleItem == detailAdapter.getItemCount() - 1)) {
                        if (firstVisibleItem >= 0) {
                            // getRead() is set once a row is reported as read, so each row is
                            // sent to the server only once. The adapter's read positions are kept
                            // as strings and parsed for the comparison.
                            boolean isPinned = messages.get(firstVisibleItem).getRead();
                            if (!isPinned) {
                                boolean isRead = false;
                                for (int i = 0; i < detailAdapter.getReadPositions().size(); i++) {
                                    if (firstVisibleItem == Integer.parseInt(detailAdapter.getReadPositions().get(i))) {
                                        isRead = true;
                                        break;
                                    }
                                }
                                if (!isRead) {
                                    messages.get(firstVisibleItem).setRead(true);
                                    updateMessageStatus(messages.get(firstVisibleItem), firstVisibleItem, true, null);
                                }
                            }
                        } else {
                            // With no visible row, findFirstVisibleItemPosition returns
                            // NO_POSITION (-1), and the host's back action runs.
                            requireActivity().onBackPressed();
                        }
                    }
                }

                if (firstCompletelyVisibleItem >= 0 && lastCompletelyVisibleItem >= 0) {
                    View firstCompletelyVisibleItemView = layoutManager.findViewByPosition(firstCompletelyVisibleItem);
                    if (firstCompletelyVisibleItemView != null) {
                        // The same rule for the case where some rows are fully visible.
                        swipeRefresh.setEnabled(firstCompletelyVisibleItem == 0 && firstCompletelyVisibleItemView.getTop() == topOffset);
                    }
                    if (messages != null) {
                        // Every completely visible row that is neither read (getRead()) nor in the
                        // adapter's read positions is marked and reported. Example: rows 3 to 5
                        // visible with 4 already read sends 3 and 5.
                        for (int m = firstCompletelyVisibleItem; m <= lastCompletelyVisibleItem; m++) {
                            boolean isPinned = messages.get(m).getRead();

                            if (!isPinned) {
                                boolean isRead = false;
                                for (int i = 0; i < detailAdapter.getReadPositions().size(); i++) {
                                    if (m == Integer.parseInt(detailAdapter.getReadPositions().get(i))) {
                                        isRead = true;
                                        break;
                                    }
                                }
                                if (!isRead) {
                                    messages.get(m).setRead(true);
                                    updateMessageStatus(messages.get(m), m, true, null);
                                }
                            }
                        }
                    }
                }

                // Update selection index based on scroll
                previousFocusIndex = currentIndex;
                if (!scrollPending) {
                    // Scrolling down picks one past the middle of the visible rows. Example: rows
                    // 2 to 5 visible gives (2 + 5) / 2 + 1 = 4. With a single visible row, that
                    // row is picked.
                    if (dy > 0) {
                        // scrolling down → select lower visible item
                        currentIndex = ((firstVisibleItem + lastVisibleItem) / 2) + 1;
                        if (firstVisibleItem == lastVisibleItem) {
                            currentIndex = firstVisibleItem;
                        }
                    } else {
                        // scrolling up → select the middle of the fully visible items if possible
                        if (lastCompletelyVisibleItem != RecyclerView.NO_POSITION
                                && firstCompletelyVisibleItem != RecyclerView.NO_POSITION) {
                            // Scrolling up or not at all picks the middle of the fully visible
                            // rows, for example 3 to 6 gives 4. With none fully visible, it picks
                            // the middle of the partly visible ones, for example 2 to 5 gives 3.
                            currentIndex = (lastCompletelyVisibleItem + firstCompletelyVisibleItem) / 2;
                        } else {
                            currentIndex = (firstVisibleItem + lastVisibleItem) / 2;
                        }
                    }
                } else {
                    // A scroll made in code keeps the index it set, and only for this one
                    // callback.
                    scrollPending = false;
                }

                // Force first or last item if needed
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    // Row 0 wins once it is fully visible, and otherwise the last row wins once it
                    // is fully visible, so both ends can be focused.
                    currentIndex = 0;
                } else if (layoutManager.findLastCompletelyVisibleItemPosition() == detailAdapter.getItemCount() - 1) {
                    currentIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                }

                // Update views for new focus
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
                View scrollToView = null;
                if (holder != null) {
                    // Row 0 uses the top-card layout, and every other row uses the detail card.
                    if (currentIndex == 0) {
                        scrollToView = holder.itemView.findViewById(R.id.cvDiscussionTop);
                    } else {
                        scrollToView = holder.itemView.findViewById(R.id.cvDiscussionDetail);
                    }
                }

                // Smooth scroll horizontal if view found
                if (scrollToView != null && messages != null && messages.size() > 0) {
                    detailAdapter.setFocusPosition(currentIndex);
                    final View finalView = scrollToView;
                    // Both are posted so they run after the current layout pass instead of during
                    // the scroll callback.
                    detailRecycler.post(() -> notifyFocusItems());
                    outlineScroll.post(() -> smoothScrollToView(finalView));
                }
            }

            private void notifyFocusItems() {
                // A non-null payload asks for a partial rebind; RecyclerView's default animator
                // then reuses the holder instead of cross-fading it. The old and new focus rows
                // are both rebound so only one shows as focused.
                detailAdapter.notifyItemChanged(currentIndex, new Object());
                detailAdapter.notifyItemChanged(previousFocusIndex, new Object());
            }

            private void smoothScrollToView(View targetView) {
                // Stops 17 dp left of the card so a little of the indent stays visible. Example:
                // at density 3.0 a card at x = 300 px scrolls to x = 249 px.
                int scrollX = targetView.getLeft() - convertDp(17);
                int scrollY = targetView.getTop();
                outlineScroll.smoothScrollTo(scrollX, scrollY);
            }
        });


        // The preference read happens off the main thread. The dialog must be shown on the main
        // thread, so it is posted to the main looper with a 500 ms delay.
        final Thread t = new Thread() {
            @Override
            public void run() {
                final SharedPreferences pref = context.getSharedPreferences("DiscussionDetail", Context.MODE_PRIVATE);
                boolean isSeen = pref.getBoolean("quot_tutorial", false);
                // The quote tutorial appears once; after it has been shown, the stored flag stops
                // it here.
                if (isSeen) return;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Request code 100 routes the positive choice to onButtonClick, which
                        // opens the manual's quote-reply section.
                        new AlertDialogFragment.Builder(DiscussionDetailFragment.this)
                                .setTitleRes(R.string.tut_discussion_quot_reply_title)
                                .setMessageRes(R.string.tut_discussion_quot_reply_message)
                                .setNegativeLabelRes(R.string.tut_discussion_quot_reply_close)
                                .setPositiveLabelRes(R.string.tut_discussion_quot_reply_show)
                                .setRequestCode(100)
                                .show();

                        // The flag is written right after the dialog is shown, whether or not the
                        // user reads it.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("quot_tutorial", true);
                        editor.apply();
                    }
                }, 500);
            }
        };
        t.start();

        // Parses the thread, starts the forum detail request that ends in handleReactions, and
        // works out whether posting is allowed right now.
        discussionViewModel.messageList.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object object) {
                if (openedFromLink) {
                    // A link tap is in progress: the forum's course is fetched instead of showing
                    // this list, and the forumCourse observer takes over from there.
                    loadForumInfo();
                } else {
                    CampusUtils.hideProgress((AppCompatActivity) getActivity());
                    // A null answer ends only the pull-to-refresh spinner; the list on screen
                    // stays as it was.
                    if (object == null) {
                        if (refreshing) {
                            hideRefreshing();
                        }
                        return;
                    }

                    String objectArray = new Gson().toJson(object);
                    JsonElement element = new JsonParser().parse(objectArray).getAsJsonObject();

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(element.toString());
                        messages = com.dorvora.android.acmobileandroidzebra.util.JsonParser.parseMessages(jsonObject);
                        // Sent before the single-message check, so the detail and reaction chain
                        // also runs for the first, by-message answer.
                        discussionViewModel.fetchDetail(accountId, authToken, forumId, courseId);
                        // A top-level open gets back the one message it asked for. Its tree id is
                        // kept, including in the arguments so a recreated view starts from the
                        // tree, and the whole tree is loaded. The second answer passes this check
                        // because isTopLevel is then false.
                        if (isTopLevel() && messages != null && messages.size() == 1 && !openedFromLink) {
                            treeId = messages.get(0).getTreeId();
                            getArguments().putInt("treeId", treeId);
                            loadMessages(isAutoRefresh, false);
                            return;
                        }
                        // A missing "readonly" counts as read-only.
                        boolean readonly = jsonObject.optBoolean("readonly", true);

                        // A thread the server marks writable is writable only between "start" and
                        // "end". An empty bound stays at the earliest or latest possible Date, so
                        // it does not limit anything. An unparsable bound makes the thread
                        // read-only. The pattern expects an ISO-style timestamp with an offset.
                        if (!readonly) {
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.JAPAN);
                            Date start = new Date(Long.MIN_VALUE);
                            Date end = new Date(Long.MAX_VALUE);

                            final String startstr = jsonObject.optString("start");
                            final String endstr = jsonObject.optString("end");

                            try {
                                // Set the time limit.
                                if (!StringUtil.isEmpty(startstr)) {
                                    start = sdf.parse(startstr);
                                }
                                if (!StringUtil.isEmpty(endstr)) {
                                    end = sdf.parse(endstr);
                                }

                                Date now = new Date();

                                // Both bounds are exclusive: at the exact start or end time the
                                // thread counts as read-only.
                                if (now.after(start) && now.before(end)) {
                                    readonly = false;
                                } else {
                                    readonly = true;
                                }
                            } catch (ParseException e) {
                                readonly = true;
                            }
                        }
                        readOnly = readonly;
                        detailAdapter.setReadOnly(readonly);
                    } catch (JSONException e) {
                        AppLog.error(e.getLocalizedMessage());
                    }
                    // The refresh request of this load is handed to handleReactions through the
                    // static flag.
                    isAutoRefresh = refreshRequested;
                }
            }
        });

        // Errors from the discussion view model reuse the existing error dialog.
        discussionViewModel.errorLiveData.observe(getViewLifecycleOwner(), new Observer<LabelFlag>() {
            @Override
            public void onChanged(LabelFlag labelFlag) {
                showErrorDialog(labelFlag);
            }
        });

        // Errors from the course view model get a new dialog with the server's label; both kinds
        // reload the thread when dismissed.
        detailViewModel.errorLiveData.observe(getViewLifecycleOwner(), new Observer<LabelFlag>() {
            @Override
            public void onChanged(LabelFlag labelFlag) {
                showErrorAndRetry(labelFlag);
            }
        });

        return view;
    }

    /**
     * Stops the download helper's receiver and forgets the unread positions when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        flaggedIds.clear();
        if (cookieHelper != null) {
            cookieHelper.stopReceiver();
        }
    }

    @Override
    public void onRefresh() {
        if (NetworkStatus.isOffline(getContext(), true)) {
            hideRefreshing();
            return;
        }
        this.detailAdapter.clearSelection();
        showRefreshing();
        loadMessages(false, isTopLevel());
    }

    public void clearAdapterSelection() {
        this.detailAdapter.clearSelection();
    }

    /**
     * Only whether isTheadParent is null matters. When it is non-null, a treeId of 0 loads the
     * thread by messageId, and otherwise by tree. When it is null, the tree is loaded. While
     * openedFromLink is set, no tree is requested. A courseId of 0 is sent as null.
     */
    public void loadMessages(boolean refreshAfterLoad, Boolean isTheadParent) {

        refreshRequested = refreshAfterLoad;
        // The progress bar is hidden when the message list arrives.
        CampusUtils.showProgressBar((AppCompatActivity) getActivity());

        if (isTheadParent != null) {
            if (isTopLevel()) {
                discussionViewModel.loadThreadByMessage(accountId, authToken, forumId, messageId);
            } else if (!openedFromLink) {
                if (courseId != 0) {
                    discussionViewModel.loadThread(accountId, authToken, forumId, treeId, courseId);
                } else {
                    discussionViewModel.loadThread(accountId, authToken, forumId, treeId, null);
                }
            }
        } else {
            if (!openedFromLink) {
                if (courseId != 0) {
                    discussionViewModel.loadThread(accountId, authToken, forumId, treeId, courseId);
                } else {
                    discussionViewModel.loadThread(accountId, authToken, forumId, treeId, null);
                }
            }
        }
    }

    /**
     * Starts the forum-course lookup; the forumCourse observer sets courseId and continues the
     * load.
     */
    public void loadForumInfo() {
        CampusUtils.showProgressBar((AppCompatActivity) getActivity());
        detailViewModel.loadForumCourse(accountId, authToken, forumId);
    }

    public void confirmDelete(final MessageItem message, final int position) {
        // Asks before deleting. Confirming hands the message and position to
        // DeleteMessageClickListener. Without an account id or token, only an error is logged.
        if (ValueUtils.hasText(accountId) && ValueUtils.hasText(authToken)) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.delete_message_title))
                    .setMessage(getActivity().getString(R.string.delete_message_message))
                    .setPositiveButton("OK", new DeleteMessageClickListener(this, message, position))
                    .setNegativeButton("Cancel", null)
                    .create();
            // Button colors are set in the show listener because AlertDialog has no buttons to
            // style until it is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    styleDialogButtons(dialog, arg0);
                }
            });
            dialog.show();
        } else {
            AppLog.error("メッセージの削除に必要なパラメータがありません。 id: " + accountId);
        }
    }

    @Override
    public void onNegativeClick(int requestCode, Bundle resultParameters) {

    }

    /**
     * A result for request code 100, the quote tutorial, opens the manual's quote-reply section in
     * a browser, whatever resultCode is.
     */
    @Override
    public void onButtonClick(int requestCode, int resultCode, Bundle resultParameters) {
        if (requestCode == 100) {
            Uri uri = Uri.parse("https://support.example/support/system_manuals/2650/#quote_reply");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        }
    }

    /**
     * treeId 0 marks a screen opened for one message rather than a whole tree.
     */
    private boolean isTopLevel() {
        return treeId == 0;
    }

    /**
     * These static helpers let same-package code read this fragment's private state and reload its
     * drafts.
     */
    static boolean isTopLevelStatic(DiscussionDetailFragment fragment) {
        return fragment.isTopLevel();
    }

    static int getForumId(DiscussionDetailFragment fragment) {
        return fragment.forumId;
    }

    static String getAccountId(DiscussionDetailFragment fragment) {
        return fragment.accountId;
    }

    static String getAuthToken(DiscussionDetailFragment fragment) {
        return fragment.authToken;
    }

    static void reloadPostStatuses(DiscussionDetailFragment fragment) {
        fragment.loadPostStatuses();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the screen name each time the fragment resumes.
        FAUtil.logScreenName(getActivity(), "DiscussionDetail");
    }

    /**
     * New reply: it remembers guid for the scroll and highlight in handleReactions and reloads the
     * thread. Neither reply nor top message: a full refresh as if pulled down. New top message:
     * only the drafts are reloaded, after 2000 ms when an auto refresh is pending.
     */
    public void refreshAfterReply(boolean addTopMessage, boolean addReply, int guid) {
        if (addReply) {
            pendingRefresh = true;
            pendingBottomPosition = guid;
            loadMessages(false, isTopLevel());
        } else if (!addTopMessage) {
            this.onRefresh();
        } else {
            if (isAutoRefresh) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPostStatuses();
                    }
                }, 2000);
            } else {
                loadPostStatuses();
            }
        }
    }

    /**
     * Loads draft posts for this forum and marks each row that has a draft reply by setting it
     * expanded. Read-only threads skip this entirely.
     */
    private void loadPostStatuses() {
        if (readOnly) {
            return;
        }

        PostDraftLoader t = new PostDraftLoader();
        t.loadDraftPosts(accountId, authToken, forumId, getContext(), new PostListCallback() {
            @Override
            public void onPostsLoaded(ArrayList<PostMsgItem> postList, ArrayList<PostMsgItem> sqlPostList) {
                // The answer can come after the fragment has left its activity, and then it is
                // dropped.
                if (isDetached() || getActivity() == null || detailAdapter == null) {
                    return;
                }

                // Drafts from the local database are appended to the server's, and the adapter
                // gets the combined list.
                postList.addAll(sqlPostList);
                detailAdapter.setDraftList(postList);
                draftById.clear();
                for (PostMsgItem postMsgItem : postList) {
                    // Only drafts with a positive numeric reply-to id are mapped. Example: "345"
                    // is keyed 345, while "", "abc" and "0" are skipped.
                    if (StringUtil.isEmpty(postMsgItem.getReplyTo())) {
                        continue;
                    }
                    if (StringUtil.isNumeric(postMsgItem.getReplyTo())) {
                        int replyId = Integer.parseInt(postMsgItem.getReplyTo());
                        if (replyId <= 0) {
                            continue;
                        }
                        draftById.put(replyId, postMsgItem);
                    }
                }

                for (Map.Entry<Integer, PostMsgItem> entry : draftById.entrySet()) {
                    Integer like_count = entry.getKey();
                    PostMsgItem postMsgItem = entry.getValue();
                }

                // Update all message items with whether they are drafts or not
                for (int i = 0; i < messages.size(); i++) {
                    // A message counts as having a draft when its getMessageId() is a key in
                    // draftById. Every row is then refreshed.
                    messages.get(i).setExpanded(draftById.containsKey(messages.get(i).getMessageId()));
                    detailAdapter.notifyItemChanged(i, new Object());
                }
            }


            @Override
            public void onPostsFailed(ArrayList<PostMsgItem> postList, Exception e) {
                // On failure the adapter still gets whatever list was passed back; row flags are
                // left as they were.
                AppLog.errorThrowable("Get DraftList Error", e);
                detailAdapter.setDraftList(postList);
            }

            @Override
            public void onPostsHttpError(ArrayList<PostMsgItem> postList, Integer result, Exception ex) {
                AppLog.errorThrowable("Get DraftList Error", ex);
                // An HTTP error is passed with its result code to the session-expired handling.
                AccountLoginTask.showSessionExpired(getActivity(), result);
            }
        });

    }

    private void onCopyLink(MessageItem item, View view) {
        // The adapter copies the message's link, and the popup is closed afterwards.
        this.detailAdapter.copyLink(item);

        if (morePopup != null)
            morePopup.dismiss();
    }

    private void showRatePopup(View view, int position, String url, String label) {
        // Only the tapped view's screen y is used for placement; the chosen score goes to
        // submitRating with this message's key and link.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        Point point = new Point();
        point.x = loc[0];
        point.y = loc[1];

        showRatePopupMenu(requireActivity(), point, position, rating -> submitRating(label, url, rating));
    }

    /**
     * If serialization fails, an empty string is passed for the forum item. A null htmlContent
     * falls back to getText(), and the last argument is true when htmlContent is null.
     */
    private void onEditMessage(MessageItem item, int position, View view) {
        // If serializing the forum item throws, an empty string is sent instead so the edit screen
        // still opens.
        String serialized;
        try {
            serialized = LetterCodec.serialize(forumItem);
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
            serialized = "";
        }

        // Both hosts get the message id, forum, course, the serialized forum item, the author and
        // the current title and content. Only DiscussionActivity also gets the row position, the
        // adapter's quotes and the raw title, and it clears any quote selection afterwards.
        if (getActivity() instanceof DiscussionActivity) {
            ((DiscussionActivity) getActivity())
                    .openReplyFragment(accountId, authToken, item.getMessageId(), forumId, courseId, null, new ArrayList<>(), serialized, Integer.toString(item.getAuthorId()), item.getAuthorName(), true, item.getTitle() != null ? item.getTitle() : "", item.getHtmlContent() != null ? item.getHtmlContent() : item.getText(),
                    position, this.detailAdapter.getQuotes(), item.getTitle(), item.getHtmlContent() == null);
            if (this.detailAdapter.isQuoteSelecting()) {
                this.detailAdapter.clearQuoteSelection();
            }
        } else if (getActivity() instanceof NotificationActivity) {
            ((NotificationActivity) getActivity())
                    .showReplyPanel(accountId, authToken, item.getMessageId(), forumId, courseId, null, new ArrayList<>(), serialized, Integer.toString(item.getAuthorId()), item.getAuthorName(), true, item.getTitle() != null ? item.getTitle() : "", item.getHtmlContent() != null ? item.getHtmlContent() : item.getText(),
                    position);
        }

        if (morePopup != null)
            morePopup.dismiss();
    }

    /**
     * Builds the five-star popup. Each star reports its own score, from 1 to 5, to the callback.
     */
    private void showRatePopupMenu(Activity context, Point pos, int position, RateCallback callback) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_popup_rate, null);

        ratePopup = new PopupWindow(context);
        ratePopup.setContentView(popupView);
        ratePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ratePopup.setElevation(100);
        ratePopup.setAttachedInDecor(true);
        ratePopup.setOutsideTouchable(true);
        ratePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        ratePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ratePopup.setFocusable(true);

        // The popup sits 30 dp from the left and 88 dp above the tapped view. Example: at density
        // 2.0, a view at y = 1000 px puts it at x = 60 px, y = 824 px.
        ratePopup.showAtLocation(popupView, Gravity.NO_GRAVITY, convertDp(30), pos.y - convertDp(88));

        ImageView rateOne = popupView.findViewById(R.id.ivRateOne);
        ImageView rateTwo = popupView.findViewById(R.id.ivRateTwo);
        ImageView rateThree = popupView.findViewById(R.id.ivRateThree);
        ImageView rateFour = popupView.findViewById(R.id.ivRateFour);
        ImageView rateFive = popupView.findViewById(R.id.ivRateFive);

        rateOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRate(1);
            }
        });

        rateTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRate(2);
            }
        });

        rateThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRate(3);
            }
        });

        rateFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRate(4);
            }
        });

        rateFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRate(5);
            }
        });
    }

    private void onDeleteMessage(MessageItem item, int position, View view) {
        // The adapter handles the delete; the popup is closed either way.
        this.detailAdapter.deleteMessage(item, position);

        if (morePopup != null)
            morePopup.dismiss();
    }

    private void showMoreMenu(View view, int position, MessageItem item, Boolean canDelete, Boolean canCopyLink, Boolean canEdit) {

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        Point point = new Point();
        point.x = loc[0];
        point.y = loc[1];

        showPopupMenu(requireActivity(), point, item, position, canDelete, canCopyLink, canEdit, new ActionCallback() {
        });
    }

    /**
     * Sizes the list for the thread's deepest reply, attaches the reply and height callbacks, and
     * with init true scrolls to the row after selectedIndex. With no messages, it shows the empty
     * view instead.
     */
    public void renderMessages(boolean init) {
        loadingLayout.setVisibility(View.GONE);

        if (messages.size() > 0) {
            int localViewCount = 0;

            // The deepest getDepth() among the messages sets the extra width.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getDepth() > localViewCount) {
                    localViewCount = messages.get(i).getDepth();
                }
            }

            ViewGroup.LayoutParams layoutParams = detailRecycler.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Activity activity = this.requireActivity();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Each level of depth adds 33 dp to the screen width. Example: a 1080 px screen at
            // density 3.0 with depth 3 gives 1080 + 3 × 99 = 1377 px. The same params object is
            // set on the list and the horizontal scroller, so both get this width.
            layoutParams.width = (displayMetrics.widthPixels + (localViewCount * convertDp(33)));
            detailRecycler.setLayoutParams(layoutParams);
            outlineScroll.setLayoutParams(layoutParams);
            noDiscussionLayout.setVisibility(View.INVISIBLE);
            detailRecycler.setVisibility(View.VISIBLE);

            detailAdapter.setDetailEventListener(new DiscussionDetailRecyclerAdapter.DetailEventListener() {
            });

            // Replying from a row. With one draft for it, that draft is opened in the editor. With
            // several, the draft list opens with request code 72, and onActivityResult reloads
            // afterwards. With none, a new reply opens with any picked quotes.
            detailAdapter.setQuoteMenuListener(new DiscussionDetailRecyclerAdapter.QuoteMenuListener() {
                @Override
                public void onReply(int position, View view, ArrayList<String> quoteSelected, ArrayList<PostMsgItem> postList) {
                    String mSerializedForumItem = "";
                    if (postList != null && postList.size() > 0) {
                        if (postList.size() == 1) {
                            PostMsgItem post = postList.get(0);
                            post.setAccountId(accountId);
                            post.setAuthToken(authToken);
                            openReplyEditor(post, messages.get(position), position);
                        } else {
                            // Open draft list
                            MessageItem message = messages.get(position);
                            // The reply-to id is read from the first draft; the draft list shows
                            // every draft for it.
                            int replyid = Integer.valueOf(postList.get(0).getReplyTo());
                            Intent intent = new Intent(getContext(), DraftListActivity.class);
                            intent.putExtra("fid", forumId);
                            intent.putExtra("courseId", courseId);
                            intent.putExtra("treeId", message.getTreeId());
                            intent.putExtra("replyto", replyid);
                            startActivityForResult(intent, 72);
                        }
                    } else {
                        // The answered row becomes rootMessage and selectedIndex, which a later
                        // renderMessages with init uses to scroll.
                        rootMessage = messages.get(position);
                        selectedIndex = position;
                        String serialized;
                        try {
                            serialized = LetterCodec.serialize(rootMessage);
                        } catch (IOException e) {
                            AppLog.error(e.getLocalizedMessage());
                            serialized = "";
                        }
                        Intent intent = new Intent(context, MessageReplyActivity.class);
                        intent.putExtra("messageitem", serialized);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("authToken", authToken);
                        intent.putExtra("fid", forumId);
                        intent.putExtra("courseId", courseId);
                        intent.putExtra("messageIdentifier", rootMessage.getMessageId());
                        intent.putExtra("messageSelected", quoteSelected);

                        try {
                            mSerializedForumItem = LetterCodec.serialize(forumItem);
                            intent.putExtra("SerializedForumItem", mSerializedForumItem);
                        } catch (IOException e) {
                            AppLog.error(e.getLocalizedMessage());
                        }
                        scrollToIndex(position);
                        if (getActivity() instanceof DiscussionActivity) {
                            DiscussionActivity discussionActivity = (DiscussionActivity) getActivity();
                            // On row 0, picked quote strings with no adapter quote objects are
                            // wrapped as QuoteMessageRichtext numbered 0, 1, 2 in order. Otherwise
                            // the adapter's quotes are passed.
                            if (position == 0) {
                                if (quoteSelected.size() > 0 && detailAdapter.getQuotes().size() == 0) {

                                    ArrayList<QuoteMessageRichtext> mQuote = new ArrayList<QuoteMessageRichtext>();

                                    for (int i = 0; i < quoteSelected.size(); i++) {
                                        mQuote.add(new QuoteMessageRichtext(i, quoteSelected.get(i)));
                                    }
                                    discussionActivity
                                            .openReplyFragment(accountId, authToken, rootMessage.getMessageId(), forumId, courseId, null, quoteSelected, mSerializedForumItem, Integer.toString(rootMessage.getAuthorId()), rootMessage.getAuthorName(), false, "", "", -1, mQuote, rootMessage.getTitle(), false);
                                } else {
                                    discussionActivity
                                            .openReplyFragment(accountId, authToken, rootMessage.getMessageId(), forumId, courseId, null, quoteSelected, mSerializedForumItem, Integer.toString(rootMessage.getAuthorId()), rootMessage.getAuthorName(), false, "", "", -1, detailAdapter.getQuotes(), rootMessage.getTitle(), false);
                                }
                            } else {
                                discussionActivity
                                        .openReplyFragment(accountId, authToken, rootMessage.getMessageId(), forumId, courseId, null, quoteSelected, mSerializedForumItem, Integer.toString(rootMessage.getAuthorId()), rootMessage.getAuthorName(), false, "", "", -1, detailAdapter.getQuotes(), rootMessage.getTitle(), false);
                            }
                            if (detailAdapter.isQuoteSelecting()) {
                                detailAdapter.clearQuoteSelection();
                            }
                        } else if (getActivity() instanceof NotificationActivity) {
                            NotificationActivity discussionActivity = (NotificationActivity) getActivity();
                            // NotificationActivity gets an empty quote list.
                            discussionActivity
                                    .showReplyPanel(accountId, authToken, rootMessage.getMessageId(), forumId, courseId, null, new ArrayList<>(), mSerializedForumItem, Integer.toString(rootMessage.getAuthorId()), rootMessage.getAuthorName(), false, "", "", -1);
                        }
                    }
                }
            });

            // Rows report size changes back to adjustItemHeight.
            detailAdapter.setAdjustCallback((position, cardView) -> adjustItemHeight(position, cardView));

            if (init) {
                // This scroll is made in code, so the scroll callback keeps currentIndex at
                // selectedIndex + 1 once.
                scrollPending = true;
                int mIndex = selectedIndex + 1;
                currentIndex = mIndex;
                layoutManager.scrollToPositionWithOffset(selectedIndex + 1, convertDp(32));
            }


        } else {
            noDiscussionLayout.setVisibility(View.VISIBLE);
            detailRecycler.setVisibility(View.INVISIBLE);

            // 表示できる情報が無い場合
            if (fromPushLink) {
                // A push link that yields nothing shows the wrong-account text. Otherwise the text
                // depends on the network: online shows no messages, offline shows no network.
                noDiscussionText.setText(R.string.push_wrong_account);
            } else if (NetworkStatus.isOnline(getContext(), false)) {
                noDiscussionText.setText(R.string.no_discussion_messages);
            } else {
                noDiscussionText.setText(R.string.not_network);
            }
        }
    }

    @Override
    public void onDismiss() {
        onRefresh();
    }

    public void showRefreshing() {
        // Swipe is disabled while refreshing so a second pull cannot start another load.
        refreshing = true;
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);
    }

    public void hideRefreshing() {
        refreshing = false;
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }


    /**
     * Reports a message as read or unread to the server with a GET request on the thread pool,
     * then updates the on-screen check and the unread count shared with the host. It does nothing
     * outside the two known hosts or while the host is finishing.
     */
    public synchronized void updateMessageStatus(final MessageItem message, final int position, final Boolean isCheck, final DiscussionDetailRecyclerAdapter.DialogCallback callback) {
        final Activity activity = getActivity();
        if (!((activity instanceof DiscussionActivity) || (activity instanceof NotificationActivity)) || activity.isFinishing()) {
            return;
        }
        if (message == null) {
            return;
        }
        // url
        String url = CampusUtils.secureSiteUrl + "/svlAC/UpdateMessageStatus?";

        // parameter
        String param = "";
        // Uri.encode percent-encodes the account id and token so they survive in the query string.
        param += "u=" + Uri.encode(accountId);
        param += "&a=" + Uri.encode(authToken);
        // fid takes getForumId() and mid takes getMessageId(). flg is written as "true" or
        // "false".
        param += "&fid=" + message.getForumId();
        param += "&mid=" + message.getMessageId();
        param += "&flg=" + isCheck;

        // execute
        final AsyncTask<String, Integer, Map<String, Object>> task = new XmlResultLoader(new XmlResultLoader.XmlLoadListener() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(int now) {
                if (callback != null) {
                    callback.onProgress(now);
                }
            }

            @Override
            public void onComplete(Map<String, Object> results) {
                // Only a Boolean true "result" counts as success; any other answer stops here with
                // no view or count change and no callback.
                Object result = results.get("result");
                boolean b = result instanceof Boolean ? (Boolean) result : false;
                if (!b) {
                    boolean hasError = results.get("error") instanceof Exception;
                    return;
                }
                if (CampusUtils.isActivityInvalid(activity)) {
                    return;
                }
                if (activity instanceof DiscussionActivity) {
                    DiscussionActivity mActivity = (DiscussionActivity) activity;
                    // Flags the host so it knows to refresh, presumably its own list, once this
                    // screen is left.
                    mActivity.refreshRequested = true;
                    // The host's cached count for this thread wins over the local value, so
                    // several screens share one count.
                    if (DiscussionActivity.viewStateCache != null && DiscussionActivity.viewStateCache.indexOfKey(messageThreadId) >= 0) {
                        unreadCount = DiscussionActivity.viewStateCache.get(messageThreadId);
                    }
                    if (isCheck) {
                        // Child index is the position minus the first visible position. If the row
                        // has left the screen, the method returns here without changing the count
                        // or calling the callback.
                        final View itemView = detailRecycler.getChildAt(position - layoutManager.findFirstVisibleItemPosition());
                        if (itemView == null) {
                            return;
                        }
                        AppCompatImageButton checkButton = itemView.findViewById(R.id.checkButton);
                        checkButton.setImageResource(R.drawable.ic_complete_green);
                        checkButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));

                        // The count never goes below zero. Example: a cached 3 becomes 2 and is
                        // stored back, and the adapter marks the message read.
                        if (unreadCount > 0) {
                            int newCount = unreadCount - 1;
                            unreadCount = newCount;

                            DiscussionActivity.viewStateCache.put(messageThreadId, newCount);

                            detailAdapter.markAsRead(message);
                        }
                    } else {
                        // Unchecking adds one, for example 2 becomes 3, and the row's position is
                        // remembered in flaggedIds.
                        int newCount = unreadCount + 1;
                        unreadCount = newCount;

                        DiscussionActivity.viewStateCache.put(messageThreadId, newCount);

                        // remember the position marked as unread
                        flaggedIds.add(position);
                    }
                } else if (activity instanceof NotificationActivity) {
                    NotificationActivity mActivity = (NotificationActivity) activity;
                    mActivity.isLoaded = true;
                    // The same count handling for NotificationActivity, using its position cache.
                    // It does not call markAsRead and does not record unread positions.
                    if (NotificationActivity.positionCache != null && NotificationActivity.positionCache.indexOfKey(messageThreadId) >= 0) {
                        unreadCount = NotificationActivity.positionCache.get(messageThreadId);
                    }
                    if (isCheck) {
                        final View itemView = detailRecycler.getChildAt(position - layoutManager.findFirstVisibleItemPosition());
                        if (itemView == null) {
                            return;
                        }
                        AppCompatImageButton checkButton = itemView.findViewById(R.id.checkButton);
                        checkButton.setImageResource(R.drawable.ic_complete_green);
                        checkButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));

                        if (unreadCount > 0) {
                            int newCount = unreadCount - 1;
                            unreadCount = newCount;

                            NotificationActivity.positionCache.put(messageThreadId, newCount);
                        }
                    } else {
                        int newCount = unreadCount + 1;
                        unreadCount = newCount;

                        NotificationActivity.positionCache.put(messageThreadId, newCount);
                    }
                }
                if (callback != null) {
                    callback.onComplete(results);
                }
            }

            @Override
            public void cancel() {
                if (callback != null) {
                    callback.cancel();
                }
            }
        });

        try {
            // A rejected task is only logged.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url + param);
        } catch (RejectedExecutionException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        pendingFlagIds.add(message.getMessageId());
    }

    public void clearCourseSelection() {
        // Clears the static course-switch flag that was set when a thread was opened through a
        // link.
        if (CourseSelectionActivity.courseSwitched) {
            CourseSelectionActivity.courseSwitched = false;
        }
    }

    /**
     * Lets a row grow after its content changes. It finds the card layout from the view that
     * reported the change and resets its height to WRAP_CONTENT so it is measured again. The casts
     * assume the card, message text, info image and pin layout are nested exactly this way.
     */
    private void adjustItemHeight(int position, View view) {
        LinearLayout singleLayout = null;

        RelativeLayout.LayoutParams layoutParams = null;
        if (view.getId() == R.id.cvDiscussionDetail) {
            singleLayout = (LinearLayout) view;
        }

        if (view.getId() == R.id.tvMessage) {
            singleLayout = (LinearLayout) view.getParent();
        }
        if (view.getId() == R.id.imgInfo) {
            singleLayout = (LinearLayout) view.getParent();
        }
        if (view.getId() == R.id.rlPinButtonLayout) {
            singleLayout = (LinearLayout) ((ConstraintLayout) view.getParent()).getParent();
            // The pin button also moves the focus to its row.
            scrollToIndex(position);
        }

        if (singleLayout != null) {
            layoutParams = (RelativeLayout.LayoutParams) singleLayout.getLayoutParams();
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            singleLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debugTagged(getClass(), " requestCode[" + requestCode + "] " + "resultCode[" + resultCode + "]");
        if (requestCode == 72) {
            loadMessages(true, isTopLevel());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Gson turns a null object into "null", which parses to JSON null rather than an object and is
     * skipped. A JSON object becomes the course overview, its version becomes courseType, and the
     * outline is requested.
     */
    private void handleCourseList(Object o) {
        String jsonString = new Gson().toJson(o);

        if (jsonString != null) {
            JsonElement element = new JsonParser().parse(jsonString);
            if (element instanceof JsonObject) {
                JsonElement objectArray = element.getAsJsonObject();
                JSONObject mObject = null;
                try {
                    mObject = new JSONObject(objectArray.toString());
                    courseListInfo = CourseListParse.parseDataObject(mObject);
                    courseType = courseListInfo.getVersion();
                    requestMessages(accountId, authToken, courseId, roleType, courseType, itemFilter, courseListInfo.getCmplId());
                } catch (JSONException e) {
                    AppLog.errorTagged(DiscussionDetailFragment.class, e.getMessage());
                }
            }
        }
    }

    private void showErrorDialog(LabelFlag flag) {
        // Shown only when the flag is enabled, a context exists and DialogPrefs reports no dialog
        // on screen, so errors do not stack.
        if (flag.getEnabled() && getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    private void showErrorAndRetry(LabelFlag flag) {
        // A new dialog carries the server's label, and dismissing it reloads the thread.
        if (flag.getEnabled()) {
            errorDialog = app.dialog.ErrorDialogFragment.newInstance(flag.getLabel(), requireContext());
            errorDialog.setDismissListener(this);
            if (getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
                errorDialog.show(getChildFragmentManager(), "");
            }
        }
    }

    private void requestMessages(String accountId, String authToken, int courseId, int roleType, int courseType, CourseItemFilter filterState, int componentId) {
        // A component id of 0 or less is sent as null.
        if (componentId > 0) {
            detailViewModel.loadOutline(accountId, authToken, courseType, courseId, componentId, filterState.getStatus());
        } else {
            detailViewModel.loadOutline(accountId, authToken, courseType, courseId, null, filterState.getStatus());

        }
    }

    /**
     * Reads the forum profile. A feedbackMethod of "rate" turns on rate feedback, and any other
     * method or no feedback object turns it off. Without "forumprofile" the current value is kept.
     * The flags then go to the adapter and reactions are requested for treeId.
     */
    private void applyForumProfile(Object o) {
        if (o != null) {
            String jsonString = new Gson().toJson(o);
            JsonElement elementObject = new JsonParser().parse(jsonString).getAsJsonObject();
            JSONObject mObject = null;
            try {
                mObject = new JSONObject(elementObject.toString());
                if (mObject.has("forumprofile")) {
                    if (mObject.getJSONObject("forumprofile").has("feedback")) {
                        // If "feedback" has no "feedbackMethod", getString throws. The error is
                        // logged and loadReactions is not called, so handleReactions does not run
                        // for this load.
                        String feedbackMethod = mObject.getJSONObject("forumprofile").getJSONObject("feedback").getString("feedbackMethod");
                        if ("rate".equals(feedbackMethod)) {
                            isRateFeedback = true;
                        } else {
                            isRateFeedback = false;
                        }
                    } else {
                        isRateFeedback = false;
                    }
                }

                richEdit = mObject.optBoolean("richedit");

                if (detailAdapter != null) {
                    detailAdapter.setRateFeedback(isRateFeedback);
                    detailAdapter.setRichEdit(richEdit);
                }

                discussionViewModel.loadReactions(forumId, accountId, authToken, treeId);
            } catch (JSONException e) {
                AppLog.errorTagged(DiscussionListFragment.class, e.getMessage());
            }
        }
    }

    private void handleReactions(ReactionMessageResponse respomses) {
        // Final step of a load. It attaches reactions, renders, sets the title, stops the refresh,
        // schedules the draft reload, removes dead deleted threads, gives the list to the adapter
        // and focuses a row.
        reactionResponse = respomses;
        if (reactionResponse != null) {
            // Each reaction key is compared with String.valueOf(getMessageGuid()), and only the
            // first matching message takes it.
            for (Map.Entry<String, Thumbsup> entry : reactionResponse.getData().entrySet()) {
                String k = entry.getKey();
                Thumbsup s = entry.getValue();
                for (int i = 0; i < messages.size(); i++) {
                    if (String.valueOf(messages.get(i).getMessageGuid()).equals(k)) {
                        messages.get(i).setReaction(s);
                        break;
                    }
                }
            }
        }

        // Rendering happens before deleted threads are pruned further down. The adapter only gets
        // the pruned list at setMessages.
        renderMessages(isAutoRefresh);
        if (messages.size() > 0) {
            // The first message gives the screen title.
            MessageItem parent = messages.get(0);
            if (getActivity() instanceof DiscussionActivity) {
                ((DiscussionActivity) getActivity()).setTitleText(parent.getTitle());
            } else if (getActivity() instanceof NotificationActivity) {
                getActivity().setTitle(parent.getTitle());
            }
        }

        if (refreshing) {
            hideRefreshing();
        }

        // An auto refresh posts RefreshRunnable after 2000 ms instead of loading drafts now.
        if (isAutoRefresh) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new RefreshRunnable(this), 2000);
        } else {
            loadPostStatuses();
        }
        // For each deleted message, its replies are gathered by walking the later messages. A
        // message joins when its getReplyToId() equals an id already collected, so grandchildren
        // are picked up as well. Example: A(10, deleted), B(11 → 10), C(12 → 11) gives A the group
        // [B, C]. This relies on replies coming after their parent.
        int count = 0;
        HashMap<MessageItem, ArrayList<MessageItem>> itemHashMap = new HashMap<>();
        ArrayList<MessageItem> itemArrayList;
        while (count < messages.size()) {
            itemArrayList = new ArrayList<>();
            int thisItemComment = messages.get(count).getMessageId();

            ArrayList<Integer> thisItemId = new ArrayList<>();
            thisItemId.add(thisItemComment);


            int i = count + 1;
            while (i < messages.size()) {
                if (messages.get(count).getDeleted() == true) {
                    for (int j = 0; j < thisItemId.size(); j++) {
                        if (messages.get(i).getReplyToId() == thisItemId.get(j)) {
                            thisItemId.add((Integer) (messages.get(i).getMessageId()));
                            itemArrayList.add(messages.get(i));
                        }
                    }
                }
                i++;
            }
            if (messages.get(count).getDeleted() == true) {
                itemHashMap.put(messages.get(count), itemArrayList);
            }
            count++;
        }

        // Drop deleted messages whose replies are all deleted as well
        ArrayList<MessageItem> del = new ArrayList<>();
        for (Map.Entry<MessageItem, ArrayList<MessageItem>> mapEntry : itemHashMap.entrySet()) {
            // Deleted messages with no replies are dropped too. Example: A deleted, with B deleted
            // and C not: A and B stay, because each has a reply that is not deleted.
            if (mapEntry.getValue().size() == 0) {
                del.add(mapEntry.getKey());
            } else {
                boolean allRead = true;
                for (MessageItem item : mapEntry.getValue()) {
                    if (!item.getDeleted()) {
                        allRead = false;
                        break;
                    }
                }
                if (allRead) {
                    del.add(mapEntry.getKey());
                }
            }
        }
        // removeAll drops every list entry equal to one of the collected deleted messages.
        messages.removeAll(del);

        detailAdapter.setMessages(messages);
        // The view cache holds as many rows as there are messages, so rows scrolled off are kept
        // instead of rebound.
        detailRecycler.setItemViewCacheSize(messages.size());
        detailAdapter.notifyDataSetChanged();

        int pinnedPosition = 0;

        // After a course switch the focus goes to the message whose getMessageId() equals
        // messageId. Otherwise it goes to the first row not yet read, or 0 if every row is read.
        if (CourseSelectionActivity.courseSwitched) {
            // After a course switch with no row matching messageId, currentIndex keeps its earlier
            // value.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessageId() == messageId) {
                    currentIndex = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < messages.size(); i++) {
                if (!messages.get(i).getRead()) {
                    pinnedPosition = i;
                    break;
                }
            }

            currentIndex = pinnedPosition;
        }
        // The focused row is placed 32 dp below the top, and the adapter is told both where the
        // list starts and which row is focused.
        layoutManager.scrollToPositionWithOffset(currentIndex, convertDp(32));
        detailAdapter.setStartPosition(currentIndex);
        detailAdapter.setFocusPosition(currentIndex);
        detailAdapter.notifyItemChanged(currentIndex, new Object());
        // The holder may not exist until the next layout; then no sideways scroll happens here,
        // and the scroll listener handles it later.
        RecyclerView.ViewHolder holder = detailRecycler.findViewHolderForAdapterPosition(currentIndex);

        View scrollToView = null;
        if (holder != null) {
            if (currentIndex == 0) {
                scrollToView = holder.itemView.findViewById(R.id.cvDiscussionTop);
            } else {
                scrollToView = holder.itemView.findViewById(R.id.cvDiscussionDetail);
            }
        }

        if (scrollToView != null) {
            final View finalView = scrollToView;
            outlineScroll.post(() -> scrollToView(finalView));
        }
        if (getActivity() instanceof DiscussionActivity) {
            ((DiscussionActivity) getActivity()).hideLoadingProgress();
        } else if (getActivity() instanceof NotificationActivity) {
            ((NotificationActivity) getActivity()).onDetailLoaded();
        }
        if (needsRefresh) {
            // After a delete, the list is scrolled to pendingTopPosition on the next frame and the
            // success toast shows.
            detailRecycler.post(() -> scrollToTopItem());
            needsRefresh = false;
            CampusUtils.showToast(getActivity(), requireActivity().getString(R.string.success_delete_message));
        }

        if (pendingRefresh) {
            // After a new reply, the list is scrolled to pendingBottomPosition, and that value is
            // highlighted when it is non-zero.
            detailRecycler.post(() -> scrollToBottomItem());
            pendingRefresh = false;
            if (pendingBottomPosition != 0) {
                detailAdapter.setHighlightPosition(pendingBottomPosition);
            }
        }

    }

    private void scrollToView(View view) {
        // Same 17 dp left margin as the scroll listener uses.
        outlineScroll.smoothScrollTo(view.getLeft() - convertDp(17), view.getTop());
    }

    private void scrollToTopItem() {
        // A smooth scroll followed at once by a jump, so the row ends 32 dp below the top either
        // way.
        detailRecycler.smoothScrollToPosition(pendingTopPosition);
        layoutManager.scrollToPositionWithOffset(pendingTopPosition, convertDp(32));
    }

    private void scrollToBottomItem() {
        // Same pair of scrolls for the reply target.
        detailRecycler.smoothScrollToPosition(pendingBottomPosition);
        layoutManager.scrollToPositionWithOffset(pendingBottomPosition, convertDp(32));
    }

    private void applyRatingResult(RatingResult ratingResult) {
        // The response body is not read: the row at ratedIndex takes ratedValue, which was set
        // before the request.
        loadingLayout.setVisibility(View.GONE);
        messages.get(ratedIndex).setRate(ratedValue);
        detailAdapter.notifyItemChanged(ratedIndex, new Object());
    }

    /**
     * Opens the editor on an existing draft. Its forum id must be a positive number. Any
     * exception, such as a non-numeric fid or replyTo, ends the method with nothing opened. An
     * empty tree id counts as 0.
     */
    private void openReplyEditor(PostMsgItem draft, MessageItem thisItem, int index) {
        try {
            String serialized = "";
            ForumItem.createDefault();
            int forumId = Integer.parseInt(draft.getFid());
            int replyto = Integer.parseInt(draft.getReplyTo());
            int treeid = !StringUtil.isEmpty(draft.getTreeid()) ? Integer.parseInt(draft.getTreeid()) : 0;
            if (StringUtil.isNumeric(draft.getCid())) {
                Integer.parseInt(draft.getCid());
            }
            if (forumId > 0) {
                Intent intent = new Intent(getContext(), MessageReplyActivity.class);

                intent.putExtra("accountId", accountId);
                intent.putExtra("authToken", authToken);
                intent.putExtra("version", 1);
                intent.putExtra("fid", forumId);
                intent.putExtra("title", "");
                intent.putExtra("treeid", treeid);
                intent.putExtra("courseId", courseId);
                intent.putExtra("mMsgBeans", LetterCodec.serialize(draft));
                intent.putExtra("replyto", replyto);

                try {
                    serialized = LetterCodec.serialize(forumItem);
                    intent.putExtra("SerializedForumItem", serialized);
                } catch (IOException e) {
                    AppLog.error(e.getLocalizedMessage());
                }

                // The answered row takes the focus before the editor opens.
                scrollToIndex(index);

                if (getActivity() instanceof DiscussionActivity) {
                    ((DiscussionActivity) getActivity()).openReplyFragment(accountId, authToken, thisItem.getMessageId(), forumId, courseId, LetterCodec.serialize(draft), new ArrayList<>(), serialized, Integer.toString(thisItem.getAuthorId()), thisItem.getAuthorName(), false, "", "", -1, detailAdapter.getQuotes(), thisItem.getTitle(), false);
                    if (detailAdapter.isQuoteSelecting()) {
                        detailAdapter.clearQuoteSelection();
                    }
                } else if (getActivity() instanceof NotificationActivity) {
                    ((NotificationActivity) getActivity()).showReplyPanel(accountId, authToken, rootMessage.getMessageId(), forumId, courseId, LetterCodec.serialize(draft), new ArrayList<>(), serialized, Integer.toString(rootMessage.getAuthorId()), rootMessage.getAuthorName(), false, "", "", -1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flips the thumbs-up icon like a card. It turns to -90° in 150 ms, jumps to 90°, and turns
     * back to 0° in 150 ms while the filled or outline icon and the count color are swapped.
     * Nothing happens when the row has no view.
     */
    private void updateThumbsupView(int index, Boolean isLiked, MessageItem message) {
        // Find the item view
        View itemView = layoutManager.findViewByPosition(index);
        if (itemView == null) return;

        // Get views
        ImageView thumbsupIcon = itemView.findViewById(R.id.ivThumbsup);
        TextView messageText = itemView.findViewById(R.id.tvCount);

        if (isLiked) {
            thumbsupIcon.animate()
                    .rotationY(-90f)
                    .setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            thumbsupIcon.setRotationY(90f);
                            thumbsupIcon.animate()
                                    .withLayer()
                                    .rotationY(0f)
                                    .setDuration(150)
                                    .start();
                            Glide.with(context)
                                    .load(R.drawable.ic_thumbs_up_solid)
                                    .into(thumbsupIcon);
                            messageText.setTextColor(ContextCompat.getColor(context, R.color.option_button_activated));
                        }
                    })
                    .start();
        } else {
            thumbsupIcon.animate()
                    .rotationY(-90f)
                    .setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            thumbsupIcon.setRotationY(90f);
                            thumbsupIcon.animate()
                                    .withLayer()
                                    .rotationY(0f)
                                    .setDuration(150)
                                    .start();
                            Glide.with(context)
                                    .load(R.drawable.ic_thumbs_up_regular)
                                    .into(thumbsupIcon);
                            messageText.setTextColor(ContextCompat.getColor(context, R.color.color_txt_mark_as_read));
                        }
                    })
                    .start();
        }

        // The new count is written at once, before the flip ends.
        messageText.setText(String.valueOf(message.getReaction().getThumbsup().getCount()));

    }

    private void showThumbsupList(ReactionMessageResponse respomses) {
        // The loading layout shown by the count tap is hidden even when nothing is shown.
        loadingLayout.setVisibility(View.GONE);

        if (respomses == null || respomses.getData() == null || respomses.getData().isEmpty()) {
            return;
        }

        // No entry for the requested guid means no dialog.
        if (respomses.getData().get(String.valueOf(thumbsupMessageId)) == null) {
            return;
        }

        Thumbsup thumbsup = respomses.getData().get(String.valueOf(thumbsupMessageId));
        thumbsupDialog = ThumbsUpDialogFragment.newInstance(Objects.requireNonNull(thumbsup).getThumbsup().getAccounts());
        thumbsupDialog.show(getChildFragmentManager(), "ListThumbsupDialogFragment");
    }

    /**
     * Returns the index of the first prefix the link contains anywhere, or -1 for an empty link or
     * no match.
     */
    private int findUrlPrefixIndex(String urlLink) {
        if (StringUtil.isEmpty(urlLink)) {
            return -1;
        }
        for (int i = 0; i < deepLinkPrefixes.length; i++) {
            if (urlLink.contains(deepLinkPrefixes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a user name from SessionPrefs, not a locale code. For Japan or Japanese locales it
     * is the Japanese name, with the English one as fallback when empty; for other locales it is
     * the other way round.
     */
    private String getLocaleCode() {
        Locale l = Locale.getDefault();
        if (l.equals(Locale.JAPAN) || l.equals(Locale.JAPANESE)) {
            if (StringUtil.isNotEmpty(SessionPrefs.getUserNameJa(context))) {
                return SessionPrefs.getUserNameJa(context);
            } else {
                return SessionPrefs.getUserNameEn(context);
            }
        } else {
            if (StringUtil.isNotEmpty(SessionPrefs.getUserNameEn(context))) {
                return SessionPrefs.getUserNameEn(context);
            } else {
                return SessionPrefs.getUserNameJa(context);
            }
        }
    }

    /**
     * Moves the focus to a row on the next frame. scrollPending keeps the scroll callback from
     * overriding the choice, both rows are rebound, and the focused card is scrolled into view
     * sideways.
     */
    private void scrollToIndex(final int messageIndex) {
        this.detailRecycler.post(new Runnable() {
            @Override
            public void run() {
                previousFocusIndex = currentIndex;
                currentIndex = messageIndex;
                scrollPending = true;
                detailAdapter.setFocusPosition(currentIndex);
                detailAdapter.notifyItemChanged(currentIndex, new Object());
                detailAdapter.notifyItemChanged(previousFocusIndex, new Object());

                RecyclerView.ViewHolder holder = detailRecycler.findViewHolderForAdapterPosition(currentIndex);

                View scrollToView = null;
                if (holder != null) {
                    if (currentIndex == 0) {
                        scrollToView = holder.itemView.findViewById(R.id.cvDiscussionTop);
                    } else {
                        scrollToView = holder.itemView.findViewById(R.id.cvDiscussionDetail);
                    }
                }
                if (scrollToView != null) {
                    View finalScrollToView = scrollToView;
                    outlineScroll.post(() -> smoothScrollToView(finalScrollToView));
                }
            }

            private void smoothScrollToView(View targetView) {
                int scrollX = targetView.getLeft() - convertDp(17);
                int scrollY = targetView.getTop();
                outlineScroll.smoothScrollTo(scrollX, scrollY);
            }
        });
    }

    /**
     * Builds the more-actions popup at the given screen position. Each action row is shown only
     * when its flag is true, and each one closes the popup after acting.
     */
    private void showPopupMenu(Activity context, Point pos, MessageItem item, int position, Boolean canDelete, Boolean canCopyLink, Boolean canEdit, ActionCallback callback) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_popup_more_action, null);

        morePopup = new PopupWindow(context);
        morePopup.setContentView(popupView);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        morePopup.setElevation(100);
        morePopup.setAttachedInDecor(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setFocusable(true);
        morePopup.showAtLocation(popupView, Gravity.NO_GRAVITY, pos.x, pos.y);

        View deleteLayout = popupView.findViewById(R.id.llDelete);
        deleteLayout.setVisibility(canDelete ? View.VISIBLE : View.GONE);

        View copyLinkLayout = popupView.findViewById(R.id.llCopyLink);
        copyLinkLayout.setVisibility(canCopyLink ? View.VISIBLE : View.GONE);

        View editLayout = popupView.findViewById(R.id.llEdit);
        editLayout.setVisibility(canEdit ? View.VISIBLE : View.GONE);

        deleteLayout.setOnClickListener(v -> onDeleteMessage(item, position, v));
        copyLinkLayout.setOnClickListener(v -> onCopyLink(item, v));
        editLayout.setOnClickListener(v -> onEditMessage(item, position, v));
    }

    private void submitRating(String sequence, String url, int score) {
        // The star popup closes and ratedValue keeps the score for applyRatingResult; the request
        // uses the message key and link from onRateClick.
        if (ratePopup != null) {
            ratePopup.dismiss();
        }
        ratedValue = score;
        TranscriptRequest rating = new TranscriptRequest(accountId, authToken, sequence, url, score);
        loadingLayout.setVisibility(View.VISIBLE);
        discussionViewModel.rateMessage(rating);
    }

    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        // Both dialog buttons get the activated option color.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.option_button_activated));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.option_button_activated));
    }

    /**
     * Example: ("u1", "t", 5) gives CampusUtils.courseByForumIdUrl + "?u=u1&a=t&fid=5&format=json". u and a are
     * URL-encoded.
     */
    public static String buildUrl(String u, String a, int fid) {

        String url = CampusUtils.courseByForumIdUrl;
        String parameter = "?u=";
        parameter += Uri.encode(u);
        parameter += "&a=";
        parameter += Uri.encode(a);
        parameter += "&fid=";
        parameter += fid;
        parameter += "&format=json";


        return url + parameter;
    }

    /**
     * Receives the score picked in the star popup, 1 to 5.
     */
    interface RateCallback {
        void onRate(int rating);
    }

    /**
     * No methods; showMoreMenu passes an empty instance.
     */
    interface ActionCallback {
    }
}
