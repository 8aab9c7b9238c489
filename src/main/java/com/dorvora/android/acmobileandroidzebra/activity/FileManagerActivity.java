/*
 * Hosts a file manager fragment behind an account login. onCreate styles the action bar and starts
 * an AccountLoginTask. On success it records the account id and token, then reuses a fragment
 * found under the tag "filemanager" or creates one for the account. It wraps the activity and
 * fragment in a FileManagerHandler and sends message 1, which adds the fragment. While the
 * activity is paused the handler queues messages and replays them on resume, so fragment
 * transactions wait for the foreground. A receiver for "AUTHSYNC_COMPLETED" is registered on login
 * success and unregistered in onDestroy.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.async.AccountLoginTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.FileManagerFragment;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class FileManagerActivity extends LectureDownloadActivity {
    private BroadcastReceiver syncAuthBroadcastReceiver;
    private IntentFilter authSync;
    /**
     * Set to true by login success and onResume, and to false by onSaveInstanceState. When the
     * handler finds it false, it finishes the activity instead of adding the fragment.
     */
    private boolean resumed;
    private String accountId;
    private String authToken;
    private FileManagerHandler handler;
    private FileManagerFragment fileManagerFragment;

    public FileManagerActivity() {
        // do nothing
    }

    /**
     * These static accessors let the anonymous login listener reach the private fields.
     */
    static String getAuthToken(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.authToken;
    }

    static FileManagerHandler getHandler(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.handler;
    }

    static void setAuthSyncReceiver(FileManagerActivity fileManagerActivity, BroadcastReceiver broadcastReceiver) {
        fileManagerActivity.syncAuthBroadcastReceiver = broadcastReceiver;
    }

    static void setFileManagerFragment(FileManagerActivity fileManagerActivity, FileManagerFragment fileManagerFragment) {
        fileManagerActivity.fileManagerFragment = fileManagerFragment;
    }

    static void setAuthSyncFilter(FileManagerActivity fileManagerActivity, IntentFilter intentFilter) {
        fileManagerActivity.authSync = intentFilter;
    }

    static void setAccountId(FileManagerActivity fileManagerActivity, String name) {
        fileManagerActivity.accountId = name;
    }

    static void setResumed(FileManagerActivity fileManagerActivity, boolean resumed) {
        fileManagerActivity.resumed = resumed;
    }

    static void setAuthToken(FileManagerActivity fileManagerActivity, String authToken) {
        fileManagerActivity.authToken = authToken;
    }

    static void setHandler(FileManagerActivity fileManagerActivity, FileManagerHandler fileManagerHandler) {
        fileManagerActivity.handler = fileManagerHandler;
    }

    static BroadcastReceiver getAuthSyncReceiver(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.syncAuthBroadcastReceiver;
    }

    static FileManagerFragment getFileManagerFragment(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.fileManagerFragment;
    }

    static IntentFilter getAuthSyncFilter(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.authSync;
    }

    static String getAccountId(FileManagerActivity fileManagerActivity) {
        return fileManagerActivity.accountId;
    }

    /**
     * The handler reads this before committing the fragment.
     */
    public synchronized boolean isScreenResumed() {
        return resumed;
    }

    /**
     * Base back handling runs first; afterwards the fragment's search is cleared only when isAdded()
     * holds.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if (fileManagerFragment != null && fileManagerFragment.isAdded()) {
            fileManagerFragment.clearSearch();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filemanager);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // The title is wrapped in a font tag and parsed as HTML, so it renders white on the action
        // bar background set below.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.title_all_filemanager) + "</font>", 63));
        Drawable background = getResources().getDrawable(R.drawable.actionbar, null);
        actionBar.setBackgroundDrawable(background);

        AccountLoginTask accountLoginTask = new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
            public void onLoginSuccess(NamedLink namedLink) {
                // Set before the handler exists, so that message 1 sees the activity as resumed.
                setResumed(FileManagerActivity.this, true);

                setAccountId(FileManagerActivity.this, namedLink.getName());
                setAuthToken(FileManagerActivity.this, namedLink.getAuthToken());

                // After recreation the fragment manager may already hold the fragment under
                // "filemanager". Reusing it avoids building a second instance.
                FileManagerFragment restoredFragment = (FileManagerFragment) FileManagerActivity.this.getSupportFragmentManager().findFragmentByTag("filemanager");
                setFileManagerFragment(FileManagerActivity.this, restoredFragment != null ? restoredFragment :
                        (FileManagerFragment) FileManagerFragment.newInstanceForAccount(getAccountId(FileManagerActivity.this), getAuthToken(FileManagerActivity.this)));
                setHandler(FileManagerActivity.this, new FileManagerHandler(FileManagerActivity.this, getFileManagerFragment(FileManagerActivity.this)));
                // 1 is the only message handleMessage acts on, and it adds the fragment at most
                // once.
                getHandler(FileManagerActivity.this).sendEmptyMessage(1);
                setAuthSyncReceiver(FileManagerActivity.this, new BroadcastReceiver(){
                    public void onReceive(Context context, Intent intent) {
                        //do nothing
                    }
                });

                setAuthSyncFilter(FileManagerActivity.this, new IntentFilter("AUTHSYNC_COMPLETED"));
                // The receiver exists only after a login success, which is why onDestroy checks it
                // for null before unregistering.
                registerReceiver(getAuthSyncReceiver(FileManagerActivity.this), getAuthSyncFilter(FileManagerActivity.this), Context.RECEIVER_EXPORTED);
            }

            public void onLoginFailure(Exception e) {
                AccountLoginTask.redirectToLogin(FileManagerActivity.this, null);
            }

            @Override
            public void onInvalidAccount(final NamedLink account, final Exception e) {
                AccountLoginTask.redirectToLogin(FileManagerActivity.this, account);
            }
        });
        accountLoginTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.navigation, menu);
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        if (syncAuthBroadcastReceiver != null) {
            unregisterReceiver(syncAuthBroadcastReceiver);
        }
    }

    /**
     * Any menu item runs the base back handling directly. This skips the search clearing done in
     * this class's onBackPressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }

    /**
     * Once paused, the handler queues later messages instead of touching fragments while the
     * activity is in the background.
     */
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            FileManagerHandler.pauseHandler(handler);
        }
    }

    /**
     * The handler is null until login succeeds, so resumes before that only log the screen view
     * and set the flag.
     */
    protected void onResume() {
        super.onResume();
        FAUtil.logScreenView(this, FAUtil.ScreenName.FileManagerCourse);
        resumed = true;
        if (handler != null) {
            FileManagerHandler.resumeHandler(handler);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the state is saved, so a handler message that arrives afterwards finishes
        // the activity rather than committing after the save.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the activity and fragment weakly, so a pending message does not keep them alive after
     * they are destroyed.
     */
    private static class FileManagerHandler extends Handler {
        private WeakReference<FileManagerActivity> activityRef;
        private WeakReference<FileManagerFragment> fragmentRef;
        /**
         * A first-in, first-out queue of messages that arrived while paused. Vector makes each add
         * and remove synchronized on its own.
         */
        final Vector<Message> pendingMessages = new Vector<Message>();
        /**
         * fragmentAdded flips to true once, after which every later message 1 does nothing.
         */
        private Boolean fragmentAdded = Boolean.valueOf(false);
        private Boolean paused = Boolean.valueOf(false);

        private FileManagerHandler(FileManagerActivity activity, FileManagerFragment fragment) {
            activityRef = new WeakReference<FileManagerActivity>(activity);
            fragmentRef = new WeakReference<FileManagerFragment>(fragment);
        }

        static void pauseHandler(FileManagerHandler handler) {
            handler.pause();
        }

        static void resumeHandler(FileManagerHandler handler) {
            handler.resumeAndFlush();
        }

        private void pause() {
            paused = Boolean.valueOf(true);
        }

        // re-sends the messages queued while paused
        private void resumeAndFlush() {
            // paused is cleared first, so the resent messages are handled rather than queued again
            // when they come back through handleMessage.
            paused = Boolean.valueOf(false);
            do {
                if (pendingMessages.size() <= 0) {
                    break;
                }
                // Messages are taken from the front, so they are resent in queue order. For
                // example, two queued 1s are sent as 1 then 1, and the second is ignored because
                // the first sets fragmentAdded.
                Message pendingMessage = pendingMessages.elementAt(0);
                pendingMessages.removeElementAt(0);
                sendMessage(pendingMessage);
            } while (true);
        }

        /**
         * While paused, a copy is queued, because the framework recycles the original message once
         * this method returns.
         */
        public void handleMessage(Message msg) {
            if (paused.booleanValue()) {
                Message pendingMessage = new Message();
                pendingMessage.copyFrom(msg);
                pendingMessages.add(pendingMessage);
                return;
            }
            switch (msg.what) {
                case 1:
                    if (!fragmentAdded.booleanValue()) {
                        FileManagerActivity fileManagerActivity = activityRef.get();
                        // Returns when the weak reference is cleared or CampusUtils reports the
                        // activity invalid. fragmentAdded stays false, so a later message 1 can
                        // try again.
                        if (CampusUtils.isActivityInvalid(fileManagerActivity)) {
                            return;
                        }
                        // If the activity is not resumed, its state may already be saved, so it is
                        // finished instead of adding the fragment.
                        if (!fileManagerActivity.isScreenResumed()) {
                            fileManagerActivity.finish();
                            return;
                        }
                        FragmentManager fm = fileManagerActivity.getSupportFragmentManager();
                        FileManagerFragment fileManagerFragment = fragmentRef.get();
                        // A fragment already under the tag, such as one restored after recreation,
                        // counts as added and no transaction is made.
                        if (fm.findFragmentByTag("filemanager") != null) {
                            fragmentAdded = Boolean.valueOf(true);
                            return;
                        }
                        FragmentTransaction m = fm.beginTransaction();
                        m.add(R.id.fragment_filemanager, fileManagerFragment, "filemanager");
                        // The transaction is built either way, but commitAllowingStateLoss() is called only while the
                        // activity is valid and resumed; fragmentAdded is set in both cases.
                        if (CampusUtils.isActivityValid(fileManagerActivity) && fileManagerActivity.isScreenResumed()) {
                            m.commitAllowingStateLoss();
                        }
                        fragmentAdded = Boolean.valueOf(true);
                        return;
                    }
                    break;
            }
        }

    }

}
