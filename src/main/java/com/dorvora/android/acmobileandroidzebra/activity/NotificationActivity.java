/*
 * Shows one discussion thread opened from a notification: onCreate turns the fid, mid, treeid,
 * courseId and title extras into a root MessageItem, then, on first creation only, adds a
 * DiscussionDetailFragment to frame_discussion. showReplyPanel puts a PostMessageFragment into
 * flReplyMessage. When that fragment hands over a finished message, the ReactionViewModel fetches
 * it. The optionsData observer set up in onCreate then asks the detail fragment to refresh through
 * refreshThread. The loadingProgress indicator is shown by showLoading and hidden by the load
 * callbacks. The static positionCache is emptied both when the activity is created and when it is
 * destroyed.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;

import androidx.collection.LruCache;
import androidx.lifecycle.ViewModelProvider;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionDetailFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.model.quocte.QuoteMessageRichtext;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;

import app.course.ReactionViewModel;
import message.MessageEditEvent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the thread of a discussion notification (extras fid, mid, treeid, courseId) with its reply
 * panel, without the forum's thread list.
 */
public class NotificationActivity extends AbstractMessageReply {
    /**
     * Unread count per thread, kept while the thread is shown.
     */
    public static SparseIntArray positionCache = new SparseIntArray();
    /**
     * Memory cache for author avatars. The adapter's hostCache hands it to PhotoLoadTask when its
     * context is this activity.
     */
    public LruCache<String, Bitmap> photoCache = BitmapCache.createMemoryCache();
    /**
     * Set once a read flag of the thread has changed.
     */
    public boolean isLoaded = false;
    /**
     * Built only from the intent extras in onCreate, so a missing int extra leaves the matching id
     * at 0.
     */
    private MessageItem rootMessage;
    /**
     * Assigned in onCreate. The reply panel's onMessageReady calls it, so showReplyPanel has to
     * come after onCreate.
     */
    private ReactionViewModel viewModel;
    /**
     * The flReplyMessage frame that holds the reply fragment. The panel callbacks show it when a
     * dialog closes and hide it on cancel or after a save.
     */
    private View replyContainer;

    public MessageItem getRootMessage() {
        return rootMessage;
    }

    public void showLoading() {
        findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
    }

    public void onParticipantsLoaded() {
        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
    }

    /**
     * Also hides the loadingFrmNotification cover that onCreate makes visible, so the thread only
     * appears once its detail has loaded.
     */
    public void onDetailLoaded() {
        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
        findViewById(R.id.loadingFrmNotification).setVisibility(View.GONE);
    }

    /**
     * Opens the reply panel under the thread. isEdit with a position edits that message instead.
     */
    public void showReplyPanel(String replyAccountId, String replyAuthToken, int mid, int fid, int cid, String msgBeansData, ArrayList<String> messageSelected, String forumItemData, String authAvatar, String authName, boolean isEdit, String editTitle, String content, int positionEdited) {
        // messageFragment is inherited from AbstractMessageReply. Each call builds a new fragment
        // whose listener closes over this activity's views and view model.
        messageFragment = new PostMessageFragment(new PostMessageFragment.PostMessageListener() {
            @Override
            public void onMessageReady(MessageEditEvent event) {
                showLoading();
                // The reply fragment's event goes to fetchItem. The result comes back through
                // optionsData, whose observer calls refreshThread(false, true, -1) to add the
                // reply to the thread.
                viewModel.fetchItem(event);
            }

            @Override
            public void onDraftStored() {
                showLoading();
            }

            @Override
            public void onDialogClosed() {
                replyContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            }

            @Override
            public void onCancelRequested() {
                replyContainer.setVisibility(View.GONE);
            }

            @Override
            public void onSaveFinished(boolean blankSubject) {
                replyContainer.setVisibility(View.GONE);
                // A blank subject is passed on as addTopMessage, with addReply false and guid -1,
                // so the detail fragment decides how to redraw after a save.
                refreshThread(blankSubject, false, -1);
            }
        });

        // The ids are passed as strings. "reply" is always true, the quote list always starts
        // empty, and "originalTitle" gets the same value as "title".
        Bundle args = new Bundle();
        args.putString("accountId", replyAccountId);
        args.putString("authToken", replyAuthToken);
        args.putString("mMid", Integer.toString(mid));
        args.putString("mFid", Integer.toString(fid));
        args.putString("mCid", Integer.toString(cid));
        args.putString("mMsgBeans", msgBeansData);
        args.putString("SerializedForumItem", forumItemData);
        args.putBoolean("reply", true);
        args.putString("authAvatar", authAvatar);
        args.putBoolean("isEdit", isEdit);
        args.putString("title", editTitle);
        args.putString("content", content);
        args.putString("authName", authName);
        args.putInt("positionEdited", positionEdited);
        args.putParcelableArrayList("quoteArr", new ArrayList<QuoteMessageRichtext>());
        args.putString("originalTitle", editTitle);
        args.putSerializable("messageSelected", messageSelected);
        messageFragment.setArguments(args);
        // replace swaps out any panel from an earlier call. commitAllowingStateLoss lets the
        // commit run even after the state was saved, at the cost of losing it if the activity is
        // restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.flReplyMessage, messageFragment, "ReplyMessageFragment").commitAllowingStateLoss();
    }

    /**
     * Does nothing when frame_discussion holds no DiscussionDetailFragment, so a refresh that
     * arrives before the fragment exists is dropped.
     */
    private void refreshThread(boolean addTopMessage, boolean addReply, int guid) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_discussion);
        if (fragment instanceof DiscussionDetailFragment) {
            ((DiscussionDetailFragment) fragment).refreshAfterReply(addTopMessage, addReply, guid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);
        applyBottomInsets();
        // positionCache is static and shared by every instance, so it is emptied here to keep
        // counts from an earlier thread out of this one.
        positionCache.clear();

        Intent intent = getIntent();
        String accountId = intent.getStringExtra("accountId");
        String authToken = intent.getStringExtra("authToken");
        int forumId = intent.getIntExtra("fid", 0);
        int courseId = intent.getIntExtra("courseId", 0);
        int treeId = intent.getIntExtra("treeid", 0);
        int messageId = intent.getIntExtra("mid", 0);
        String title = intent.getStringExtra("title");
        setToolbarTitle(title, false);

        rootMessage = new MessageItem();
        rootMessage.setForumId(forumId);
        rootMessage.setTreeId(treeId);
        rootMessage.setMessageId(messageId);
        rootMessage.setTitle(title);

        replyContainer = findViewById(R.id.flReplyMessage);
        findViewById(R.id.loadingFrmNotification).setVisibility(View.VISIBLE);
        viewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        // The observer is tied to this activity's lifecycle and is registered again after every
        // recreation, before the early return below.
        viewModel.optionsData.observe(this, event -> refreshThread(false, true, -1));

        // After a recreation the fragment manager restores the detail fragment itself, so adding
        // it again would stack a second copy in frame_discussion.
        if (savedInstanceState != null) {
            return;
        }
        DiscussionDetailFragment detailFragment = new DiscussionDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountId", accountId);
        bundle.putString("authToken", authToken);
        bundle.putInt("fid", forumId);
        bundle.putInt("treeId", treeId);
        bundle.putInt("mid", messageId);
        bundle.putInt("courseId", courseId);
        // messageThreadId is given the same value as treeId.
        bundle.putInt("messageThreadId", treeId);
        bundle.putBoolean("urlLinkFlag", true);
        // If serialization throws, the error is logged and the bundle simply has no
        // SerializedForumItem. The fragment is still added.
        try {
            ForumItem forum = ForumItem.createDefault();
            forum.setTitle(title);
            forum.setForumId(forumId);
            bundle.putString("SerializedForumItem", LetterCodec.serialize(forum));
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        detailFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_discussion, detailFragment, "DiscussionDetailFragment").commitAllowingStateLoss();
        AppLog.debugTagged(NotificationActivity.class, "fid=" + forumId + " mid=" + messageId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emptied again here so the static map does not outlive the thread it was filled for.
        positionCache.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CampusUtils.onActivityResume(this);
    }
}
