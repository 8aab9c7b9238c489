/*
 * Shows a list of message drafts that merges server and device copies, and lets the user open,
 * select and delete them. onCreate reads the account and thread identifiers from the arguments or
 * from saved state. onCreateView builds the list and its controls. Each resume or swipe refresh,
 * when online, first runs CampusUtils.startMessagePost and then reloads through the inner
 * DraftActionHandler. DraftActionHandler holds the view mode (normal or edit) and the delete
 * counters, while the fragment owns the views and the selectedItems array it shares with
 * DraftListAdapter. Tapping a draft opens the post or reply screen, or toggles its selection in
 * edit mode; the delete button leads through a confirmation dialog to deleteSelectedDrafts.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.MessageReplyActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.PostMessageActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DraftListAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.receiver.PostMessageReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.course.api.PostDraftLoader;
import app.course.api.PostListCallback;
import app.auth.AccountStore;
import app.auth.MessageService;
import app.dialog.DismissListener;
import app.net.DialogPrefs;
import app.async.AccountLoginTask;
import app.async.JsonRpcTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the adapter's draft callbacks, the alert dialog result callbacks and the error
 * dialog's DismissListener, so user actions arrive here and are passed on to actionHandler.
 */
public class DraftListFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener
        , DraftListAdapter.DraftActionListener, AlertDialogFragment.OnDialogResultListener, DismissListener {
    /**
     * Bundle keys for arguments and saved state, while fid, treeId and replyto use literal
     * strings. The factories, onCreate and onSaveInstanceState must all use the same keys.
     */
    private static final String ARG_PARAM_1 = "accountId";
    private static final String ARG_PARAM_2 = "authToken";
    private static final String ARG_PARAM_3 = "accountUUID";
    private static final String ARG_PARAM_5 = "courseId";
    /**
     * Shared mutable defaults. newInstance and newInstanceWithListener put defaultFid as fid, and
     * newInstance also puts defaultCourseId as the course. openReplyScreen treats a course id
     * equal to defaultCourseId as unknown and fetches it.
     */
    public static int defaultCourseId = 0;
    public static int defaultFid = 0;

    /**
     * Set through setListener; applyPosts calls it only when it is non-null, to report whether the
     * list is collapsible and that it was refreshed.
     */
    private FileManagerFragment.ToolbarListener listener;

    private String accountId;
    private String authToken;
    private String accountUUID;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Read from the FROM_ALL_DOWNLOAD_KEY argument. When true, the fragment shows the four-button
     * option bar and a title with the draft count, and loadDrafts does not show the loading
     * overlay.
     */
    private boolean courseMode = false;
    private Integer fid;
    private Integer courseId;
    private Integer treeId;
    private Integer replyTo;

    private TextView verifyNetworkText, titleText;
    private LinearLayout optionLayout;
    private AppCompatButton downloadButton,
            materialsButton,
            draftCourseButton,
            memoCourseButton;

    private DraftListAdapter adapter;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView editModeText;
    private CheckBox checkAllBox;
    private ImageView fab;
    private LinearLayout noDraftLayout;
    private TextView noDraftText;

    /**
     * Adapter positions of the drafts chosen in edit mode, each with value true. The same instance
     * is handed to DraftListAdapter, so changes show after notifyDataSetChanged. Keys are list
     * positions, not draft ids.
     */
    final private SparseBooleanArray selectedItems;
    private DraftActionHandler actionHandler;
    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it null.
     */
    private FileManagerFragment.PageListener navigationListener;


    /**
     * Inner, non-static class, so besides its own fields it reads the fragment's fields and views
     * directly (accountId, courseId, courseMode, loadingLayout). Its fid, treeId and replyTo
     * shadow the fragment's fields, so loadDrafts requests with the copies captured in onCreate.
     */
    class DraftActionHandler {

        private DraftListAdapter.DraftViewType viewType = DraftListAdapter.DraftViewType.normal;
        /**
         * Tally the reports from DeleteCallback during one delete batch. deleteSelectedDrafts
         * resets them before it starts, and onDeleteFinished resets them after the toast.
         */
        private int failCount = 0;
        private int successCount = 0;
        private DraftListFragment fragment;
        private int fid;
        private int treeId;
        private int replyTo;
        /**
         * Holds one entry per remote delete request started in the current batch. Its size is the
         * total that the counters are checked against.
         */
        private ArrayList<DeleteCallback> pendingCallbacks;

        private DraftActionHandler(DraftListFragment fragment, int fid, int treeId, int replyto) {
            this.fragment = fragment;
            this.fid = fid;
            this.treeId = treeId;
            this.replyTo = replyto;
            this.pendingCallbacks = new ArrayList<>();
        }

        public void onViewReady() {
        }

        public void onPaused() {
        }

        /**
         * Asks PostDraftLoader for drafts using the handler's fid, treeId and replyTo plus the
         * fragment's courseId. Each of the three callbacks ends in applyPosts, which refills the
         * adapter and hides the loading indicators and the swipe spinner.
         */
        private void loadDrafts() {
            final Activity activity = fragment.getActivity();
            // In course mode the loading overlay stays hidden.
            if (!courseMode) {
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
            PostDraftLoader loader = new PostDraftLoader();
            loader.requestDraftPosts(accountId, authToken, fid, treeId, replyTo, courseId, getContext(), new PostListCallback() {
                @Override
                public void onPostsLoaded(ArrayList<PostMsgItem> localPosts, ArrayList<PostMsgItem> serverPosts) {
                    // The result can arrive after the activity has finished; returning then keeps
                    // the code from touching views of a screen that is gone.
                    if (CampusUtils.isActivityFinished(activity)) return;
                    // Merges all server drafts first, then each local draft whose draftId matches
                    // none of them. Example: server A, B and local B, C give A, B, C; the local B
                    // is dropped in favour of the server copy.
                    ArrayList<PostMsgItem> nPostItems = new ArrayList<PostMsgItem>();
                    nPostItems.addAll(serverPosts);
                    // Shallow copy of the server drafts, taken before local ones are appended. The
                    // inner loop compares only against server drafts, and iterating nPostItems
                    // while adding to it would throw ConcurrentModificationException.
                    ArrayList<PostMsgItem> serverPosts2 = (ArrayList<PostMsgItem>) nPostItems.clone();

                    // Reset after each local draft so that one match does not hide the local
                    // drafts that follow.
                    boolean containsItem = false;
                    for (PostMsgItem nItem : localPosts) {
                        for (PostMsgItem oItem : serverPosts2) {
                            if (oItem.getDraftId().equals(nItem.getDraftId())) {
                                containsItem = true;
                                break;
                            }
                        }
                        if (!containsItem)
                            nPostItems.add(nItem);
                        containsItem = false;
                    }
                    applyPosts(nPostItems, false);

                }

                @Override
                public void onPostsFailed(ArrayList<PostMsgItem> localPosts, Exception ex) {
                    if (CampusUtils.isActivityFinished(activity)) return;
                    applyPosts(localPosts, true);
                }

                @Override
                public void onPostsHttpError(ArrayList<PostMsgItem> localPosts, Integer responseCode, Exception ex) {
                    AccountLoginTask.showSessionExpired(fragment.getActivity(), responseCode);
                    applyPosts(localPosts, true);
                }

                /**
                 * 下書きをセットすると同時にLayoutを変える
                 *
                 * @param posts posts
                 * @param isNetworkFailed ネットワークエラーがあったかどうか
                 */
                private void applyPosts(ArrayList<PostMsgItem> posts, boolean isNetworkFailed) {
                    // A null list leaves the adapter's previous content in place; the empty-state,
                    // listener, sort and hide steps below still run.
                    if (posts != null) {
                        if (navigationListener != null) {
                            // The tab state depends on the count: more than one draft sends
                            // (false, false, 3); zero or one sends (true, true, 3).
                            if (posts.size() > 1) {
                                navigationListener.setTabState(false, false, 3);
                            } else {
                                navigationListener.setTabState(true, true, 3);
                            }
                        }
                        adapter.clear();
                        for (PostMsgItem item: posts) {
                            // Stamps each draft with this fragment's account id and auth token;
                            // openEditScreen and openReplyScreen later read them back from the
                            // item.
                            item.setAccountId(accountId);
                            item.setAuthToken(authToken);
                            adapter.add(item);
                        }
                        // The course-mode title carries the count: 4 drafts give
                        // "<draft_messages>: 4" and an empty list gives ": 0". Otherwise the plain
                        // label is shown. Each write runs only when CampusUtils.isAttached accepts
                        // the context.
                        if (courseMode) {
                            if (posts.size() > 0) {
                                if (CampusUtils.isAttached(getContext()))
                                    titleText.setText(getContext().getString(R.string.draft_messages) + ": " + posts.size());
                            } else {
                                if (CampusUtils.isAttached(getContext()))
                                    titleText.setText(getContext().getString(R.string.draft_messages) + ": " + 0);

                            }
                        } else {
                            if (CampusUtils.isAttached(getContext())) {
                                titleText.setText(getContext().getString(R.string.draft_messages));
                            }
                        }
                    }

                    // Decided from the adapter count after the refill, so a null posts list that
                    // leaves old items keeps the empty notice hidden.
                    if (adapter.getCount() == 0) {
                        noDraftLayout.setVisibility(View.VISIBLE);
                        if (isNetworkFailed) {
                            noDraftText.setText(R.string.network_failed);
                        } else {
                            noDraftText.setText(R.string.none_draft);
                        }
                    } else {
                        noDraftLayout.setVisibility(View.GONE);
                    }

                    if (listener != null) {
                        // Collapsible only with more than three drafts: 4 gives true, 3 gives
                        // false.
                        listener.setCollapsible(adapter.getCount() > 3);
                        listener.onListRefreshed();
                    }

                    // Drafts without a date go first; the rest are sorted by date descending,
                    // because rhs is compared to lhs. Example: for a null date and dates d1
                    // earlier than d2, the order becomes null, d2, d1.
                    adapter.sort(new Comparator<PostMsgItem>() {
                        @Override
                        public int compare(PostMsgItem lhs, PostMsgItem rhs) {
                            if (lhs.getDate() == null && rhs.getDate() == null) return 0;
                            if (lhs.getDate() == null && rhs.getDate() != null) return -1;
                            if (lhs.getDate() != null && rhs.getDate() == null) return 1;
                            return rhs.getDate().compareTo(lhs.getDate());
                        }
                    });
                    // Runs on success and failure alike, so the loading UI is hidden and swipe
                    // refresh is re-enabled after every load.
                    loadingLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    fragment.hideRefreshing();
                }
            });

        }

        /**
         * Resets the handler and the adapter to normal view before loading. onRefresh calls it
         * through the PostMessageReceiver callbacks when online, and directly when offline.
         */
        private void refreshDrafts() {
            viewType = DraftListAdapter.DraftViewType.normal;
            fragment.adapter.setViewType(viewType);
            loadDrafts();
        }

        /**
         * The onResume counterpart of refreshDrafts, with the same reset-then-load steps.
         */
        private void reloadDraftsOnResume() {
            viewType = DraftListAdapter.DraftViewType.normal;
            fragment.adapter.setViewType(viewType);
            loadDrafts();
        }

        /**
         * Switches the adapter to selection rows, shows the delete button (fab) and the check-all
         * box unchecked, turns the edit label into the cancel label and hides the title.
         */
        private void enterEditMode() {
            fragment.adapter.setViewType(DraftListAdapter.DraftViewType.edit);
            fragment.fab.setVisibility(View.VISIBLE);
            viewType = DraftListAdapter.DraftViewType.edit;
            fragment.checkAllBox.setVisibility(View.VISIBLE);
            fragment.checkAllBox.setChecked(false);
            editModeText.setText(getContext().getResources().getString(R.string.cancel_button));
            fragment.titleText.setVisibility(View.INVISIBLE);
        }

        /**
         * Undoes enterEditMode. selectedItems is left as it is; it is cleared when edit mode is
         * next entered.
         */
        private void exitEditMode() {
            fragment.adapter.setViewType(DraftListAdapter.DraftViewType.normal);
            fragment.fab.setVisibility(View.GONE);
            viewType = DraftListAdapter.DraftViewType.normal;
            fragment.checkAllBox.setVisibility(View.GONE);
            fragment.editModeText.setVisibility(View.VISIBLE);
            editModeText.setText(getContext().getResources().getString(R.string.edit_button));
            fragment.titleText.setVisibility(View.VISIBLE);
        }

        /**
         * Runs once per batch: from deleteSelectedDrafts when nothing is pending, or from the
         * DeleteCallback whose report completes the count.
         */
        private void onDeleteFinished() {
            final Activity activity = fragment.getActivity();
            if (CampusUtils.isActivityFinished(activity)) return;
            // Posting to the main looper makes the toast, view changes and reload run on the UI
            // thread, whatever thread the callback reports on.
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A single failure is enough to show the failure toast. After either toast the
                    // counters reset, edit mode ends and the list reloads from the loader.
                    if (failCount > 0) {
                        CampusUtils.showToast(activity.getApplicationContext(), getString(R.string.failed_delete_message));
                    } else {
                        CampusUtils.showToast(activity.getApplicationContext(), getString(R.string.delete_draft));
                    }
                    failCount = 0;
                    successCount = 0;
                    exitEditMode();
                    loadDrafts();
                }
            });
        }

        /**
         * チェックボックスをクリックされた時に、つまりeditモード中、
         * このアイテムまたは複数のアイテムが選択された状態で削除される時に呼び出す
         */
        private void deleteSelectedDrafts() {
            // Needs an attached activity; without one nothing is deleted and edit mode stays on.
            Context context = fragment.getActivity();
            if (context == null) return;
            pendingCallbacks.clear();
            failCount = 0;
            successCount = 0;
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Walks the selected positions in key order; a position that yields a null item is
            // skipped.
            for (int i = 0; i < fragment.selectedItems.size(); i++) {
                int position = fragment.selectedItems.keyAt(i);
                PostMsgItem draft = fragment.adapter.getItem(position);
                if (draft == null) continue;
                // Anonymous drafts are removed at once by sid, first their attachments when there
                // are any and then the message row. They add no callback and do not change the
                // counters.
                if (draft.isAnonymous()) {
                    if (draft.getAttachments().size() > 0) {
                        AttachmentDao.deleteAttachments(context.getApplicationContext(), draft.getSid());
                    }
                    MessageDbUtil.deleteMessage(context.getApplicationContext(), draft.getSid());
                } else {
                    DeleteCallback callback = null;
                    // Every remote deletion gets its own callback, so the batch finishes only
                    // after all of them have reported.
                    callback = new DeleteCallback(this);
                    pendingCallbacks.add(callback);
                    // If starting the request throws, its callback is withdrawn so the batch total
                    // matches the reports still expected. Example: with three remote drafts where
                    // one throws, pending is 2 and the batch ends after 2 reports.
                    try {
                        MessageService.loadDraftMessage(getContext(), draft, callback);
                    } catch (Exception ex) {
                        AppLog.errorTaggedThrowable(DraftListFragment.class, ex.getMessage(), ex);
                        if (callback != null) {
                            pendingCallbacks.remove(callback);
                        }
                    }
                }
            }
            // No callback is pending, either because every draft was local or because every remote
            // request failed to start. Finish now.
            if (pendingCallbacks.size() == 0) {
                onDeleteFinished();
            }


        }

        /**
         * Opens PostMessageActivity for a draft that is not a reply. fid must parse as an int; a
         * bad value throws NumberFormatException, which is caught and logged, and no screen opens.
         */
        private void openEditScreen(PostMsgItem messageItem) {
            try {
                int fid = Integer.parseInt(messageItem.getFid());
                ForumItem forumItem = ForumItem.createDefault();
                Intent intent = new Intent(getContext(), PostMessageActivity.class);
                intent.putExtra("accountId", messageItem.getAccountId());
                intent.putExtra("authToken", messageItem.getAuthToken());
                // The draft travels serialized by LetterCodec, and mMid carries the author name.
                intent.putExtra("mMsgBeans", LetterCodec.serialize(messageItem));
                intent.putExtra("mMid", messageItem.getAuthorName());
                intent.putExtra("fid", fid);
                // reserveDate is passed as reservedDate only when reserveStatus parses to a value
                // above zero. A non-numeric reserveStatus aborts through the outer catch.
                if (messageItem.getReserveStatus() != null && Integer.parseInt(messageItem.getReserveStatus()) > 0) {
                    intent.putExtra("reservedDate", messageItem.getReserveDate());
                }
                // If serializing the default ForumItem fails, the error is only logged and the
                // intent goes on without SerializedForumItem.
                try {
                    intent.putExtra("SerializedForumItem", LetterCodec.serialize(forumItem));
                } catch (IOException e) {
                    AppLog.error(e.getLocalizedMessage());
                }
                // With a numeric cid the screen starts at once with it as courseId. Otherwise
                // CourseFetchCallback looks up the course for this fid and starts the screen from
                // its onResult.
                if (StringUtil.isNumeric(messageItem.getCid())) {
                    intent.putExtra("courseId", Integer.valueOf(messageItem.getCid()));
                    startActivityForResult(intent, 0);
                } else {
                    new JsonLoadTask(new CourseFetchCallback(intent))
                            .execute(new String[]{DiscussionDetailFragment.buildUrl(
                                    messageItem.getAccountId(),
                                    messageItem.getAuthToken(),
                                    fid)});
                }
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        }

        /**
         * One instance per remote request. Each success or error increments its counter, and the
         * report that brings failCount + successCount up to pendingCallbacks.size() calls
         * onDeleteFinished. Example: with 3 pending, two successes and one failure make the third
         * report finish the batch with the failure toast.
         */
        class DeleteCallback implements JsonRpcTask.JsonRpcListener {
            private DraftActionHandler handler;

            private DeleteCallback(DraftActionHandler handler) {
                this.handler = handler;
            }

            /**
             * The request, start and progress stages need no action; only the final result or
             * error counts.
             */
            @Override
            public void onRequest() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(JSONObject result) {
                successCount += 1;
                if ((failCount + successCount) >= handler.pendingCallbacks.size()) {
                    handler.onDeleteFinished();
                }
            }

            @Override
            public void onError(java.lang.Exception e, java.lang.Integer httpStatus) {
                failCount += 1;
                if ((failCount + successCount) >= handler.pendingCallbacks.size()) {
                    handler.onDeleteFinished();
                }
            }
        }

        /**
         * Opens MessageReplyActivity for a reply draft. fid and replyTo must parse as ints, or the
         * outer catch logs and nothing opens. An empty treeid becomes 0, and a non-numeric cid
         * falls back to defaultCourseId.
         */
        private void openReplyScreen (PostMsgItem messageItem){
            try{
                ForumItem forumItem = ForumItem.createDefault();
                int fid = Integer.parseInt(messageItem.getFid());
                int replyTo = Integer.parseInt(messageItem.getReplyTo());
                int treeId = 0;
                if (!StringUtil.isEmpty(messageItem.getTreeid())) {
                    treeId =  Integer.parseInt(messageItem.getTreeid());
                }
                int courseId = defaultCourseId;
                if (StringUtil.isNumeric(messageItem.getCid())) {
                    courseId = Integer.parseInt(messageItem.getCid());
                }
                // An fid of zero or below opens nothing.
                if (fid > 0){
                    Intent intent = new Intent(getContext(), MessageReplyActivity.class);
                    intent.putExtra("accountId", messageItem.getAccountId());
                    intent.putExtra("authToken", messageItem.getAuthToken());
                    intent.putExtra("version", 1);
                    intent.putExtra("fid", fid);
                    intent.putExtra("title", "");
                    intent.putExtra("treeid", treeId);
                    intent.putExtra("courseId", courseId);
                    intent.putExtra("mMsgBeans", LetterCodec.serialize(messageItem));
                    // As in openEditScreen, reservedDate is added only when reserveStatus parses
                    // above zero.
                    if (messageItem.getReserveStatus() != null && Integer.parseInt(messageItem.getReserveStatus()) > 0) {
                        intent.putExtra("reservedDate", messageItem.getReserveDate());
                    }
                    intent.putExtra("replyto", replyTo);
                    try {
                        intent.putExtra("SerializedForumItem", LetterCodec.serialize(forumItem));
                    }
                    catch (IOException e) {
                        AppLog.error( e.getLocalizedMessage());
                    }
                    // A course id other than defaultCourseId starts the screen directly with
                    // startActivity; an equal one triggers the course lookup, which starts it with
                    // startActivityForResult. Example: with defaultCourseId 0, cid "12" opens at
                    // once, while "abc" or "0" both fetch.
                    if (courseId != defaultCourseId) {
                        intent.putExtra("courseId", courseId);
                        startActivity(intent);
                    } else {

                            JsonLoadTask loader = new JsonLoadTask(new CourseFetchCallback(intent));
                            loader.execute(new String[]{DiscussionDetailFragment.buildUrl(messageItem.getAccountId(),
                                    messageItem.getAuthToken(), fid)});

                    }
                }
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }

        }

        private void handleItemLongClick(int position, PostMsgItem draft) {
            // enterEditMode sets viewType before onItemClick runs, so the long-pressed item is
            // selected instead of opened. Like onEditClick, earlier selections are cleared
            // first.
            if (viewType == DraftListAdapter.DraftViewType.normal) {
                selectedItems.clear();
                enterEditMode();
                onItemClick(position, draft);
            } else {
                exitEditMode();
                fragment.adapter.notifyDataSetChanged();
            }
        }

        /**
         * With at least one selection it asks for confirmation with the count; with none it shows
         * the no-target dialog instead.
         */
        private void confirmDelete() {
            if (fragment.selectedItems.size() > 0) {
                fragment.confirmDeleteDraft();
            } else {
                fragment.showNoDeleteTargetDialog();
            }
        }

        /**
         * In normal mode an empty or "0" replyTo opens the edit screen, and anything else opens
         * the reply screen. In edit mode the tap toggles the position in selectedItems; tapping
         * position 2 twice adds key 2 and then removes it.
         */
        private void onItemClick(int position, PostMsgItem draft) {
            if (viewType == DraftListAdapter.DraftViewType.normal) {
                if (draft != null) {
                    String replyTo = draft.getReplyTo();
                    if (replyTo.isEmpty() || replyTo.equals("") || replyTo.equals("0")) {
                        openEditScreen(draft);
                    } else {
                        openReplyScreen(draft);
                    }
                }
            } else {
                // A negative indexOfKey means the position is not selected yet.
                if (fragment.selectedItems.indexOfKey(position) < 0) {
                    selectedItems.append(position, true);
                } else {
                    selectedItems.delete(position);
                }
                fragment.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Toggles between normal and edit mode. With an empty list it shows the none_draft toast
         * and stays in normal mode.
         */
        private void onEditClick () {
            if(fragment.adapter.getCount() == 0){
                if (CampusUtils.isAttached(getContext())){
                    CampusUtils.showToast(fragment.getActivity().getApplicationContext(), getContext().getString(R.string.none_draft));
                }
                return;
            }
            if(viewType == DraftListAdapter.DraftViewType.normal) {
                selectedItems.clear();
                enterEditMode();
            } else {
                exitEditMode();
            }
            fragment.adapter.notifyDataSetChanged();
        }
        /**
         * Keeps the prepared intent until the course lookup returns, then fills in courseId and
         * starts the screen.
         */
        class CourseFetchCallback implements JsonLoadTask.JsonLoadListener {
            Intent intent;
            CourseFetchCallback(Intent intent) {
                this.intent = intent;
            }
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onWorkStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(Map<String, Object> json) {
                // A course id response clears NavigationActivity.urlLinkLaunched before the screen
                // opens.
                NavigationActivity.urlLinkLaunched = false;
                // Reads cid from the JSONObject stored under "json"; a missing cid gives 0 and the
                // screen still opens with 0.
                int cid = ((JSONObject) json.get("json")).optInt("cid", 0);
                intent.putExtra("courseId", cid);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onTimeout() {
                // Shows the shared error dialog unless DialogPrefs reports one already showing.
                // Dismissing it reaches onDismiss, which refreshes the list.
                if (errorDialog != null) {
                    if (!DialogPrefs.isShowingDialog(requireContext())) {
                        errorDialog.show(getChildFragmentManager(), "");
                    }
                }
            }

            @Override
            public void onError(Exception ex, Integer responseCode) {
                // An error only logs an analytics event with the response code; no screen is
                // opened.
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionDetail, FAUtil.EventAction.GET,
                        "Get Courseid API response code error: " + responseCode);
            }
        }
    }

    /**
     * Both constructors create selectedItems, which is final and must exist before onCreateView
     * hands it to the adapter.
     */
    public DraftListFragment() {
        selectedItems = new SparseBooleanArray();
    }

    public DraftListFragment(FileManagerFragment.PageListener listener) {
        selectedItems = new SparseBooleanArray();
        navigationListener = listener;
    }

    /**
     * Tab handlers for the course-mode option bar: 1 download, 2 materials, 3 drafts, 4 memos,
     * each forwarded to navigationListener.
     */
    private void onDownloadClick(View view) {
        navigationListener.onTabSelected(1);
    }
    private void onMaterialsClick(View view) {
        navigationListener.onTabSelected(2);
    }
    private void onDraftCourseClick(View view) {
        navigationListener.onTabSelected(3);
    }
    private void onMemoCourseClick(View view) {
        navigationListener.onTabSelected(4);
    }

    /**
     * Builds a list scoped to one thread. FROM_ALL_DOWNLOAD_KEY is not put, so Bundle.getBoolean
     * gives false and courseMode is off.
     */
    public static DraftListFragment newReplyInstance(int fid, int treeId, int replyTo, String accountId, String authToken, String accountUUID, int courseId) {
        // The keys "fid", "treeId" and "replyto" must match the ones read in onCreate and saved in onSaveInstanceState.
        DraftListFragment fragment = new DraftListFragment(null);
        Bundle args = new Bundle();
        args.putInt("fid", fid);
        args.putInt(ARG_PARAM_5, courseId);
        args.putInt("treeId", treeId);
        args.putInt("replyto", replyTo);
        args.putString(ARG_PARAM_1, accountId);
        args.putString(ARG_PARAM_2, authToken);
        args.putString(ARG_PARAM_3, accountUUID);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * List for the default forum and course, with no navigation listener.
     */
    public static DraftListFragment newInstance(String account_id, String authToken, String accountUUID) {
        DraftListFragment fragment = new DraftListFragment(null);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_1, account_id);
        args.putString(ARG_PARAM_2, authToken);
        args.putString(ARG_PARAM_3, accountUUID);
        // treeId and replyto are not put here, so onCreate reads them as 0.
        args.putInt("fid", defaultFid);
        args.putInt(ARG_PARAM_5, defaultCourseId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Course mode follows from_all_download. The listener goes into the constructor, not the
     * arguments, so the Bundle does not carry it.
     */
    public static DraftListFragment newInstanceWithListener(String account_id, String authToken, String accountUUID, int course_id, boolean from_all_download, FileManagerFragment.PageListener listener) {
        DraftListFragment fragment = new DraftListFragment(listener);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_1, account_id);
        args.putString(ARG_PARAM_2, authToken);
        args.putString(ARG_PARAM_3, accountUUID);
        args.putInt("fid", defaultFid);
        args.putInt(ARG_PARAM_5, course_id);
        args.putBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY, from_all_download);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error dialog is built once. Its text is English when the default locale's language
        // display name is "English", Japanese otherwise.
        if (this.errorDialog == null) {
            String lang = Locale.getDefault().getDisplayLanguage();
            TextUtil textUtil = lang.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN;
            this.errorDialog = app.dialog.ErrorDialogFragment.newInstance(textUtil.getString(), this.requireContext());
        }
        this.errorDialog.setDismissListener(this);
        // On first creation the values come from the arguments; on recreation they come from the
        // state written by onSaveInstanceState.
        if(savedInstanceState == null) {
            accountId = getArguments().getString(ARG_PARAM_1);
            authToken = getArguments().getString(ARG_PARAM_2);
            accountUUID = getArguments().getString(ARG_PARAM_3);
            // If any of the three account values is empty, all three are replaced from
            // AccountStore; a failure there is only logged, and the read values stay.
            if (StringUtil.isEmpty(accountId) || StringUtil.isEmpty(authToken) || StringUtil.isEmpty(accountUUID)) {
                try {
                    NamedLink link = AccountStore.getAccount(getContext());
                    accountId = link.getName();
                    authToken = link.getAuthToken();
                    accountUUID = link.getDescription();
                } catch (Exception e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            // Missing int keys read as 0 and a missing boolean as false, so newInstance yields
            // treeId 0 and replyTo 0.
            this.fid = getArguments().getInt("fid");
            this.courseId = getArguments().getInt(ARG_PARAM_5);
            this.treeId = getArguments().getInt("treeId");
            this.replyTo = getArguments().getInt("replyto");
            this.courseMode = getArguments().getBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY);
        } else {
            // These keys mirror the ones written in onSaveInstanceState.
            accountId = savedInstanceState.getString(ARG_PARAM_1);
            authToken = savedInstanceState.getString(ARG_PARAM_2);
            accountUUID = savedInstanceState.getString(ARG_PARAM_3);
            this.fid = savedInstanceState.getInt("fid");
            this.courseId = savedInstanceState.getInt(ARG_PARAM_5);
            this.treeId = savedInstanceState.getInt("treeId");
            this.replyTo = savedInstanceState.getInt("replyto");
            this.courseMode = savedInstanceState.getBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY);
        }
        // Built after the ids are known, because the handler copies fid, treeId and replyTo at
        // construction.
        actionHandler = new DraftActionHandler(this, fid, this.treeId, this.replyTo);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.fragment_draftlist_actionbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the adapter with the shared selectedItems, accountUUID, this fragment as action
        // listener, courseId and fid. Drafts are loaded in onResume, not here.
        View view = inflater.inflate(R.layout.fragment_draft_list2, container, false);
        adapter = new DraftListAdapter(getContext(), selectedItems, accountUUID, this,
                courseId, fid);
        checkAllBox = (CheckBox)view.findViewById(R.id.checkall_mode);
        editModeText = (TextView) view.findViewById(R.id.change_editMode);
        ListView messageList = (ListView)view.findViewById(R.id.draft_list);
        messageList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        messageList.setAdapter(adapter);
        messageList.setDivider(null);
        fab = (ImageView) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DraftList, FAUtil.EventAction.TAP ,"draftlist_delete_button");
                actionHandler.confirmDelete();
            }
        });
        // Rebuilds the selection from scratch. Checked selects every position from 0 to count - 1
        // (5 drafts give keys 0 to 4); unchecked leaves it empty.
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                selectedItems.clear();
                if (cb.isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        selectedItems.put(i, true);
                    }
                }
                adapter.notifyDataSetChanged();

            }
        });
        editModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandler.onEditClick();
            }
        });
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingProgressLinLa);
        loadingLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        noDraftLayout = (LinearLayout) view.findViewById(R.id.no_draft);
        noDraftLayout.setVisibility(View.GONE);
        noDraftText = (TextView) view.findViewById(R.id.no_draft_text_view);
        verifyNetworkText = (TextView) view.findViewById(R.id.verify_network);
        titleText = view.findViewById(R.id.title_draft);

        actionHandler.onViewReady();
        if (NetworkStatus.isOffline(getContext(), true)) {
            loadingLayout.setVisibility(View.GONE);
        }
        optionLayout = view.findViewById(R.id.option_layout);
        // Course mode marks the drafts button as the current tab (activated and disabled with the
        // focused background), while the other three stay enabled and inactive.
        if (courseMode) {
            titleText.setText(getString(R.string.draft_messages) + ": " + 0);
            optionLayout.setVisibility(View.VISIBLE);
            downloadButton = view.findViewById(R.id.btn_download);
            materialsButton = view.findViewById(R.id.btn_materials);
            draftCourseButton = view.findViewById(R.id.btn_draft_course);
            memoCourseButton = view.findViewById(R.id.btn_memo_course);

            downloadButton.setActivated(false);
            materialsButton.setActivated(false);
            draftCourseButton.setActivated(true);
            memoCourseButton.setActivated(false);

            downloadButton.setEnabled(true);
            materialsButton.setEnabled(true);
            draftCourseButton.setEnabled(false);
            memoCourseButton.setEnabled(true);

            downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
            materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
            draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
            memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));

            downloadButton.setOnClickListener(clickedView -> onDownloadClick(clickedView));
            materialsButton.setOnClickListener(clickedView -> onMaterialsClick(clickedView));
            draftCourseButton.setOnClickListener(clickedView -> onDraftCourseClick(clickedView));
            memoCourseButton.setOnClickListener(clickedView -> onMemoCourseClick(clickedView));
        } else {
            titleText.setText(getString(R.string.draft_messages));
            optionLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(FileManagerFragment.ToolbarListener listener) {
        this.listener = listener;
    }



    /**
     * The message is formatted with the number of selected drafts. Request code 1 is what
     * onButtonClick checks before deleting. Nothing is shown when the fragment is not attached.
     */
    public void confirmDeleteDraft(){
        if(CampusUtils.isAttached(getContext())) {
            String alertDialogBody = getContext().getString(R.string.post_message_confirm_delete_draft, selectedItems.size());
            new AlertDialogFragment.Builder(this)
                    .setTitle("")
                    .setMessage(alertDialogBody)
                    .setPositiveLabelRes(R.string.yes)
                    .setNegativeLabelRes(R.string.no)
                    .setRequestCode(1)
                    .show();
        }
    }

    public void showNoDeleteTargetDialog(){
        new AlertDialogFragment.Builder(this)
                .setTitle("")
                .setMessageRes(R.string.post_message_delete_no_target)
                .setPositiveLabelRes(R.string.yes)
                .show();

    }

    @Override
    public void onDraftOpened(int index, PostMsgItem draft) {
        actionHandler.onItemClick(index, draft);
    }

    /**
     * Disables swipe while refreshing so another pull cannot start a second load. hideRefreshing,
     * called at the end of applyPosts, re-enables it.
     */
    public void showRefreshing() {
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(true);
    }

    public void hideRefreshing() {
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
    }

    /**
     * When online it hides the network notice, shows the title and runs
     * CampusUtils.startMessagePost with a receiver whose OK and cancel both reload. When offline
     * it shows the notice, hides the title and reloads directly.
     */
    @Override public void onRefresh() {
        showRefreshing();
        boolean networkStatus = false;
        if (NetworkStatus.isOnline(getContext(), true)){
            networkStatus = true;
        }
        if(networkStatus){
            verifyNetworkText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            PostMessageReceiver receiver = PostMessageReceiver.createWithCallbacks(
                    getActivity(),
                    new PostMessageReceiver.ResultCallbacks() {

                        @Override
                        public void onOk() {
                            actionHandler.refreshDrafts();
                        }

                        @Override
                        public void onCancel() {
                            actionHandler.refreshDrafts();
                        }
                    });
            CampusUtils.startMessagePost(getActivity(), receiver, accountId, authToken);
        } else {
            verifyNetworkText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);
            actionHandler.refreshDrafts();
        }

    }

    @Override
    public void onNegativeClick(int requestCode, Bundle data) {
    }

    @Override
    public void onPause() {
        super.onPause();
        actionHandler.onPaused();
    }

    @Override
    public void onButtonClick(int requestCode, int button, Bundle data) {
        // Only request code 1, the delete confirmation, acts; the button value is not checked
        // here.
        if (requestCode == 1) {
            FAUtil.logSelectContent(FAUtil.EventCategory.DraftList,FAUtil.EventAction.ACTION ,"draftlist_delete_draft");
            actionHandler.deleteSelectedDrafts();
        }
    }

    /**
     * Follows the same online and offline branches as onRefresh but without the swipe spinner, so
     * the list reloads each time the fragment resumes, including after the edit or reply screens
     * close.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean networkStatus = false;
        if (NetworkStatus.isOnline(getContext(), true)){
            networkStatus = true;
        }
        if(networkStatus){
            verifyNetworkText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            PostMessageReceiver receiver = PostMessageReceiver.createWithCallbacks(
                    getActivity(),
                    new PostMessageReceiver.ResultCallbacks() {

                        @Override
                        public void onOk() {
                            actionHandler.reloadDraftsOnResume();
                        }

                        @Override
                        public void onCancel() {
                            actionHandler.reloadDraftsOnResume();
                        }
                    });
            CampusUtils.startMessagePost(getActivity(), receiver, accountId, authToken);
        } else {
            verifyNetworkText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);
            actionHandler.reloadDraftsOnResume();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back on recreation; courseMode is
        // saved so the option bar comes back too.
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back on recreation.
        outState.putString(ARG_PARAM_1, accountId);
        outState.putString(ARG_PARAM_2, authToken);
        outState.putString(ARG_PARAM_3, accountUUID);
        outState.putInt("fid", fid);
        outState.putInt(ARG_PARAM_5, courseId);
        outState.putInt("treeId", treeId);
        outState.putInt("replyto", replyTo);
        outState.putBoolean(FileManagerFragment.FROM_ALL_DOWNLOAD_KEY, this.courseMode);
    }

    @Override
    public void onDraftLongPressed(int index, PostMsgItem draft) {
        actionHandler.handleItemLongClick(index, draft);
    }

    /**
     * The error dialog reports its dismissal here because onCreate registered this fragment, and
     * the list is then refreshed.
     */
    @Override
    public void onDismiss() {
        onRefresh();
    }
}
