/*
 * Wraps Google Analytics in a process-wide singleton that builds one Tracker per TrackerName on
 * first use and sends screen-view and event hits. A repeat of the same screen or event within 100
 * ms is dropped. setContext has to run before the first getTracker, because the tracker is built
 * from the Context in the weak reference. trackScreen and trackEvent reach the tracker through
 * getInstance().getDefaultTracker(), so they report through the APP_TRACKER entry. Exceptions
 * while sending are swallowed, so a failed hit is lost without reaching the caller.
 */
package com.priroren.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.priroren.zdownload.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppTracker {

    /**
     * Created by the first getInstance call; getInstance is synchronized, so concurrent first
     * calls get the same object.
     */
    private static AppTracker instance = null;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    };

    public static final String PRIMARY_TRACKING_ID = "YOUR_PRIMARY_TRACKING_ID";
    public static final String SECONDARY_TRACKING_ID = "YOUR_SECONDARY_TRACKING_ID";

    public static final String TAG = "AppTracker";

    private static final String PACKAGE_PREFIX = "com.priroren.zdownload.";

    /**
     * Held weakly so the tracker does not keep the Context alive; once the Context is collected,
     * get() returns null.
     */
    WeakReference contextRef = null;

    /**
     * Time of the last sent hit in milliseconds, keyed by screen name here and by the joined event
     * id below, read by the 100 ms repeat filter; entries are never removed.
     */
    Map screenViewTimes = new HashMap();
    Map eventTimes = new HashMap();

    public static synchronized AppTracker getInstance() {
        if (instance == null) {
            instance = new AppTracker();
        }

        return instance;
    }

    /**
     * Trackers created so far, keyed by TrackerName and only touched inside the synchronized
     * getTracker.
     */
    HashMap trackers = new HashMap();

    /**
     * Removes the package prefix wherever it appears in the full name, e.g.
     * com.priroren.zdownload.search.SiteItem becomes search.SiteItem.
     */
    public static String getShortClassName(Class c) {
        return c.getName().replace(PACKAGE_PREFIX, "");
    }

    /**
     * Returns the APP_TRACKER tracker.
     */
    public Tracker getDefaultTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Creates a tracker on the first request for a name and returns the cached one after that.
     * Every name uses the same id choice, PRIMARY in the lite build and SECONDARY otherwise, so
     * the names differ only as separate Tracker objects. Advertising id collection is switched on
     * once, when the tracker is created.
     */
    public synchronized Tracker getTracker(TrackerName t) {
        if (!trackers.containsKey(t)) {
            Context context = (Context) contextRef.get();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

            String trackingId = AppUtils.isLiteVersion() ? PRIMARY_TRACKING_ID : SECONDARY_TRACKING_ID;
            Tracker newTracker = analytics.newTracker(trackingId);

            trackers.put(t, newTracker);

            newTracker.enableAdvertisingIdCollection(true);
        }

        return (Tracker) trackers.get(t);
    }

    public synchronized void setContext(Context context) {
        contextRef = new WeakReference(context);
    }

    // Hits repeated within 100 ms are skipped.
    public void trackScreen(String screenName) {
        try {
            Long lastUpdateTime = (Long) screenViewTimes.get(screenName);
            // Example: a second trackScreen for the same name 60 ms after the first fails the >=
            // 100 check and sends nothing; at 100 ms or later it sends and stores the new time.
            if ((lastUpdateTime == null)
                    || ((System.currentTimeMillis() - lastUpdateTime.longValue()) >= 100)) {
                screenViewTimes.put(screenName, System.currentTimeMillis());

                AppTracker appTracker = AppTracker.getInstance();
                Tracker tracker = appTracker.getDefaultTracker();
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        } catch (Exception e) {
        }
    }

    public void trackEvent(String category, String action, String label) {
        try {
            // The three strings are joined with no separator, and a null part becomes the text
            // null.
            final String eventId = category + action + label;

            Long lastUpdateTime = (Long) eventTimes.get(eventId);
            if ((lastUpdateTime == null)
                    || ((System.currentTimeMillis() - lastUpdateTime.longValue()) >= 100)) {
                eventTimes.put(eventId, System.currentTimeMillis());

                getInstance().getDefaultTracker().send(
                        new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                                .setLabel(label).build());
            }
        } catch (Exception e) {
        }
    }
}
