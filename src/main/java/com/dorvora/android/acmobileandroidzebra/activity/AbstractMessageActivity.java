/*
 * Routes camera and file-picker results from child activities to the message fragment that
 * subclasses store in messageFragment. It also turns both the toolbar home button and the back key
 * into a draft save. When the fragment is added and has content, leaving submits it through
 * submitMessageInternal and the screen is not finished here; in every other case the activity
 * finishes.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment2;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public abstract class AbstractMessageActivity extends StatusBarBaseActivity {

    protected PostMessageFragment2 messageFragment;

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        AppLog.debug("requestCode["+reqCode+"] resultCode["+resCode+"]");
        if (resCode == RESULT_CANCELED) {
            AppLog.debug("activity canceled");
        }
        if (resCode == RESULT_OK) {
            // Request code 1 is treated as a camera capture and 2 as a picked file. Each result is
            // delivered only while the fragment is visible, and every result still reaches the
            // superclass below.
            if (reqCode == 1) {
                if (messageFragment != null && messageFragment.isVisible()) {
                    messageFragment.onCameraResult(data);
                }
            } else if (reqCode == 2) {
                if (messageFragment != null && messageFragment.isVisible()) {
                    messageFragment.onFilePicked(data);
                }
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The superclass still handles the home item after the draft logic has run.
            saveDraftOrFinish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Does not call super. saveDraftOrFinish decides whether the screen finishes.
        saveDraftOrFinish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void saveDraftOrFinish() {
        if (messageFragment != null && messageFragment.isAdded()) {
            if (messageFragment.hasContent()) {
                // Returning here skips the finish() call below and leaves the screen open.
                messageFragment.submitMessageInternal(this, true, true, 0);
                return;
            }
            // A fragment that is added but has no content logs this warning, then also reaches the
            // error log and finish() below.
            AppLog.warn("Failed execute saveDraft() msg or title is Empty.");
        }
        AppLog.error("Failed execute saveDraft(). Because pmfragment is invalid.");
        finish();
    }
}
