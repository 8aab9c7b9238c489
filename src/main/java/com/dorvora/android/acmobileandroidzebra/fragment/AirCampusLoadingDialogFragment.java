/*
 * Shows a modal loading dialog whose message and optional title come from the fragment's
 * arguments. onCreateDialog builds a plain Dialog with no title bar and no dimming behind it, and
 * tapping outside does not close it. onCreateView then fills the layout from the "messageId"
 * string resource and the "title" text, and callers close the dialog through dismissIfShowing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

/**
 * ローディングダイアログ
 */
public class AirCampusLoadingDialogFragment extends DialogFragment {
    /**
     * Zero means no message resource was supplied, so the layout's own loading text stays.
     */
    private int messageId = 0;
    private String title = "";

    public static AirCampusLoadingDialogFragment newInstance() {
        return new AirCampusLoadingDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_aircampus_dialog, container, false);
        if (this.getArguments() != null) {
            this.messageId = this.getArguments().getInt("messageId", 0);
            // The title view is shown only when this value is not empty; otherwise the layout's
            // own visibility is left as is.
            this.title = this.getArguments().getString("title");
        }
        TextView loadingText = view.findViewById(R.id.aircampus_loading);
        if (messageId != 0) {
            loadingText.setText(messageId);
        }
        TextView titleView = view.findViewById(R.id.aircampus_title);
        if (StringUtil.isNotEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            // The title is padded with five spaces on each side; for example "Sync" is shown as "
            // Sync     ".
            titleView.setText("     "+this.title+"     ");
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss listener is cleared first, so tearing down the view
        // does not run the fragment's dismiss handling.
        if (hasDialog() && getRetainInstance()) {
            requireDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        Window w = dialog.getWindow();
        if (w != null) {
            w.requestFeature(Window.FEATURE_NO_TITLE);
            // Flags 0 with the mask FLAG_DIM_BEHIND clears only the dim flag, so the screen behind
            // stays undimmed.
            w.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public boolean hasDialog() {
        return getDialog() != null;
    }

    /** Closes the dialog if it is on screen; safe after the state is saved. */
    public void dismissIfShowing() {
        // Checking isShowing first makes a call before show, or a second call, do nothing.
        if (getDialog() != null && getDialog().isShowing()) {
            dismissAllowingStateLoss();
        }
    }

}
