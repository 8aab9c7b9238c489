/*
 * Sizes the home fragment's spacer view once the root layout has been measured, then refreshes the
 * fragment's loading state. It compares the measured root height with the expected height passed
 * in, and acts only when the network is available and a real height was measured.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final HomeFragment fragment;
        private final int layoutHeight;

        LayoutReadyListener(HomeFragment fragment, int layoutHeight) {
            this.fragment = fragment;
            this.layoutHeight = layoutHeight;
        }

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so its sizing runs on just the first layout pass
            // and is not repeated by the layout its own changes cause.
            fragment.getRootLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int currentRootLayoutHeight = fragment.getRootLayout().getMeasuredHeight();
            if (CampusUtils.isNetworkAvailable(fragment.getContext()) && currentRootLayoutHeight != 0) {
                if (currentRootLayoutHeight < layoutHeight) {
                    // Both heights are raw pixels, so the 100 here is a pixel gap and not dp. For
                    // example, with an expected height of 1200 and a measured one of 1000, the 200
                    // gap becomes a spacer of 200px plus 65dp. A 50 gap falls back to a 100dp
                    // spacer.
                    if (layoutHeight - currentRootLayoutHeight < 100)
                        fragment.getSpacerView().setLayoutParams(
                                new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                fragment.dpToPx(fragment.getContext(), 100)
                                        )
                        );
                    else
                        fragment.getSpacerView().setLayoutParams(
                                new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                (layoutHeight - currentRootLayoutHeight) + fragment.dpToPx(fragment.getContext(), 65)
                                        )
                        );
                } else {
                    fragment.getSpacerView().setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            fragment.dpToPx(fragment.getContext(), 100)
                    ));
                }

                // The loading state is refreshed only on the branch that resized the spacer.
                fragment.setLoadingState(fragment.isMarkRequested());
            }
        }
    }
