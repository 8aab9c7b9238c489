/*
 * Shows the fragment's tag button while the watched view has focus, and sets it to GONE, so it
 * takes no layout space, when focus leaves.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.view.View;

class FocusToggleListener implements View.OnFocusChangeListener {
  PostMessageFragment fragment;
  FocusToggleListener(PostMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {

    if (hasFocus) {
      fragment.tagButton.setVisibility(View.VISIBLE);
    } else {
      fragment.tagButton.setVisibility(View.GONE);
    }
  }


}
