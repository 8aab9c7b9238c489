/*
 * Shows a message in a custom toast layout, and repeats it on the main thread to keep it visible
 * longer than one long toast.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvora.android.acmobileandroidzebra.R;

public class ToastHelper {

    /**
     * Compares only the night bits of uiMode, so both "undefined" and "no" return false.
     */
    public static boolean isNightMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void showCustomToast(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView textView = layout.findViewById(R.id.tvMessage);
        textView.setText(message);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Schedules ceil(durationMillis / 3500) toasts 3500 ms apart, matching the roughly 3.5 s of
     * LENGTH_LONG. For example, 8000 ms gives 3 toasts at 0, 3500 and 7000 ms, and 0 or a negative
     * duration shows none. Posting through the main looper lets callers on any thread use it.
     */
    public static void showLongToast(Context context, String message, long durationMillis) {
        int toastDuration = 3500; // 3.5 seconds
        int repetitions = (int) Math.ceil((double) durationMillis / toastDuration);

        for (int i = 0; i < repetitions; i++) {
            long delay = (long) i * toastDuration;
            new Handler(Looper.getMainLooper()).postDelayed(() -> showCustomToast(context, message), delay);
        }
    }
}
