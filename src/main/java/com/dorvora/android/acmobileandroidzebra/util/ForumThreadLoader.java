/*
 * Parses forum thread JSON into messages and forum data and reports them to a ThreadListener. The
 * raw JSON is cached by ID in a static LruCache that all instances share. handleThreads parses and
 * caches, and getThreads re-parses cached JSON without a new request. removeThreads and clearCache
 * drop one entry or all of them.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.util.LruCache;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;

import java.util.ArrayList;
import java.util.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumThreadLoader {
    private Context context;

    /**
     * The cache counts entries, not bytes, so at most 1000 JSON objects are kept; beyond that the
     * least recently used entry is evicted.
     */
    private static LruCache<String, JSONObject> jsonCache = new LruCache<String, JSONObject>(1000);

    private ThreadListener listener = null;

    public interface ThreadListener extends EventListener {
        void onMessagesParsed(ArrayList<MessageItem> messageItems);
        void onForumParsed(ForumItem forumItem);
        void onError();
    }

    public ForumThreadLoader (Context context) {
        this.context = context;
    }

    public static void clearCache() {
        if (jsonCache!=null) {
            jsonCache.evictAll();
        }
    }

    /**
     * Messages are delivered before forum data. If forum parsing fails, onMessagesParsed has
     * already fired before onError. On any JSON error a message is shown and nothing is cached, so
     * only fully parsed JSON enters the cache.
     */
    public void handleThreads(JSONObject json, int id) {

        try {
            ArrayList<MessageItem> messages = JsonParser.parseMessages(json);
            listener.onMessagesParsed(messages);

            ForumItem forumItem = JsonParser.parseForum(json);
            listener.onForumParsed(forumItem);

        } catch (JSONException e) {
            listener.onError();
            AppLog.errorThrowable(e.getLocalizedMessage(), e);
            CampusUtils.showMessage(context, R.string.forum_threads_get_failed);
            return;
        }

        // JSONオブジェクトのキャッシュ
        jsonCache.put(String.valueOf(id), json);
    }

    // キャッシュからスレッドを取り出す
    public ArrayList<MessageItem> getThreads(int id) {
        ArrayList<MessageItem> messages = new ArrayList<MessageItem>();

        // Returns null on a cache miss but an empty list when cached JSON fails to parse, so
        // callers can tell the two apart.
        JSONObject json = jsonCache.get(String.valueOf(id));
        if (json!=null) {
            try {
                messages = JsonParser.parseMessages(json);
            } catch (JSONException e) {
                CampusUtils.showMessage(context, R.string.forum_threads_get_failed);

                AppLog.error(e.getLocalizedMessage());
            }
            return messages;
        }
        return null;
    }

    // キャッシュからスレッドを削除する
    public void removeThreads(int id) {
        if (!ValueUtils.hasText(id)) return;
        jsonCache.remove(String.valueOf(id));
    }

    public void setListener(ThreadListener listener) {
        this.listener = listener;
    }
}
