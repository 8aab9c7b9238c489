package com.dorvora.android.acmobileandroidzebra.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.CommentListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.FileManagerRow;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.enumtype.AirSearchType;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoController;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.exoplayer.NotificationReceiver;
import com.dorvora.android.acmobileandroidzebra.fragment.MemoDialogFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.NextLectureSheet;
import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.WifiStateChangeReceiver;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;
import com.dorvora.android.acmobileandroidzebra.util.NumberUtil;
import com.bumptech.glide.Glide;

import app.db.AppDatabaseHelper;
import app.db.FavoriteCountDao;
import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import video.player.VideoControllerDialog;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class OatVideoPlayer extends SoundPlayerActivity
		implements View.OnTouchListener, SlideAdapter2.SlideLongPressListener, WifiStateChangeReceiver.WifiEnabledListener,
		MemoDialogFragment.MemoListener, NotificationReceiver.PlaybackControls, AudioManager.OnAudioFocusChangeListener,
		SlideAdapter2.BookmarkListener, DismissListener {

	public static final Integer DEFAULT_VIDEO_TYPE = 6;
	private AppCompatButton controlButton;
	private CommentListAdapter commentAdapter;
	private ArrayList<LearningItem> learningItems;
	private ArrayList<FileManagerRow> fileRows;
	int sourceType;
	TxCourseItemLec txLecture;
	CourseItemLec courseLecture;
	int courseIndex;
	int lectureIndex;
	private List<String> memoTitles;
	private List<String> androidBitDataStrings;
	int retryCount;
	private ErrorDialogFragment courseLoader;
	private ArrayList<CourseLearning> courseLearnings;
	private BitDataSyncThread bitDataSyncThread;
	private DisplaySlideThread displaySlideThread;
	private ExoVideoController exoController;
	FavoritesResponse favoritesResponse;
	private ExoVideoView videoView;
	AppDatabaseHelper connectionMonitor;
	FavoriteCountDao connectionObserver;
	private TextView infoText;
	private int controlsHeight;
	private Map<String, WeakReference<Bitmap>> bitmapCache;
	private final int cacheLimit;
	private int videoHeight;
	private int duration;
	private String durationText;
	private Boolean autoStartFlag;
	private boolean hasStarted;
	private float progressRatio;
	private Boolean autoPlay;
	private Boolean favorite;
	private Boolean configChanged;
	private boolean hasNext;
	int currentIndex;
	public int pageIndex;
	private int bufferedIndex;
	private String courseKey;
	private boolean initialized;
	private boolean paused;
	public int videoViewWidth;
	public int videoViewOffset;
	boolean completed;

	@SuppressLint("ClickableViewAccessibility")
	private void setupLayoutListener() {
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int videoHeight;
				int currentOrientation = getResources().getConfiguration().orientation;
				// In landscape the height comes from the whole window or display, not the view, so
				// the controller can span the full screen. In portrait the measured height of the
				// video view is used.
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						videoHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
					} else {
						DisplayMetrics realMetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
						videoHeight = realMetrics.heightPixels;
					}
				} else {
					videoHeight = getVideoView(OatVideoPlayer.this).getHeight();
				}
				// The listener removes itself on its first call, so the controller dialog is built
				// once, from the first measured sizes. Without this, every later layout pass would
				// build a new dialog.
				getVideoView(OatVideoPlayer.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Offset is the display height minus the cover image height. For example, 2400 px
				// minus 675 px gives 1725 px.
				videoViewOffset = metrics.heightPixels - getCoverImage(OatVideoPlayer.this).getHeight();
				videoViewWidth = getVideoView(OatVideoPlayer.this).getWidth();

				// Before API 30 the status bar height is not part of the measured height.
				int adjustedHeight = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? videoHeight + getStatusBarHeight() : videoHeight;

				// The last flag is true only in portrait. Width and height come from the
				// measurements above.
				setPlaybackController(OatVideoPlayer.this, new VideoControllerDialog(getSelfActivity(OatVideoPlayer.this), R.style.transparent, getSeekCount(OatVideoPlayer.this), videoViewWidth, adjustedHeight, isRotating(OatVideoPlayer.this), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));

				getPlaybackController(OatVideoPlayer.this).setVideoView(getVideoView(OatVideoPlayer.this));
				getPlaybackController(OatVideoPlayer.this).setPlaylistPosition(getSelectedPosition(OatVideoPlayer.this));

				getVideoView(OatVideoPlayer.this).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch counts as user interaction, even when no controller exists
						// yet.
						getRecyclerView(OatVideoPlayer.this).onUserInteraction();
						VideoControllerDialog controller = getPlaybackController(OatVideoPlayer.this);
						if (controller != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								// This logs only on ACTION_DOWN, so one tap logs once and not
								// again for each move or up event.
								FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.Authentication, "videoplayer_authentication_tap");
							}
							if (controller.isShowing()) {
								controller.cancel();
							} else {
								// The controller hides itself after 15000 ms, which is 15 seconds.
								controller.showWithTimeout(15000);
							}
						}
						// Returning false leaves the touch unconsumed, so other handling of the
						// event still runs.
						return false;
					}
				});
			}
		});
	}

	static String getDurationText(OatVideoPlayer activity) {
		return activity.durationText;
	}

	static void setPlayWhenReady(OatVideoPlayer activity, Boolean autoPlay) {
		activity.autoPlay = autoPlay;
	}

	private void setupVideoListener() {
		exoController.initialize();
		videoView.setExoVideoController(exoController);
		videoView.setThumbnailProvider(null);
		AppLog.VERBOSE.booleanValue();
		AppLog.DEBUG.booleanValue();
		videoView.setVideoListener(new ExoVideoView.VideoListener() {
			// Marks the current lecture as played once and posts the update.
			private void countPlay() {
				// The lecture ordinal is 1-based and the list is 0-based. Ordinal 3 maps to index
				// 2. Out-of-range or null entries are skipped.
				int index = NumberUtil.toOrdinal(OatVideoPlayer.this.getLectureNumber()) - 1;
				if (OatVideoPlayer.getPlayCounts(OatVideoPlayer.this) != null && index >= 0
						&& index < OatVideoPlayer.getPlayCounts(OatVideoPlayer.this).size()
						&& OatVideoPlayer.getPlayCounts(OatVideoPlayer.this).get(index) != null) {
					Integer count = (Integer) OatVideoPlayer.getPlayCounts(OatVideoPlayer.this).get(index);
					// The count only goes from 0 to 1, so a replay never raises it past 1.
					if (count.intValue() == 0) {
						OatVideoPlayer.getPlayCounts(OatVideoPlayer.this).set(index, count.intValue() + 1);
					}
					// countPlay runs on a background thread, so the UI update is posted to the UI
					// handler. It is posted even when the count was already non-zero.
					OatVideoPlayer.getUiHandler(OatVideoPlayer.this).post(OatVideoPlayer.getPlayCountRunnable(OatVideoPlayer.this));
				}
			}

			@Override
			public void onError(String message) {
				AppLog.error("onError " + message);
				OatVideoPlayer.getResumePosition(OatVideoPlayer.this).intValue();
				// The position is saved before playback stops, so a retry can resume from there.
				// Negative positions are not stored.
				if (OatVideoPlayer.getVideoView(OatVideoPlayer.this) != null
						&& OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition() >= 0) {
					int currentPosition = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition();
					OatVideoPlayer.setResumePosition(OatVideoPlayer.this, currentPosition);
				}
				OatVideoPlayer.getVideoView(OatVideoPlayer.this).stopPlayback();
				OatVideoPlayer.handlePlaybackError(OatVideoPlayer.this, message);
				CampusUtils.showToast(OatVideoPlayer.getSelfActivity(OatVideoPlayer.this),
						OatVideoPlayer.getSelfActivity(OatVideoPlayer.this).getString(R.string.play_error_prompt_setting));
			}

			@Override
			public void onPrepared() {
				OatVideoPlayer player = OatVideoPlayer.this;
				OatVideoPlayer.setVideoWidth(player, OatVideoPlayer.getVideoView(player).getVideoWidth());
				OatVideoPlayer.setVideoHeight(player, OatVideoPlayer.getVideoView(player).getVideoHeight());
				OatVideoPlayer.setDuration(player, OatVideoPlayer.getVideoView(player).getDuration());
				OatVideoPlayer.setDurationText(player, ExoVideoController.formatDuration(OatVideoPlayer.getDuration(player)));
				OatVideoPlayer.setAspectRatio(player, OatVideoPlayer.getVideoView(player).getDispAspectRatio());
				// Restart from the beginning when the saved position is within the last second.
				if (OatVideoPlayer.getDuration(player) - OatVideoPlayer.getResumePosition(player).intValue() < 1000) {
					// With a 600000 ms duration and a resume position of 599500 ms, the difference
					// of 500 ms is under 1000, so playback restarts at 0.
					OatVideoPlayer.setResumePosition(player, 0);
					OatVideoPlayer.getVideoView(player).seekTo(0L);
				}
				AppLog.debug("[oat_video_player] " + String.format(OatVideoPlayer.getFormatLocale(), "onPrepared WxH=%dx%d(%.3f), dur=%s",
						OatVideoPlayer.getVideoWidth(player), OatVideoPlayer.getVideoHeight(player),
						OatVideoPlayer.getAspectRatio(player), OatVideoPlayer.getDurationText(player)));
				if (OatVideoPlayer.getVideoWidth(player) > 0 && OatVideoPlayer.getVideoHeight(player) > 0) {
					AppLog.debug("MediaPlayer prepared");
				}
				// Loading is cleared before onVideoPrepared runs.
				OatVideoPlayer.setLoading(player, false);
				OatVideoPlayer.onVideoPrepared(player);
			}

			@Override
			public void onVideoSizeChanged(int width, int height) {
				OatVideoPlayer.setVideoWidth(OatVideoPlayer.this, width);
				OatVideoPlayer.setVideoHeight(OatVideoPlayer.this, height);
				OatVideoPlayer player = OatVideoPlayer.this;
				OatVideoPlayer.setAspectRatio(player, OatVideoPlayer.getVideoView(player).getDispAspectRatio());
				AppLog.debug(String.format(OatVideoPlayer.getFormatLocale(), "onVideoSizeChanged %dx%d(%.3f)", width,
						height, OatVideoPlayer.getAspectRatio(OatVideoPlayer.this)));
				// With no slides, the slide ratio is set to 0 and the layout is still refreshed.
				if (OatVideoPlayer.getSlideFiles(OatVideoPlayer.this).size() == 0) {
					OatVideoPlayer.setSlideAspectRatio(OatVideoPlayer.this, 0.0F);
					OatVideoPlayer.updateSlideLayout(OatVideoPlayer.this);
				} else {
					// Integer division truncates, so 65400 ms becomes second 65.
					int second = OatVideoPlayer.getVideoView(OatVideoPlayer.this).getCurrentPosition() / 1000;
					int slideIndex = OatVideoPlayer.findSlideIndex(OatVideoPlayer.this, second);
					String url = player.urlBuilder.getUrl((String) OatVideoPlayer.getSlideFolders(player).get(slideIndex),
							(String) OatVideoPlayer.getSlideFiles(OatVideoPlayer.this).get(slideIndex));
					// The slide's aspect ratio is taken from the loaded slide image.
					Glide.with(OatVideoPlayer.this.getApplicationContext()).asBitmap().load(url)
							.into(new a3.h_2<Bitmap>() {
						@Override
						public void e(Bitmap bitmap, b3.b_2<? super Bitmap> transition) {
							int bitmapWidth = bitmap.getWidth();
							int bitmapHeight = bitmap.getHeight();
							// Multiplying by 1.0F forces float division. A 1920x1080 slide gives
							// 1080/1920 = 0.5625, which is height over width.
							OatVideoPlayer.setSlideAspectRatio(OatVideoPlayer.this, bitmapHeight * 1.0F / bitmapWidth);
							OatVideoPlayer.updateSlideLayout(OatVideoPlayer.this);
						}
					});
				}
			}

			@Override
			public void onCompletion() {
				// countPlay runs on its own thread. Its UI effect arrives later through the
				// handler.
				new Thread(() -> countPlay()).start();
				OatVideoPlayer.this.onPlaybackCompleted();
				OatVideoPlayer player = OatVideoPlayer.this;
				player.playbackFinished = Boolean.TRUE;
				// The position is captured before resetPlayback, so the log shows where playback
				// ended.
				int currentPosition = OatVideoPlayer.getVideoView(player).getCurrentPosition();
				// A failure while resetting is only logged. It does not stop the next-lecture
				// sheet from showing.
				try {
					OatVideoPlayer.getPlaybackController(OatVideoPlayer.this).resetProgress();
					OatVideoPlayer.getVideoView(OatVideoPlayer.this).resetPlayback();
				} catch (Exception e) {
					AppLog.error(e.getMessage());
				}
				AppLog.info(String.format("onCompletion %s(last=%s)",
						OatVideoPlayer.formatPosition(OatVideoPlayer.this, currentPosition),
						OatVideoPlayer.formatTime(player, OatVideoPlayer.getLastPosition(player))));
				ArrayList list = OatVideoPlayer.getLearningItems(OatVideoPlayer.this);
				String noThumbnail = "";
				if (list != null && !OatVideoPlayer.getLearningItems(OatVideoPlayer.this).isEmpty()) {
					LearningItem item = (LearningItem) OatVideoPlayer.getLearningItems(OatVideoPlayer.this).get(0);
					// Seconds become an mm:ss label. 754 gives "12:34". Minutes are not capped at
					// 59, so 3725 gives "62:05".
					int minutes = item.getLecture().getDurationSeconds() / 60;
					int seconds = item.getLecture().getDurationSeconds() % 60;
					String durationLabel = String.format("%02d:%02d", minutes, seconds);
					int dataId = item.getLecture().getDataId();
					// Source type 2 stores a full thumbnail path; others are built from the data id.
					String thumbnailUrl = dataId != 0
							? OatVideoPlayer.this.sourceType == 2 ? "https://media.example" + item.getThumbnailPath()
							: "https://media.example/asp/data/" + dataId + "/thumb_c/mdoc/" + item.getThumbnailPath() : "";
					NextLectureSheet sheet = NextLectureSheet.newInstance(OatVideoPlayer.this.getString(R.string.play_next_lecture),
							item.getTitle(), item.getCourse().getName(), durationLabel, thumbnailUrl, null, new NextLectureSheet.Listener() {
						@Override
						public void onPlayNext() {
							OatVideoPlayer player = OatVideoPlayer.this;
							// The first item plays next. The rest are copied into a new list and
							// passed on as the remaining queue.
							LearningItem item = (LearningItem) OatVideoPlayer.getLearningItems(player).get(0);
							ArrayList remaining = new ArrayList<>(OatVideoPlayer.getLearningItems(OatVideoPlayer.this)
									.subList(1, OatVideoPlayer.getLearningItems(OatVideoPlayer.this).size()));
							OatVideoPlayer.playNextLecture(player, item, remaining, player.sourceType, player.txLecture,
									player.courseLecture, player.courseIndex, player.lectureIndex);
						}

						@Override
						public void onCancel() {
							OatVideoPlayer.this.onDismiss();
						}
					});
					sheet.show(OatVideoPlayer.this.getSupportFragmentManager(), sheet.getTag());
				}
				if (OatVideoPlayer.getFileRows(OatVideoPlayer.this) != null && !OatVideoPlayer.getFileRows(OatVideoPlayer.this).isEmpty()) {
					FileManagerRow row = (FileManagerRow) OatVideoPlayer.getFileRows(OatVideoPlayer.this).get(0);
					// Duration and data id are stored as strings. A non-numeric value throws
					// NumberFormatException here.
					int minutes = Integer.parseInt(row.getPrgDetail().getDuration()) / 60;
					int seconds = Integer.parseInt(row.getPrgDetail().getDuration()) % 60;
					String durationLabel = String.format("%02d:%02d", minutes, seconds);
					int dataId = Integer.parseInt(row.getPrgDetail().getDataId());
					String thumbnailUrl = dataId != 0
							? OatVideoPlayer.this.sourceType == 2 ? "https://media.example" + row.getPrgDetail().getThumbnailPath()
							: "https://media.example/asp/data/" + dataId + "/thumb_c/mdoc/" + row.getPrgDetail().getThumbnailPath() : noThumbnail;
					NextLectureSheet sheet = NextLectureSheet.newInstance(OatVideoPlayer.this.getString(R.string.play_next_lecture),
							row.getPrgDetail().getTitle(), row.getPrgDetail().getSubtitle(), durationLabel, thumbnailUrl, null, new NextLectureSheet.Listener() {
						@Override
						public void onPlayNext() {
							FileManagerRow row = (FileManagerRow) OatVideoPlayer.getFileRows(OatVideoPlayer.this).get(0);
							String fileName = row.getFileName();
							String folderPath = row.getFolderPath();
							int contentHeight = CampusUtils.getContentHeight(OatVideoPlayer.this.getWindow(), OatVideoPlayer.this);
							try {
								// The next file plays from storage through a content URI. Rows
								// from index 1 onward are passed on as the queue.
								CampusUtils.startPlayback(folderPath, "content://com.dorvora.fileproviderzebra/" + fileName,
										PrgDetail.loadDetailQuietly(folderPath, OatVideoPlayer.this), VideoSourceProtocol.STORAGE,
										OatVideoPlayer.this, contentHeight, AirSearchType.createAirSearchType(row.getPrgDetail()),
										OatVideoPlayer.getPlayUrl(OatVideoPlayer.this), OatVideoPlayer.getCourseName(OatVideoPlayer.this),
										false, OatVideoPlayer.isAutoPlayEnabled(OatVideoPlayer.this),
										(ArrayList) ListUtil.subListFrom(OatVideoPlayer.getFileRows(OatVideoPlayer.this), 1));
							} catch (UnsupportedEncodingException ex) {
								// An encoding failure only shows a toast, and the current screen
								// stays open.
								AppLog.errorThrowable(ex.getMessage(), ex);
								Context context = OatVideoPlayer.this;
								CampusUtils.showToast(context, context.getString(R.string.can_not_play));
							}
						}

						@Override
						public void onCancel() {
							OatVideoPlayer.this.onDismiss();
						}
					});
					sheet.show(OatVideoPlayer.this.getSupportFragmentManager(), sheet.getTag());
				}
			}

			@Override
			public void onLoadingStart() {
				OatVideoPlayer.setLoading(OatVideoPlayer.this, true);
			}

			@Override
			public void onStarted() {}

			@Override
			public void onControllerHidden() {
				// Hide handling is deferred by 100 ms through message 1 on a fresh handler.
				new ControlsHideHandler(OatVideoPlayer.this).sendEmptyMessageDelayed(1, 100L);
			}

			@Override
			public void onPlayerStateChanged() {
				OatVideoPlayer.updatePlayerState(OatVideoPlayer.this);
			}
		});
	}

	static ExoVideoView getVideoView(OatVideoPlayer activity) {
		return activity.videoView;
	}

	static void setAutoStartFlag(OatVideoPlayer activity, Boolean autoStart) {
		activity.autoStartFlag = autoStart;
	}
}
