/*
 * Builds and shows a reusable alert dialog whose result goes back to the activity or fragment that
 * created it. The nested Builder collects the title, message, button labels, a request code and an
 * optional params bundle. show() packs these into the fragment's arguments and adds the fragment
 * through the host fragment's child manager or the activity's manager. On attach, the fragment
 * picks that host as its listener. onCreateDialog rebuilds the dialog from the arguments alone,
 * and each click or cancel calls back with the stored request code and params.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;

public final class AlertDialogFragment extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach, so callbacks reach the host only while this
     * fragment is attached.
     */
    private OnDialogResultListener listener;

    /**
     * Callback contract for the host; requestCode and params come back unchanged from the Builder,
     * so one host can tell several dialogs apart.
     */
    public interface OnDialogResultListener {
        /**
         * button is the DialogInterface constant of the positive or neutral button, or the
         * zero-based index of a tapped list item.
         */
        void onButtonClick(int requestCode, int button, Bundle params);

        /**
         * Also called when the dialog is cancelled by back press or an outside touch, through
         * onCancel.
         */
        void onNegativeClick(int requestCode, Bundle bundle);
    }

    /**
     * Holds dialog settings in fields that show() copies into the fragment arguments; each
     * constructor sets one host and leaves the other null, and show() tries the fragment host
     * first.
     */
    public static class Builder {
        final AppCompatActivity activity;
        boolean cancelable = true;
        final Fragment fragment;
        String[] items;
        String message;
        String negativeLabel;
        String neutralLabel;
        Bundle params;
        String positiveLabel;
        /**
         * Hosts receive -1 unchanged when setRequestCode is never called.
         */
        int requestCode = -1;
        /**
         * Every dialog shown through a Builder is added under this same tag.
         */
        String tag = "default";
        String title;

        /**
         * The intersection bound makes the compiler require that the activity implements
         * OnDialogResultListener, which onAttach relies on when it casts the host.
         */
        public <T extends AppCompatActivity & OnDialogResultListener> Builder(T activity) {
            this.activity = activity;
            this.fragment = null;
        }

        /**
         * The fragment becomes the dialog's parent, and onAttach casts that parent to the listener
         * without a check, so this bound is what keeps the cast valid.
         */
        public <F extends Fragment & OnDialogResultListener> Builder(F fragment) {
            this.fragment = fragment;
            this.activity = null;
        }

        /**
         * Returns null when the activity is finishing, or when the fragment is not visible, has no
         * activity, or its activity is finishing; the resource setters treat null as a reason to
         * skip the lookup.
         */
        private Context getContext() {
            Activity activity = this.activity;
            if (!(activity == null || activity.isFinishing())) {
                return this.activity.getApplicationContext();
            }
            Fragment fragment = this.fragment;
            if (fragment == null || !fragment.isVisible() || this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing()) {
                return null;
            }
            return this.fragment.getActivity().getApplicationContext();
        }

        private Builder self() {
            return this;
        }

        /**
         * Resource setters resolve the string immediately; if getContext() is null, the field
         * keeps its earlier value (null by default), and onCreateDialog then leaves that part out.
         */
        public Builder setTitleRes(int resId) {
            if (getContext() != null) {
                setTitle(getContext().getString(resId));
            }
            return self();
        }

        public Builder setTitle(String message) {
            this.title = message;
            return self();
        }

        public Builder setMessageRes(int resId) {
            if (getContext() != null) {
                setMessage(getContext().getString(resId));
            }
            return self();
        }

        /**
         * Converts to String, so styled spans are dropped, and a null message throws
         * NullPointerException at toString().
         */
        public Builder setMessage(CharSequence message) {
            return setMessage(message.toString());
        }

        public Builder setMessage(String message) {
            this.message = message;
            return self();
        }

        public Builder setNegativeLabelRes(int negativeLabel) {
            if (getContext() != null) {
                setNegativeLabel(getContext().getString(negativeLabel));
            }
            return self();
        }

        public Builder setNegativeLabel(String negativeLabel) {
            this.negativeLabel = negativeLabel;
            return self();
        }

        /**
         * Stores a new Bundle built from params, so later puts on the caller's bundle do not
         * change what the callbacks receive.
         */
        public Builder setParams(Bundle params) {
            this.params = new Bundle(params);
            return self();
        }

        public Builder setPositiveLabelRes(int positiveLabel) {
            if (getContext() != null) {
                setPositiveLabel(getContext().getString(positiveLabel));
            }
            return self();
        }

        public Builder setPositiveLabel(String positiveLabel) {
            this.positiveLabel = positiveLabel;
            return self();
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return self();
        }

        /**
         * The string keys written here are the ones onCreateDialog and resolveRequestCode read
         * back; null values are stored as they are and read back as null.
         */
        public void show() {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putStringArray("items", items);
            args.putString("positive_label", positiveLabel);
            args.putString("neutral_label", neutralLabel);
            args.putString("negative_label", negativeLabel);
            args.putBoolean("cancelable", cancelable);
            args.putInt("request_code", requestCode);
            // Without params the key is absent, so both callbacks receive a null bundle.
            if (params != null) {
                args.putBundle("params", params);
            }
            Fragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            // Committing after state is saved throws, so the fragment host is used only before
            // that point and while its activity is alive; otherwise the activity is tried, and if
            // neither qualifies nothing is shown.
            if (this.fragment != null && !this.fragment.isStateSaved() && this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing()) {
                this.fragment.getChildFragmentManager().beginTransaction().add(fragment, tag).commit();
            } else if (activity != null && !activity.isFinishing()) {
                activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).commit();
            }
        }
    }

    /**
     * show() always writes request_code, so getTargetRequestCode() is only used when the bundle from getArguments() lacks that
     * key.
     */
    private int resolveRequestCode() {
        return getArguments().containsKey("request_code") ? getArguments().getInt("request_code") : getTargetRequestCode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to its former host.
        this.listener = null;
    }

    /**
     * Each part is added only when present and non-empty, so setTitle("") gives a dialog with no
     * title.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One listener serves list items and all three buttons; which is -1 for positive, -2 for
        // negative, -3 for neutral, or 0 and up for an item index.
        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissal comes before the callback, so the dialog is already closing when the
                // host reacts.
                AlertDialogFragment.this.dismiss();
                // Positive, neutral and list item indexes all go to onButtonClick.
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    AlertDialogFragment.this.listener.onButtonClick(AlertDialogFragment.this.resolveRequestCode(), which, AlertDialogFragment.this.getArguments().getBundle("params"));
                } else {
                    AlertDialogFragment.this.listener.onNegativeClick(AlertDialogFragment.this.resolveRequestCode(), AlertDialogFragment.this.getArguments().getBundle("params"));
                }
            }
        };
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String[] items = getArguments().getStringArray("items");
        String positiveLabel = getArguments().getString("positive_label");
        String neutralLabel = getArguments().getString("neutral_label");
        String negativeLabel = getArguments().getString("negative_label");
        // A missing key reads as false, but show() always writes this key.
        boolean cancelable = getArguments().getBoolean("cancelable");
        // Cancelling a cancelable dialog runs onCancel, which reports it the same way as the
        // negative button.
        setCancelable(cancelable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // An empty array is treated the same as no items.
        if (items != null && items.length > 0) {
            builder.setItems(items, onButtonClickListener);
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, onButtonClickListener);
        }
        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, onButtonClickListener);
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, onButtonClickListener);
        }
        final AlertDialog dialog = builder.create();
        // Buttons can only be reached once the dialog is shown, so coloring waits for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // -2 is DialogInterface.BUTTON_NEGATIVE; the negative and positive buttons get the
                // same activated color.
                dialog.getButton(-2).setTextColor(ContextCompat.getColor(AlertDialogFragment.this.requireContext(), R.color.option_button_activated));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AlertDialogFragment.this.requireContext(), R.color.option_button_activated));
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Passes the same request code and params as the button path, so the host can handle
        // cancel and negative alike.
        this.listener.onNegativeClick(resolveRequestCode(), getArguments().getBundle("params"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The target fragment takes precedence; otherwise the host activity must implement the listener.
        Fragment targetFragment = getParentFragment();
        // A parent fragment is cast without a check; the Builder's fragment constructor guarantees
        // it implements the listener when the dialog was added through it.
        if (targetFragment != null) {
            this.listener = (OnDialogResultListener) targetFragment;
            return;
        }
        Context activity = getActivity();
        if (activity instanceof OnDialogResultListener) {
            this.listener = (OnDialogResultListener) activity;
            return;
        }
        // Reached when there is no parent fragment and the activity does not implement the
        // listener.
        throw new IllegalStateException();
    }
}
