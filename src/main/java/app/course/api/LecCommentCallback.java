/*
 * Delivers loaded lecture comments together with an exception in one call, not separate success
 * and error methods.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;

import java.util.ArrayList;

public interface LecCommentCallback {
    void onCommentsLoaded(ArrayList<LecCommentItem> comments, Exception error);
}
