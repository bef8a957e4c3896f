/*
 * Runs a quiz round of up to eight multiple-choice questions for one lesson, whose 1-based number
 * arrives in the "pos" intent extra. onCreateView loads the lesson strings into a LessonContainer.
 * setUpTheory resets the score and prepares the controls, and updateWords fills the question and
 * up to four answer buttons for index i. The first tap on an answer grades it through checkAnswer,
 * and a later tap or the next button moves on through nextWord. After the last question, lastStep
 * compares the count of right answers with the pass mark, may raise the stored level and save the
 * score, and sets up the skip and next buttons for what comes after.
 */
package com.lanrinix.spanish300words2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.lanrinix.spanish300words2.TheoryActivity;
import com.lanrinix.spanish300words2.Utils;
import com.lanrinix.spanish300words2.container.LessonContainer;

public class TextTextStudyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // The fragment is added only on first creation, because on recreation the fragment manager
        // restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Holds all quiz state in fields that updateWords, answer, checkAnswer, nextWord and lastStep
     * read and change in turn.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {
        public LessonContainer lessons;
        /**
         * i is the 0-based question index, lastAnswer is the 1-based button tapped, right counts
         * correct answers, and currentPos is the 1-based lesson number.
         */
        int i = 0, lastAnswer = 0, right = 0, currentPos;
        /**
         * True between the grading tap and the move to the next question, so that a second tap
         * advances instead of grading again.
         */
        boolean isAnswered = false;
        /**
         * max is the question count handed to LessonContainer, and success is the pass mark, so 6
         * of 8 passes and 5 of 8 fails.
         */
        int max = 8, success = 6;
        View rootView;
        private FirebaseAnalytics mFirebaseAnalytics;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Initialize Firebase Analytics
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // View rootView
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);

            // Data
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            // Looks up the lesson array by name, so pos 3 resolves to the array resource Lesson_3.
            // pos defaults to 1 only when the key is absent, and the intent must still carry
            // extras.
            int lesson = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            // Positions are 1-based while the title array is 0-based, so pos 3 reads title index
            // 2.
            lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(lesson), max);

            // Setting
            setUpTheory();
            return rootView;
        }

        /**
         * Starts a round from the current i, which is 0 on first show and is set back to 0 by the
         * retry handler in lastStep before it calls here.
         */
        public void setUpTheory() {
            // Only the score is reset here, so a retry starts counting from zero.
            right = 0;

            // Title
            getActivity().setTitle(lessons.getTitle());

            // Skip button
            ImageView skip = rootView.findViewById(R.id.skip);
            // Hidden until lastStep decides whether a failed round may be skipped.
            skip.setVisibility(View.GONE);

            // Task
            TextView task = rootView.findViewById(R.id.question);
            // Lets long questions scroll inside the text view.
            task.setMovementMethod(ScrollingMovementMethod.getInstance());
            task.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            task.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));

            // Answers
            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            // Showcase
            View v = rootView.findViewById(R.id.answer1);
            // Tutorial hint anchored on the first answer button, shown under the key "txt_txt_1".
            ShowcaseUtils.show(getActivity(), v, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");
            download.setVisibility(View.GONE);

            next.setImageResource(R.mipmap.next);
            // This listener only redraws the current question. updateWords, called just below,
            // replaces it with one that calls nextWord.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            updateWords();
        }

        /**
         * Redraws everything for question i. It clears isAnswered and rebinds every listener each
         * time, so handlers left over from lastStep's results screen are replaced.
         */
        public void updateWords() {
            TextView task = rootView.findViewById(R.id.question);
            isAnswered = false;

            // The task text may carry HTML markup, which fromHtml turns into styled text.
            task.setText(Html.fromHtml(lessons.getTask(i)));

            // Options are separated by semicolons: "a;b;c" fills three buttons and hides the
            // fourth. At least two entries are needed, since answers[0] and answers[1] are read
            // unconditionally.
            String answers[] = lessons.getAnswers(i).split(";");

            // Help
            ImageView help = rootView.findViewById(R.id.help);
            // Opens the theory screen for the same lesson with tips turned on.
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TheoryActivity.class);
                    intent.putExtra("pos", currentPos);
                    intent.putExtra("showTips", true);
                    startActivity(intent);
                }
            });
            // The resource flag only hides the button; the listener is still attached.
            if(!getResources().getBoolean(R.bool.showTips)){
                help.setVisibility(View.GONE);
            }

            // Next
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // While a question is shown, next advances without grading, so a skipped question
            // never adds to right.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            // Answer 1
            TextView tv1 = rootView.findViewById(R.id.answer1);
            // Background goes back to blue because checkAnswer may have painted this button green
            // or red on the previous question.
            tv1.setBackgroundResource(R.drawable.blue_round_background);
            tv1.setVisibility(View.VISIBLE);
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            tv1.setText(answers[0]);

            // Answer 2
            TextView tv2 = rootView.findViewById(R.id.answer2);
            tv2.setBackgroundResource(R.drawable.blue_round_background);
            tv2.setVisibility(View.VISIBLE);
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            tv2.setText(answers[1]);

            // Answer 3
            TextView tv3 = rootView.findViewById(R.id.answer3);
            // The third and fourth options are optional and are hidden when the split yields fewer
            // entries.
            if (answers.length > 2) {
                tv3.setBackgroundResource(R.drawable.blue_round_background);
                tv3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(3);
                    }
                });
                tv3.setText(answers[2]);
                tv3.setVisibility(View.VISIBLE);
            } else {
                tv3.setVisibility(View.GONE);
            }

            // Answer 4
            TextView tv4 = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                tv4.setBackgroundResource(R.drawable.blue_round_background);
                tv4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(4);
                    }
                });
                tv4.setText(answers[3]);
                tv4.setVisibility(View.VISIBLE);
            } else {
                tv4.setVisibility(View.GONE);
            }


        }

        /**
         * Two-step tap handling: the first tap on any answer records and grades it, and any later
         * tap on the same question advances.
         */
        public void answer(int answer) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = answer;
                isAnswered = true;
                checkAnswer();
            }
        }

        public void nextWord() {
            // Showcase
            if (i == 1) {
                // Load ad
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }

            // With max 8, i runs from 0 to 7, and the round ends on the call made while i is 7.
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                // Show ad
                showAd();
                    // This branch is taken only when ads are on, it is ad time and an interstitial
                    // is held. Otherwise the results screen is built directly by lastStep.
                    if(Utils.isAdsOn(getActivity().getBaseContext()) && Utils.isAdTime(getActivity().getBaseContext()) && interstitial != null) {
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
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

        private void lastStep() {
            // levelNext is true when the stored level is already past this lesson. notLastLesson
            // is false for the final lesson, so with 10 titles pos 10 gives false.
            final boolean isLevelFailed, levelNext = Utils.getLevel(getContext()) > currentPos, isSkipsExists = Utils.getSkipsCount(getContext()) > 0, notLastLesson = currentPos < getResources().getStringArray(R.array.lessons).length;

            // Fails below the pass mark: 5 right of 8 fails, and 6 passes.
            if (right < success) {
                isLevelFailed = true;
            } else {
                isLevelFailed = false;
            }

            // Skip button
            ImageView skip = rootView.findViewById(R.id.skip);
            // A skip is offered only after failing a lesson that has a successor.
            if (notLastLesson && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
                // The next lesson is not yet unlocked, so moving on costs a skip if any are held.
                if (!levelNext) {
                    if (isSkipsExists) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Availability is checked again at click time, because the count
                                // read when building the screen may have changed since.
                                if (Utils.isSkipAvailable(getContext())) {
                                    // Increase level on one
                                    Utils.updateLevel(getContext());
                                    // Decrease skips counter on one
                                    Utils.updateSkipsCount(getContext(), -1);
                                    // Firebase event
                                    Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                    // Start next lesson
                                    nextLesson(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // If no more skips
                        skip.setImageResource(R.mipmap.coin);
                        // With no skips left, the button opens the reward screen instead, with
                        // CLEAR_TOP set on the intent.
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Firebase
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent i = new Intent(getContext(), RewardSpendActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
                    }
                } else {
                    // The next lesson is already unlocked, so moving on is free.
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field itself is incremented, so currentPos stays changed in this
                            // fragment after the new screen starts.
                            currentPos++;
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    });
                }
            }


            // Builds a prefix such as "Result: 6/8. ", where the label comes from R.string.result.
            String result = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            // Next lesson
            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView task = rootView.findViewById(R.id.question);
            // The final lesson always gets the refresh icon, whatever the score, and its next
            // handler restarts the same lesson.
            if (!notLastLesson) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, task, result + getString(R.string.completeExtra), R.string.nextApp);
            } else if (isLevelFailed) {
                // Showcase
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, task, result + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // Raise the level only when this lesson is the highest one reached
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                // The score is saved on every pass, whether or not the level was raised just
                // above.
                Utils.setScore(getContext(), currentPos, right);

                // Showcase
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");

                // A perfect round, 8 of 8, gets its own message and promo string.
                if (right == max) {
                    promoSetUp(download, task, result + getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(download, task, result + getString(R.string.passExtra), R.string.otherApp);
                }
            }

            // After a pass on a lesson that has a successor, next opens lesson currentPos + 1.
            // Otherwise it reloads the same lesson and restarts the round.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int lesson;

                    // Change i
                    i = 0;

                    // New activity
                    if (!isLevelFailed && notLastLesson) {
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {
                        // The lesson data is loaded again from the same resources that
                        // onCreateView used.
                        lesson = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(lesson), max);
                        // SetUp theory
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Moves to the following lesson with CLEAR_TOP and passes the new position as "pos".
         */
        private  void nextLesson(Context context) {
            currentPos++;
            Intent i = Utils.getActivityToStart(context, currentPos, false);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("pos", currentPos);
            startActivity(i);
        }

        /**
         * Grades the recorded answer and colors the buttons. The count uses a case-insensitive
         * match, while the coloring in updateAnswersView goes through the exact match in
         * getRightAnswerPosition.
         */
        public void checkAnswer() {
            TextView tv;
            // Check
            String answer = lessons.getAnswers(i).split(";")[lastAnswer - 1];
            if (answer.equalsIgnoreCase(lessons.getRightAnswer(i)))
                right++;


            // answer4 is the default showcase anchor, so case 4 needs no reassignment.
            View v = rootView.findViewById(R.id.answer4);
            // Color answer
            switch (lastAnswer) {
                case 1:
                    tv = rootView.findViewById(R.id.answer1);
                    updateAnswersView(tv);
                    v = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    tv = rootView.findViewById(R.id.answer2);
                    updateAnswersView(tv);
                    v = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    tv = rootView.findViewById(R.id.answer3);
                    updateAnswersView(tv);
                    v = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    tv = rootView.findViewById(R.id.answer4);
                    updateAnswersView(tv);
                    break;
            }

            ShowcaseUtils.show(getActivity(), v, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");
        }

        /**
         * A right pick turns green and adds to today's progress. A wrong pick turns red and the
         * correct option is painted green.
         */
        private void updateAnswersView(TextView tv) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(tv.getContext());
                tv.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                tv.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Compares the options in order with an exact match and returns the first one that
         * matches. If none of the first three match it returns 4, and reaching answers[2] needs
         * three entries.
         */
        private int getRightAnswerPosition() {
            String answers[] = lessons.getAnswers(i).split(";");
            if (lessons.getRightAnswer(i).equals(answers[0]))
                return 1;
            else if (lessons.getRightAnswer(i).equals(answers[1]))
                return 2;
            else if (lessons.getRightAnswer(i).equals(answers[2]))
                return 3;
            else
                return 4;
        }

        /**
         * Maps a position to its button. getRightAnswerPosition only returns 1 to 4, so the null
         * fallback after the switch is never reached.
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
            }
            return null;
        }
    }
}
