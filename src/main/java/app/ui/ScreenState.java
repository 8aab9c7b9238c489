/*
 * Holds the display flags for a player screen: whether entries exist, full-screen and full-slide
 * modes, sensor use, and the orientation lock state with its label. The constructor derives the
 * starting values from the entry list, the saved rotate setting, the display metrics and the
 * tablet check. After that, only the toggle, enable, disable and apply methods change the flags.
 * The label getters map each flag to a string resource ID, and applyScreenMode both flips the
 * full-screen flag and sets the matching window flags.
 */
package app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoPlayerRotate;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import app.net.VideoSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面の状態を管理します。
 */
public class ScreenState {

  private boolean fullScreen;
  private boolean fullSlide;
  private boolean hasEntries;
  /**
   * Starts true and is cleared only for a density-1.0 display of exactly 320x480 in either
   * orientation.
   */
  private boolean compactDisplay = true;
  private boolean sensorEnabled = false;
  private boolean orientationUnlocked;
  private boolean orientationLockable;
  /**
   * Stays 0 when the saved rotate setting matches none of the three handled values.
   */
  private int orientationLabelId;

  /**
   * <code>ScreenState</code>オブジェクトを作成します。
   * 
   * @param activity
   *          現在のアクティビティ
   * @param entries
   *          エントリのリスト
   */
  public ScreenState(Activity activity, List<String> entries) {
    // A null list is treated as empty, so hasEntries ends up false.
    if (entries == null)
      entries = new ArrayList<String>();

    hasEntries = entries.size() > 0;
    fullSlide = false;

    // スクリーンモード
    VideoPlayerRotate value = VideoSettings.getLectureRotate(activity);
    // Portrait and landscape both start locked with lockable set to true, and unspecified starts
    // unlocked with lockable set to false; any other value, including null, leaves both flags
    // false.
    if (value == VideoPlayerRotate.PORTRAIT) {
      orientationLabelId = R.string.orientation_portrait;
      orientationUnlocked = false;
      orientationLockable = true;
    } else if (value == VideoPlayerRotate.LANDSCAPE) {
      orientationLabelId = R.string.orientation_landscape;
      orientationUnlocked = false;
      orientationLockable = true;
    } else if (value == VideoPlayerRotate.UNSPECIFIED) {
      orientationLabelId = R.string.orientation_unlock;
      orientationUnlocked = true;
      orientationLockable = false;
    }

    // スクリーンサイズ
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    AppLog.verboseTagged(getClass(), "widthPixels=" + metrics.widthPixels + ",heightPixels=" + metrics.heightPixels + ",density=" + metrics.density);
    if (metrics.density == 1.0f) {
      // Example: density 1.0 at 480x320 clears compactDisplay, while density 1.5 at 320x480 keeps
      // it true because the outer check fails.
      if ((metrics.widthPixels == 320 && metrics.heightPixels == 480) || (metrics.widthPixels == 480 && metrics.heightPixels == 320)) {
        compactDisplay = false;
      }
    }

    // タブレット
    if (DeviceUtils.isTabletLayout(activity)) {
      fullScreen = true;
    }
  }

  private void exitFullScreen() {
    this.fullScreen = false;
  }

  private void enterFullScreen() {
    this.fullScreen = true;
  }

  /**
   * エントリを持っているか否かを返します。
   * 
   * @return 判定結果。持っている場合は<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean hasEntries() {
    return hasEntries;
  }

  /**
   * 全画面表示の状態に応じたラベルの文字列を表すリソースIDを取得します。
   * 
   * @return 文字列を表すリソースID
   */
  public int getFullScreenLabel() {
    return isFullScreen() ? R.string.full_screen_off : R.string.full_screen_on;
  }

  /**
   * オリエンテーションのラベルを表す文字列を表すリソースIDを取得します。
   * 
   * @return 文字列を表すリソースID
   */
  public int getOrientationLabel() {
    // Example: after PORTRAIT, lockable is true, so orientation_portrait is returned; after one
    // toggleOrientationLockable call it becomes false, and orientation_lock is returned instead.
    return isOrientationLockable() ? orientationLabelId : R.string.orientation_lock;
  }

  /**
   * 全画面スライドのラベルを表す文字列を表すリソースIDを取得します。
   * 
   * @return 文字列を表すリソースID
   */
  public int getFullSlideLabel() {
    return isFullSlide() ? R.string.full_slide_off : R.string.full_slide_on;
  }

  /**
   * コンパクト表示かどうかを示す値を取得します。
   * 
   * @return コンパクト表示の場合は<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isCompactDisplay() {
    return this.compactDisplay;
  }

  /**
   * 全画面表示中の場合は<code>true</code>を返します。
   * 
   * @return 判定結果。表示中の場合は<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isFullScreen() {
    return this.fullScreen;
  }

  /**
   * オリエンテーションのロックが可能であれば、<code>true</code>を返します。
   * 
   * @return 判定結果。ロックが可能であれば<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isOrientationLockable() {
    return this.orientationLockable;
  }

  /**
   * オリエンテーションのロックが解除されていれば、<code>true</code>を返します。
   * 
   * @return 判定結果。ロックが解除されていれば<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isOrientationUnlocked() {
    return this.orientationUnlocked;
  }

  /**
   * センサーが有効になっていれば、<code>true</code>を返します。
   * 
   * @return 判定結果。有効になっていれば<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isSensorEnabled() {
    return this.sensorEnabled;
  }

  /**
   * 全画面スライドであれば、<code>true</code>を返します。
   * 
   * @return 判定結果。全画面スライドであれば<code>true</code>、それ以外は<code>false</code>。
   */
  public boolean isFullSlide() {
    return this.fullSlide;
  }

  /**
   * センサを無効化します。
   */
  public void disableSensor() {
    this.sensorEnabled = false;
  }

  /**
   * センサを有効化します。
   */
  public void enableSensor() {
    this.sensorEnabled = true;
  }

  /**
   * 全画面スライドを無効化します。
   */
  public void disableFullSlide() {
    this.fullSlide = false;
  }

  /**
   * 全画面スライドの有効状態を反転します。
   */
  public void toggleFullSlide() {
    this.fullSlide = !this.fullSlide;
  }

  /**
   * オリエンテーションのロックの状態を反転します。
   */
  public void toggleOrientationLockable() {
    // Only orientationLockable flips here; orientationUnlocked keeps the value the constructor
    // gave it.
    this.orientationLockable = !this.orientationLockable;
  }

  /**
   * 全画面表示と通常表示を切り替えます。
   * 
   * @param window
   *          ウィンドウ
   */
  public void applyScreenMode(Window window) {
    // Each call reverses the mode: when full screen is on, its flag is cleared and the state is
    // turned off, and the next call turns both back on.
    if (isFullScreen()) {
      applyFullScreenFlags(window);
    } else {
      applyNormalScreenFlags(window);
    }
  }

  /**
   * 全画面表示を解除します。
   * 
   * @param window
   *          ウィンドウ
   */
  public void applyFullScreenFlags(Window window) {
    // The state is cleared before the window flags change; FLAG_FULLSCREEN and
    // FLAG_FORCE_NOT_FULLSCREEN are set in opposite ways, so only one of them holds at a time.
    exitFullScreen();
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

  /**
   * 全画面表示にします。
   * 
   * @param window
   *          ウィンドウ
   */
  public void applyNormalScreenFlags(Window window) {
    // Mirror of applyFullScreenFlags: it sets the state to full screen and swaps the same two
    // window flags the other way.
    enterFullScreen();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

}
