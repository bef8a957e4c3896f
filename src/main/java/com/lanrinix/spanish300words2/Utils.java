/*
 * Static helpers shared by the app's screens: pixel conversion, daily progress and level counters,
 * ad and skip bookkeeping, lesson routing, speech-recognition text fix-ups, array shuffling and
 * analytics events. Most state lives in the default SharedPreferences under fixed keys, so every
 * screen reads and writes the same values across launches. The daily progress count is only valid
 * while its stored day string equals today's, so it resets without any explicit clearing.
 * getActivityToStart reads one "type;flag" entry per lesson to send a lesson first to
 * TheoryActivity and afterwards to its exercise screen.
 */
package com.lanrinix.spanish300words2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.spanish300words2.study.AudioPuzzleStudyActivity;
import com.lanrinix.spanish300words2.study.FormatedTextTextStudyActivity;
import com.lanrinix.spanish300words2.study.PicSrStudyActivity;
import com.lanrinix.spanish300words2.study.PicTextStudyActivity;
import com.lanrinix.spanish300words2.study.TextPicStudyActivity;
import com.lanrinix.spanish300words2.study.TextText2StudyActivity;
import com.lanrinix.spanish300words2.study.TextTextStudyActivity;
import com.lanrinix.spanish300words2.study.TtsPicStudyActivity;
import com.lanrinix.spanish300words2.study.TxtSrStudyActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class Utils {

    /**
     * Adds 0.5 so that a caller's int cast rounds to the nearest pixel; 3dp at density 2.625 gives
     * 7.875 + 0.5 = 8.375, which truncates to 8.
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp) {
        // scaledDensity includes the user's font scale. No rounding offset is added here.
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    public static int getTodayProgress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String today = getToday();
        String last = getLastTrainingDay(context);
        // A count saved on an earlier day stays in prefs but is reported as 0 until
        // updateTodayProgress overwrites it.
        if (!today.equals(last)) {
            return 0;
        }
        return prefs.getInt("progress", 0);
    }

    public static void updateTodayProgress(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lastTrainingDay", getToday());
        // The editor is not committed yet, so getTodayProgress still sees the old day; the first
        // call of a new day therefore stores 1. commit writes synchronously.
        editor.putInt("progress", getTodayProgress(context) + 1);
        editor.commit();
    }

    private static String getLastTrainingDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lastTrainingDay", "");
    }

    private static String getToday() {
        GregorianCalendar calendar = new GregorianCalendar();

        // Calendar.MONTH counts from zero, hence the +1. The parts use local time and are not
        // zero-padded, which is fine because the string is only compared for equality.
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static void updateLevel(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The level defaults to 1, so the first call stores 2.
        editor.putInt("level", getLevel(context) + 1);
        editor.apply();
    }

    public static int getLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("level", 1);
    }

    public static void noInternetToast(Context context) {
        Toast.makeText(context, context.getString(R.string.inetconnection), Toast.LENGTH_SHORT).show();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // There is no active network when the info is null.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static int getScore(Context context, int lessonNumber) {
        // An unplayed lesson reports 6.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("level_" + lessonNumber, 6);
    }

    public static void setScore(Context context, int lessonNumber, int score) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only a higher score is stored, so the stored value never drops; on a fresh lesson,
        // setScore(…, 5) does nothing because 5 is not above the default 6.
        if (score > getScore(context, lessonNumber)) {
            editor.putInt("level_" + lessonNumber, score);
            editor.apply();
        }
    }

    public static void updateReward(Context context, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Extends from the stored expiry, or from now if none is stored, by whole days. 1000L
        // keeps the product in long arithmetic; for example, 2 days adds 172,800,000 ms.
        editor.putLong("adsTurnOffTill", prefs.getLong("adsTurnOffTill", System.currentTimeMillis()) + days * 1000L * 60 * 60 * 24);
        editor.apply();
    }

    public static void turnAdsOff(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Switching ads off also grants 100 skips, which turnAdsOn takes back.
        updateSkipsCount(context, 100);
        editor.putLong("adsTurnOff", 1);
        editor.apply();
    }

    public static void turnAdsOn(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes at most 100 skips and never goes below zero: 130 becomes 30, and 40 becomes 0.
        updateSkipsCount(context, getSkipsCount(context) >= 100 ? -100 : -getSkipsCount(context));
        editor.putLong("adsTurnOff", 0);
        editor.apply();
    }

    public static boolean isAdsOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Ads show only when the permanent flag is off and any timed reward has passed; with no
        // reward stored, the expiry defaults to 0.
        return !isAdsTurnedOff(context) && prefs.getLong("adsTurnOffTill", 0) <= System.currentTimeMillis();
    }

    public static boolean isAdsTurnedOff(Context context) {
        long value = PreferenceManager.getDefaultSharedPreferences(context).getLong("adsTurnOff", 0);
        Log.d("DBG", String.format("adsTurnOff: %s", value));
        return value == 1;
    }

    public static String getSpeechRecognitionResult(Context context, String input) {
        String[] rules = context.getResources().getStringArray(R.array.speechRecReplacements);
        // Each rule is "from;to" and replaces every occurrence. Rules run in array order, so later
        // rules see the output of earlier ones.
        for (String rule : rules) {
            String[] parts = rule.split(";");
            if (input.contains(parts[0])) {
                input = input.replace(parts[0], parts[1]);
            }
        }
        return input;
    }

    public static Intent getActivityToStart(Context context, int lessonNumber, boolean theoryFinished) {
        String[] types = context.getResources().getStringArray(R.array.types);
        // The entry for lesson n sits at index n - 1. Boolean.valueOf is true only for "true",
        // ignoring case.
        String[] type = types[lessonNumber - 1].split(";");
        String exerciseType = type[0];
        boolean isTheoryAvailable = Boolean.valueOf(type[1]);

        // The theory screen comes first only when the lesson has theory and the caller has not
        // finished it; an unknown exercise type returns null.
        if (!theoryFinished && isTheoryAvailable) {
            return new Intent(context, TheoryActivity.class);
        } else {
            switch (exerciseType) {
                case "pic_txt":
                    return new Intent(context, PicTextStudyActivity.class);
                case "txt_pic":
                    return new Intent(context, TextPicStudyActivity.class);
                case "pic_sr":
                    return new Intent(context, PicSrStudyActivity.class);
                case "txt_sr":
                    return new Intent(context, TxtSrStudyActivity.class);
                case "txt_txt":
                    return new Intent(context, TextTextStudyActivity.class);
                case "txt_txt2":
                    return new Intent(context, TextText2StudyActivity.class);
                case "tts_pic":
                    return new Intent(context, TtsPicStudyActivity.class);
                case "form_txt_txt":
                    return new Intent(context, FormatedTextTextStudyActivity.class);
                case "audio_puz":
                    return new Intent(context, AudioPuzzleStudyActivity.class);
                default:
                    return null;
            }
        }
    }

    public static int getSkipsCount(Context context) {
        // New users start with 3 skips.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("skips", 3);
    }

    public static boolean isSkipAvailable(Context context) {
        return getSkipsCount(context) > 0;
    }

    public static void updateSkipsCount(Context context, int newCount) {
        int oldValue = getSkipsCount(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The argument is added to the stored count as a delta; it does not replace it.
        editor.putInt("skips", oldValue + newCount);
        editor.apply();
    }

    public static boolean isAdTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True when the last ad was more than 2 minutes ago. The default, 10 minutes ago, makes
        // the first check true.
        return prefs.getLong("adLastTime", (System.currentTimeMillis() - (1000 * 60 * 10))) < (System.currentTimeMillis() - (1000 * 60 * 2));
    }

    public static void updateLastAdTime(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("adLastTime", System.currentTimeMillis());
        editor.apply();
    }

    // Shuffles the elements from index quantity onward; the leading ones stay in place
    public static String[] shuffle(String[] array, int quantity) {
        int rnd;
        Random random = new Random();
        String tmp;
        for (int i = quantity; i < array.length; i++) {
            // rnd falls in [quantity, length - 1], so every swap stays within the tail. The array
            // is changed in place and also returned, and the loop does nothing when quantity ≥
            // length.
            rnd = random.nextInt(array.length - quantity) + quantity;
            tmp = array[i];
            array[i] = array[rnd];
            array[rnd] = tmp;
        }
        return array;
    }

    /**
     * Logs under a caller-chosen event name, whereas logSelect always uses SELECT_CONTENT.
     */
    public static void logEvent(FirebaseAnalytics analytics, String id, String name, String contentType, String event) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(event, bundle);
    }

    public static void logSelect(FirebaseAnalytics analytics, String id, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logSpend(FirebaseAnalytics analytics, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // The currency name is fixed as "coins", and the amount is sent as a string.
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "coins");
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }
}
