/*
 * Static helpers for downloaded files. They build content URIs, classify names and URLs by
 * extension, pick MIME types and icons, write an HTTP response body to disk and manage storage
 * directories. The outputs line up: getFileExtension's result feeds getMimeType, and
 * getFileIconResource matches the strings getMimeType returns. downloadToFile needs its target
 * directory to exist, which ensureDirectory or ensureDirectoryPath can provide first. No method
 * keeps state between calls.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.dorvora.android.acmobileandroidzebra.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FileUtil {

    //
    // Uri生成
    //
    public static String buildContentUri(String path) {
        // The path is appended as is, with no escaping. The URI only resolves through a content
        // provider registered under this authority.
        return "content://com.dorvora.fileproviderzebra/" + path;
    }


    //
    // ファイルの削除
    //
    public static void deleteFilesRecursively(String path) {
        // Deletes everything under path depth-first but leaves path itself in place. Each
        // subdirectory is emptied by the recursive call before its own delete, because File.delete
        // fails on a non-empty directory.
        File dir = new File(path);
        // ディレクトリの場合：削除対象のファイル一覧を取得する
        File[] files = dir.listFiles();
        // listFiles returns null when path is not a directory or cannot be read, and the call then
        // does nothing.
        if( files != null ) {
            for(int i=0; i<files.length; i++) {
                if (files[i].isFile()) {
                    // ファイルの場合：ファイルを削除する
                    boolean ret = files[i].delete();
                    // 結果をログ出力する
                    if (ret) {
                        AppLog.info("deleted " + files[i].getName());
                    } else {
                        AppLog.info("deleting failed " + files[i].getName());
                    }
                }
                // ディレクトリの場合
                else if (files[i].isDirectory()) {
                    deleteFilesRecursively(files[i].getAbsolutePath());
                    //ディレクトリの場合は削除する
                    boolean ret = files[i].delete();
                    // 結果をログ出力する
                    if (ret) {
                        AppLog.info("deleted " + files[i].getName());
                    } else {
                        AppLog.info("deleting failed " + files[i].getName());
                    }
                }
            }
        }
    }


    /**
     * ファイル名から拡張子を取得する。拡張子がない場合はnullを返す。
     * @param fileName
     * @return
     */
    public static String getFileExtension(String fileName) {

        // split takes a regex, hence the escaped dot, and it drops trailing empty strings. So
        // "a.tar.gz" gives "gz", "name." gives null and ".profile" gives "profile". A null
        // fileName throws NullPointerException.
        String[] tmp = fileName.split("\\.");

        if (tmp == null || tmp.length < 2) {
            return null;
        } else {
            return tmp[tmp.length - 1];
        }
    }


    /**
     * 拡張子からmimetypeを返す。定義にない場合はapplication/octet-streamを返す。
     * @param extension 拡張子
     * @return mimeType
     */
    public static String getMimeType(String extension) {

        String mimeType = null;

        // Matching ignores case through toLowerCase, so "PDF" gives application/pdf. Null, empty
        // and unlisted extensions all map to application/octet-stream.
        if (extension == null || extension.equals("")) {
            mimeType = "application/octet-stream";
        } else if (extension.toLowerCase().equals("xls")) {
            mimeType = "application/vnd.ms-excel";
        } else if (extension.toLowerCase().equals("doc")) {
            mimeType = "application/msword";
        } else if (extension.toLowerCase().equals("ppt")) {
            mimeType = "application/vnd.ms-powerpoint";
        } else if (extension.toLowerCase().equals("xlsx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (extension.toLowerCase().equals("docx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (extension.toLowerCase().equals("pptx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (extension.toLowerCase().equals("rtf")) {
            // rtf shares doc's type, so getFileIconResource shows the Word icon for both.
            mimeType = "application/msword";
        } else if (extension.toLowerCase().equals("pdf")) {
            mimeType = "application/pdf";
        } else if (extension.toLowerCase().equals("x1d")) {
            mimeType = "application/octet-stream";
        } else if (extension.toLowerCase().equals("txt")) {
            mimeType = "text/plain";
        } else if (extension.toLowerCase().equals("zip")) {
            mimeType = "application/zip";
        } else if (extension.toLowerCase().equals("lzh")) {
            mimeType = "application/x-lzh-compress";
        } else if (extension.toLowerCase().equals("png")) {
            mimeType = "image/png";
        } else if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")) {
            mimeType = "image/jpeg";
        } else if (extension.toLowerCase().equals("gif")) {
            mimeType = "image/gif";
        } else if (extension.toLowerCase().equals("mp3")) {
            mimeType = "audio/mpeg";
        } else if (extension.toLowerCase().equals("mp4")) {
            mimeType = "video/mp4";
        } else if (extension.toLowerCase().equals("mov")) {
            mimeType = "video/quicktime";
        } else if (extension.toLowerCase().equals("tif") || extension.toLowerCase().equals("tiff")) {
            mimeType = "image/tiff";
        } else {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }


    /**
     * mimeTypeからアイコンを返す
     * @param mimeType
     * @return アイコンのリソース
     */
    public static int getFileIconResource(String mimeType) {

        // Compares exact MIME strings. Types with no branch, such as audio/mpeg, video/mp4,
        // video/quicktime and application/octet-stream, fall through to page_white.
        int resource = R.drawable.page_white;

        if (mimeType == null) {
            resource = R.drawable.page_white;
        } else if ("application/vnd.ms-excel".equals(mimeType)) {// xls
            resource = R.drawable.page_white_excel;
        } else if ("application/msword".equals(mimeType)) {//doc, rtf
            resource = R.drawable.page_white_word;
        } else if ("application/vnd.ms-powerpoint".equals(mimeType)) {//ppt
            resource = R.drawable.page_white_powerpoint;
        } else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {// xlsx
            resource = R.drawable.page_white_excel;
        } else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {//docx
            resource = R.drawable.page_white_word;
        } else if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {//pptx
            resource = R.drawable.page_white_powerpoint;
        } else if ("application/pdf".equals(mimeType)) {//pdf
            resource = R.drawable.page_white_acrobat;
        } else if ("text/plain".equals(mimeType)) {//text
            resource = R.drawable.page_white_text;
        } else if ("application/zip".equals(mimeType)) {//zip
            resource = R.drawable.page_white_zip;
        } else if ("application/x-lzh-compress".equals(mimeType)) {//lzh
            resource = R.drawable.page_white_zip;
        } else if ("image/png".equals(mimeType)) {//image
            resource = R.drawable.picture;
        } else if ("image/jpeg".equals(mimeType)) {//image
            resource = R.drawable.picture;
        } else if ("image/gif".equals(mimeType)) {//image
            resource = R.drawable.picture;
        } else if ("image/tiff".equals(mimeType)) {//image
            resource = R.drawable.picture;
        } else {//unknown
            resource = R.drawable.page_white;
        }

        return resource;
    }


    public static boolean isDownloadableDocumentUrl(String url) {

        if (StringUtil.isEmpty(url)) {
            return false;
        }

        String lowerCase = url.toLowerCase();
        // matches must cover the whole string, and (|s) accepts http and https. A URL ending in
        // .PDF passes after lowercasing, but a query string after .pdf makes it fail. txt is not
        // listed here; isTextUrl checks it.
        if (lowerCase.matches("^http(|s)://.*\\.(pdf|ppt|doc|xls|pptx|docx|xlsx|zip|mp3|mp4|m4v|mov|csv|tif|tiff|heic|heif)$")) {
            return true;
        }

        return false;
    }


    public static boolean isSharedFileUrl(String url) {

        if (StringUtil.isEmpty(url)) {
            return false;
        }

        String lowerCase = url.toLowerCase();
        // This is a substring test on the lowercased URL, so the marker may appear anywhere,
        // including in the query.
        if (lowerCase.contains("/download/shared_file/")) {
            return true;
        }

        return false;
    }


    public static String getFileName(String path) {

        // Trailing empty strings are dropped, so "dir/sub/" yields "sub", and a name with no slash
        // comes back whole. A path made only of slashes splits to an empty array, and the index
        // then throws.
        String[] tmp = path.split("/");

        return tmp[tmp.length - 1];
    }


    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isTextUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }

        String lowerCase = url.toLowerCase();
        if (lowerCase.matches("^http(|s)://.*\\.(txt)$")) {
            return true;
        }

        return false;
    }


    public static String getPathWithoutLastSegment(Uri uri) {

        List<String> pathSegments = uri.getPathSegments();

        String path = "";
        // Joins every decoded segment except the last with "/" and no leading slash, so segments
        // a, b, c.pdf give "a/b". A URI with one segment or none gives "".
        for (int i = 0; i < pathSegments.size(); i++) {
            String segment = pathSegments.get(i);
            if (i != pathSegments.size() - 1) {
                if (i == 0) {
                    path = segment;
                } else {
                    path += "/" + segment;
                }
            }
        }

        return path;
    }


    /**
     *
     * @param filePath
     * @param fileName
     * @param response
     */
    @SneakyThrows
    public static void downloadToFile(String filePath, String fileName, HttpResponse response) {

        InputStream in = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // 存在チェック
            File file = new File(filePath, fileName);
            boolean ret;
            // An existing file is replaced. If its delete fails, createNewFile finds the file
            // still present and returns false, and the method returns without reading the
            // response.
            if (file.exists()) {
                ret = file.delete();
                if (!ret) {
                    AppLog.warn("failed delete:" + file.getName());
                }
            }
            // createNewFile throws IOException when filePath does not exist, so the directory must
            // be created first.
            ret = file.createNewFile();
            if (!ret) return;

            AppLog.debug("download begin:" + new Date().toString());
            AppLog.debug("filename:" + file.getAbsolutePath());

            // 取得したストリームからファイルを作成
            HttpEntity entity = response.getEntity();
            in = entity.getContent();
            bufferedInputStream = new BufferedInputStream(in);

            fos = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fos);

            // Copies in 16 KB chunks until read returns -1. A read can fill less than the buffer,
            // so only count bytes are written each time.
            byte[] buffer = new byte[1024 * 16];
            int count;
            while ((count = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, count);
            }
            bufferedOutputStream.flush();

            AppLog.debug("download end:" + new Date().toString());

        } catch (IOException e) {
            // @SneakyThrows on the method lets this checked exception escape without a throws
            // clause, after the finally block has closed the streams.
            throw e;
        } finally{
            // Closing the buffered input also closes the entity stream it wraps. Each close has
            // its own try, so a failure is logged and the remaining closes still run.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            }
        }
    }


    /**
     *　保存先ディレクトリの確保
     *　存在しない場合は作成する（親がない場合はそれも作成）
     */
    public static void ensureDirectory(File filePath) {

        if (!filePath.exists()) {
            // mkdirs also creates missing parents. A failure is only logged; nothing is thrown or
            // returned.
            if (filePath.mkdirs()) {
                //success
                AppLog.debug(filePath.toString() + " create");
            } else {
                //error
                AppLog.warn("failed mkdir:" + filePath.getName());
            }
        }
    }


    public static void ensureDirectoryPath(String dir) {
        ensureDirectory(new File(dir));
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getRemovableStoragePaths(Context context) {
        // getExternalFilesDirs(null) gives this app's directory on each storage volume, with null
        // for a volume that is unavailable. isExternalStorageRemovable(File) needs API 21, which
        // @TargetApi only declares to lint, so callers must check the SDK level. The contains test
        // keeps each path once.
        List<String> removable = new ArrayList<String>();
        for (File file : context.getExternalFilesDirs(null)) {
            if (file != null) {
                String path = file.getAbsolutePath();
                if (Environment.isExternalStorageRemovable(file) && !removable.contains(path)) {
                    removable.add(path);
                }
            }
        }
        return removable;
    }

}
