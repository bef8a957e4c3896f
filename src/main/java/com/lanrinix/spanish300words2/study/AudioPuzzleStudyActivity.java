/*
 * Runs a listening quiz for one lesson. The activity builds an AudioPuzzleContainer from
 * string-array resources for the lesson position passed in the intent, and its fragment speaks
 * each question with TextToSpeech and offers up to four choices per step. Progress lives in static
 * fields that the activity and fragment share: i is the question, j the step within it, currentPos
 * the lesson number and lessons the data. Each step runs updateWords, then answer and checkAnswer
 * on the first tap, then nextSubWord on the second tap, until i reaches max. nextWord then either
 * shows an interstitial or calls lastStep, which scores the run and stores level and score through
 * Utils.
 */
package com.lanrinix.spanish300words2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.spanish300words2.R;
import com.lanrinix.spanish300words2.RewardSpendActivity;
import com.lanrinix.spanish300words2.ShowcaseUtils;
import com.lanrinix.spanish300words2.Utils;
import com.lanrinix.spanish300words2.container.AudioPuzzleContainer;

import java.util.Locale;

public class AudioPuzzleStudyActivity extends AppCompatActivity {

    /**
     * Static so the fragment and its click listeners read the same container; onCreate replaces
     * it, and so does the retry path in lastStep.
     */
    public static AudioPuzzleContainer lessons;
    static float speechRate = 1;
    /**
     * Index of the current question in lessons; the TTS callback, the play button and every answer
     * lookup read it.
     */
    static int i = 0;
    /**
     * Index of the step inside question i; it runs from 0 to lessons.getAnswersCount(i) - 1 before
     * i advances.
     */
    static int j = 0;
    /**
     * Number of questions a run covers; it is passed to AudioPuzzleContainer and ends the loop in
     * nextSubWord.
     */
    static int max = 8;
    static int success = 6;
    /**
     * 1-based lesson number; array lookups use currentPos - 1, and the skip and next handlers
     * increment it before starting the next lesson.
     */
    static int currentPos = 0;
    private static Locale localeSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_study);
        localeSource = new Locale(getString(R.string.lang), "");
        // Defaults to lesson 1 when the extra is absent, but getExtras() returns null if the
        // intent carries no extras at all.
        currentPos = getIntent().getExtras().getInt("pos", 1);
        // Resolves the resource array named Lesson_<pos> at runtime, so lesson 3 reads
        // R.array.Lesson_3; a missing array gives id 0 and getStringArray then throws.
        int subLessonsId = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new AudioPuzzleContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(subLessonsId), max);

        // The fragment is only added on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new PlaceholderFragment())
                .commit();
        }
    }

    /**
     * Holds all quiz state for one run: the shuffled choices, which button was tapped, the count
     * of right answers, and whether the current step is already answered.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Set in onAttach and used only by the skip buttons in lastStep to log coin use and button
         * selection.
         */
        private FirebaseAnalytics mFirebaseAnalytics;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        View rootView;
        /**
         * Shuffled choices for the current step; index 0 holds the text appended to the question,
         * and indexes 1 to 4 feed the four answer buttons.
         */
        String[] answers;
        /**
         * 0 means the next button was used to reveal the answer, and 1 to 4 mean that answer
         * button; checkAnswer switches on this value.
         */
        int lastAnswer = 0;
        /**
         * Count of correct taps in this run; setUpTheory resets it, and lastStep compares it with
         * the total step count.
         */
        int right = 0;
        /**
         * Makes the second tap on any button advance instead of answering again.
         */
        boolean isAnswered = false;
        TextToSpeech tts;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The listener runs asynchronously after the engine binds, and by then rootView is
            // normally inflated below; it speaks question i because updateWords skips speaking for
            // i == 0.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);

                        // Either result means the voice cannot speak the lesson language, so a
                        // warning replaces the automatic playback.
                        if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
                            Log.e("error", "This Language is not supported");

                            showWarning(String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title)),
                                    String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text),
                                            getString(R.string.tts_path), getString(R.string.tts_path_lang)));
                        } else {
                            rootView.findViewById(R.id.play).setVisibility(View.VISIBLE);
                            tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null);
                        }
                    } else {
                        Log.e("error", "Tts initilization Failed!");

                        showWarning(getString(R.string.tts_init_failed_title), String.format("%s %s\n\n%s",
                                getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path)));
                    }
                }
            });

            // Inflated after the TTS engine is created, and before setUpTheory, which looks up
            // every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_audio_puzzle, container, false);

            // The indexes are static, so they must be reset here or a new fragment would resume
            // where the last run stopped.
            i = 0;
            j = 0;

            setUpTheory();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Stops playback and releases the engine bound in onCreateView; tts is null only if
            // onCreateView never ran.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Prepares the screen for a fresh run: the title, the play button that replays question i,
         * and the question area, with skip and download hidden. It then loads the first step; the
         * retry button in lastStep calls it too.
         */
        public void setUpTheory() {
            right = 0;

            getActivity().setTitle(lessons.getTitle());

            ImageView play = rootView.findViewById(R.id.play);
            play.setVisibility(View.VISIBLE);
            // The lambda reads the static i at tap time, so the button always replays the current
            // question.
            play.setOnClickListener(v -> tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null));

            rootView.findViewById(R.id.skip).setVisibility(View.GONE);

            View v = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), v, getResources().getString(R.string.common_title), getString(R.string.au_pzl_1), "au_pzl_1");

            TextView question = rootView.findViewById(R.id.question);
            question.setMovementMethod(ScrollingMovementMethod.getInstance());
            question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_puzzle_question_size));
            question.setText("");
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Placeholder wiring; updateWords at once rebinds next to answer(0).
            next.setOnClickListener(v1 -> updateWords());
            rootView.findViewById(R.id.download).setVisibility(View.GONE);

            updateWords();
        }

        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);
            isAnswered = false;
            // The question text builds up across the steps of one question, so it is cleared only
            // at its first step.
            if (j == 0) {
                question.setText("");
            }

            // Question 0 is spoken by the TTS init callback, so only later questions are spoken
            // here, once per question.
            if (i > 0 && j == 0) {
                tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null);
            }

            // The raw entry is a semicolon list: the question fragment first, then the choices.
            // Two choices show buttons 1 and 2, and up to four fill every button.
            answers = Utils.shuffle(lessons.getAnswers(i, j).split(";"), 1);

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Tapping next before choosing counts as giving up: answer(0) reveals the right answer
            // without scoring.
            next.setOnClickListener(v -> answer(0));

            TextView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(v -> answer(1));
            answer1.setText(answers[1]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(v -> answer(2));
            answer2.setText(answers[2]);

            TextView answer3 = rootView.findViewById(R.id.answer3);

            // Buttons 3 and 4 are hidden when the step has fewer choices, so their stale listeners
            // cannot be tapped.
            if (answers.length > 3) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener(v -> answer(3));
                answer3.setText(answers[3]);
                answer3.setVisibility(View.VISIBLE);
            }
            else {
                answer3.setVisibility(View.GONE);
            }

            TextView answer4 = rootView.findViewById(R.id.answer4);

            if (answers.length > 4) {
                answer4.setBackgroundResource(R.drawable.blue_round_background);
                answer4.setOnClickListener(v -> answer(4));
                answer4.setText(answers[4]);
                answer4.setVisibility(View.VISIBLE);
            }
            else {
                answer4.setVisibility(View.GONE);
            }
        }

        /**
         * Every button routes here, so one tap answers and the following tap on any button moves
         * on.
         */
        public void answer(int input) {
            if (isAnswered) {
                nextSubWord();
            }
            else {
                lastAnswer = input;
                isAnswered = true;
                checkAnswer();
            }
        }

        /**
         * Advances the step counters. When j is on the last step of question i, say
         * getAnswersCount(i) = 3 and j = 2, it sets j = 0 and i++; otherwise only j grows.
         */
        public void nextSubWord() {
            if (i < max && j >= lessons.getAnswersCount(i) - 1) {
                j = 0;
                i++;
            }
            else {
                j++;
            }

            // The ad is loaded when question 1 begins, long before nextWord needs it at the end of
            // the run.
            if (i == 1) {
                if (j == 0) {
                    loadAd();
                }
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "au_pzl_3");
            }

            // Once i reaches max, for example after the last step of question 7 with max 8,
            // control passes to nextWord to end the run.
            if (i < max) {
                updateWords();
            }
            else {
                nextWord();
            }
        }

        /**
         * From nextSubWord this runs with i already at max, so it takes the ending branch; the
         * increment branch only applies when i < max - 1.
         */
        public void nextWord() {
            j = 0;

            if (i == 1) {
                loadAd();
            }

            if (i < max - 1) {
                i++;
                updateWords();
            }
            else {
                // When an ad is loaded and due, the callback only clears interstitial and logs,
                // and lastStep is not reached on that path; otherwise lastStep runs at once.
                showAd();

                if (Utils.isAdsOn(getActivity().getBaseContext()) && Utils.isAdTime(getActivity().getBaseContext()) && interstitial != null) {
                    interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Cleared once shown so the same interstitial object is not reused.
                            interstitial = null;
                            Log.d("TAG", "The ad was shown.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            Log.d("TAG", "The ad failed to show.");
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        /**
         * Builds the result screen. It scores the run, updates level and score, shows the skip
         * button on a failed lesson, and sets next to either continue or retry.
         */
        private void lastStep() {
            // Shadows the static max: here it is the total number of steps across all questions,
            // the basis for the score.
            int max = lessons.getAnswersCount();
            // A run fails when more than 5 steps were missed; with 20 steps, 14 right fails and 15
            // passes.
            boolean isFail = right < max - 5;
            // True when a level above this lesson was already unlocked, so skipping needs no coin.
            boolean isCompleted = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            boolean isNotLast = currentPos < getResources().getStringArray(R.array.lessons).length;

            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only on a failed lesson that has a next lesson.
            if (isNotLast && isFail) {
                skip.setVisibility(View.VISIBLE);

                if (!isCompleted) {
                    if (isSkipAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        // Availability is checked again on tap, because the skip count may have
                        // changed since the button was set up.
                        skip.setOnClickListener(v -> {
                            if (Utils.isSkipAvailable(getContext())) {
                                Utils.updateLevel(getContext());
                                Utils.updateSkipsCount(getContext(), -1);
                                Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                nextLesson(getContext());
                            } else {
                                Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        skip.setImageResource(R.mipmap.coin);
                        // With no skips left, the button sends the user to RewardSpendActivity
                        // instead.
                        skip.setOnClickListener(v -> {
                            Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                            Intent reward = new Intent(getContext(), RewardSpendActivity.class);
                            reward.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(reward);
                        });
                    }
                } else {
                    skip.setImageResource(R.mipmap.next);
                    // For an already unlocked next lesson, skipping is free and only moves
                    // currentPos forward.
                    skip.setOnClickListener(v -> {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    });
                }
            }

            String result = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            rootView.findViewById(R.id.play).setVisibility(View.GONE);
            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView question = rootView.findViewById(R.id.question);

            // On the last lesson no next lesson exists, so next becomes a restart, whatever the
            // score.
            if (!isNotLast) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, question, result + getString(R.string.completeExtra), R.string.nextApp);
            } else if (isFail) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "au_pzl_5");
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, question, result + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // Unlocks the next lesson only when this lesson is the user's current level, so
                // replaying older lessons never raises the level.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }

                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "au_pzl_4");

                // The score maps from the miss count; with 20 steps, 20 right gives 8, 16 to 19
                // give 7, and exactly 15 gives 6.
                if (right == max) {
                    Utils.setScore(getContext(), currentPos, 8);
                } else if (right > max - 5) {
                    Utils.setScore(getContext(), currentPos, 7);
                } else if (right == max - 5) {
                    Utils.setScore(getContext(), currentPos, 6);
                } else {
                    Utils.setScore(getContext(), currentPos, 5);
                }

                if (right == max) {
                    promoSetUp(download, question, result + getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(download, question, result + getString(R.string.passExtra), R.string.otherApp);
                }
            }

            // The next button either opens the next lesson (on a pass that is not the last
            // lesson) and keeps this result screen, or retries: it reloads lessons for the current
            // position and restarts this fragment.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The step counters are static and shared, so they reset before either
                    // starting the next lesson or rerunning this one.
                    i = 0;
                    j = 0;

                    if (!isFail && isNotLast) {
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {
                        int subLessonsId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new AudioPuzzleContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(subLessonsId), AudioPuzzleStudyActivity.max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Shares the skip path's side effect: the static currentPos grows before the next lesson
         * opens, with FLAG_ACTIVITY_CLEAR_TOP.
         */
        private void nextLesson(Context context) {
            currentPos++;

            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        public void checkAnswer() {
            // A tap scores only when the chosen text matches the right answer, ignoring case;
            // answer(0) never scores.
            if (lastAnswer != 0 && answers[lastAnswer].equalsIgnoreCase(lessons.getRightAnswer(i, j))) {
                right++;
            }

            // Starts as answer4, which the showcase anchors to for cases 0 and 4, since those
            // branches leave v unchanged.
            View v = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 0:
                    getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                    TextView question = rootView.findViewById(R.id.question);
                    // Appends the first semicolon field of the unshuffled entry to the accumulated
                    // question text, rendered as HTML.
                    question.setText(Html.fromHtml(question.getText() + " " + lessons.getAnswers(i, j).split(";")[0]));
                    break;
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    v = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    v = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    v = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }

            ShowcaseUtils.show(getActivity(), v, getResources().getString(R.string.common_title), getString(R.string.common_2), "au_pzl_2");
        }

        /**
         * Colours the tapped button green when it holds the right answer; otherwise it turns red
         * and the right button green. A correct tap also adds to today's progress.
         */
        private void updateAnswersView(TextView answer) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(answer.getContext());
                answer.setBackgroundResource(R.drawable.green_round_background);
            }
            else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answer.setBackgroundResource(R.drawable.red_round_background);
            }

            TextView question = rootView.findViewById(R.id.question);
            question.setText(Html.fromHtml(question.getText() + " " + lessons.getAnswers(i, j).split(";")[0]));
        }

        /**
         * Maps the right answer to its button index with exact equals; a miss on 1 to 3 returns 4
         * without checking answers[4].
         */
        private int getRightAnswerPosition() {
            String right = lessons.getRightAnswer(i, j);
            try {
                if (right.equals(answers[1])) {
                    return 1;
                } else if (right.equals(answers[2])) {
                    return 2;
                } else if (right.equals(answers[3])) {
                    return 3;
                } else {
                    return 4;
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                // With only three entries, answers[3] overflows when the right answer is not in
                // slot 1 or 2. The rethrow adds the lesson, position, raw entry and expected
                // answer to the message.
                throw new ArrayIndexOutOfBoundsException(String.format("Lesson %s. Pos(%s,%s) - %s. Right : %s",
                        currentPos, i, j, lessons.getAnswers(i, j), right));
            }
        }

        /**
         * Turns the position from getRightAnswerPosition into its button view, for green
         * highlighting in checkAnswer and updateAnswersView.
         */
        private TextView getRightAnswerView() {
            switch (getRightAnswerPosition()) {
                case 1:
                    return rootView.findViewById(R.id.answer1);
                case 2:
                    return rootView.findViewById(R.id.answer2);
                case 3:
                    return rootView.findViewById(R.id.answer3);
                case 4:
                    return rootView.findViewById(R.id.answer4);
                default:
                    return null;
            }
        }
    }
}
