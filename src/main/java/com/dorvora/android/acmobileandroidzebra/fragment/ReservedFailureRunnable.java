/*
 * Runs on the ReservedSaveThread's handler after saving a message fails. If the fragment's
 * activity is still alive, it shows a save-failed toast, clears the listener's in-progress state
 * and hides the soft keyboard from the message field; otherwise it does nothing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class ReservedFailureRunnable implements  Runnable {
  ReservedSaveThread saveThread;

  ReservedFailureRunnable(ReservedSaveThread saveThread) {
    this.saveThread = saveThread;
  }
  @Override
  public void run() {
    if ( CampusUtils.isActivityAlive(saveThread.fragment.getActivity()) ) {

      CampusUtils.showToast(saveThread.context,
          saveThread.context.getString(R.string.fail_save_draft_to_device));

      saveThread.fragment.getListener().setInProgress(false);

      InputMethodManager imm = (InputMethodManager) saveThread.fragment.getActivity()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(saveThread.fragment.getMessageEdit().getWindowToken(), 0);

    }
  }
}
