// Replacement for RateThisApp (com.kobakei.ratethisapp): no registry serves it. Written from the
// app's calls: it counts launches and days since install in the "RateThisApp" preferences and asks
// the user to rate the app once enough of either has passed.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_ASK_LATER_DATE = "rta_ask_later_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Config config = new Config(7, 10);

    private RateThisApp() {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /**
     * Call from the launcher activity's onCreate: stores the install date on the first launch and
     * counts this launch.
     */
    public static void onCreate(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the rate dialog when the install days have passed since install (or since the user
     * last chose "later"), or the app was launched the configured number of times since then,
     * unless the user rated the app or said no thanks. Returns whether the dialog was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (!shouldShowRateDialog(context)) {
            return false;
        }
        showRateDialog(context);
        return true;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        if (prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes) {
            return true;
        }
        long since = Math.max(prefs.getLong(KEY_INSTALL_DATE, 0), prefs.getLong(KEY_ASK_LATER_DATE, 0));
        return since > 0 && System.currentTimeMillis() - since >= config.installDays * DAY_MILLIS;
    }

    private static void showRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? "
                        + "Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    openStorePage(context);
                    setOptOut(context);
                })
                .setNeutralButton("Later", (dialog, which) -> askLater(context))
                .setNegativeButton("No, thanks", (dialog, which) -> setOptOut(context))
                // Closing the dialog with back or a touch outside counts as "later", so it does not
                // come back on the very next launch.
                .setOnCancelListener(dialog -> askLater(context))
                .show();
    }

    private static void openStorePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store app on this device: the user is not asked again all the same
        }
    }

    private static void askLater(Context context) {
        getPrefs(context).edit()
                .putLong(KEY_ASK_LATER_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void setOptOut(Context context) {
        getPrefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When to ask: after installDays days, or after launchTimes launches.
     */
    public static class Config {

        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }
}
