/*
 * Picks where attachment files live, in app-internal storage or in the app's external files
 * directory, and builds FileProvider content Uris for them under the authority CACHE_AUTHORITIES.
 * getRootPath creates the directory if needed before returning its path. getUri builds a Uri for a
 * file name in that directory without creating anything. The internal root path ends with "/"
 * while the external one does not, so callers building paths by concatenation must allow for the
 * difference.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import java.io.File;

/**
 * ファイルの内部ストレージ・外部ストレージ区別用
 */
public enum AttachFileLocation {
    /**
     * 内部ストレージを使用
     * (attach_files)
     */
    INTERNAL_STORAGE {
        @Override
        public String getRootPath(Context context) {
            // The result is the files directory plus "/attach_files/", with a trailing slash, so a
            // file name can be appended directly.
            String filePath = context.getFilesDir().getPath() + "/" + ATTACH + "/";
            FileUtil.ensureDirectoryPath(filePath);
            return filePath;
        }

        @Override
        public Uri getUri(Context context, String fileName) {
            String filePath = context.getFilesDir().getPath() + "/" + ATTACH + "/";
            // FileProvider.getUriForFile throws IllegalArgumentException if this file lies outside
            // the roots configured for the authority.
            return AttachFileLocation.getUriForFile(context, CACHE_AUTHORITIES, new File(filePath, fileName));
        }
    },
    /**
     * 外部ストレージを使用
     * (acmobile)
     */
    SD_CARD {
        @Override
        public String getRootPath(Context context) {
            // getExternalFilesDir returns null when shared storage is unavailable. Both SD_CARD
            // methods then return null, so callers must check for it.
            File file = context.getExternalFilesDir(ATTACH_EXTERNAL_STORAGE);
            if (file != null) {
                String filePath = file.getPath();
                // Only the path string taken before this call is returned. The directory is
                // created or checked afterwards.
                FileUtil.ensureDirectory(file);
                return filePath;
            }

            return null;
        }

        @Override
        public Uri getUri(Context context, String fileName) {
            // Unlike getRootPath, this does not create the directory, so the Uri can point to a
            // file that does not exist yet.
            File file = context.getExternalFilesDir(ATTACH_EXTERNAL_STORAGE);
            if (file != null) {
                String filePath = file.getPath();
                return AttachFileLocation.getUriForFile(context, CACHE_AUTHORITIES, new File(filePath, fileName));
            }

            return null;
        }
    };

    public static final String ATTACH = "attach_files";
    public static final String ATTACH_EXTERNAL_STORAGE = "acmobile";
    /**
     * This must equal the authority of a FileProvider declared in the app manifest, or
     * getUriForFile fails.
     */
    public static final String CACHE_AUTHORITIES = "com.dorvora.cached_file";

    private static final String HUAWEI_MANUFACTURER = "Huawei";

    public static Uri getUriForFile(Context context, String authority, File file) {
        Uri uri = null;
        // 現状はメーカーに関わらず同じ方法で取得
        if (HUAWEI_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
            uri = FileProvider.getUriForFile(context, authority, file);
        } else {
            uri = FileProvider.getUriForFile(context, authority, file);
        }

        return uri;
    }

    /**
     * Each constant implements this. A new constant must implement both abstract methods.
     */
    public abstract String getRootPath(Context context);

    public abstract Uri getUri(Context context, String fileName);
}
