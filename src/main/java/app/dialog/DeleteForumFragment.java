/*
 * Asks the user to confirm deleting a forum. Tapping Delete calls the confirm listener and then
 * closes the dialog; tapping Cancel only closes it. The dialog does no deleting itself and leaves
 * that to whoever set the listener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;

/**
 * Confirmation dialog for deleting a forum. setForum and setOnConfirmListener must be called before
 * showing. Without a forum, the title keeps the layout's default text.
 */
public class DeleteForumFragment extends DialogFragment {
    /**
     * May stay null; onDeleteClick checks before calling it.
     */
    private OnDeleteConfirmedListener deleteListener;
    private ForumItem2 forumToDelete;

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * The dialog closes whether or not a listener was set, so without one a tap on Delete just
     * closes it.
     */
    private void onDeleteClick(View v) {
        if (deleteListener != null) {
            deleteListener.onConfirmed();
        }
        dismiss();
    }

    public static DeleteForumFragment newInstance() {
        return new DeleteForumFragment();
    }

    // コールバック設定用
    public void setOnConfirmListener(OnDeleteConfirmedListener listener) {
        this.deleteListener = listener;
    }

    // コールバックインターフェース
    public interface OnDeleteConfirmedListener {
        void onConfirmed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_delete_forum, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the dialog as wide as the screen, with its height fitted to the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout llCancel = (LinearLayout) view.findViewById(R.id.llCancel);
        LinearLayout llDelete = (LinearLayout) view.findViewById(R.id.llDelete);
        TextView tvDelete = (TextView) view.findViewById(R.id.tvDeleteTitle);
        // Inserts the forum's name into the title_delete_forum string.
        if (forumToDelete != null) tvDelete.setText(getString(R.string.title_delete_forum, forumToDelete.getName()));
        llCancel.setOnClickListener(this::onCancelClick);
        llDelete.setOnClickListener(this::onDeleteClick);
    }

    public void setForum(ForumItem2 forum) {
        this.forumToDelete = forum;
    }
}
