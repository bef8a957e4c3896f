package com.lanrinix.spanish300words2.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrinix.spanish300words2.R;
import com.lanrinix.spanish300words2.RewardSpendActivity;
import com.lanrinix.spanish300words2.TheoryActivity;
import com.lanrinix.spanish300words2.Utils;
import com.lanrinix.spanish300words2.container.WordsContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Drives each exercise activity through a round of 8 questions, then checks the result text, the
 * stored level, score and today's progress, and which activity the next or skip button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsExercisesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Stored before any activity is built, so every activity these tests create reads it at
        // creation.
        prefs.edit().putLong("adsTurnOff", 1).commit();
        // ShadowTextToSpeech treats a locale as available only once it is added, so the TTS
        // exercise can speak Spanish.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
    }

    @SuppressWarnings("unchecked")
    private <F> F start(Class<? extends AppCompatActivity> cls, int pos, int level) {
        prefs.edit().putInt("level", level).commit();
        AppCompatActivity a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("pos", pos)).setup().get();
        return (F) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Taps the 8 answers, the first `wrong` ones wrongly, checking the colours; a second tap moves on.
    private static void round(View root, Supplier<WordsContainer> words, IntSupplier index, int wrong) {
        int[] ids = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
        for (int q = 0; q < 8; q++) {
            // The choices and the right answer are read again for each question because the second
            // tap moves the index on.
            String[] choices = words.get().getAnswers(index.getAsInt()).split(";");
            int k = Arrays.asList(choices).indexOf(words.get().getRightAnswer(index.getAsInt()));
            // A wrong tap takes the button after the right one, wrapping round: k = 3 taps
            // answer1. This relies on the four choices being distinct.
            View tapped = root.findViewById(ids[q < wrong ? (k + 1) % 4 : k]);
            tapped.performClick();
            assertEquals(q < wrong ? R.drawable.red_round_background : R.drawable.green_round_background, res(tapped.getBackground()));
            // The right button turns green even when another one was tapped.
            assertEquals(R.drawable.green_round_background, res(root.findViewById(ids[k]).getBackground()));
            // Tapping the same button again moves to the next question.
            tapped.performClick();
        }
    }

    // Scrolls the view into the window as a user would and checks that all of it shows.
    private static void assertReachable(View v) {
        // immediate = true scrolls without animation, so the check below sees the final position.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(v.getGlobalVisibleRect(shown));
        // The whole height has to show, not just part of the view.
        assertEquals(v.getHeight(), shown.height());
    }

    private static int res(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static int icon(View root, int id) {
        return res(((ImageView) root.findViewById(id)).getDrawable());
    }

    private void assertResult(View root, int id, int right, int extra) {
        String text = ((TextView) root.findViewById(id)).getText().toString();
        // For example, 7 right answers gives "<result>: 7/8. <extra>".
        assertEquals(app.getString(R.string.result) + ": " + right + "/8. " + app.getString(extra), text);
    }

    private static Intent started(Activity a, Class<?> cls, int pos) {
        // Each call takes the next started activity in order. If none is left, this is null and
        // the test fails on the line below.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A missing "pos" reads as 0, so pos 0 also matches an intent that carries no "pos".
        assertEquals(pos, intent.getIntExtra("pos", 0));
        return intent;
    }

    @Test
    public void picTextRoundPassesAndOpensNextLesson() {
        PicTextStudyActivity.PlaceholderFragment f = start(PicTextStudyActivity.class, 1, 1);
        assertReachable(f.rootView.findViewById(R.id.next));
        round(f.rootView, () -> f.lessons, () -> f.questionIndex, 1);
        assertResult(f.rootView, R.id.tip, 7, R.string.passExtra);
        assertEquals(View.GONE, f.rootView.findViewById(R.id.question).getVisibility());
        assertEquals(View.GONE, f.rootView.findViewById(R.id.skip).getVisibility());
        assertEquals(2, Utils.getLevel(app));
        assertEquals(7, Utils.getScore(app, 1));
        assertEquals(7, Utils.getTodayProgress(app));
        f.rootView.findViewById(R.id.next).performClick();
        started(f.getActivity(), TextPicStudyActivity.class, 2);
    }

    @Test
    public void textPicFailOffersCoinsScreenWithoutCoinsAndRetryPasses() {
        // With no skips left, a failed round offers the coins screen instead of a skip.
        prefs.edit().putInt("skips", 0).commit();
        TextPicStudyActivity.PlaceholderFragment f = start(TextPicStudyActivity.class, 2, 2);
        View root = f.rootView;
        round(root, () -> f.lessons, () -> f.wordIndex, 3);
        assertResult(root, R.id.tip, 5, R.string.failExtra);
        assertEquals(2, Utils.getLevel(app));
        assertEquals(6, Utils.getScore(app, 2));
        assertEquals(5, Utils.getTodayProgress(app));
        assertEquals(R.mipmap.refresh, icon(root, R.id.next));
        assertEquals(R.mipmap.coin, icon(root, R.id.skip));
        root.findViewById(R.id.skip).performClick();
        started(f.getActivity(), RewardSpendActivity.class, 0);

        root.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.question).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tip).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.skip).getVisibility());
        round(root, () -> f.lessons, () -> f.wordIndex, 0);
        assertResult(root, R.id.tip, 8, R.string.passPerfectExtra);
        assertEquals(3, Utils.getLevel(app));
        assertEquals(8, Utils.getScore(app, 2));
        // Both rounds add to today's progress: 5 + 8 = 13.
        assertEquals(13, Utils.getTodayProgress(app));
        root.findViewById(R.id.next).performClick();
        started(f.getActivity(), TtsPicStudyActivity.class, 3);
    }

    @Test
    public void ttsPicSpeaksQuestionsAndAFailedReplaySkipsFreeToOpenLesson() {
        TtsPicStudyActivity.PlaceholderFragment f = start(TtsPicStudyActivity.class, 3, 3);
        ShadowTextToSpeech tts = shadowOf(f.tts);
        // The first question is spoken at once, with no dialog shown first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(0), tts.getLastSpokenText());
        tts.clearLastSpokenText();
        f.rootView.findViewById(R.id.question).performClick();
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(0), tts.getLastSpokenText());
        round(f.rootView, () -> TtsPicStudyActivity.lessons, () -> TtsPicStudyActivity.questionIndex, 0);
        // Each question is spoken as it appears, so after the round the last one spoken is
        // question 7.
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(7), tts.getLastSpokenText());
        assertResult(f.rootView, R.id.resText, 8, R.string.passPerfectExtra);
        assertEquals(4, Utils.getLevel(app));
        assertEquals(8, Utils.getScore(app, 3));
        assertEquals(8, Utils.getTodayProgress(app));
        f.rootView.findViewById(R.id.next).performClick();
        started(f.getActivity(), PicSrStudyActivity.class, 4);

        // This time the stored level (4) is already past this lesson. A failed round then offers a
        // free skip, which leaves the level and the best score (8) as they were.
        TtsPicStudyActivity.PlaceholderFragment g = start(TtsPicStudyActivity.class, 3, 4);
        round(g.rootView, () -> TtsPicStudyActivity.lessons, () -> TtsPicStudyActivity.questionIndex, 3);
        assertResult(g.rootView, R.id.resText, 5, R.string.failExtra);
        assertEquals(R.mipmap.next, icon(g.rootView, R.id.skip));
        g.rootView.findViewById(R.id.skip).performClick();
        started(g.getActivity(), PicSrStudyActivity.class, 4);
        assertEquals(4, Utils.getLevel(app));
        assertEquals(3, Utils.getSkipsCount(app));
        assertEquals(8, Utils.getScore(app, 3));
    }

    private static void speak(View root, String words) {
        // Taps the speak button, checks that a speech recognizer was asked for, and answers it
        // with the given words as the only result.
        Activity a = (Activity) root.getContext();
        root.findViewById(R.id.btnSpeak).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    }

    @Test
    public void picSrTakesSpokenAnswersAndATypedCorrection() {
        PicSrStudyActivity.PlaceholderFragment f = start(PicSrStudyActivity.class, 4, 4);
        View root = f.rootView;
        assertReachable(root.findViewById(R.id.btnSpeak));
        speak(root, "xyz");
        EditText edit = root.findViewById(R.id.editAnswer);
        assertEquals("xyz", edit.getText().toString());
        for (int id : new int[]{R.id.editAnswer, R.id.check, R.id.answerWarn}) {
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, root.findViewById(R.id.answer1).getVisibility());
        root.findViewById(R.id.check).performClick();
        assertEquals("xyz. " + app.getString(R.string.your_answer_wrong), ShadowToast.getTextOfLatestToast());
        // A wrong answer keeps the exercise on the same word.
        assertEquals(0, PicSrStudyActivity.wordIndex);
        edit.setText(PicSrStudyActivity.lessons.getRightAnswer(0));
        root.findViewById(R.id.check).performClick();
        assertEquals(1, PicSrStudyActivity.wordIndex);
        assertEquals(View.GONE, root.findViewById(R.id.editAnswer).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.answer1).getVisibility());
        // Spoken without accents: the speechRecReplacements rules restore limón and árbol.
        for (int q = 1; q < 8; q++) {
            String right = PicSrStudyActivity.lessons.getRightAnswer(PicSrStudyActivity.wordIndex);
            // NFD splits each accent into a combining mark, which is then removed: "limón" becomes
            // "limon".
            speak(root, Normalizer.normalize(right, Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
            assertEquals(right + ". " + app.getString(R.string.your_answer_right), ShadowToast.getTextOfLatestToast());
        }
        assertResult(root, R.id.resText, 8, R.string.passPerfectExtra);
        assertEquals(5, Utils.getLevel(app));
        assertEquals(8, Utils.getScore(app, 4));
        assertEquals(8, Utils.getTodayProgress(app));
        root.findViewById(R.id.next).performClick();
        started(f.getActivity(), TextText2StudyActivity.class, 5);
    }

    @Test
    public void textText2HelpPassAtSixAndPaidSkipAfterFail() {
        TextText2StudyActivity.PlaceholderFragment f = start(TextText2StudyActivity.class, 5, 5);
        f.rootView.findViewById(R.id.help).performClick();
        assertTrue(started(f.getActivity(), TheoryActivity.class, 5).getBooleanExtra("showTips", false));
        round(f.rootView, () -> f.lessons, () -> f.i, 2);
        assertResult(f.rootView, R.id.question, 6, R.string.passExtra);
        assertEquals(6, Utils.getLevel(app));
        assertEquals(6, Utils.getTodayProgress(app));
        f.rootView.findViewById(R.id.next).performClick();
        started(f.getActivity(), TextTextStudyActivity.class, 6);
        assertEquals("El and la", f.getActivity().getTitle().toString());

        // Built again at level 5. Three wrong answers (5/8) fail, and the paid skip spends a skip
        // and still raises the level to 6.
        TextText2StudyActivity.PlaceholderFragment g = start(TextText2StudyActivity.class, 5, 5);
        round(g.rootView, () -> g.lessons, () -> g.i, 3);
        assertResult(g.rootView, R.id.question, 5, R.string.failExtra);
        assertEquals(R.mipmap.next_paid, icon(g.rootView, R.id.skip));
        g.rootView.findViewById(R.id.skip).performClick();
        assertEquals(6, Utils.getLevel(app));
        assertEquals(2, Utils.getSkipsCount(app));
        started(g.getActivity(), TextTextStudyActivity.class, 6);
    }
}
