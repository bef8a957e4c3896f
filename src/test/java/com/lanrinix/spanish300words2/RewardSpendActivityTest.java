/*
 * Tests the screen that spends coins: ad-free days and weeks bought with coins, ads turned off by
 * a billing purchase or by one already owned, and link buttons that need a connection. Coins start
 * at 3, and each test tops them up with updateSkipsCount before start builds the screen and idles
 * the main looper.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardSpendActivityTest {

    /**
     * Milliseconds in a day, used to turn the stored ad-off time into days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private RewardSpendActivity activity;

    /**
     * Runs before and after each test so purchases queued on BillingClient by one test cannot
     * reach the next.
     */
    @Before
    @After
    public void resetBilling() {
        BillingClient.resetForTest();
    }

    private void start() {
        activity = Robolectric.buildActivity(RewardSpendActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String coins() {
        return ((TextView) activity.findViewById(R.id.coinsCount)).getText().toString();
    }

    /**
     * Days from now until adsTurnOffTill: a time one day ahead gives about 1.0, and a missing key
     * gives a negative number.
     */
    private double adFreeDays() {
        return (PreferenceManager.getDefaultSharedPreferences(app).getLong("adsTurnOffTill", 0) - System.currentTimeMillis()) / (double) DAY;
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void fiveCoinsBuyADayWithoutAds() {
        // 3 + 2 = 5 coins, exactly the price of one day, which leaves 0.
        Utils.updateSkipsCount(app, 2);
        start();
        assertEquals("5", coins());
        tap(R.id.adsTurnOffOneDay);
        assertEquals(0, Utils.getSkipsCount(app));
        assertFalse(Utils.isAdsOn(app));
        assertEquals(1, adFreeDays(), 0.01);
        assertEquals(app.getString(R.string.turnedOff1Day), ShadowToast.getTextOfLatestToast());
        assertEquals("0", coins());
    }

    @Test
    public void tooFewCoinsThenAWeekWithoutAds() {
        // 3 + 21 = 24 coins are too few for a week: a toast, no coins taken and ads still on; one
        // more coin makes 25, which buys the week and leaves 0.
        Utils.updateSkipsCount(app, 21);
        start();
        tap(R.id.adsTurnOffOneWeek);
        assertEquals(app.getString(R.string.needMoreCoins), ShadowToast.getTextOfLatestToast());
        assertEquals(24, Utils.getSkipsCount(app));
        assertTrue(Utils.isAdsOn(app));
        Utils.updateSkipsCount(app, 1);
        tap(R.id.adsTurnOffOneWeek);
        assertEquals(app.getString(R.string.turnedOff1Week), ShadowToast.getTextOfLatestToast());
        assertEquals("0", coins());
        assertEquals(7, adFreeDays(), 0.01);
        // With 0 coins a day cannot be bought either, and the count stays 0.
        tap(R.id.adsTurnOffOneDay);
        assertEquals(app.getString(R.string.needMoreCoins), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utils.getSkipsCount(app));
    }

    @Test
    public void purchaseFlowCancelledOrMade() {
        start();
        // With no purchase queued the flow ends without one: ads stay on and coins stay at 3.
        tap(R.id.adsTurnOff);
        assertTrue(Utils.isAdsOn(app));
        assertEquals(3, Utils.getSkipsCount(app));
        Purchase purchase = new Purchase("lanrinix.adsoff", Purchase.PurchaseState.PURCHASED, "t");
        // A queued purchase of the ad-free product turns ads off, adds 100 coins (3 to 103) and is
        // acknowledged.
        BillingClient.setNextPurchaseForTest(purchase);
        tap(R.id.adsTurnOff);
        assertFalse(Utils.isAdsOn(app));
        assertEquals(103, Utils.getSkipsCount(app));
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void ownedPurchaseTurnsAdsOff() {
        Purchase purchase = new Purchase("lanrinix.adsoff", Purchase.PurchaseState.PURCHASED, "t");
        // An owned purchase found as the screen starts turns ads off, hides the buy button and is
        // acknowledged too.
        BillingClient.setOwnedPurchasesForTest(purchase);
        start();
        assertFalse(Utils.isAdsOn(app));
        assertEquals(View.GONE, activity.findViewById(R.id.adsTurnOff).getVisibility());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void getCoinsAndLinks() {
        start();
        // The reward button opens RewardActivity, and each link button opens a view intent to the
        // address in its string resource.
        tap(R.id.rewardButton);
        assertEquals(RewardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.youtube);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.youtubeLink), intent.getDataString());
        tap(R.id.telegram);
        assertEquals(app.getString(R.string.telegramLink), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineShowsToasts() {
        goOffline();
        // A purchase is queued, but offline the buy button only toasts, like both links: three
        // toasts, nothing started and ads still on.
        BillingClient.setNextPurchaseForTest(new Purchase("lanrinix.adsoff", Purchase.PurchaseState.PURCHASED, "t"));
        start();
        for (int id : new int[] {R.id.adsTurnOff, R.id.youtube, R.id.telegram}) {
            tap(id);
            assertEquals(app.getString(R.string.inetconnection), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Utils.isAdsOn(app));
    }
}
