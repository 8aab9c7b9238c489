/*
 * Shows a bottom-anchored dialog that offers either resuming or pausing a video download, chosen
 * from a status code carried in the fragment arguments. createInstance stores the status under
 * "downloadStatus" and keeps the listener in a field. onCreateDialog turns the code back into a
 * VideoFileStatus, sets the title and action texts, and wires the action text and the cancel
 * button. onActionClicked then makes at most one listener call and closes the dialog.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;

public class DownloadActionDialog extends DialogFragment {
    /**
     * Set only through the one-argument constructor, so it is not restored when the framework
     * recreates the dialog through the no-argument constructor.
     */
    private DownloadActionListener listener;

    /**
     * Filled in onCreateDialog from the arguments; onActionClicked reads it, so it is set before
     * any tap can reach that method.
     */
    private VideoFileStatus status;
    private AppCompatTextView titleView;
    private AppCompatTextView actionView;
    private AppCompatButton cancelButton;

    /**
     * Needed so the framework can recreate the fragment; in that case the listener stays null.
     */
    public DownloadActionDialog() {
    }

    public DownloadActionDialog(DownloadActionListener listener) {
        this.listener = listener;
    }

    public static DownloadActionDialog createInstance(VideoFileStatus videoStatus, DownloadActionListener listener) {
        DownloadActionDialog dialog = new DownloadActionDialog(listener);
        Bundle args = new Bundle();

        // Only the integer status goes into the arguments, so the status survives recreation while
        // the listener does not.
        args.putInt("downloadStatus", videoStatus.getStatus());
        dialog.setArguments(args);
        return dialog;
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Status NG selects resume and every other status selects pause, so at most one listener
     * callback fires per tap. The dialog closes either way.
     */
    private void onActionClicked(View view) {
        if (this.listener == null) {
            // No listener is attached after the fragment was recreated.
        } else if (this.status == VideoFileStatus.NG) {
            this.listener.onResume();
        } else {
            this.listener.onPause();
        }
        dismiss();
    }

    private void styleButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        // -2 is the value of DialogInterface.BUTTON_NEGATIVE, so the two calls give the negative
        // and positive buttons the same color.
        dialog.getButton(-2)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources()
                        .getColor(R.color.option_button_activated, null));
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the key is absent, the default code 1 is handed to VideoFileStatus.getDownload.
        status = VideoFileStatus.getDownload(getArguments().getInt("downloadStatus", 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.dialog_download_action, null);

        this.actionView = customLayout.findViewById(R.id.tvDownloadAct);
        this.titleView = customLayout.findViewById(R.id.tvDownloadActTitle);
        this.cancelButton = customLayout.findViewById(R.id.btCancel);

        this.cancelButton.setOnClickListener(view -> {
            onCancelClicked(view);
        });

        // NG is the only status that shows the resume texts, which matches the branch in
        // onActionClicked, so the label and the callback agree.
        if(status == VideoFileStatus.NG){
            this.titleView.setText(getString(R.string.resume_download));
            this.actionView.setText(getString(R.string.resume));
        } else{
            this.titleView.setText(getString(R.string.isDownloading));
            this.actionView.setText(getString(R.string.pauseDownload));
        }

        this.actionView.setOnClickListener(view -> {
            onActionClicked(view);
        });

        builder.setView(customLayout);

        AlertDialog dialog = builder.create();
        // Button coloring is deferred to the show listener, which runs once the dialog is
        // displayed.
        dialog.setOnShowListener(dialogInterface -> {
            styleButtons(dialog, dialogInterface);
        });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(getActivity().getDrawable(R.color.transparent_white));

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Assigns the flag rather than adding it, so FLAG_DIM_BEHIND replaces whatever flags the
        // window had and dims the activity behind the dialog.
        wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        return dialog;
    }

    public interface DownloadActionListener {
        void onResume();
        void onPause();
    }

}
