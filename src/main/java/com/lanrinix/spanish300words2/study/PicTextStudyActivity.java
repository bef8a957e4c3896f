/*
 * Runs one lesson as a picture quiz of eight questions, each showing an image with four text
 * choices. The activity only hosts PlaceholderFragment, which loads the lesson title and word data
 * from string-array resources. For each question it cycles through updateWords, answer and
 * checkAnswer, counting correct picks in right. After the last question, nextWord either attaches
 * an interstitial callback or calls lastStep. lastStep shows the score, saves progress through
 * Utils on a pass or on the final lesson, and rebinds the next and skip buttons to retry, open the
 * following lesson, spend a coin or open the reward screen.
 */
package com.lanrinix.spanish300words2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * Hosts the quiz fragment; the lesson number arrives in the intent extra "pos" and is read by the
 * fragment.
 */
public class PicTextStudyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // On recreation the fragment manager restores the existing fragment itself, so adding only
        // on a fresh start keeps a single quiz fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Quiz state lives in the fields below; the view click handlers read and change it as the user
     * taps.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Zero-based index of the shown question, from 0 to max - 1; nextWord advances it and the
         * next handler in lastStep resets it.
         */
        int questionIndex = 0;
        public WordsContainer lessons;
        /**
         * Button number, 1 to 4, of the latest pick, used by checkAnswer and updateAnswersView to
         * find the chosen view.
         */
        int lastAnswer = 0;
        private FirebaseAnalytics mFirebaseAnalytics;
        View rootView;
        int currentPos;
        /**
         * Correct picks in the current round; setUpTheory sets it back to zero.
         */
        int right = 0;
        /**
         * Questions per round, also passed to WordsContainer; with success at 6, a round of 8
         * passes at 6 or more correct, so 5 of 8 fails.
         */
        int max = 8;
        int success = 6;
        /**
         * True between a pick and the move to the next question, so a second tap on any answer
         * advances instead of scoring again.
         */
        boolean isAnswered = false;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Analytics handle used in lastStep to log coin spends and taps on the no-coins
            // button.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The lesson number is one-based and defaults to 1; the launching intent must carry an
            // extras bundle, or getExtras() returns null and this line throws.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            rootView = inflater.inflate(R.layout.fragment_study_pic_text, container, false);
            // Builds the resource name from the lesson number, so pos 3 looks up the string array
            // "Lesson_3"; getIdentifier returns 0 when no such array exists.
            int identifier = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            // The title comes from the lessons array at index currentPos - 1, so pos 3 reads the
            // third title.
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(identifier), currentPos, max);
            setUpTheory();
            return rootView;
        }

        /**
         * Starts a round: resets the score, clears the result tip, shows the question image and
         * hides the skip and download buttons used at the end of a round, then renders the current
         * question.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());
            TextView text = rootView.findViewById(R.id.tip);
            text.setVisibility(View.GONE);
            text.setText("");
            ImageView imageView = rootView.findViewById(R.id.question);
            imageView.setImageResource(getResources().getIdentifier(lessons.getQuestion(0), "mipmap", getContext().getPackageName()));
            imageView.setVisibility(View.VISIBLE);

            TextView answer1 = rootView.findViewById(R.id.answer1);
            // Tutorial hint keyed "pic_txt_1", anchored on the first answer button.
            ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.pic_txt_1), "pic_txt_1");

            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);
            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            // updateWords rebinds next to nextWord, so after this call the next button moves
            // forward one question.
            updateWords();
        }

        /**
         * Renders question questionIndex: sets its image by mipmap name, splits its answer string
         * into four labels, resets each button to blue and binds buttons 1 to 4 to answer(1)
         * through answer(4).
         */
        public void updateWords() {
            ImageView imageView = rootView.findViewById(R.id.question);
            imageView.setImageResource(getResources().getIdentifier(lessons.getQuestion(questionIndex), "mipmap",
                    getContext().getPackageName()));

            // Re-arms the answer buttons so the next tap is scored.
            isAnswered = false;

            // The answer string must hold at least four ";"-separated parts; "gato;perro;casa;sol"
            // fills buttons 1 to 4 in that order, and fewer parts throw on the missing index.
            String[] answers = lessons.getAnswers(questionIndex).split(";");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Next skips to the following question whether or not this one was answered.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);

            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            answer1.setText(answers[0]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);

            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answer2.setText(answers[1]);

            TextView answer3 = rootView.findViewById(R.id.answer3);
            answer3.setBackgroundResource(R.drawable.blue_round_background);

            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(3);
                }
            });
            answer3.setText(answers[2]);
            answer3.setVisibility(View.VISIBLE);

            TextView answer4 = rootView.findViewById(R.id.answer4);

            answer4.setBackgroundResource(R.drawable.blue_round_background);
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(4);
                }
            });
            answer4.setText(answers[3]);
            answer4.setVisibility(View.VISIBLE);

        }

        /**
         * The first tap scores the pick; any later tap on an answer button before updateWords runs
         * again behaves like next.
         */
        public void answer(int pos) {
            if (isAnswered) {
                nextWord();
                return;
            }

            lastAnswer = pos;
            isAnswered = true;
            checkAnswer();
        }

        /**
         * Moves on one question, or ends the round after the last one.
         */
        public void nextWord() {
            // Leaving the second question (index 1) starts loading an ad ahead of the round's end
            // and shows the next-button hint.
            if (questionIndex == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "pic_txt_3");
            }
            // With max 8, indexes 0 to 6 advance to the following question and index 7 ends the
            // round.
            if (questionIndex < max - 1) {
                questionIndex += 1;
                updateWords();
            } else {
                showAd();
                // The callback is attached only when ads are on, an interstitial is present and
                // Utils reports ad time; otherwise the result screen is shown at once.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial != null && Utils.isAdTime(getActivity().getBaseContext())) {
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
                            // Drops the reference once the ad is shown, so the same interstitial
                            // is not reused.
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
         * Builds the result screen: derives four flags from the score, stored progress and lesson
         * count, configures the skip button, writes the result text and binds next to continue or
         * retry.
         */
        private void lastStep() {
            // Pass rule: with success 6, right 5 fails and right 6 passes.
            boolean isLevelFailed = (right < success);
            // A stored level above currentPos means the following lesson is already open.
            boolean isNextLevelAvailable = (Utils.getLevel(getContext()) > currentPos);
            boolean isCoinsExist = (Utils.getSkipsCount(getContext()) > 0);
            // Lesson numbers are one-based, so with 30 titles lesson 30 is the last and gives
            // false.
            boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;

            Log.d("DBG", "isLevelFailed: " + isLevelFailed);
            Log.d("DBG", "isNextLevelAvailable: " + isNextLevelAvailable);
            Log.d("DBG", "isCoinsExist: " + isCoinsExist);
            Log.d("DBG", "isNotLastLevel: " + isNotLastLevel);

            //set skip button if level failed
            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only after a failed lesson that has a successor; otherwise
            // it stays hidden, as setUpTheory left it.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);


                //if next available don't need to buy
                if (isNextLevelAvailable) {
                    // Moving to an already unlocked lesson is free and changes no stored counts.
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(clickedView -> {
                        currentPos += 1;
                        Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    });
                } else { //if not check coins balance
                    if (isCoinsExist) { //if have coins ask purchase
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(clickedView -> {
                            // Utils.isSkipAvailable decides at tap time; on true the level is
                            // raised, one coin is deducted and the spend is logged before the next
                            // lesson opens, and on false a toast reports no skips.
                            if (Utils.isSkipAvailable(getContext())) {
                                Utils.updateLevel(getContext());
                                Utils.updateSkipsCount(getContext(), -1);
                                Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                nextLesson(getContext());
                            } else {
                                Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else { //if no coins offer to buy and go to spend screen
                        skip.setImageResource(R.mipmap.coin);
                        skip.setOnClickListener(clickedView -> {
                            Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                            Intent intent = new Intent(getContext(), RewardSpendActivity.class);
                            // CLEAR_TOP reuses a RewardSpendActivity already in the task and
                            // closes the activities above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        });
                    }
                }
            }

            // For example, right 7 and max 8 give the result label followed by ": 7/8. ", with the
            // trailing space before the extra text appended below.
            String resultHeaderString = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.VISIBLE);
            // Hides the picture so the tip text takes its place.
            rootView.findViewById(R.id.question).setVisibility(View.GONE);

            // On the final lesson the score is saved even below the pass mark, and next becomes a
            // retry.
            if (!isNotLastLevel) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, tip, resultHeaderString + getString(R.string.completeExtra), R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "pic_txt_5");
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, tip, resultHeaderString + getString(R.string.failExtra), R.string.prevApp);
            } else {
                // Raises the stored level only when this lesson was the highest unlocked, so
                // replaying an earlier lesson unlocks nothing further.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext()); //set next levels
                }

                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "pic_txt_4");
                // A perfect round, 8 of 8 correct, gets its own text.
                if (right == max) {
                    promoSetUp(download, tip, resultHeaderString + getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(download, tip, resultHeaderString + getString(R.string.passExtra), R.string.otherApp);
                }
            }

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset before either branch, so a retry restarts at the first question.
                    questionIndex = 0;
                    // Passing a non-final lesson opens the next one through
                    // Utils.getActivityToStart; otherwise the same lesson data is reloaded and the
                    // round restarts in place.
                    if (!isLevelFailed && isNotLastLevel) {
                        currentPos += 1;
                        Intent intent = Utils.getActivityToStart(view.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    } else {
                        int identifier = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(identifier), currentPos, max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Same start sequence as the passed-lesson path: advance the lesson number, ask Utils for
         * the activity and pass the new number as "pos".
         */
        private void nextLesson(Context context) {
            currentPos = currentPos + 1;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Scores the pick by comparing its label to the expected answer without regard to case,
         * then colours the buttons and points a hint at the chosen one.
         */
        public void checkAnswer() {
            String[] answers = lessons.getAnswers(questionIndex).split(";");
            // lastAnswer is one-based, so pick 2 reads answers[1].
            String answer = answers[lastAnswer - 1];
            if (answer.equalsIgnoreCase(lessons.getRightAnswer(questionIndex))) {
                right++;
            }
            // Defaults to the fourth button, so case 4 needs no reassignment.
            View viewToPointHint = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    viewToPointHint = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    viewToPointHint = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    viewToPointHint = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }


            ShowcaseUtils.show(getActivity(), viewToPointHint, getResources().getString(R.string.common_title), getString(R.string.common_2), "pic_txt_2");
        }

        /**
         * A right pick turns the chosen button green and counts toward today's progress; a wrong
         * one turns it red and marks the expected button green.
         */
        private void updateAnswersView(View answerView) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(answerView.getContext()); //update words progress, if user choose right answer
                answerView.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answerView.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Finds the button that holds the expected answer by an exact, case-sensitive match
         * against the first three labels; for "a;b;c;d" with expected "c" it returns 3, and when
         * none of the first three match it returns 4.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(questionIndex).split(";");
            // the last position is assumed when none of the first three match
            int rightPos = 4;
            if (lessons.getRightAnswer(questionIndex).equals(answers[0])) {
                rightPos = 1;
            } else if (lessons.getRightAnswer(questionIndex).equals(answers[1])) {
                rightPos = 2;
            } else if (lessons.getRightAnswer(questionIndex).equals(answers[2])) {
                rightPos = 3;
            }
            return rightPos;
        }

        /**
         * Maps the expected position to its button; getRightAnswerPosition returns only 1 to 4, so
         * the null default is not reached from it.
         */
        private View getRightAnswerView() {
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
