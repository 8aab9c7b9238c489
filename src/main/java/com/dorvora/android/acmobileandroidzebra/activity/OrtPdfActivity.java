/*
 * Shows a PDF through an OrtPdfFragment built from the intent's "url" extra, after setting the app
 * language, layout and toolbar title. A screen view is logged on each resume.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.OrtPdfFragment;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;

public class   OrtPdfActivity extends BaseActivity {
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which gives null for an absent
     * extra.
     */
    private String url = "";
    private String fragmentName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CampusUtils.initLanguage(this);
        setContentView(R.layout.activity_openlinks);
        setToolbarTitle("田中花子通信PDF版", true);

        Intent intent = getIntent();
        fragmentName = intent.getStringExtra("fragmentName");
        url = intent.getStringExtra("url");

        // The fragment is placed only when the container exists and the "fragmentName" extra is
        // exactly "OrtPdfFragment"; otherwise the layout stays empty. replace() is used instead of
        // add(), so a recreated activity swaps in a new fragment rather than stacking a second
        // one.
        if (findViewById(R.id.fragment_open_link) != null && "OrtPdfFragment".equals(fragmentName)) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.fragment_open_link, OrtPdfFragment.newInstance(url));
            trans.commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        FAUtil.logScreenView(this, FAUtil.ScreenName.OrtPdfActivity);
    }
}
