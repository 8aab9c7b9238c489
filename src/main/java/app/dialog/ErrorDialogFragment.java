/*
 * Shows an error message parsed from HTML in a centred dialog and records in DialogPrefs whether
 * an error dialog is showing. show sets the flag to true. Both dismiss and cancel clear it,
 * refresh the current page when the host is a CourseSelectionActivity, and call the listener 500
 * ms later. The context and listener are static, so every instance shares them and the latest
 * newInstance or setDismissListener call replaces them for all.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;

import app.net.DialogPrefs;

public class ErrorDialogFragment extends DialogFragment {
    private String errorMessage;
    TextView errorTextView;
    /**
     * Static and shared; each newInstance call overwrites it, and onCreate fills it with the
     * application context if it is still null.
     */
    public static Context appContext;
    /**
     * Static, so a listener set on one dialog also fires when any other instance closes.
     */
    public static DismissListener dismissListener;

    /**
     * Marks the dialog as no longer showing, refreshes the course page and notifies the listener.
     */
    private void notifyDismissed() {
        DialogPrefs.setShowingDialog(appContext, Boolean.FALSE);
        if (getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).refreshCurrentPage();
        }
        // Add a delay before calling the dismissCallback
        Handler handler = new Handler();
        // The Handler uses the looper of the calling thread. Because dismissCallback is static,
        // the delayed call reads whatever listener is set when it runs, not the fragment.
        handler.postDelayed(ErrorDialogFragment::dismissCallback, 500L);
    }

    private static void dismissCallback() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public static ErrorDialogFragment newInstance(String errorMessage, Context context) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        // Keeping the message in the arguments lets it survive recreation, unlike the static
        // context.
        args.putString("ERROR_MESSAGE", errorMessage);
        fragment.setArguments(args);
        appContext = context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after the process died was not made by newInstance.
        if (appContext == null) {
            appContext = requireContext().getApplicationContext();
        }
        if (getArguments() != null) {
            errorMessage = getArguments().getString("ERROR_MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_network_dialog, container, false);

        errorTextView = view.findViewById(R.id.tvError);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // Compact mode separates block elements with single line breaks.
            errorTextView.setText(Html.fromHtml(errorMessage, Html.FROM_HTML_MODE_COMPACT));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The user can close the dialog with back or by touching outside, and that path goes
            // through onCancel.
            getDialog().setCancelable(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If there was an error message passed in arguments, display it initially
        if (errorMessage != null) {
            showErrorMessage(errorMessage);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the dialog closes so the flag is cleared and the listeners are notified.
        notifyDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog); // Call the superclass method to handle any default behavior
        // A cancel by the user arrives here rather than through dismiss(), so both ways of closing
        // report the dismissal.
        notifyDismissed();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag); // Call the superclass method to show the dialog
        // The flag is set straight after show is requested, since the fragment transaction itself
        // commits later.
        DialogPrefs.setShowingDialog(appContext, Boolean.TRUE);
    }

    // Method to update the error message shown in the dialog
    public void showErrorMessage(String message) {
        this.errorMessage = message;
        // Before the view exists, only the field is updated, and onCreateView applies it later.
        if (message != null && getView() != null) {
            // Update the TextView if it's already created
            errorTextView = getView().findViewById(R.id.tvError);
            errorTextView.setText(Html.fromHtml(errorMessage, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        // Writes the shared static field, not a per-instance one.
        ErrorDialogFragment.dismissListener = dismissListener;
    }
}
