/*
 * Plays whole rounds of four exercise screens, lessons 6 to 9 in order, and checks the result
 * line, the stored level, score and today's progress, and what next does. start stores the lesson
 * as the level and turns ads off before building the screen. Answers are found by their text, and
 * each is tapped twice: the first tap colours the answers and the second moves on. Passing opens
 * the next lesson, a fail or the last lesson restarts the round in place.
 */
package com.lanrinix.spanish300words2.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanrinix.spanish300words2.R;
import com.lanrinix.spanish300words2.TheoryActivity;
import com.lanrinix.spanish300words2.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextExercisesTest {

    /**
     * The level is set to the lesson itself, so a pass raises it by one (6 to 7, say); ads are off
     * before the screen is built.
     */
    private static Activity start(Class<? extends Activity> cls, int pos) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("level", pos).commit();
        Utils.turnAdsOff(app);
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("pos", pos)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(Activity a) {
        return (T) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Only visible answers are matched, by exact text; no match fails the test.
     */
    private static TextView answerView(Activity a, String text) {
        for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
            TextView v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE && v.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no answer " + text);
    }

    /**
     * Any answer other than the right one: answer2 when the right one is answer1, else answer1.
     */
    private static TextView wrongView(Activity a, TextView right) {
        return a.findViewById(right.getId() == R.id.answer1 ? R.id.answer2 : R.id.answer1);
    }

    /**
     * Resource id the background drawable was created from, which tells green from red.
     */
    private static int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks the next started screen's class and its pos extra, which reads 0 when absent.
     */
    private static void assertStarted(Activity a, Class<?> cls, int pos) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertEquals(pos, next.getIntExtra("pos", 0));
    }

    @Test
    public void textTextRoundPassesAndOpensNextLesson() {
        Activity a = start(TextTextStudyActivity.class, 6);
        TextTextStudyActivity.PlaceholderFragment f = fragment(a);
        // Question 0 is answered wrong and the other seven right, giving 7/8.
        for (int q = 0; q < 8; q++) {
            TextView right = answerView(a, f.lessons.getRightAnswer(f.i));
            TextView tap = q == 0 ? wrongView(a, right) : right;
            tap.performClick();
            // After the first tap the right answer is green whichever was tapped, and a wrong tap
            // turns red.
            assertEquals(R.drawable.green_round_background, bg(right));
            if (q == 0) assertEquals(R.drawable.red_round_background, bg(tap));
            tap.performClick();
        }
        assertEquals("Result: 7/8. " + a.getString(R.string.passExtra), text(a, R.id.question));
        // A pass raises level 6 to 7 and stores 7 as lesson 6's score and as today's progress.
        assertEquals(7, Utils.getLevel(a));
        assertEquals(7, Utils.getScore(a, 6));
        assertEquals(7, Utils.getTodayProgress(a));
        a.findViewById(R.id.next).performClick();
        assertStarted(a, TxtSrStudyActivity.class, 7);
        assertEquals("Greetings", a.getTitle().toString());
    }

    @Test
    public void txtSrSpokenAnswersPassAndOpenNextLesson() {
        Activity a = start(TxtSrStudyActivity.class, 7);
        for (int q = 0; q < 8; q++) {
            // Each answer is asked for with a speech recognition intent started for result, then
            // given by handing back a result list holding one phrase.
            a.findViewById(R.id.btnSpeak).performClick();
            Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
            // the recogniser drops accents: "el cafe" and "el te" go through speechRecReplacements
            String said = TxtSrStudyActivity.lessons.getRightAnswer(TxtSrStudyActivity.index).replace("é", "e");
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(said))));
        }
        // The toast after the last answer ends with the right-answer text.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(a.getString(R.string.your_answer_right)));
        assertEquals("Result: 8/8. " + a.getString(R.string.passPerfectExtra), text(a, R.id.resText));
        // 8/8 earns the perfect-pass line and raises level 7 to 8.
        assertEquals(8, Utils.getLevel(a));
        assertEquals(8, Utils.getScore(a, 7));
        assertEquals(8, Utils.getTodayProgress(a));
        a.findViewById(R.id.next).performClick();
        assertStarted(a, FormatedTextTextStudyActivity.class, 8);
    }

    @Test
    public void formatedTextTextRoundShowsCodeBoxPassesAndOpensNextLesson() {
        Activity a = start(FormatedTextTextStudyActivity.class, 8);
        FormatedTextTextStudyActivity.PlaceholderFragment f = fragment(a);
        TextView text = a.findViewById(R.id.theory_text_container).findViewById(R.id.theory_item);
        TextView code = a.findViewById(R.id.theory_code_container).findViewById(R.id.theory_item);
        for (int q = 0; q < 8; q++) {
            // The task text before <code> shows in the text box, and the part inside the tags in a
            // code box that is visible only for tasks containing <code>.
            String task = f.lessons.getTask(f.i);
            boolean hasCode = task.contains("<code>");
            assertEquals(hasCode, code.getVisibility() == View.VISIBLE);
            assertTrue(task.startsWith(text.getText().toString()));
            if (hasCode) assertTrue(task.contains(code.getText() + "</code>"));
            TextView right = answerView(a, f.lessons.getRightAnswer(f.i));
            right.performClick();
            assertEquals(R.drawable.green_round_background, bg(right));
            right.performClick();
        }
        assertEquals("Result: 8/8. " + a.getString(R.string.passPerfectExtra), text(a, R.id.question));
        // All eight right raise level 8 to 9 and store score 8.
        assertEquals(9, Utils.getLevel(a));
        assertEquals(8, Utils.getScore(a, 8));
        assertEquals(8, Utils.getTodayProgress(a));
        a.findViewById(R.id.next).performClick();
        assertStarted(a, AudioPuzzleStudyActivity.class, 9);
        // this screen keeps its result: back on it, next opens lesson 9 again
        assertEquals("Verbs", a.getTitle().toString());
        a.findViewById(R.id.next).performClick();
        assertStarted(a, AudioPuzzleStudyActivity.class, 9);
    }

    @Test
    public void formatedTextTextFailShowsFailExtraAndHelpOpensTheory() {
        Activity a = start(FormatedTextTextStudyActivity.class, 8);
        FormatedTextTextStudyActivity.PlaceholderFragment f = fragment(a);
        // Help opens lesson 8's theory with showTips, the help mode TheoryActivityTest checks.
        a.findViewById(R.id.help).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(TheoryActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(8, help.getIntExtra("pos", 0));
        assertTrue(help.getBooleanExtra("showTips", false));
        // Every answer wrong gives 0/8: the fail line, a visible skip button, no level change, no
        // level_8 score key and no progress.
        for (int q = 0; q < 8; q++) {
            TextView wrong = wrongView(a, answerView(a, f.lessons.getRightAnswer(f.i)));
            wrong.performClick();
            wrong.performClick();
        }
        assertEquals("Result: 0/8. " + a.getString(R.string.failExtra), text(a, R.id.question));
        assertEquals(View.VISIBLE, a.findViewById(R.id.skip).getVisibility());
        assertEquals(8, Utils.getLevel(a));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("level_8"));
        assertEquals(0, Utils.getTodayProgress(a));
        // After a fail, next restarts the round in place: nothing starts, the result line hides
        // and the answers return.
        a.findViewById(R.id.next).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, a.findViewById(R.id.question).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.answer1).getVisibility());
    }

    @Test
    public void audioPuzzleLastLessonCompletesAndRefreshRestarts() {
        // Spanish is made available before start, so the init success below shows play and speaks
        // question 0.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        Activity a = start(AudioPuzzleStudyActivity.class, 9);
        AudioPuzzleStudyActivity.PlaceholderFragment f = fragment(a);
        ShadowTextToSpeech tts = shadowOf(f.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(AudioPuzzleStudyActivity.lessons.getQuestionToPlay(0), tts.getLastSpokenText());
        // 24 parts are picked in all, the first one wrong, giving 23/24.
        for (int n = 0; n < 24; n++) {
            // i and j are static on the activity and are read afresh at each step.
            int i = AudioPuzzleStudyActivity.i;
            TextView right = answerView(a, AudioPuzzleStudyActivity.lessons.getRightAnswer(i, AudioPuzzleStudyActivity.j));
            TextView tap = n == 0 ? wrongView(a, right) : right;
            tap.performClick();
            assertEquals(R.drawable.green_round_background, bg(right));
            if (n == 0) assertEquals(R.drawable.red_round_background, bg(tap));
            // the picked parts build the spoken sentence
            assertTrue(AudioPuzzleStudyActivity.lessons.getQuestionToPlay(i).startsWith(text(a, R.id.question).trim()));
            tap.performClick();
        }
        // Lesson 9 ends with the complete line; skip and play hide, the level stays 9 and today's
        // progress is 23.
        assertEquals("Result: 23/24. " + a.getString(R.string.completeExtra), text(a, R.id.question));
        assertEquals(View.GONE, a.findViewById(R.id.skip).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(9, Utils.getLevel(a));
        assertEquals(23, Utils.getTodayProgress(a));
        // Next on the last lesson starts nothing; it clears the question, resets i to 0 and shows
        // play again.
        a.findViewById(R.id.next).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", text(a, R.id.question));
        assertEquals(0, AudioPuzzleStudyActivity.i);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }
}
