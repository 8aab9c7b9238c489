/*
 * Shows one user's profile as a dialog: the photo, the name, an optional profile link and the
 * user's discussion posts grouped by section. onCreate reads the arguments that newInstance packs.
 * onCreateView starts the photo load and an asynchronous PresenceFetcher request, whose callback
 * fills the list or shows an error. Tapping a reply link parses forum and message ids from its URL
 * and closes the dialog. It then either starts DiscussionActivity or replaces the activity's
 * frame_discussion container with a DiscussionDetailFragment. The dialog window takes 90% of the
 * screen width and 80% of its height, and is resized on configuration change.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.course.api.ItemCallback;
import app.course.api.PresenceFetcher;
import androidx.collection.LruCache;
import app.async.PhotoLoadTask;
import app.parser.SectionGrouper;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.UserReplyAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;
import com.dorvora.android.acmobileandroidzebra.item.LessonGroup;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDetailDialogFragment extends DialogFragment {
    private String accountId;
    private String authToken;
    private int targetUserId;
    private String targetName;
    private int courseCode;
    /**
     * On a reply link tap, true launches DiscussionActivity and false replaces a fragment in the
     * current activity.
     */
    private boolean fromOtherActivity;

    private PresenceFetcher userInfoLoader;
    /**
     * Holds this same instance; the anonymous callbacks and listeners reach the fragment through
     * it.
     */
    private UserDetailDialogFragment thisFragment;
    /**
     * Each dialog instance gets its own memory cache, which the photo load uses.
     */
    private LruCache<String, Bitmap> imageCache = BitmapCache.createMemoryCache();

    public static UserDetailDialogFragment newInstance(String accountId,
                                                       String authToken,
                                                       int targetUserId,
                                                       String name,
                                                       int courseCode,
                                                       boolean isFromOtherActivity) {
        var aDialogFragment = new UserDetailDialogFragment();
        var bundle = new Bundle();
        bundle.putString("accountId", accountId);
        bundle.putString("authToken", authToken);
        // These keys must match those read in onCreate. "targetUUID" carries the int user id, and
        // "frmOtherActivity" carries the flag.
        bundle.putInt("targetUUID", targetUserId);
        bundle.putString("targetName", name);
        bundle.putInt("courseCode", courseCode);
        bundle.putBoolean("frmOtherActivity", isFromOtherActivity);
        aDialogFragment.setArguments(bundle);
        return aDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisFragment = this;

        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        var args = getArguments();
        this.accountId = args.getString("accountId");
        this.authToken = args.getString("authToken");
        this.targetUserId = args.getInt("targetUUID");
        this.targetName = args.getString("targetName");
        this.courseCode = args.getInt("courseCode");
        this.fromOtherActivity = args.getBoolean("frmOtherActivity");

        // A new fetcher is made on each creation, and onCreateView uses it for the post request.
        this.userInfoLoader = new PresenceFetcher();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        var fragmentView = inflater.inflate(R.layout.fragment_dialog_userdetail, container, false);

        // ユーザ画像
        var imageView = (CircleImageView)fragmentView.findViewById(R.id.user_thumbnail_image);
        // The photo is requested by the user id as a string with the "original" argument, using
        // this dialog's cache.
        PhotoLoadTask.loadInto(imageView, Integer.toString(targetUserId), "original", getContext(), imageCache);

        // ユーザ名
        var nameView = (TextView)fragmentView.findViewById(R.id.user_name);
        nameView.setText(targetName);

        // メモ情報
        var memoLa = (LinearLayout)fragmentView.findViewById(R.id.under_layout);
        var buttonLink = (Button)fragmentView.findViewById(R.id.whos_who);
        // The profile section and link button start hidden and are shown only if the fetched
        // record has a profile URL.
        memoLa.setVisibility(View.GONE);
        buttonLink.setVisibility(View.GONE);

        // 読み込み中
        var loadingLay = (LinearLayout)fragmentView.findViewById(R.id.loadingProgressLinLa);
        // The loading indicator stays visible until the callback reports success or failure.
        loadingLay.setVisibility(View.VISIBLE);

        var errorPresence = (TextView)fragmentView.findViewById(R.id.err_message);
        errorPresence.setVisibility(View.GONE);

        // 投稿一覧
        var presenceView = (ListView)fragmentView.findViewById(R.id.list);
        var presenceAdapter = new UserReplyAdapter(getContext(), R.layout.draftlist_row);
        // The reply link listener is attached before the adapter receives any data.
        thisFragment.setReplyLinkListener(presenceAdapter);
        presenceView.setAdapter(presenceAdapter);

        // 投稿情報の取得&表示
        userInfoLoader.fetchPresence(
            accountId,
            authToken,
            targetUserId,
            courseCode,
            new ItemCallback(){
                @Override
                public void onLoaded(CourseSchedule r) {
                    // A result that arrives after the fragment is detached or has lost its
                    // activity is dropped without touching the views.
                    if (thisFragment.isDetached() || thisFragment.getActivity() == null) return;
                    // メモ表示
                    if (!StringUtil.isEmpty(r.getProfileUrl())) {
                        memoLa.setVisibility(View.VISIBLE);

                        buttonLink.setVisibility(View.VISIBLE);
                        // The listener captures r, so the button opens the profile URL from this
                        // result.
                        buttonLink.setOnClickListener(new android.view.View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                FAUtil.logSelectContent(FAUtil.EventCategory.WhoiswhoDialog, FAUtil.EventAction.TAP, "whoiswhodialog_to_whoiswho");
                                thisFragment.openWhoIsWhoPage(r.getProfileUrl());
                            }
                        });
                    }
                    else {
                        memoLa.setVisibility(View.GONE);

                        // Who's whoボタン
                        buttonLink.setVisibility(View.GONE);
                        // Clearing the listener removes one left from an earlier result.
                        buttonLink.setOnClickListener(null);
                    }
                    loadingLay.setVisibility(View.GONE);

                    // The list is cleared before refilling, so only this result's sections remain.
                    presenceAdapter.clear();
                    ArrayList<LessonGroup> sections = SectionGrouper.groupBySection(r);
                    // With no sections, the no_discussions text is shown in the error view instead
                    // of list rows.
                    if (sections.size() > 0) {
                        presenceAdapter.addAll(sections);
                    }
                    else {
                        errorPresence.setVisibility(View.VISIBLE);
                        errorPresence.setText(R.string.no_discussions);
                    }

                    presenceAdapter.notifyDataSetChanged();
                }
                @Override
                public void onError(Exception err) {
                    AppLog.errorThrowable("発言データの取得に失敗", err);
                    // On failure the loading indicator is hidden and the connection error is
                    // shown, and the list keeps whatever it had.
                    loadingLay.setVisibility(View.GONE);

                    errorPresence.setVisibility(View.VISIBLE);
                    errorPresence.setText(com.dorvora.android.acmobileandroidzebra.R.string.server_connection_failed);
                }
            }
        );

        return fragmentView;
    }

    /**
     * These static accessors let the anonymous reply listener read the fragment's private state
     * through an explicit instance.
     */
    static Pair<Integer, Integer> parseMessageIds(UserDetailDialogFragment self, String url) {
        return self.parseIdPair(url);
    }

    static UserDetailDialogFragment getThisFragment(UserDetailDialogFragment self) {
        return self.thisFragment;
    }

    static boolean isFromOtherActivity(UserDetailDialogFragment self) {
        return self.fromOtherActivity;
    }

    /**
     * Returns the fid and mid from the first match of the pattern, or null when the URL has none;
     * for example ".../svlAirCampus/mes/12/345" gives (12, 345). A digit run too long for an int
     * makes Integer.valueOf throw.
     */
    private Pair<Integer, Integer> parseIdPair(String url){
        // URLからフォーラムID(fid)とメッセージID(mid)を取得
        Pattern p = Pattern.compile("svlAirCampus/mes/(\\d+)/(\\d+)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            var fid = m.group(1);
            var mid = m.group(2);
            return new Pair<>(Integer.valueOf(fid), Integer.valueOf(mid));
        }
        else {
            return null;
        }

    }

    /**
     * 返信先詳細画面へ
     */
    private void setReplyLinkListener(UserReplyAdapter adapter){
        adapter.setListener(new UserReplyAdapter.OnReplyLinkClickListener() {
            @Override
            public void onReplyLinkClick(String url, String sectionTitle) {
                // 投稿返信リンククリック
                var idPair = UserDetailDialogFragment.parseMessageIds(UserDetailDialogFragment.this, url);
                // URLs without the pattern are ignored: nothing is logged and the dialog stays
                // open.
                if (idPair != null) {
                    FAUtil.logSelectContent(FAUtil.EventCategory.WhoiswhoDialog, FAUtil.EventAction.TAP, "whoiswhodialog_to_discussiondetail");
                    // The dialog is dismissed before navigating in either case.
                    UserDetailDialogFragment.getThisFragment(UserDetailDialogFragment.this).dismiss();
                    if (UserDetailDialogFragment.isFromOtherActivity(UserDetailDialogFragment.this)) {
                        // 他のActivityから→新しくDiscussionActivityを立ち上げる
                        openDiscussionDetail(idPair.first, idPair.second, sectionTitle);
                    }
                    else {
                        // フラグメントを入れ替える
                        openDiscussionFragment(idPair.first, idPair.second);
                    }
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        var dialog = new Dialog(getActivity());
        // タイトルなし
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // DialogFragment later replaces this content with the view returned by onCreateView.
        dialog.setContentView(R.layout.fragment_dialog_userdetail);
        this.resizeDialog(dialog);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // 画面向きが変わったらダイアログサイズを再設定
        Dialog dialog = getDialog();
        // getDialog may return null here, and resizeDialog returns early in that case.
        this.resizeDialog(dialog);
        super.onConfigurationChanged(newConfig);
    }

    private void resizeDialog(Dialog dialog){
        if (dialog == null ) return;
        var w = dialog.getWindow();
        if (w == null) return;
        var param = w.getAttributes();
        var metric = new android.util.DisplayMetrics();
        // The size comes from the display's current metrics and the casts truncate; for example a
        // 1080x1920 display gives a 972x1536 dialog.
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
        param.width = (int)(metric.widthPixels * 0.9);
        param.height = (int)(metric.heightPixels * 0.8);
        dialog.getWindow().setAttributes(param);
    }

    /**
     * ディスカッション詳細画面へ遷移
     * @param forumId スレッドを開く
     * @param messageId スレッドの指定位置
     * @param sectionTitle 画面タイトル
     */
    public void openDiscussionDetail(int forumId, int messageId, String sectionTitle) {
        var intent = new android.content.Intent(
                this.getActivity(),
                DiscussionActivity.class
        );
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("version", 0);
        intent.putExtra("fid", forumId);
        intent.putExtra("title", sectionTitle);
        intent.putExtra("courseId", courseCode);
        // treeid and messageID are fixed at 0 here; the target message travels only in "mid".
        intent.putExtra("treeid", 0);
        intent.putExtra("readOnly", true);
        intent.putExtra("messageID", 0);

        intent.putExtra("mid", messageId);
        intent.putExtra("directReturn", true);
        // openDiscussion in MarkRateMessageFragment sets this same static flag before its launch.
        CourseSelectionActivity.courseSwitched = true;
        try {
            var forum = ForumItem.createDefault();
            // The forum item's title is left empty; the screen title comes from the "title" extra.
            forum.setTitle("");
            // forumId also goes into the forum item's forumId, as in
            // MarkRateMessageFragment.openDiscussion.
            forum.setForumId(forumId);
            forum.setReadOnly(true);
            intent.putExtra("SerializedForumItem", LetterCodec.serialize(forum));
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        startActivity(intent);
    }

    /**
     * ディスカッション詳細画面へ遷移
     * @param forumId スレッドを開く
     * @param messageId スレッドの指定位置
     */
    public void openDiscussionFragment(int forumId, int messageId) {
        // 画面遷移するフラグメント
        Fragment fragment = new DiscussionDetailFragment();

        // 各種情報
        var bundle = new Bundle();
        // The fragment gets only the account, token, fid, mid and courseId, without the read-only
        // and title values that the activity path sends.
        bundle.putString("accountId", accountId);
        bundle.putString("authToken", authToken);
        bundle.putInt( "fid", forumId);
        bundle.putInt( "mid", messageId);
        bundle.putInt("courseId", courseCode);
        fragment.setArguments(bundle);

        // フラグメント切り替え
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        // frame_discussionを置き換え
        transaction.replace(R.id.frame_discussion, fragment);

        // オープンアニメーションで画面遷移
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.addToBackStack(null); // バックスタックに追加
        // Because the transaction is on the back stack, back returns to the fragment it replaced.
        transaction.commit();
    }

    /**
     * Who's whoページを開く
     */
    public void openWhoIsWhoPage(String url) {
        // The activity is started from the fragment's context, which must still be attached when
        // the button is tapped.
        var context = this.getContext();
        var intent = new android.content.Intent(
                this.getContext(),
                WebViewActivity.class
        );
        // url is the profileUrl from the fetched record, and the page title is the user's name.
        intent.putExtra("url", url);
        intent.putExtra("title", targetName);
        context.startActivity(intent);
    }
}
