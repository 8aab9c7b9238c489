/*
 * Reads the download state of one video file in the background and sets a download button's icon,
 * tint and animation to match. onPreExecute first resets the button to the plain download icon.
 * doInBackground looks the status up by file name and, when the file is downloaded, updates the
 * stored lecture status with the PDF path. onPostExecute then picks the icon for that status.
 * Button and context are held weakly, and the result is applied only if the button's tag still
 * equals the file name.
 */
package app.async;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.util.VideoFileDao;

import java.lang.ref.WeakReference;

public class VideoStatusTask extends AsyncTask<String, Void, VideoFileStatus> {

    /** ファイル名 */
    private String fileName;
    /** Button ref */
    private final WeakReference<AppCompatImageButton> buttonRef;
    /** Context ref */
    private final WeakReference<Context> contextRef;

    public VideoStatusTask(Context context, AppCompatImageButton button) {
        buttonRef = new WeakReference<>(button);
        contextRef = new WeakReference<>(context);
    }

    // 非同期処理
    @Override
    protected VideoFileStatus doInBackground(String... params) {
        // Callers pass the file name first and the PDF path second; the name is kept for the tag
        // check in onPostExecute.
        fileName = params[0];
        String pdfPath = params[1];
        Context context = contextRef.get();
        if (context != null) {
            // 動画ファイルのダウンロード状態を確認。
            VideoFileStatus videoStatus = VideoFileDao.getDownloadStatusByKey(context, fileName);
            // Only a finished download triggers the lecture status update.
            if (videoStatus == VideoFileStatus.OK) {
                VideoFileDao.updateLecStatus(context, fileName, pdfPath);
            }
            return videoStatus;
        }
        // A collected context yields UNKNOWN; onPostExecute then finds the same weak reference
        // empty and leaves the button alone.
        return VideoFileStatus.UNKNOWN;
    }

    // 非同期処理の後処理
    @Override
    protected void onPostExecute(VideoFileStatus videoStatus) {
        super.onPostExecute(videoStatus);
        AppCompatImageButton button = buttonRef.get();
        Context context = contextRef.get();
        if (context == null) return;
        // List rows can rebind this button to another file before the task finishes, and the tag
        // comparison below drops such stale results.
        if (button == null) return;
        // Viewのtagと比較する。
        if (!fileName.equals(button.getTag())) return;
        // カラーフィルタをクリアする。
        button.clearColorFilter();
        // OK stops any running animation and tints the download icon with point_color.
        if (videoStatus == VideoFileStatus.OK) {
            button.clearAnimation();

            int iconColor = ResourcesCompat.getColor(context.getResources(), R.color.point_color, null);
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // uses of the same resource.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_get_app_white_48dp).mutate();
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(drawable);
        } else if (videoStatus == VideoFileStatus.UNKNOWN) {
            // UNKNOWN repeats the default look from onPreExecute, which has already cleared the
            // animation.
            int iconColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_get_app_white_48dp).mutate();
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(drawable);

        } else if (videoStatus == VideoFileStatus.LOADING || videoStatus == VideoFileStatus.ENTRY) {
            // LOADING and ENTRY show the downloading icon spinning with the rotate animation; any
            // earlier animation is cleared first.
            button.clearAnimation();
            int iconColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_downloading).mutate();
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(drawable);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            button.startAnimation(animation);

        } else if (videoStatus == VideoFileStatus.NG) {
            // NG shows the downloading icon without spinning, tinted with alert_color; a status
            // not handled here keeps the icon set in onPreExecute.
            button.clearAnimation();
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_downloading).mutate();
            int iconColor = ResourcesCompat.getColor(context.getResources(), R.color.alert_color, null);
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(drawable);

        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the lookup, so a reused button does not show the previous
        // file's icon or spin while the status is read.
        AppCompatImageButton button = buttonRef.get();
        Context context = contextRef.get();
        if (context == null) return;
        if (button == null) return;

        // 予めアニメーションを消しておく。
        button.clearAnimation();

        button.clearColorFilter();
        int iconColor = ResourcesCompat.getColor(context.getResources(), R.color.icon_color, null);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_get_app_white_48dp).mutate();
        drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button.setImageDrawable(drawable);
    }

}
