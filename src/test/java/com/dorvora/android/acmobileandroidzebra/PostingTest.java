/*
 * Drives the forum's posting screens end to end against the local test server and checks what
 * lands in its seeded data. Each test opens a course forum, fills a composer (the new-thread
 * activity or the discussion screen's inline reply fragment), taps send or save, and then runs by
 * hand the background service the screen queued, through runNextService. The server's "messages"
 * and "drafts" arrays and the device's unsent-message store are the state the assertions read,
 * through posted, draft and unsent. A service must be run before any wait on its outcome, because
 * nothing else starts it.
 */
package com.dorvora.android.acmobileandroidzebra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MessageReplyActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.ReservationDialogFragment;
import com.dorvora.android.acmobileandroidzebra.activity.PostMessageActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DraftListActivity;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;
import com.dorvora.android.acmobileandroidzebra.util.RichEditor;
import com.dorvora.android.acmobileandroidzebra.service.MessageAllPostService;
import com.dorvora.android.acmobileandroidzebra.service.MessagePostService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New threads, replies, edits, deletes, drafts and sending in the background. */
public class PostingTest extends ForumScreens {

    /** The composer of a new thread, opened from the thread list's add menu. */
    PostMessageActivity newThread() {
        // Two taps: the add button opens the list's add menu, and its post entry asks the hub to
        // start the composer, whose intent nextStarted then takes.
        list().getView().findViewById(R.id.addButton).performClick();
        list().getView().findViewById(R.id.postButton).performClick();
        PostMessageActivity composer = Robolectric.buildActivity(PostMessageActivity.class, nextStarted(hub)).setup().get();
        // The composer shows its progress view while it loads the forum's settings; waiting until
        // that view exists and is no longer visible keeps later taps from racing the load.
        waitFor(() -> composer.findViewById(R.id.loadingProgressAPI) != null
                && composer.findViewById(R.id.loadingProgressAPI).getVisibility() != View.VISIBLE);
        return composer;
    }

    /**
     * Runs the sending service the screen started, as the system would. Robolectric calls a
     * ResultReceiver on the sender's thread; the system posts the result to the receiver's
     * handler, the main thread, which this hands over.
     */
    void runNextService() {
        // A one-slot array lets the lambda below store the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextSendingService()) != null);
        // The screen's own receiver is kept so that results can still reach it after the extra is
        // swapped.
        ResultReceiver screen = started[0].getParcelableExtra("receiver");
        Handler main = new Handler(Looper.getMainLooper());
        // The replacement receiver takes no handler, so the service calls it directly; it then
        // re-posts each result to the main looper, where the waitFor loops idle it.
        started[0].putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                main.post(() -> screen.send(code, data));
            }
        });
        // Only two service classes can come back from nextSendingService, so anything that is not
        // the all-post service is built as the single-post service; startCommand passes flags 0
        // and start id 1.
        if (started[0].getComponent().getClassName().equals(MessageAllPostService.class.getName())) {
            Robolectric.buildService(MessageAllPostService.class, started[0]).create().startCommand(0, 1);
        } else {
            Robolectric.buildService(MessagePostService.class, started[0]).create().startCommand(0, 1);
        }
    }

    /** The next started service that sends messages; others the screens start are passed over. */
    static Intent nextSendingService() {
        Intent next;
        // Each call to getNextStartedService removes that intent from the application's queue, so
        // any non-sending service met here is dropped for good. The loop returns null once the
        // queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(MessagePostService.class.getName()) || name.equals(MessageAllPostService.class.getName())) return next;
        }
        return null;
    }

    /**
     * A file the document picker gives, served by the app's file provider. Its bytes are handed in
     * as a stream: Robolectric can't close a provider's file descriptor on this JDK.
     */
    Uri document(String name, String text) throws Exception {
        // The file is written under attach_files in the files directory, the folder the provider
        // with the authority used below is expected to map.
        java.io.File file = new java.io.File(context.getFilesDir(), "attach_files/" + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        // the provider's roots as this test's files directory has them, not as an earlier test's
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Uri uri = androidx.core.content.FileProvider.getUriForFile(context, "com.dorvora.cached_file", file);
        // The same UTF-8 bytes are written to disk and registered as the URI's stream, so the
        // length the app reads matches the file: "Week 1 notes" is 12 bytes.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(text.getBytes("UTF-8")));
        return uri;
    }

    /**
     * Scans the server's seeded "messages" in order and returns the first one whose title matches,
     * or null when none does; a seed with no "messages" array would throw here.
     */
    JSONObject posted(String title) {
        for (int i = 0; i < server.data.seed.optJSONArray("messages").length(); i++) {
            JSONObject m = server.data.seed.optJSONArray("messages").optJSONObject(i);
            if (title.equals(m.optString("title"))) return m;
        }
        return null;
    }

    @Test
    public void newThreadIsSentInTheBackgroundAndListed() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        PostMessageActivity composer = newThread();
        ((EditText) composer.findViewById(R.id.post_title)).setText("Homework 1");
        EditText body = composer.findViewById(R.id.post_message);
        body.setText("Is the deadline Friday? Ask ");
        // The cursor is put at the end so that the mention inserted by the tag picker follows the
        // typed text.
        body.setSelection(body.length());
        // @ lists the forum's people (/course/participants); tapping one mentions them
        composer.findViewById(R.id.tagButton).performClick();
        row(composer.findViewById(R.id.list_data_user_recycler), "Prof. Mori").performClick();
        // a file from the document picker, whose answer is handed in as the system would
        composer.findViewById(R.id.attachButton).performClick();
        // The attach tap starts the picker; its intent is handed back to the composer together
        // with a result carrying the file's URI and the read-grant flag a real picker sets.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(document("notes.pdf", "Week 1 notes")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        composer.findViewById(R.id.sendButton).performClick();
        // Send only queues the service, so the post reaches the server only after it has been run.
        runNextService();
        waitFor(() -> posted("Homework 1") != null);
        JSONObject message = posted("Homework 1");
        assertEquals("STUDENT1", message.optString("author"));
        // The expected text holds the mention in the form the app writes into the message body,
        // ending with the character escaped in the literal.
        assertEquals("Is the deadline Friday? Ask @Prof. Mori\u007f ", message.optString("text"));
        JSONObject file = seeded("files", "fileid", message.getJSONArray("files").getInt(0));
        // The file record is checked as one joined string, so a wrong name, type or size all show
        // in a single failure; the size 12 is the byte count of "Week 1 notes".
        assertEquals("notes.pdf|application/pdf|12", file.getString("filename") + "|" + file.getString("type") + "|" + file.getInt("length"));
        // A new thread is the root of its own tree, so its tree id equals its message id.
        assertEquals(message.optInt("mid"), message.optInt("treeid"));
        // the composer closes with the result, and the list shows the new thread
        waitFor(composer::isFinishing);
        // The list is not refreshed on its own in the test, so onRefresh asks it to load again
        // before the row is awaited.
        list().onRefresh();
        waitFor(() -> row(threads(), "Homework 1") != null);
    }

    @Test
    @Config(qualifiers = "+night")
    public void inNightModeTheComposersEditorRunsItsScriptsOnceItsDarkPageHasLoaded() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        RichEditor editor = newThread().findViewById(R.id.post_message_richtext);
        // In night mode the rich editor is expected to load its dark page asset.
        String page = shadowOf(editor).getLastLoadedUrl();
        assertEquals("file:///android_asset/richtext_darkmode.html", page);
        // onPageFinished is called by hand because Robolectric loads no page content; this is the
        // moment the editor's scripts are expected to run.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, page);
        // Advancing the main looper by 100 ms lets any delayed posts queued after the page load
        // run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(editor).getLastEvaluatedJavascript() != null);
    }

    /**
     * Taps yes in the showing confirmation that asks the question. The thread screen's quote
     * tutorial, shown once after a delay, may come before or after it.
     */
    static void confirm(int question) {
        // The question is compared as the resolved string, so it must match the dialog's message
        // exactly.
        String text = RuntimeEnvironment.getApplication().getString(question);
        Dialog[] asked = new Dialog[1];
        waitFor(() -> {
            // Every shown dialog is scanned, not just the latest, because the quote tutorial may
            // open after the confirmation and hide it as the latest dialog; the last showing match
            // is the one tapped.
            for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()
                        && text.contentEquals(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText())) {
                    asked[0] = dialog;
                }
            }
            return asked[0] != null;
        });
        ((androidx.appcompat.app.AlertDialog) asked[0]).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scheduledThreadCarriesItsTimeAndWaitsForIt() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        PostMessageActivity composer = newThread();
        ((EditText) composer.findViewById(R.id.post_title)).setText("Exam review");
        ((EditText) composer.findViewById(R.id.post_message)).setText("Room 3 at noon.");
        composer.findViewById(R.id.btSchedule).performClick();
        // the dialog takes the device's own offset when it opens: India's +05:30 here
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is changed only around the tap that opens the schedule dialog, and it
        // is put back right after, so later tests and the date picker keep the JVM's usual zone;
        // the +05:30 offset expected at the end comes from here.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        composer.findViewById(R.id.tvCustomSchedule).performClick();
        settle();
        java.util.TimeZone.setDefault(zone);
        // the schedule dialog: 20 May next year, 10:30
        ReservationDialogFragment schedule = (ReservationDialogFragment) composer.getSupportFragmentManager().findFragmentByTag("MessageScheduleDialog");
        schedule.getDialog().findViewById(R.id.btDate).performClick();
        DatePickerDialog date = (DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Next year keeps the chosen date in the future whenever the test runs.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        // DatePicker months count from zero, so 4 is May.
        date.updateDate(year, 4, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        schedule.getDialog().findViewById(R.id.btTime).performClick();
        settle();
        Dialog time = ((DialogFragment) schedule.getChildFragmentManager().findFragmentByTag("DialogTimePicker")).getDialog();
        ((NumberPicker) time.findViewById(R.id.npHour)).setValue(10);
        ((NumberPicker) time.findViewById(R.id.npMinute)).setValue(1);
        time.findViewById(R.id.btOk).performClick();
        schedule.getDialog().findViewById(R.id.btReservationSend).performClick();
        // Sending a scheduled thread asks for confirmation first; the service is queued only after
        // yes.
        confirm(R.string.post_reserved_message);
        runNextService();
        waitFor(() -> posted("Exam review") != null && composer.isFinishing());
        // The reserved time travels as an ISO 8601 string carrying the offset taken when the
        // dialog opened.
        assertEquals(year + "-05-20T10:30:00+05:30", posted("Exam review").optString("reservedate"));
        // it is not listed before its time
        list().onRefresh();
        settle();
        // A scheduled thread sits at the server with its reserve date, but the refreshed list must
        // not show it yet.
        assertEquals(null, row(threads(), "Exam review"));
    }

    /** The inline composer of the discussion screen, once it has loaded the forum's settings and people. */
    static View composer(DiscussionActivity thread) {
        // The fragment is looked up anew on each poll, because it and its view appear only after
        // the reply or edit tap has been handled; its progress view reaches GONE once settings and
        // participants have loaded.
        waitFor(() -> thread.getSupportFragmentManager().findFragmentByTag("ReplyMessageFragment") != null
                && thread.getSupportFragmentManager().findFragmentByTag("ReplyMessageFragment").getView() != null
                && thread.getSupportFragmentManager().findFragmentByTag("ReplyMessageFragment").getView()
                        .findViewById(R.id.loadingProgressAPI).getVisibility() == View.GONE);
        return thread.getSupportFragmentManager().findFragmentByTag("ReplyMessageFragment").getView();
    }

    View messageMenu(DiscussionActivity thread, String text) {
        row(messages(thread), text).findViewById(R.id.ivMore).performClick();
        // The more button opens a popup window rather than a dialog, so its content is taken from
        // the application's latest popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void replyIsPostedUnderTheMessage() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("How do loops end?");
        row(messages(thread), "When does a").findViewById(R.id.ivReply).performClick();
        View composer = composer(thread);
        // with an emoji, which lies beyond the basic plane
        ((EditText) composer.findViewById(R.id.post_message)).setText("Also when it breaks. \uD83D\uDC4D");
        composer.findViewById(R.id.sendButton).performClick();
        runNextService();
        // Matching on both title and text finds the reply among messages that share the thread's
        // title.
        waitFor(() -> posted("How do loops end?", "Also when it breaks. \uD83D\uDC4D") != null);
        JSONObject reply = posted("How do loops end?", "Also when it breaks. \uD83D\uDC4D");
        // The reply names the seeded message 9001 both as the message it answers and as its tree.
        assertEquals(9001, reply.optInt("replyto"));
        assertEquals(9001, reply.optInt("treeid"));
        waitFor(() -> row(messages(thread), "Also when it breaks. \uD83D\uDC4D") != null);
    }

    @Test
    public void replyDraftResumesInTheReplyScreenAndIsPostedUnderTheMessage() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("How do loops end?");
        row(messages(thread), "When does a").findViewById(R.id.ivReply).performClick();
        View inline = composer(thread);
        // the forum's settings have chosen the plain editor
        waitFor(() -> inline.findViewById(R.id.post_message_richtext).getVisibility() == View.GONE);
        ((EditText) inline.findViewById(R.id.post_message)).setText("And a for loop?");
        inline.findViewById(R.id.saveDraftButton).performClick();
        // Saving a draft asks for confirmation first, and only then queues the service.
        confirm(R.string.post_message_confirm_draft);
        runNextService();
        // the draft is kept at the server, and its local copy goes
        waitFor(() -> server.data.seed.optJSONArray("drafts").length() == 1 && MessageDbUtil.getUnsentMessages(context).isEmpty());
        // Finishing the discussion screen returns the test to the thread list, whose draft button
        // is used next.
        thread.finish();
        // the list's draft button opens the one reply draft in the reply screen
        list().getView().findViewById(R.id.addButton).performClick();
        list().getView().findViewById(R.id.draftButton).performClick();
        Intent[] resume = new Intent[1];
        waitFor(() -> (resume[0] = nextStarted(hub)) != null);
        MessageReplyActivity screen = Robolectric.buildActivity(MessageReplyActivity.class, resume[0]).setup().get();
        waitFor(() -> "And a for loop?".equals(((EditText) screen.findViewById(R.id.post_message)).getText().toString()));
        // a reply draft keeps no title; the screen asks for one
        ((EditText) screen.findViewById(R.id.post_title)).setText("Re: loops");
        screen.findViewById(R.id.sendButton).performClick();
        runNextService();
        // Sending a resumed draft deletes it at the server, so the drafts list drops back to zero.
        waitFor(() -> server.data.seed.optJSONArray("drafts").length() == 0 && screen.isFinishing());
        JSONObject reply = posted("Re: loops", "And a for loop?");
        // Both ids are checked in one joined string, so that a resumed reply draft stays under the
        // message it started from.
        assertEquals("9001 9001", reply.optInt("replyto") + " " + reply.optInt("treeid"));
    }

    @Test
    public void myMessageIsEditedAndTheThreadShowsTheNewText() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("Slides of week 2");
        messageMenu(thread, "Where are the slides").findViewById(R.id.llEdit).performClick();
        View composer = composer(thread);
        EditText body = composer.findViewById(R.id.post_message);
        waitFor(() -> "Where are the slides of week 2?".equals(body.getText().toString()));
        body.setText("Found them, thanks.");
        composer.findViewById(R.id.btnConfirm).performClick();
        // An edit is sent directly rather than through the queued service, so no runNextService is
        // needed; the server's copy of message 9003 is polled until it has the new text.
        waitFor(() -> "Found them, thanks.".equals(seededMessage(9003).optString("text")));
        waitFor(() -> row(messages(thread), "Found them, thanks.") != null);
    }

    @Test
    public void myMessageIsDeleted() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("Slides of week 2");
        messageMenu(thread, "Where are the slides").findViewById(R.id.llDelete).performClick();
        // The delete entry opens a plain confirmation, so the latest dialog is that one; the
        // tutorial case handled in confirm is not guarded against here.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> seededMessage(9003).optBoolean("deleted"));
        thread.finish();
        list().onRefresh();
        // Waiting for another thread to be present as well keeps an empty or not-yet-loaded list
        // from passing the check.
        waitFor(() -> row(threads(), "Slides of week 2") == null && row(threads(), "How do loops end?") != null);
    }

    @Test
    public void onlyMyOwnMessagesOfferEditAndDelete() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        DiscussionActivity thread = openThread("How do loops end?");
        View menu = messageMenu(thread, "When does a");
        assertEquals(View.GONE, menu.findViewById(R.id.llEdit).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llDelete).getVisibility());
        // and the stand-in refuses another's message all the same
        JSONObject edit = new JSONObject().put("methodName", "ac.DeleteMessage").put("u", "STUDENT1")
                .put("a", app.net.SessionPrefs.getAuthToken(context)).put("fid", 3101).put("mid", 9001);
        // A refused call must throw; the catch then checks the message is still there, and a call
        // that returns normally fails the test below.
        try {
            com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient.postJsonRpc(context, "ac.DeleteMessage", edit);
        } catch (Exception refused) {
            assertFalse(seededMessage(9001).optBoolean("deleted"));
            return;
        }
        throw new AssertionError("deleted another's message");
    }

    JSONObject seededMessage(int mid) {
        return seeded("messages", "mid", mid);
    }

    /**
     * Like posted(title), but the text must match too, so replies that share their thread's title
     * can be told apart.
     */
    JSONObject posted(String title, String text) {
        for (int i = 0; i < server.data.seed.optJSONArray("messages").length(); i++) {
            JSONObject o = server.data.seed.optJSONArray("messages").optJSONObject(i);
            if (title.equals(o.optString("title")) && text.equals(o.optString("text"))) return o;
        }
        return null;
    }

    PostMsgItem unsent(String title) {
        // Reads the device's store of unsent messages on each call, so the result reflects the
        // latest write by the service.
        for (PostMsgItem item : MessageDbUtil.getUnsentMessages(context)) if (title.equals(item.getTitle())) return item;
        return null;
    }

    JSONObject draft(String title) {
        for (int i = 0; i < server.data.seed.optJSONArray("drafts").length(); i++) {
            JSONObject d = server.data.seed.optJSONArray("drafts").optJSONObject(i);
            if (title.equals(d.optString("title"))) return d;
        }
        return null;
    }

    /** Writes a new thread and leaves the composer, which keeps it as a draft at the server. */
    void leaveDraft(String title, String text) {
        PostMessageActivity composer = newThread();
        ((EditText) composer.findViewById(R.id.post_title)).setText(title);
        ((EditText) composer.findViewById(R.id.post_message)).setText(text);
        composer.onBackPressed();
        runNextService();
        waitFor(() -> draft(title) != null && composer.isFinishing());
    }

    @Test
    public void leftComposerKeepsADraftThatResumesAndIsSent() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        leaveDraft("Field trip", "Who is coming on Saturday?");
        // a draft is not listed as sent
        assertEquals(null, posted("Field trip"));
        list().onRefresh();
        settle();
        assertEquals(null, row(threads(), "Field trip"));
        // the list's draft button opens the one draft in the composer
        list().getView().findViewById(R.id.addButton).performClick();
        list().getView().findViewById(R.id.draftButton).performClick();
        Intent[] resume = new Intent[1];
        waitFor(() -> (resume[0] = nextStarted(hub)) != null);
        PostMessageActivity composer = Robolectric.buildActivity(PostMessageActivity.class, resume[0]).setup().get();
        waitFor(() -> "Field trip".equals(((EditText) composer.findViewById(R.id.post_title)).getText().toString()));
        assertEquals("Who is coming on Saturday?", ((EditText) composer.findViewById(R.id.post_message)).getText().toString());
        // Sending the resumed draft posts it and, as the wait below shows, removes it from the
        // server's drafts.
        composer.findViewById(R.id.sendButton).performClick();
        runNextService();
        waitFor(() -> posted("Field trip") != null && draft("Field trip") == null);
    }

    @Test
    public void failedSendStaysUnsentAndTheDraftListResendsIt() throws Exception {
        openForum(openCourse("STUDENT1", "pass1234", "Introduction to Programming"), "Questions and answers");
        leaveDraft("Field trip", "Who is coming on Saturday?");
        // the network is gone while the next thread is sent
        PostMessageActivity composer = newThread();
        ((EditText) composer.findViewById(R.id.post_title)).setText("Quiz answers");
        ((EditText) composer.findViewById(R.id.post_message)).setText("Question 2 is b.");
        composer.findViewById(R.id.sendButton).performClick();
        // The old proxy port is kept so that the finally block can restore it whatever happens in
        // the wait.
        String port = System.getProperty("https.proxyPort");
        // With HTTPS sent through port 1, the service's request fails, standing for a lost network
        // during this one send.
        System.setProperty("https.proxyPort", "1");
        try {
            runNextService();
            // it stays on the device, unsent, with the failure noted
            waitFor(() -> unsent("Quiz answers") != null && unsent("Quiz answers").getErrorStatus() == MessageDbUtil.ERROR_CANCELLED);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(null, posted("Quiz answers"));
        // the draft list shows the server draft and the unsent thread, and sends the unsent one
        list().getView().findViewById(R.id.addButton).performClick();
        list().getView().findViewById(R.id.draftButton).performClick();
        Intent[] drafts = new Intent[1];
        waitFor(() -> (drafts[0] = nextStarted(hub)) != null);
        // With both a server draft and an unsent message present, the draft button opens the draft
        // list instead of resuming one draft in the composer.
        assertEquals(DraftListActivity.class.getName(), drafts[0].getComponent().getClassName());
        DraftListActivity list = Robolectric.buildActivity(DraftListActivity.class, drafts[0]).setup().get();
        // Setting up the draft list queues a resend of the unsent message, and this runs it with
        // the network restored.
        runNextService();
        waitFor(() -> posted("Quiz answers") != null && unsent("Quiz answers") == null);
        assertEquals("Question 2 is b.", posted("Quiz answers").optString("text"));
        // Resending touches only the unsent message; the server draft is left as it was and is not
        // posted.
        assertTrue(draft("Field trip") != null && posted("Field trip") == null);
    }
}
