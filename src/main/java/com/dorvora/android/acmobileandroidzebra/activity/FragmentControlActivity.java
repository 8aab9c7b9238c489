/*
 * A base activity whose two fragment callbacks are empty; they act only where a subclass overrides
 * them.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

public class FragmentControlActivity extends StatusBarBaseActivity {

    public void onFragmentStatusChanged(String fragmentTag, boolean running) {

    }

    public void onFragmentVisibilityChanged(boolean visible) {

    }

}
