/*
 * Shows a bottom sheet offering the next lecture, with a countdown that plays it automatically
 * unless the user picks a button first. A caller builds it through newInstance, which stores
 * display text, thumbnail source and a listener in fields. onViewCreated fills the layout from
 * those fields and starts the countdown on a main-thread Handler. The dialog's show listener then
 * reshapes the Material sheet to be expanded, full width and edge to edge, turning the bottom
 * system-bar inset into padding. Every exit path, whether a button or the end of the countdown,
 * dismisses the sheet before calling the listener.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class NextLectureSheet extends BottomSheetDialogFragment {
    /**
     * Callbacks fire after dismissal starts. onPlayNext comes from either the play button or the
     * countdown running out, and onStay comes only from the stay button.
     */
    public interface NextLectureListener {
        void onStay();
        void onPlayNext();
    }

    /**
     * These values are used only if the sheet is created without newInstance, which overwrites
     * every one of these text fields.
     */
    private String headerText = "次の講義を再生 3";
    private String titleText = "";
    private String authorText = "";
    private String durationText = "";
    private String thumbnailUrl;
    /**
     * Used only when thumbnailUrl is null, so the URL wins if both are set.
     */
    private Integer thumbnailResId;
    private NextLectureListener listener;

    private android.widget.TextView countdownView;
    /**
     * Seconds left to show. startCountdown resets it to 5, and each tick decrements it once.
     */
    private int countdownSeconds;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Each tick shows the current value, then either reposts itself a second later or, once the
     * value has gone below zero, ends the sheet. Trace: the ticks at 0 s to 5 s show 5 down to 0,
     * and the tick at 6 s shows -1, dismisses the sheet and calls onPlayNext. Auto-play therefore
     * happens about six seconds after the view is created.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownView.setText(String.valueOf(countdownSeconds));
            if (countdownSeconds < 0) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onPlayNext();
                }
            } else {
                countdownSeconds--;
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Values go straight into fields rather than the arguments bundle. The listener may be null,
     * and every callback site checks for that.
     */
    public static NextLectureSheet newInstance(String headerText, String title, String author, String duration,
                                               String thumbUrl, Integer thumbResId, NextLectureListener listener) {
        NextLectureSheet s = new NextLectureSheet();
        s.headerText = headerText;
        s.titleText = title;
        s.authorText = author;
        s.durationText = duration;
        s.thumbnailUrl = thumbUrl;
        s.thumbnailResId = thumbResId;
        s.listener = listener;
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_next_lecture, container, false);
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.2f);
        }
        // Sheet configuration waits for the show event, when the dialog's window and its internal
        // sheet views can be looked up.
        dialog.setOnShowListener(d -> configureBottomSheet(d));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        android.widget.TextView tvHeader = view.findViewById(R.id.tvHeader);
        android.widget.TextView tvTitle = view.findViewById(R.id.tvTitle);
        android.widget.TextView tvAuthor = view.findViewById(R.id.tvAuthor);
        android.widget.TextView tvDuration = view.findViewById(R.id.tvDuration);
        android.widget.ImageView ivThumb = view.findViewById(R.id.ivThumb);
        com.google.android.material.button.MaterialButton btnStay = view.findViewById(R.id.btnStay);
        com.google.android.material.button.MaterialButton btnPlay = view.findViewById(R.id.btnPlayNext);
        countdownView = view.findViewById(R.id.tvCountDownTime);

        tvHeader.setText(headerText);
        tvTitle.setText(titleText);
        tvAuthor.setText(authorText);
        tvDuration.setText(durationText);
        // The countdown needs only countdownView, which is assigned above, so it can start before
        // the thumbnail and buttons are set up.
        startCountdown();

        if (thumbnailUrl != null) {
            com.bumptech.glide.Glide.with(ivThumb).load(thumbnailUrl).into(ivThumb);
        } else if (thumbnailResId != null) {
            ivThumb.setImageResource(thumbnailResId);
        }

        // Dismissal comes before the callback, so the listener runs with the sheet already
        // closing. Any pending countdown tick is removed once the view is destroyed.
        btnStay.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (listener != null) listener.onStay();
        });
        btnPlay.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (listener != null) listener.onPlayNext();
        });

        // Pad the sheet root by the bottom inset
        View sheetRoot = view.findViewById(R.id.sheetRoot);
        if (sheetRoot != null) {
            // Unlike the listener on the sheet container, this one returns the insets unconsumed,
            // so they still reach views inside sheetRoot.
            ViewCompat.setOnApplyWindowInsetsListener(sheetRoot, (v, insets) -> {
                androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
                return insets;
            });
        }
    }

    /**
     * Clearing any pending tick before posting keeps a single countdown running if this is called
     * again. The first tick runs on the next main-loop pass, not after a one-second delay.
     */
    private void startCountdown() {
        countdownSeconds = 5;
        stopCountdown();
        countdownHandler.post(countdownTask);
    }

    private void stopCountdown() {
        countdownHandler.removeCallbacks(countdownTask);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so the task no longer touches countdownView or fires onPlayNext after
        // the view is gone.
        stopCountdown();
    }

    /**
     * Makes the dialog window edge to edge, then opens the sheet straight to its expanded state,
     * with no collapsed step and at full width, handling the bottom system-bar inset as padding.
     * Each view lookup is null-checked, so a missing id just skips that part.
     */
    private void configureBottomSheet(android.content.DialogInterface dialogInterface) {
        final BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        android.view.Window window = d.getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            // Lets the window extend into a display cutout along the short screen edges.
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            // Let the dialog content draw behind the system bars
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        View coordinator = d.findViewById(R.id.coordinator);
        View container = d.findViewById(R.id.container);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> beh = BottomSheetBehavior.from(bottomSheet);
            beh.setSkipCollapsed(true);
            // Stops the behavior from adding the gesture-navigation inset itself. The inset
            // listener below supplies the bottom padding instead.
            beh.setGestureInsetBottomIgnored(true);
            beh.setState(BottomSheetBehavior.STATE_EXPANDED);

            // Remove the sheet's own background
            bottomSheet.setBackground(null);
            // Avoid strict bounds; allow our own paddings to coexist
            bottomSheet.setFitsSystemWindows(false);
            View parent = (View) bottomSheet.getParent();
            if (parent != null) parent.setFitsSystemWindows(false);
            // Pad the sheet by the bottom inset and consume the insets
            ViewCompat.setOnApplyWindowInsetsListener(bottomSheet, (v, insets) -> {
                androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                int bottomInset = bars.bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
                return WindowInsetsCompat.CONSUMED;
            });
            // Ensure no left/right margins so sheet occupies full width
            ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
                // Reassigning the params makes the margin change take effect.
                bottomSheet.setLayoutParams(mlp);
            }
        }
        // Consume insets on the coordinator and container to avoid double insets
        if (coordinator != null) {
            // These listeners apply no padding of their own and return CONSUMED, so the
            // coordinator and container add no inset space themselves.
            ViewCompat.setOnApplyWindowInsetsListener(coordinator, (v, insets) -> WindowInsetsCompat.CONSUMED);
            coordinator.setFitsSystemWindows(false);
        }
        if (container != null) {
            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> WindowInsetsCompat.CONSUMED);
            container.setFitsSystemWindows(false);
            // Ensure container fills without side margins
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
                container.setLayoutParams(mlp);
            }
        }
    }
}
