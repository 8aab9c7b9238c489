/*
 * Builds the URL for the test or answer button and opens it in an EnqueteFragment inside the
 * course screen, then closes the learning dialog. It runs on the listener's Handler after the
 * click, using the view the listener recorded.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class LinkOpenRunnable implements Runnable {
  final ExternalLinkListener listener;

  LinkOpenRunnable(ExternalLinkListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {

    StringBuilder s;
    // For the test button with a non-empty lecture title, the title is the URL prefix. The
    // percent-encoded account id and auth token follow as u and a; the answer button does the same
    // with the subject.
    if (!listener.params.getLectureTitle().equals("") && ExternalLinkListener.getView(listener).getId() == R.id.test) {
      s = new StringBuilder(listener.params.getLectureTitle());
      s.append("&u=").append(Uri.encode(listener.params.getAccountId()));
      s.append("&a=").append(Uri.encode(listener.params.getAuthToken()));
    } else if (!listener.params.getSubject().equals("") && ExternalLinkListener.getView(listener).getId() == R.id.answer) {
      s = new StringBuilder(listener.params.getSubject());
      s.append("&u=").append(Uri.encode(listener.params.getAccountId()));
      s.append("&a=").append(Uri.encode(listener.params.getAuthToken()));
    } else {
      // The fallback for either button when its prefix is empty. For example, code 40 gives
      // bblExecLoUrl + "?t=40&lid=" + session number, then pid, sid and cid from term, instructor
      // and course code; none of these values is encoded.
      s = new StringBuilder(CampusUtils.bblExecLoUrl);
      s.append("?");
      s.append("t=").append(listener.code);
      s.append("&lid=").append(listener.params.getSessionNo());
      s.append("&pid=").append(listener.params.getTerm());
      s.append("&sid=").append(listener.params.getInstructor());
      s.append("&cid=").append(listener.params.getCourseCode());
    }

    ExternalLinkListener.setUrl(listener, s.toString());

    AppLog.info("start_url=" + listener.startUrl);
    // The URL is stored on the listener first and read back here; a null or empty URL skips the
    // fragment.
    if (ExternalLinkListener.getUrl(listener) != null && !"".equals(ExternalLinkListener.getUrl(listener))) {
      Fragment e = new EnqueteFragment();
      Bundle b = new Bundle();
      b.putString("start_url", listener.startUrl);
      b.putString("enquete_url", ExternalLinkListener.getUrl(listener));
      // The flags and close texts tell EnqueteFragment how to start and how to label its close
      // action.
      b.putBoolean("clear_history", true);

      // 理解度調査の閉じるボタンの文言を設定
      b.putInt("close_button", R.string.enquete_close_comprehension);
      b.putInt("close_message", R.string.enquete_close_comprehension_message);
      e.setArguments(b);

      // Shown only when the owner's activity is a CourseItemActivity.
      listener.owner.showInCourse(e);
    }

    // Dismissed whether or not a fragment was shown.
    LearningFragment.dialog.dismiss();
  }
}
