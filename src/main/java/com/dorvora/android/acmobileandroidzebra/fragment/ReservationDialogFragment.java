/*
 * Lets the user pick a date and a time for a reservation and returns them as one ISO-style
 * timestamp through ReservationListener. onCreateDialog fills the date and time buttons from an
 * optional reservedDate argument; with none, after 23:30 it pre-selects tomorrow. It also records
 * the device's UTC offset. The date button opens a DatePickerDialog, the time button opens a
 * TimePickerDialogFragment that reports back through onTimeSelected, and Send joins the chosen
 * date, time and offset. The selected-date fields, isNextDay and the calendar captured at creation
 * are shared by these steps, so onCreateDialog must run before any button is used.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class ReservationDialogFragment extends DialogFragment implements TimePickerDialogFragment.TimeSelectedListener {

    Button dateButton;
    Button timeButton;
    Button cancelButton;
    Button sendButton;
    ImageView closeButton;

    private Calendar calendar;
    private String reservedDate;
    private boolean useCurrentTime;
    /**
     * Set in onCreateDialog when there is no reservedDate and the clock is past 23:30; it switches
     * the date picker to a mode that starts at tomorrow.
     */
    private boolean isNextDay = false;

    /**
     * Year, zero-based month and day at which the regular date picker opens; filled from the
     * current date or the reservedDate argument, then updated by each pick.
     */
    int selectedYear = 0;
    int selectedMonth = 0;
    int selectedDay = 0;
    /**
     * The picked date as yyyy-MM-dd, or empty if none was picked; onSendClick prefers it over
     * parsing the button text.
     */
    private String selectedDate = "";

    private String timeZoneOffset = "+09:00";

    interface ReservationListener {
        void onReservationSelected(String dateTime);
    }

    private ReservationListener callback;

    private String formatToday() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }

    /**
     * Close and Cancel only dismiss the dialog; the listener is not called, so the caller gets no
     * result.
     */
    private static void dismissOnClose(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissOnCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onDateClick(View v) {
        showDatePicker(dateButton);
    }

    private void onTimeClick(View v) {
        showTimePicker();
    }

    /**
     * Does nothing while the time button is empty or still shows the select-time prompt. A date
     * change resets that prompt, so the user must choose a new time before sending. The date is
     * today's when the button shows the today label, selectedDate when a date was picked, and
     * otherwise the button text converted back to yyyy-MM-dd. The callback must have been set with
     * setCallback, as it is called without a check.
     */
    private void onSendClick(Dialog dialog, View v) {
        final String time = timeButton.getText().toString();

        if (!time.equals("")) {
            if (!time.equals(getString(R.string.please_select_time))) {
                String selDate = "";
                if (dateButton.getText().toString().equals(getString(R.string.today))) {
                    selDate = formatToday();
                } else {
                    if (selectedDate.equals("")) {
                        DateFormatter dateFormatter = new DateFormatter();
                        selDate = dateFormatter.formatEnglishDateToIso(dateButton.getText().toString());
                    } else {
                        selDate = selectedDate;
                    }
                }

                // The time is followed by ":00" for seconds. For example, 14:30 becomes
                // "T14:30:00+09:00" after the date in a +09:00 time zone.
                callback.onReservationSelected(selDate + "T" + time + ":00" + timeZoneOffset);
                dialog.dismiss();
            }
        }
    }

    public static ReservationDialogFragment newInstance(String reservedDate) {

        Bundle args = new Bundle();
        ReservationDialogFragment fragment = new ReservationDialogFragment();

        args.putString("reservedDate", reservedDate);
        fragment.setArguments(args);

        return fragment;
    }

    private void showDatePicker(Button btDate) {

        Calendar c;
        int year;
        int month;
        int day;
        DatePickerDialog d = null;

        // In normal mode the picker opens at the remembered selection and allows today onward; in
        // next-day mode it opens at tomorrow and allows only tomorrow onward.
        if (!isNextDay) {
            DatePickerDialog.OnDateSetListener dPickerListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    String monthStr, dayStr;
                    // DatePicker months are zero-based: the +1 gives the calendar month for the
                    // string, and selectedMonth stores it zero-based again for the next opening.
                    // For example, March arrives as 2, is written as "03" and is stored as 2.
                    month = month + 1;

                    selectedYear = year;
                    selectedMonth = month - 1;
                    selectedDay = dayOfMonth;

                    if (month < 10)
                        monthStr = "0" + month;
                    else
                        monthStr = "" + month;

                    if (dayOfMonth < 10)
                        dayStr = "0" + dayOfMonth;
                    else
                        dayStr = "" + dayOfMonth;

                    selectedDate = year + "-" + monthStr + "-" + dayStr;

                    // A pick equal to today shows the today label, which both onSendClick and
                    // showTimePicker recognise.
                    if (selectedDate.equals(formatToday())) {
                        btDate.setText(getString(R.string.today));
                    } else {
                        DateFormatter dateFormatter = new DateFormatter();
                        btDate.setText(dateFormatter.toDisplayDate(selectedDate));
                    }

                    // A new date invalidates any time already chosen, so the button goes back to
                    // the prompt that onSendClick refuses.
                    timeButton.setText(requireActivity().getString(R.string.please_select_time));
                }
            };

            d = new DatePickerDialog(requireContext(), dPickerListener, selectedYear, selectedMonth, selectedDay);

            try {
                // Makes the picker's mDatePicker field accessible through reflection; if the field
                // is missing, the exception is only logged and the dialog is still shown.
                d.getClass().getDeclaredField("mDatePicker").setAccessible(true);
            } catch (Exception ex) {
                AppLog.debugTagged(ReservationDialogFragment.class, ex.getMessage());
            }

            long todaysDate = System.currentTimeMillis();
            // Sets the minimum one second before now, so today itself stays selectable while
            // earlier days are blocked.
            d.getDatePicker().setMinDate((todaysDate - 1000));

        } else {
            // only for 23 hours
            c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

            // This listener does not update selectedYear, selectedMonth or selectedDay, so in
            // next-day mode the picker opens at tomorrow every time.
            DatePickerDialog.OnDateSetListener dPickerListener1 = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker implView, int year, int monthOfYear, int dayOfMonth) {
                    int month = monthOfYear + 1;

                    String monthStr, dayStr;

                    if (month < 10)
                        monthStr = "0" + month;
                    else
                        monthStr = "" + month;

                    if (dayOfMonth < 10)
                        dayStr = "0" + dayOfMonth;
                    else
                        dayStr = "" + dayOfMonth;

                    selectedDate = year + "-" + monthStr + "-" + dayStr;

                    DateFormatter dateFormatter = new DateFormatter();
                    String strDate = dateFormatter.toDisplayDate(selectedDate);

                    btDate.setText(strDate);

                    timeButton.setText(getString(R.string.please_select_time));
                }
            };

            d = new DatePickerDialog(requireContext(), dPickerListener1, year, month, day);

            try {
                d.getClass().getDeclaredField("mDatePicker").setAccessible(true);
            } catch (Exception ex) {
                AppLog.debugTagged(ReservationDialogFragment.class, ex.getMessage());
            }

            // The minimum is exactly 24 hours from now, so today cannot be chosen and tomorrow is
            // the first allowed day.
            d.getDatePicker().setMinDate(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        }

        d.show();

    }

    private void showTimePicker() {

        TimePickerDialogFragment fragment;

        // Uses the calendar captured in onCreateDialog, so the hour and minute are those at dialog
        // creation rather than at the tap.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        // The today check accepts either the today label or a raw yyyy-MM-dd string equal to
        // today's date.
        if (dateButton.getText().equals(getString(R.string.today)) || dateButton.getText().equals(formatToday())) {
            // Below :30, the picker gets the current hour with minute 0. From :30 on, it gets the
            // next hour, capped at 23, with minute 30, and useCurrentTime is set. For example, at
            // 14:45 it starts at 15:30, and at 23:40 it starts at 23:30.
            int setMin = 0;

            // for half hours interval
            if (minute < 30) {
                setMin = 0;
                useCurrentTime = false;
            } else {
                setMin = 30;
                hour = Math.min(hour + 1, 23);
                useCurrentTime = true;
            }
            fragment = new TimePickerDialogFragment(this, hour, setMin, true, useCurrentTime);

        } else {
            // For any other date the picker starts at 00:00 and gets false where the today branch
            // passes true; useCurrentTime keeps whatever value the last today-branch opening left.
            fragment = new TimePickerDialogFragment(this, 0, 0, false, useCurrentTime);
        }

        fragment.show(getChildFragmentManager(), "DialogTimePicker");
    }

    public void setCallback(ReservationListener callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the window background and stretches the dialog to full width; requireNonNull
        // throws if no dialog exists at this point.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_schedule_message);

        if (getArguments() != null) {
            reservedDate = getArguments().getString("reservedDate");
        }

        closeButton = dialog.findViewById(R.id.btClose);
        dateButton = dialog.findViewById(R.id.btDate);
        timeButton = dialog.findViewById(R.id.btTime);
        cancelButton = dialog.findViewById(R.id.btCancel);
        sendButton = dialog.findViewById(R.id.btReservationSend);

        if (reservedDate != null) {
            DateFormatter dateFormatter = new DateFormatter();
            String date = dateFormatter.formatIsoDate(reservedDate);
            String time = dateFormatter.formatTime(reservedDate);

            if (date.equals(formatToday())) {
                dateButton.setText(getString(R.string.today));
            } else {
                DateFormatter dateFormatter1 = new DateFormatter();
                dateButton.setText(dateFormatter1.toDisplayDate(date));
            }

            timeButton.setText(time);

        } else {
            // setting default for 23 hours for next day
            Calendar c = Calendar.getInstance();
            int hh = c.get(Calendar.HOUR_OF_DAY);
            int mm = c.get(Calendar.MINUTE);

            // Only when the clock reads 23:31 to 23:59 does the dialog switch to next-day mode and
            // label the date button with tomorrow; at 23:30 or earlier it stays on today.
            if (hh == 23) {
                if (mm > 30) {
                    isNextDay = true;
                    c.add(Calendar.DATE, 1);

                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH) + 1;
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    String monthStr, dayStr;

                    if (month < 10)
                        monthStr = "0" + month;
                    else
                        monthStr = "" + month;

                    if (day < 10)
                        dayStr = "0" + day;
                    else
                        dayStr = "" + day;

                    selectedDate = year + "-" + monthStr + "-" + dayStr;
                    DateFormatter dateFormatter = new DateFormatter();
                    dateButton.setText(dateFormatter.toDisplayDate(selectedDate));
                } else {
                    isNextDay = false;
                }
            }
        }
        closeButton.setOnClickListener(v -> dismissOnClose(dialog, v));
        cancelButton.setOnClickListener(v -> dismissOnCancel(dialog, v));
        dateButton.setOnClickListener(v -> onDateClick(v));
        timeButton.setOnClickListener(v -> onTimeClick(v));

        calendar = Calendar.getInstance();
        final Date now = calendar.getTime();
        // The "Z" pattern gives the offset as, for example, "+0900"; splitting after three
        // characters turns it into "+09:00", the form appended in onSendClick.
        final DateFormat tz = new SimpleDateFormat("Z");
        timeZoneOffset = tz.format(now);
        timeZoneOffset = timeZoneOffset.substring(0, 3) + ":" + timeZoneOffset.substring(3);

        sendButton.setOnClickListener(v -> onSendClick(dialog, v));

        // Months are kept zero-based to match Calendar and DatePickerDialog. With a reservedDate,
        // the three extracted parts are parsed as integers, so a non-numeric part throws
        // NumberFormatException.
        if (reservedDate == null) {
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            DateFormatter dateFormatter = new DateFormatter();
            selectedYear = Integer.parseInt(dateFormatter.extractDatePart(reservedDate, 1));
            DateFormatter dateFormatter1 = new DateFormatter();
            selectedMonth = Integer.parseInt(dateFormatter1.extractDatePart(reservedDate, 2)) - 1;
            DateFormatter dateFormatter2 = new DateFormatter();
            selectedDay = Integer.parseInt(dateFormatter2.extractDatePart(reservedDate, 3));
        }

        return dialog;

    }

    @Override
    public void onTimeSelected(String time) {
        // Called by TimePickerDialogFragment; the string is shown as is and later read back by
        // onSendClick as the time part of the timestamp.
        timeButton.setText(time);
    }
}
