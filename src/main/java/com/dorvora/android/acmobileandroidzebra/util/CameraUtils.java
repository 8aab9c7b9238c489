/*
 * Builds a FileProvider content URI for a new JPEG in the app's external "images" directory,
 * probes for a front camera by opening and releasing it, and starts an image-capture activity that
 * writes into a given URI. Callers use createJpegUri first and pass its result to
 * startImageCapture. When external storage is not mounted, the first step returns null and the
 * second returns without doing anything. The capture result comes back through the activity's
 * onActivityResult with request code 1.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.AttachFileLocation;

import java.io.File;
import java.util.List;

/**
 * カメラ
 */
public class CameraUtils {

    /**
     * Jpegファイル情報を作成します。
     *
     * @param activity アクティビティ
     * @return ファイル情報
     */
    public static Uri createJpegUri(Activity activity) {
        return createImageFileUri(activity, ".jpg");
    }

    /**
     * 画像ファイル情報を作成します。
     *
     * @param activity アクティビティ
     * @param postfix サフィックス
     * @return ファイル情報
     */
    private static Uri createImageFileUri(Activity activity, String postfix) {
        AttachFileLocation location = AttachFileLocation.INTERNAL_STORAGE;
        Uri photoUri;
        File cacheDir;
        // Without mounted external storage no file can be placed under getExternalFilesDir, so the
        // user gets an alert and the caller receives null instead of a URI.
        if (!FileUtil.isExternalStorageMounted()) {
            CampusUtils.showAlert(activity, "", activity.getString(R.string.not_found_sd_card));
            return null;
        }
        // 外部ストレージ
        File parent = activity.getExternalFilesDir("images");
        // The name is the current time in milliseconds followed by the suffix, e.g. the count of
        // milliseconds plus ".jpg".
        String filename = String.valueOf(System.currentTimeMillis()) + postfix;
        cacheDir = new File(parent, filename);
        // The authority string must match a FileProvider declared for this app whose paths cover
        // this directory, or getUriForFile throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(activity, "com.dorvora.cached_file", cacheDir);
        return photoUri;
    }

    /**
     * 表カメラがあるの場合
     *
     * @return 表カメラがある場合、true
     */
    public static boolean hasFrontCamera() {
        boolean hasFrontCamera = false;
        Camera mCamera = null;
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int selectedid = 0;
            // Keeps the index of the last front-facing camera found. That camera is then opened
            // and released in finally, so true means the open succeeded, and a RuntimeException
            // from getCameraInfo or open gives false.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    selectedid = i;
                }
            }
            mCamera = Camera.open(selectedid);
            if (mCamera != null) {
                hasFrontCamera = true;
            }
        } catch (RuntimeException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            return false;
        } finally {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
        }
        return hasFrontCamera;
    }

    /**
     * イメージキャプチャを開始します。
     *
     * @param activity アクティビティ
     * @param photoUri ファイル情報
     */
    public static void startImageCapture(Activity activity, Uri photoUri) {
        if (activity == null || photoUri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each activity able to handle the capture intent gets read and write access to the
        // content URI, because the camera app must write the photo into a file it cannot otherwise
        // reach.
        List<ResolveInfo> resInfoList = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable(e.getMessage(), e);
            // The fallback dialog is shown only while the activity is not finishing, since a
            // dialog cannot be attached to an activity that is going away.
            if (!activity.isFinishing()) {
                activity.showDialog(5);
            }
        }
    }
}
