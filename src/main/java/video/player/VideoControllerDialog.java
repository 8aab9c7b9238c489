/*
 * Shows playback controls for an ExoVideoView in a dialog on top of an OatVideoPlayer activity:
 * play/pause, 10-second jumps, a 1000-step progress bar, a music-stream volume bar, a vertical
 * speed bar and a subtitle popup. onCreate inflates the layout and wires the controls.
 * setVideoView must be called before the dialog is shown, because most handlers read videoView.
 * Most UI work goes through ControlHandler messages: HIDE_TIMEOUT closes the dialog after the
 * delay set by showWithTimeout, UPDATE_VIDEO_PROGRESS refreshes the times and the speed label, and
 * FAST_FORWARD and REWIND jump. A daemon Timer runs from onStart until onStop or hide and posts a
 * progress refresh each second. Speed is kept as an index into SPEED_LABELS, where 10 means normal
 * speed.
 */
package video.player;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.activity.SoundPlayerActivity;
import com.dorvora.android.acmobileandroidzebra.exoplayer.ExoVideoView;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.view.VerticalSeekBar;
import com.dorvora.android.acmobileandroidzebra.widget.SubtitleObject;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the subtitle listener so the adapter built in setupSubtitleList can report a chosen
 * track or ask for the popup to close.
 */
public class VideoControllerDialog extends Dialog implements SubtitleAdapter.SubtitleSelectListener {
	private Context context;
	private ExoVideoView videoView;
	/**
	 * Window width in pixels, used in onCreate and again each time applyWindowLayout runs.
	 */
	int dialogWidth;
	private int layoutWidth;
	/**
	 * Base height of the control bar; in embedded mode the measured option row height is added to
	 * it.
	 */
	int controlsHeightPx;
	public ImageButton optionButton;
	private TextView speedText, speedButton;
	private SeekBar volumeSeekBar;
	private ProgressBar progressBar;

	private TextView totalTimeText, currentTimeText;
	private StringBuilder formatBuilder;
	private Formatter formatter;

	private ImageButton pauseButton, closeButton;
	/**
	 * Ordered from fastest to slowest, and index i has the label for getSpeed(false, i), so "x1.0"
	 * sits at index 10.
	 */
	public static final String[] SPEED_LABELS = { "x2.0", "x1.9", "x1.8", "x1.7", "x1.6", "x1.5", "x1.4", "x1.3", "x1.2",
			"x1.1", "x1.0", "x0.9", "x0.8", "x0.7", "x0.6", "x0.5" };
	/**
	 * Stays -1 until setSpeedIndex is called; getSpeed treats -1 as 1, and the first
	 * UPDATE_VIDEO_PROGRESS message replaces it with 10.
	 */
	private int speedIndex = -1;
	private Timer progressTimer;
	/**
	 * A non-null task means the timer is already scheduled, and startProgressTimer checks this
	 * before scheduling another.
	 */
	private TimerTask progressTask = null;
	private boolean progressEnabled;
	/**
	 * True while the user drags the progress bar, so updateProgress does not move the thumb under
	 * the finger.
	 */
	private boolean seeking;

	private ImageView subtitleButton;
	private PopupWindow subtitlePopup;
	/**
	 * Position in the filtered subtitle list, where 0 is the "Off" entry.
	 */
	private int subtitleIndex = 0;

	private RelativeLayout playerLayout;
	/**
	 * The no-argument Handler uses the looper of the constructing thread, so the dialog must be
	 * created on a thread that has one.
	 */
	private ControlHandler handler = new ControlHandler(this);
	private ConstraintLayout controlLayout;
	private OatVideoPlayer player;

	private boolean hideControls = false;
	private boolean embedded = false;
	private AudioManager audioManager;

	/**
	 * The context is cast to OatVideoPlayer, so any other host throws ClassCastException here.
	 */
	public VideoControllerDialog(Context context, int theme, int subtitleIndex, int width, int controlsHeightPx,
			boolean hideControls, boolean embedded) {
		super(context, theme);
		this.context = context;
		this.subtitleIndex = subtitleIndex;
		player = (OatVideoPlayer) context;
		dialogWidth = width;
		this.controlsHeightPx = controlsHeightPx;
		this.hideControls = hideControls;
		this.embedded = embedded;

	}

	/**
	 * Playback resumes at the rate of the current speedIndex; the icon is updated afterwards so it
	 * matches the new state.
	 */
	public void togglePlayPause() {
		if (videoView.isPlaying()) {
			FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP,
					"videoplayer_pause_button");
			videoView.pause();
		} else {
			FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP,
					"videoplayer_play_button");
			videoView.play(getSpeed(false, speedIndex));
		}
		updatePauseIcon(false);
	}

	/**
	 * Moves 10000 ms ahead, capped at the duration; for example 55000 in a 60000 ms video gives
	 * 60000. Playback always restarts afterwards, even if it was paused before.
	 */
	private void fastForward() {
		if (videoView.isPlaying())
			videoView.pause();
		int pos = videoView.getCurrentPosition() + 10000 < videoView.getDuration()
				? videoView.getCurrentPosition() + 10000
				: videoView.getDuration();
		videoView.seekTo(pos);
		videoView.play(getSpeed(false, speedIndex));

	}

	public TextView getSpeedButton() {
		return speedButton;
	}

	public int getSpeedIndex() {
		return speedIndex;
	}

	/**
	 * Maps a speed index to a rate, for example index 5 gives 1.5f. Index 10 and any index not in
	 * the switch, such as -1 or 16, keep the default of 1, and slowest set to true gives 1 for
	 * every index.
	 */
	public static float getSpeed(boolean slowest, int index) {
		float speed = 1;
		switch (index) {
		case 0:
			speed = slowest ? 1 : 2f;
			break;
		case 1:
			speed = slowest ? 1 : 1.9f;
			break;
		case 2:
			speed = slowest ? 1 : 1.8f;
			break;
		case 3:
			speed = slowest ? 1 : 1.7f;
			break;
		case 4:
			speed = slowest ? 1 : 1.6f;
			break;
		case 5:
			speed = slowest ? 1 : 1.5f;
			break;
		case 6:
			speed = slowest ? 1 : 1.4f;
			break;
		case 7:
			speed = slowest ? 1 : 1.3f;
			break;
		case 8:
			speed = slowest ? 1 : 1.2f;
			break;
		case 9:
			speed = slowest ? 1 : 1.1f;
			break;
		case 11:
			speed = slowest ? 1 : 0.9f;
			break;
		case 12:
			speed = slowest ? 1 : 0.8f;
			break;
		case 13:
			speed = slowest ? 1 : 0.7f;
			break;
		case 14:
			speed = slowest ? 1 : 0.6f;
			break;
		case 15:
			speed = slowest ? 1 : 0.5f;
			break;
		}

		// Logs whenever the result is 1, whether from index 10, an unknown index or the slowest
		// flag.
		if (speed == 1) {
			AppLog.info("<getSpeed> set speed normal");
		}
		return speed;
	}

	/**
	 * Takes most views from the inflated root; the calls to the dialog's own findViewById work
	 * because onCreate has already called setContentView.
	 */
	private void bindControls(View root) {
		// 暂停按钮
		pauseButton = root.findViewById(R.id.pause);

		if (pauseButton != null) {
			updatePauseIcon(false);
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseClickListener);
		}

		ImageButton ffwdButton = root.findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(fastForwardListener);
		}

		// 快退按钮
		ImageButton rewButton = root.findViewById(R.id.rew);
		if (rewButton != null) {
			rewButton.setOnClickListener(rewindListener);
		}

		// 进度seekbar
		View view1 = root.findViewById(R.id.mediacontroller_progress);
		progressBar = (SeekBar) view1;
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				SeekBar seeder = (SeekBar) progressBar;
				seeder.setOnSeekBarChangeListener(progressSeekListener);
			}
			// Progress is counted in thousandths of the duration, the scale that updateProgress
			// and progressSeekListener both use.
			progressBar.setMax(1000);
		}

		speedText = (TextView) findViewById(R.id.speed_text);
		totalTimeText = root.findViewById(R.id.time);
		currentTimeText = root.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		// The formatter writes into formatBuilder, which formatTime clears before each use.
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		// The layout must contain R.id.close, since it is used without a null check; tapping it
		// finishes the host activity.
		closeButton = root.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OatVideoPlayer) context).finish();
			}
		});

		playerLayout = findViewById(R.id.player_height);
		subtitleButton = findViewById(R.id.imgChooseSubtitles);
		// The subtitle button is shown only when the host has extra params, which
		// setupSubtitleList turns into subtitle entries.
		if (player.getExtraParams().isEmpty()) {
			subtitleButton.setVisibility(View.GONE);
		} else {
			subtitleButton.setVisibility(View.VISIBLE);
			subtitleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Screens of size large or bigger count as tablets and get the tablet menu
					// layout.
					boolean isTablet = (getHostContext().getResources().getConfiguration().screenLayout
							& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
					ViewGroup subtitleMenu;
					LayoutInflater layoutInflater = LayoutInflater.from(VideoControllerDialog.this.getContext());
					if (isTablet) {
						subtitleMenu = (ViewGroup) layoutInflater.inflate(R.layout.menu_subtitle_tablet, null);
					} else {
						subtitleMenu = (ViewGroup) layoutInflater.inflate(R.layout.menu_subtitle_mobile, null);
					}

					// A new focusable popup is built on each tap; the background drawable and
					// outside-touchable flag let a tap outside it close it.
					subtitlePopup = new PopupWindow(subtitleMenu, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
					RecyclerView rcvSubtitle = subtitleMenu.findViewById(R.id.rcvSubtitle);
					setupSubtitleList(rcvSubtitle);
					subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
					subtitlePopup.setOutsideTouchable(true);
					subtitlePopup.setFocusable(true);
					// Anchored at the bottom end and raised by the player layout's height plus 20,
					// so it sits above that layout.
					subtitlePopup.showAtLocation(playerLayout, Gravity.END | Gravity.BOTTOM, 0,
							playerLayout.getHeight() + 20);

				}
			});

		}
	}

	/**
	 * Handler messages and timer ticks call this first so they never touch the views of a
	 * finishing or destroyed activity.
	 */
	private boolean isActivityGone() {
		if (player == null || player.isFinishing() || player.isDestroyed())
			return true;
		return false;
	}

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A SoundPlayerActivity host gets audio focus before playback toggles; afterwards the
			// auto-hide delay restarts at 5 seconds.
			if (getHostContext() instanceof SoundPlayerActivity) {
				((SoundPlayerActivity) getHostContext()).requestAudioFocus();
			}
			togglePlayPause();
			showWithTimeout(5000);
		}
	};

	/**
	 * The host shows its lock-rotation popup.
	 */
	private void onOptionClick(View v) {
		((OatVideoPlayer) context).showLockRotationPopup();

	}

	/**
	 * A tap on the video area closes the controls.
	 */
	private void onVideoClick(View v) {
		hide();
	}

	/**
	 * A tap on an empty part of the control bar also closes them.
	 */
	private void onControlLayoutClick(View v) {
		hide();
	}

	/**
	 * Moves back 10000 ms without going below 0: 25000 gives 15000, and 7000 gives 0. Playback
	 * restarts at the current speed.
	 */
	private void rewind() {
		if (videoView.isPlaying())
			videoView.pause();
		int pos = videoView.getCurrentPosition() > 10000 ? videoView.getCurrentPosition() - 10000 : 0;
		videoView.seekTo(pos);
		videoView.play(getSpeed(false, speedIndex));

	}

	/**
	 * The jump is posted to the handler, which moves the position, refreshes progress and restarts
	 * the 5-second hide delay in one step.
	 */
	private View.OnClickListener fastForwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP,
					"videoplayer_fastforward");
			handler.sendEmptyMessage(ControlHandler.FAST_FORWARD);
		}
	};

	private View.OnClickListener rewindListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FAUtil.logSelectContent(FAUtil.EventCategory.VideoPlayer, FAUtil.EventAction.TAP, "videoplayer_rewind");
			handler.sendEmptyMessage(ControlHandler.REWIND);
		}
	};

	private SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {
		int progress = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			this.progress = progress;
			handler.removeMessages(ControlHandler.UPDATE_VIDEO_PROGRESS);
			CampusUtils.debugLog(getHostContext(), "Changing seekbar's progress");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			CampusUtils.debugLog(getHostContext(), "Started tracking seekbar");

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			handler.sendEmptyMessage(ControlHandler.UPDATE_VIDEO_PROGRESS);

			speedText.setText("X " + progress);
			CampusUtils.debugLog(getHostContext(), "Stopped tracking seekbar");

		}

	};

	/**
	 * Turns a drag on the progress bar into seeks and pauses the timed refresh while the user
	 * drags.
	 */
	private SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {
		int progress = 0;

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean isFromUser) {
			// Calls to setProgress from updateProgress also fire this method; ignoring them stops
			// each refresh from causing a seek.
			if (!isFromUser) {
				return;
			}

			if (bar == progressBar) {
				// The product is computed as a long to avoid overflow; a 3,600,000 ms video at
				// progress 250 gives 900,000 ms.
				long newPosition = (((long) videoView.getDuration()) * progress) / 1000L;

				if (videoView.isPlaying())
					videoView.pause();

				videoView.seekTo((int) newPosition);
				videoView.play(getSpeed(false, speedIndex));

				if (currentTimeText != null) {
					currentTimeText.setText(formatTime((int) newPosition));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// Marking the drag as seeking and removing pending refreshes keeps the thumb where the
			// user holds it.
			show();
			if (bar == progressBar) {
				seeking = true;
			}
			handler.removeMessages(ControlHandler.UPDATE_VIDEO_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// The flag is cleared first, or updateProgress would return early without updating the
			// bar.
			if (bar == progressBar) {
				seeking = false;
				updateProgress();
				updatePauseIcon(false);
			}
			show();
			handler.sendEmptyMessage(ControlHandler.UPDATE_VIDEO_PROGRESS);
		}

	};

	/**
	 * Returns the position in ms, or 0 when the activity is gone, there is no videoView, or a drag
	 * is under way; the handler uses the value to time the next tick.
	 */
	private int updateProgress() {
		int pos = 0;
		if (isActivityGone())
			return pos;

		if (videoView == null || seeking)
			return pos;
		pos = videoView.getCurrentPosition();
		int duration = videoView.getDuration();

		if (progressBar != null) {
			// Skipping a zero duration avoids dividing by zero before the media length is known;
			// for example pos 30000 of 120000 gives 250.
			if (duration > 0) {
				// use long to avoid overflow
				long posVal = 1000L * pos / duration;
				progressBar.setProgress((int) posVal);
			}
			int percent = videoView.getCurrentBufRate();
			// The buffer rate is multiplied by 10 to fit the same 1000-step range as the main
			// progress.
			progressBar.setSecondaryProgress(percent * 10);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(formatTime(duration));
		}

		if (currentTimeText != null) {
			currentTimeText.setText(formatTime(pos));
		}

		return pos;
	}

	/**
	 * Builds the list with "Off" at position 0, followed by one entry per extra param. Keys whose
	 * part after the last dash is "true" are left out: "en-true" is dropped and "en-US" is kept.
	 * onSubtitleSelected then reads position 0 as off.
	 */
	private void setupSubtitleList(RecyclerView rcvSubtitle) {
		List<SubtitleObject> mData = new ArrayList<>();
		ArrayList<SubtitleObject> filterList = new ArrayList<>();
		HashMap<String, String> mapTitlesTemp = player.getExtraParams();
		mData.add(new SubtitleObject("Off", null));
		for (Map.Entry<String, String> entry : mapTitlesTemp.entrySet()) {
			mData.add(new SubtitleObject(entry.getKey(), entry.getValue()));
		}
		for (SubtitleObject subtitleObject : mData) {
			if (subtitleObject.getKey().contains("-")) {
				String tmp = subtitleObject.getKey().substring(subtitleObject.getKey().lastIndexOf("-") + 1);
				if ("true".equals(tmp))
					continue;
			}
			filterList.add(subtitleObject);
		}
		// The adapter receives the host's subtitle setting and the current index so it can show
		// the active choice.
		rcvSubtitle.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		SubtitleAdapter adapter = new SubtitleAdapter(context, filterList, this, player.getSubtitleSetting(),
				subtitleIndex);
		rcvSubtitle.setAdapter(adapter);
	}

	/**
	 * Does nothing while a task is already scheduled. Otherwise it runs at once and then every
	 * 1000 ms on a daemon Timer thread. Each tick posts its work to the handler so the views are
	 * updated on the handler's thread, not the timer thread.
	 */
	private void startProgressTimer() {
		if (progressTask != null)
			return;
		if (progressTimer == null)
			progressTimer = new Timer(true);

		progressTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (CampusUtils.isActivityFinishing((OatVideoPlayer) getHostContext()))
							return;

						if (videoView == null)
							return;
						if (videoView.isPlaying())
							updateProgress();
					}
				});
			}
		};
		progressTimer.schedule(progressTask, 0, 1000);
	}

	/**
	 * Both fields are set back to null because a cancelled Timer cannot schedule again; the next
	 * start creates a new one.
	 */
	private void stopProgressTimer() {
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Shows hours only when there are any: 3,725,000 ms gives "1:02:05", and 65,000 ms gives
	 * "01:05".
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter keeps appending to formatBuilder, so the builder is emptied before each
		// format.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Does nothing when embedded. Otherwise it sets the width to dialogWidth and the height to
	 * full. Below API 35 it allows drawing into short-edge display cutouts, and it adds flags so
	 * the window can extend past the screen limits.
	 */
	public void applyWindowLayout() {
		if (!embedded) {
			Window window = getWindow();
			if (window != null) {
				window.setLayout(dialogWidth, WindowManager.LayoutParams.MATCH_PARENT);
				if (Build.VERSION.SDK_INT < 35) {
					WindowManager.LayoutParams windowAttrs = window.getAttributes();
					windowAttrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(windowAttrs);
				}
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewGroup container = (ViewGroup) findViewById(R.id.container);

		View view = LayoutInflater.from(context).inflate(R.layout.oat_media_controller, container, false);
		setContentView(view);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Portrait places the controls at the top center, landscape at the bottom left.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().setGravity(Gravity.TOP | Gravity.CENTER);
		} else {
			getWindow().setGravity(Gravity.LEFT | Gravity.BOTTOM);
		}

		layoutWidth = dialogWidth;
		WindowManager.LayoutParams windowAttrs = getWindow().getAttributes();
		windowAttrs.width = layoutWidth;

		optionButton = (ImageButton) findViewById(R.id.option);
		optionButton.setOnClickListener(v -> onOptionClick(v));

		speedButton = findViewById(R.id.speed_button);
		controlLayout = findViewById(R.id.llMediaControl);
		// When hideControls is set, the whole control bar is hidden.
		if (hideControls) {
			controlLayout.setVisibility(View.GONE);
		}
		getWindow().setAttributes(windowAttrs);
		setCancelable(true);
		// A tap outside the dialog cancels it.
		setCanceledOnTouchOutside(true);

		// Hardware volume keys change the music stream while the dialog has focus, which is the
		// stream the volume bar controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		bindControls(view);

		final VerticalSeekBar seekbar = (VerticalSeekBar) findViewById(R.id.seekbar_controller);

		// Volume handling
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar = findViewById(R.id.seekbar_controller_volume);
		// The volume bar's range matches the stream's maximum, so each progress step is one volume
		// step.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setMax(maxVolume);

		syncVolume();
		// Speed handling for slow motions
		int maxSlow = SPEED_LABELS.length - 1;

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user set the volume, so syncVolume's own setProgress does not
				// write the volume back.
				if (fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}
		});
		// The bar is reversed so the top is fastest: progress is 15 minus the index, so normal
		// speed (index 10) sits at 5.
		seekbar.setProgress(maxSlow - getSpeedIndex());
		seekbar.setMax(maxSlow);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress;

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				this.progress = progress;
				// Passes the maximum and the raw progress to the host, which turns them into a
				// speed.
				if (getHostContext() instanceof OatVideoPlayer) {
					((OatVideoPlayer) getHostContext()).applySeekDelta(maxSlow, this.progress);
				}
			}
		});

		final RelativeLayout optionLayout = (RelativeLayout) findViewById(R.id.option_layout);
		// Runs once, after the option row has been measured, and then removes itself so resizing
		// the controls does not start it again on every layout pass.
		optionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int optionLayoutHeight = optionLayout.getHeight();
				optionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (isEmbedded()) {
					setControlHeight(controlsHeightPx + optionLayoutHeight);
				} else {
					setControlHeight(controlsHeightPx);
				}
			}
		});
		// INVISIBLE rather than GONE keeps the row's space in the layout, so its measured height
		// is still available when embedded.
		if (embedded) {
			optionLayout.setVisibility(View.INVISIBLE);
		} else {
			optionLayout.setVisibility(View.VISIBLE);
		}

		applyWindowLayout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		applyWindowLayout();
		if (!hasFocus)
			return;
		findViewById(R.id.video_height).setOnClickListener(view -> onVideoClick(view));
		findViewById(R.id.llMediaControl).setOnClickListener(view -> onControlLayoutClick(view));
	}

	/**
	 * Must be called before the dialog is shown or controls are used, since most handlers read
	 * videoView.
	 */
	public void setVideoView(ExoVideoView videoView) {
		this.videoView = videoView;
	}

	public void setControlHeight(int height) {
		ConstraintLayout controls = findViewById(R.id.llMediaControl);
		ViewGroup.LayoutParams controlParams = controls.getLayoutParams();
		controlParams.height = height;
		controls.setLayoutParams(controlParams);
	}

	public void setSpeedIndex(int index) {
		speedIndex = index;
	}

	/**
	 * Shows the dialog if it is hidden, refreshes the icon and queues an immediate progress
	 * update. A nonzero timeout replaces any pending hide, so calling it with 5000 again restarts
	 * the countdown. A timeout of 0 leaves an earlier hide message in place.
	 */
	public void showWithTimeout(int timeout) {
		if (!isShowing()) {
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}

			super.show();
		}
		updatePauseIcon(false);
		handler.sendEmptyMessage(ControlHandler.UPDATE_VIDEO_PROGRESS);
		Message msg = handler.obtainMessage(ControlHandler.HIDE_TIMEOUT);
		if (timeout != 0) {
			handler.removeMessages(ControlHandler.HIDE_TIMEOUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * Tells the host to switch its sound channel, passing whether playback is paused, then shows a
	 * pause icon while playing and a play icon otherwise. videoView must not be null.
	 */
	public void updatePauseIcon(boolean force) {
		if(player != null) {
			player.applySoundChannel(!videoView.isPlaying());
		}
		if (videoView.isPlaying()) {
			if (pauseButton != null) {
				pauseButton.setImageResource(android.R.drawable.ic_media_pause);
			}
		} else {
			if (pauseButton != null) {
				pauseButton.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}

	/**
	 * Shows the start of the video: progress and current time back at 0.
	 */
	public void resetProgress() {
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formatTime(0));
		}
	}

	/**
	 * Exceptions are swallowed, so a call made before onCreate has set audioManager and
	 * volumeSeekBar does nothing.
	 */
	public void syncVolume() {
		try {
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(curVolume);
		} catch (Exception exp) {

		}
	}

	@Override
	public void dismissSubtitles() {
		subtitlePopup.dismiss();
	}

	@Override
	public void onSubtitleSelected(SubtitleObject subtitleObject, int position) {
		subtitleIndex = position;
		player.setSubtitleIndex(position);
		if (position == 0) {
			videoView.setVisibleSubTitleView(false);
		} else {
			videoView.setVisibleSubTitleView(true);
			videoView.setSubtitle(subtitleObject);
		}
		subtitlePopup.dismiss();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void hide() {
		if (isShowing()) {
			try {
				handler.removeMessages(ControlHandler.UPDATE_VIDEO_PROGRESS);
				stopProgressTimer();
				super.cancel();
			} catch (IllegalArgumentException e) {
				Log.w("MediaController", "already removed");
			}
		}
	}

	private boolean isEmbedded() {
		return embedded;
	}

	private Context getHostContext() {
		return context;
	}

	/**
	 * Static, with an explicit reference to the dialog; the constants are the message codes
	 * handled below.
	 */
	private static class ControlHandler extends Handler {
		static final int UPDATE_VIDEO_PROGRESS = 2;
		static final int HIDE_TIMEOUT = 1;
		static final int FAST_FORWARD = 3;
		static final int REWIND = 4;

		private VideoControllerDialog dialog;

		private ControlHandler(VideoControllerDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the host activity is finishing or destroyed, every message is dropped.
			if (dialog.isActivityGone())
				return;

			switch (msg.what) {
			case HIDE_TIMEOUT:
				dialog.hide();
				break;
			case UPDATE_VIDEO_PROGRESS:
				// After refreshing, an out-of-range index is reset to 10 ("x1.0") before its label
				// is shown. When the next tick is re-queued, it is aligned to the next whole
				// second: at pos 12,340 the delay is 660 ms.
				int pos = dialog.updateProgress();
				if (dialog.getSpeedIndexOf() < 0 || dialog.getSpeedIndexOf() >= SPEED_LABELS.length) {
					AppLog.errorTagged(VideoControllerDialog.class, "Invalid speed index=" + dialog.getSpeedIndexOf());
					dialog.setSpeedIndexOf(10);
				}

				dialog.getSpeedButton().setText(SPEED_LABELS[dialog.getSpeedIndexOf()]);
				// The next tick is queued only when there is no drag, progress is enabled and the
				// video is playing.
				if (!dialog.isSeeking() && dialog.isProgressEnabled() && dialog.getVideoView().isPlaying()) {
					msg = obtainMessage(UPDATE_VIDEO_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			// Performs the jump, shows the new position right away and keeps the controls visible
			// for another 5 seconds.
			case FAST_FORWARD:
				dialog.fastForward();
				dialog.updateProgress();
				dialog.showWithTimeout(5000);
				break;
			case REWIND:
				dialog.rewind();
				dialog.updateProgress();
				dialog.showWithTimeout(5000);
				break;
			}
		}
	}

	private boolean isSeeking() {
		return seeking;
	}

	private boolean isProgressEnabled() {
		return progressEnabled;
	}

	private ExoVideoView getVideoView() {
		return videoView;
	}

	private int getSpeedIndexOf() {
		return speedIndex;
	}

	private void setSpeedIndexOf(int speedIndex) {
		this.speedIndex = speedIndex;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The timer runs only while the dialog is started; onStop and hide both stop it.
		startProgressTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopProgressTimer();
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
}
