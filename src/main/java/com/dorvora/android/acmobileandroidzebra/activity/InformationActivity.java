/*
 * Shows a web portal page in a WebPortalFragment. The account, token, URL and title come from the
 * intent on the first start and from the saved state afterwards, and are saved again in
 * onSaveInstanceState. The portal domain is looked up in the default shared preferences by
 * organization id: first the account's push organization, then its own organization. Back steps
 * through the WebView's history while it is focused and can go back; otherwise it leaves the
 * activity.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.WebPortalFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.WebViewProvider;

public class InformationActivity extends StatusBarBaseActivity {

    private Fragment fragment;
    private String url;
    private String accountId;
    private String authToken;
    private String title;

    public InformationActivity() {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // The cast relies on onCreate having set fragment to a WebPortalFragment that provides the
        // WebView.
        WebView webView = ((WebViewProvider) fragment)
                .getWebView();
        // Focus is required, so if the WebView lost focus, back leaves the screen even when it has
        // history.
        if (webView != null && webView.isFocused()
                && webView.canGoBack()) {
            webView.goBack();
        } else {

            super.onBackPressed();
            // finish() after the base handling closes the activity in every case.
            this.finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            accountId = intent.getStringExtra("accountId");
            authToken = intent.getStringExtra("authToken");
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
        } else {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        }
        setToolbarTitle(title, Boolean.valueOf(true));

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
            
        String domain = null;
        // The keys are built from the account id: account "abc" reads "abc_push_org" and then
        // "portalDomain_" plus that number. A missing id gives -1, so the lookup becomes
        // "portalDomain_-1".
        int orgId = sp.getInt(accountId
                    + "_push_org", -1);
        domain = sp.getString(
                "portalDomain_" + orgId,
                "");
        // fall back to the account's own organization when no push organization domain is stored
        if (domain.equals("")) {
            orgId = sp.getInt(
                        accountId + "_org", -1);
            domain = sp.getString(
                        "portalDomain_" + orgId,
                        "");
        }

        FragmentManager fm = getSupportFragmentManager();
        // Each onCreate, including one after recreation, replaces the container with a new
        // fragment built from the current fields.
        FragmentTransaction m = fm.beginTransaction();
        fragment = WebPortalFragment.newInstance(url, domain, accountId, authToken);
        m.replace(R.id.fragment_information, fragment);
        m.commit();
    }

    /**
     * Any menu item acts as back and is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putString("url", url);
        outState.putString("title", title);
    }

}
