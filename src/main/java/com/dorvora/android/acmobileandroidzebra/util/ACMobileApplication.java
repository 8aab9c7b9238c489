/*
 * Sets up process-wide services when the app process starts. onCreate registers an activity
 * lifecycle callback, initializes Firebase and the analytics helper, and turns on StrictMode
 * logging in debuggable builds. It then builds the dependency component exposed through a static
 * getter, stores the application context in ContextHolder and reads the app name. It starts a
 * background thread that fetches an auth token and syncs the account, and finally creates two
 * notification channels. Static fields hold menu and item data shared by the whole process.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.google.firebase.FirebaseApp;

import app.api.AppComponent;
import app.api.DaggerAppComponent;
import app.api.NetworkModule;
import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.locale.LocaleStrings;
import app.net.DialogPrefs;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The application class sets up analytics, the application component,
 * the {@link ContextHolder} and the notification channels.
 */
public class ACMobileApplication extends MultiDexApplication
{

    /**
     * Process-wide holders shared by every component; each stays null until assigned, so readers
     * must check for null.
     */
    public static RootObject rootObject = null;
    public static ArrayList<ImageItem> itemList = null;
    public static MenuObject[] mainMenus = null;
    public static MenuObject[] secondaryMenus = null;
    public static MenuObject[] tertiaryMenus = null;
    public static MenuObject homeMenu = null;
    public static MenuObject settingsMenu = null;

    /**
     * Runs once, when the class is loaded and before onCreate; the LocaleStrings instance is
     * discarded, so only its constructor's effects matter.
     */
    static
    {
        new LocaleStrings();
    }

    private String appName;
    private NotificationManager notificationManager;
    public static AppComponent appComponent;

    /**
     * Requires notificationManager to be set first, which onCreate does just before calling this;
     * the channel gets default importance under the id "push_channel".
     */
    private void createPushChannel(Context context)
    {
        String name = context.getString(R.string.notification_channel);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(
            "push_channel", name, importance);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);

    }

    /**
     * Same as createPushChannel but at low importance under "notify_channel"; both channels hide
     * content on the lock screen.
     */
    private void createNotifyChannel(Context context)
    {
        String name = context.getString(R.string.notification_channel_low);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(
            "notify_channel", name, importance);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns null until onCreate has built the component.
     */
    public static AppComponent getAppComponent()
    {
        return appComponent;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Runs after the base context is attached, because loading secondary dex files needs it.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {

        // Of these callbacks, only onActivityDestroyed does any work.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(@NonNull Activity activity,
                @Nullable Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity,
                @NonNull Bundle out)
            {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity)
            {
                // Clears the shared showing-dialog flag whenever any activity is destroyed, so a
                // flag left true by a destroyed screen does not carry over to the next one.
                DialogPrefs.setShowingDialog(getApplicationContext(), false);
            }
        });

        // Firebase must be initialized before FAUtil.init obtains the analytics instance.
        FirebaseApp.initializeApp(this);

        // Firebase Analytics 初期化
        FAUtil.init(this);

        // penaltyLog only logs each violation and does not crash, so debug builds keep running.
        if (CampusUtils.isDebuggable(this))
            // for developer
        {
            StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder().detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder().detectAll()
                    .penaltyLog()
                    .build());
        }

        super.onCreate();

        // Initialize Dependency Manager, global application component
        appComponent = DaggerAppComponent.builder()
            .networkModule(new NetworkModule())
            .build();

        // Declared final so the background thread below can capture it.
        final Context context = getApplicationContext();

        ContextHolder.setContext(context);

        // アプリ名取得
        int id = getResources().getIdentifier("app_name",
            "string",
            getPackageName());
        // getIdentifier returns 0 when no such resource exists; appName then stays null.
        if (id != 0)
        {
            appName = getResources().getString(id);
        }

        // Thread強制実行
        Thread tempThread = new Thread()
        {
            @Override
            public void run()
            {
                // The token is fetched before the account sync, off the main thread. IO and
                // account failures are only logged, so startup continues without them.
                try
                {
                    AuthTokenManager.getAuthTokenSafe(context);

                    AccountStore.syncAccount(context);
                }
                catch (IOException | InvalidAccountException e)
                {
                    AppLog.infoThrowable(e.getMessage(), e);
                }
            }
        };
        tempThread.start();

        // Must be assigned before the channel methods run, since both dereference it.
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
        createNotifyChannel(context);
        createPushChannel(context);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        FAUtil.init(null);
    }
}
