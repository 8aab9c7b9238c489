/*
 * Shows a bottom-anchored dialog that offers three image sources plus a cancel row, and reports
 * the choice to the listener passed to the constructor. onCreateDialog inflates the layout and
 * wires each row. A tap first calls the listener, with 1, 2 or 3 for a source or onCancelled for
 * cancel, and then dismisses the dialog. onStart then pins the window to the bottom edge at full
 * width and turns off cancelling, so the user can close the dialog only through these four rows.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;

public class ImageSourceDialogFragment extends DialogFragment {

    public interface ImageSourceListener {
        void onImageSourceSelected(int selectionType);
        void onCancelled();
    }

    /**
     * Must be non-null before any row is tapped, because every click handler calls it without a
     * check.
     */
    private ImageSourceListener listener;

    public ImageSourceDialogFragment(ImageSourceListener imageSourceListener) {
        this.listener = imageSourceListener;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = this.getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Anchors the window to the bottom of the screen so the dialog sits like a bottom
            // sheet; the changed attributes only take effect once they are written back with
            // setAttributes.
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
            // With cancelling off, Back and taps outside the dialog do not close it, so a
            // user-driven close always goes through a row and the listener hears about it.
            getDialog().setCancelable(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clears the window's default background so only the inflated layout is drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());

        dialog.setContentView(R.layout.layout_choose_image_bottom_sheet);

        TextView cancelTV = dialog.findViewById(R.id.tvCancel);
        LinearLayoutCompat photoLibraryButton = dialog.findViewById(R.id.llcPhotoLibrary);
        LinearLayoutCompat takePhotoButton = dialog.findViewById(R.id.llcTakePhoto);
        LinearLayoutCompat browseButton = dialog.findViewById(R.id.llcBrowse);

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is reported through its own callback rather than a selection code, so
                // callers can tell it apart from the three sources.
                listener.onCancelled();
                dismiss();
            }
        });

        // selection types: 1 = photo library, 2 = take photo, 3 = browse
        photoLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onImageSourceSelected(1);
                dismiss();
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onImageSourceSelected(2);
                dismiss();
            }
        });

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onImageSourceSelected(3);
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
