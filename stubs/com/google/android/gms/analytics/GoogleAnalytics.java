// Stand-in for Google Analytics' GoogleAnalytics: no registry serves play-services-analytics-impl.
// It only keeps the values it is given and sends nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private int localDispatchPeriod;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application context (as in a new test) gets a new one.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /**
     * Kept only: there is no queue of hits to dispatch.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
