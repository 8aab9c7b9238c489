/*
 * Result callback for post lists; PostDraftLoader passes the filtered server drafts first and the
 * local unsent drafts second.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;

import java.util.ArrayList;

public interface PostListCallback {
    void onPostsLoaded(ArrayList<PostMsgItem> posts, ArrayList<PostMsgItem> allPosts);
    void onPostsFailed(ArrayList<PostMsgItem> posts, Exception e);
    void onPostsHttpError(ArrayList<PostMsgItem> posts, Integer statusCode, Exception e);
}
