package com.dorvora.android.acmobileandroidzebra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.AccountStore;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: a fresh stand-in server per test, and helpers to wait for the app's work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandIn server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Closes the windows a test left open, so that none of their layout listeners runs in the next test. */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View view : new ArrayList<>(windows.getWindowViews())) windows.removeView(view, true);
    }

    /** Follows the sign-in bridge as a browser does: the page it leads to and the cookies it set. */
    protected static String[] bridge(String directUrl) throws Exception {
        HttpURLConnection direct = (HttpURLConnection) new URL(directUrl).openConnection();
        direct.setInstanceFollowRedirects(false);
        assertEquals(302, direct.getResponseCode());
        StringBuilder cookies = new StringBuilder();
        for (String cookie : direct.getHeaderFields().get("Set-Cookie")) cookies.append(cookie.split(";")[0]).append("; ");
        return new String[]{direct.getHeaderField("Location"), cookies.toString()};
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the ID and password on a new login screen and taps the login button. */
    protected static LoginActivity login(String id, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userId_editText)).setText(id);
        ((EditText) activity.findViewById(R.id.password_editText)).setText(password);
        activity.findViewById(R.id.login_Button).performClick();
        return activity;
    }

    /** Signs in on the login screen; returns the hub intent it starts. */
    protected static Intent signIn(String id, String password) {
        LoginActivity activity = login(id, password);
        waitFor(activity::isFinishing);
        return nextStarted(activity);
    }

    protected static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Every text the view shows, down to (not into) nested lists. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && !(view instanceof RecyclerView) && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Stores an account row the way the login screens do (id, password and token encrypted). */
    protected void storeAccount(String id, String password, String token, String uuid) {
        LocalizedItem item = new LocalizedItem();
        item.setId(AccountEditTextPreference.encrypt(id));
        item.setUrl(AccountEditTextPreference.encrypt(password));
        item.setThumbnailUrl(AccountEditTextPreference.encrypt(token));
        item.setName(uuid);
        item.setEnabled(true);
        AccountRepository.saveAccount(context, item);
        AccountStore.setActiveAccount(id, context);
    }

    /**
     * The row of a list that shows the given text, as the list's adapter binds it (lists are not
     * laid out here); a click on it is the user's tap.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static View boundRow(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list != null ? list.getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            View view = bind(list, i);
            if (texts(view).contains(text)) return view;
            RecyclerView inner = nested(view);
            View child = inner != null ? boundRow(inner, text) : null;
            if (child != null) return child;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static RecyclerView nested(View view) {
        if (view instanceof RecyclerView) return ((RecyclerView) view).getAdapter() != null ? (RecyclerView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = nested(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A process starts without what earlier tests left in static caches: JobIntentService's job
     * schedulers, FileProvider's roots (the files directory moves with each test) and the local
     * broadcasts' receivers (screens of earlier tests would still get them).
     */
    protected static void freshProcess() throws Exception {
        for (Field cache : new Field[]{JobIntentService.class.getDeclaredField("sClassWorkEnqueuer"),
                FileProvider.class.getDeclaredField("sCache")}) {
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
