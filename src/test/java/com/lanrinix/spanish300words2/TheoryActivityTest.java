/*
 * Tests the theory screen. For lesson 1 it checks the pages built from the lesson text, the speech
 * button that appears only once Spanish is available, and the next button leading to the first
 * exercise. For help on lesson 6 it checks the video shown only online, the back button and the
 * release of the speech engine when the screen is destroyed.
 */
package com.lanrinix.spanish300words2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanrinix.spanish300words2.study.PicTextStudyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TheoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lessonOneTheoryPagesSpeakAndLeadToTheExercise() {
        // The extras come from the intent getActivityToStart builds, with pos 1 added; the
        // activity class is fixed here.
        Intent intent = Utils.getActivityToStart(app, 1, false).putExtra("pos", 1);
        TheoryActivity activity = Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
        assertEquals("First words", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_player_view).getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Three pages, and the indicator holds one child per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.indicator)).getChildCount());

        // Each page's container holds a picture followed by text chunks; page 0's first chunk has
        // no background.
        ViewGroup page = pager.getChildAt(0).findViewById(R.id.theoryMainContainer);
        assertEquals(3, page.getChildCount());
        assertTrue(page.getChildAt(0) instanceof ImageView);
        assertEquals("La manzana means the apple.", item(page, 1, 0));
        assertEquals("Every Spanish noun is masculine or feminine.", item(page, 2, 0xFFFFF8E1));
        page = pager.getChildAt(1).findViewById(R.id.theoryMainContainer);
        assertEquals(3, page.getChildCount());
        assertTrue(page.getChildAt(0) instanceof ImageView);
        assertEquals("naranja = orange", item(page, 2, 0xFFECEFF1));

        View play = activity.findViewById(R.id.play);
        // The init listener is called by hand: success alone leaves play hidden, and only after
        // Spanish is made available does a second success show it.
        TextToSpeech.OnInitListener init = shadowOf(activity.tts).getOnInitListener();
        init.onInit(TextToSpeech.SUCCESS);
        assertEquals(View.GONE, play.getVisibility());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        init.onInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Play speaks the word of the current page: manzana on page 0, limón after moving to page
        // 2.
        play.performClick();
        assertEquals("manzana", shadowOf(activity.tts).getLastSpokenText());
        pager.setCurrentItem(2);
        play.performClick();
        assertEquals("limón", shadowOf(activity.tts).getLastSpokenText());

        // Next leads to the first exercise of the same lesson, PicTextStudyActivity with pos 1.
        activity.findViewById(R.id.next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicTextStudyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pos", 0));
    }

    @Test
    public void helpForLessonSixShowsVideoWhenOnlineAndGoesBack() {
        // pos 6 with showTips opens the screen as help, and while online its video is shown.
        Intent intent = new Intent(app, TheoryActivity.class).putExtra("pos", 6).putExtra("showTips", true);
        TheoryActivity activity = Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_player_view).getVisibility());
        ImageView next = activity.findViewById(R.id.next);
        // As help, the next button shows a back icon and only finishes the screen.
        assertEquals(R.mipmap.ic_back, shadowOf(next.getDrawable()).getCreatedFromResId());
        next.performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Offline, a second screen from the same intent keeps the video hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<TheoryActivity> controller = Robolectric.buildActivity(TheoryActivity.class, intent).setup();
        activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_player_view).getVisibility());
        // leaving the screen releases its speech engine
        controller.destroy();
        assertTrue(shadowOf(activity.tts).isShutdown());
    }

    // the chunk's text, after checking its layout by the background colour (0: none)
    private static String item(ViewGroup page, int i, int color) {
        TextView text = page.getChildAt(i).findViewById(R.id.theory_item);
        ColorDrawable background = (ColorDrawable) text.getBackground();
        // A missing background counts as colour 0.
        assertEquals(color, background == null ? 0 : background.getColor());
        return text.getText().toString();
    }
}
