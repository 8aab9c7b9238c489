/*
 * Backs a list of downloaded or downloading lecture files with one row view per FileManagerRow,
 * filling each row in stages. getView binds the text and relative save time at once, then starts
 * LoadRowTask to read size, progress and status from VideoFileDao off the main thread, and
 * LoadThumbTask to decode a cached or freshly sampled thumbnail. For rows still in progress,
 * LoadRowTask registers with the download service through a Messenger. The service's replies reach
 * ReplyHandler, which stores an UpdateFileManagerRowMsg on the row and calls notifyDataSetChanged,
 * so getView runs again with the new state. Button taps go to a FileManagerListener that the owner
 * sets and clears.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.message.UpdateFileManagerRowMsg;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.bumptech.glide.Glide;
import com.google.common.base.Joiner;

import com.dorvora.android.acmobileandroidzebra.util.DownloadServiceConnector;
import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FileManagerAdapter2 extends ArrayAdapter<FileManagerRow> {

    /**
     * Shared by the buttons of every row; RowCallback starts this one instance on whichever button
     * was tapped.
     */
    protected AnimationSet tapAnimation;
    private int layoutResId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the caller and only read here: onPostExecute looks up each row's check state by
     * list position, so the caller must key it by the same positions.
     */
    private SparseBooleanArray checkedItems;

    private FileManagerListener listener;
    private List<FileManagerRow> items;
    /**
     * Caches file name to list position. getView fills it as rows are bound, and
     * ReplyHandler.findPosition fills it on a miss by scanning the items. It is emptied only in
     * clear().
     */
    private Map<String, Integer> positionMap;

    /**
     * Thumbnail target size in pixels, converted from 96 by 72 dp, a 4:3 box. LoadThumbTask may
     * replace the height to match the source image's aspect ratio.
     */
    private float thumbWidth;
    private float thumbHeight;

    /**
     * Time in milliseconds of the last playback tap seen by checkRapidClick; the starting value of
     * zero lets the first tap through.
     */
    private long lastClickTime = 0;

    /**
     * Messenger to the download service. Only requestStatus and sendStartMessage refresh it from
     * DownloadServiceConnector, and sendMessage drops any message while it is null.
     */
    private Messenger messenger;

    public FileManagerAdapter2(Context context, int layoutResId,
                               ArrayList<FileManagerRow> items, SparseBooleanArray checkedItems) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        // The same list object is handed to ArrayAdapter, and getCount and getItem read it
        // directly, so changes the caller makes to it show after notifyDataSetChanged.
        this.items = items;
        this.positionMap = new HashMap<>();

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        thumbWidth = ImageUtils.dpToPx(context, 96.0F);
        thumbHeight = ImageUtils.dpToPx(context, 72.0F);

        this.checkedItems = checkedItems;

        // Tap animation XML
        tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
    }

    // Create a new layout row view
    private View createRowView(int orientation) {

        ViewHolder holder = new ViewHolder();
        // Inflated without a parent. The holder is stored as the view's tag so getView can reuse
        // the lookups when the view is recycled.
        View rowView = inflater.inflate(layoutResId, null);
        // Thumbnail image
        holder.thumbnail = (ImageView) rowView.findViewById(R.id.thum_c);
        // Complete
        holder.completeText = (TextView) rowView.findViewById(R.id.complete);
        // CampusStatus info
        holder.infoText = (TextView) rowView.findViewById(R.id.lec_info);
        // Size
        holder.sizeText = (TextView) rowView.findViewById(R.id.lec_mb);
        // Time
        holder.timeText = (TextView) rowView.findViewById(R.id.time_info);
        // CampusStatus icon
        holder.statusIcon = (ImageView) rowView.findViewById(R.id.ivStatus);
        // Grade title
        holder.titleText = (TextView) rowView.findViewById(R.id.lec_title);
        // Progress bar
        holder.progressBar = (ProgressBar) rowView.findViewById(R.id.download_progress);
        // Progress icon
        holder.progressIcon = (ImageView) rowView.findViewById(R.id.dw_progress_bar);
        // CheckBox
        if (layoutResId == R.layout.fragment_filemanager_edit_row) {
            // Only the edit layout has a check box. In other layouts the field stays null, and
            // onPostExecute tests for that before touching it.
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
        }
        // Text title
        holder.textTitle = (TextView) rowView.findViewById(R.id.text_title);
        // Orientation
        holder.orientation = orientation;
        // File detail button's area
        holder.buttonsLayout = (LinearLayout) rowView.findViewById(R.id.movie_buttons);
        // Complete learning button
        holder.checkCircleButton = (AppCompatImageButton) rowView.findViewById(R.id.check_circle);
        // Start learning button
        holder.attachButton = (AppCompatImageButton) rowView.findViewById(R.id.attach_file);
        // Playback button
        holder.getAppButton = (AppCompatImageButton) rowView.findViewById(R.id.get_app);
        // Course name button
        holder.schoolButton = (AppCompatImageButton) rowView.findViewById(R.id.school);
        // Instructor name
        holder.authorText = (TextView) rowView.findViewById(R.id.tvAuthor);
        // Last save time
        holder.timeCurrentText = (TextView) rowView.findViewById(R.id.time_current);
        // Progress area
        holder.progressArea = (LinearLayout) rowView.findViewById(R.id.progress_area);
        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Caches the views of one row so recycled rows skip findViewById; orientation records the
     * configuration the row was inflated for.
     */
    private static class ViewHolder {
        // Thumbnail image
        ImageView thumbnail;
        // Complete
        TextView completeText;
        // CampusStatus info
        TextView infoText;
        // Size
        TextView sizeText;
        // Time
        TextView timeText;
        // CampusStatus icon
        ImageView statusIcon;
        // Menu title
        TextView titleText;
        // Progress bar
        ProgressBar progressBar;
        // Progress icon
        ImageView progressIcon;
        // CheckBox
        CheckBox checkBox;
        // Orientation
        int orientation;
        // Text title
        TextView textTitle;
        // File detail button's area
        LinearLayout buttonsLayout;
        // Complete learning button
        AppCompatImageButton checkCircleButton;
        // Start learning button
        AppCompatImageButton attachButton;
        // Playback button
        AppCompatImageButton getAppButton;
        // Course name button
        AppCompatImageButton schoolButton;
        // Instructor name
        TextView authorText;
        // Last save time
        TextView timeCurrentText;
        // Progress area
        LinearLayout progressArea;
    }

    /**
     * Loads one row's file data on a background thread and applies it to the holder on the main
     * thread. doInBackground reads size, download percent, valid length and status, and builds the
     * segment bar drawable. onPostExecute then lays out the row for that status, sets the learning
     * status icon, requests video materials through a RowCallback and restores the check box. It
     * returns early when the context is no longer valid or the adapter has been collected.
     */
    private static class LoadRowTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> contextRef;

        private RowCallback callback;

        private ViewHolder holder;
        private String filePath;
        private int position;
        private FileManagerRow row;

        /**
         * Set in doInBackground and read in onPostExecute: a non-negative value shows the progress
         * icon for OK and ARCHIVE rows.
         */
        private int validLength;
        private Float totalSize;
        private int downloadProgress;
        private BitmapDrawable thumbDrawable;
        /**
         * Per-segment flags from BitDataSync. onPostExecute also joins them to decide whether a
         * stream status of "10" counts as started.
         */
        private List<Integer> thumbPaths;
        private WeakReference<FileManagerAdapter2> adapterRef;

        private LoadRowTask(Context context, ViewHolder holder, String filePath, FileManagerRow row, int position, FileManagerAdapter2 adapter) {
            contextRef = new WeakReference<>(context);
            this.holder = holder;
            this.filePath = filePath;
            this.row = row;
            this.position = position;
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Context context = contextRef.get();
            // Size, percent, valid length and stored status all come from one query, so they
            // reflect the same database state.
            ContentValues contentValues = VideoFileDao.queryVideoValues(context, filePath);
            totalSize = VideoFileDao.getMp4Size(contentValues);
            downloadProgress = VideoFileDao.getDownloadPercent(contentValues);
            validLength = VideoFileDao.parseLecStatus(contentValues);
            // A status already delivered by the service overrides the stored one, so rows
            // refreshed by ReplyHandler show the live state rather than the saved one.
            VideoFileStatus videoFileStatus = row.getUpdateMsg() != null
                    ? row.getUpdateMsg().getStatus()
                    : VideoFileDao.getDownloadStatus(contentValues);

            // Drawing download progress bar
            thumbPaths = BitDataSync.loadBitFlags(context, filePath);
            thumbDrawable = BitDataSync.createBarDrawable(context, thumbPaths);
            // The status crosses to the main thread as its enum name and is turned back with
            // valueOf in onPostExecute.
            return videoFileStatus.name();
        }

        @Override
        protected void onPostExecute(String lecuteStatusName) {
            Context context = contextRef.get();
            // Stops before any view work when the screen's context is gone or no longer valid, and
            // likewise when the adapter has been collected.
            if (!CampusUtils.isContextValid(context)) return;

            FileManagerAdapter2 adapter = adapterRef.get();
            if (adapter == null) return;

            VideoFileStatus videoFileStatus = VideoFileStatus.valueOf(lecuteStatusName);
            // Set program detail
            PrgDetail prgDetail = row.getPrgDetail();
            // Set course name
            String courseName = prgDetail.getCourseName().length() > 0 ? prgDetail.getCourseName() + " " : "";
            // Get video material list
            VideoMaterialRepository materialRepository = new MaterialRepository(context);
            // Create row callback
            callback = adapter.new RowCallback(holder, filePath, row.getLearningParams(), row.getLastModified(), row.getThumbnailUrl());
            // The callback wires the attach and playback button handlers; none of the status
            // layout in the switch below depends on it.
            materialRepository.requestVideos(filePath, false, callback);
            // Check status
            switch (videoFileStatus) {
                // Finished files: the download bar is hidden, the segment bar shows if any flags
                // were loaded, and the action buttons replace the progress area.
                case OK:
                case ARCHIVE:
                    // Set UI
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    if (validLength >= 0) {
                        holder.progressIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressIcon.setVisibility(View.GONE);
                    }
                    holder.authorText.setText(courseName);
                    holder.sizeText.setText(totalSize.toString() + " MB");
                    // Runs after the validLength check, so an empty flag list hides the segment
                    // bar even when validLength made it visible just above.
                    if (thumbPaths.isEmpty()) {
                        holder.progressIcon.setImageDrawable(null);
                        holder.progressIcon.setVisibility(View.GONE);
                    } else {
                        holder.progressIcon.setImageDrawable(thumbDrawable);
                        holder.progressIcon.setVisibility(View.VISIBLE);
                    }
                    holder.buttonsLayout.setVisibility(View.VISIBLE);
                    holder.progressArea.setVisibility(View.GONE);

                    if (row.getSelected()) {
                        holder.textTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.textTitle.setVisibility(View.GONE);
                    }

                    // Playback is tinted with the point color for available files; UNKNOWN rows
                    // get the plain icon color instead.
                    holder.getAppButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));
                    break;
                // In-progress download: a determinate bar and the progress area replace the
                // buttons.
                case LOADING:
                    // Register with the service when no update has arrived yet
                    if (row.getUpdateMsg() == null) {
                        // Order matters here. requestStatus fetches the service messenger that
                        // sendDeleteMessage then reuses, and installs the ReplyHandler that
                        // carries replies back. Once a reply sets the row's update message, later
                        // rebinds skip this block and do not register again.
                        adapter.requestStatus(filePath);
                        adapter.sendDeleteMessage(filePath);
                    }

                    // Set UI
                    holder.progressIcon.setImageDrawable(null);
                    holder.progressIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(false);
                    holder.buttonsLayout.setVisibility(View.GONE);
                    holder.progressArea.setVisibility(View.VISIBLE);

                    holder.textTitle.setVisibility(View.GONE);
                    // With a live message the size reads as downloaded over total, for example
                    // "12.5 MB / 40.0 MB". The bar uses the percent read from the database, not
                    // the one in the message.
                    if (row.getUpdateMsg() != null) {
                        holder.progressBar.setProgress(downloadProgress);
                        holder.sizeText.setText(MessageFormat.format("{0} MB / {1} MB", row.getUpdateMsg().getDownloaded(), totalSize.toString()));
                        holder.authorText.setText(courseName);
                    } else {
                        holder.progressBar.setProgress(0);
                        holder.authorText.setText(MessageFormat.format("{0}", courseName));
                    }
                    break;
                // Stopped download: the bar shows the percent from the service message, or 0
                // before any message arrives, and the size text shows the stop string.
                case NG:
                    // Register with the service when no update has arrived yet
                    if (row.getUpdateMsg() == null) {
                        adapter.requestStatus(filePath);
                        // As in LOADING, requestStatus runs first so the messenger is set before
                        // the second message is sent.
                        adapter.sendProgressMessage(filePath);
                    }

                    // Set UI
                    holder.progressIcon.setImageDrawable(null);
                    holder.progressIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(false);
                    holder.buttonsLayout.setVisibility(View.GONE);
                    holder.progressArea.setVisibility(View.VISIBLE);
                    holder.textTitle.setVisibility(View.GONE);
                    holder.authorText.setText(courseName);
                    holder.sizeText.setText(context.getString(R.string.download_stop));
                    if (row.getUpdateMsg() != null) {
                        holder.progressBar.setProgress(row.getUpdateMsg().getPercent());
                    } else {
                        holder.progressBar.setProgress(0);
                    }
                    break;
                // Queued download: an indeterminate bar is shown, and only a status request is
                // sent.
                case ENTRY:
                    // Register with the service when no update has arrived yet
                    if (row.getUpdateMsg() == null) {
                        adapter.requestStatus(filePath);
                    }

                    // Set UI
                    holder.progressIcon.setImageDrawable(null);
                    holder.progressIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(true);
                    holder.buttonsLayout.setVisibility(View.GONE);
                    holder.progressArea.setVisibility(View.VISIBLE);
                    holder.textTitle.setVisibility(View.GONE);
                    // Shows downloaded over total only when a message exists and the stored total
                    // is positive; otherwise the size shows the ready string. The bar stays
                    // indeterminate either way, so the progress value set here is not drawn.
                    if (row.getUpdateMsg() != null && totalSize > 0) {
                        holder.progressBar.setProgress(downloadProgress);
                        holder.sizeText.setText(MessageFormat.format("{0} MB / {1} MB", row.getUpdateMsg().getDownloaded(), totalSize.toString()));
                        holder.authorText.setText(courseName);
                    } else {
                        holder.authorText.setText(courseName);
                        holder.sizeText.setText(context.getString(R.string.ready));
                    }
                    break;
                // This case does not set the progress views, so a recycled row keeps whatever
                // progress state its previous binding left.
                case UNKNOWN:
                    // Set UI
                    holder.getAppButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
                    if (row.getSelected()) {
                        holder.textTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.textTitle.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }

            // The stream URL field is matched against status codes here. A null value skips the
            // status icon entirely, leaving its previous visibility.
            if (row.getLearningParams().getStreamUrl() != null) {
                switch (row.getLearningParams().getStreamUrl()) {
                    // Three values count as completed: "2", "100" and a third literal. Each shows
                    // the completed icon and tints the bar with the point color.
                    case "2":
                    case "100":
                    case "\u7d42\u4e86":
                        // Completed
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        // Show completed icon
                        Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_completed).into(holder.statusIcon);
                        // Complete progress bar
                        holder.progressIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));
                        break;
                    case "0":
                    case "1":
                        // Started
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        // Show started icon
                        Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_started).into(holder.statusIcon);
                        // Progress bar
                        holder.progressIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                        break;
                    // For "10" the row counts as started when any segment flag is non-zero. Flags
                    // [0, 1, 0] join to "010", and removing zeros leaves "1", so the started icon
                    // shows. Flags [0, 0] leave "", which hides the icon.
                    case "10":
                        String result = Joiner.on("").join(thumbPaths).replace("0", "");
                        if (result.equals("")) {  // Not started
                            holder.statusIcon.setVisibility(View.GONE);
                        } else { // Started
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            // Show started icon
                            Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_started).into(holder.statusIcon);
                        }
                        // Progress bar
                        holder.progressIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                        break;
                    // Any other code hides the status icon but still tints the bar with the
                    // primary color.
                    default:
                        holder.statusIcon.setVisibility(View.GONE);
                        // Progress bar
                        holder.progressIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                        break;
                }
            }

            // Set file checkbox
            if (holder.checkBox != null) {
                // The change listener is removed before setChecked, so restoring the stored state
                // does not fire a handler left on a recycled view. Positions missing from
                // checkedItems read as unchecked.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setEnabled(true);
                holder.checkBox.setChecked(adapter.checkedItems.get(position));
                // In edit mode the thumbnail and segment bar are always shown, overriding any GONE
                // set by the status switch above.
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.progressIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes a thumbnail off the main thread into the shared BitmapCache, keyed by URI, and sets
     * it only if the target ImageView still shows the same file. The constructor reads the view's
     * tag, so the view must already carry one; getView sets it just before creating the task.
     */
    private static class LoadThumbTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private String tag;
        private int thumbType;
        private float width;
        private float height;
        private WeakReference<Context> contextRef;

        private LoadThumbTask(Context context, ImageView imageView, float width, float height, int thumbType) {
            this.imageRef = new WeakReference<>(imageView);
            this.contextRef = new WeakReference<>(context);
            this.width = width;
            this.height = height;
            this.thumbType = thumbType;
            this.tag = imageView.getTag().toString();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Context context = contextRef.get();
            // A cached bitmap skips both decoding passes. The cache is shared by every row and
            // keyed by the full URI string.
            Bitmap bitmap = BitmapCache.get(strings[0]);
            if (bitmap != null) {
                return bitmap;
            }
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(Uri.parse(strings[0]));
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the image size, so the target height can follow the
                // source's aspect ratio before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // Sources whose height is not 180 get a height scaled from the width. A 320 by 240
                // source with a 288 pixel width gives a ratio of 0.75 and a height of 216.
                if (options.outHeight != 180) {
                    float ratio = (float) options.outHeight / (float) options.outWidth;
                    height = Math.round(width * ratio);
                }

            } catch (IOException e) {
                // A failed size read is logged with the raw and parsed path. It leaves the preset
                // height, and the second pass still tries to decode.
                AppLog.error(strings[0]);
                AppLog.error(Uri.parse(strings[0]).getPath());
                AppLog.errorThrowable(e.getMessage(), e);
            } catch (OutOfMemoryError e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                }
            }

            try {
                // The first stream was consumed by the bounds read and then closed, so a new one
                // is opened for the sampled decode.
                inputStream = context.getContentResolver().openInputStream(Uri.parse(strings[0]));
                bitmap = ImageUtils.decodeSampled(
                        inputStream, width, height, thumbType
                );
                if (bitmap != null) {
                    // Only successful decodes are cropped and cached, so a failed load is tried
                    // again the next time the row is bound.
                    bitmap = ImageUtils.cropToWidescreen(bitmap);
                    BitmapCache.put(strings[0], bitmap);
                }
            } catch (IOException | OutOfMemoryError e) {
                AppLog.errorThrowable(e.getMessage(), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                }
            }
            // Null after any failure; onPostExecute then leaves the current image in place.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = imageRef.get();
            if (imageView == null) {
                return;
            }
            AppLog.debug("Load image -> " + this.tag + " " + imageView.getTag().toString());
            // A recycled row may now show another file. Comparing the captured tag with the view's
            // current tag drops results that arrive late for a file the view no longer shows.
            if (this.tag != null && this.tag.equals(imageView.getTag().toString())) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    // Get a View that displays the data at the specified position in the data set
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        // Get row item
        FileManagerRow row = items.get(position);
        // Set program detail
        PrgDetail prgDetail = row.getPrgDetail();

        // Records the position for ReplyHandler lookups each time a row is bound.
        positionMap.put(row.getFileName(), position);

        int orientation = context.getResources().getConfiguration().orientation;

        ViewHolder holder;
        if (rowView == null) {
            rowView = createRowView(orientation);
            holder = (ViewHolder) rowView.getTag();
        } else {
            // A view built in a different orientation is discarded and a new one is inflated, so
            // the layout matches the current configuration.
            if (orientation != ((ViewHolder) rowView.getTag()).orientation) {
                rowView = createRowView(orientation);
                holder = (ViewHolder) rowView.getTag();
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
        }

        // Must be set before LoadThumbTask is created, because the task reads this tag as the key
        // for its late-result check.
        holder.thumbnail.setTag(row.getFileName());
        // File title
        holder.titleText.setText(prgDetail.getGrade());
        // Thumbnail URL text is set only for selected rows, and LoadRowTask hides the title for
        // unselected ones. Below, the score is split by 60 into two-digit parts: 125 gives
        // "02:05", and a non-numeric score throws NumberFormatException.
        if (row.getThumbnailUrl() != null && row.getSelected()) {
            holder.textTitle.setText(row.getThumbnailUrl());
        }

        // Estimated time
        holder.timeText.setText(
                String.format("%02d:%02d",
                        Integer.parseInt(prgDetail.getScore()) / 60,
                        Integer.parseInt(prgDetail.getScore()) % 60));
        // Display row
        String filePath = row.getFileName();

        // A new task starts on every bind, including rebinds caused by ReplyHandler, so the
        // database is read again each time a service reply arrives.
        LoadRowTask loadRowTask = new LoadRowTask(context, holder, filePath, row, position, this);
        loadRowTask.execute();

        // Load thumbnail image
        LoadThumbTask loadThumbTask = new LoadThumbTask(context, holder.thumbnail, thumbWidth, thumbHeight, 1);
        String thumbUrl;
        String unitName;
        // Set thumbnail
        if (prgDetail.getUnit() != null) {
            // With a unit, the thumbnail is the unit's last path segment inside the subtitle's
            // thumbnail directory: unit "a/b/c.jpg" gives "c.jpg". Without a unit, the subtitle's
            // own thumbnail URI is used.
            if (prgDetail.getUnit().contains("/")) {
                unitName = prgDetail.getUnit().substring(prgDetail.getUnit().lastIndexOf("/") + 1);
            } else {
                unitName = prgDetail.getUnit();
            }
            thumbUrl = PrgDetail.getThumbDirUri(prgDetail.getSubtitle()) + unitName;
        } else {
            thumbUrl = PrgDetail.getThumbUri(prgDetail.getSubtitle());
        }
        // Thumb type 1 is passed through to ImageUtils.decodeSampled unchanged.
        loadThumbTask.execute(thumbUrl);

        // Set last save time

        if (row.getNote() != null) {
            // Get time zone
            Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            // Builds the device's UTC offset in whole hours. The "Z" pattern formats with the
            // default zone, so "+0900" is cut to "+09" and parses to 9, while "-0530" gives -5,
            // dropping the minutes.
            Date mDate = mCalendar.getTime();
            SimpleDateFormat mSdf = new SimpleDateFormat("Z");
            String strLocalTimeZone = mSdf.format(mDate);
            int timezoneValue = (Integer.parseInt(strLocalTimeZone.substring(0, 3)));
            DateTime date = new DateTime(row.getNote());
            DateTimeZone tokyoZone = DateTimeZone.forID("Asia/Tokyo");
            DateTime dateNow = new DateTime(tokyoZone);
            // The note time is shifted back nine hours and forward by the device offset; on a
            // device at +09 the two cancel out. The gap to now is then taken in seconds.
            date = new DateTime(date.getMillis() - (9 * 3600000) + (timezoneValue * 3600000));
            long lastSavedGap = (dateNow.getMillis() - date.getMillis()) / 1000;
            // Gaps under a minute, including negative ones from future times, all show as one
            // minute.
            if (lastSavedGap < 60) {
                holder.timeCurrentText.setText("1 " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (lastSavedGap < 3600) {
                lastSavedGap = lastSavedGap / 60;
                holder.timeCurrentText.setText(lastSavedGap + " " + getContext().getResources().getString(R.string.minutes_ago));
            } else if (lastSavedGap < 86400) {
                // Each band divides by its unit and truncates: 5400 seconds falls in the hour band
                // and shows 1, and 200000 seconds falls in the day band and shows 2.
                lastSavedGap = lastSavedGap / 3600;
                holder.timeCurrentText.setText(lastSavedGap + " " + getContext().getResources().getString(R.string.hours_ago));
            } else if (lastSavedGap < 604800) {
                lastSavedGap = lastSavedGap / 86400;
                holder.timeCurrentText.setText(lastSavedGap + " " + getContext().getResources().getString(R.string.days_ago));
            } else {
                // A week or more shows a calendar date parsed from the raw note: "MM/dd" for the
                // current year and "yyyy/MM/dd" for earlier years.
                String pattern = "yyyy-MM-dd'T'HH:mm:ss";
                SimpleDateFormat datenow = new SimpleDateFormat(pattern, Locale.JAPAN);
                try
                {
                    Date formatedDate = datenow.parse(row.getNote());
                    SimpleDateFormat formatedDate2;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.JAPANESE);
                    Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    if (formatedDate != null) {
                        int year = Integer.parseInt(sdf.format(formatedDate));
                        if (year < currentYear)
                        {
                            // Show yyyy/MM/dd for an earlier year.
                            formatedDate2 = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
                        } else {
                            // Normal
                            formatedDate2 = new SimpleDateFormat("MM/dd", Locale.JAPANESE);
                        }
                        String reason = formatedDate2.format(formatedDate);
                        holder.timeCurrentText.setText(reason);
                    }
                } catch (ParseException e){
                    // A note in another format is only logged, so the label keeps whatever text
                    // the recycled view already had.
                    AppLog.errorTagged(FileManagerAdapter.class, e.getMessage());
                }
            }
        } else {
            holder.timeCurrentText.setText("-----------");
        }

        return rowView;
    }

    /**
     * Receives service replies on the looper of the thread that created it, and stores them as
     * UpdateFileManagerRowMsg values on the matching rows. requestStatus makes a new handler for
     * each call, and each one holds the adapter strongly.
     */
    private static class ReplyHandler extends Handler {

        private FileManagerAdapter2 adapter;

        private ReplyHandler(FileManagerAdapter2 adapter) {
            this.adapter = adapter;
        }

        /**
         * Returns null for an empty adapter or for a file name no longer listed, so replies for
         * removed rows change nothing except the case-1 refresh.
         */
        private FileManagerRow findRow(String fileName) {
            if (adapter != null && adapter.items != null && !adapter.isEmpty()) {
                // Search file index
                int position = findPosition(fileName);
                // Verify file position
                if (position >= 0 && position < adapter.getCount()) {
                    return adapter.getItem(position);
                }
            }
            return null;
        }

        /**
         * Uses the cached position when present. On a miss it scans the items in order and caches
         * the first row with that name; a cached position is returned without rechecking the row's
         * name.
         */
        private int findPosition(String fileName) {
            if (adapter.positionMap.get(fileName) == null) {
                // Search position
                for (int i = 0; i < adapter.getCount(); i++) {
                    FileManagerRow row = adapter.getItem(i);
                    if (row != null && fileName.equals(row.getFileName())) {
                        // Add new position
                        adapter.positionMap.put(fileName, i);
                        return i;
                    }
                }
            } else {
                return adapter.positionMap.get(fileName);
            }
            return -1;
        }

        // Handle replies from the service
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Download failed
                case 2:
                    // On a failure reply, a start message goes to the service for this key before
                    // the row is looked up. An NG message carrying the arg1 value is built only
                    // when the row has none, so an existing message keeps its status.
                    String fileName = msg.getData().getString("key");
                    adapter.sendStartMessage(fileName);
                    // Find row
                    FileManagerRow row = findRow(fileName);
                    if (row != null) {
                        UpdateFileManagerRowMsg message = row.getUpdateMsg();
                        if (message == null) {
                            message = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.NG, msg.arg1, 0.0, 0.0);
                        }
                        // Set UpdateFileManagerRowMsg
                        row.setUpdateMsg(message);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Download in progress
                case 3:
                    // Handled like a failure reply, but no start message is sent.
                    fileName = msg.getData().getString("key");
                    row = findRow(fileName);
                    if (row != null) {
                        UpdateFileManagerRowMsg message = row.getUpdateMsg();
                        if (message == null) {
                            // As with failures, a LOADING message is built only if the row has
                            // none yet, with the size in arg2 converted by DownloadManager2.toMegabytes.
                            message = new UpdateFileManagerRowMsg(fileName, VideoFileStatus.LOADING, msg.arg1, 0.0, DownloadManager2.toMegabytes(msg.arg2));
                        }
                        // Set UpdateFileManagerRowMsg
                        row.setUpdateMsg(message);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Updated row state
                case 1:
                    // The serialized message replaces the row's message outright, and the list
                    // refreshes even when no row matches the key.
                    UpdateFileManagerRowMsg message = (UpdateFileManagerRowMsg) msg.getData().getSerializable("key");
                    // Find row
                    row = findRow(message.getKey());
                    if (row != null) {
                        // Set UpdateFileManagerRowMsg
                        row.setUpdateMsg(message);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    // Other codes go to the default Handler processing.
                    super.handleMessage(msg);
            }
        }
    }

    // Clear
    @Override
    public void clear() {
        // The position cache is emptied along with the items, so old positions are not served for
        // a new list.
        positionMap.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        // Counts the list given to the constructor, which is the same object ArrayAdapter holds.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes when rows move.
        return position;
    }

    /**
     * Every send goes through here. With no messenger the message is dropped, and a
     * RemoteException is only logged.
     */
    private void sendMessage(Message msg) {
        if (messenger == null) return;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * Refreshes the messenger first, so this works from ReplyHandler even if the connector's
     * messenger changed since the last request.
     */
    private void sendStartMessage(String key) {
        this.messenger = DownloadServiceConnector.getMessenger();
        Message msg = Message.obtain(null, 1);
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        msg.setData(bundle);
        // Send msg to service
        sendMessage(msg);
    }

    /**
     * Uses the messenger as last fetched, so it must follow requestStatus or sendStartMessage;
     * LoadRowTask calls requestStatus first.
     */
    private void sendProgressMessage(String key) {
        Message msg = Message.obtain(null, 3);
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        msg.setData(bundle);
        // Send msg to service
        sendMessage(msg);
    }

    /**
     * Like sendProgressMessage, this relies on a messenger fetched by an earlier requestStatus.
     */
    private void sendDeleteMessage(String key) {
        Message msg = Message.obtain(null, 4);
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        msg.setData(bundle);
        // Send msg to service
        sendMessage(msg);
    }

    /**
     * Each call makes a new ReplyHandler and Messenger and sets them as replyTo, so every
     * registered row gets its own reply channel bound to this adapter.
     */
    public void requestStatus(String key) {
        this.messenger = DownloadServiceConnector.getMessenger();
        Message msg = Message.obtain(null, 0);
        // Set reply messenger
        ReplyHandler replyHandler = new ReplyHandler(FileManagerAdapter2.this);
        Messenger returnMessenger = new Messenger(replyHandler);
        msg.replyTo = returnMessenger;

        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        msg.setData(bundle);
        // Send msg to service
        sendMessage(msg);
    }

    @Override
    public FileManagerRow getItem(int position) {
        return items.get(position);
    }

    /**
     * After this, taps on button handlers already installed in rows do nothing, because each
     * handler checks the listener at tap time.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Receives the video materials for one row and wires its attach and playback buttons. Its
     * fields capture the row's values at the time LoadRowTask ran, so taps act on those values.
     */
    class RowCallback implements VideoMaterialRepository.VideoMaterialListCallback {
        private ViewHolder holder;
        private String primaryKey;
        private String secondaryKey;
        private LearningParams params;
        private String title;

        private RowCallback(ViewHolder holder, String primaryKey, LearningParams params, String title, String secondaryKey) {
            this.holder = holder;
            this.primaryKey = primaryKey;
            this.params = params;
            this.title = title;
            this.secondaryKey = secondaryKey;
        }

        @Override
        public void onVideosLoaded(ArrayList<VideoMaterialItem> items, Object tag) {
            // Both branches install the same attach handler: without learning params it requests a
            // download by primary key, otherwise it opens learning with the title. The branches
            // differ only in visibility and tint.
            if (items.size() > 0) {
                holder.attachButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            v.startAnimation(tapAnimation);
                            if (params == null) {
                                listener.requestDownload(primaryKey);
                            } else {
                                listener.openLearning(params, title);
                            }
                        }
                    }
                });
                holder.attachButton.setVisibility(View.VISIBLE);
                holder.attachButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));
            } else {
                holder.attachButton.setVisibility(View.VISIBLE);
                holder.attachButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            v.startAnimation(tapAnimation);
                            if (params == null) {
                                listener.requestDownload(primaryKey);
                            } else {
                                listener.openLearning(params, title);
                            }
                        }
                    }
                });
                // With no materials, the button is hidden only for an empty, non-null title; a
                // null title still shows it.
                if (title != null && title.isEmpty()) {
                    holder.attachButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.attachButton.setVisibility(View.VISIBLE);
                }
            }

            holder.getAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored when offline, within 1.5 seconds of the previous tap, or
                    // while a rotate animation is running on the button.
                    if (NetworkStatus.isOffline(getContext(), true)) return;
                    if (checkRapidClick()) return;
                    Animation buttonAnimation = holder.getAppButton.getAnimation();
                    if (buttonAnimation != null && buttonAnimation instanceof RotateAnimation) return;
                    holder.getAppButton.startAnimation(tapAnimation);
                    // Play video
                    if (listener != null) listener.startPlayback(params, secondaryKey);
                }
            });
        }

        @Override
        public void onVideosError(Exception e) {
            // A failed request is only logged; the buttons keep any handlers an earlier binding of
            // this recycled view installed.
            AppLog.errorThrowable("Video Material List Error", e);
        }
    }

    /**
     * Every tap updates the timestamp, even a blocked one. Taps 1000 ms apart keep returning true
     * after the first, and only a pause of 1500 ms or more lets the next tap through.
     */
    private boolean checkRapidClick() {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime < 1500) {
            lastClickTime = currentClickTime;
            return true;
        } else {
            lastClickTime = currentClickTime;
            return false;
        }
    }

    /**
     * Taps reach the owner only while a listener is set.
     */
    public void setListener(FileManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the owner to act on row buttons; startPlayback receives the row's thumbnail
     * URL as its second argument.
     */
    public interface FileManagerListener {
        void openLearning(LearningParams params, String title);
        void requestDownload(String key);
        void startPlayback(LearningParams params, String title);
    }
}
