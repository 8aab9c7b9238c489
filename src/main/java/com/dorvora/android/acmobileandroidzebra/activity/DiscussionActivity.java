/*
 * Runs a forum discussion screen. onCreate reads forum, thread and reply identifiers from the
 * launching intent and asks ReactionViewModel for the forum status. The first status value then
 * opens a DiscussionDetailFragment in frame_discussion, for the selected thread, a pending reply,
 * a tree id or a message id. openReplyFragment puts a PostMessageFragment in flReplyMessage; its
 * listener drives the spinner and, after a save, refreshes the detail fragment. The view model's
 * loading, options and error streams feed setLoading, refreshDetailFragment and the error dialog,
 * and dismissing that dialog fetches the status again. Credentials and message type go into
 * ContactInfoViewModel in onDestroy and are observed back in onRestoreInstanceState.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionDetailFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ForumThreadLoader;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.google.gson.Gson;

import app.course.ContactInfoViewModel;
import app.course.ReactionViewModel;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.net.DialogPrefs;
import api.model2.LabelFlag;
import message.MessageEditEvent;
import message.ReplyRefreshEvent;
import androidx.collection.LruCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment-opening methods read the fields below, which onCreate fills from intent extras, so
 * they depend on onCreate having run first.
 */
public class DiscussionActivity extends AbstractMessageReply implements DiscussionListFragment.DiscussionSelectListener, DismissListener {
    /**
     * Handed to the list fragment before it is flipped in onOptionsItemSelected, so the list gets
     * the order that was current when the sort item was tapped.
     */
    private Boolean sortAscending = true;
    public Boolean isDetailShown = false;
    /**
     * Chooses the branch in onThreadSelected and openMessageDetailWithItems. It starts false and
     * is set true only in the status observer, when the mMsgBeans extra is non-empty.
     */
    private Boolean isReplying = false;
    public boolean refreshRequested = false;
    private boolean isReturning = false;
    private boolean directReturn = false;
    private boolean urlLinkFlag = false;
    private boolean isFeedback = false;
    /**
     * Read from the "mid" extra. A non-zero value opens a detail fragment when treeId is 0.
     */
    private int messageId;
    private String title;
    /**
     * Read from the "treeid" extra. A non-zero value makes the status observer open that thread,
     * and it takes precedence over messageId.
     */
    private int treeId;
    private int version;
    private String accountId;
    private String authToken;
    private String msgType;
    private int forumId;
    private int courseId;
    private int replyToId;
    private boolean readOnly;
    /**
     * Read from the "messageID" extra and passed on as "messageGUID" by
     * openMessageDetailWithItems.
     */
    private int messageGuid;
    private int roleType = 0;
    private String msgBeans;
    private DiscussionListFragment listFragment;
    private DiscussionDetailFragment detailFragment;
    private MessageItem selectedMessage;
    private MessageItem messageItem;
    private PostMsgItem postMsgItem;
    private ForumItem forumItem;
    /**
     * LetterCodec-encoded forum item taken from the SerializedForumItem extra. It is separate from
     * forumItem, which is parsed with Gson from the "forumItem" extra.
     */
    private String serializedForumItem;
    public LruCache<String, Bitmap> bitmapCache = BitmapCache.createMemoryCache();
    private ContactInfoViewModel stateViewModel;
    private ReactionViewModel listViewModel;
    /**
     * Static, so every instance of this activity shares it. onCreate and onDestroy both clear it,
     * so each new screen starts with no entries.
     */
    public static SparseIntArray viewStateCache = new SparseIntArray();
    public Boolean isNewMessage = false;
    private Boolean fromHomeFragment = false;
    private Boolean openFromEmail = false;
    private Boolean openFromNotification = false;

    private FrameLayout replyContainer;
    private View bottomEndView;

    private Boolean reactionEnabled = false;
    /**
     * Set by openReplyFragment and read by refreshDetailFragment, so a refresh after an edit
     * targets the position that was edited.
     */
    public int editPosition;
    private RelativeLayout discussionLayout;
    private ErrorDialogFragment errorDialog;
    public boolean isLoading = false;
    /**
     * Set in onRestart and consumed by the reply listener's onDialogClosed, which then skips
     * re-showing the reply container once.
     */
    private boolean wasRestarted = false;
    /**
     * Never reset in this class, so the navigation in the reactionEnabled observer runs at most
     * once per instance.
     */
    private boolean statusHandled = false;
    private TextView titleView;

    private void setLoading(Boolean loading) {
        isLoading = loading;
    }

    /**
     * Observer for optionsData; the event itself is not read. If frame_discussion holds a detail
     * fragment, its selection is cleared and it refreshes at editPosition; otherwise nothing
     * happens.
     */
    private void refreshDetailFragment(ReplyRefreshEvent replyRefreshEvent) {
        Fragment detailFrag = getSupportFragmentManager().findFragmentById(R.id.frame_discussion);
        if (detailFrag instanceof DiscussionDetailFragment) {
            DiscussionDetailFragment detail = (DiscussionDetailFragment) detailFrag;
            detail.clearCourseSelection();
            detail.refreshAfterReply(false, true, editPosition);
        }
    }

    private void showErrorIfNeeded(LabelFlag labelFlag) {
        boolean flag = labelFlag.getEnabled();
        // The dialog is shown only when the flag is enabled, the dialog from onCreate exists and
        // DialogPrefs reports no dialog showing, so repeated error values do not stack dialogs.
        if (flag && errorDialog != null && !DialogPrefs.isShowingDialog(this)) {
            errorDialog.show(getSupportFragmentManager(), "");
        }
    }

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Inicializar un objeto androidx.core.graphics.Insets
        androidx.core.graphics.Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // The keyboard's visibility decides whether the system bar inset is kept as padding.
        boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

        // Ajustar el tamaño del layout principal de Discussion Activity
        if (systemInsets.bottom != 0) {
            if (!isKeyboardVisible) {
                discussionLayout.setPadding(0, 0, 0, systemInsets.bottom);
            } else {
                discussionLayout.setPadding(0, 0, 0, 0);
            }
        }

        // Insets are returned unchanged, so this listener adjusts only padding.
        return insets;
    }

    private void setAccountId(String value) {
        accountId = value;
    }

    private void setAuthToken(String value) {
        authToken = value;
    }
    private void setMsgType(String value) {
        msgType = value;
    }

    public DiscussionActivity() {

    }


    /**
     * Only clears the detail fragment's adapter selection. No data is reloaded, and nothing
     * happens if the container is empty or holds another fragment type.
     */
    public void reloadDetailFragment() {
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.frame_discussion);
        if (detailFragment instanceof DiscussionDetailFragment) {
            ((DiscussionDetailFragment) detailFragment).clearAdapterSelection();
        }
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    public void hideLoadingProgress() {
        View loadingSpinner = findViewById(R.id.loadingProgress);
        // Assumes the layout contains loadingProgress; findViewById would otherwise return null
        // here.
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onThreadSelected(String accountId, String authToken, MessageItem selectedItem, PostMsgItem postItem, ForumItem forumItem, int roleType, boolean isFeedback) {
        String serializedForumItem = null;
        try {
            serializedForumItem = LetterCodec.serialize(forumItem);
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        if(StringUtil.isEmpty(serializedForumItem)) {
            return;
        }
        // The selected-item branch takes forum, tree and message ids from the item and the
        // credentials from the parameters. It always passes messageGUID -1, while
        // openMessageDetailWithItems passes the intent's value.
        if (selectedItem != null && !isReplying) {
            isNewMessage = false;
            messageItem = selectedItem;
            isDetailShown = false;
            detailFragment = new DiscussionDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("accountId", accountId);
            bundle.putString("authToken", authToken);
            bundle.putInt("fid", selectedItem.getForumId());
            bundle.putInt("treeId", selectedItem.getTreeId());
            bundle.putInt("courseId", courseId);
            bundle.putInt("messageThreadId", selectedItem.getMessageId());
            bundle.putInt("unreadCount", selectedItem.getUnreadCount());
            bundle.putBoolean("readOnly", readOnly);
            bundle.putInt("roleType", roleType);
            bundle.putString("SerializedForumItem", serializedForumItem);
            bundle.putBoolean("REACTION_ENABLE", reactionEnabled);
            bundle.putBoolean("isFeedback",isFeedback);
            bundle.putInt("messageGUID", -1);
            detailFragment.setArguments(bundle);
            if (detailFragment == null) {
                AppLog.debugTagged(DiscussionActivity.class, "ddetailfragment return null");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // add, not replace, so every call stacks one more fragment with this tag in
            // frame_discussion.
            transaction.add(R.id.frame_discussion, detailFragment, "DiscussionDetailFragment");
            transaction.setTransition(4097);
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // which can happen because it is driven from a LiveData callback; such a transaction
            // is not kept in the saved state.
            transaction.commitAllowingStateLoss();
        } else if (postItem != null && isReplying) {
            detailFragment = new DiscussionDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("accountId", this.accountId);
            bundle.putString("authToken", this.authToken);
            bundle.putInt("fid", forumId);
            bundle.putInt("treeId", treeId);
            bundle.putInt("courseId", courseId);
            bundle.putInt("messageThreadId", treeId);
            bundle.putInt("replyto", replyToId);
            bundle.putBoolean("readOnly", readOnly);
            bundle.putInt("roleType", roleType);
            bundle.putBoolean("REACTION_ENABLE", reactionEnabled);

            String serializedPostItemData = null;
            try {
                serializedPostItemData = LetterCodec.serialize(postItem);
            } catch (IOException e) {
                AppLog.error(e.getLocalizedMessage());
            }

            bundle.putString("postMessageItems", serializedPostItemData);
            bundle.putString("SerializedForumItem", serializedForumItem);
            detailFragment.setArguments(bundle);
            if (detailFragment == null) {
                AppLog.debugTagged(DiscussionActivity.class, "ddetailfragment return null");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_discussion, detailFragment, "DiscussionDetailFragment");
            transaction.commitAllowingStateLoss();
        }
        // Runs after either branch, or neither, and hides the notification overlay only once per
        // launch by clearing the flag.
        if (openFromNotification) {
            findViewById(R.id.loadingFrmNotification).setVisibility(View.GONE);
            openFromNotification = false;
        }
    }

    /**
     * Request code 120 is the one onActivityResult checks to refresh the list. If the forum item
     * fails to serialize, the extra is left out and the editor still starts.
     */
    public void openPostMessageEditor(ForumItem selectedForum) {
        Intent intent = new Intent(this, PostMessageActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("fid", forumId);
        intent.putExtra("courseId", courseId);
        intent.putExtra("title", title);

        String serializedData  = null;
        try {
            serializedData = LetterCodec.serialize(selectedForum);
            intent.putExtra("SerializedForumItem", serializedData);
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        startActivityForResult(intent, 120);
    }

    /**
     * Same two branches as onThreadSelected. This version puts the intent's serializedForumItem
     * string in unchecked, and the selected-item branch adds messageGUID, mid and urlLinkFlag from
     * the activity fields.
     */
    public void openMessageDetailWithItems(String accountId, String authToken, MessageItem selectedItem, PostMsgItem postItem) {
        if (selectedItem != null && !isReplying) {
            isNewMessage = false;
            messageItem = selectedItem;
            isDetailShown = false;
            detailFragment = new DiscussionDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("accountId", accountId);
            bundle.putString("authToken", authToken);
            bundle.putString("SerializedForumItem", serializedForumItem);
            bundle.putInt("fid", selectedItem.getForumId());
            bundle.putInt("treeId", selectedItem.getTreeId());
            bundle.putInt("courseId", courseId);
            bundle.putInt("messageThreadId", selectedItem.getMessageId());
            bundle.putInt("unreadCount", selectedItem.getUnreadCount());
            bundle.putInt("messageGUID", messageGuid);
            bundle.putInt("mid", messageId);
            bundle.putInt("roleType", roleType);
            bundle.putBoolean("readOnly", readOnly);
            bundle.putBoolean("urlLinkFlag", this.urlLinkFlag);
            bundle.putBoolean("REACTION_ENABLE", reactionEnabled);
            detailFragment.setArguments(bundle);
            if (detailFragment == null) {
                AppLog.debugTagged(DiscussionActivity.class, "ddetailfragment return null");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_discussion, detailFragment, "DiscussionDetailFragment");
            transaction.setTransition(4097);
            transaction.commitAllowingStateLoss();
        } else if (postItem != null && isReplying) {
            detailFragment = new DiscussionDetailFragment();
            Bundle args = new Bundle();
            args.putString("accountId", this.accountId);
            args.putString("authToken", this.authToken);
            args.putString("SerializedForumItem", serializedForumItem);
            args.putBoolean("isFeedback",isFeedback);
            args.putInt("fid", forumId);
            args.putInt("treeId", treeId);
            args.putInt("courseId", courseId);
            args.putInt("messageThreadId", treeId);
            args.putInt("replyto", replyToId);
            args.putBoolean("readOnly", readOnly);
            args.putBoolean("REACTION_ENABLE", reactionEnabled);

            String serializedPostItemData = null;
            try {
                serializedPostItemData = LetterCodec.serialize(postItem);
            } catch (IOException e) {
                AppLog.error(e.getLocalizedMessage());
            }

            args.putString("postMessageItems", serializedPostItemData);
            detailFragment.setArguments(args);
            if (detailFragment == null) {
                AppLog.debugTagged(DiscussionActivity.class, "ddetailfragment return null");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_discussion, detailFragment, "DiscussionDetailFragment");
            transaction.commitAllowingStateLoss();
        }
        if (openFromNotification) {
            findViewById(R.id.loadingFrmNotification).setVisibility(View.GONE);
            openFromNotification = false;
        }
    }

    /**
     * Stores positionEdited for refreshDetailFragment, builds a PostMessageFragment whose listener
     * updates this activity's views, and swaps it into flReplyMessage. messageFragment is a field
     * of the superclass.
     */
    public void openReplyFragment(String replyAccountId, String replyAuthToken, int mid, int fid, int cid, String msgBeansData, Serializable messageSelected, String forumItemData, String authAvatar, String authName, boolean isEdit, String editTitle, String content, int positionEdited, ArrayList<QuoteMessageRichtext> quotes, String originalTitle, boolean editHtmlContentNull) {
        this.editPosition = positionEdited;
        this.messageFragment = new PostMessageFragment(new PostMessageFragment.PostMessageListener() {
            @Override
            public void onMessageReady(MessageEditEvent event) {
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
                listViewModel.fetchItem(event);
            }

            @Override
            public void onDraftStored() {
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
            }

            @Override
            public void onDialogClosed() {
                // After onRestart the first close only clears wasRestarted and leaves the reply
                // container as it is; every other close shows it again. The spinner is hidden
                // either way.
                if (!wasRestarted) {
                    findViewById(R.id.flReplyMessage).setVisibility(View.VISIBLE);
                    replyContainer.setVisibility(View.VISIBLE);
                } else {
                    wasRestarted = false;
                }
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            }

            @Override
            public void onCancelRequested() {
                replyContainer.setVisibility(View.GONE);
            }

            @Override
            public void onSaveFinished(boolean blankSubject) {
                // Hides the editor, then refreshes the detail fragment at position -1 instead of
                // editPosition, passing blankSubject through.
                replyContainer.setVisibility(View.GONE);
                Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.frame_discussion);
                if (detailFragment instanceof DiscussionDetailFragment) {
                    DiscussionDetailFragment detail = (DiscussionDetailFragment) detailFragment;
                    detail.clearCourseSelection();
                    detail.refreshAfterReply(blankSubject, false, -1);
                }
            }
        });

        Bundle args = new Bundle();
        args.putString("accountId", replyAccountId);
        args.putString("authToken", replyAuthToken);
        // Ids are passed as strings, for example mid 42 becomes "42", so the fragment reads them
        // with getString.
        args.putString("mMid", Integer.toString(mid));
        args.putString("mFid", Integer.toString(fid));
        args.putString("mCid", Integer.toString(cid));
        args.putString("mMsgBeans", msgBeansData);
        args.putString("SerializedForumItem", forumItemData);
        args.putBoolean("reply", true);
        args.putString("authAvatar", authAvatar);
        args.putBoolean("REACTION_ENABLE", this.reactionEnabled);
        args.putBoolean("isEdit", isEdit);
        // editTitle must not be null, since equals is called on it. Example: with the activity
        // title "Week 3", an editTitle of "Week 3" is sent as "", and "Re: Week 3" is sent
        // unchanged.
        args.putString("title", editTitle.equals(this.title) ? "" : editTitle);
        args.putString("content", content);
        args.putBoolean("editHtmlContentNull", editHtmlContentNull);
        args.putString("authName", authName);
        args.putInt("positionEdited", positionEdited);
        args.putParcelableArrayList("quoteArr", quotes);
        args.putString("originalTitle", originalTitle);

        // Any exception from storing the selected message is logged and swallowed; the fragment is
        // still shown without that argument.
        try {
            args.putSerializable("messageSelected", messageSelected);
        } catch (Exception e) {
            AppLog.debugTagged(MessageReplyActivity.class, e.getMessage());
        }

        this.messageFragment.setArguments(args);
        if (this.messageFragment != null) {
            // replace keeps a single reply fragment in flReplyMessage, unlike the detail
            // container, which stacks fragments.
            this.getSupportFragmentManager().beginTransaction().replace(R.id.flReplyMessage, this.messageFragment, "ReplyMessageFragment").commitAllowingStateLoss();
        } else {
            AppLog.debugTagged(DiscussionActivity.class, "pmFragment return null");
        }

    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void showReplyContainer() {
        if (replyContainer != null) {
            replyContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showLoadingProgress() {
        View loadingSpinner = findViewById(R.id.loadingProgress);
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    public void hideReplyContainer() {
        // replyContainer was looked up from the same id, so both calls hide the same view; the
        // spinner is hidden as well.
        findViewById(R.id.flReplyMessage).setVisibility(View.GONE);
        replyContainer.setVisibility(View.GONE);
        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debugTagged(getClass(), "requestCode[" + requestCode + "] resultCode[" + resultCode + "]");
        if (resultCode == Activity.RESULT_CANCELED) {
            AppLog.debug("activity canceled");
        }
        // Only the low 16 bits are compared, so a request code of 0x00010078 still matches 120
        // (0x78). The refresh runs for every result code, including RESULT_CANCELED.
        if (listFragment != null && (0xFFFF & requestCode) == 120) {
            // The refresh waits 2000 ms on the main looper. isReturning is set just before the
            // list reloads, so it is already true when onRefresh runs.
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    isReturning = true;
                    listFragment.onRefresh();
                }
            }, 2000);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        applyBottomInsets();
        titleView = findViewById(R.id.tvTitle);

        // Obtener el idioma del dispositivo
        Locale locale = Locale.getDefault();
        // getDisplayLanguage names the language in the default locale's own terms. Only the exact
        // string "English" selects English error text; any other result selects the Japanese text.
        String languageName = locale.getDisplayLanguage();

        TextUtil languageTexts = languageName.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN;
        errorDialog = ErrorDialogFragment.newInstance(languageTexts.getString(),DiscussionActivity.this);
        errorDialog.setDismissListener(this);

        // Both view models are scoped to this activity, so they survive configuration changes.
        // ContactInfoViewModel relies on this to return the credentials saved in onDestroy.
        stateViewModel = new ViewModelProvider(DiscussionActivity.this).get(ContactInfoViewModel.class);
        listViewModel = new ViewModelProvider(DiscussionActivity.this).get(ReactionViewModel.class);

        // The static map is either cleared or recreated, so this screen never sees entries left by
        // an earlier instance.
        if (viewStateCache != null) {
            viewStateCache.clear();
        } else {
            viewStateCache = new SparseIntArray();
        }

        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        authToken = intent.getStringExtra("authToken");
        // Missing int extras default to 0. For treeId and messageId, 0 turns off the matching
        // navigation path in the status observer.
        version = intent.getIntExtra("version", 0);
        forumId = intent.getIntExtra("fid", 0);
        title = intent.getStringExtra("title");
        courseId = intent.getIntExtra("courseId", 0);
        treeId = intent.getIntExtra("treeid", 0);
        msgType = intent.getStringExtra("msgtype");
        replyToId = intent.getIntExtra("replyto", 0);
        readOnly = intent.getBooleanExtra("readOnly", false);
        messageGuid = intent.getIntExtra("messageID", 0);
        messageId = intent.getIntExtra("mid", 0);
        directReturn = intent.getBooleanExtra("directReturn", false);
        urlLinkFlag = intent.getBooleanExtra("urlLinkFlag", false);
        openFromEmail = intent.getBooleanExtra("openFromEmail", false);
        openFromNotification = intent.getBooleanExtra("openFromNotification", false);
        msgBeans = intent.getStringExtra("mMsgBeans");
        roleType = intent.getIntExtra("roleType", 0);
        fromHomeFragment = intent.getBooleanExtra("intentFromHomeFragment", false);
        serializedForumItem = intent.getStringExtra("SerializedForumItem");
        isFeedback = intent.getBooleanExtra("isFeedback",false);


        String serializedSelectedItem = intent.getStringExtra("selectedItem");
        Gson gson = new Gson();
        // Gson returns null for a null string, so without a selectedItem extra this stays null,
        // and onThreadSelected's first branch is skipped.
        selectedMessage = gson.fromJson(serializedSelectedItem, MessageItem.class);

        String mPostMsgItemStringPostMsgItem = intent.getStringExtra("mPostMsgItem");
        gson = new Gson();
        postMsgItem = gson.fromJson(mPostMsgItemStringPostMsgItem, PostMsgItem.class);

        // This local shadows the serializedForumItem field. The field holds the LetterCodec
        // string, while this holds the JSON parsed into forumItem.
        String serializedForumItem = intent.getStringExtra("forumItem");
        gson = new Gson();
        forumItem = gson.fromJson(serializedForumItem, ForumItem.class);

        replyContainer = findViewById(R.id.flReplyMessage);
        bottomEndView = findViewById(R.id.viewBottomEnd);
        discussionLayout= findViewById(R.id.rlDiscussion);
        View loadingSpinner = findViewById(R.id.loadingProgress);
        // The spinner is hidden by the first reactionEnabled value.
        loadingSpinner.setVisibility(View.VISIBLE);

        if (openFromNotification) {
            View loadingSpinnerNotification = findViewById(R.id.loadingFrmNotification);
            loadingSpinnerNotification.setVisibility(View.VISIBLE);
        }
        // The status is requested before the observers are attached; LiveData hands the latest
        // value to an observer when it becomes active, so an early result is still delivered.
        listViewModel.fetchStatus(accountId, authToken, forumId, courseId);
        listViewModel.loading.observe(this, this::setLoading);
        // This runs for every value emitted, but the navigation below runs only for the first one.
        // Later deliveries, for example after onDismiss fetches the status, only update the flag.
        listViewModel.reactionEnabled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEnabled) {
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                reactionEnabled = isEnabled;
                if (statusHandled) {
                    return;
                }
                statusHandled = true;
                if (!openFromEmail) {
                    if (findViewById(R.id.frame_discussion) != null) {
                        // On recreation the fragment manager restores the existing fragments. This
                        // return leaves the whole callback, so the mMsgBeans, tree and message
                        // paths are skipped too.
                        if (savedInstanceState != null) {
                            return;
                        }
                        onThreadSelected(accountId, authToken, selectedMessage, postMsgItem, forumItem, roleType, isFeedback);
                    }
                }
                // onThreadSelected above has already run with isReplying false. Once isReplying is
                // set here, the tree and message calls below find their selected-item branch
                // disabled and a null postItem, so they add nothing. If decoding fails, items is
                // null and no reply fragment is added.
                if (StringUtil.isNotEmpty(msgBeans)) {
                    isReplying = true;
                    PostMsgItem items = null;
                    try {
                        items = (PostMsgItem) LetterCodec.deserialize(msgBeans);
                    } catch (IOException e) {
                        AppLog.error(e.getLocalizedMessage());
                    }

                    openMessageDetailWithItems(accountId, authToken, null, items);
                }
                if (treeId != 0) {
                    // Builds a minimal item with the title as its content, so the detail fragment
                    // gets forum, tree and GUID without a full message.
                    MessageItem item = new MessageItem();
                    item.setForumId(forumId);
                    item.setTreeId(treeId);
                    item.setHtmlContent(title);
                    item.setMessageGuid(messageGuid);

                    openMessageDetailWithItems(accountId, authToken, item, null);
                } else if (messageId != 0) {
                    // Same as the tree path but with no tree id set; the message itself is
                    // identified by the mid argument that openMessageDetailWithItems adds.
                    MessageItem item = new MessageItem();
                    item.setForumId(forumId);
                    item.setHtmlContent(title);
                    item.setMessageGuid(messageGuid);

                    openMessageDetailWithItems(accountId, authToken, item, null);
                }
            }
        });
        // Each options event triggers refreshDetailFragment, which is how an edit sent through
        // fetchItem can reach the detail list.
        listViewModel.optionsData.observe(this, this::refreshDetailFragment);
        listViewModel.errorLiveData.observe(this, this::showErrorIfNeeded);

        setToolbarTitle(title, true);
        // The help button ignores onInitialized and on tap opens the support manual in an external
        // viewer through ACTION_VIEW.
        setMoreButton(getDrawable(R.drawable.ic_help_white), new ClickAction() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onRefresh() {
                Uri uri = Uri.parse("https://help.example/support/system_manuals/2650/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // Insets are recomputed on every dispatch, for example when the keyboard opens or closes,
        // so the padding follows its visibility.
        ViewCompat.setOnApplyWindowInsetsListener(discussionLayout, (v, insets) -> applyWindowInsets(v, insets));

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the credentials are in the activity-scoped view model
        // before teardown; onRestoreInstanceState reads them back.
        stateViewModel.setTexts(accountId, authToken, msgType);
        super.onDestroy();
        ForumThreadLoader.clearCache();
        if (viewStateCache != null) {
            viewStateCache.clear();
        }
    }

    @Override
    public void onDismiss() {
        // A new status fetch after the dialog closes; the reactionEnabled observer then only
        // updates the flag, as the navigation has already run.
        listViewModel.fetchStatus(accountId, authToken, forumId, courseId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than sort, such as the toolbar home item, closes the screen. Callers from
        // the home fragment get RESULT_OK with reload=true so they can refresh.
        if (id != R.id.sort) {
            if (fromHomeFragment) {
                Intent intent = new Intent();
                intent.putExtra("reload", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                onBackPressed();
            }
        } else {
            if (listFragment != null) {
                listFragment.onThreadsRefreshed(sortAscending);
            }
            // Example: starting ascending, the first tap sends true, stores false and shows the up
            // icon; the next tap sends false, stores true and shows the down icon.
            if (sortAscending) {
                sortAscending = false;
                item.setIcon(R.drawable.up);
                return true;
            }

            sortAscending = true;
            item.setIcon(R.drawable.down);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks the restart so the next reply-dialog close does not re-show the reply container.
        wasRestarted = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLog.infoTagged(DiscussionActivity.class,"onRestoreInstanceState start");
        // These observers put values back through the setters, replacing the credentials and
        // message type read from the intent in onCreate with the ones saved in onDestroy.
        stateViewModel.getFirstText().observe(this, value -> setAccountId(value));
        stateViewModel.getSecondText().observe(this, value -> setAuthToken(value));
        stateViewModel.getThirdText().observe(this, value -> setMsgType(value));
        AppLog.infoTagged(DiscussionActivity.class,"onRestoreInstanceState end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        CampusUtils.onActivityResume(this);
    }
}
