/*
 * Builds one row per lecture comment item, showing the formatted time, the text, an edit button, a
 * trash button and a capture image. The edit button opens a memo update dialog for the row's item.
 * The trash button opens a yes/no confirmation whose params bundle carries the item and the
 * credentials. Capture images load off the UI thread, either through ImageLoadTask backed by this
 * adapter's LRU cache or, for storage sources, by a one-off AsyncTask that decodes the stream from
 * the protocol. The image view's tag holds the requested path, and the storage loader checks it
 * before setting its result.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.collection.LruCache;
import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.SoundPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.fragment.AlertDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ImageLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * lecture のコメントリスト
 */
public class CommentListAdapter extends ArrayAdapter<LecCommentItem> {
    private LayoutInflater inflater = null;
    private List<LecCommentItem> comments;
    private int layoutResId;
    private SoundPlayerActivity activity;
    private String accountId;
    private String authToken;

    /**
     * Memory cache from BitmapCache, handed to every ImageLoadTask this adapter instance starts;
     * storage images do not use it.
     */
    private LruCache<String, Bitmap> bitmapCache = BitmapCache.createMemoryCache();
    /**
     * Loaded once in the constructor and started on both the edit and the trash button when
     * tapped.
     */
    private AnimationSet tapAnimation;
    /**
     * Chooses the image loader. HTTP uses ImageLoadTask, and STORAGE uses a local stream. With any
     * other value an image loads only when its path contains "http".
     */
    private VideoSourceProtocol protocol;

    /**
     * constructor
     *
     * @param activity       activity
     * @param protocol       protocol
     * @param textViewResId  textViewResId
     * @param comments       comments
     * @param _accountId     accountId
     * @param _authToken     authToken
     */
    public CommentListAdapter(SoundPlayerActivity activity, VideoSourceProtocol protocol, int textViewResId, List<LecCommentItem> comments, String _accountId, String _authToken) {

        // textViewResId is passed to super as a layout resource, and getView inflates the same
        // layout for each row.
        super(activity, textViewResId, comments);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.comments = comments;
        this.layoutResId = textViewResId;
        this.activity = activity;
        this.protocol = protocol;
        this.accountId = _accountId;
        this.authToken = _authToken;
        // The cast holds only when R.anim.tap_image_button has a set as its root element, because
        // loadAnimation returns an AnimationSet only in that case.
        this.tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(activity, R.anim.tap_image_button);
    }

    /**
     * アイテムの view を取得します
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;

        // A new row is inflated on every call and convertView is not used, so no listener or image
        // from another position carries over. With a null parent, the root's layout_* attributes
        // are not applied.
        view = inflater.inflate(layoutResId, null);

        final LecCommentItem item = comments.get(position);

        TextView commentTime = view.findViewById(R.id.comment_at_time);
        TextView comment = view.findViewById(R.id.comment);
        commentTime.setText(StringUtil.formatDuration(item.getSecond()));
        comment.setText(item.getText());

        AppCompatImageButton editButton = view.findViewById(R.id.editButton);
        editButton.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.base_font_color, null));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_edit_memo");
                v.startAnimation(tapAnimation);
                // createUpdateFragment can throw IOException. The handler then logs it and shows
                // the network_failed message instead of a dialog.
                try {
                    // item is the final value captured for this position, so the dialog edits the
                    // comment whose button was tapped.
                    MemoDialogFragment.createUpdateFragment(accountId, authToken, item, null).
                            show(activity.getSupportFragmentManager(), "memo");

                } catch (IOException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                    CampusUtils.showMessage(getContext(), R.string.network_failed);
                }
            }
        });

        AppCompatImageButton trashButton = view.findViewById(R.id.trashButton);
        trashButton.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.base_font_color, null));
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_erase_memo");
                v.startAnimation(tapAnimation);

                Bundle params = new Bundle();
                try {
                    // A failure here is only logged. The dialog is still shown with accountId and
                    // authToken but without the item.
                    params.putSerializable("KEY_LEC_COMMENT_ITEM", item);
                } catch (Exception e) {
                    AppLog.errorTagged(CommentListAdapter.class, e.getMessage());
                }
                params.putString("accountId", accountId);
                params.putString("authToken", authToken);
                // A type of 40 adds the flag under the key "deleteFavorite;", trailing
                // semicolon included. The reader of the params must use that exact key.
                if(item.getType() == 40) {
                    params.putBoolean("deleteFavorite;", true);
                }
                // No deletion happens in this handler. The dialog is only built with request code
                // 1 and the params bundle, then shown.
                new AlertDialogFragment.Builder(activity).
                        setTitle("").
                        setRequestCode(1).
                        setParams(params).
                        setMessageRes(R.string.delete_memo).
                        setPositiveLabelRes(R.string.yes).
                        setNegativeLabelRes(R.string.no).
                        show();
            }
        });


        final ImageView imageView = view.findViewById(R.id.video_capture);

        final Resources resources = activity.getResources();
        final String path = item.getImageUrl();
        if (path != null) {
            // The tag is set before any load starts, so the storage loader can compare it with its
            // own path when decoding ends.
            imageView.setTag(path);
            // Any path containing "http" takes this branch whatever the protocol, so a STORAGE
            // item with such a path is also fetched by ImageLoadTask.
            if (protocol == VideoSourceProtocol.HTTP || path.contains("http")) {
                try {
                    // SERIAL_EXECUTOR runs these tasks one at a time in submission order. A
                    // RejectedExecutionException is only logged, and this call then sets no image.
                    new ImageLoadTask(false, imageView, bitmapCache).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR, path);
                } catch (RejectedExecutionException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            } else if (protocol == VideoSourceProtocol.STORAGE) {
                // Each getView call for a storage item decodes the file again with a new task
                // started by execute(); bitmapCache is not consulted.
                new AsyncTask<String, Void, Bitmap>() {
                    // Written in doInBackground and read in onPostExecute. AsyncTask makes the
                    // background write visible to the UI-thread callback.
                    String currentPath = null;

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        currentPath = params[0];
                        InputStream input = null;
                        try {
                            input = protocol.getInputStream(currentPath, activity);
                            // decodeStream returns null for undecodable data, and onPostExecute
                            // then leaves the view unchanged. Only an IOException falls back to
                            // the noimage_filemanager drawable.
                            return BitmapFactory.decodeStream(input);
                        } catch (IOException e) {
                            return BitmapFactory.decodeResource(resources, R.drawable.noimage_filemanager);
                        } finally {
                            // The stream is closed on every path. An error while closing is
                            // ignored because the bitmap has already been decoded or replaced.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {

                        // Only set the image if the view still shows this path
                        if (result != null && currentPath.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }

                    }
                }.execute(item.getImageUrl());
            }
        } else {
            // With no imageUrl path, the placeholder is decoded right here on the calling thread.
            imageView.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.noimage_filemanager));
        }
        return view;
    }
}
