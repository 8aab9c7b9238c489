/*
 * Hosts a PostMessageFragment2 for writing a forum message. A draft is saved through it when the
 * user leaves by the back key, the toolbar back button or the Up item. On first creation the
 * account, token, ids, bean string, reserved date, title and serialized forum item come from the
 * intent and are passed to the fragment as string arguments. On recreation the fragment is found
 * again by its tag, and the fields are read back from the bundle written in onSaveInstanceState.
 * An insets listener pads the layout's bottom by the system-bar inset while the keyboard is
 * hidden.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment2;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public class PostMessageActivity extends AbstractMessageActivity
{
    private String accountId;
    private String authToken;
    private int messageId;
    private int forumId;
    private int courseId;
    private String msgBeans;
    private String reservedDate;
    private String title;
    private String serializedForumItem;
    private LinearLayout postMessageLayout;

    /**
     * Saves the draft by submitting through the fragment. This happens only when the fragment
     * exists, isAdded() returns true, and it has content. In every other case the activity finishes
     * without saving.
     */
    private void saveDraft() {
        // When the fragment exists but has no content, both the warning and the error are logged
        // before finish(). After a submit, the method returns without finishing the activity.
        if ((messageFragment != null) && (messageFragment.isAdded()))
        {
            if (messageFragment.hasContent()) {
                messageFragment.submitMessageInternal(PostMessageActivity.this, true, true, 0);
                return;
            }
            AppLog.warn("Failed execute saveDraft() msg or title is Empty.");
        }
        AppLog.error("Failed execute saveDraft(). Because pmfragment is invalid.");
        finish();
    }

    /**
     * Reads the bottom system-bar inset despite the variable name. When it is nonzero, a hidden
     * keyboard gives bottom padding equal to it, e.g. 48 px, and a visible keyboard gives 0. An
     * inset of 0 leaves the padding as it was. The insets are returned unchanged.
     */
    private androidx.core.view.WindowInsetsCompat applyWindowInsets(View v, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets imeInsets = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        boolean imeVisible = insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime());
        int bottomSystemPadding = imeInsets.bottom;
        if (bottomSystemPadding != 0) {
            if (!imeVisible) {
                postMessageLayout.setPadding(0, 0, 0, bottomSystemPadding);
            } else {
                postMessageLayout.setPadding(0, 0, 0, 0);
            }
        }
        return insets;
    }

    @Override
    public void onBackPressed()
    {
        saveDraft();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_message);
        applyBottomInsets();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            accountId = intent.getStringExtra("accountId");
            authToken = intent.getStringExtra("authToken");
            // Missing ids default to 0 and reach the fragment as the string "0".
            messageId = intent.getIntExtra("mid", 0);
            forumId = intent.getIntExtra("fid", 0);
            courseId = intent.getIntExtra("courseId", 0);
            msgBeans = intent.getStringExtra("mMsgBeans");
            reservedDate = intent.getStringExtra("reservedDate");
            title = intent.getStringExtra("title");
            serializedForumItem = intent.getStringExtra("SerializedForumItem");

            if(title != null)
                setToolbarTitle(title,true);
            else
                setToolbarTitle(getString(R.string.title),true);

            // Installed only on first creation; onRefresh is intentionally empty.
            setupBackButton(new ClickAction() {
                @Override
                public void onInitialized()
                {
                    PostMessageActivity.this.saveDraft();
                }

                @Override
                public void onRefresh() {

                }
            });

            if (findViewById(R.id.fragment_postmessage) != null)
            {
                messageFragment = new PostMessageFragment2();
                Bundle args = new Bundle();
                args.putString("accountId", accountId);
                args.putString("authToken", authToken);
                args.putString("mMid", Integer.toString(messageId));
                args.putString("mFid", Integer.toString(forumId));
                args.putString("mCid", Integer.toString(courseId));
                args.putString("mMsgBeans", msgBeans);
                // The key is left out entirely when there is no reserved date, rather than stored
                // as null.
                if (reservedDate != null)
                {
                    args.putString("reservedDate", reservedDate);
                }
                args.putString("SerializedForumItem", serializedForumItem);

                messageFragment.setArguments(args);

                if (messageFragment == null) {
                    AppLog.errorTagged(PostMessageActivity.class, "pmfragment return null");
                }
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                // The tag is what the else branch looks up. add() runs only on first creation
                // because the fragment manager restores the fragment itself after recreation.
                trans.add(R.id.fragment_postmessage, messageFragment, "PostMessageFragment").commit();
            }
        } else {
            // If no fragment of this type is found, messageFragment is not set here, and
            // saveDraft() then only logs and finishes.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PostMessageFragment");
            if((fragment != null) && (fragment instanceof PostMessageFragment2)) {
                messageFragment = (PostMessageFragment2)fragment;
            }
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            // These keys ("mMid", "mFid", "mCid") match onSaveInstanceState, not the intent's
            // "mid", "fid" and "courseId".
            messageId = savedInstanceState.getInt("mMid");
            forumId = savedInstanceState.getInt("mFid");
            courseId = savedInstanceState.getInt("mCid");
            msgBeans = savedInstanceState
                    .getString("mMsgBeans");
            title = savedInstanceState.getString("title");
            serializedForumItem = savedInstanceState.getString("SerializedForumItem");
        }

        // Looked up after both branches and before the listener is registered, because
        // applyWindowInsets pads this view.
        postMessageLayout = findViewById(R.id.llPostMessage);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(postMessageLayout, (PostMessageActivity.this)::applyWindowInsets);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including ones not handled here.
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The draft is saved first; the keyboard is hidden only if a view currently has
                // focus.
                saveDraft();
                InputMethodManager imm;
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(getCurrentFocus()!=null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                break;
            default:

                break;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("accountId", accountId);
        savedInstanceState.putString("authToken", authToken);
        savedInstanceState.putInt("mMid", messageId);
        savedInstanceState.putInt("mFid", forumId);
        savedInstanceState.putInt("mCid", courseId);
        savedInstanceState.putString("mMsgBeans", msgBeans);
        savedInstanceState.putString("title", title);
        savedInstanceState.putString("SerializedForumItem", serializedForumItem);
    }

    /**
     * Sets the toolbar title and installs the same draft-saving back action that onCreate installs
     * on first creation; onCreate does not install it after recreation.
     */
    public void setTitleAndBackAction(String titleText)
    {
        setToolbarTitle(titleText,true);
        setupBackButton(new ClickAction() {
            @Override
            public void onInitialized()
            {
                PostMessageActivity.this.saveDraft();
            }

            @Override
            public void onRefresh() {

            }
        });
    }
}
