/*
 * Shows a dialog listing courses in a vertical RecyclerView and reports the chosen course and its
 * position to the caller's OnCourseSelectedListener. The caller passes the listener and the list
 * through the two-argument constructor. onCreateDialog then wires the adapter's tap callback to
 * forward to that listener and dismiss, while the cancel button only dismisses. When the system
 * re-creates the fragment through the no-argument constructor, both fields are null, so the dialog
 * closes itself instead of building the list.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseSelectAdapter;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;

import java.util.ArrayList;

/**
 * コース選択画面
 */
public class CourseSelectDialogFragment extends DialogFragment {

    /**
     * Receives the picked course together with the position the adapter passes along.
     */
    public interface OnCourseSelectedListener {
        void onCourseSelected(CourseLearning course, int position);
    }

    /**
     * Set only by the two-argument constructor; both fields stay null after system re-creation,
     * which onCreateDialog checks before using them.
     */
    private ArrayList<CourseLearning> courses;
    private OnCourseSelectedListener listener;

    /**
     * Constructor used by the system when the fragment is re-created
     */
    public CourseSelectDialogFragment() {
    }

    /**
     * Constructor
     * @param listener Listener for item selection
     */
    public CourseSelectDialogFragment(OnCourseSelectedListener listener, ArrayList<CourseLearning> courses) {
        this.listener = listener;
        this.courses = courses;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null || courses == null) {
            // Re-created by the system without its listener and list; close it.
            dismiss();
            // A dialog is still returned to satisfy the method's contract, though the fragment is
            // already being dismissed and shows no list.
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        //Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view to the
        // dialog itself.
        View dialogView = inflater.inflate(R.layout.dialog_select_course, null);

        RecyclerView rvCourse = dialogView.findViewById(R.id.rvSelectCourse);
        AppCompatButton btCancel = dialogView.findViewById(R.id.btCancel);

        //リスト用アダプターの初期化
        CourseSelectAdapter adapter = new CourseSelectAdapter( getContext(), courses,
                new CourseSelectAdapter.CourseSelectListener() {
                    @Override
                    public void onCourseSelected(CourseLearning course, int position) {
                        //リスト選択時の処理
                        listener.onCourseSelected(course, position);
                        // Runs after the listener call, so the caller is told before the dialog
                        // closes.
                        dismiss();
                    }
                });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rvCourse.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Tells RecyclerView that adapter changes don't alter the list view's own size, so it can
        // skip a full relayout.
        rvCourse.setHasFixedSize(true);
        rvCourse.setAdapter(adapter);

        builder.setView(dialogView);
        return builder.create();
    }
}
