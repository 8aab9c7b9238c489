/*
 * Shows a bottom-anchored dialog for writing a lecture memo, either creating a new one or editing
 * an existing one. A factory method puts the account, token, mode and either the program id or a
 * serialized item into the arguments. onCreateView inflates and looks up the views, and
 * onActivityCreated wires them for the chosen mode. The save button checks that the text is
 * non-empty and at most 255 characters after trimming, then hands the item to CommentSyncManager
 * with the current online status. On success the listener is told and the dialog closes. A tap
 * outside the dialog either closes it or first asks to discard unsaved text.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import app.course.api.CommentSyncManager;
import app.course.api.FinishCallback;
import app.course.api.SimpleActionCallback;

public class MemoDialogFragment extends DialogFragment {

    /**
     * The same keys are used for the arguments and the saved instance state, so a recreated
     * fragment reads its state back with the keys it was created with.
     */
    private static final String ARGUMENT_ACCOUNT_ID = "accountId";
    private static final String ARGUMENT_AUTH_TOKEN = "authToken";
    private static final String ARGUMENT_STATUS = "status";
    private static final String ARGUMENT_PRG_PER_ID = "prgPerId";
    private static final String ARGUMENT_ITEM = "item";
    private static final String ARGUMENT_MEMO_TEXT = "memoText";

    private String accountId, authToken;
    private Context context;
    /**
     * An attaching activity that implements MemoListener replaces any listener given to the update
     * factory. A listener kept only in this field is lost when the fragment is recreated, because
     * it is not stored in the bundle.
     */
    private MemoListener listener;
    /**
     * prgPerId is only supplied in insert mode. In update mode the bundle has no such key, so
     * getInt yields 0. videoTime is the playback second stamped on a new memo.
     */
    private int prgPerId, videoTime;
    private ImageButton saveButton;
    private EditText memoEditText;
    /**
     * Holds the trimmed text captured by the last save tap, not live typing. It is what is saved
     * in the instance state and used to seed the editor in insert mode.
     */
    private String memoText;
    private View rootView;
    private TextInputLayout memoInputLayout;
    private TextView countView;
    /**
     * The item being edited, decoded from the arguments. The save button changes its text in place
     * before syncing.
     */
    private LecCommentItem editingItem;

    /**
     * Insert mode needs the program id that the new memo is attached to. No listener is taken
     * here, so callbacks come from the attaching activity.
     */
    public static MemoDialogFragment createInsertFragment(String accountId, String authToken, int prgPerId) {
        MemoDialogFragment insertFragment = new MemoDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_ACCOUNT_ID, accountId);
        arguments.putString(ARGUMENT_AUTH_TOKEN, authToken);
        arguments.putString(ARGUMENT_STATUS, STATE.INSERT.name());
        arguments.putInt(ARGUMENT_PRG_PER_ID, prgPerId);
        insertFragment.setArguments(arguments);
        return insertFragment;
    }

    /**
     * The item is serialized to a string so it fits in the arguments bundle. A serialization
     * failure throws before any fragment is built.
     */
    public static MemoDialogFragment createUpdateFragment(String accountId, String authToken, LecCommentItem item, MemoListener listener) throws IOException {
        String string = LetterCodec.serialize(item);
        MemoDialogFragment updateFragment = new MemoDialogFragment();
        if (listener != null) updateFragment.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_ACCOUNT_ID, accountId);
        arguments.putString(ARGUMENT_AUTH_TOKEN, authToken);
        arguments.putString(ARGUMENT_ITEM, string);
        arguments.putString(ARGUMENT_STATUS, STATE.UPDATE.name());
        updateFragment.setArguments(arguments);
        return updateFragment;
    }

    /**
     * Makes the dialog window span the full width and fit its content's height. This is applied on
     * resume and on configuration change, so the width follows the current screen.
     */
    private void updateDialogLayout() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept for the toasts, colors, confirmation prompt and sync manager used
        // later.
        context = getActivity();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Window features have to be requested before the dialog's content is set, which
            // happens after this method returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            getDialog().getWindow().setDimAmount(0.1f);
        }

        rootView = inflater.inflate(R.layout.fragment_dialog_add_newmemo, container, false);

        countView = rootView.findViewById(R.id.textCount);
        memoEditText = rootView.findViewById(R.id.memo_editText);
        memoInputLayout = rootView.findViewById(R.id.memo_textInputLayout);
        saveButton = rootView.findViewById(R.id.saveButton);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The dismiss message is cleared only while the fragment is still added, before the view
        // is torn down.
        if (getDialog() != null && isAdded()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDialogLayout();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARGUMENT_ACCOUNT_ID, accountId);
        outState.putString(ARGUMENT_AUTH_TOKEN, authToken);
        // The mode is copied from the arguments rather than from a field, because the mode is
        // never stored on the instance.
        outState.putString(ARGUMENT_STATUS, getArguments().getString(ARGUMENT_STATUS));
        outState.putInt(ARGUMENT_PRG_PER_ID, prgPerId);
        // The edited item is not saved here. Update mode always reads it from the arguments again.
        outState.putString(ARGUMENT_MEMO_TEXT, memoText);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onShown fires when the dialog is built, which comes before the views exist.
        if (listener != null) listener.onShown();

        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Outside touches are handled here by hand, since the automatic cancel on outside
                // touch is turned off below.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isOutsideTouch(event)) {

                    // The listener receives the current draft on every outside tap, even when the
                    // dialog then stays open.
                    if (listener != null)
                        listener.onDraftChanged(memoEditText.getText().toString());

                    // Empty text means there is nothing to lose, so the dialog closes without a
                    // prompt.
                    if (memoEditText.getText().toString().isEmpty()) {
                        dismiss();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.close_memo_without_saveing).setTitle(null);

                        // OK closes the memo dialog and drops the draft. Cancel only closes the
                        // prompt, leaving the memo open.
                        builder.setPositiveButton(R.string.ok_button, (dialog, which) -> this.onPositiveClick(dialog, which));

                        builder.setNegativeButton(R.string.cancel, null);

                        AlertDialog _this = builder.create();

                        // The buttons are colored in the show listener because AlertDialog has no
                        // buttons to fetch until it has been shown.
                        _this.setOnShowListener(dialog -> styleButtonsOnShow(_this, dialog));

                        _this.show();
                    }
                }
                // The touch still goes on to normal dispatch whether or not a close or prompt was
                // triggered.
                return super.dispatchTouchEvent(event);
            }

            // A touch counts as outside when its point falls outside the decor view's hit
            // rectangle. Without a window, every touch is treated as inside.
            private boolean isOutsideTouch(MotionEvent event) {
                if (getWindow() != null) {
                    View view = getWindow().getDecorView();
                    Rect outSideRect = new Rect();
                    view.getHitRect(outSideRect);
                    return !outSideRect.contains((int) event.getX(), (int) event.getY());
                }

                return false;
            }

            private void onPositiveClick(DialogInterface dialog, int which) {
                dismiss();
            }

            private void styleButtonsOnShow(AlertDialog alertDialog, DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
            }
        };
        // With automatic cancelling off, only the handler above decides whether an outside tap
        // closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dialog is re-stretched to full width after a rotation or size change.
        updateDialogLayout();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is told after every dismissal, whether it came from a save, the discard
        // prompt or an empty outside tap.
        if (listener != null) listener.onDismissed();
    }

    private enum STATE {
        INSERT, UPDATE;

        /**
         * Returns null for a null or unknown name. The caller treats that as a reason to wire
         * nothing.
         */
        static STATE getEnum(String str) {
            for (STATE element : STATE.values()) {
                if (element.name().equals(str)) return element;
            }

            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        STATE state;

        // A fresh start reads the arguments and starts with empty memo text. A recreation reads
        // the values saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            state = STATE.getEnum(getArguments().getString(ARGUMENT_STATUS));
            accountId = getArguments().getString(ARGUMENT_ACCOUNT_ID);
            authToken = getArguments().getString(ARGUMENT_AUTH_TOKEN);
            prgPerId = getArguments().getInt(ARGUMENT_PRG_PER_ID);
            memoText = "";
        } else {
            state = STATE.getEnum(savedInstanceState.getString(ARGUMENT_STATUS));
            accountId = savedInstanceState.getString(ARGUMENT_ACCOUNT_ID);
            authToken = savedInstanceState.getString(ARGUMENT_AUTH_TOKEN);
            prgPerId = savedInstanceState.getInt(ARGUMENT_PRG_PER_ID);
            memoText = savedInstanceState.getString(ARGUMENT_MEMO_TEXT, "");
        }

        // For an unknown mode the views stay without listeners, so the save button does nothing.
        if (state == null) return;

        // The counter's original label is captured once, so each update rebuilds the text from it
        // instead of stacking counts onto earlier ones.
        String g = countView.getText().toString().trim();
        memoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                // With a label of "Memo" and 12 characters typed, the counter reads
                // "Memo(12/255)". The color switches to the alert color past 255. The count
                // includes surrounding spaces, which the save check trims away.
                countView.setText( new StringBuilder().append(g).append("(").append(Integer.toString(length)).append("/255)").toString());
                if (length > 255) {
                    countView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.alert_color, null));
                } else {
                    countView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Focusing the editor forces the soft keyboard to stay visible inside the dialog window.
        memoEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (getDialog() != null && getDialog().getWindow() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });


        saveButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));


        switch (state) {
            case INSERT:
                FAUtil.logScreenName(getActivity(), "AddNewMemo");
                // This restores text captured by a save tap before recreation. On a fresh start it
                // is empty.
                memoEditText.setText(memoText);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.ACTION, "videoplayer_memo_post");
                        memoText = memoEditText.getText().toString().trim();
                        if (StringUtil.isEmpty(memoText)) {
                            CampusUtils.showToast(getActivity(), context.getString(R.string.enter_memo));
                            return;
                        }

                        if(memoText.length() > 255) {
                            CampusUtils.showToast(getActivity(), context.getString(R.string.memo_max, 255));
                            return;
                        }

                        // The memo is stamped with the player's current second only when the host
                        // is a live OatVideoPlayer. Otherwise it is stamped with 0.
                        videoTime = 0;

                        Activity activity = getActivity();

                        if(activity instanceof OatVideoPlayer && !activity.isFinishing() && !activity.isDestroyed()) {
                            videoTime = ((OatVideoPlayer) activity).getCurrentSeconds();
                        } else {
                            videoTime = 0;
                        }

                        final LecCommentItem lecCommentItem = new LecCommentItem();

                        lecCommentItem.setSecond(videoTime);
                        lecCommentItem.setText(memoText);
                        lecCommentItem.setPrgPerId(prgPerId);
                        lecCommentItem.setType(10);

                        boolean onlineStatus = NetworkStatus.isOnline(context, false);

                        // Turning off the button blocks repeated taps while the sync runs. Both
                        // callbacks turn it back on.
                        saveButton.setClickable(false);

                        CommentSyncManager commentSyncManager = new CommentSyncManager(accountId, authToken, context);

                        // The online flag is passed along so the sync manager can decide how to
                        // store the comment. The listener gets the same item object that was sent.
                        commentSyncManager.addComment(lecCommentItem, onlineStatus, new SimpleActionCallback() {
                            @Override
                            public void onDone() {
                                saveButton.setClickable(true);

                                listener.onMemoInserted(lecCommentItem);

                                if (getDialog() != null) getDialog().dismiss();

                            }

                            @Override
                            public void onError(Exception e) {
                                saveButton.setClickable(true);

                                CampusUtils.showToastResource(getActivity(), R.string.memo_failed);
                            }

                        });
                    }


                });
                break;
            case UPDATE:
                FAUtil.logScreenName(getActivity(), "UpdateMemo");
                // The item always comes from the arguments, even after recreation, since it is
                // never put in the saved state.
                String stringItem = getArguments().getString(ARGUMENT_ITEM);
                try {
                    editingItem = (LecCommentItem) LetterCodec.deserialize(stringItem);
                    // If decoding yields nothing, the save button is left unwired.
                    if (editingItem == null) return;
                    String itemText = editingItem.getText();
                    if (StringUtil.isNotEmpty(itemText)) {
                        memoEditText.setText(itemText.trim());
                        // The cursor is placed after the trimmed text, so typing continues at the
                        // end.
                        memoEditText.setSelection(itemText.trim().length());
                    }
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            memoText = memoEditText.getText().toString().trim();

                            if (StringUtil.isEmpty(memoText)) {
                                CampusUtils.showToast(getActivity(), context.getString(R.string.enter_memo));
                                return;
                            }

                            if(memoText.length() > 255) {
                                CampusUtils.showToast(getActivity(), context.getString(R.string.memo_max, 255));
                                return;
                            }

                            // The text change is written into the shared item before the sync
                            // call. If the sync fails, the item still holds the new text.
                            editingItem.setText(memoText);

                            boolean onlineStatus = NetworkStatus.isOnline(context, false);

                            saveButton.setClickable(false);

                            CommentSyncManager commentSyncManager = new CommentSyncManager(accountId, authToken, context);

                            commentSyncManager.saveComment(editingItem, onlineStatus, new FinishCallback() {
                                @Override
                                public void onSuccess() {
                                    saveButton.setClickable(true);

                                    // The listener receives the same item instance, now carrying
                                    // the edited text.
                                    listener.onMemoUpdated(editingItem);

                                    if (getDialog() != null) getDialog().dismiss();
                                }

                                @Override
                                public void onError(Exception e) {
                                    saveButton.setClickable(true);
                                    CampusUtils.showToastResource(getActivity(), R.string.memo_failed);
                                }

                            });
                        }
                    });
                } catch (IOException e) {
                    // After a decoding failure the error is logged and the save button stays
                    // unwired, so the dialog cannot save.
                    AppLog.errorThrowable(e.getMessage(), e);
                }
                break;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This runs before onCreateDialog, so an activity listener is already in place when
        // onShown fires.
        if (activity instanceof MemoListener) listener = (MemoListener) activity;
    }

    /**
     * onShown comes at dialog creation and onDraftChanged on each outside tap. onMemoInserted or
     * onMemoUpdated come after a successful sync, and onDismissed after any close.
     */
    public interface MemoListener {
        void onShown();

        void onDismissed();

        void onDraftChanged(String text);

        void onMemoInserted(LecCommentItem lecCommentItem);

        void onMemoUpdated(LecCommentItem lecCommentItem);
    }

}
