/*
 * Asks the user for a handle in a single text field and reports either the entered text or a
 * cancel to a parent fragment or the activity. onAttach chooses the listener, and onCreateDialog
 * builds the dialog, prefilled from the userHandle argument. onShow then replaces the OK handler
 * so that empty input shows a toast instead of closing the dialog. OK and back close the dialog
 * only when a listener is set, and outside touches never close it.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;

public class UserHandleDialogFragment extends DialogFragment {
    /**
     * Assigned in onAttach and cleared in onDetach; every callback checks it for null before use.
     */
    private OnHandleListener listener;

    public interface OnHandleListener {
        void onHandleCancelled();

        void onHandleEntered(String str);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText handleInput = new EditText(getActivity());
        handleInput.setFocusable(true);
        handleInput.setFocusableInTouchMode(true);
        // Plain single-line text.
        handleInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Without a userHandle argument the field starts empty.
        BaseBundle userBundle = getArguments();
        if (userBundle != null && userBundle.containsKey("userHandle")) {
            handleInput.setText(userBundle.getString("userHandle"));
        }
        // The positive button gets a null listener here because its real handler is installed in
        // onShow, once the button exists.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.handle_setting_dialog_title)
                .setView(handleInput)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (UserHandleDialogFragment.this.listener != null) {
                            UserHandleDialogFragment.this.listener.onHandleCancelled();
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // -1 is BUTTON_POSITIVE; a View.OnClickListener on the button replaces
                // AlertDialog's automatic dismissal, so the dialog stays open until input is
                // accepted.
                alertDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserHandleDialogFragment.this.listener != null) {
                            // Any non-empty text is accepted, whitespace included; empty text
                            // shows a toast and keeps the dialog open.
                            if (handleInput.getText().toString().length() > 0) {
                                UserHandleDialogFragment.this.listener.onHandleEntered(handleInput.getText().toString());
                                dialog.dismiss();
                                return;
                            }
                            Toast.makeText(UserHandleDialogFragment.this.getContext(), R.string.handle_setting_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // -2 is BUTTON_NEGATIVE; both buttons get the same color, resolved with no theme.
                alertDialog.getButton(-2).setTextColor(UserHandleDialogFragment.this.getResources().getColor(R.color.option_button_activated, null));
                alertDialog.getButton(-1).setTextColor(UserHandleDialogFragment.this.getResources().getColor(R.color.option_button_activated, null));
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the key-up of keycode 4 (back); key-down returns false and passes
                // on, while consuming the key-up keeps the framework's default cancel from
                // running.
                if (event.getAction() != 1 || keyCode != 4) {
                    return false;
                }
                if (UserHandleDialogFragment.this.listener != null) {
                    UserHandleDialogFragment.this.listener.onHandleCancelled();
                    dialog.dismiss();
                }
                // Returns true even without a listener, so back then leaves the dialog open.
                return true;
            }
        });
        // Outside touches are ignored, so only the buttons or back can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible when the window appears, so the user can type
        // right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment is cast without a check and must implement OnHandleListener,
        // otherwise the cast throws ClassCastException.
        Fragment targetFragment = getParentFragment();
        if (targetFragment != null) {
            this.listener = (OnHandleListener) targetFragment;
            return;
        }
        Context host = getActivity();
        if (host instanceof OnHandleListener) {
            this.listener = (OnHandleListener) host;
            return;
        }
        // Reached when there is no parent fragment and the activity does not implement
        // OnHandleListener.
        throw new IllegalStateException();
    }
}
