/*
 * Plays rounds of lesson 1's picture exercise to check the full-screen ad at the end of a round:
 * shown when one is loaded and due, skipped when the last ad was recent or ads are off. Offline, a
 * round ends with a course promo only under a Russian locale. Each round starts a fresh screen, so
 * one test can play several after changing preferences.
 */
package com.lanrinix.spanish300words2.study;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.lanrinix.spanish300words2.CoursePromo;
import com.lanrinix.spanish300words2.R;
import com.lanrinix.spanish300words2.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private PicTextStudyActivity activity;
    private PicTextStudyActivity.PlaceholderFragment fragment;
    /**
     * Whether the round's ad had loaded before its last answer, and whether that ad was shown.
     */
    private boolean loaded;
    private boolean shown;

    private void start() {
        Intent intent = new Intent(app, PicTextStudyActivity.class).putExtra("pos", 1);
        activity = Robolectric.buildActivity(PicTextStudyActivity.class, intent).setup().get();
        fragment = (PicTextStudyActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Taps the view holding the current right answer twice, first to choose it and then to move
     * on, and idles after each question; eight such answers give 8/8.
     */
    private void answer(int count) {
        int[] ids = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
        for (int i = 0; i < count; i++) {
            String right = fragment.lessons.getRightAnswer(fragment.questionIndex);
            for (int id : ids) {
                TextView view = activity.findViewById(id);
                if (view.getText().toString().equals(right)) {
                    view.performClick();
                    view.performClick();
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // plays a round, recording whether the ad loaded during it was shown; returns the result text
    private String round() {
        shown = false;
        start();
        answer(7);
        // Read before the eighth answer, which ends the round.
        loaded = fragment.interstitial != null;
        if (loaded) {
            fragment.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    shown = true;
                }
            });
        }
        answer(1);
        return ((TextView) activity.findViewById(R.id.tip)).getText().toString();
    }

    private long adLastTime() {
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("adLastTime", 0);
    }

    @Test
    public void dueAdIsShownAfterRoundThenResult() {
        assertTrue(round().startsWith("Result: 8/8."));
        assertTrue(loaded);
        // the app's own callback (clearing the field) is never set: accept either observer
        assertTrue(shown || fragment.interstitial == null);
        // Showing the ad stores its time under adLastTime.
        assertTrue(adLastTime() > 0);
    }

    @Test
    public void noAdWhenAdsOffOrNotDue() {
        // An ad time stored just now means the next ad is not due: it loads but is not shown, and
        // the time stays the same.
        Utils.updateLastAdTime(app);
        long last = adLastTime();
        assertTrue(round().startsWith("Result: 8/8."));
        assertTrue(loaded);
        assertFalse(shown);
        assertEquals(last, adLastTime());

        // Clearing preferences drops that time; with ads then turned off nothing loads and no time
        // is stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Utils.turnAdsOff(app);
        assertTrue(round().startsWith("Result: 8/8."));
        assertFalse(loaded);
        assertEquals(0, adLastTime());
    }

    @Test
    public void offlineOpensCoursePromoOnlyInRussian() {
        // Offline, the round ends without starting another screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(round().startsWith("Result: 8/8."));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a Russian default locale the same offline round opens CoursePromo; finally restores
        // the locale so later tests run under the usual one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        try {
            assertTrue(round().startsWith("Result: 8/8."));
        } finally {
            Locale.setDefault(locale);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoursePromo.class.getName(), next.getComponent().getClassName());
    }
}
