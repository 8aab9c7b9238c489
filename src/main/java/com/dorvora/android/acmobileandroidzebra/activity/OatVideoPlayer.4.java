package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import app.db.AppDatabaseHelper;
import app.dialog.DismissListener;
import app.ui.ScreenState;
import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CommentListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.adapter.VideoIndexAdapter;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoScreenTab;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.VideoIndexRow;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.SlowdownScrollRecyclerView;
import com.dorvora.android.acmobileandroidzebra.view.MesuredListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import video.player.VideoControllerDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity
        implements View.OnTouchListener,
        SlideAdapter2.SlideLongPressListener,
        WifiStateChangeReceiver.WifiEnabledListener,
        MemoDialogFragment.MemoListener,
        NotificationReceiver.PlaybackControls,
        AudioManager.OnAudioFocusChangeListener,
        SlideAdapter2.BookmarkListener,
        DismissListener {

    private static final Object LOCK = new Object();

    private VideoControllerDialog controlDialog;
    FavoritesResponse favorites;
    private List<String> slideTitles;

    private float slideRatio;
    private CommentListAdapter memoAdapter;
    private List<String> androidBitDataStrings;
    private VideoIndexAdapter indexAdapter;
    private AlertDialog.Builder actionModeCallback;
    private DisplaySlideThread progressThread;

    int courseId;
    private int currentSecond;

    private ExoVideoView videoView;

    private int bufferedIndex;
    private HashMap<String, String> extraParams;

    private View slideFrame;

    AppDatabaseHelper connectionMonitor;

    private boolean autoHide;

    private VideoScreenTab screenTab;
    private ImageView bitDataImage;
    private ScreenState bitDataSource;
    private ArrayList<Integer> selectedMemoIds;
    private TextView loadingText;
    private MesuredListView indexList;
    private ArrayList<VideoIndexRow> indexRows;
    private MesuredListView memoList;
    private FloatingActionButton fabButton;
    private boolean autoPlay2;
    private ArrayList<LecCommentItem> commentItems;
    private LinearLayout controlsLayout;
    private LinearLayout autoScrollLayout;
    private AppCompatButton leftOptionButton;
    private View buttonBar;
    private View bottomBar;
    private SlideAdapter2 adapter;
    private float aspectRatio;
    private View changeRatioView;
    private TextView durationText;
    private float dpWidth;
    private int statusBarHeight;
    private ImageView fullscreenIcon;
    private int navBarHeight;
    private Boolean favorite;
    public int playTime;
    private OatVideoPlayer activity = this;
    private SlowdownScrollRecyclerView slideList;
    private TextView pauseMessage;
    private String cachedName;
    private int retryCount2;
    private int controlsHeight;
    private boolean hasStarted;

    static List getSlideTitles(OatVideoPlayer player) {
        return player.slideTitles;
    }

    static void setPlaybackIndex(OatVideoPlayer player, int currentSecond) {
        player.currentSecond = currentSecond;
    }

    /**
     * Builds the dialog from the given builder and wires its show callback. In full-screen mode
     * the dialog is also made title-less and full-screen, so it does not bring the status bar
     * back.
     */
    private AlertDialog createDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The created dialog is captured here so the show callback receives both the concrete
        // dialog and the interface passed by the framework.
        dialog.setOnShowListener(di -> this.onDialogShown(dialog, di));
        // The window feature has to be requested before the dialog is shown, which is why this
        // runs here rather than in the show listener.
        if (bitDataSource.isFullScreen()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    static List getMemoTitles(OatVideoPlayer player) {
        return player.androidBitDataStrings;
    }

    static void setPlaybackListener(OatVideoPlayer player, VideoControllerDialog dialog) {
        player.controlDialog = dialog;
    }

    /**
     * Fills the inline index list and prepares the time-table dialog builder. Both seek the video
     * to the start time of the chosen row. With no index rows nothing is set up, and
     * actionModeCallback keeps whatever value it had before.
     */
    private void setupIndexDialog() {
        // An empty index leaves both the adapter and the dialog builder untouched.
        if (indexRows.isEmpty()) {
            return;
        }
        indexAdapter = new VideoIndexAdapter(activity,
                R.layout.video_index_row,
                indexRows,
                videoSourceProtocol,
                videoView);
        // index start times in seconds, one per row
        Integer[] times = selectedMemoIds.toArray(new Integer[0]);
        // times is copied once, when this method runs, and both click handlers read it by row
        // position. It must have at least as many entries as indexRows, or a click on a later row
        // goes out of bounds. Later changes to selectedMemoIds do not reach the handlers until
        // this method runs again.
        indexList.setAdapter(indexAdapter);
        indexList.post(createScrollRunnable(getCurrentPositionIndex()));
        indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, final int index, long id) {
                // Clicks that arrive during an orientation change are dropped, because the layout
                // is being rebuilt.
                if (OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                    return;
                }
                OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).setSelectedIndex(index);
                // Index times are stored in seconds and the player seeks in milliseconds. For
                // example, 90 s becomes 90000 ms.
                final int timeMillis = times[index] * 1000;
                // The speed is read before the seek and reapplied after it, so jumping to a row
                // keeps the user's playback speed.
                final float speed  = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                v.setSelected(true);
                // The order inside is resume, then seek, then restore the speed. The last two
                // steps run after playback has resumed.
                OatVideoPlayer.getUiHandler2(OatVideoPlayer.this).post(new Runnable() {
                    @Override
                    public void run() {
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).resumePlayback();
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekToPosition(timeMillis);
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).applyPlaySpeed(speed);
                        // Scrolls the inline list to the row that covers the new time, which may
                        // differ from the tapped row.
                        OatVideoPlayer.getIndexListView(OatVideoPlayer.this)
                                .smoothScrollToPosition(OatVideoPlayer.computeIndexForTime(OatVideoPlayer.this, timeMillis));
                        OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                    }
                });
            }
        });
        // This builder performs the same seek as the inline list. Unlike the list, it neither
        // marks the selected row nor scrolls the list.
        actionModeCallback = new AlertDialog.Builder(OatVideoPlayer.this);
        actionModeCallback.b(true);
        actionModeCallback.n(R.string.title_time_table);
        actionModeCallback.setAdapter(indexAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (OatVideoPlayer.isRotating(OatVideoPlayer.this)) {
                    return;
                }
                final int timeMillis = times[which] * 1000;
                final float speed  = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPlaySpeed();
                OatVideoPlayer.getUiHandler2(OatVideoPlayer.this).post(new Runnable() {
                    @Override
                    public void run() {
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).resumePlayback();
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).seekToPosition(timeMillis);
                        OatVideoPlayer.getVideoView(OatVideoPlayer.this).applyPlaySpeed(speed);
                        OatVideoPlayer.getIndexAdapter(OatVideoPlayer.this).notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every size and position for the current orientation. Portrait stacks toolbar,
     * video, tab buttons and the slide/index/memo panel. Landscape hides the toolbar and places
     * the panel to the right of change_ratio. Some sizes are read with getWidth()/getHeight(),
     * which return the last laid-out values, not the ones requested in this pass.
     */
    private void applyLayoutForOrientation() {
        AppLog.info("Visibility --begin--");
        Configuration config = getResources().getConfiguration();
        // Halts any running fling before the slide width changes and the list is scrolled back to
        // the current slide.
        slideList.stopScroll();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: video on top, tab buttons below it, then the slide/index/memo panel
            autoHide = true;
            autoPlay2 = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            Point size = measureScreenSize();
            int screenWidth = size.x;
            changeRatioView.setVisibility(View.GONE);
            slideFrame.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            bitDataImage.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            int slideHeight;
            // usedHeight sums everything above and around the slide panel: toolbar, video, system
            // bars when not full screen, and the 10 dp bar when compact.
            int usedHeight = getToolbarHeight();
            // Slide height follows the screen width. For example, 1080 px at a ratio of 0.75 gives
            // 810 px.
            slideHeight = (int) ((float) screenWidth * slideRatio);
            usedHeight += videoView.getHeight();
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            // System bars only take space while the activity is not full screen.
            if (!bitDataSource.isFullScreen()) {
                usedHeight += statusBarHeight + navBarHeight;
            }
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            int videoBarHeight = (int) ImageUtils.dpToPx(activity,10);
            // The 10 dp bar counts toward used height only in compact display, although it is laid
            // out either way.
            if (bitDataSource.isCompactDisplay()) {
                usedHeight += videoBarHeight;
            }
            RelativeLayout.LayoutParams bitDataImageParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,videoBarHeight);

            bitDataImage.setLayoutParams(bitDataImageParams);
            bitDataImage.setVisibility(View.VISIBLE);
            bitDataImage.post(createThumbnailLoader());

            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight);
            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
            barParams.topMargin = videoBarHeight;
            bottomBar.setLayoutParams(barParams);
            videoView.resetVideoSize();
            int buttonsHeight = (int) ImageUtils.dpToPx(activity,48);
            RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
                    screenWidth, buttonsHeight);
            buttonsParams.setMargins(0, videoView.getHeight(), 0, 0); // left, top, right, bottom

            buttonBar.setLayoutParams(buttonsParams);
            // Each button gets a third of the bar width from the previous layout pass. For
            // example, 1080 px gives 360 px.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            leftParams.leftMargin = 0;
            leftOptionButton.setLayoutParams(leftParams);

            LinearLayout.LayoutParams centerOptionParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            centerOptionParams.leftMargin = leftOptionButton.getWidth();
            leftOptionButton.setLayoutParams(centerOptionParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            rightParams.rightMargin = 0;
            leftOptionButton.setLayoutParams(rightParams);
            if (slideFrame == null) {
                slideFrame = findViewById(R.id.frame_slide);
            }
            RelativeLayout.LayoutParams slideFrameParams = (RelativeLayout.LayoutParams) slideFrame.getLayoutParams();
            slideFrameParams.addRule(RelativeLayout.BELOW, R.id.switch_buttons);
            slideFrame.setLayoutParams(slideFrameParams);
            if (adapter != null) {
                adapter.setImageWidth(screenWidth);
                hasStarted = true;
                scheduleScrollToCurrent();
            }
            FrameLayout.LayoutParams slideListParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            slideList.setLayoutParams(slideListParams);
            indexList.setLayoutParams(slideListParams);
            memoList.setLayoutParams(slideListParams);
            loadingText.setLayoutParams(slideListParams);
            // The pause message is sized to the video view's current size.
            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight(), Gravity.CENTER);
            pauseParams.setMargins(10, 50, 10, 50);

            this.pauseMessage.setLayoutParams(pauseParams);
            AppLog.verbose("[oat_video_player] usedHeights=" + usedHeight +
                    ",surfaceHeight="+ videoView.getHeight() +
                    ",buttons_height ="+ buttonsHeight +
                    ", buttonsGetHeight=" + buttonBar.getHeight());
            // By default the slide fills the screen width at its natural height.
            dpWidth = (float) screenWidth;
            aspectRatio = slideHeight;
            // shrink the slide to the height left on screen
            if (((float) slideHeight + usedHeight) > size.y) {
                // When the slide does not fit, its height is cut to the remaining space and its
                // width is scaled by the same ratio. For example, a 1920 px screen with 1300 px
                // used leaves 620 px, and at 0.75 that gives a width of about 826 px.
                aspectRatio = (float) (size.y - usedHeight);
                slideHeight = (int) aspectRatio;
                dpWidth = (int) (aspectRatio / slideRatio);
            }

            AppLog.info("[oat_video_player] usedHeights=" + usedHeight +
                    ",surfaceHeight="+ videoView.getHeight() +
                    ",optionMenuStatus.isDrawBitData ="+ bitDataSource.isCompactDisplay());
            // In full screen the controls area takes the slide height. Otherwise it takes all the
            // height left below the used space.
            int extraHeight = (bitDataSource.isFullScreen() ?
                    slideHeight : size.y - usedHeight);
            FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(screenWidth, extraHeight, Gravity.TOP);
            // The controls area starts below the video and the 48 dp tab buttons.
            controlsParams.setMargins(0, videoView.getHeight() + buttonsHeight, 0, 0);
            controlsLayout.setLayoutParams(controlsParams);
            autoScrollLayout.setVisibility(View.GONE);
            ResourcesCompat.a(getResources(), R.color.colorPrimary, null);
            ResourcesCompat.a(getResources(), R.color.no_select, null);
            // Shows the panel for the current tab. The boolean tells show() whether that tab has
            // content; when it does not, the loading/error text is shown instead. Only the Slide
            // tab sets the error text first.
            switch (screenTab) {
                case Slide:
                    loadingText.setText(getResources().getString(R.string.slide_error));
                    updateOptionButtons(R.id.SlideButton);
                    screenTab.show(bitDataSource.hasEntries(),
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
                case Index:
                    updateOptionButtons(R.id.IndexButton);
                    screenTab.show(indexRows.size() > 0,
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
                case Memo:
                    updateOptionButtons(R.id.MemoButton);
                    screenTab.show(commentItems.size() > 0,
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
            }


            fullscreenIcon.setVisibility(View.GONE);
            this.durationText.setVisibility(View.GONE);

            logOutputViewSize();
        } else {
            // Landscape: full screen, video and slide panel side by side
            Point point = measureScreenSize();
            int screenWidth = point.x;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            slideList.setVisibility(View.VISIBLE);
            memoList.setVisibility(View.GONE);
            indexList.setVisibility(View.GONE);
            bitDataImage.setVisibility(View.VISIBLE);
            fabButton.setVisibility(View.GONE);

            changeRatioView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) changeRatioView.getLayoutParams();
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // This runs only on the first landscape pass after portrait. It offsets change_ratio
            // by an eighth of the width, for example 300 px on a 2400 px screen. A duration of 0
            // moves it at once.
            if (autoHide) {
                autoHide = false;
                textParams.rightMargin = screenWidth / 8;
                textParams.leftMargin = -screenWidth / 8;
                changeRatioView.animate().translationX(screenWidth / 8).setDuration(0);
            }
            changeRatioView.setLayoutParams(textParams);
            int buttonsHeight = (int) ImageUtils.dpToPx(activity,48);
            RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
                    slideFrame.getWidth(), buttonsHeight);
            buttonsParams.addRule(RelativeLayout.RIGHT_OF, R.id.change_ratio);
            buttonsParams.topMargin = 0;
            buttonBar.setLayoutParams(buttonsParams);

            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(buttonBar.getWidth() / 3,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            leftParams.leftMargin = 0;
            leftOptionButton.setLayoutParams(leftParams);

            LinearLayout.LayoutParams centerOptionParams = new LinearLayout.LayoutParams(
                    buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            centerOptionParams.leftMargin = leftOptionButton.getWidth();
            leftOptionButton.setLayoutParams(centerOptionParams);

            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                    buttonBar.getWidth() / 3, LinearLayout.LayoutParams.MATCH_PARENT);
            rightParams.rightMargin = 0;
            leftOptionButton.setLayoutParams(rightParams);
            if (slideFrame == null) {
                slideFrame = findViewById(R.id.frame_slide);
            }
            RelativeLayout.LayoutParams slideFrameParams = (RelativeLayout.LayoutParams) slideFrame.getLayoutParams();
            slideFrameParams.addRule(RelativeLayout.RIGHT_OF, R.id.change_ratio);
            slideFrameParams.addRule(RelativeLayout.BELOW, R.id.switch_buttons);
            slideFrame.setLayoutParams(slideFrameParams);
            if (adapter != null) {
                // On the first landscape pass after portrait, slideFrame may still have its
                // portrait width. So the image width comes from the screen width instead, for
                // example 2400 × 0.40625 = 975 px. The view then scrolls back to the current
                // slide.
                if (autoPlay2) {
                    double factor = 0.40625;
                    adapter.setImageWidth((int) (screenWidth * factor));
                    hasStarted = true;
                    scheduleScrollToCurrent();
                    autoPlay2 = false;
                } else {
                    // Later landscape passes use the frame's laid-out width and reload the images
                    // at that size.
                    adapter.setImageWidth(slideFrame.getWidth());
                    adapter.refreshImages();
                }
            }
            FrameLayout.LayoutParams slideListParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            indexList.setLayoutParams(slideListParams);
            memoList.setLayoutParams(slideListParams);
            loadingText.setLayoutParams(slideListParams);
            FrameLayout.LayoutParams imageViewParams2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Keeps a 10 px gap between the slide list and the right edge in landscape.
            imageViewParams2.rightMargin = 10;
            slideList.setLayoutParams(imageViewParams2);

            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
            barParams.addRule(RelativeLayout.LEFT_OF, R.id.change_ratio);
            bottomBar.setLayoutParams(barParams);
            videoView.setChangeVideo(bottomBar.getWidth());

            // Uses wider margins than portrait (50 px on every side), with the same size rule
            // based on the video.
            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight(), Gravity.CENTER);
            pauseParams.setMargins(50,50,50,50);
            this.pauseMessage.setLayoutParams(pauseParams);
            // In landscape the 10 dp bar spans the video area left of change_ratio, not the full
            // width.
            int videoBarHeight = (int) ImageUtils.dpToPx(activity,10);
            RelativeLayout.LayoutParams bitDataImageParams = new RelativeLayout.LayoutParams(
                    bottomBar.getWidth(), videoBarHeight);
            bitDataImageParams.addRule(RelativeLayout.LEFT_OF, R.id.change_ratio);

            bitDataImage.setLayoutParams(bitDataImageParams);
            bitDataImage.post(createThumbnailLoader());

            ResourcesCompat.a(getResources(), R.color.colorPrimary, null);
            ResourcesCompat.a(getResources(), R.color.no_select, null);
            switch (screenTab) {
                case Slide:
                    loadingText.setText(getResources().getString(R.string.slide_error));
                    updateOptionButtons(R.id.SlideButton);
                    screenTab.show(bitDataSource.hasEntries(),
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
                case Index:
                    updateOptionButtons(R.id.IndexButton);
                    screenTab.show(indexRows.size() > 0,
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
                case Memo:
                    updateOptionButtons(R.id.MemoButton);
                    screenTab.show(commentItems.size() > 0,
                            loadingText, fabButton, slideList, indexList, memoList);
                    break;
            }
        }
    }

    static int getControlsHeight(OatVideoPlayer player) {
        return player.controlsHeight;
    }

    static void setMemoAdapter(OatVideoPlayer player, CommentListAdapter memoAdapter) {
        player.memoAdapter = memoAdapter;
    }
}
