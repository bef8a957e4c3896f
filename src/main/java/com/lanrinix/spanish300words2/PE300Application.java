package com.lanrinix.spanish300words2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds one Google Analytics tracker for the whole process in static fields, set here before any
 * activity runs.
 */
public class PE300Application extends Application {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(this);
        // Dispatch every 30 minutes
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getString(R.string.tracker_id));
        // the next enables Google's automatic Exception reporting to Analytics
        tracker.enableExceptionReporting(true);
        // This enables automatic collection of device advertising ID if available.
        tracker.enableAdvertisingIdCollection(true);
        // This call automatically sends views when app's activities receive lifecycle events.
        tracker.enableAutoActivityTracking(true);
    }
}
