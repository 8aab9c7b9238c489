package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for lists, sizes and bitmaps used by the editor and the list screens.
 */
public class ListUtil {

    /**
     * The items from fromIndex to the end, as a new list. fromIndex equal to the size gives an
     * empty list.
     */
    public static <T> ArrayList<T> subListFrom(List<T> list, int fromIndex) {
        return new ArrayList<T>(list.subList(fromIndex, list.size()));
    }

    /**
     * dp to whole pixels, truncated.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) ImageUtils.dpToPx(context, dp);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap as PNG bytes in Base64, without line breaks, for a data: URL.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
