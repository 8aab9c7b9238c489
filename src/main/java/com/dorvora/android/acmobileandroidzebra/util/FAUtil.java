/*
 * Keeps one static FirebaseAnalytics instance for the whole app. The enums name screens, event
 * categories and actions. The log methods pack them into a Bundle and send select_content or
 * screen_view events. init must run before any log call, because every log method dereferences the
 * static field.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FAUtil
{
    /**
     * Null until init runs; any log call made before then throws NullPointerException.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Sent through String.valueOf, so the constant name itself, e.g. "Home", becomes the screen
     * name.
     */
    public enum ScreenName
    {
        Home,
        FileManager,
        DiscussionTop,
        LectureTop,
        AccountList,
        Login,
        SelectProgram,
        Notification,
        Setting,
        VideoPlayer,
        OatVideoPlayer,
        OrtPdfActivity,
        FileManagerCourse,
        NewMessage,
        MessageSend,
        Campus,
    }

    /**
     * The label is not what gets logged: logSelectContent uses String.valueOf, so DRAWER is sent
     * as "DRAWER", not "DrawerMenu".
     */
    public enum EventCategory
    {
        DRAWER("DrawerMenu"),
        CAMPUS("Campus"),
        DiscussionMessage("DiscussionMessage"),
        LectureList("LectureList"),
        DiscussionTop("DiscussionTop"),
        LectureTop("LectureTop"),
        DiscussionDetail("DiscussionDetail"),
        VideoPlayer("VideoPlayer"),
        DraftList("DraftList"),
        DiscussionList("DiscussionList"),
        FileManager("FileManager"),
        MarkMessages("MarkMessages"),
        ProgramCourseList("ProgramCourseList"),
        PushList("PushList"),
        WhoiswhoDialog("WhoiswhoDialog"),
        PushNotification("PushNotification"),
        PostMessage("PostMessage"),
        VideoUriStorage("VideoUriStorage"),
        VideoKey("VideoKey"),
        VideoUriStream("VideoUriStream");

        EventCategory(String s)
        {
            label = s;
        }

        private String label;

        public String getString()
        {
            return label;
        }
    }

    /**
     * As with EventCategory, TAP is logged as "TAP"; the label "Tap" is only reachable through
     * getString.
     */
    public enum EventAction
    {
        TAP("Tap"),
        SELECT("Select"),
        ACTION("Action"),
        Authentication("Authentication"),
        PUSH("Push"),
        GET("Get"),;

        EventAction(String s)
        {
            label = s;
        }

        private String label;

        public String getString()
        {
            return label;
        }
    }


    /**
     * Maps the category to item_id, the free-text label to item_name and the action to
     * content_type.
     */
    static public void logSelectContent(EventCategory category, EventAction action, String label)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(category));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(action));
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    static public void logScreenView(Context context, ScreenName screenName)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, String.valueOf(screenName));
        // The screen class is fixed at "MainActivity" whatever screen is logged.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    static public void logScreenName(Context context, String screenName)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    static public void logEvent(EventCategory category, EventAction action, String label)
    {
        logSelectContent(category, action, label);
    }

    static public void logScreen(Context context, String screenName)
    {
        logScreenName(context, screenName);
    }

    /**
     * Called from Application.onCreate after Firebase is initialized;
     * FirebaseAnalytics.getInstance returns the process-wide instance.
     */
    static public void init(Application application)
    {
        analytics = FirebaseAnalytics.getInstance(application);
    }
}
