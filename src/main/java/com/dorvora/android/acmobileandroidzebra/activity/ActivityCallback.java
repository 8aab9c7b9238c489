/*
 * Callback contract with one hook for finished initialization and one for refreshes.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

interface ActivityCallback {

    void onInitialized();

    void onRefresh();
}
