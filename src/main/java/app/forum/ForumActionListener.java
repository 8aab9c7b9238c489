/*
 * Receives the join, leave, delete and edit actions a forum row raises for one item.
 */
package app.forum;

import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;

public interface ForumActionListener {
    void onJoin(ForumItem2 item);
    void onLeave(ForumItem2 item);
    void onDelete(ForumItem2 item);
    void onEdit(ForumItem2 item);
}
