package com.dorvora.android.acmobileandroidzebra.activity;

/**
 * Base of the discussion and PDF screens: the toolbar, edge-to-edge layout and inset handling of
 * StatusBarBaseActivity.
 */
public class BaseActivity extends StatusBarBaseActivity {
}
