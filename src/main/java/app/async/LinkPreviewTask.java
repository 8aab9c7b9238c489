/*
 * Builds a link preview for one URL from its Open Graph meta tags and shows it in a layout of
 * image, title and description views. doInBackground fetches the page HTML, parses it with Jsoup
 * and collects og:image, og:description and og:title into a Preview. onPostExecute shows the
 * layout only if one of those is non-empty, starts an ImageLoadTask for the image, and makes the
 * layout open the URL when tapped. Two static LRU caches shared by all instances keep parsed
 * previews and URLs whose fetch failed, so repeated binds of the same link skip the network.
 */
package app.async;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import org.jsoup.Jsoup;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkPreviewTask extends AsyncTask<String, Void, LinkPreviewTask.Preview> {

    /** プレビューキャッシュ */
    private static LruCache<String, Preview> previewCache;

    static {
        // Holds at most 500 previews, counted per entry because no sizeOf is overridden; only
        // pages with at least one og: meta tag are stored.
        LinkPreviewTask.previewCache = new LruCache<>(500);
    }

    /** 最初にプレビュー取得失敗したか */
    private static LruCache<String, Boolean> checkedCache;

    static {
        // Maps a URL to true once both fetch attempts failed; false is never stored, so an absent
        // entry means the URL has not failed yet.
        LinkPreviewTask.checkedCache = new LruCache<>(500);
    }

    private WeakReference<Context> contextRef;
    private WeakReference<ImageView> imageViewRef;
    private WeakReference<TextView> titleViewRef;
    private WeakReference<TextView> descriptionViewRef;
    private WeakReference<LinearLayout> layoutRef;

    /** URL */
    private String url = "";
    /** 排他制御用ロック */
    private static final Object LOCK = new Object();

    /**
     * Constructor
     */
    public LinkPreviewTask(Context context, ImageView imageView,
                           TextView title, TextView description,
                           LinearLayout layout) {

        this.contextRef = new WeakReference<>(context);
        this.imageViewRef = new WeakReference<>(imageView);
        this.titleViewRef = new WeakReference<>(title);
        this.descriptionViewRef = new WeakReference<>(description);
        this.layoutRef = new WeakReference<>(layout);

    }

    /**
     * プレビュー情報を有するか判定する
     */
    private boolean hasPreviewData(Preview preview) {
        // Null comes back when the URL failed before, when the fetch failed or when the page had
        // no og: tags; a preview with only imageUrl "a.png" and null title and description still
        // counts as having data.
        if (preview == null) {
            return false;
        }
        // プレビュー画像、説明、タイトルいずれかが含まれていれば true
        return (preview.getImageUrl() != null && !preview.getImageUrl().isEmpty()) ||
                (preview.getDescription() != null && !preview.getDescription().isEmpty()) ||
                (preview.getTitle() != null && !preview.getTitle().isEmpty());
    }

    @Override
    protected Preview doInBackground(String... params) {
        // Serializing on the static lock lets a second task for the same URL see the preview or
        // failure mark that the first task cached.
        synchronized (LOCK) {
            // The URL is kept in the field because the click listener built in onPostExecute opens
            // it later.
            this.url = params[0];
            // When a preview is already cached, it is returned as is and no network call is made.
            Preview preview = previewCache.get(this.url);
            // 一度プレビュー取得試行していて失敗した場合はリクエストしない
            if(!(checkedCache.get(url) != null && checkedCache.get(url))) {
                if (preview == null) {
                    Document document = null;
                    HttpURLConnection postConn = null;
                    try {
                        URL u = new URL(url);
                        postConn = (HttpURLConnection) u.openConnection();
                        // Limits the connect and each read to 3000 ms.
                        postConn.setConnectTimeout(3000);
                        postConn.setReadTimeout(3000);
                        StringBuilder html = new StringBuilder();
                        // The body is read with the platform default charset and joined without
                        // line breaks before Jsoup parses it.
                        BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(postConn.getInputStream())));
                        String line;
                        while ((line = br.readLine()) != null) {
                            html.append(line);
                        }
                        br.close();
                        document = Jsoup.parse(html.toString());
                    } catch (Exception e) {
                        // Any failure of the first fetch falls back to Jsoup.connect with a
                        // 3000 ms timeout; only when that also fails is the URL marked as checked.
                        AppLog.warnThrowable(e.getMessage() + ":POST Error:" + url, e);
                        try {
                            document = Jsoup.connect(url).timeout(3000).get();
                        } catch (Exception getException) {
                            AppLog.warnThrowable(getException.getMessage() + ":GET Error:" + url, getException);
                            checkedCache.put(url, true);
                        }
                    } finally {
                        if (postConn != null) {
                            postConn.disconnect();
                        }
                    }
                    // A page that loaded but has no og: meta tags leaves preview null and is
                    // neither cached nor marked as failed, so the next call fetches it again.
                    if (document != null) {
                        // The prefix selector also matches tags such as og:url or og:image:width,
                        // which the switch ignores; if a key repeats, the last tag wins.
                        Elements elms = document.select("meta[property^=og:]");
                        if (elms.size() > 0) {
                            preview = new Preview();
                            for (int i = 0; i < elms.size(); i++) {
                                Element elm = elms.get(i);
                                switch (elm.attr("property")) {
                                    case "og:image":
                                        preview.setImageUrl(elm.attr("content"));
                                        break;
                                    case "og:description":
                                        preview.setDescription(elm.attr("content"));
                                        break;
                                    case "og:title":
                                        preview.setTitle(elm.attr("content"));
                                        break;
                                }
                            }
                            previewCache.put(url, preview);
                        }
                    }
                }
            }
            return preview;
        }
    }

    @Override
    protected void onPostExecute(Preview result) {
        // Every later step needs the layout, so a collected layout ends the method before any view
        // is touched.
        if (layoutRef.get() == null) {
            return;
        }
        if (hasPreviewData(result)) {
            layoutRef.get().setVisibility(View.VISIBLE);
            if (!"".equals(result.getTitle()) && titleViewRef.get() != null) {
                titleViewRef.get().setText(result.getTitle());
            }
            if (!"".equals(result.getDescription()) && descriptionViewRef.get() != null) {
                descriptionViewRef.get().setText(result.getDescription());
            }
            // The image loads through ImageLoadTask on the thread pool instead of the serial
            // default executor; a full pool throws RejectedExecutionException, which is logged and
            // leaves the image unset.
            if(!"".equals(result.getImageUrl()) && imageViewRef.get() != null && contextRef.get() != null) {
                AsyncTask<String, Void, Bitmap> task = new ImageLoadTask(imageViewRef.get(), result.getImageUrl(), contextRef.get());
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    AppLog.warnThrowable(e.getMessage(), e);
                }
            }
            // The listener reads the url field and the weak context at tap time, so a tap after
            // the context is gone does nothing.
            layoutRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (contextRef.get() != null) {
                        contextRef.get().startActivity(intent);
                    }
                }
            });
        } else {
            // A null or empty preview hides the layout entirely.
            layoutRef.get().setVisibility(View.GONE);
        }
    }

    /**
     * プレビュー画像情報
     */
    public class Preview {
        private String imageUrl;

        private String description;

        private String title;

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }
}
