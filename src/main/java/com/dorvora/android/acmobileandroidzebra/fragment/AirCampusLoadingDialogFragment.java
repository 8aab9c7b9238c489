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
import com.dorvora.android.acmobileandroidzebra.util.TextUtil2;

/**
 * ローディングダイアログ
 */
public class AirCampusLoadingDialogFragment extends DialogFragment {
    /**
     * 0 keeps the layout's own loading text; any other value is used as a string resource id.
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
        if (this.u1() != null) {
            this.messageId = this.u1().getInt("messageId", 0);
            this.title = this.u1().getString("title");
        }
        TextView loadingText = view.findViewById(R.id.aircampus_loading);
        if (messageId != 0) {
            loadingText.setText(messageId);
        }
        TextView titleView = view.findViewById(R.id.aircampus_title);
        if (TextUtil2.isNotEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            // The title is shown only when non-empty, padded with five spaces on each side.
            titleView.setText("     "+this.title+"     ");
        }
        return view;
    }

    @Override
    public void H2() {
        if (hasDialog() && R1()) {
            o4().setOnDismissListener(null);
        }
        super.H2();
    }

    @Override
    public Dialog k4(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(B3());
        Window w = dialog.getWindow();
        if (w != null) {
            w.requestFeature(Window.FEATURE_NO_TITLE);
            // Clears FLAG_DIM_BEHIND so the screen behind the dialog stays undimmed.
            w.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Outside touches do not dismiss the dialog; cancelling with back stays at the Dialog
        // default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public boolean hasDialog() {
        return i4() != null;
    }

}
