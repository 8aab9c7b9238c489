/*
 * Builds a loading dialog from the dialog_loading layout, centered on a transparent window
 * background. When the dialog is shown, its negative and positive buttons are tinted with the
 * option_button_activated color.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;

public class LoadingDialogFragment extends DialogFragment {
    // Tints the negative (-2) and positive (-1) buttons.
    private void applyButtonColors(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(-2).setTextColor(getResources().getColor(
            R.color.option_button_activated, null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(
            R.color.option_button_activated, null));
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Builder builder = new Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_loading, null));
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons are only reachable after the dialog is shown, so the tinting waits
        // for the show event.
        dialog.setOnShowListener(
                dialogInterface -> applyButtonColors(dialog, dialogInterface));
        Window window = dialog.getWindow();
        // A transparent background leaves only the inflated layout visible, without the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }
}
