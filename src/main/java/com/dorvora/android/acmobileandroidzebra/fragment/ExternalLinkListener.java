/*
 * Handles the test and answer buttons. A click records the clicked view and posts a
 * LinkOpenRunnable, which builds the target URL from the params, the code and the view's id, and
 * stores it back here.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Handler;
import android.view.View;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;

class ExternalLinkListener implements View.OnClickListener {
  final LearningParams params;
  final int code;
  final String startUrl;
  final LearningFragment owner;
  /**
   * Replaced on every click; LinkOpenRunnable reads its id to choose the URL form.
   */
  private View v;
  private String url;
  private Handler handler;

  ExternalLinkListener(LearningFragment owner,
                       LearningParams params,
                       int code,
                       String startUrl) {
    this.owner = owner;
    this.params = params;
    this.code = code;
    this.startUrl = startUrl;
    this.handler = new Handler();
    // Starts empty and is filled only by LinkOpenRunnable.
    this.url = "";
    this.v = null;
  }

  static String getUrl(ExternalLinkListener listener) {
    return listener.url;
  }

  static View getView(ExternalLinkListener listener) {
    return listener.v;
  }

  static void setUrl(ExternalLinkListener listener, String url) {
    listener.url = url;
  }

  @Override
  public void onClick(View v) {
    this.v = v;
    // Posting runs the link work on a later turn of the handler's queue, after the click callback
    // has returned.
    handler.post(new LinkOpenRunnable(this));
  }
}
