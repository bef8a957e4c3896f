/*
 * Checks the two promo screens: the course promo shows its title and text, its buy button opens a
 * web page and back closes it, while the other promo shows its promo string as plain text and
 * opens the store. Offline, each button shows the connection toast and starts nothing.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clearing the active network leaves the device offline for the rest of the test.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void coursePromoShowsCourseAndOpensLink() {
        CoursePromo activity = Robolectric.buildActivity(CoursePromo.class).setup().get();
        // Only part of the title is pinned, and the body just has to be non-empty.
        assertTrue(text(activity, R.id.coursePromoTitle).contains("QA Auto"));
        assertFalse(text(activity, R.id.coursePromoText).isEmpty());
        activity.findViewById(R.id.buyButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://stepik.org/"));
        activity.findViewById(R.id.backButton).performClick();
        // Back closes this screen rather than starting another.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coursePromoOfflineShowsToast() {
        goOffline();
        CoursePromo activity = Robolectric.buildActivity(CoursePromo.class).setup().get();
        activity.findViewById(R.id.buyButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.inetconnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoShowsTextAndOpensMarket() {
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // Html.fromHtml strips the resource's markup, giving the plain text the view is expected
        // to show.
        assertEquals(Html.fromHtml(app.getString(R.string.promoText1)).toString(), text(activity, R.id.promoText));
        activity.findViewById(R.id.openMarket).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix is checked, so anything after the package id may vary.
        assertTrue(intent.getDataString().startsWith("market://details?id=com.lanrinix.english300wordsfull"));
    }

    @Test
    public void promoOfflineShowsToast() {
        goOffline();
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class).setup().get();
        activity.findViewById(R.id.openMarket).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.inetconnection), ShadowToast.getTextOfLatestToast());
    }
}
