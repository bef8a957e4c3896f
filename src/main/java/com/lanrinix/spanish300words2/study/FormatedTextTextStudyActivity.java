/*
 * Runs one multiple-choice lesson: the activity hosts a fragment that reads the lesson number from
 * the launching intent's "pos" extra, loads that lesson's string array, and shows its tasks one at
 * a time. updateWords draws task i, answer records the tap, and checkAnswer scores the tap and
 * colours the buttons. nextWord moves i forward until the last task, then, unless an ad was
 * available, lastStep shows the result. Progress lives in the fragment fields i, right, lastAnswer
 * and isAnswered, while lesson level, skip coins and scores go through Utils. On the result
 * screen, the next button either opens the following lesson or replays this one from task 0.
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
import com.lanrinix.spanish300words2.container.DevContainer;

import static com.lanrinix.spanish300words2.Utils.getActivityToStart;
import static com.lanrinix.spanish300words2.Utils.getLevel;
import static com.lanrinix.spanish300words2.Utils.getSkipsCount;
import static com.lanrinix.spanish300words2.Utils.isAdTime;
import static com.lanrinix.spanish300words2.Utils.isAdsOn;
import static com.lanrinix.spanish300words2.Utils.isSkipAvailable;
import static com.lanrinix.spanish300words2.Utils.logSelect;
import static com.lanrinix.spanish300words2.Utils.logSpend;
import static com.lanrinix.spanish300words2.Utils.updateLevel;
import static com.lanrinix.spanish300words2.Utils.updateSkipsCount;

public class FormatedTextTextStudyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // On recreation the fragment manager restores the fragment it already had, so a new one is
        // only added on first creation.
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
         * Holds the current lesson's title and tasks, and is rebuilt whenever the lesson is
         * replayed.
         */
        public DevContainer lessons;

        View rootView;

        /**
         * i is the 0-based task index and lastAnswer the 1-based choice tapped. right counts
         * correct taps. max and success are replaced in onCreateView by the task count and the
         * pass threshold.
         */
        int i = 0, lastAnswer = 0, right = 0, max = 3, success = 2;

        /**
         * currentPos is the 1-based lesson number. It indexes the lessons title array at
         * currentPos - 1 and names the Lesson_<currentPos> array.
         */
        int currentPos;
        boolean isAnswered = false;

        private FirebaseAnalytics mFirebaseAnalytics;

        /**
         * The analytics instance kept here is used by the skip and coin buttons in lastStep.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_formatedtext_text, container, false);

            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            // Looks up the array by name at runtime, so lesson 3 reads Lesson_3. That array must
            // exist, because getIdentifier gives 0 for an unknown name.
            int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            // Two entries of the array are not tasks. For example, a 9-entry array gives max 7,
            // and integer division makes success 3, so 3 of 7 correct passes.
            max = getResources().getStringArray(id).length - 2;
            success = max / 2;

            lessons = new DevContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                    getResources().getStringArray(id), max);

            setUpTheory();

            return rootView;
        }

        /**
         * Resets the score and the screen for a fresh run of the lesson, then draws task i. i
         * itself is not reset here: it is 0 on first creation and the result-screen button zeroes
         * it before calling this.
         */
        public void setUpTheory() {
            right = 0;

            getActivity().setTitle(lessons.getTitle());

            // The skip and question views only belong to the result screen, so they start hidden.
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);

            TextView question = rootView.findViewById(R.id.question);
            question.setMovementMethod(ScrollingMovementMethod.getInstance());
            question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));
            question.setVisibility(View.GONE);

            View first = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), first, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");


            // updateWords, called at the end of this method, sets the listener to nextWord, which
            // replaces this one.
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWords();
                }
            });

            rootView.findViewById(R.id.download).setVisibility(View.GONE);

            updateWords();
        }

        public void updateWords() {
            // The three panels reuse the same theory_item id, so each one is found inside its own
            // container first.
            TextView theoryText = rootView.findViewById(R.id.theory_text_container).findViewById(R.id.theory_item);
            TextView theoryCode = rootView.findViewById(R.id.theory_code_container).findViewById(R.id.theory_item);
            TextView theoryConsole = rootView.findViewById(R.id.theory_console_container).findViewById(R.id.theory_item);

            // Clearing isAnswered lets the first tap on this task be scored.
            isAnswered = false;

            theoryConsole.setVisibility(View.GONE);
            String task = lessons.getTask(i);
            // The task string may hold a code part after a "<code>" marker. Only the text before
            // the first marker and the segment after it are used. For example, "Pick one<code>x =
            // 1" shows "Pick one" as text and "x = 1" as code.
            if (lessons.getTask(i).contains("<code>")) {
                task = lessons.getTask(i).split("<code>")[0];
                String code = lessons.getTask(i).split("<code>")[1];
                theoryCode.setVisibility(View.VISIBLE);
                theoryCode.setText(Html.fromHtml(code));

            } else {
                theoryCode.setVisibility(View.GONE);
            }
            theoryText.setVisibility(View.VISIBLE);
            theoryText.setText(Html.fromHtml(task));

            // Choices are separated by ";". The first two are always read, so every task needs at
            // least two. The third and fourth buttons only appear when present.
            String[] answers = lessons.getAnswers(i).split(";");

            ImageView help = rootView.findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent ti = new Intent(getContext(), TheoryActivity.class);
                    ti.putExtra("pos", currentPos);
                    ti.putExtra("showTips", true);

                    startActivity(ti);
                }
            });
            // When the showTips flag is off, the help icon stays hidden, but its listener is still
            // attached.
            if (!getResources().getBoolean(R.bool.showTips)) {
                help.setVisibility(View.GONE);
            }

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextWord();
                }
            });

            TextView a1 = rootView.findViewById(R.id.answer1);
            // Each button is reset to blue because checkAnswer coloured the previous task's
            // choices green or red.
            a1.setBackgroundResource(R.drawable.blue_round_background);
            a1.setVisibility(View.VISIBLE);
            a1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(1);
                }
            });
            a1.setText(answers[0]);
            TextView a2 = rootView.findViewById(R.id.answer2);
            a2.setBackgroundResource(R.drawable.blue_round_background);
            a2.setVisibility(View.VISIBLE);
            a2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(2);
                }
            });
            a2.setText(answers[1]);
            TextView a3 = rootView.findViewById(R.id.answer3);
            if (answers.length > 2) {
                a3.setBackgroundResource(R.drawable.blue_round_background);
                a3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(3);
                    }
                });
                a3.setText(answers[2]);
                a3.setVisibility(View.VISIBLE);
            } else {
                a3.setVisibility(View.GONE);
            }
            TextView a4 = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                a4.setBackgroundResource(R.drawable.blue_round_background);
                a4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(4);

                    }
                });
                a4.setText(answers[3]);
                a4.setVisibility(View.VISIBLE);
            } else {
                a4.setVisibility(View.GONE);
            }
        }

        /**
         * The first tap on a task records and scores the choice. Any further tap before the next
         * task is drawn acts like the next button.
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
            // The ad is requested while the user leaves the second task, so the asynchronous load
            // has time to finish before the lesson ends.
            if (i == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");

            }
            // With max 7, the tasks run through i = 0..6. The press made on task 6 falls through
            // to the end-of-lesson branch.
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                showAd();

                // This is checked after showAd has already run. lastStep is called when no ad
                // could be used. When an ad was available, only a callback is installed here, and
                // that callback clears interstitial once the ad is on screen.
                if (!isAdsOn(getActivity().getBaseContext()) || !isAdTime(getActivity().getBaseContext()) || interstitial == null) {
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
                            interstitial = null;
                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                }
            }
        }

        /**
         * Builds the result screen: it shows the score, the stars and the promo text, and sets up
         * the skip and next buttons from the pass/fail outcome and the stored level.
         */
        private void lastStep() {
            // isNotLast is true when this is not the final lesson, because currentPos is 1-based
            // and smaller than the lesson count. isCompleted is true when the user's level is
            // already past this lesson.
            boolean fail = right < success;
            boolean isCompleted = getLevel(getContext()) > currentPos;
            boolean isSkipsAvailable = getSkipsCount(getContext()) > 0;
            boolean isNotLast = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);

            // The skip button only appears after a failed lesson that is not the final one.
            // Otherwise it stays hidden, as setUpTheory left it.
            if (isNotLast && fail) {
                skip.setVisibility(View.VISIBLE);
                // A lesson the user has already passed before can be left for free, with no coin
                // spent.
                if (isCompleted) {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentPos++;

                            Intent intent = getActivityToStart(getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    });
                } else {
                    if (isSkipsAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Availability is checked again at click time because the count
                                // may have changed since the icon was chosen. A paid skip raises
                                // the level, spends one coin and logs it, then moves on.
                                if (isSkipAvailable(getContext())) {
                                    updateLevel(getContext());
                                    updateSkipsCount(getContext(), -1);
                                    logSpend(mFirebaseAnalytics, "coin", "1");

                                    nextLesson(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // With no coins left, the button leads to the reward screen instead.
                        skip.setImageResource(R.mipmap.coin);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent spendIntent = new Intent(getContext(), RewardSpendActivity.class);
                                spendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(spendIntent);
                            }
                        });
                    }
                }
            }


            // Example: with 5 right out of max 7, this gives "<result label>: 5/7. ".
            String result = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            ImageView next = rootView.findViewById(R.id.next);

            ImageView download = rootView.findViewById(R.id.download);

            TextView theoryText = rootView.findViewById(R.id.theory_text_container).findViewById(R.id.theory_item);
            TextView theoryCode = rootView.findViewById(R.id.theory_code_container).findViewById(R.id.theory_item);
            TextView theoryConsole = rootView.findViewById(R.id.theory_console_container).findViewById(R.id.theory_item);
            theoryText.setVisibility(View.GONE);
            theoryCode.setVisibility(View.GONE);
            theoryConsole.setVisibility(View.GONE);

            TextView question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);

            // Branch order matters. The final lesson always gets the completion text, even on a
            // fail, and only the other lessons are split into fail and pass.
            if (!isNotLast) {
                // last lesson!
                next.setImageResource(R.mipmap.refresh);
                question.setText(R.string.complete);
                promoSetUp(download, question, result + getString(R.string.completeExtra), R.string.nextApp);
            } else if (fail) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                next.setImageResource(R.mipmap.refresh);
                question.setText(R.string.fail);
                promoSetUp(download, question, result + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // The level only rises when this lesson is the user's current frontier. Replaying
                // an earlier lesson saves its score but does not move the level.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");
                // A perfect score promotes the next app, and any other pass promotes a different
                // one.
                if (right == max)
                    promoSetUp(download, question, result + getString(R.string.passPerfectExtra), R.string.nextApp);
                else
                    promoSetUp(download, question, result + getString(R.string.passExtra), R.string.otherApp);
            }
            // Stars depend on the raw count of correct answers, not on the ratio to max.
            updateStars(question, right);

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On a pass that is not the final lesson, the next lesson's activity is
                    // started and this result screen stays; otherwise this fragment reloads the
                    // same lesson, whose max is unchanged.
                    i = 0;
                    if (!fail && isNotLast) {
                        Intent intent = getActivityToStart(view.getContext(), currentPos + 1, false);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {
                        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new DevContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(id), max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * The pre-increment updates the field too, so currentPos and the "pos" extra both name the
         * next lesson. CLEAR_TOP is set on this path only.
         */
        private void nextLesson(Context ctx) {
            Intent intent = getActivityToStart(ctx, ++currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Correct counts map to stars as follows: 8 gives three stars, 7 gives two, 6 gives one,
         * and any other count gives none.
         */
        private void updateStars(TextView question, int right) {
            if (right == 8) {
                question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right == 7) {
                question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == 6) {
                question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }


        /**
         * lastAnswer is 1-based, so the chosen text is the choice at index lastAnswer - 1. It
         * counts as correct when it matches the right answer, ignoring case.
         */
        public void checkAnswer() {
            // check answer
            if (lessons.getAnswers(i).split(";")[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i))) {
                right++;
            }
            // When the lesson has output data, each task's output string holds one ";"-separated
            // entry per choice, and the entry for the tapped choice is shown.
            if (lessons.isOutputExist()) {
                TextView theoryConsole = rootView.findViewById(R.id.theory_console_container).findViewById(R.id.theory_item);
                theoryConsole.setVisibility(View.VISIBLE);
                theoryConsole.setText("Output:\n> " + lessons.getOutput(i).split(";")[lastAnswer - 1]);
            }

            // It starts as answer4, so case 4 needs no assignment of its own. The showcase hint is
            // anchored to the tapped button.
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
                    break;
            }

            ShowcaseUtils.show(getActivity(), answerView, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");

        }

        /**
         * On a correct tap, today's progress counter rises and the button turns green. On a wrong
         * tap, the chosen button turns red and the correct one green.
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
         * Finds the 1-based slot whose text equals the right answer exactly. It returns 4 when
         * none of the first three match, so "a;b;c;d" with right answer "c" gives 3.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(i).split(";");
            if (lessons.getRightAnswer(i).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(i).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(i).equals(answers[2])) {
                return 3;
            } else return 4;
        }

        /**
         * getRightAnswerPosition only returns 1 to 4, so one of the four buttons is always
         * returned.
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
