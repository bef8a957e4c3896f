/*
 * Runs a listening quiz in which the activity loads one lesson's word list into a shared static
 * WordsContainer. Its fragment speaks each question through Android text-to-speech and shows four
 * image answers named by the lesson data. A first tap scores and colours the answers, a later tap
 * moves questionIndex on, and after the last of max questions lastStep compares the right count
 * with success to pass, fail or finish. The lesson number, question index and container are
 * static, so the activity and fragment share them, and onCreate must fill lessons before the
 * fragment reads it.
 */
package com.lanrinix.spanish300words2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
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
import com.lanrinix.spanish300words2.container.WordsContainer;

import java.util.Locale;

public class TtsPicStudyActivity extends AppCompatActivity {
    /**
     * max is both the question count passed to WordsContainer and the bound in nextWord; success
     * is the minimum right count to pass, so with 8 and 6 a score of 6 passes and 5 fails.
     */
    static int max = 8;
    static int success = 6;
    /**
     * Zero-based question within the current lesson, read by every fragment method that looks up
     * lessons.
     */
    static int questionIndex;
    /**
     * One-based lesson number; it is bumped in place when moving on, so it must be set again
     * before a new lesson's container is built.
     */
    static int currentPos;
    static float speechRate = 1.0f;
    /**
     * Built from R.string.lang with an empty country and used as the speech language.
     */
    private static Locale localeSource;
    /**
     * Public and static so the nested fragment can read it and the retry path can replace it.
     */
    public static WordsContainer lessons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        localeSource = new Locale(getString(R.string.lang), "");

        // Statics outlive the activity, so the index is reset here or a new lesson would start
        // where the last one ended.
        questionIndex = 0;
        // Defaults to lesson 1 when "pos" is absent, though the extras bundle itself must exist.
        currentPos = getIntent().getExtras().getInt("pos", 1);
        // Resolves the array by name, e.g. pos 3 looks up R.array.Lesson_3; getIdentifier gives 0
        // when no such array exists.
        int lessonSourceId = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        // The lessons title array is zero-based while pos is one-based, hence the minus one.
        String partTitle = getResources().getStringArray(R.array.lessons)[currentPos - 1];
        lessons = new WordsContainer(partTitle, getResources().getStringArray(lessonSourceId), currentPos, max);
        setTitle(lessons.getTitle());
        // On recreation the fragment manager restores the old fragment, so adding only on first
        // creation avoids stacking two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends BaseStudyFragment {

        TextToSpeech tts;
        /**
         * right counts correct answers in the current run, lastAnswer holds the chosen button 1 to
         * 4, and isAnswered turns a second tap into an advance instead of a rescore.
         */
        int right = 0;
        int lastAnswer = 0;
        boolean isAnswered = false;
        private ImageView question;
        View rootView;
        private FirebaseAnalytics mFirebaseAnalytics;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Needs a context, so it is fetched on attach; the skip buttons in lastStep log
            // through it.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The engine starts asynchronously and onInit runs later, so the first question is
            // spoken there again once the engine is ready.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
                    if (status == TextToSpeech.SUCCESS) {
                        // Note that a language may not be available, and the result will indicate this.
                        tts.setSpeechRate(speechRate);
                        // A missing or unsupported language only shows a warning; speaking is
                        // still attempted afterwards.
                        int result = tts.setLanguage(localeSource);
                        if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // Language is not available.
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String warningText = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path),
                                    getString(R.string.tts_path_lang));
                            showWarning(title, warningText);
                        }
                        // Repeats the current question because the speak call made from
                        // setUpTheory can run before the engine has finished initialising.
                        tts.speak(lessons.getQuestion(questionIndex), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String warningText = String.format("%s %s\n\n%s", getString(R.string.tts), getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(title, warningText);
                    }
                }
            });

            // Must be inflated before setUpTheory, which looks up every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_tts_pic, container, false);
            setUpTheory();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // onCreateView builds a new engine each time, so the old one is stopped and released
            // with its view.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Resets score and index, hides skip and restores the play image; used on first display
         * and when a lesson is retried.
         */
        public void setUpTheory() {
            right = 0;
            questionIndex = 0;
            final ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);
            question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            question.setImageResource(R.mipmap.play);

            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the question image replays the current word.
                    tts.speak(lessons.getQuestion(questionIndex), TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            ((TextView) rootView.findViewById(R.id.resText)).setText("");
            ImageView nextBtn = rootView.findViewById(R.id.next);
            nextBtn.setImageResource(R.mipmap.next);
            ShowcaseUtils.show(getActivity(), question, getResources().getString(R.string.common_title), getString(R.string.tts_pic_1), "tts_pic_1");
            // Replaced at once by updateWords, which rebinds next to nextWord.
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWords();
                }
            });

            updateWords();
        }

        /**
         * drawableName is a mipmap name from the lesson data and pos the button number passed to
         * answer; the blue background clears the green or red left by the previous question.
         */
        private void setUpAnswer(String drawableName, int viewId, final int pos) {
            ImageView btn = rootView.findViewById(viewId);
            btn.setBackgroundResource(R.drawable.blue_round_background);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(pos);
                }
            });
            // getIdentifier returns 0 when no mipmap has that name.
            int imageResource = getResources().getIdentifier(drawableName, "mipmap", getContext().getPackageName());
            btn.setImageResource(imageResource);
        }

        public void updateWords() {
            isAnswered = false;
            String answers = lessons.getAnswers(questionIndex);
            // The answers string must hold at least four names separated by ";"; fewer throws on
            // the indexing below, and extra names are ignored.
            final String[] words = answers.split(";");

            ((ImageView)rootView.findViewById(R.id.next)).setImageResource(R.mipmap.next);
            // Rebinding is needed because lastStep points this button at retry or next-lesson
            // logic.
            rootView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextWord();
                }
            });

            setUpAnswer(words[0], R.id.answer1, 1);
            setUpAnswer(words[1], R.id.answer2, 2);
            setUpAnswer(words[2], R.id.answer3, 3);
            setUpAnswer(words[3], R.id.answer4, 4);
            tts.speak(lessons.getQuestion(questionIndex), TextToSpeech.QUEUE_FLUSH, null);
        }

        public void answer(int answer) {
            // Once a question is scored, tapping any answer moves on instead of changing the
            // score.
            if (isAnswered) {
                nextWord();
                return;
            }
            lastAnswer = answer;
            isAnswered = true;
            checkAnswer();
        }

        public void nextWord() {
            // An ad is requested after the second question, so it can be ready by the end of the
            // lesson.
            if (questionIndex == 1) {
                loadAd();
            }
            if (questionIndex == 2) {
                final ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "tts_pic_3");
            }
            // With max 8 the indices run 0 to 7; at 7 the lesson is finished and the else branch
            // runs.
            if (questionIndex < max - 1) {
                questionIndex++;
                updateWords();
            } else {
                showAd();

                // lastStep runs here when ads are off, not due, or no interstitial is loaded;
                // otherwise a callback is attached to the interstitial.
                if (!Utils.isAdsOn(getActivity().getBaseContext()) || !Utils.isAdTime(getActivity().getBaseContext()) || interstitial == null) {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                } else {
                    interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("TAG", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The reference is cleared once shown so the same ad is not shown
                            // twice.
                            interstitial = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                }
            }
        }

        private void lastStep() {
            final boolean isLevelFailed = right < success;
            // True when the stored level number is past this lesson.
            final boolean isNextLevelAvailable = Utils.getLevel(getContext()) > currentPos;
            // False only on the final entry of R.array.lessons, e.g. lesson 30 of 30.
            boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;
            boolean haveSkips = Utils.getSkipsCount(getContext()) > 0;
            final ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button is shown only when a lesson that is not the last one is failed.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
            }
            if (isNotLastLevel && isLevelFailed) {
                if (!isNextLevelAvailable) {
                    // When the next lesson is not yet reached, a stored skip count above zero
                    // offers a paid skip; otherwise the button opens RewardSpendActivity.
                    if (haveSkips) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Re-checked at tap time; on success it raises the level, takes
                                // one skip, logs the spend and opens the next lesson.
                                if (Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    Utils.updateSkipsCount(getContext(), -1);
                                    Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                    nextLesson(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        skip.setImageResource(R.mipmap.coin);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent i = new Intent(getContext(), RewardSpendActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
                    }
                } else {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The next lesson is already reached, so it opens directly, without
                            // the CLEAR_TOP flag nextLesson adds.
                            currentPos++;
                            Intent activityToStart = Utils.getActivityToStart(getContext(), currentPos, false);
                            activityToStart.putExtra("pos", currentPos);
                            startActivity(activityToStart);
                        }
                    });
                }
            }
            // Builds text such as "Result: 7/8. " with the localised label, then one of several
            // endings is appended.
            String result = String.format("%s: %s/%s. ", getString(R.string.result), right, max);
            final ImageView nextBtn = rootView.findViewById(R.id.next);
            final TextView resText = rootView.findViewById(R.id.resText);
            // On the final lesson the score is saved whether or not it passed, and next becomes a
            // retry.
            if (!isNotLastLevel) {
                nextBtn.setImageResource(R.mipmap.refresh);
                promoSetUp(question, resText, result + getString(R.string.completeExtra), R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                nextBtn.setImageResource(R.mipmap.refresh);
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_5), "tts_pic_5");
                promoSetUp(question, resText, result + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // The level is raised only when this lesson is the current one, so replaying an
                // earlier lesson doesn't skip ahead.
                if (Utils.getLevel(getContext()) == currentPos){
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), nextBtn, getResources().getString(R.string.common_title), getString(R.string.common_4), "tts_pic_4");
                // A perfect score, e.g. 8 of 8, gets its own ending and promo string.
                if (right == max) {
                    promoSetUp(question, resText, result + getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(question, resText, result + getString(R.string.passExtra), R.string.otherApp);
                }
            }
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is reset for either outcome.
                    questionIndex = 0;
                    // A pass on a lesson that isn't the last opens the next one; otherwise the
                    // same lesson is rebuilt and restarted.
                    if (!isLevelFailed && isNotLastLevel) {
                        nextLesson(v.getContext());
                    } else {
                        int lessonSourceId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        String partTitle = getResources().getStringArray(R.array.lessons)[currentPos - 1];
                        // A fresh container for the same lesson replaces the shared one before
                        // setUpTheory starts over.
                        lessons = new WordsContainer(partTitle, getResources().getStringArray(lessonSourceId), currentPos, max);
                        setUpTheory();
                    }
                }
            });
        }

        private void nextLesson(Context context) {
            // The shared lesson number is raised before the intent is built, so the started screen
            // receives the new "pos".
            currentPos++;
            Intent activityToStart = Utils.getActivityToStart(context, currentPos, false);
            activityToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityToStart.putExtra("pos", currentPos);
            startActivity(activityToStart);
        }

        public void checkAnswer() {
            // Scores by comparing the chosen name with the right answer ignoring case, then
            // colours the buttons.
            String answers = lessons.getAnswers(questionIndex);
            final String[] words = answers.split(";");
            // lastAnswer is one-based, so button 2 reads words[1].
            String answer = words[lastAnswer - 1];
            if (answer.equalsIgnoreCase(lessons.getRightAnswer(questionIndex))) {
                right++;
            }

            // Defaults to answer4 so the showcase call always gets a view even when lastAnswer
            // matches no case.
            View answerView = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    answerView = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    answerView = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    answerView = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    answerView = rootView.findViewById(R.id.answer4);
                    break;
                default:
                    break;
            }
            ShowcaseUtils.show(getActivity(), answerView, getResources().getString(R.string.common_title), getString(R.string.common_2), "tts_pic_2");
        }

        private void updateAnswersView(View view) {
            // A right pick adds to today's progress and turns green; a wrong pick turns red and
            // the correct button green.
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            } else {
                View rightAnswerView = getRightAnswerView();
                rightAnswerView.setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Matches with exact case and falls back to 4, so a right answer that matches none of the
         * first three names maps to answer4.
         */
        private int getRightAnswerPosition() {
            String answers = lessons.getAnswers(questionIndex);
            final String[] words = answers.split(";");
            if (lessons.getRightAnswer(questionIndex).equals(words[0])) {
                return 1;
            } else if (lessons.getRightAnswer(questionIndex).equals(words[1])) {
                return 2;
            } else if (lessons.getRightAnswer(questionIndex).equals(words[2])) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Maps the right position to its button; positions are always 1 to 4, so the default
         * leaves view null only in theory.
         */
        private View getRightAnswerView() {
            View view = null;
            switch (getRightAnswerPosition()) {
                case 1:
                    view = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    view = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    view = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    view = rootView.findViewById(R.id.answer4);
                    break;
                default:
                    break;
            }
            return view;
        }
    }
}
