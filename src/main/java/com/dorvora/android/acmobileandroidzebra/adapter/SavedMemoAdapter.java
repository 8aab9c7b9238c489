/*
 * Lists saved lecture memos (LecCommentItem), each with a duration formatted from the memo's
 * second value, a relative creation time, its text and a thumbnail, and offers edit and delete for
 * each. The owning MemoSavedFragment supplies the context, credentials and an edit listener. Edit
 * and delete open dialog fragments built against that fragment, passing accountId and authToken
 * along. The adapter keeps its own list, filled page by page through setItems and shrunk through
 * removeItem, so callers change rows only through those two methods.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoSavedFragment;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SavedMemoAdapter extends RecyclerView.Adapter<SavedMemoAdapter.MemoViewHolder> {
    private final Context context;
    /**
     * Owned by the adapter and starts empty, so getItemCount is 0 until setItems runs.
     */
    private List<LecCommentItem> comments = new ArrayList<>();
    private MemoEditListener listener;
    private String accountId;
    private String authToken;
    private MemoSavedFragment fragment;
    /**
     * One AnimationSet, loaded once and started on whichever edit or delete button is tapped.
     */
    private AnimationSet tapAnimation;

    public interface MemoEditListener {
        void onEditRequested(LecCommentItem memo);
    }

    public SavedMemoAdapter(MemoSavedFragment fragment, String accountId, String authToken, MemoEditListener listener) {
        this.context = fragment.requireContext();
        this.fragment = fragment;
        this.accountId = accountId;
        this.authToken = authToken;
        this.listener = listener;
        this.tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
    }

    public static class MemoViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;

        TextView commentAt;
        TextView createAt;
        TextView name;
        ImageView thumbnail;
        AppCompatImageButton editButton;
        AppCompatImageButton deleteButton;


        MemoViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root_view);
            commentAt = view.findViewById(R.id.tv_comment_at);
            createAt = view.findViewById(R.id.tv_create_at);
            name = view.findViewById(R.id.tv_name);
            thumbnail = view.findViewById(R.id.imv_thumbnail);
            editButton = view.findViewById(R.id.btn_edit);
            deleteButton = view.findViewById(R.id.btn_delete);
        }
    }

    /**
     * timestamp is in epoch milliseconds, like Date.getTime, and the gap is taken in whole
     * seconds. Example: a memo from 7200 s ago gives 7200/3600 = 2 with the hours_ago string.
     * Anything under 60 s, including future stamps, shows 1 minute.
     */
    public String timeAgo(long timestamp) {
        long now = new Date().getTime();
        long diff = (now - timestamp) / 1000;
        if (diff < 60) {
            return "1 " + context.getResources().getString(R.string.minutes_ago);
        } else if (diff < 60 * 60 && diff >= 60) {
            return diff/60 + " " + context.getResources().getString(R.string.minutes_ago);
        } else if (diff >= 60 * 60 && diff < 24 * 60 * 60) {
            return diff / (60*60) + " " + context.getResources().getString(R.string.hours_ago);
        } else if (diff >= 24 * 60 * 60 && diff < 7 * 24 * 60 * 60) {
            return diff / (24*60*60) + " " + context.getResources().getString(R.string.days_ago);
        } else {
            // At seven days or more only the date is shown, as MM/dd, formatted in the device's
            // default time zone.
            return new SimpleDateFormat("MM/dd", Locale.JAPANESE).format(new Date(timestamp));
        }
    }

    @Override
    public void onBindViewHolder(SavedMemoAdapter.MemoViewHolder holder, int i) {
        LecCommentItem memo = comments.get(i);
        holder.commentAt.setText(StringUtil.formatDuration(memo.getSecond()));
        holder.createAt.setText(timeAgo(memo.getTimestamp()));
        holder.name.setText(memo.getText());
        Glide.with(context)
                .load(memo.getImageUrl())
                .transform(new CenterCrop())
                .placeholder(R.drawable.noimage_filemanager)
                .error(R.drawable.noimage_filemanager)
                .into(holder.thumbnail);

        // Tapping the row body hands the memo to the listener. Listeners are set again on each
        // bind, so recycled rows act on the memo they now show.
        holder.root.setOnClickListener(v -> listener.onEditRequested(memo));

        // A new full-image dialog is built on each tap and closes on a touch outside. It shows the
        // same URL as the thumbnail, without the crop.
        holder.thumbnail.setOnClickListener(v -> {
            Dialog dialogMemoImage = new Dialog(context, R.style.ImageDialog);
            dialogMemoImage.setContentView(R.layout.layout_image_dialog);
            dialogMemoImage.setCanceledOnTouchOutside(true);
            ImageView memoImage = dialogMemoImage.findViewById(R.id.imv_memo);
            Glide.with(context)
                    .load(memo.getImageUrl())
                    .placeholder(R.drawable.noimage_filemanager)
                    .error(R.drawable.noimage_filemanager)
                    .into(memoImage);
            dialogMemoImage.show();
        });

        holder.editButton.setOnClickListener(v -> {
            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "course_selection_edit_memo");
            v.startAnimation(tapAnimation);
            try {
                // The cast requires the fragment to be hosted in an AppCompatActivity. The update
                // dialog is built with the memo and the owning fragment. An IOException while
                // creating it is logged and shown as a network failure message.
                MemoDialogFragment.createUpdateFragment(accountId, authToken, memo, fragment).show(((AppCompatActivity) context).getSupportFragmentManager(), "memo");
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                CampusUtils.showMessage(context, R.string.network_failed);
            }
        });

        holder.deleteButton.setOnClickListener(v -> {
            FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "course_selection_erase_memo");
            v.startAnimation(tapAnimation);
            Bundle args = new Bundle();
            // A failure putting the memo in the bundle is only logged. The dialog still opens with
            // the credentials, but without the memo.
            try {
                args.putSerializable("KEY_LEC_COMMENT_ITEM", memo);
            } catch (Exception e) {
                AppLog.errorTagged(SavedMemoAdapter.class, e.getMessage());
            }
            args.putString("accountId", accountId);
            args.putString("authToken", authToken);
            // The confirmation dialog is built against the owning fragment with request code 1,
            // carrying the memo and credentials in its params.
            new AlertDialogFragment.Builder(fragment)
                    .setTitle("")
                    .setRequestCode(1)
                    .setParams(args)
                    .setMessageRes(R.string.delete_memo)
                    .setPositiveLabelRes(R.string.yes)
                    .setNegativeLabelRes(R.string.no)
                    .show();
        });
    }

    @Override
    public SavedMemoAdapter.MemoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_memo_saved, parent, false);
        return new SavedMemoAdapter.MemoViewHolder(v);
    }

    public void removeItem(LecCommentItem memo) {
        // The index is read before removal because the memo is gone afterwards; removal matches by
        // equals.
        int position = comments.indexOf(memo);
        comments.remove(memo);
        notifyItemRemoved(position);
    }

    /**
     * initPage true replaces the list (first page); false appends items after the rows already
     * loaded. Either way the whole list is redrawn.
     */
    public void setItems(List<LecCommentItem> items, boolean initPage) {
        if (initPage) {
            comments.clear();
        }
        comments.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
