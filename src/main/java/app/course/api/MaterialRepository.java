/*
 * Resolves video materials to local files, downloading them when needed and recording each
 * download through VideoMaterialProvider. resolveMaterial first looks for a row with the same URL.
 * On a miss it appends a and u to the URL, downloads the body, saves it with DownloadManager2 and
 * inserts a row, then returns a MaterialFile whose content URI is built from the URL.
 * requestVideoMaterial runs that lookup on an AsyncTask, and queryMaterials lists rows for a video
 * key, optionally reading each file's bytes. Callbacks from requestVideoMaterial are skipped once
 * an Activity context is destroyed or finishing.
 */
package app.course.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;
import com.dorvora.android.acmobileandroidzebra.provider.VideoMaterialProvider;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MaterialRepository implements VideoMaterialRepository {
    /**
     * Used for the content resolver, for saving files and for the liveness check before callbacks.
     */
    private Context context;
    public MaterialRepository(Context cxt) {
        this.context = cxt;
    }

    @Override
    public void requestVideos(String key, boolean readData, VideoMaterialListCallback callback) {
        // Runs the same query as queryMaterials, with a null tag.
        queryMaterials(key, readData, callback, null);
    }

    @Override
    public void requestVideoMaterial(final String videoKey, final String url, final String u, final String a, final VideoCallback callback) {
        AsyncTask<String, Void, MaterialFile> task = new AsyncTask<String, Void, MaterialFile>() {

            // エラー
            private Exception error;

            @Override
            protected MaterialFile doInBackground(String... params) {
                // The casts follow the execute order: videoKey, url, u, a.
                String videoKey = params[0];
                String url = params[1];
                String u = params[2];
                String a = params[3];
                try {
                    return resolveMaterial(videoKey, url, u, a);
                } catch (Exception e) {
                    // Every exception from resolveMaterial, the invalid-URL one included, becomes
                    // the error passed to onError.
                    error = e;
                    this.cancel(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(MaterialFile materialFile) {
                super.onPostExecute(materialFile);
                // If the context is an Activity that is gone, the result is dropped and no
                // callback runs.
                if (isContextAlive()) {
                    callback.onLoaded(materialFile);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (isContextAlive()) {
                    callback.onError(error);
                }
            }
        };

        task.execute(videoKey, url, u, a);
    }

    // 添付情報をダウンロード: 同期実行
    public MaterialFile resolveMaterial(String videoKey, String url, String u, String a) throws Exception {
        // A null or empty URL fails before any lookup or download.
        if (url == null || url.isEmpty()) {
            throw new Exception("URL is not Valid");
        }

        //DBから取得
        VideoMaterialItem item = queryMaterialByUrl(url);

        //DBにデータが存在しなければ
        //ダウンロード
        if (item == null) {
            //ダウンロード
            String param = Uri.parse(url).getQuery();
            String fileUrl;

            // Credentials go after an existing query or start a new one. Example: ".../f?id=1" has
            // the query "id=1", so it becomes ".../f?id=1&a=..&u=.."; ".../f" becomes
            // ".../f?a=..&u=..". The lookup and the stored row both use the URL without them.
            if (param != null && !param.isEmpty()) {
                fileUrl = url + "&a=" + Uri.encode(a) + "&u=" + Uri.encode(u);
            } else {
                fileUrl = url + "?a=" + Uri.encode(a) + "&u=" + Uri.encode(u);
            }
            // Throws IOException on a 401, a missing header or a read failure, and then no row is
            // inserted.
            DownloadedFile downloadedFile = downloadMaterial(videoKey, fileUrl);

            //DBへ格納
            //戻り値はURI
            insertMaterial(videoKey, url, downloadedFile);
            // The content URI is built from the original URL, and the MaterialFile carries the
            // MIME type and the local file path.
            MaterialFile materialFile = new MaterialFile(buildContentUri(url), downloadedFile.getMimeType(),
                    downloadedFile.getFilePath());
            return materialFile;
        } else {
            // A cached row gives a result of the same shape with no network access: the stored
            // mimetype sits in format and the filepath in label.
            MaterialFile materialFile = new MaterialFile(buildContentUri(item.getUrl()), item.getFormat(), item.getLabel());
            return materialFile;
        }
    }


    //DBへのインサート処理
    private void insertMaterial(String videoKey, String url, DownloadedFile downloadedFile) {

        // These column names must match the ones read back in queryMaterials and
        // queryMaterialByUrl.
        ContentValues values = new ContentValues();
        values.put("video_key", videoKey);
        values.put("url", url);
        values.put("filename", downloadedFile.getFileName());
        values.put("mimetype", downloadedFile.getMimeType());
        values.put("filepath", downloadedFile.getFilePath());

        // Each successful download adds one row under VideoMaterialProvider.contentUri.
        context.getContentResolver().insert(VideoMaterialProvider.contentUri, values);

    }

    // URLからファイルダウンロードして保存
    private DownloadedFile downloadMaterial(String videoKey, String url) throws IOException {
        // The URL given here already carries the a and u parameters.
        URL urlObj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
        con.setRequestMethod("GET");
        con.connect();

        // 認証エラーは処理を終了
        if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            con.disconnect();
            throw new IOException("Material Authentication error url=" + url);
        }

        // リダイレクトフラグが立っていたら再接続
        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            // Only one 302 hop is followed. The Location value must be an absolute URL, because
            // new URL rejects a relative one with an IOException.
            String jumpUrl = con.getHeaderField("Location");
            URL jumpUrlObj = new URL(jumpUrl);
            con.disconnect();
            con = (HttpURLConnection) jumpUrlObj.openConnection();
            con.connect();

            // 認証エラーは処理を終了
            if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                con.disconnect();
                throw new IOException("Material Authentication error url=" + url);
            }
        }

        // ヘッダーからファイル名とMIMETYPEを取得
        String contentDisposition = con.getHeaderField("Content-Disposition");
        String contentType = con.getHeaderField("Content-Type");
        // Both headers are needed to name and type the file; without either one the download stops
        // here.
        if (contentDisposition == null || contentType == null) {
            con.disconnect();
            throw new IOException("Response HeaderField is not valid.");
        }
        // Example: attachment; filename="notes.pdf" yields notes.pdf; a header in any other form
        // only loses its double quotes.
        String fileName = contentDisposition.trim()
                .replaceAll("attachment; filename=\"", "")
                .replaceAll("\"", "");

        //Stream バッファリング
        InputStream is = new BufferedInputStream(con.getInputStream());
        // The whole file is held in memory before it is saved.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bufByte = new byte[1024];
        int readLength = 0;
        try {
            while ((readLength = is.read(bufByte)) != -1) {
                if (readLength > 0) {
                    baos.write(bufByte, 0, readLength);
                }
            }
            // ファイルを保存する
            String filePath;
            // The extension keeps its dot, so notes.pdf gives ".pdf"; a name without a dot is
            // saved with a null extension.
            if (fileName.lastIndexOf(".") >= 0) {
                String ext = fileName.substring(fileName.lastIndexOf("."));
                filePath = DownloadManager2.saveMaterial(this.context, videoKey, ext, baos.toByteArray());
            } else {
                filePath = DownloadManager2.saveMaterial(this.context, videoKey, null, baos.toByteArray());

            }
            DownloadedFile downloadedFile = new DownloadedFile(fileName, contentType, filePath);
            return downloadedFile;
        } finally {
            // Closes both streams and the connection on every exit, save failures included.
            baos.close();
            is.close();
            con.disconnect();
        }
    }

    private String buildContentUri(String url) {
        // The URL is appended unencoded after the fixed authority prefix.
        return ("content://com.dorvora.attachvideomaterial_zebra/" + url);
    }

    //Query data
    public void queryMaterials(String videoKey, boolean readData, VideoMaterialListCallback cb, Object tag) {
        // Without a callback nothing is queried at all.
        if (cb == null)
            return;

        AsyncTask<Object, Void, ArrayList<VideoMaterialItem>> task = new AsyncTask<Object, Void, ArrayList<VideoMaterialItem>>() {

            // Both fields are set from params in doInBackground and read in onPostExecute on the
            // main thread.
            VideoMaterialListCallback callback;
            Object tag;
            @Override
            protected ArrayList<VideoMaterialItem> doInBackground(Object... params) {
                // The selection uses a bound argument, so videoKey never becomes part of the SQL
                // text.
                String select = "video_key = ?";
                String[] videoKeyParam = {(String)params[0]};
                boolean readData = (boolean) params[1];
                this.callback = (VideoMaterialListCallback) params[2];
                this.tag = params[3];

                ArrayList<String> listProjection = new ArrayList<>();
                listProjection.add("_id");
                listProjection.add("video_key");
                listProjection.add("url");
                listProjection.add("filename");
                listProjection.add("mimetype");
                listProjection.add("filepath");
                String[] projectionParmeter = listProjection.toArray(new String[listProjection.size()]);
                Cursor query = context.getContentResolver().query(
                        VideoMaterialProvider.contentUri,
                        projectionParmeter,
                        select,
                        videoKeyParam,
                        null
                        );

                ArrayList<VideoMaterialItem> items = new ArrayList<>();

                if (query != null) {
                    while (query.moveToNext()) {
                        VideoMaterialItem item = new VideoMaterialItem();

                        int idColumn = query.getColumnIndex("_id");
                        int videokeyColumn = query.getColumnIndex("video_key");
                        int urlColumn = query.getColumnIndex("url");
                        int filenameColumn = query.getColumnIndex("filename");
                        int mimetypeColumn = query.getColumnIndex("mimetype");
                        int filepathColumn = query.getColumnIndex("filepath");
                        // Columns map onto the item's fields as they stand: _id to size, video_key
                        // to name, url to url, filename to type, mimetype to format and filepath
                        // to label.
                        item.setSize(query.getLong(idColumn));
                        item.setName(query.getString(videokeyColumn));
                        item.setUrl(query.getString(urlColumn));
                        item.setType(query.getString(filenameColumn));
                        item.setFormat(query.getString(mimetypeColumn));
                        item.setLabel(query.getString(filepathColumn));

                        //Read Data Flag
                        if (readData) {
                            try {
                                FileInputStream fis = new FileInputStream(item.getLabel());
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] bufByte = new byte[1024];
                                int readLength = 0;
                                while ((readLength = fis.read(bufByte)) != -1) {
                                    if (readLength > 0) {
                                        baos.write(bufByte, 0, readLength);
                                    }
                                }
                                item.setContent(baos.toByteArray());
                                //file close
                                baos.close();
                                fis.close();
                            } catch (IOException e) {
                                AppLog.errorThrowable("Open file error.", e);
                            }
                        }
                        items.add(item);
                    }
                    // The cursor is closed only on this path, after all rows are read.
                    query.close();
                    return items;
                }
                // A null cursor yields null, which onPostExecute reports as DataBaseError; an
                // empty cursor gives an empty list instead.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<VideoMaterialItem> items) {
                super.onPostExecute(items);
                if(items != null){
                    // tag goes back unchanged along with the list.
                    callback.onVideosLoaded(items, this.tag);
                } else {
                    callback.onVideosError(new Exception("DataBaseError"));
                }

            }
        };

        task.execute(videoKey, readData, cb, tag);
    }

    //Material query row data
    private VideoMaterialItem queryMaterialByUrl(String url) {
        // Looks up the cached row for the URL without credentials, the same URL insertMaterial
        // stores.
        String select = "url = ?";
        String[] whereParam = {url};
        Cursor query = context.getContentResolver().query(
                VideoMaterialProvider.contentUri,
                null,
                select,
                whereParam,
                null
        );

        if (query == null) {
            return null;
        }

        // Only the first matching row is used; video_key is not read, so name stays unset on this
        // item.
        if (query.getCount() > 0) {
            query.moveToFirst();
            VideoMaterialItem item = new VideoMaterialItem();

            int idColumn = query.getColumnIndex("_id");
            int urlColumn = query.getColumnIndex("url");
            int filenameColumn = query.getColumnIndex("filename");
            int mimetypeColumn = query.getColumnIndex("mimetype");
            int filepathColumn = query.getColumnIndex("filepath");

            item.setSize(query.getLong(idColumn));
            item.setUrl(query.getString(urlColumn));
            item.setType(query.getString(filenameColumn));
            item.setFormat(query.getString(mimetypeColumn));
            item.setLabel(query.getString(filepathColumn));

            query.close();

            return item;
        } else {

            query.close();
            return null;
        }

    }

    /**
     * A null context counts as gone, and so does a destroyed or finishing Activity; any other
     * context counts as alive.
     */
    private boolean isContextAlive() {
        if (this.context == null)
            return false;
        if (this.context instanceof Activity) {
            return !((Activity)context).isDestroyed() && !((Activity)context).isFinishing();
        } else {
            return true;
        }
    }

    //実行間で一時的に引き渡す情報だけを保持
    private class DownloadedFile {
        private String fileName;
        private String mimeType;
        private String filePath;

        /**
         * filePath is the value returned by DownloadManager2.saveMaterial, and mimeType is the raw
         * Content-Type header.
         */
        public DownloadedFile(String fileName, String mimeType, String filePath) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

}
