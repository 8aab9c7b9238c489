/*
 * Finds a preview image URL for a web page. It downloads the page with jsoup using a 10 s timeout,
 * tries og:image, then twitter:image, then link image_src, and resolves the first non-blank value
 * against the page URL. Hits are cached per page URL in an LRU cache of 128 entries. Misses and
 * any exception return null and are not cached, so they are fetched again next time; the request
 * blocks the calling thread.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.util.LruCache;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LinkPreviewFetcher {
    private static final LruCache<String, String> imageCache = new LruCache<>(128);

    public static String fetchPreviewImage(String url) {
        String cachedImage = imageCache.get(url);
        if (cachedImage != null)
            return cachedImage;

        try {
            Document document = Jsoup.connect(url).timeout(10000).userAgent("Mozilla/5.0").get();

            String[] locations = {
                    "meta[property=og:image]",
                    "meta[name=twitter:image]",
                    "link[rel=image_src]"
            };

            for (String location : locations) {
                Element image = document.selectFirst(location);
                if (image != null) {
                    String combinedUrl = resolveUrl(
                            url,
                            image.attr("meta".equals(image.tagName()) ? "content" : "href"));

                    if (isBlank(combinedUrl))
                        continue;

                    imageCache.put(url, combinedUrl);
                    return combinedUrl;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null
                || text.trim().isEmpty();
    }

    /**
     * Resolves against the page URL, e.g. img/x.png on a page at /blog/post becomes that host's
     * /blog/img/x.png. A blank value gives null, so the loop tries the next selector; a malformed
     * page URL returns the value unchanged.
     */
    private static String resolveUrl(String url, String relativeUrl) {
        if (isBlank(relativeUrl))
            return null;

        try {
            return new URL(new URL(url), relativeUrl)
                    .toString();
        } catch (MalformedURLException e) {
            return relativeUrl;
        }
    }
}
