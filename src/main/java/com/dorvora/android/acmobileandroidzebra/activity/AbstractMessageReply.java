/*
 * Delivers camera and gallery results to the reply fragment, but only while it is visible.
 * Pressing the toolbar home button saves the reply through saveOrSendMessage when the fragment has
 * content. The back key goes straight to the superclass, so leaving that way saves nothing, and
 * only the home button reaches saveDraft.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.view.MenuItem;

import com.dorvora.android.acmobileandroidzebra.fragment.PostMessageFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

/**
 * Counterpart of AbstractMessageActivity for PostMessageFragment. Request code 1 goes to
 * handleCameraResult and 2 to handleGalleryResult.
 */
public abstract class AbstractMessageReply extends BaseActivity {

    protected PostMessageFragment messageFragment;

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        AppLog.debug("requestCode["+reqCode+"] resultCode["+resCode+"]");
        if (resCode == RESULT_CANCELED) {
            AppLog.debug("activity canceled");
        }
        // A cancelled result is only logged. Any request code other than 1 or 2 is ignored here
        // and goes on to the superclass.
        if (resCode == RESULT_OK) {
            if (reqCode == 1) {
                if (messageFragment != null && messageFragment.isVisible()) {
                    messageFragment.handleCameraResult(data);
                }
            } else if (reqCode == 2) {
                if (messageFragment != null && messageFragment.isVisible()) {
                    messageFragment.handleGalleryResult(data);
                }
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The superclass still handles the home item afterwards, whether or not a draft was
            // saved.
            saveDraft();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Never calls finish() itself. With no fragment, a fragment not added or no content, it only logs.
     */
    private void saveDraft() {
        if (messageFragment != null && messageFragment.isAdded()) {
            if (messageFragment.hasContent()) {
                messageFragment.saveOrSendMessage(this, true, true, 0);
                return;
            }
            // An added fragment with no content logs this warning and then the error below as
            // well.
            AppLog.warn("Failed execute saveDraft() msg or title is Empty.");
        }
        AppLog.error("Failed execute saveDraft(). Because pmfragment is invalid.");
    }
}
