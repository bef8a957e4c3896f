// Stand-in for Google Analytics' GoogleAnalytics: no registry serves play-services-analytics-impl.
// It only keeps the values it is given and sends nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    /**
     * Called once per process, by the application.
     */
    public static GoogleAnalytics getInstance(Context context) {
        // A new object on each call, unlike the library's singleton.
        return new GoogleAnalytics();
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
