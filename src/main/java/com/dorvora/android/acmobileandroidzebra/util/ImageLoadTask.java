/*
 * Shows a placeholder in an ImageView at once, then fills the view from a URL through the
 * CachedBitmapLoadTask background load. The load is queued on AsyncTask's serial executor, so
 * tasks run one after another. When no bitmap arrives, the view gets a fallback drawable
 * (coming-soon or no-image, chosen by comingSoon), and that fallback is put in the cache under the
 * task's url. A loaded bitmap is cropped to widescreen and shown only if the view's tag still
 * equals the task's tag.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.dorvora.android.acmobileandroidzebra.R;

import java.util.concurrent.RejectedExecutionException;

import androidx.collection.LruCache;

public class ImageLoadTask extends CachedBitmapLoadTask {
    /**
     * Chooses which fallback drawable onPostExecute uses when no bitmap arrives.
     */
    boolean comingSoon;

    public ImageLoadTask(boolean comingSoon, ImageView imageView,
                         LruCache<String, Bitmap> cache) {
        super(imageView, cache);
        this.comingSoon = comingSoon;
    }

    /**
     * イメージを取得します。
     *
     * @param imgView イメージビュー
     * @param imgUrl イメージビューのURL
     * @param context アプリケーションコンテキスト
     * @param cache Bitmapメモリキャッシュ
     */
    public static void loadImage(ImageView imgView, String imgUrl, Context context,
                                 LruCache<String, Bitmap> cache) {
        // ローディング中イメージビューを設定
        Bitmap loadingImage = ImageUtils.drawableToBitmap(context, R.drawable.bg_transparent);
        // Reuseしても前のイメージを表示しないので、画像をクリアします。
        imgView.setVisibility(View.VISIBLE);
        imgView.setImageBitmap(loadingImage);
        try{
            ImageLoadTask imageTask = new ImageLoadTask(false, imgView, cache);
            // If the executor rejects the task, the failure is only logged and the view keeps the
            // placeholder set above.
            imageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imgUrl);
        }catch(RejectedExecutionException e){
            AppLog.warnThrowable(e.getMessage(),e);
        }
    }

    /**
     * イメージを取得します。
     *
     * @param imgView イメージビュー
     * @param imgUrl   イメージビューのURL
     * @param context Context
     * @param cache   Bitmapメモリキャッシュ
     * @param comingSoon 授業予告の場合はtrue
     */
    public static void loadImageWithComingSoon(boolean comingSoon, ImageView imgView,
                                               String imgUrl,
                                               Context context, LruCache<String, Bitmap> cache) {
        // ローディング中イメージビューを設定
        Bitmap loadingimage = ImageUtils.drawableToBitmap(context, R.drawable.bg_transparent);
        // Reuseしても前のイメージを表示しないので、画像をクリアします。
        imgView.setVisibility(View.VISIBLE);
        // For coming-soon items the coming-soon picture replaces the transparent placeholder from
        // the start, so it also shows while loading.
        if (comingSoon) {
            loadingimage = ImageUtils.drawableToBitmap(context, R.drawable.img_course_comingsoon);
        }
        imgView.setImageBitmap(loadingimage);

        try {
            ImageLoadTask imageTask = new ImageLoadTask(comingSoon, imgView, cache);
            imageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imgUrl);
        } catch (RejectedExecutionException e) {
            AppLog.warnThrowable(e.getMessage(), e);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A cancelled task touches neither the view nor the cache.
        if (this.isCancelled()) {
            return;
        }
        ImageView imgView = imageViewRef.get();
        if (imgView == null || result == null) {
            if (imgView != null) {
                if (comingSoon) {
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            imgView.getResources(), R.drawable.img_course_comingsoon);
                    imgView.setImageBitmap(bitmap);
                    cache.put(url, bitmap);
                } else {
                    Bitmap bitmapNoImage = BitmapFactory.decodeResource(
                            imgView.getResources(), R.drawable.img_course_noimage);
                    imgView.setImageBitmap(bitmapNoImage);
                    cache.put(url, bitmapNoImage);
                }
            }
        } else {
            // リストスクロール中に画像がスクロールアウトして不要になった場合、処理を中断します。
            Object o = imgView.getTag();
            // A view whose tag has changed keeps what it shows now. The successful bitmap is not
            // put into the cache by this method, unlike the fallbacks above.
            if (tag.equals(o)) {
                result = ImageUtils.cropToWidescreen(result);
                imgView.setImageBitmap(result);
            }
        }
    }
}
