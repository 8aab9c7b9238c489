/*
 * Drives the course forum screens as a signed-in student would use them, through Robolectric. Each
 * test opens a course and then a forum, a thread or the talk-room list using the inherited
 * helpers, and taps real views. It then checks two things: the rows as they are drawn, and the
 * records that `seeded(...)` returns for the server's data. Anything that needs a server round
 * trip is checked inside `waitFor`. A JSON node taken before an action is read again after it, so
 * these tests rely on that node showing the server's later writes.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.ListForumActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.DiscussionListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forums, threads, read flags, favourites, reactions, ratings, people, talk rooms, search. */
public class DiscussionsTest extends ForumScreens {
    @Test
    public void forumListsItsThreadsWithUnreadCountsAndFilters() throws Exception {
        // `openForum` gets the course home from `openCourse` and hands back the forum's thread
        // list fragment. Its view is needed later to reach the filter buttons.
        DiscussionListFragment list = openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        // The list is looked up again later through `threads()` rather than through this
        // reference, because filtering can rebuild the rows.
        RecyclerView threads = threads();
        // newest thread first; STUDENT1 has not read the question that opens thread 9001
        assertEquals(List.of("Slides of week 2", "How do loops end?"), texts(threads, R.id.discussionMessage));
        // A thread with nothing unread hides its counter instead of showing "0".
        assertEquals(View.GONE, row(threads, "Slides of week 2").findViewById(R.id.tvUnreadCount).getVisibility());
        // Only the opening question of this thread is unread, so the counter reads 1.
        assertEquals("1", ((TextView) row(threads, "How do loops end?").findViewById(R.id.tvUnreadCount)).getText().toString());
        // the unread filter puts threads with unread messages first
        list.getView().findViewById(R.id.unread_discussion).performClick();
        // Reordering happens after the click returns, so the first row is checked inside
        // `waitFor`.
        waitFor(() -> texts(threads(), R.id.discussionMessage).get(0).equals("How do loops end?"));
        // Switching back to all threads restores newest-first order. That order is asserted at
        // once, without waiting.
        list.getView().findViewById(R.id.all_discussion).performClick();
        assertEquals("Slides of week 2", texts(threads(), R.id.discussionMessage).get(0));
    }

    @Test
    public void favouriteSwitchChangesTheForumAtTheServer() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        // The forum's `favorites` array is kept here so the same node can be read after each
        // server write.
        JSONArray favourites = seeded("forums", "fid", 3101).optJSONArray("favorites");
        // The favourite switch lives in the forum's menu. This forum starts as a favourite for
        // this account.
        SwitchCompat favourite = listMenu().findViewById(R.id.switchFavorite);
        assertTrue(favourite.isChecked());
        favourite.setChecked(false);
        // Turning the switch off does not act on its own. It shows a confirmation, and only the
        // positive button sends the change.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast appears only once the server has answered, so it marks the moment the
        // `favorites` array can be checked.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.deletedFavorite), ShadowToast.getTextOfLatestToast());
        assertFalse(has(favourites, "STUDENT1"));
        // the menu opened again shows the new state, and switching back registers it
        favourite = listMenu().findViewById(R.id.switchFavorite);
        assertFalse(favourite.isChecked());
        favourite.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The earlier "deleted" toast is still the latest one, so waiting for any toast would pass
        // at once. The wait therefore names the expected text.
        waitFor(() -> context.getString(R.string.savedFavorite).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(has(favourites, "STUDENT1"));
    }

    @Test
    public void markingTheForumReadOrUnreadChangesTheUnreadCounts() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        // Marking all as read should hide the counter of the one thread that had unread messages.
        listMenu().findViewById(R.id.tvMarkAllAsRead).performClick();
        waitFor(() -> row(threads(), "How do loops end?").findViewById(R.id.tvUnreadCount).getVisibility() == View.GONE);
        // Message 9001 is the question that opened the thread. Its `readBy` list at the server now
        // holds this account.
        assertTrue(has(seeded("messages", "mid", 9001).optJSONArray("readBy"), "STUDENT1"));
        listMenu().findViewById(R.id.tvMarkAllAsUnread).performClick();
        // After marking all unread, both the question and the reply of this thread count, which
        // makes 2.
        waitFor(() -> "2".equals(((TextView) row(threads(), "How do loops end?").findViewById(R.id.tvUnreadCount)).getText().toString()));
        // The other thread, which had no counter before, now shows one too.
        assertEquals(View.VISIBLE, row(threads(), "Slides of week 2").findViewById(R.id.tvUnreadCount).getVisibility());
        assertFalse(has(seeded("messages", "mid", 9003).optJSONArray("readBy"), "STUDENT1"));
    }

    @Test
    public void threadShowsItsMessagesMarksThemReadAndFollowsLinks() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        // `openThread` taps the thread row and returns the started message screen.
        DiscussionActivity thread = openThread("How do loops end?");
        RecyclerView messages = messages(thread);
        // The question comes first and the reply second, and the thread's title is shown above
        // them.
        assertEquals(List.of("How do loops end?", "Re: How do loops end?"), texts(messages, R.id.tvMessage));
        assertEquals("How do loops end?", ((TextView) thread.findViewById(R.id.tvTitle)).getText().toString());
        // the teacher's answer shows its one thumbs-up
        waitFor(() -> "1".equals(((TextView) row(messages, "Re: How do loops end?").findViewById(R.id.tvCount)).getText().toString()));
        // shown on screen, the question is marked read at the server; its check marks it unread again
        waitFor(() -> has(seeded("messages", "mid", 9001).optJSONArray("readBy"), "STUDENT1"));
        // The check button on the question toggles its read flag back to unread. The row is found
        // by text shown in the question's body.
        row(messages, "When does a").findViewById(R.id.checkButton).performClick();
        waitFor(() -> !has(seeded("messages", "mid", 9001).optJSONArray("readBy"), "STUDENT1"));
        // the link in the answer opens the linked thread, its course looked up from the forum
        ((ViewGroup) row(messages, "Re: How do loops end?").findViewById(R.id.llLinks)).getChildAt(0).performClick();
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] linked = new Intent[1];
        waitFor(() -> (linked[0] = nextStarted(thread)) != null);
        // Robolectric does not launch started activities, so the linked thread is built from the
        // captured intent.
        DiscussionActivity other = Robolectric.buildActivity(DiscussionActivity.class, linked[0]).setup().get();
        waitFor(() -> row(messages(other), "Where are the slides") != null);
        // the author's picture opens the author's profile with the posts in the course
        row(messages, "Re: How do loops end?").findViewById(R.id.civAuthor).performClick();
        // The profile opens as a dialog fragment tagged "dialog". Its posts list fills in only
        // after a server call.
        waitFor(() -> thread.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View profile = ((androidx.fragment.app.DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        waitFor(() -> hasText(profile.findViewById(R.id.list), "Questions and answers"));
        assertEquals("Prof. Mori", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void thumbsUpIsGivenTakenBackAndListsWhoReacted() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("How do loops end?");
        // `thumbsup` maps each reacting account's id to its entry. Giving a reaction adds a key
        // and taking it back removes it.
        JSONObject given = seeded("messages", "mid", 9002).optJSONObject("thumbsup");
        // The count comes from the server after the screen opens, so the starting value of 1 is
        // awaited first.
        waitFor(() -> "1".equals(count(thread)));
        row(messages(thread), "Re: How do loops end?").findViewById(R.id.ivThumbsup).performClick();
        waitFor(() -> given.has("STUDENT1"));
        // Once the server holds the reaction, the row's count has moved from 1 to 2.
        assertEquals("2", count(thread));
        // the count lists who reacted
        row(messages(thread), "Re: How do loops end?").findViewById(R.id.tvCount).performClick();
        // The list of reacting people is a child fragment of the thread's detail fragment, not of
        // the activity.
        waitFor(() -> detail(thread).getChildFragmentManager().findFragmentByTag("ListThumbsupDialogFragment") != null);
        android.app.Dialog people = ((androidx.fragment.app.DialogFragment) detail(thread).getChildFragmentManager()
                .findFragmentByTag("ListThumbsupDialogFragment")).getDialog();
        // Two rows: the one who reacted first and this account.
        assertEquals(2, rows(people.findViewById(R.id.rvListThumbsup)).size());
        assertTrue(hasText(people.findViewById(R.id.rvListThumbsup), "Aiko Tanaka"));
        // The dialog is closed so the next tap reaches the message row underneath.
        people.dismiss();
        // a second tap takes it back
        row(messages(thread), "Re: How do loops end?").findViewById(R.id.ivThumbsup).performClick();
        waitFor(() -> !given.has("STUDENT1"));
        assertEquals("1", count(thread));
    }

    /**
     * Reads the reply's reaction count as text, from a freshly looked-up row on each call.
     */
    String count(DiscussionActivity thread) {
        return ((TextView) row(messages(thread), "Re: How do loops end?").findViewById(R.id.tvCount)).getText().toString();
    }

    @Test
    public void ratingAMessageFilesItInTheArchive() throws Exception {
        // This course's "Study group" forum holds message 9201, which this account has already
        // rated 4 stars.
        HomeFragment home = openCourse("STUDENT1", "pass1234", "Data Structures");
        openForum(home, "Study group");
        DiscussionActivity thread = openThread("Exercise 3");
        // STUDENT1 gave the question 4 stars; the picker changes it to 5
        row(messages(thread), "Exercise 3").findViewById(R.id.ivRate).performClick();
        // The star picker is a popup window; Robolectric's application shadow hands back the
        // latest one.
        View stars = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        stars.findViewById(R.id.ivRateFive).performClick();
        // `rates` maps account ids to star counts, so the write is seen as this account's entry
        // becoming 5.
        waitFor(() -> seeded("messages", "mid", 9201).optJSONObject("rates").optInt("STUDENT1") == 5);
        // The thread screen is finished and the hub's back stack popped, which returns to the
        // course home that the archive button sits on.
        thread.finish();
        // the course home's archive lists the ratings by stars and the tags
        hub.getSupportFragmentManager().popBackStackImmediate();
        home.getView().findViewById(R.id.flMarkButton).performClick();
        // Both archive lists fill in asynchronously, so the wait covers the ratings list and a
        // non-empty tags list.
        waitFor(() -> archive("ArchiveFragment", R.id.listMarkRate) != null && !rows(archive("ArchiveFragment", R.id.list)).isEmpty());
        // Only 5-star ratings exist now, so the ratings list has one row, labelled "5".
        assertEquals(List.of("5"), texts(archive("ArchiveFragment", R.id.listMarkRate), R.id.tvNumberStar));
        // The tags list shows a single row with the important tag.
        assertEquals(List.of(context.getString(R.string.important)), texts(archive("ArchiveFragment", R.id.list), R.id.tvNumberStar));
        // Opening the 5-star row replaces the archive with a fragment listing the messages rated
        // that way.
        rows(archive("ArchiveFragment", R.id.listMarkRate)).get(0).performClick();
        waitFor(() -> archive("MarkRateMessageFragment", R.id.rvMarkRateMessage) != null
                && row(archive("MarkRateMessageFragment", R.id.rvMarkRateMessage), "Exercise 3") != null);
        row(archive("MarkRateMessageFragment", R.id.rvMarkRateMessage), "Exercise 3").performClick();
        // Tapping the message starts the thread screen with the message id as `treeid` and the
        // forum id as `fid`.
        Intent open = nextStarted(hub);
        assertEquals(9201, open.getIntExtra("treeid", 0));
        assertEquals(3201, open.getIntExtra("fid", 0));
    }

    /**
     * Returns null until the tagged fragment exists and has a view, so callers can use it inside
     * `waitFor` conditions.
     */
    RecyclerView archive(String tag, int list) {
        Fragment fragment = hub.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null ? fragment.getView().findViewById(list) : null;
    }

    @Test
    public void participantsAreListedByRoleAndOpenAProfile() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        // The participants entry in the forum menu starts a separate activity, which is built from
        // the hub's started intent.
        listMenu().findViewById(R.id.llParticipions).performClick();
        com.dorvora.android.acmobileandroidzebra.activity.GroupParticipantActivity people = Robolectric.buildActivity(
                com.dorvora.android.acmobileandroidzebra.activity.GroupParticipantActivity.class, nextStarted(hub)).setup().get();
        RecyclerView list = people.findViewById(R.id.rvGroupParticipant);
        // Student rows load from the server; the first one is awaited before the others are
        // checked.
        waitFor(() -> row(list, "Aiko Tanaka") != null);
        assertTrue(hasText(list, "Ben Sato"));
        // a student is not shown the staff section; the others open on a tap
        assertFalse(hasText(list, context.getString(R.string.staff)));
        row(list, context.getString(R.string.readonly_students)).performClick();
        waitFor(() -> row(list, "Lisa Park") != null);
        row(list, context.getString(R.string.professor_TA)).performClick();
        waitFor(() -> row(list, "Prof. Mori") != null);
        // Tapping a person opens the same profile dialog as in a thread, tagged "dialog".
        row(list, "Prof. Mori").performClick();
        waitFor(() -> people.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View profile = ((androidx.fragment.app.DialogFragment) people.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        waitFor(() -> hasText(profile.findViewById(R.id.list), "Questions and answers"));
    }

    @Test
    public void searchListsTheHitsOfTheCourseAndOpensOne() throws Exception {
        HomeFragment home = openCourse("STUDENT1", "pass1234", "Introduction to Programming");
        TextView search = home.getView().findViewById(R.id.edSearchDiscussion);
        search.setText("week 2");
        // The search runs on the IME search action, not as the text changes.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        RecyclerView hits = home.getView().findViewById(R.id.rvSearchDiscussion);
        // Exactly one hit is expected for "week 2", so the wait ends only when the list has one
        // row.
        waitFor(() -> rows(hits).size() == 1);
        assertTrue(hasText(hits, "Slides of week 2"));
        rows(hits).get(0).performClick();
        Intent open = nextStarted(hub);
        // The hit carries the thread's id as `treeid`, and that intent alone is enough to open the
        // thread.
        assertEquals(9003, open.getIntExtra("treeid", 0));
        DiscussionActivity thread = Robolectric.buildActivity(DiscussionActivity.class, open).setup().get();
        waitFor(() -> row(messages(thread), "Where are the slides") != null);
    }

    /** The course home's talk-room button, which replaces its archive button once the course settings allow talk rooms. */
    ListForumActivity openTalkRooms(HomeFragment home, String room) {
        // The button is read before the wait. It is the same view both before and after the course
        // settings switch it to talk rooms.
        View button = home.getView().findViewById(R.id.flForumButton);
        // The archive button disappears once talk rooms are allowed, which shows the settings have
        // loaded.
        waitFor(() -> home.getView().findViewById(R.id.flMarkButton).getVisibility() == View.GONE);
        button.performClick();
        // The talk-room list is returned only after the named room's row is bound.
        ListForumActivity rooms = Robolectric.buildActivity(ListForumActivity.class, nextStarted(hub)).setup().get();
        waitFor(() -> row(rooms.findViewById(R.id.rvListForum), room) != null);
        return rooms;
    }

    /**
     * Gives null when the room's row is not bound. Callers that dereference the result expect the
     * row to be present already.
     */
    static View inRow(ListForumActivity rooms, String room, int id) {
        View row = row(rooms.findViewById(R.id.rvListForum), room);
        return row != null ? row.findViewById(id) : null;
    }

    /** A dialog fragment of the screen, once its view is made. */
    static View dialog(ListForumActivity rooms, String tag) {
        // A dialog fragment is added before its view is created, so the wait covers both steps.
        waitFor(() -> rooms.getSupportFragmentManager().findFragmentByTag(tag) != null
                && rooms.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return rooms.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Opens a room's overflow popup and returns its content view, where the edit and delete
     * entries sit.
     */
    View roomMenu(ListForumActivity rooms, String room) {
        inRow(rooms, room, R.id.llMore).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void talkRoomsAreJoinedLeftMadeRenamedAndDeleted() throws Exception {
        ListForumActivity rooms = openTalkRooms(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Coffee corner");
        // This course lets students create rooms, so the add button shows.
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.mcvAddForum).getVisibility());
        // Room 7101's `members` array is watched across the join and the leave.
        JSONArray members = seeded("talkRooms", "itemId", 7101).optJSONArray("members");
        inRow(rooms, "Coffee corner", R.id.llJoin).performClick();
        // Joining updates the server and swaps the row's join action for leave. Both are awaited
        // together.
        waitFor(() -> has(members, "STUDENT1") && inRow(rooms, "Coffee corner", R.id.llLeave).getVisibility() == View.VISIBLE);
        inRow(rooms, "Coffee corner", R.id.llLeave).performClick();
        waitFor(() -> !has(members, "STUDENT1") && inRow(rooms, "Coffee corner", R.id.llJoin).getVisibility() == View.VISIBLE);
        // a room of one's own, renamed and deleted from its menu
        rooms.findViewById(R.id.mcvAddForum).performClick();
        // The create dialog uses `btCreateForum` for its submit button, and the rename dialog
        // reuses that same id.
        View create = dialog(rooms, "createForumDialog");
        ((EditText) create.findViewById(R.id.edForumName)).setText("Study buddies");
        create.findViewById(R.id.btCreateForum).performClick();
        // The creator's own room shows the overflow button, which other rooms do not have.
        waitFor(() -> inRow(rooms, "Study buddies", R.id.llMore) != null && inRow(rooms, "Study buddies", R.id.llMore).getVisibility() == View.VISIBLE);
        // 7203 is the id the server gives the new room. It records this account as owner.
        JSONObject made = seeded("talkRooms", "itemId", 7203);
        assertEquals("STUDENT1", made.optString("owner"));
        roomMenu(rooms, "Study buddies").findViewById(R.id.llEdit).performClick();
        View edit = dialog(rooms, "updateForumDialog");
        ((EditText) edit.findViewById(R.id.edForumName)).setText("Exam prep");
        edit.findViewById(R.id.btCreateForum).performClick();
        waitFor(() -> inRow(rooms, "Exam prep", R.id.llMore) != null);
        roomMenu(rooms, "Exam prep").findViewById(R.id.llDelete).performClick();
        dialog(rooms, "deleteForumDialog").findViewById(R.id.llDelete).performClick();
        // Deleting sets a `deleted` flag on the server record instead of dropping it, and the row
        // disappears from the list.
        waitFor(() -> made.optBoolean("deleted") && row(rooms.findViewById(R.id.rvListForum), "Exam prep") == null);
        // a refresh that can't reach the server keeps the rooms listed
        server.stop();
        rooms.onRefresh();
        // Work posted to the main looper by the refresh is run here, so the loading view can
        // settle.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> rooms.findViewById(R.id.llLoading).getVisibility() == View.GONE);
        assertTrue(row(rooms.findViewById(R.id.rvListForum), "Coffee corner") != null);
    }

    @Test
    public void talkRoomActionsFollowTheCourseSettings() throws Exception {
        // course 201 lets its members join rooms, but neither make them nor leave them
        ListForumActivity rooms = openTalkRooms(openCourse("STUDENT1", "pass1234", 2, "Graduate School of Design", "Research Methods"), "Thesis circle");
        // Creating rooms is not allowed in this course, so the add button is hidden.
        assertEquals(View.GONE, rooms.findViewById(R.id.mcvAddForum).getVisibility());
        // In a room already joined, only a joined marker shows, because leaving is not allowed.
        assertEquals(View.VISIBLE, inRow(rooms, "Thesis circle", R.id.llJoined).getVisibility());
        assertEquals(View.GONE, inRow(rooms, "Thesis circle", R.id.llLeave).getVisibility());
        inRow(rooms, "Field work", R.id.llJoin).performClick();
        // Joining another room gives the same state: joined marker shown, leave hidden.
        waitFor(() -> has(seeded("talkRooms", "itemId", 7202).optJSONArray("members"), "STUDENT1")
                && inRow(rooms, "Field work", R.id.llJoined).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, inRow(rooms, "Field work", R.id.llLeave).getVisibility());
    }
}
