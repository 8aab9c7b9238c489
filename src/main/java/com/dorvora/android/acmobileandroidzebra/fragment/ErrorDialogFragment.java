/*
 * Fragment that builds an error dialog titled in the device's language and can pop its activity's
 * back stack when that activity is still usable.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import java.util.Locale;

public class ErrorDialogFragment extends Fragment {
    public app.dialog.ErrorDialogFragment errorDialog;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // getDisplayLanguage() names the language in the default locale itself, so only an English
        // default yields "English"; every other language gets the Japanese title.
        String title = (Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString();
        errorDialog = app.dialog.ErrorDialogFragment.newInstance(title, requireContext());
    }

    // Pops the back stack when the hosting activity can still be used.
    void showErrorAndPop() {
        if (CampusUtils.isActivityActive(getActivity())) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
