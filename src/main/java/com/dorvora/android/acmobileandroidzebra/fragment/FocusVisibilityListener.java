/*
 * Shows the owning fragment's tag button while the watched view has focus, and removes it from
 * layout (GONE) when focus leaves, reading tagButton at each change.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.view.View;

class FocusVisibilityListener implements View.OnFocusChangeListener {
    final PostMessageFragment2 fragment;

    FocusVisibilityListener(PostMessageFragment2 fragment) {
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
