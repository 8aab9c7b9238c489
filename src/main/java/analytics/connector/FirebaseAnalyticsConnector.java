/*
 * Gates analytics calls from named origins before handing them to one shared MeasurementApi.
 * getInstance lazily builds a single process-wide connector under a class lock, and for the
 * default app it also subscribes to data-collection changes. logEvent and setUserProperty pass
 * their input through the EventRules checks and return silently on the first rejection.
 * registerListener wraps a listener in an origin-specific adapter and keeps it in the listeners
 * map, one per origin.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.measurement.g_2;
import com.google.firebase.FirebaseApp;

import events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analytics.internal.CrashListenerAdapter;
import analytics.internal.EventRules;
import analytics.internal.FiamListenerAdapter;
import analytics.measurement.MeasurementApi;

import common.Preconditions;

/**
 * Forwards events, user properties and listener registrations to the measurement SDK.
 */
public class FirebaseAnalyticsConnector implements AnalyticsConnector {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built connector; it is
     * written once, inside the class lock.
     */
    private static volatile AnalyticsConnector instance;

    @VisibleForTesting private final MeasurementApi measurement;

    /**
     * Holds one adapter per origin; a present key blocks any further registration for that origin.
     */
    @VisibleForTesting final Map<String, Object> listeners;

    private FirebaseAnalyticsConnector(MeasurementApi measurement) {

        Preconditions.checkNotNull(measurement);
        this.measurement = measurement;
        listeners = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked creation: every call checks all four arguments and the application context,
     * but only the first call to find instance null builds it, so later calls get that first
     * connector whatever app or context they pass.
     */
    public static AnalyticsConnector getInstance(
            FirebaseApp firebaseApp,
            Context context,
            Subscriber analyticsConnectorReceiver) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(analyticsConnectorReceiver);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (FirebaseAnalyticsConnector.class) {
                if (instance == null) {
                    // The bundle stays empty unless firebaseApp.isDefaultApp() is true. Only then is the
                    // subscription added and the flag put.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run delivers each event on the publishing thread; the handler
                        // takes the same class lock and pushes the new enabled flag into the
                        // stored instance's measurement API.
                        analyticsConnectorReceiver.subscribe(
                                com.google.firebase.DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> {
                                    boolean enabled = ((com.google.firebase.DataCollectionDefaultChange) event.getPayload()).enabled;
                                    synchronized (FirebaseAnalyticsConnector.class) {
                                        ((FirebaseAnalyticsConnector) instance)
                                                .measurement.setMeasurementEnabled(enabled);
                                    }
                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The context and bundle go to the call whose result becomes the new
                    // connector's measurement API.
                    instance =
                            new FirebaseAnalyticsConnector(
                                    g_2.b(
                                                    context,
                                                    null,
                                                    null,
                                                    null,
                                                    bundle)
                                            .g());
                }
            }
        }
        return instance;
    }

    private boolean hasRegisteredListener(String name) {
        // An empty name reports no listener; a null name throws at isEmpty.
        return !name.isEmpty() && listeners.containsKey(name) && listeners.get(name) != null;
    }

    @Override
    public void logEvent(
            String origin, String name, Bundle param) {
        // A null bundle becomes an empty one, so the rule checks and the measurement call always
        // get a bundle.
        if (param == null) {
            param = new Bundle();
        }
        // Checks run origin first, then event, then the pair; any failure drops the event without
        // an error.
        if (!EventRules.isOriginAllowed(origin)) {
            return;
        }
        if (!EventRules.isEventAllowed(name, param)) {
            return;
        }
        if (!EventRules.isEventAllowedForOrigin(origin, name, param)) {
            return;
        }
        // Runs only after all three checks pass and gets the same bundle that is then forwarded.
        EventRules.adjustEventParams(origin, name, param);
        measurement.logEvent(origin, name, param);
    }

    @Override
    public void setUserProperty(
            String origin, String name, Object value) {
        // Same origin gate as logEvent, then a per-origin name check; the value itself is not
        // checked here.
        if (!EventRules.isOriginAllowed(origin)) {
            return;
        }
        if (!EventRules.isUserPropertyAllowed(origin, name)) {
            return;
        }
        measurement.setUserProperty(origin, name, value);
    }

    @Override
    public Handle registerListener(
            String origin, Listener listener) {
        Preconditions.checkNotNull(listener);
        // Only valid origin and non-conflicting listener can be registered.
        if (!EventRules.isOriginAllowed(origin)) {
            return null;
        }
        // A second registration for the same origin returns null and leaves the first adapter in
        // place.
        if (hasRegisteredListener(origin)) {
            return null;
        }
        MeasurementApi measurement = this.measurement;
        Object listenerImpl = null;
        // Only fiam, crash and clx have adapters; any other allowed origin falls through to return
        // null without storing anything.
        if ("fiam".equals(origin)) {
            listenerImpl = new FiamListenerAdapter(measurement, listener);
        } else if ("crash".equals(origin) || "clx".equals(origin)) {
            listenerImpl = new CrashListenerAdapter(measurement, listener);
        }
        if (listenerImpl != null) {
            listeners.put(origin, listenerImpl);
            return new Handle() {};
        }
        return null;
    }
}
