/*
 * Shows a dialog for picking an hour from minHour to 23 and a minute of "00" or "30", then passes
 * the choice to the listener as an "HH:mm" string. The constructor fixes the range and starting
 * state. onCreateDialog wires two NumberPickers whose change listeners push the minute to "30"
 * when the hour sits at minHour. onStart makes the window transparent and full width.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;

import java.util.Objects;

public class TimePickerDialogFragment extends DialogFragment {
    TimeSelectedListener listener;
    /**
     * Lowest selectable hour, which is also the first hour label.
     */
    private int minHour;
    private int initialHour;
    private boolean hasInitialValue;
    private boolean initialHalfHour;

    /**
     * Receives strings such as "09:30".
     */
    interface TimeSelectedListener {
        void onTimeSelected(String time);
    }

    public TimePickerDialogFragment(TimeSelectedListener listener, int minHour, int initialHour, boolean hasInitialValue, boolean initialHalfHour) {
        this.listener = listener;
        this.minHour = minHour;
        this.initialHour = initialHour;
        this.hasInitialValue = hasInitialValue;
        this.initialHalfHour = initialHalfHour;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Color 0 is fully transparent, so only the layout's own background shows; sizing happens
        // here because the dialog window exists once the dialog starts.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        window.setLayout(MATCH_PARENT, WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_time_picker);

        NumberPicker picker = dialog.findViewById(R.id.npHour);
        NumberPicker npMinute = dialog.findViewById(R.id.npMinute);
        TextView ok = dialog.findViewById(R.id.btOk);
        TextView cancel = dialog.findViewById(R.id.btCancel);

        // The label for value v sits at index v - minHour, so each label matches its value; with
        // minHour 8, value 8 shows "08". Labels past 23 are never reached.
        String[] hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format("%02d", minHour + i);
        }
        picker.setMinValue(minHour);
        picker.setMaxValue(23);
        picker.setWrapSelectorWheel(true);
        picker.setDisplayedValues(hours);

        String[] minutes = new String[] {"00", "30"};
        // Index 0 stands for "00" and index 1 for "30"; confirmSelection maps them back the same
        // way.
        npMinute.setMinValue(0);
        npMinute.setMaxValue(1);
        npMinute.setWrapSelectorWheel(true);
        npMinute.setDisplayedValues(minutes);

        picker.setOnValueChangedListener((numberPicker, oldVal, newVal) ->  {
            if (newVal < minHour) {
                numberPicker.setValue(minHour);
            }
            // Reaching minHour forces the minute to "30", so the earliest time offered this way is
            // minHour:30.
            if(newVal == minHour) {
                npMinute.setValue(1);
            }
        });
        npMinute.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            // Only with an initial value that was on the hour does a minute change at minHour snap
            // back to "30".
            if (hasInitialValue && picker.getValue() == minHour && !initialHalfHour) {
                npMinute.setValue(1);
            }
        });
        // An initial half hour starts the minute at "00", otherwise at "30"; the hour is not set
        // here.
        if(hasInitialValue) {
            if(initialHalfHour) {
                npMinute.setValue(0);
            } else {
                npMinute.setValue(1);
            }
        } else {
            // Whenever minHour > 0, value 0 lies below minValue and NumberPicker clamps it to
            // minHour.
            picker.setValue(0);
            npMinute.setValue(0);
        }
        cancel.setOnClickListener(v1 -> {
            dismiss(dialog, v1);
        });
        ok.setOnClickListener(v -> {
            confirmSelection(picker, npMinute, dialog, v);
        });
        return dialog;
    }

    private void confirmSelection(NumberPicker picker, NumberPicker npMinute, Dialog dialog, View v) {
        int hour = picker.getValue();
        // Pads single digits: hour 9 with minute index 1 yields "09:30".
        String hourToString = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minute = npMinute.getValue() == 0 ? "00" : "30";
        listener.onTimeSelected(hourToString + ":" + minute);
        dialog.dismiss();
    }

    /**
     * The clicked view is unused; only the dialog is closed.
     */
    private static void dismiss(Dialog dialog, View v) {
        dialog.dismiss();
    }
}
