/*
 * Lists years as selectable chips in a RecyclerView and highlights one of them by its position.
 * Each bind passes the year, its position and the stored selection to the holder. The holder picks
 * the selected or unselected background and text color, and wires a click that reports the
 * position and the year to the listener. The highlight moves only when the caller passes a new
 * position to setSelectedYear.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;

import java.util.List;

public class FinishedYearAdapter extends RecyclerView.Adapter<FinishedYearAdapter.YearViewHolder> {
    private List<Integer> years;
    private OnYearSelectedListener listener;
    /**
     * Holds a list position, not a year value, because bind compares it with the row index. The
     * default of 0 highlights the first row.
     */
    private Integer selectedYear = 0;

    public FinishedYearAdapter(List<Integer> years, OnYearSelectedListener listener) {
        this.years = years;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull YearViewHolder yearViewHolder, int i) {
        yearViewHolder.bind(years.get(i), listener, i, selectedYear);
    }

    @NonNull
    @Override
    public YearViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new YearViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_finished_year, null, false));
    }

    @Override
    public int getItemCount() {
        return years.size();
    }

    public static class YearViewHolder extends RecyclerView.ViewHolder {

        TextView yearText;

        public YearViewHolder(@NonNull View itemView) {
            super(itemView);
            yearText = itemView.findViewById(R.id.tvYear);
        }

        private static void handleYearClick(OnYearSelectedListener listener, int i, Integer year, View v) {
            if (listener != null) {
                listener.onYearSelected(i, year);
            }

        }

        /**
         * For years [2021, 2022, 2023] with selectedYear 1, only 2022 gets the selected background
         * and the background-colored text. The other two rows get the unselected style.
         */
        public void bind(Integer year, OnYearSelectedListener listener, int i, int selectedYear) {
            yearText.setText(String.valueOf(year));

            yearText.setBackgroundResource(selectedYear == i ?
                    R.drawable.bg_finished_year_selected : R.drawable.bg_finished_year_unselected);
            yearText.setTextColor(selectedYear == i ? ContextCompat.getColor(itemView.getContext(), R.color.background)
                    : ContextCompat.getColor(itemView.getContext(), R.color.color_background_finished_year));
            itemView.setOnClickListener(v -> {
                handleYearClick(listener, i, year, v);
            });

        }
    }



    /**
     * Rebinds every row so the old highlight clears and the new one shows. A click only reports
     * the position and year to the listener and does not call this, so the caller must pass the
     * new position here.
     */
    public void setSelectedYear(Integer selectedYear) {
        this.selectedYear = selectedYear;
        notifyDataSetChanged();
    }

    public interface OnYearSelectedListener {
        void onYearSelected(int i, Integer year);
    }
}
