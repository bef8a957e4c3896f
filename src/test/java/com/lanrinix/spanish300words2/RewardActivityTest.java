/*
 * Checks the reward-ad screen: online its button appears and watching the ad adds coins and closes
 * the screen; offline the button stays hidden.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void watchingAdAddsFiveCoins() {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        View button = activity.findViewById(R.id.rewardButton);
        // Idling lets queued main-thread work run before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh store holds 3 coins, as RewardSpendActivityTest also expects, so adding 5 gives
        // 8.
        assertEquals(8, Utils.getSkipsCount(app));
        assertEquals("You got 5 coins", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineButtonStaysHidden() {
        // With no active network the button is expected to stay GONE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rewardButton).getVisibility());
    }
}
