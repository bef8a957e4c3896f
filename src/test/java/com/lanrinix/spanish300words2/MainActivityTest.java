/*
 * Drives the home screen in two tests. The first stores a level, two scores and three progress
 * updates, then checks the arc, the section titles, each lesson's star image and where taps lead,
 * online and offline. The second launches the screen again and again and walks the rate prompt
 * through its neutral, negative and positive buttons, moving the prompt's stored dates and flags
 * between launches; launch returns the dialog each new screen showed.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrinix.spanish300words2.study.TextPicStudyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeScreenListsLessonsAndOpensThem() {
        assertTrue(app instanceof PE300Application);
        assertNotNull(PE300Application.tracker);
        // With level 4, lessons 1 to 4 (rows 2 to 5) get a star image, and lesson 5 (row 6) gets
        // none and is locked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("level", 4).commit();
        Utils.setScore(app, 1, 8);
        Utils.setScore(app, 2, 7);
        // The arc is expected to read 15 after these three calls.
        for (int i = 0; i < 3; i++) {
            Utils.updateTodayProgress(app);
        }
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        ViewGroup rows = activity.findViewById(R.id.mainContainer);
        // progress is private to ArcProgress, so row 0 is read by reflection.
        assertEquals(15, (int) ReflectionHelpers.getField(rows.getChildAt(0), "progress"));
        // arc, title, lessons 1-5, title, lessons 6-9, next-level promo
        assertEquals(13, rows.getChildCount());
        assertEquals("Part 1. Words", row(rows, 1).getText().toString());
        assertEquals("Part 2. Phrases", row(rows, 7).getText().toString());
        assertEquals("Find the picture", row(rows, 3).getText().toString());
        // Bottom drawable, index 3: score 8 shows three stars, score 7 two, and the unscored
        // lessons 3 and 4 one and none.
        int[] stars = {R.mipmap.stars_3, R.mipmap.stars_2, R.mipmap.stars_1, R.mipmap.stars_0};
        for (int i = 0; i < 4; i++) {
            assertEquals(stars[i], shadowOf(row(rows, 2 + i).getCompoundDrawables()[3]).getCreatedFromResId());
        }
        assertNull(row(rows, 6).getCompoundDrawables()[3]);

        // A locked lesson only toasts and starts nothing.
        row(rows, 6).performClick();
        assertEquals(app.getString(R.string.lessonDoesNotAvailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Lesson 1 opens its theory screen and lesson 2 an exercise, each with its lesson number
        // in pos.
        row(rows, 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TheoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("pos", 0));
        row(rows, 3).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextPicStudyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("pos", 0));
        activity.findViewById(R.id.fab).performClick();
        assertEquals(RewardSpendActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The last row opens the store with this app as utm_source when online, and only toasts
        // when offline.
        assertEquals(app.getString(R.string.promo_try_next_level), row(rows, 12).getText().toString());
        row(rows, 12).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.lanrinix.english300wordsfull&utm_source=com.lanrinix.spanish300words2"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(rows, 12).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.inetconnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePromptAfterSevenLaunches() {
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        // Launches 1 to 6 show no prompt; the seventh does, and after its neutral button the next
        // launch shows none.
        for (int i = 1; i < 7; i++) {
            assertNull(launch());
        }
        launch().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(launch());
        // five days pass
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 86400000L;
        // Dating install and ask-later five days back brings the prompt again; after its negative
        // button even a launch count of 10 shows none.
        prefs.edit().putLong("rta_install_date", fiveDaysAgo).putLong("rta_ask_later_date", fiveDaysAgo).commit();
        launch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        prefs.edit().putInt("rta_launch_times", 10).commit();
        assertNull(launch());

        // Clearing the opt-out brings it back; the positive button opens this app's store page
        // from the application, and no prompt follows.
        prefs.edit().putBoolean("rta_opt_out", false).commit();
        launch().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.lanrinix.spanish300words2",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(launch());
    }

    /**
     * Idles leftover work, forgets earlier dialogs so only this launch counts, builds a new screen
     * and returns its dialog or null; a returned dialog must be showing.
     */
    private AlertDialog launch() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Main2Activity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog == null || dialog.isShowing());
        return dialog;
    }

    private static TextView row(ViewGroup rows, int i) {
        return (TextView) rows.getChildAt(i);
    }
}
