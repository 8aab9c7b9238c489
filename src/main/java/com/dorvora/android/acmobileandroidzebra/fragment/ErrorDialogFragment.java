package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import java.util.Locale;

import dialog.ErrorDialog;

public class ErrorDialogFragment extends Fragment {
    public ErrorDialog errorDialog;

    @Override
    public void A2( Bundle savedInstanceState) {
        super.A2( savedInstanceState);
        // Any display language other than exactly "English" gets the Japanese error title.
        String title = (Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString();
        errorDialog = ErrorDialog.newInstance(title, B3());
    }

    // Pops the back stack when the hosting activity can still be used.
    void showErrorAndPop() {
        if (CampusUtils.isActivityActive(p1())) {
            p1().x0().W0();
        }
    }
}
