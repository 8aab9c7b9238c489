/*
 * Presents a bottom-anchored dialog with three schedule choices and a cancel action.
 * onCreateDialog builds the dialog, keeps it in a field, and wires each option view to a handler;
 * onStart then sizes and positions its window. The tomorrow, next Monday and custom time handlers
 * notify the ScheduleDialogListener and then dismiss the dialog. Cancel dismisses without
 * notifying anyone.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;

public class ScheduleDialogFragment extends DialogFragment {
    /**
     * Held only in this field, not in saved state. The three choice handlers call it directly, so
     * it must be set before the user can pick an option.
     */
    private ScheduleDialogListener listener;
    /**
     * Set in onCreateDialog and dismissed by each click handler.
     */
    private Dialog dialog;

    /**
     * The callback runs first and the dismissal follows. The tomorrow and next Monday handlers
     * keep the same order.
     */
    private void onCustomTimeClicked(View view) {
        listener.onCustomTimeSelected();
        dialog.dismiss();
    }

    /**
     * Cancel only dismisses, calls no listener method, and does nothing when the dialog is null.
     */
    private void onCancelScheduleClicked(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onTomorrowClicked(View view) {
        listener.onTomorrowSelected();
        dialog.dismiss();
    }

    private void onNextMondayClicked(View view) {
        listener.onNextMondaySelected();
        dialog.dismiss();
    }

    public interface ScheduleDialogListener {
        public void onTomorrowSelected();
        public void onNextMondaySelected();
        public void onCustomTimeSelected();
    }

    public void setScheduleListener(ScheduleDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When getDialog() returns a dialog, its window is pinned to the bottom. It is made full width
        // and content height, with a transparent background.
        if (getDialog() != null) {
            WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
            p.gravity = Gravity.BOTTOM;
            getDialog().getWindow().setAttributes(p);
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached to a context.
        dialog = new Dialog(requireContext());
        // Inflated without a parent, so the window layout is set in onStart instead.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.layout_schedule_discussion, null);
        dialog.setContentView(view);

        // These ids must exist in the inflated layout. Otherwise findViewById returns null and
        // setting a click listener on that view fails.
        LinearLayoutCompat llTomorrow = view.findViewById(R.id.llTomorrow);
        LinearLayoutCompat llNextMonday = view.findViewById(R.id.llNextMonday);
        LinearLayoutCompat llCustomTime = view.findViewById(R.id.llCustomTime);

        TextView tvCancelSchedule = view.findViewById(R.id.tvCancelSchedule);


        llTomorrow.setOnClickListener(v -> {
            onTomorrowClicked(v);
        });

        llNextMonday.setOnClickListener(v -> {
            onNextMondayClicked(v);
        });

        llCustomTime.setOnClickListener(v -> {
            onCustomTimeClicked(v);
        });

        tvCancelSchedule.setOnClickListener(v -> {
            onCancelScheduleClicked(v);
        });

        return dialog;
    }

}
