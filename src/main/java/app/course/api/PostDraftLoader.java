/*
 * Fetches draft posts from the server's personal message list and pairs them with unsent drafts
 * stored on the device. requestDraftPosts builds the request URL, then runs a JsonLoadTask whose
 * listener reads local unsent messages in onWorkStart, filters them and keeps them in a field.
 * onResult parses the server JSON, filters it by fid, treeid and replyTo, and reports both lists
 * to the PostListCallback. Errors, timeouts and a false result flag also pass the local list
 * along.
 */
package app.course.api;

import android.content.Context;
import android.net.Uri;

import app.parser.PostMsgParser;

import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 草稿箱帖子异步加载器
 */
public class PostDraftLoader {

    /**
     * 构建草稿箱请求URL
     *
     */
    private String buildDraftUrl(String account, String token, Integer fidVal, Integer cidVal) {
        // The base URL goes in slot 0 and the URI-encoded account and token in slots 1 and 2; the
        // draft type and JSON format are fixed.
        MessageFormat mf = new MessageFormat("{0}?u={1}&a={2}&type=draft&format=json");
        String url = mf.format(new Object[]{CampusUtils.personalMessageListUrl, Uri.encode(account), Uri.encode(token)});
        // fid and cid are appended only when non-null and non-zero; for example fid 12 with cid
        // null adds just "&fid=12", and a negative value is still appended.
        if (fidVal != null && fidVal != 0) {
            url += "&fid=" + String.valueOf(fidVal);
        }
        if (cidVal != null && cidVal != 0) {
            url += "&cid=" + String.valueOf(cidVal);
        }
        return url;
    }

    /**
     * 异步加载草稿箱帖子
     */
    public void loadDraftPosts(String account,
                               String token,
                               Integer fid,
                               Context context,
                               PostListCallback callback) {
        // Passes null for treeid, replyTo and cid, so only fid narrows the URL and the filters.
        requestDraftPosts(account, token, fid,null ,null ,null,context, callback);
    }

    /**
     * 异步请求草稿箱帖子（支持主题帖和跟帖）
     *
     */
    public void requestDraftPosts(String account,
                                  String token,
                                  Integer fid,Integer treeid,Integer replyTo,Integer cid,Context context,
                                  PostListCallback callback) {
        JsonLoadTask.JsonLoadListener listener =
                new JsonLoadTask.JsonLoadListener() {
                    // Local unsent drafts, null until onWorkStart assigns them; every callback
                    // path passes this field as the local list.
                    private ArrayList<PostMsgItem> posts;

                    @Override
                    public void onRequestStart() {}
                    @Override
                    public void onProgress(int percent) {}
                    @Override
                    public void onError(Exception e, Integer httpsStatus) {
                        AppLog.errorThrowable("httpsStatus=" + httpsStatus+ ", " + e.getMessage(), e);
                        // The HTTP status and the exception are forwarded together with whatever
                        // local list has been collected so far.
                        callback.onPostsHttpError(posts, httpsStatus, e);
                    }

                    @Override
                    public void onWorkStart() {
                        // 从数据库获取草稿箱帖子
                        ArrayList<PostMsgItem> list= (ArrayList<PostMsgItem>) MessageDbUtil.getUnsentMessages(context);
                        posts=filterPosts(list);
                    }

                    // With fid null or 0 or below the local list is returned as is; otherwise a
                    // post must match fid as a string, e.g. fid 7 matches "7" but not "07", and a
                    // positive treeid must match as well.
                    private ArrayList<PostMsgItem> filterPosts(ArrayList<PostMsgItem>list){
                        //filter by fid
                        if(fid==null||fid<=0) return list;
                        ArrayList<PostMsgItem> filteredPosts = new ArrayList<>();
                        for (PostMsgItem post : list) {
                            if(post.getFid().equals(String.valueOf(fid))){
                                if(treeid!=null&&treeid>0){
                                    if (post.getTreeid().equals(String.valueOf(treeid))) {
                                        filteredPosts.add(post);
                                    }
                                }else{
                                    filteredPosts.add(post);
                                }
                            }
                        }
                        return  filteredPosts;
                    }
                    @Override
                    public void onResult(Map<String, Object> map) {
                        try {
                            // The map's "result" entry decides success; false reports failure with
                            // a JSONException reading result=false, still passing the local list.
                            if ((boolean) map.get("result")) {
                                JSONObject jsonObj = (JSONObject)map.get("json");
                                // This local list shadows the field; this.posts below refers to
                                // the drafts read from the database.
                                ArrayList<PostMsgItem> posts = PostMsgParser.parseEntries(jsonObj);
                                if(fid==null||fid<=0){
                                    callback.onPostsLoaded(posts, this.posts);
                                }else{//filter by fid
                                    ArrayList<PostMsgItem> filteredPosts = new ArrayList<>();
                                    for (PostMsgItem post : posts) {
                                        if(post.getFid().equals(String.valueOf(fid))){
                                            // On the server list a positive treeid is not compared
                                            // itself; it only switches matching to replyTo, and if
                                            // replyTo is null or 0 or below no post is kept.
                                            if(treeid!=null&&treeid>0){
                                                if(replyTo!=null&&replyTo>0){
                                                    if(post.getReplyTo().equals(String.valueOf(replyTo))){
                                                        filteredPosts.add(post);
                                                    }
                                                }
                                            }else{
                                                filteredPosts.add(post);
                                            }
                                        }
                                    }
                                    callback.onPostsLoaded(filteredPosts,this.posts);
                                }
                                return;
                            }
                            callback.onPostsFailed(this.posts, new JSONException("result=false"));
                        } catch (JSONException e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                            callback.onPostsFailed(this.posts, e);
                        }
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout is reported as an IOException through onPostsFailed, not
                        // through onPostsHttpError.
                        callback.onPostsFailed(this.posts, new java.io.IOException("Draft list request timed out"));
                    }
                };

        // 🔧 执行异步任务
        String url = buildDraftUrl(account, token, fid,cid);
        JsonLoadTask task = new JsonLoadTask(listener);
        task.execute(url);
    }

}
