/*
 * Hosts the reply editor for a message. onCreate copies the reply context from the intent into
 * fields: account, token, message, forum and course ids, message beans, reserved date, serialized
 * forum item and selected messages. showPostMessageFragment hands these to a PostMessageFragment2
 * as arguments. Back press, the Up button and the back button set by setDraftTitle all go through
 * saveDraftOrFinish. That method has the fragment submit its content as a draft if it holds any,
 * and otherwise closes the activity.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment2;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.util.ArrayList;

public class MessageReplyActivity extends AbstractMessageActivity
{

    private String accountId;

    private String authToken;

    private int messageId;

    private ArrayList<String> selectedMessages;

    private int courseId;

    private int forumId;

    private String msgBeans;

    private String reservedDate;

    private String serializedForumItem;

    /**
     * If the attached fragment has content, it calls submitMessageInternal(this, true, true, 0)
     * and returns without finishing here. In every other case it finishes. An attached but empty
     * fragment logs both the warning and the error before finishing.
     */
    private void saveDraftOrFinish()
    {

        if (messageFragment != null && messageFragment.isAdded())
        {
            if (messageFragment.hasContent())
            {
                messageFragment.submitMessageInternal(this, true, true, 0);
                return;
            }
            AppLog.warn("Failed execute saveDraft() msg or title is Empty.");
        }
        AppLog.error("Failed execute saveDraft(). Because pmfragment is invalid.");
        finish();
    }

    private void showPostMessageFragment()
    {
        messageFragment = new PostMessageFragment2();
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        // The ids are passed as strings, so missing intent extras arrive in the fragment as "0",
        // from the getIntExtra defaults.
        args.putString("mMid", Integer.toString(messageId));
        args.putString("mFid", Integer.toString(forumId));
        args.putString("mCid", Integer.toString(courseId));
        args.putString("mMsgBeans", msgBeans);
        args.putString("SerializedForumItem", serializedForumItem);
        args.putBoolean("reply", true);
        if (reservedDate != null)
        {
            args.putString("reservedDate", reservedDate);
        }
        // If storing the selection list throws, the error is only logged and the fragment is still
        // created, without "messageSelected".
        try
        {
            args.putSerializable("messageSelected", selectedMessages);
        }
        catch (Exception e)
        {
            AppLog.errorTagged(MessageReplyActivity.class, e.getMessage());
        }
        messageFragment.setArguments(args);
        if (messageFragment == null)
            AppLog.errorTagged(MessageReplyActivity.class, "pmfragment return null");
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_postmessage, messageFragment).commit();
    }

    @Override
    public void onBackPressed()
    {
        saveDraftOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_message);
        applyBottomInsets();
        setToolbarTitle(getString(R.string.title_draft), Boolean.TRUE);

        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        authToken = intent.getStringExtra("authToken");
        messageId = intent.getIntExtra("messageIdentifier", 0);
        forumId = intent.getIntExtra("fid", 0);
        courseId = intent.getIntExtra("courseId", 0);
        msgBeans = intent.getStringExtra("mMsgBeans");
        reservedDate = intent.getStringExtra("reservedDate");
        serializedForumItem = intent.getStringExtra("SerializedForumItem");

        // selectedMessages is never null: it gets an empty list when the extra is absent. The raw
        // cast assumes the extra was put as an ArrayList of strings.
        if (intent.hasExtra("messageSelected"))
        {
            selectedMessages = (ArrayList) intent.getSerializableExtra("messageSelected");
        }
        else
        {
            selectedMessages = new ArrayList<>();
        }

        // The fragment is skipped only when the container exists and state is being restored,
        // since the fragment manager brings back the earlier editor.
        if (findViewById(R.id.fragment_postmessage) != null && savedInstanceState != null)
        {
            return;
        }
        showPostMessageFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home)
        {
            // Up first saves the draft or finishes, then hides the soft keyboard if a view has
            // focus. Every item returns true, so other items are consumed without action.
            saveDraftOrFinish();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
            {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Replaces the toolbar title and installs a back button whose onInitialized callback runs the
     * same save-or-finish path as the system back press. onRefresh does nothing.
     */
    public void setDraftTitle(String title)
    {
        setToolbarTitle(title, Boolean.TRUE);
        setupBackButton(new ClickAction()
        {
            @Override
            public void onInitialized()
            {
                MessageReplyActivity.this.saveDraftOrFinish();
            }

            @Override
            public void onRefresh()
            {

            }
        });
    }
}
