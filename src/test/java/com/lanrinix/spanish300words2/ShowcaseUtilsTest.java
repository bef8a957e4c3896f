/*
 * Checks that ShowcaseUtils.show puts a showcase over the screen once per key: two calls with one
 * key and one call with another leave two showcase views in the content.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseUtilsTest {

    @Test
    public void showcaseShownOncePerKey() {
        Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 2; i++) {
            ShowcaseUtils.show(activity, activity.findViewById(R.id.fab), "Coins", "Tap", ShowcaseUtils.HELP_SCREEN_PIC_TXT_1);
        }
        ShowcaseUtils.show(activity, activity.findViewById(R.id.fab), "Coins", "Tap", ShowcaseUtils.HELP_SCREEN_PIC_TXT_2);
        // Only ShowcaseView children are counted, so other views in the content do not change the
        // total.
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            shown += content.getChildAt(i) instanceof ShowcaseView ? 1 : 0;
        }
        assertEquals(2, shown);
    }
}
