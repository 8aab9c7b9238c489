/*
 * Bitmap helpers for cropping, scaling, rotating, masking and decoding images, plus lookup of EXIF
 * rotation and resizing of chosen photos to the app's configured resolution. The decode methods
 * chain down to decodeScaledRotated, which decodes and then calls scaleAndRotate. The two resize
 * methods read the target size from VideoSettings and swap it for portrait images. When aspect
 * ratios differ they shrink the box with fitAspectRatio, then draw through scaleAndRotate and
 * write a JPEG. Rotation angles come from the getRotationFrom methods through the EXIF orientation
 * tag.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.dorvora.android.acmobileandroidzebra.adapter.FullSkipInputStream;
import com.dorvora.android.acmobileandroidzebra.enumtype.ImageResolution;
import com.dorvora.android.acmobileandroidzebra.item.Point2D;

import app.net.VideoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Returns a vertically centred band of height width*9/16; crop is the fraction trimmed from
     * the top, 0.5 - (9/32)*aspect. Example: 1000x1000 gives aspect 1, top 218 and height 562, so
     * rows 218 to 779 are kept.
     */
    public static Bitmap cropToWidescreen(Bitmap srcBitmap) {
        float aspect = (float)srcBitmap.getWidth() / (float)srcBitmap.getHeight();

        // 16:9ならそのまま返す
        if (1.77f < aspect && aspect < 1.78f) {
            return srcBitmap;
        }

        float scale = 0.28125f;
        float crop = 0.5f - scale * aspect;
        int top = (int)(srcBitmap.getHeight() * crop);
        // Images wider than 16:9 give a top of zero or less and are returned unchanged, since only
        // the top and bottom can be trimmed.
        if (top <= 0) return srcBitmap;

        // スケールに合わせてクロップする
        int height = (int)(0.5625f * srcBitmap.getHeight() * aspect);
        return Bitmap.createBitmap(srcBitmap, 0, top, srcBitmap.getWidth(), height);
    }

    /**
     * Bitmapを解像度変換・回転する
     * @param srcBitmap 変換元Bitmap
     * @param dstWidth 変換後幅
     * @param dstHeight 変換後高さ
     * @param rotate 回転角度
     * @return ビットマップ
     */
    public static Bitmap scaleAndRotate(Bitmap srcBitmap, float dstWidth, float dstHeight, float rotate) {
        if (srcBitmap==null) return null;

        // The scale factors map the source exactly onto dstWidth x dstHeight, so aspect is kept
        // only if the caller made the sizes match. Scaling comes before rotation, so at 90 or 270
        // degrees the result is dstHeight wide and dstWidth tall.
        float scaleX = dstWidth / srcBitmap.getWidth();
        float scaleY = dstHeight / srcBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(rotate);

        return Bitmap.createBitmap(
            srcBitmap, 0, 0,
            srcBitmap.getWidth(), srcBitmap.getHeight(),
            matrix, true);
    }

    /**
     * Decodes at full sample size, then scales to width x height without rotation.
     */
    public static Bitmap decodeScaled(InputStream in, float width, float height) {
        return decodeSampled(in, width, height, 1);
    }

    public static Bitmap decodeSampled(InputStream in, float width, float height, int scale) {
        return decodeScaledRotated(in, width, height, scale, 0);
    }

    /**
     * inSampleSize goes straight to BitmapFactory, which decodes at roughly 1/scale of each
     * dimension; the result is then scaled to exactly width x height. A failed decode gives null,
     * which scaleAndRotate passes back as null.
     */
    public static Bitmap decodeScaledRotated(InputStream in, float width, float height, int scale, float rotate) {
        // スキップ可能な独自InputStream
        FullSkipInputStream fsis = new FullSkipInputStream(in);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap preBm = BitmapFactory.decodeStream(fsis, null, options);
        Bitmap aftrBm = scaleAndRotate(preBm, width, height, rotate);

        return aftrBm;
    }

    /**
     * Draws an opaque rounded rectangle as a mask; SRC_IN then keeps source pixels only inside it,
     * leaving transparent corners of radius pixels. Only the mask colour's alpha affects the
     * result.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears to fully transparent so areas outside the mask stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * The drawable must report an intrinsic width and height above zero, since createBitmap
     * rejects non-positive sizes; it is drawn to fill the whole bitmap.
     */
    public static Bitmap drawableToBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * 背景の丸抜き
     */
    public static Bitmap toCircle(Bitmap originalBitmap) {
        // Uses the same masking as roundCorners with a centred circle whose radius is half the
        // width, so a 200x100 image gets a radius of 100 that reaches past the top and bottom.
        if (originalBitmap==null) return null;

        Bitmap output = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawCircle(originalBitmap.getWidth()/2, originalBitmap.getHeight()/2, originalBitmap.getWidth()/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(originalBitmap, rect, rect, paint);

        return output;
    }

    /**
     * アスペクト比を維持したまま、最大の大きさになるサイズを返す
     * @param srcX  元商材の幅
     * @param srcY  元素材の高さ
     * @param dstX  ターゲットの幅
     * @param dstY  ターゲットの高さ
     */
    public static Point2D fitAspectRatio(float srcX, float srcY, float dstX, float dstY) {

        // The side with the larger source-to-target ratio limits the fit and keeps its target
        // size; the other side follows from the source aspect. Example: 4000x3000 into 1920x1080
        // gives ratios 2.08 and 2.78, so the height stays 1080 and the width becomes 1440.
        float xRatio = srcX / dstX;
        float yRatio = srcY / dstY;

        // 横の比率が縦の比率以下の場合
        if (xRatio <= yRatio) {
            dstX = (srcX * dstY) / srcY;
        } else {
            dstY = (srcY * dstX) / srcX;
        }

        return new Point2D(dstX, dstY);
    }

    /**
     * DPをPXに変換する
     */
    public static float dpToPx(Context context, float dp) {
        // Example: a density of 2.0 turns 16 dp into 32 px.
        return (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * EXIFフォーマットの回転角度を取得する
     * @return Float 回転角度
     */
    public static float getRotationFromUri(Context context, Uri uri) throws IOException {
        InputStream in = null;
        float rotate = 0;
        // Any failure while opening the stream or reading EXIF is logged and yields 0; only an
        // IOException from closing the stream reaches the caller.
        try {
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(uri);

            // openInputStream can return null, in which case the rotation stays 0.
            if (in!=null) {
                rotate = getRotationFromExif(new ExifInterface(in));
            }

        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);

        } finally {
            if (in!=null) in.close();
        }

        return rotate;
    }

    /**
     * 写真の回転情報を取得する
     */
    private static float getRotationFromExif(ExifInterface exif) {
        float rotate = 0;

        // A missing tag means 0. TRANSVERSE is treated like ROTATE_90, and every other value,
        // including normal orientation and the other flips, gives 0.
        String tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (tag != null) {
            int orientation = Integer.valueOf(tag);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        }

        return rotate;
    }

    /**
     * EXIFフォーマットの回転角度を取得する
     * @return Float 回転角度
     */
    public static float getRotationFromPath(String path) throws IOException {
        ExifInterface exif;
        // Unlike getRotationFromUri, an error reading the file is thrown to the caller.
        exif = new ExifInterface(path);
        return getRotationFromExif(exif);
    }

    /**
     * Shrinks the photo only when it exceeds the configured resolution, writing a JPEG at quality
     * 100 into the app's external images directory under the file name from the URI path. The
     * given photoUri is returned in both cases, so the resized copy is reached only through that
     * file.
     */
    public static Uri resizeImageUri(Activity callingActivity, int orientation, Uri photoUri, float rotate) throws IOException {
        Bitmap sourceBitmap = null;
        FileOutputStream fileOutputStream = null;
        InputStream in = null;
        try {
            // リサイズ設定を取得
            ImageResolution imageResolution = VideoSettings.getImageResolution(callingActivity);

            ContentResolver resolver = callingActivity.getContentResolver();
            in = resolver.openInputStream(photoUri);
            sourceBitmap = BitmapFactory.decodeStream(in);

            float w = imageResolution.getWidth(), h = imageResolution.getHeight();

            // Portrait sources swap the target box, e.g. a 1920x1080 setting and a 3000x4000 photo
            // give w 1080 and h 1920.
            if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
                h = imageResolution.getWidth();
                w = imageResolution.getHeight();
            }

            // 画像リサイズ
            if (sourceBitmap.getWidth() > w || sourceBitmap.getHeight() > h) {

                float sourceAspect = (float)sourceBitmap.getWidth() / (float)sourceBitmap.getHeight();
                float destAspect = w / h;

                // アスペクト比が異なる場合は、アスペクト比を維持したサイズに合わせる
                if (Math.abs(sourceAspect - destAspect) >= 0.0000001) {
                    Point2D p = fitAspectRatio(sourceBitmap.getWidth(), sourceBitmap.getHeight(), w, h);
                    w = p.getX();
                    h = p.getY();
                }

                AppLog.debug("width=" + w + ",height=" + h + ",rotate=" + rotate);
                Bitmap bitmap = scaleAndRotate(sourceBitmap, w, h, rotate);

                // 保存するファイルの作成。
                File file = new File(callingActivity.getExternalFilesDir("images"), new File(photoUri.getPath()).getName());
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                // Both bitmaps are recycled only on the resize path, after the JPEG has been
                // written.
                bitmap.recycle();

                sourceBitmap.recycle();
            }
        } finally {
            // Streams are closed even when decoding or writing throws.
            if (in!=null) in.close();
            if (fileOutputStream!=null) fileOutputStream.close();
        }
        return photoUri;
    }

    /**
     * Reads the image at filePath, writes a resized JPEG to localFilePath and returns the Uri from
     * inserting that file into the media store.
     */
    public static Uri resizeImageFile(Activity callingActivity, int orientation, String filePath, String localFilePath, float rotate)
        throws IOException {
        Bitmap sourceBitmap = null;
        FileOutputStream fileOutputStream = null;
        try {
            // リサイズ設定を取得
            ImageResolution imageResolution = VideoSettings.getImageResolution(callingActivity);
            sourceBitmap = BitmapFactory.decodeFile(filePath);
            float w = imageResolution.getWidth(), h = imageResolution.getHeight();

            if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
                h = imageResolution.getWidth();
                w = imageResolution.getHeight();
            }

            // リサイズ不要な場合は既存のURIを返す
            if (sourceBitmap.getWidth() <= w && sourceBitmap.getHeight() <= h && 2 == orientation) {
                Uri uri = MediaUtils.findImageUriByPath(callingActivity, filePath);
                if (uri == null) {
                    uri = MediaUtils.insertImage(callingActivity, Uri.fromFile(new File(filePath)));
                }
                return uri;
            }

            // 画像リサイズ
            float sourceAspect = (float)sourceBitmap.getWidth() / (float)sourceBitmap.getHeight();
            float destAspect = w / h;

            // アスペクト比が異なる場合は、アスペクト比を維持したサイズに合わせる
            if (Math.abs(sourceAspect - destAspect) >= 0.0000001) {
                Point2D p = fitAspectRatio(sourceBitmap.getWidth(), sourceBitmap.getHeight(), w, h);
                w = p.getX();
                h = p.getY();
            }

            AppLog.debug("width=" + w + ",height=" + h + ",rotate=" + rotate);
            Bitmap bitmap = scaleAndRotate(sourceBitmap, w, h, rotate);

            // 保存するファイルの作成。
            fileOutputStream = new FileOutputStream(new File(localFilePath));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            bitmap.recycle();

            sourceBitmap.recycle();
        } finally {
            if (fileOutputStream!=null) fileOutputStream.close();
        }

        // The insert runs after the finally block has closed the output stream, so the file is
        // complete when it is registered.
        return MediaUtils.insertImage(callingActivity, Uri.fromFile(new File(localFilePath)));
    }
}
