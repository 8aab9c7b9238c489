/*
 * Binds lecture video rows to list item views, showing each row's title, duration, relative time
 * and thumbnail, and starting background work for every row it binds. getView caches the
 * key-to-position mapping, reuses a holder kept in the view tag, and starts a RowStatusTask that
 * reads download state and bit flags and then lays out the row by status. For finished rows that
 * task asks a material repository for videos, and DownloadCallback wires the attach button to the
 * listener. Unfinished rows call requestStatus, whose RowMessageHandler stores the service's reply
 * on the row and rebinds through notifyDataSetChanged. The thumbnail view's tag holds the row key,
 * so async results for a recycled view are dropped.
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
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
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
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.message.UpdateFileManagerRowMsg;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.bumptech.glide.Glide;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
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

import app.course.api.MaterialRepository;
import app.course.api.VideoMaterialRepository;

/**
 * The list passed in is both rows and the ArrayAdapter's backing list, so getCount and getItem
 * read the same list that ArrayAdapter.clear empties.
 */
public class FileManagerAdapter extends ArrayAdapter<FileManagerRow> {

  /** Callbacks for the row button actions. */
  public interface OnItemActionListener {
    /**
     * DownloadCallback passes the row's last-modified value as subtitle and the row's thumbnail
     * URL as fileManagerSubtitle.
     */
    void onStartLearning(LearningParams params, String subtitle, String fileManagerSubtitle);
    /**
     * Called when the row's learning params list more than one material.
     */
    void onOpenPlaylist(LearningParams params);
    /**
     * Receives the row key, which is the row's file name.
     */
    void onRequestDownload(String videoName);
  }

  // LIST ITEM DATA
  public List<FileManagerRow> rows;

  /**
   * File name to list position. getView records each bound row, RowMessageHandler adds entries
   * after a scan, and only clear() empties it.
   */
  public Map<String, Integer> rowIndexByKey;

  // LIST ITEM RESOURCE TO BE INFLATED (DEPENDING ON CONTEXT)
  private int layoutResID;

  private Context context;

  private LayoutInflater inflator;

  private FileManagerAdapter.OnItemActionListener listener;

  /**
   * Download service messenger. It stays null until requestStatus or startDownload fetches it, and
   * sendMessage drops every message while it is null.
   */
  private Messenger serviceMesenger;

  // A LOT OF VIEW MEMBERS...
  private class RowViewHolder {
    /**
     * Its tag carries the bound row's key, which both async tasks and DownloadCallback compare
     * before touching the views.
     */
    ImageView thumbnail;
    TextView completeText;
    TextView timeInfo;
    TextView lectureInfo;
    TextView sizeText;
    TextView titleText;
    ProgressBar progressBar;
    ImageView progressBarImage;
    /**
     * Looked up only for the edit-row layout and null otherwise; RowStatusTask uses that null to
     * skip restoring checked state.
     */
    CheckBox checkBox;
    TextView textTitle;
    /**
     * Configuration orientation at inflation time; getView re-inflates when it differs from the
     * current one.
     */
    int orientation;
    LinearLayout movieButtons;
    LinearLayout progressArea;
    AppCompatImageButton checkCircleButton;
    AppCompatImageButton attachButton;
    AppCompatImageButton getAppButton;
    AppCompatImageButton schoolButton;
    ImageView statusIcon;
    TextView authorText;
    TextView timeCurrent;
  }

  /**
   * Thumbnail target size in pixels, from 96 by 72 dp; ThumbnailLoadTask may replace the height
   * with one that matches the image's aspect ratio.
   */
  private float thumbWidth;

  private float thumbHeight;

  /**
   * Supplied by the caller and read by position to restore each checkbox; a position with no entry
   * reads as unchecked.
   */
  private SparseBooleanArray checkedItems;

  /**
   * Played on the attach button each time a tap reaches the listener.
   */
  protected AnimationSet tapAnimation;

  // CONSTRUCTOR
  public FileManagerAdapter(Context context, int layoutResourceId,
      ArrayList<FileManagerRow> data, SparseBooleanArray checkedItems) {
    super(context, layoutResourceId, data);
    // ASSIGN INSTANCE MEMBERS
    this.layoutResID = layoutResourceId;
    this.rows = data;
    this.rowIndexByKey = new HashMap<>();
    this.context = context;

    this.inflator = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.thumbWidth = ImageUtils.dpToPx(context, 96.0F);
    this.thumbHeight = ImageUtils.dpToPx(context, 72.0F);
    this.checkedItems = checkedItems;

    // The cast needs the animation resource's root element to be a set.
    tapAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.tap_image_button);
  }

  /**
   * Each call builds a fresh holder and stores it as the view's tag, so getView can recover it
   * from a recycled view.
   */
  private View inflateRow(int orientation) {
    RowViewHolder rowViewHolder = new RowViewHolder();
    View listItem = this.inflator.inflate(this.layoutResID, null);

    // MAKE AN EASY ACCESS FOR THE VIEW MEMBERS
    rowViewHolder.thumbnail = (ImageView) listItem
        .findViewById(R.id.thum_c);
    rowViewHolder.completeText = (TextView) listItem
        .findViewById(R.id.complete);
    rowViewHolder.lectureInfo = (TextView) listItem
        .findViewById(R.id.lec_info);
    rowViewHolder.sizeText = (TextView) listItem.findViewById(R.id.lec_mb);
    rowViewHolder.timeInfo = (TextView) listItem
        .findViewById(R.id.time_info);
    rowViewHolder.statusIcon = (ImageView) listItem.findViewById(R.id.ivStatus);
    rowViewHolder.titleText = (TextView) listItem.findViewById(R.id.lec_title);
    rowViewHolder.progressBar = (ProgressBar) listItem
        .findViewById(R.id.download_progress);
    rowViewHolder.progressBarImage = (ImageView) listItem.findViewById(R.id.dw_progress_bar);
    rowViewHolder.textTitle = (TextView) listItem.findViewById(R.id.text_title);
    if(this.layoutResID == R.layout.fragment_filemanager_edit_row) {
      rowViewHolder.checkBox = (CheckBox) listItem.findViewById(R.id.checkbox);
    }
    rowViewHolder.orientation = orientation;
    rowViewHolder.movieButtons = (LinearLayout) listItem.findViewById(R.id.movie_buttons);

    rowViewHolder.checkCircleButton = (AppCompatImageButton) listItem.findViewById(R.id.check_circle);
    rowViewHolder.attachButton = (AppCompatImageButton) listItem.findViewById(R.id.attach_file);
    rowViewHolder.getAppButton = (AppCompatImageButton) listItem.findViewById(R.id.get_app);
    rowViewHolder.schoolButton = (AppCompatImageButton) listItem.findViewById(R.id.school);
    rowViewHolder.progressArea = (LinearLayout) listItem.findViewById(R.id.progress_area);
    rowViewHolder.timeCurrent = (TextView) listItem.findViewById(R.id.time_current);
    rowViewHolder.authorText = (TextView) listItem.findViewById(R.id.tvAuthor);

    listItem.setTag(rowViewHolder);

    return listItem;
  }

  /**
   * Loads a row's download state in the background and updates the row views.
   */
  private static class RowStatusTask extends AsyncTask<Void, Void, String> {
    /**
     * Held weakly so a running task does not keep the context from being collected; onPostExecute
     * checks that it is still alive.
     */
    private WeakReference<Context> contextRef;
    private RowViewHolder holder;
    private String key;
    private FileManagerRow row;
    private int position;
    private WeakReference<FileManagerAdapter> adapterRef;

    // State populated in doInBackground
    private Float mp4Size;
    /**
     * Download percent from the database, used as bar progress in the LOADING and ENTRY layouts.
     */
    private int progress;
    /**
     * Only its sign is used: a negative value hides the bit-flag bar image before the bit-flag
     * check below sets its final visibility.
     */
    private int percent;
    private BitmapDrawable barDrawable;
    /**
     * Per-key flags that both draw the bar drawable and, for stream value "10", decide whether the
     * started icon shows.
     */
    private List<Integer> bitFlags;
    private DownloadCallback pendingCallback;

    private RowStatusTask(Context context, RowViewHolder holder,
        String key, FileManagerRow row, int position, FileManagerAdapter adapter) {
      this.contextRef = new WeakReference<>(context);
      this.holder = holder;
      this.key = key;
      this.row = row;
      this.position = position;
      this.adapterRef = new WeakReference<>(adapter);
    }

    @Override
    protected String doInBackground(Void... voids) {
      Context context = contextRef.get();
      // Runs on the background thread, so all database and flag reads stay off the UI thread.
      ContentValues videoValues = VideoFileDao.queryVideoValues(context, key);
      mp4Size = VideoFileDao.getMp4Size(videoValues);
      progress = VideoFileDao.getDownloadPercent(videoValues);
      percent = VideoFileDao.parseLecStatus(videoValues);
      VideoFileStatus status;

      // A service update stored on the row wins over the database status. Size and progress still
      // come from the database.
      if(row.getUpdateMsg() != null) {
        status = row.getUpdateMsg().getStatus();
      } else {
        status = VideoFileDao.getDownloadStatus(videoValues);
      }

      bitFlags = BitDataSync.loadBitFlags(context, key);
      barDrawable = BitDataSync.createBarDrawable(context, bitFlags);

      // The enum name crosses threads, and onPostExecute turns it back with valueOf.
      return status.name();
    }

    @Override
    protected void onPostExecute(String statusName) {
      Context context = contextRef.get();
      if (!CampusUtils.isContextAlive(context)) return;

      FileManagerAdapter adapter = adapterRef.get();
      if (adapter == null) return;
      // A recycled view that now shows another row is left to that row's own task.
      if (!key.equals(holder.thumbnail.getTag())) return;

      VideoFileStatus status = VideoFileStatus.valueOf(statusName);
      PrgDetail info = row.getPrgDetail();
      String courseNameStr = "";
      if(info.getCourseName().length() > 0) {
        courseNameStr = info.getCourseName() + " ";
      }

      // Any status not listed here leaves the progress and button areas as the recycled view last
      // had them.
      switch (status) {
        case OK:
        case ARCHIVE:
          holder.progressBar.setVisibility(View.INVISIBLE);
          if(percent >= 0) {
            holder.progressBarImage.setVisibility(View.VISIBLE);
          } else {
            holder.progressBarImage.setVisibility(View.GONE);
          }
          holder.authorText.setText(courseNameStr);
          holder.sizeText.setText(mp4Size.toString() + " MB");

          if(bitFlags.isEmpty()) {
            holder.progressBarImage.setImageDrawable(null);
            holder.progressBarImage.setVisibility(View.GONE);
          } else {
            holder.progressBarImage.setImageDrawable(barDrawable);
            holder.progressBarImage.setVisibility(View.VISIBLE);
          }

          holder.movieButtons.setVisibility(View.VISIBLE);
          holder.progressArea.setVisibility(View.GONE);
          // The caption shows only for selected rows with a non-empty thumbnail URL, the same rows
          // getView writes that URL into.
          if(row.getSelected() && row.getThumbnailUrl() != null && !row.getThumbnailUrl().equals("")) {
            holder.textTitle.setVisibility(View.VISIBLE);
          } else {
            holder.textTitle.setVisibility(View.GONE);
          }

          holder.getAppButton.setColorFilter(ResourcesCompat.getColor(
                  context.getResources(), R.color.point_color, null));

          // Finished rows ask for the key's video materials, and the callback then decides how the
          // attach button looks and acts.
          VideoMaterialRepository materialRepository = new MaterialRepository(context);
          // Built with adapter.new because DownloadCallback is an inner class that reads the
          // adapter's listener, rows, context and animation.
          pendingCallback = adapter.new DownloadCallback(holder, key, row.getLearningParams(), row.getLastModified(), position, row.getThumbnailUrl());
          materialRepository.requestVideos(key, false, pendingCallback);
          break;
        case LOADING:
          // requestStatus runs first because it fetches the messenger; with a null messenger the
          // cancel message would be dropped by sendMessage.
          if(row.getUpdateMsg() == null) {
            adapter.requestStatus(key);
            adapter.sendCancelRequest(key);
          }
          holder.progressBarImage.setImageDrawable(null);
          holder.progressBarImage.setVisibility(View.GONE);
          holder.progressBar.setVisibility(View.VISIBLE);
          holder.progressBar.setIndeterminate(false);
          holder.movieButtons.setVisibility(View.GONE);
          holder.progressArea.setVisibility(View.VISIBLE);
          holder.textTitle.setVisibility(View.GONE);
          if(row.getUpdateMsg() != null) {
            holder.progressBar.setProgress(progress);
            // Shows downloaded over total, for example 12.5 downloaded of 40.0 gives "12.5 MB /
            // 40.0 MB".
            holder.sizeText.setText(MessageFormat.format("{0} MB / {1} MB", row.getUpdateMsg().getDownloaded(), mp4Size.toString()));
            holder.authorText.setText(courseNameStr);
          } else {
            holder.progressBar.setProgress(0);
            holder.authorText.setText(MessageFormat.format("{0}", courseNameStr));
          }
          break;
        case NG:
          // Without a service update yet, the adapter registers for replies and then sends the
          // retry message.
          if(row.getUpdateMsg() == null) {
            adapter.requestStatus(key);
            adapter.sendRetryRequest(key);
          }
          holder.progressBarImage.setImageDrawable(null);
          holder.progressBarImage.setVisibility(View.GONE);
          holder.progressBar.setVisibility(View.VISIBLE);
          holder.progressBar.setIndeterminate(false);
          holder.movieButtons.setVisibility(View.GONE);
          holder.progressArea.setVisibility(View.VISIBLE);
          holder.textTitle.setVisibility(View.GONE);
          holder.authorText.setText(courseNameStr);
          holder.sizeText.setText(context.getString(R.string.download_stop));
          if(row.getUpdateMsg() != null) {
            // Progress here comes from the service update's percent rather than the database
            // value.
            holder.progressBar.setProgress(row.getUpdateMsg().getPercent());
          } else {
            holder.progressBar.setProgress(0);
          }
          break;
        case ENTRY:
          if(row.getUpdateMsg() == null) {
            adapter.requestStatus(key);
          }
          holder.progressBarImage.setImageDrawable(null);
          holder.progressBarImage.setVisibility(View.GONE);
          holder.progressBar.setVisibility(View.VISIBLE);
          // Stays indeterminate until a service update exists and the database knows a positive
          // size.
          holder.progressBar.setIndeterminate(true);
          holder.movieButtons.setVisibility(View.GONE);
          holder.progressArea.setVisibility(View.VISIBLE);
          holder.textTitle.setVisibility(View.GONE);
          if(row.getUpdateMsg() != null && mp4Size > 0) {
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(progress);
            holder.sizeText.setText(MessageFormat.format("{0} MB / {1} MB", row.getUpdateMsg().getDownloaded(), mp4Size.toString()));
            holder.authorText.setText(courseNameStr);
          } else {
            holder.authorText.setText(courseNameStr);
            holder.sizeText.setText(context.getString(R.string.ready));
          }
          break;
      }

      // The status icon and bar tint depend on the stream URL value. For "10", flags [0,1,0] join
      // to "010", which is not empty once zeros are removed, so the started icon shows; flags
      // [0,0] give "" and hide it.
      if (row.getLearningParams().getStreamUrl() != null) {
        switch(row.getLearningParams().getStreamUrl()) {
          case "10":
            Joiner setFlag = Joiner.on("");
            String allFlag = setFlag.join(bitFlags);
            if(allFlag.replace("0", "").equals("")) {
              holder.statusIcon.setVisibility(View.GONE);
            } else {
              holder.statusIcon.setVisibility(ImageView.VISIBLE);
              Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_started).into(holder.statusIcon);
            }
            holder.progressBarImage.setColorFilter(ResourcesCompat.getColor(
                    context.getResources(), R.color.colorPrimary, null));
            break;
          // These values always show the started icon, whatever the flags.
          case "0":
          case "1":
            holder.statusIcon.setVisibility(ImageView.VISIBLE);
            Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_started).into(holder.statusIcon);
            holder.progressBarImage.setColorFilter(ResourcesCompat.getColor(
                    context.getResources(), R.color.colorPrimary, null));
            break;
          // These values show the completed icon and use the point color for the bar.
          case "2":
          case "100":
          case "終了":
            holder.statusIcon.setVisibility(ImageView.VISIBLE);
            Glide.with(holder.statusIcon.getContext()).load(R.drawable.img_completed).into(holder.statusIcon);
            holder.progressBarImage.setColorFilter(ResourcesCompat.getColor(
                    context.getResources(), R.color.point_color, null));
            break;
          // Any other non-null value hides the icon. A null stream URL skips this block and leaves
          // the icon as before.
          default:
            holder.statusIcon.setVisibility(ImageView.GONE);
            holder.progressBarImage.setColorFilter(ResourcesCompat.getColor(
                    context.getResources(), R.color.colorPrimary, null));
            break;
        }
      }

      // Only the edit layout has a checkbox.
      if(holder.checkBox != null) {
          // The old listener is detached first so restoring state from checkedItems does not fire
          // a handler left on the recycled view.
          holder.checkBox.setOnCheckedChangeListener(null);
          holder.checkBox.setEnabled(true);
          // A position missing from checkedItems reads as false.
          holder.checkBox.setChecked(adapter.checkedItems.get(position));
          holder.thumbnail.setVisibility(View.VISIBLE);
          holder.progressBarImage.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Async task to load thumbnail images outside the main (UI) thread.
   */
  private static class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> viewRef;
    private WeakReference<Context> contextRef;
    /**
     * The height is overwritten in the background to follow the source image's aspect ratio.
     */
    private float width, height;
    private int orientation;
    private String tag;

    private ThumbnailLoadTask(Context context, ImageView view, float width, float height, int orientation) {
      this.viewRef = new WeakReference<>(view);
      this.contextRef = new WeakReference<>(context);
      this.width = width;
      this.height = height;
      this.orientation = orientation;
      // Captured when the task is built, so the view must already carry a non-null tag; getView
      // sets it before creating the task.
      this.tag = view.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(String... uris) {
      Context context = contextRef.get();
      // A cache hit, keyed by the URI string, returns the already cropped bitmap without opening
      // the stream.
      Bitmap bitmap = BitmapCache.get(uris[0]);
      if (bitmap != null) {
        return bitmap;
      }
      InputStream is = null;
      try {
        is = context.getContentResolver().openInputStream(Uri.parse(uris[0]));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels. It consumes the
        // stream, so the stream is opened again below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        // When the height is not 180, the target height follows the source's ratio: a 288 px width
        // and a 640x360 source give 0.5625, so the height is 162.
        if(options.outHeight != 180) {
          final float ratio = (float) options.outHeight / (float) options.outWidth;
          this.height = Math.round(this.width * ratio);
        }
      } catch (IOException e) {
        AppLog.error(uris[0]);
        AppLog.error(Uri.parse(uris[0]).getPath());
        AppLog.errorThrowable(e.getMessage(), e);
      } catch (OutOfMemoryError e) {
        AppLog.errorThrowable(e.getMessage(), e);
      } finally {
        if(is != null) {
          try {
            is.close();
            is = null;
          } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
          }
        }
      }
      try {
        is = context.getContentResolver().openInputStream(Uri.parse(uris[0]));
        bitmap = ImageUtils.decodeSampled(is, this.width, this.height, this.orientation);
        if(bitmap != null) {
          // The cropped result is cached, so later hits skip both decoding and cropping.
          bitmap = ImageUtils.cropToWidescreen(bitmap);
          BitmapCache.put(uris[0], bitmap);
        }
      } catch (IOException | OutOfMemoryError e) {
        AppLog.errorThrowable(e.getMessage(), e);
      } finally {
        if(is != null) {
          try {
            is.close();
            is = null;
          } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
          }
        }
      }
      // Null when opening or decoding failed.
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      ImageView targetView = viewRef.get();
      if (targetView == null) return;
      AppLog.debug("Load image -> " + tag + " " + targetView.getTag().toString());
      // The image is set only if the view still carries the key captured at construction, so a
      // view recycled for another row keeps its own image.
      if (this.tag != null && this.tag.equals(targetView.getTag().toString())) {
        // A null result leaves whatever image the view already shows.
        if(bitmap != null) {
          targetView.setImageBitmap(bitmap);
        }
      }
    }
  }

  // CUSTOM METHODS
  private void sendCancelRequest(String key) {
    // Code 4 with the key in the bundle under "key"; no reply messenger is attached.
    Message msg = Message.obtain(null, 4);
    Bundle data = new Bundle();
    data.putString("key", key);
    msg.setData(data);
    sendMessage(msg);
  }

  private void sendRetryRequest(String key) {
    // Code 3, also keyed under "key" and sent without a reply messenger.
    Message msg = Message.obtain(null, 3);
    Bundle data = new Bundle();
    data.putString("key", key);
    msg.setData(data);
    sendMessage(msg);
  }

  private void sendMessage(Message msg) {
    // Messages are dropped while no messenger has been fetched; a RemoteException is logged and
    // not rethrown.
    if(serviceMesenger == null) return;
    try {
      serviceMesenger.send(msg);
    } catch (RemoteException re) {
      AppLog.errorThrowable(re.getMessage(), re);
    }
  }

  @Override
  public void clear() {
    // The key index is emptied too, since its positions mean nothing once the rows are gone.
    rowIndexByKey.clear();
    super.clear();
  }

  /**
   * Fetches the messenger on every call and attaches a new reply handler each time. The
   * no-argument Handler binds to the calling thread's looper, which is the UI thread when called
   * from onPostExecute.
   */
  public void requestStatus(String key) {
    serviceMesenger = com.dorvora.android.acmobileandroidzebra.util.DownloadServiceConnector.getMessenger();
    RowMessageHandler handler = new RowMessageHandler(this);
    Messenger mesenger = new Messenger(handler);
    // Code 0 asks for the key's status; replies arrive at RowMessageHandler.
    Message msg = Message.obtain(null, 0);
    msg.replyTo = mesenger;
    Bundle data = new Bundle();
    data.putString("key", key);
    msg.setData(data);
    sendMessage(msg);
  }

  /**
   * Applies the download service's replies to the matching rows.
   */
  private static class RowMessageHandler extends Handler {
    /**
     * Held strongly, so the adapter stays reachable while replies can still arrive.
     */
    private FileManagerAdapter adapter;
    private RowMessageHandler(FileManagerAdapter epAdapter) {
      this.adapter = epAdapter;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // An update already on the row is kept as is. Otherwise a LOADING update is built from
        // arg1 and arg2 converted to megabytes. The rebind then lets RowStatusTask use the stored
        // status.
        case 3:
          String key = msg.getData().getString("key");
          FileManagerRow row = findRow(key);
          if(row != null) {
            UpdateFileManagerRowMsg updateMsg = row.getUpdateMsg();
            if(updateMsg == null) {
              updateMsg = new UpdateFileManagerRowMsg(key, VideoFileStatus.LOADING,
                msg.arg1, 0.0, DownloadManager2.toMegabytes(msg.arg2));
            }
            row.setUpdateMsg(updateMsg);
            adapter.notifyDataSetChanged();
          }
          break;
        // Carries a whole serialized update under "key". The adapter rebinds even when no row
        // matches.
        case 1:
          UpdateFileManagerRowMsg updateRowMsg =
            (UpdateFileManagerRowMsg)msg.getData().getSerializable("key");
          FileManagerRow fileRow = findRow(updateRowMsg.getKey());
          if(fileRow != null) {
            fileRow.setUpdateMsg(updateRowMsg);
          }
          adapter.notifyDataSetChanged();
          break;
        // Asks the service to start the download, then marks the row NG unless it already has an
        // update.
        case 2:
          String videoName = msg.getData().getString("key");
          adapter.startDownload(videoName);
          FileManagerRow manager = findRow(videoName);
          if(manager != null) {
            UpdateFileManagerRowMsg updateMsgStop = manager.getUpdateMsg();
            if(updateMsgStop == null) {
              updateMsgStop = new UpdateFileManagerRowMsg(videoName, VideoFileStatus.NG, msg.arg1, 0.0, 0.0);
            }
            manager.setUpdateMsg(updateMsgStop);
            adapter.notifyDataSetChanged();
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }

    /**
     * Returns null for an empty adapter or an unknown key; the bounds check guards against a
     * cached position past the end.
     */
    private FileManagerRow findRow(String key) {
      if(adapter == null || adapter.rows == null) return null;
      if(adapter.isEmpty()) return null;
      int pos = indexOfKey(key);
      return pos >= 0 && pos < adapter.getCount() ? adapter.getItem(pos) : null;
    }

    /**
     * A cached position is returned as is. Otherwise rows are scanned by file name, and the first
     * match is cached.
     */
    private int indexOfKey(String key) {
      if(adapter.rowIndexByKey.get(key) == null) {
        for(int i = 0; i < adapter.getCount(); i++) {
          FileManagerRow scan = adapter.getItem(i);
          if(scan != null && key.equals(scan.getFileName())) {
            adapter.rowIndexByKey.put(key, i);
            return i;
          }
        }
        return -1;
      }
      return adapter.rowIndexByKey.get(key);
    }
  }


  @Override
  public int getCount() {
    // Reads rows directly; it is the same list that ArrayAdapter holds.
    return this.rows.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Each bind starts two new tasks. A task still running for the recycled holder drops its result
   * when the tag check fails.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    RowViewHolder holder;
    FileManagerRow myRow = this.rows.get(position);
    // Recorded on every bind so RowMessageHandler can find the row by key without a scan.
    this.rowIndexByKey.put(myRow.getFileName(), position);
    int orientation = context.getResources().getConfiguration().orientation;

    if(convertView == null) {
      convertView = inflateRow(orientation);
      holder = (RowViewHolder) convertView.getTag();
    } else {
      holder = (RowViewHolder) convertView.getTag();
      // A recycled view inflated in another orientation is discarded and re-inflated.
      if(orientation != holder.orientation) {
        convertView = inflateRow(orientation);
        holder = (RowViewHolder) convertView.getTag();
      }
    }

    PrgDetail prgDetail = myRow.getPrgDetail();

    // Set before either task is created, since both compare against this tag when they finish.
    holder.thumbnail.setTag(myRow.getFileName());
    holder.titleText.setText(prgDetail.getGrade());

    if(myRow.getThumbnailUrl() != null) {
      if(myRow.getSelected()) {
        holder.textTitle.setText(myRow.getThumbnailUrl());
      }
    }
    // "mm:ss"
    Object[] params = {Integer.parseInt(prgDetail.getScore()) / 60, Integer.parseInt(prgDetail.getScore()) % 60};
    String time = String.format("%02d:%02d", params);

    holder.timeInfo.setText(time);
    String key = myRow.getFileName();

    // Async DB queries + bitmap drawing
    new RowStatusTask(context, holder, key, myRow, position, this).execute();

    AsyncTask<String, Void, Bitmap> thumbnailTask = new ThumbnailLoadTask(context, holder.thumbnail, this.thumbWidth, this.thumbHeight, 1);
    // With a unit, only the part after its last slash is appended to the subtitle's thumbnail
    // directory: "a/b/c.jpg" becomes "c.jpg". Without one, the subtitle's thumbnail URI is used.
    String row = prgDetail.getUnit();
    if(row != null) {
      String lastPath;
      if(row.contains("/")) {
        lastPath = row.substring(row.lastIndexOf("/") + 1);
      } else {
        lastPath = prgDetail.getUnit();
      }

      thumbnailTask.execute(PrgDetail.getThumbDirUri(prgDetail.getSubtitle()) + lastPath);
    } else {
      thumbnailTask.execute(PrgDetail.getThumbUri(prgDetail.getSubtitle()));
    }

    String note = myRow.getNote();
    if(note != null) {
      final Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
      SimpleDateFormat df = new SimpleDateFormat("Z");
      // The device's UTC offset in hours from the "Z" pattern: "+0900" gives "+09", which is 9,
      // and "-0500" gives -5.
      int hour = Integer.parseInt(df.format(now).substring(0,3));
      DateTime t1 = new DateTime(note);
      DateTime now1 = new DateTime(DateTimeZone.forID("Asia/Tokyo"));
      // Tokyo's current time minus the note time, after the note time is moved back nine hours and
      // forward by the device's offset hours. With an offset of +09 the two shifts cancel, so a
      // note 30 minutes old gives 1800000 ms, shown as "30 minutes ago".
      long ms = (now1.getMillis() - (t1.getMillis() - 9 * 60 * 60 * 1000L + hour * 60 * 60 * 1000));
      // Anything under a minute is shown as one minute.
      if(ms / 1000L < 60) {
        holder.timeCurrent.setText("1 " + getContext().getResources().getString(R.string.minutes_ago));
      } else if(ms / 1000L < 60 * 60) {
        holder.timeCurrent.setText(ms / 1000L / 60 + " " + getContext().getResources().getString(R.string.minutes_ago));
      } else if(ms / 1000L < 60 * 60 * 24) {
        holder.timeCurrent.setText(ms / 1000L / 60 / 60 + " " + getContext().getResources().getString(R.string.hours_ago));
      } else if(ms / 1000L < 60 * 60 * 24 * 7) {
         holder.timeCurrent.setText(ms / 1000L / 60 / 60 / 24 + " " + getContext().getResources().getString(R.string.days_ago));
      } else {
        // Past a week, the note is parsed again as local date-time text; DateFormat.parse reads
        // only the leading part it matches.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN );

        try {
          Date d = format.parse(myRow.getNote());
          DateFormat f;
          DateFormat tm = new SimpleDateFormat("yyyy", Locale.JAPANESE);
          int currentYear = Calendar.getInstance().get(Calendar.YEAR);
          if(d != null) {
            String dend;
            int year = Integer.parseInt(tm.format(d));
            // Earlier years show the year; the current year shows month and day only.
            if (year < currentYear) {
              f = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
              dend = f.format(d);
            } else {
              f = new SimpleDateFormat("MM/dd", Locale.JAPANESE);
              dend = f.format(d);
            }
            holder.timeCurrent.setText(dend);
          }
        } catch (ParseException e) {
          AppLog.errorTagged(FileManagerAdapter.class, e.getMessage());
        }
      }
    } else {
      // Rows without a note show a fixed dash placeholder.
      holder.timeCurrent.setText("-----------");
    }

    return convertView;

  }

  /**
   * Inner class so it can reach the adapter's listener, rows, context and tap animation. subtitle
   * holds the row's last-modified value and fileName holds its thumbnail URL.
   */
  class DownloadCallback implements VideoMaterialRepository.VideoMaterialListCallback {
    private RowViewHolder holder;
    private LearningParams params;
    private String subtitle;
    private int pos;
    private String fileName;
    private String key;

    private DownloadCallback(RowViewHolder holder, String key, LearningParams params, String subtitle, int pos, String fileName) {
      this.holder = holder;
      this.key = key;
      this.params = params;
      this.subtitle = subtitle;
      this.pos = pos;
      this.fileName = fileName;
    }

    @Override
    public void onVideosLoaded(ArrayList<VideoMaterialItem> videoMaterialItems, Object response) {
      // A recycled view that now shows another row is left to that row's own request.
      if (!key.equals(holder.thumbnail.getTag())) return;
      if(videoMaterialItems.size() > 0) {
        // Guarded because the list may have shrunk since the request was sent.
        if(rows.size() > this.pos) {
          // A row typed "true" gets a click listener that requests a download; the listener set
          // further down replaces it unless the hide branch applies.
          if(rows.get(this.pos).getType() != null && rows.get(this.pos).getType().equals("true")) {
            holder.attachButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (NetworkStatus.isOffline(getContext(), true)) return;
                if (listener != null) {
                  listener.onRequestDownload(key);
                }
              }
            });
          }
          holder.attachButton.setVisibility(View.VISIBLE);
          holder.attachButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null));
          // The tag records whether materials exist, "1" or "0", and the click handler below reads
          // it.
          holder.attachButton.setTag("1");
        }
      }else {
        holder.attachButton.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null));
        holder.attachButton.setTag("0");
      }
      // Hidden when the subtitle is an empty string and the params have no materials; a null
      // subtitle does not hide the button.
      if(subtitle != null && subtitle.isEmpty() && params.getMaterials() == null) {
        holder.attachButton.setVisibility(View.INVISIBLE);
      } else {
        if(videoMaterialItems.size() > 0 || subtitle != null) {
          holder.attachButton.setVisibility(View.VISIBLE);
        } else {
            holder.attachButton.setVisibility(View.INVISIBLE);
        }
        holder.attachButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (NetworkStatus.isOffline(getContext(), true)) return;
            if (listener != null) {
              v.startAnimation(tapAnimation);
              // A tag of "1" opens the playlist when there is more than one material and otherwise
              // requests a download; any other tag starts learning.
              if(holder.attachButton.getTag() == "1") {
                if(params != null && params.getMaterials() != null) {
                  if (params.getMaterials().size() > 1) {
                    listener.onOpenPlaylist(params);
                  } else {
                    listener.onRequestDownload(key);
                  }
                } else {
                  listener.onRequestDownload(key);
                }
              } else {
                listener.onStartLearning(params, subtitle, fileName);
              }
            }
          }
        });
      }
    }

    @Override
    public void onVideosError(Exception exception) {
      // The attach button stays as it was when the request fails.
      AppLog.errorThrowable("Video Material List Error", exception);
    }
  }

  /**
   * Click handlers check for a null listener, so taps do nothing after this.
   */
  public void clearListener() {
    this.listener = null;
  }

  public void setListener(FileManagerAdapter.OnItemActionListener onItemActionListener) {
      this.listener = onItemActionListener;
  }

  @Override
  public FileManagerRow getItem(int position) {
    return rows.get(position);
  }

  /**
   * Code 1 with the video name under "key"; no reply messenger is attached, so progress comes only
   * through requestStatus replies.
   */
  public void startDownload(String videoName) {
    serviceMesenger = com.dorvora.android.acmobileandroidzebra.util.DownloadServiceConnector.getMessenger();
    Message msg = Message.obtain(null, 1);
    Bundle data = new Bundle();
    data.putString("key", videoName);
    msg.setData(data);
    sendMessage(msg);
  }

}
