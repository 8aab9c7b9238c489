/*
 * Base activity that draws content edge to edge and manages the system bars and a shared toolbar
 * for subclasses. onCreate stores the android.R.id.content view and pads its bottom by the
 * navigation bar height. showSystemBars, hideSystemBars and applyBottomInsets later change that
 * padding, so they need onCreate to have run first. Bar handling branches on API 30 (R): newer
 * versions use WindowInsetsController, older ones system UI visibility flags. The toolbar helpers
 * look up btBack, tvTitle, viewStatus, viewRight and btMore, which must exist in the subclass
 * layout.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dorvora.android.acmobileandroidzebra.R;

public class StatusBarBaseActivity extends AppCompatActivity {
	private View contentView;
	private boolean statusBarHidden = false;
	public void showSystemBars() {
		// API 30 and up get no bottom padding, since the decor is set to fit system windows again;
		// older versions pad by the navigation bar height.
		contentView.setPadding(0, 0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0 : getNavigationBarHeight(this, contentView));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11 以上
			getWindow().setDecorFitsSystemWindows(true);
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
			}
		} else {
			// Android 10 及以下
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_VISIBLE
			);
		}
	}

	public void hideSystemBars() {
		// With the bars hidden, content gets no bottom padding.
		contentView.setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11 or above
			getWindow().setDecorFitsSystemWindows(false);
			// get window inset settings
			WindowInsetsController controller = getWindow().getInsetsController();
			// The navigation bar color is made transparent only below API 34; from 34 on this call
			// is skipped.
			if (Build.VERSION.SDK_INT < 34) {
				getWindow().setNavigationBarColor(Color.TRANSPARENT);
			}
			if (controller != null) {
				controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				// Hidden bars come back temporarily when the user swipes from the screen edge.
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			// Android 10 or below
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
		}
	}

    /**
     * Replaces any listener on btBack, including the finish-on-click one set by setToolbarTitle;
     * whichever is called last decides what the button does.
     */
    public void setupBackButton(final ClickAction callback) {
		View backButton = findViewById(R.id.btBack);
		backButton.setOnClickListener(v -> callback.onInitialized());
	}

	private void onBackClicked(View v) { finish(); }

	/**
	 * Reads the platform's status_bar_height dimension, returning 0 when the resource id is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * On API 30 and up, returns the bottom inset of the navigation bars from the current window
	 * metrics. Below that it returns the platform's navigation_bar_height dimension, or 0 when
	 * that is not found.
	 */
	public int getNavigationBarHeight(Context context, View contentView) {
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowManager windowManager = context.getSystemService(WindowManager.class);
			WindowInsets insets = windowManager.getCurrentWindowMetrics().getWindowInsets();
			return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
		} else {
			int resourceId = context.getResources()
					.getIdentifier(
							"navigation_bar_height",
							"dimen",
							"android"
					);
			if (resourceId > 0) result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	// Configure the toolbar
	public void setToolbarTitle(String title, Boolean showBtRight) {
        // Fetch status bar's layout params
        View statusBarView = findViewById(R.id.viewStatus);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        // All toolbar setup sits inside this check, so with null layout params the height, back
        // button, title and viewRight are all left unset.
        if (layoutParams != null) {
            // Adjust status bar's height to match the status bar
            layoutParams.height = getStatusBarHeight();
            statusBarView.setLayoutParams(layoutParams);
            // Call requestLayout to redraw the layout
            statusBarView.requestLayout();

			View btBack = findViewById(R.id.btBack);
            btBack.setOnClickListener(this::onBackClicked);
			// 设置标题文本
			TextView tvTitle = findViewById(R.id.tvTitle);
			tvTitle.setText(title);

			// showBtRight is a boxed Boolean and is unboxed here, so it must not be null; false
			// hides viewRight with GONE, which frees its space.
			findViewById(R.id.viewRight).setVisibility( showBtRight ? View.VISIBLE : View.GONE );
        }

    }
	/**
	 * Acts only in landscape. Below API 34 the window may draw into the short-edge display cutout,
	 * on API 30 and up the decor stops fitting system windows, and the no-limits and in-screen
	 * flags let the layout extend past the screen bounds.
	 */
	public void configureCutoutMode() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Window window = getWindow();
			if (window != null) {
				int sdkVersion = Build.VERSION.SDK_INT;
				if (sdkVersion <  Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(lp);
				}
				// ignore the notch / insets
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					getWindow().setDecorFitsSystemWindows(false);
				}
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Edge-to-edge is enabled before the content view is fetched and padded; a subclass layout
		// set later goes into this same content container.
		EdgeToEdge.enable(this);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
		contentView = findViewById(android.R.id.content);  // 改变增加的 padding
		contentView.setPadding(0, 0, 0, getNavigationBarHeight(this, contentView));

	}

	@Override
	protected void onResume() {
		super.onResume();
		int navigationBarHeight = getNavigationBarHeight(this, contentView);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on every focus change, so the landscape cutout settings follow orientation
		// changes.
		configureCutoutMode();
	}
	// Set a callback for notifying the action
	public void setMoreButton(Drawable drawable, final ClickAction callback) {
		AppCompatImageButton moreButton = findViewById(R.id.btMore);
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setImageDrawable(drawable);
		// Shows btMore with the given drawable; taps call the callback's onRefresh.
		moreButton.setOnClickListener(v -> callback.onRefresh());
	}
	public void enableEdgeToEdge() {
		EdgeToEdge.enable(this);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		windowInsetsController.setAppearanceLightStatusBars(false);
	}
	public void applyBottomInsets() {
		// Recomputes the bottom padding from the current navigation bar inset each time insets are
		// dispatched to contentView, and returns the insets unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
			v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).toPlatformInsets().bottom);
			return insets;
		});
	}
}
