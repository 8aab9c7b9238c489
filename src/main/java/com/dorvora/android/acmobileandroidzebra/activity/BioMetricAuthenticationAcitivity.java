/*
 * Shows BiometricAuthFragment for the account id, auth token and url it receives. On first
 * creation it takes them from the launching intent, and after recreation from the saved state.
 * onSaveInstanceState stores the same three values, so every recreation builds the fragment with
 * them.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.BiometricAuthFragment;

public class BioMetricAuthenticationAcitivity extends StatusBarBaseActivity {
    private String accountId, authToken, url;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        // The title is a fixed string here, not a string resource.
        setToolbarTitle("本人確認", true);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            accountId = intent.getStringExtra("accountId");
            authToken = intent.getStringExtra("authToken");
            url = intent.getStringExtra("url");
        } else {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            url = savedInstanceState.getString("url");
        }
        BiometricAuthFragment biometricAuthFragment = BiometricAuthFragment.newInstance(accountId, authToken, url);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps any restored fragment for the newly built one instead of stacking the two
        // in the container.
        transaction.replace(R.id.fragment_link, biometricAuthFragment);

        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putString("url", url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, home included, acts as back and is reported as handled.
        onBackPressed();
        return true;
    }
}
