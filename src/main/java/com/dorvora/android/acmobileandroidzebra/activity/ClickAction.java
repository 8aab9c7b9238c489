package com.dorvora.android.acmobileandroidzebra.activity;

/**
 * Callbacks of the toolbar's back and more buttons in StatusBarBaseActivity.
 */
public interface ClickAction {
    void onInitialized();

    void onRefresh();
}
