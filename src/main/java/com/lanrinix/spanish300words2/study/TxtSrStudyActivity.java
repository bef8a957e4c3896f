/*
 * Runs a per-lesson quiz in which the learner answers each task by voice. The activity reads the
 * lesson number from the "pos" extra and builds a LessonContainer from the lesson title list and
 * the matching "Lesson_<pos>" string array. It keeps this state in static fields, which the nested
 * fragment reads directly, so onCreate must fill them before the fragment builds its views. The
 * fragment shows each task's options, which speak aloud when tapped. It sends speech to the system
 * recognizer and checks the result against the right answer, counting correct replies. After the
 * last task it shows the score, saves level and score, and sets up buttons to retry, go to the
 * next lesson, spend a skip or open the reward screen.
 */
package com.lanrinix.spanish300words2.study;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Html;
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
import com.lanrinix.spanish300words2.Utils;
import com.lanrinix.spanish300words2.container.LessonContainer;

import java.util.ArrayList;
import java.util.Locale;

public class TxtSrStudyActivity extends AppCompatActivity {
    /**
     * Replaced in place when a round is retried, so the fragment always reads the container for
     * currentPos.
     */
    public static LessonContainer lessons;
    /**
     * One-based lesson number: it indexes the title array at currentPos - 1 and forms the
     * "Lesson_" resource name. It is incremented just before the next lesson is started.
     */
    static int currentPos;
    /**
     * Pass threshold: lastStep counts a round as failed when right < 6, so with max 8 a score of
     * 6, 7 or 8 passes.
     */
    static int success = 6;
    /**
     * Zero-based position of the current task within the round; reset in onCreate, setUpTheory and
     * the retry click.
     */
    static int index = 0;
    /**
     * Tasks per round, passed to LessonContainer and used as the denominator in the result text;
     * nextWord advances while index < 7, so tasks 0 to 7 are asked.
     */
    static int max = 8;
    static float speechRate = 1;
    private static Locale localeSource;
    private static String speechInputLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Both values are read before the fragment exists, because the TTS onInit callback and
        // promptSpeechInput use them.
        speechInputLang = getString(R.string.speechInputLang);
        localeSource = new Locale(getString(R.string.lang), "");

        // The static index outlives earlier instances, so it is cleared for a fresh lesson.
        index = 0;

        Intent intent = getIntent();
        // The launching intent is expected to carry an extras bundle; if "pos" is absent, the
        // first lesson is used.
        currentPos = intent.getExtras().getInt("pos", 1);
        String[] strlessons = getResources().getStringArray(R.array.lessons);

        // The array is looked up by name, so pos 3 loads "Lesson_3" with the title strlessons[2].
        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new LessonContainer(strlessons[currentPos - 1], getResources().getStringArray(id), max);
        setTitle(lessons.getTitle());

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {
        /**
         * Lets onActivityResult recognise the result coming back from the speech recognizer.
         */
        private static final int REQ_CODE_SPEECH_INPUT = 100;
        private ImageView btnSpeak;
        View rootView;
        TextToSpeech tts;
        /**
         * Correct answers in the current round, compared with success and max in lastStep.
         */
        int right = 0;
        /**
         * One-based option position that updateAnswersView compares with getRightAnswerPosition.
         */
        int lastAnswer = 0;
        boolean isAnswered = false;
        private FirebaseAnalytics mFirebaseAnalytics;


        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Used later by the skip and coin buttons to log spends and selections.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The engine initialises asynchronously, so rate and language are set in onInit. A
            // missing or unsupported language and a failed start each lead to a warning built from
            // string resources.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);
                        if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String warning = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, warning);
                        }
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String warning = String.format("%s %s\n\n%s", getString(R.string.tts), getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(title, warning);
                    }
                }
            });
            // Must be inflated before setUpTheory, which finds every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_text_sr, container, false);

            setUpTheory();
            return rootView;
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The engine is released with the view; the next onCreateView creates a new one.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Resets the round and restores the quiz layout after a previous result screen. It shows
         * the question and mic, hides skip and result text, then hands over to updateWords.
         * updateWords re-renders the question as HTML and rebinds next to nextWord, replacing the
         * listener set here.
         */
        public void setUpTheory() {
            right = 0;
            index = 0;


            TextView question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            // Shown as plain text first; updateWords replaces it with the HTML-rendered form.
            question.setText(lessons.getTask(0));

            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);
            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptSpeechInput();
                }
            });

            // Clears leftovers from a previous result screen when a round is retried.
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);
            TextView resText = rootView.findViewById(R.id.resText);
            resText.setVisibility(View.GONE);
            resText.setText("");


            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            updateWords();
        }


        /**
         * Renders the task at index and splits its answer string on ';'. The first two options are
         * always shown; the third and fourth appear only if present. For example, "uno;dos;tres"
         * shows three buttons and hides answer4. Each option button speaks its own text.
         */
        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);
            question.setText(Html.fromHtml(lessons.getTask(index)));
            // Marks the newly shown task as not yet answered.
            isAnswered = false;

            // Final so the click listeners below can capture the options.
            final String[] answers = lessons.getAnswers(index).split(";");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            // Resetting to blue clears any green or red marking left from the previous task.
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // QUEUE_FLUSH cuts off speech still playing, so quick taps do not pile up.
                    tts.speak(answers[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer1.setText(answers[0]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer2.setText(answers[1]);

            TextView answer3 = rootView.findViewById(R.id.answer3);
            // Hidden rather than left alone, so text from an earlier task with more options does
            // not linger.
            if (answers.length > 2) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tts.speak(answers[2], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                answer3.setText(answers[2]);
                answer3.setVisibility(View.VISIBLE);
            } else {
                answer3.setVisibility(View.GONE);
            }

            TextView answer4 = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                answer4.setBackgroundResource(R.drawable.blue_round_background);
                answer4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tts.speak(answers[3], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                answer4.setText(answers[3]);
                answer4.setVisibility(View.VISIBLE);
            } else {
                answer4.setVisibility(View.GONE);
            }
        }


        /**
         * Moves to the next task or ends the round. Once index reaches max - 1 (7), the round ends
         * instead of advancing.
         */
        public void nextWord() {
            hideEditAnswer(rootView);

            // Starts loading the ad early in the round, when moving on from the second task.
            if (index == 1)
                loadAd();

            if (index < max - 1) {
                index++;
                updateWords();
            } else {
                // showAd is called first. When ads are on, it is ad time and an interstitial
                // exists, a callback is attached that only logs the outcome and clears the
                // reference. Otherwise lastStep shows the result at once.
                showAd();

                if (Utils.isAdsOn(getActivity().getBaseContext()) && Utils.isAdTime(getActivity().getBaseContext()) && (interstitial != null)) {
                    interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("TAG", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {

                            // Once shown, the reference is cleared, so the null check above sees
                            // no ad until another one loads.
                            interstitial = null;
                            Log.d("TAG", "The ad was shown.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("TAG", "The ad was dismissed.");
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        /**
         * Builds the end-of-round screen from four flags. For example, right 5 against success 6
         * is a fail. A stored level above currentPos means the next lesson is already unlocked.
         * currentPos equal to the number of lessons means this is the final lesson.
         */
        private void lastStep() {
            boolean isFail = right < success;
            boolean isNextLevelAvailable = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            String[] strlessons = getResources().getStringArray(R.array.lessons);
            boolean isNextLessonAvailable = currentPos < strlessons.length;

            final ImageView next = rootView.findViewById(R.id.next);
            final ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only on a failed round when a later lesson exists. If that
            // lesson is unlocked, it acts as a plain next. If it is locked and skips remain, it is
            // a paid skip. If no skips remain, it is a coin button that opens the reward screen.
            if (isNextLessonAvailable) {
                if (isFail) {
                    skip.setVisibility(View.VISIBLE);
                    if (!isNextLevelAvailable) {
                        if (isSkipAvailable) {
                            skip.setImageResource(R.mipmap.next_paid);
                            skip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Checked again at click time, because the skip count may have
                                    // changed since the button was set up.
                                    if (Utils.isSkipAvailable(getContext())) {
                                        // Spending a skip unlocks the level, takes one skip, logs
                                        // one coin, then starts the next lesson.
                                        Utils.updateLevel(getContext());
                                        Utils.updateSkipsCount(getContext(), -1);
                                        Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                        nextLesson(getContext());
                                    } else
                                        Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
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
                                // Incremented before the intent is built, so the "pos" extra names
                                // the following lesson.
                                currentPos++;
                                Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                                intent.putExtra("pos", currentPos);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            // For example, 7 correct gives "<result label>: 7/8. ", which is then followed by the
            // outcome text.
            String res = String.format("%s: %s/%s. ", getString(R.string.result), right, max);
            TextView resText = rootView.findViewById(R.id.resText);
            resText.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.question).setVisibility(View.GONE);

            // On the final lesson, the score is saved whether or not the round passed. On a failed
            // round with more lessons ahead, nothing is saved.
            if (!isNextLessonAvailable) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(btnSpeak, resText, res + getString(R.string.completeExtra), R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isFail) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(btnSpeak, resText, res + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // Unlocks the next level only when this lesson is the current frontier, so
                // replaying an earlier lesson does not move the level.
                if (Utils.getLevel(getContext()) == currentPos)
                    Utils.updateLevel(getContext());
                Utils.setScore(getContext(), currentPos, right);
                // Only a perfect round, 8 out of 8, gets the perfect message.
                if (right == max)
                    promoSetUp(btnSpeak, resText, res + getString(R.string.passPerfectExtra), R.string.nextApp);
                else
                    promoSetUp(btnSpeak, resText, res + getString(R.string.passExtra), R.string.otherApp);
            }
            // A pass with a next lesson available opens that lesson. Any other outcome reloads the
            // same lesson and restarts it with setUpTheory.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    index = 0;
                    if (!isFail && isNextLessonAvailable) {
                        currentPos++;
                        Intent newIntent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("pos", currentPos);
                        startActivity(newIntent);
                    } else {
                        // Rebuilds the container by name, as onCreate does, so the retry starts
                        // from a fresh LessonContainer.
                        int lessonId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(lessonId), max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Used after a paid skip. It follows the same path as the pass branch, incrementing
         * currentPos before starting the next lesson.
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent newIntent = Utils.getActivityToStart(context, currentPos, false);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("pos", currentPos);
            startActivity(newIntent);
        }

        /**
         * On a match, today's progress is counted and the tapped view turns green. Otherwise the
         * correct option turns green and the tapped one red.
         */
        private void updateAnswersView(View view) {


            if (lastAnswer == getRightAnswerPosition()) {
                //green for right answer
                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            } else {
                //red for wrong answer
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the one-based position of the right answer among the ';'-separated options using
         * exact equals. If none of the first three match, it returns 4 without checking. For
         * example, "a;b;c;d" with right answer "c" gives 3.
         */
        private int getRightAnswerPosition() {
            int answer = 1;
            String[] options = lessons.getAnswers(index)
                    .split(";");
            if (lessons.getRightAnswer(index)
                    .equals(options[0])) {
                answer = 1;
            } else if (lessons.getRightAnswer(index)
                    .equals(options[1])) {
                answer = 2;
            } else if (lessons.getRightAnswer(index)
                    .equals(options[2])) {
                answer = 3;
            } else {
                answer = 4;
            }
            return answer;
        }

        /**
         * Maps positions 1 to 4 onto the option views; the null default is not reached, since the
         * position method yields only 1 to 4.
         */
        private View getRightAnswerView() {
            View view;
            switch (getRightAnswerPosition()) {
                case 1: {
                    view = rootView.findViewById(R.id.answer1);
                    break;
                }
                case 2: {
                    view = rootView.findViewById(R.id.answer2);
                    break;
                }
                case 3: {
                    view = rootView.findViewById(R.id.answer3);
                    break;
                }
                case 4: {
                    view = rootView.findViewById(R.id.answer4);
                    break;
                }
                default:
                    view = null;
            }
            return view;
        }

        /**
         * Showing google speech input dialog
         */
        private void promptSpeechInput() {
            // Asks for free-form recognition in speechInputLang. If no recognizer activity exists,
            // a toast is shown instead of the launch failing.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Acts only on this fragment's request code with an OK result and data. It takes the top
         * candidate, passes it through Utils.getSpeechRecognitionResult, and compares it with the
         * right answer, ignoring case. On a match, the correct count rises and the quiz moves on.
         * Otherwise the recognised text is put into an edit box so the learner can correct it by
         * typing.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    if (resultCode == RESULT_OK && null != data) {
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Read once so the check listener compares against this task's answer.
                        final String rightAnswer = lessons.getRightAnswer(index);
                        final String userAnswer = Utils.getSpeechRecognitionResult(getContext(), result.get(0));
                        if (rightAnswer.equalsIgnoreCase(userAnswer)) {
                            Utils.updateTodayProgress(getContext());
                            Toast.makeText(getContext(), String.format("%s. %s", userAnswer,
                                    getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                            right++;
                            nextWord();
                        } else {
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(userAnswer);
                            ImageView check = rootView.findViewById(R.id.check);
                            // Replaced after each failed recognition. A wrong typed answer only
                            // shows a toast and keeps the same task on screen.
                            check.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String userAnswer = editAnswer.getText().toString();
                                    if (rightAnswer.equalsIgnoreCase(userAnswer)) {
                                        Utils.updateTodayProgress(getContext());
                                        Toast.makeText(getContext(), String.format("%s. %s", userAnswer,
                                                getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                                        right++;
                                        nextWord();
                                    } else {
                                        Toast.makeText(getContext(), String.format("%s. %s", userAnswer,
                                                getString(R.string.your_answer_wrong)), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            showEditAnswer(rootView);
                            // Focus goes to the edit box so the learner can type a correction at
                            // once.
                            editAnswer.requestFocus();
                        }
                    }
                    break;
                }
            }
        }
    }
}
