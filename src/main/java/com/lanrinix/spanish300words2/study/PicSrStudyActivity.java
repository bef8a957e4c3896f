/*
 * Runs a picture lesson in which the learner names each pictured word aloud. Speech recognition
 * grades each answer, and a typed correction is the fallback. The activity reads the 1-based
 * lesson number from the "pos" extra, loads that lesson's word array into a static WordsContainer,
 * and hosts the fragment that runs the quiz. Activity and fragment share state through static
 * fields: lesson number, container and word index. The fragment walks wordIndex from 0 to max - 1
 * through updateWords and nextWord and counts accepted answers in right. At the end, lastStep
 * grades the run, stores score and level, and wires the retry, advance and skip buttons.
 */
package com.lanrinix.spanish300words2.study;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Locale;

public class PicSrStudyActivity extends AppCompatActivity {

    /**
     * Number of words per lesson. It is passed to WordsContainer, bounds the last index (max - 1)
     * and is the score denominator.
     */
    static int max = 8;
    /**
     * Minimum correct answers needed to pass: with max 8, a run of 6/8 passes and 5/8 fails.
     */
    static int success = 6;
    /**
     * 1-based lesson number shared with the fragment. It indexes R.array.lessons at currentPos - 1
     * and names the Lesson_<n> array, and the fragment increments it before launching the next
     * lesson.
     */
    static int currentPos;
    static float speechRate = 1f;
    public static WordsContainer lessons;
    /**
     * Index of the word being asked, reset to 0 at each start or retry. onActivityResult uses it
     * to pick the correct answer, so it must stay in step with the shown picture.
     */
    static int wordIndex;
    /**
     * Locale for text-to-speech, built from the lang string with no country. speechInputLang below
     * is the recognizer's EXTRA_LANGUAGE.
     */
    private static Locale localeSource;
    private static String speechInputLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        speechInputLang = getString(R.string.speechInputLang);
        localeSource = new Locale(getString(R.string.lang), "");
        wordIndex = 0;

        // The launching intent is expected to carry extras. A missing "pos" key falls back to
        // lesson 1.
        Bundle bundle = getIntent().getExtras();
        currentPos = bundle.getInt("pos", 1);
        // Resolves the word array by name at runtime: pos 3 looks up the array resource Lesson_3.
        int id = getResources()
                .getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new WordsContainer(
                getResources().getStringArray(R.array.lessons)[currentPos - 1],
                getResources().getStringArray(id),
                currentPos,
                max);
        setTitle(lessons.getTitle());
        // Add the fragment only on a fresh start, because after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Quiz screen that owns text-to-speech, the answer views and the score of the current run. All
     * lesson data comes from the activity's static fields.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {
        /**
         * Request code that ties the recognizer's result back to onActivityResult.
         */
        private static final int REQ_CODE_SPEECH_INPUT = 100;
        View rootView;
        TextToSpeech tts;
        /**
         * Accepted answers in the current run, compared with success in lastStep; setUpTheory
         * resets it to 0.
         */
        int right = 0;
        private ImageView btnSpeak;
        private FirebaseAnalytics mFirebaseAnalytics;

        int lastAnswer = 0;
        boolean isAnswered = false;
        
        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Rate and language are applied asynchronously in onInit. A failed init or an
            // unsupported or missing language only shows a warning, and the quiz still runs.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);

                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s",
                                    getString(R.string.lang),
                                    getString(R.string.tts_lang_not_supported_title));
                            String message = String.format("%s\n\n%s %s",
                                    getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path),
                                    getString(R.string.tts_path_lang));
                            showWarning(title, message);
                        }
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String message = String.format("%s %s\n\n%s",
                                getString(R.string.tts),
                                getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(title, message);
                    }
                }
            });

            rootView = inflater.inflate(R.layout.fragment_study_pic_sr, container, false);

            setUpTheory();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Stop and release the engine together with the view; onCreateView creates a new one.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Resets the score, the index and the screen to the start of a run, then shows word 0
         * through updateWords. lastStep's retry button calls this again after rebuilding lessons.
         */
        public void setUpTheory() {
            right = 0;
            wordIndex = 0;

            ImageView question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            // Question images are mipmaps found by the name the container returns, so each
            // question entry must match a mipmap resource name.
            question.setImageResource(getResources().getIdentifier(lessons.getQuestion(0), "mipmap", getContext().getPackageName()));

            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);
            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptSpeechInput();
                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.pic_sr_1), "pic_sr_1");

            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip and the result text belong only to the end screen built by lastStep, so a
            // restart hides them again.
            skip.setVisibility(View.GONE);

            TextView res = rootView.findViewById(R.id.resText);
            res.setVisibility(View.GONE);
            res.setText("");

            ImageView next = rootView.findViewById(R.id.next);

            next.setImageResource(R.mipmap.next);
            // updateWords, called just below, replaces this listener and points next at nextWord.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            updateWords();
        }

        /**
         * Shows the picture and the four spoken options for wordIndex. The answers entry is split
         * on ';' and indexes 0 to 3 are read, so each entry needs at least four parts: "a;b;c;d"
         * gives four options.
         */
        public void updateWords() {
            ImageView image = rootView.findViewById(R.id.question);
            image.setImageResource(getResources().getIdentifier(lessons.getQuestion(wordIndex), "mipmap", getContext().getPackageName()));

            isAnswered = false;
            String answers[] = lessons.getAnswers(wordIndex).split(";");

            ImageView next = rootView.findViewById(R.id.next);

            next.setImageResource(R.mipmap.next);
            // Rebinding next here makes it call nextWord. Tapping it moves on without raising
            // right.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });


            TextView answer = rootView.findViewById(R.id.answer1);
            answer.setBackgroundResource(R.drawable.blue_round_background);

            answer.setVisibility(View.VISIBLE);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an option reads it aloud, and QUEUE_FLUSH cuts off any speech still
                    // playing.
                    tts.speak(answers[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer.setText(answers[0]);

            answer = rootView.findViewById(R.id.answer2);
            answer.setBackgroundResource(R.drawable.blue_round_background);
            answer.setVisibility(View.VISIBLE);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer.setText(answers[1]);

            answer = rootView.findViewById(R.id.answer3);
            answer.setBackgroundResource(R.drawable.blue_round_background);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[2], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer.setText(answers[2]);
            answer.setVisibility(View.VISIBLE);

            answer = rootView.findViewById(R.id.answer4);
            answer.setBackgroundResource(R.drawable.blue_round_background);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[3], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer.setText(answers[3]);
            answer.setVisibility(View.VISIBLE);
        }

        /**
         * Moves past the current word, whether it was answered or skipped. With max 8, indexes 0
         * through 6 step forward, and finishing index 7 ends the run.
         */
        public void nextWord() {
            hideEditAnswer(rootView);

            // wordIndex still holds the word just finished, so these hints fire after the second
            // and third words. loadAd runs here, well before showAd runs at the end.
            if (wordIndex == 1) {
                loadAd();
                TextView answer1 = rootView.findViewById(R.id.answer1);
                ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.pic_sr_2), "pic_sr_2");
            }

            if (wordIndex == 2) {
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "pic_sr_3");
            }


            // Advance while the index is below max - 1; otherwise the run is over.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // In this branch only the ad callback is registered; it logs and clears
                // interstitial once shown. lastStep runs in the else branch, when ads are off, not
                // due, or no interstitial is held.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && Utils.isAdTime(getActivity().getBaseContext())
                        && interstitial != null) {
                    interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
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

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            interstitial = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        /**
         * Builds the end-of-lesson screen from the score. It decides pass or fail, updates the
         * stored level and score, shows the result text, and binds the skip and next buttons.
         */
        private void lastStep() {
            // Fails below success: right 5 fails, 6 or more passes.
            final boolean isLevelFailed = right < success;
            // True when the stored level is already past this lesson, meaning the next lesson was
            // unlocked earlier.
            boolean isNextLevelAvailable = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            // The last lesson is the one whose number equals the length of R.array.lessons.
            boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;

            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip appears only for a failed lesson that has a following one. It is free if the
            // next lesson is already unlocked, paid with one skip if skips remain, and otherwise
            // opens RewardSpendActivity.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
                if (!isNextLevelAvailable) {
                    if (isSkipAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The skip count is checked again on click, since it may have
                                // changed after this screen was built. The level is unlocked and
                                // the skip spent before the next lesson starts.
                                if (Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    Utils.updateSkipsCount(getContext(), -1);
                                    Utils.logSpend(mFirebaseAnalytics,"coin", "1");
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
                            public void onClick(View v) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent intent = new Intent(getContext(), RewardSpendActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Moves the shared lesson number forward and starts the next lesson;
                            // unlike the other launch paths, no CLEAR_TOP flag is added.
                            currentPos++;
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    });
                }
            }

            // With 6 correct of 8 this gives "<result>: 6/8. ", and the outcome text is appended
            // below.
            String message = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            ImageView next = rootView.findViewById(R.id.next);

            TextView res = rootView.findViewById(R.id.resText);
            res.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.question).setVisibility(View.GONE);

            // The last lesson saves its score whether passed or failed and offers a replay.
            if (!isNotLastLevel) {
                next.setImageResource(R.mipmap.refresh);
                // message += appends the outcome text and passes the combined string in one step.
                promoSetUp(btnSpeak, res, message += getString(R.string.completeExtra), R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                next.setImageResource(R.mipmap.refresh);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "pic_sr_5");
                promoSetUp(btnSpeak, res, message += getString(R.string.failExtra), R.string.prevApp);
            } else {
                // Raise the stored level only when this lesson is the newest unlocked one, so a
                // replay of an earlier lesson does not unlock more: at level 4, replaying lesson 2
                // leaves it at 4.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "pic_sr_4");
                // A perfect run (8 of 8) gets its own message; any other pass gets the plain pass
                // text.
                if (right == max) {
                    promoSetUp(btnSpeak, res, message += getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(btnSpeak, res, message += getString(R.string.passExtra), R.string.otherApp);
                }
            }

            // Retry, for a failed or last lesson, rebuilds the container for the same currentPos
            // and restarts in this fragment. A pass moves currentPos on and opens the next lesson
            // in a new activity.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wordIndex = 0;
                    if (isLevelFailed || !isNotLastLevel) {
                        int id = getResources()
                                .getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(
                                getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(id),
                                currentPos,
                                max);
                        setUpTheory();
                    } else {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Starts the next lesson after a paid skip. It increments the shared lesson number, takes
         * the target activity from Utils and clears activities above it in the task.
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Launches the speech recognizer in free-form mode for the lesson language, and the result
         * returns through onActivityResult with REQ_CODE_SPEECH_INPUT. If no recognizer is
         * installed, a toast is shown instead.
         */
        private void promptSpeechInput() {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(
                        getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Grades a spoken answer. Only an OK result with data for the speech request is handled,
         * so a cancelled recognition changes nothing.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    if (resultCode == Activity.RESULT_OK && null != data) {
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String correctAnswer = lessons.getRightAnswer(wordIndex);
                        // Only the top hypothesis is used. It passes through
                        // Utils.getSpeechRecognitionResult before the case-insensitive comparison.
                        String userAnswer = Utils.getSpeechRecognitionResult(getContext(), result.get(0));
                        // A match updates today's progress, counts the word and moves straight on.
                        if (correctAnswer.equalsIgnoreCase(userAnswer)) {
                            Utils.updateTodayProgress(getContext());
                            Toast.makeText(
                                    getContext(),
                                    String.format("%s. %s", userAnswer, getString(R.string.your_answer_right)),
                                    Toast.LENGTH_LONG).show();
                            right++;
                            nextWord();
                        } else {
                            // On a miss, the recognized text goes into an editable field, and
                            // check grades what the learner types. correctAnswer is captured, so
                            // check always grades this word, and a wrong typed answer only shows a
                            // toast.
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(userAnswer);
                            ImageView button = rootView.findViewById(R.id.check);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String userAnswer = editAnswer.getText().toString();
                                    if (correctAnswer.equalsIgnoreCase(userAnswer)) {
                                        Utils.updateTodayProgress(getContext());
                                        Toast.makeText(
                                                getContext(),
                                                String.format("%s. %s", userAnswer, getString(R.string.your_answer_right)),
                                                Toast.LENGTH_LONG).show();
                                        right++;
                                        nextWord();
                                    } else {
                                        Toast.makeText(
                                                getContext(),
                                                String.format("%s. %s", userAnswer, getString(R.string.your_answer_wrong)),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            showEditAnswer(rootView);
                            editAnswer.requestFocus();
                        }
                    }
                    break;
                }
            }
        }
    }
}
