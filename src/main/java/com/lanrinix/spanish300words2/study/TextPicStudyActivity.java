/*
 * Runs one lesson of a picture quiz. The activity hosts a single fragment, which reads the lesson
 * number from the launching intent's "pos" extra, loads that lesson's words into a WordsContainer
 * and shows one text question with four picture answers at a time. A first tap on a picture
 * records and scores it and colours the choices, and the next button or a second tap moves on.
 * After the eighth word the fragment either sets up an interstitial ad or goes straight to
 * lastStep. lastStep checks the score against the pass mark, saves the score and level through
 * Utils, and wires the buttons to retry, move on or spend a skip coin.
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

public class TextPicStudyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // Add the fragment only on a fresh start, because on recreation the fragment manager
        // restores the existing fragment and adding another would stack two quizzes in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Holds all quiz state in fields that these methods share: the current word, the chosen
     * answer, the running count of right answers and the lesson number.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        View rootView;
        /**
         * Built from the lesson title at currentPos - 1 in R.array.lessons and the string array
         * named "Lesson_" plus currentPos, and asked for max words.
         */
        public WordsContainer lessons;
        /**
         * Zero-based index of the word on screen, from 0 to max - 1.
         */
        int wordIndex = 0;
        /**
         * One-based position, 1 to 4, of the picture tapped for the current word, used to index
         * the split options array after subtracting one.
         */
        int lastAnswer = 0;
        int right = 0;
        int max = 8;
        /**
         * Pass mark, computed with integer division: for max = 8, 8 / 3 is 2, so success is 6
         * right answers out of 8.
         */
        int success = max - max / 3;
        /**
         * One-based lesson number, so lesson 1 reads index 0 of R.array.lessons and the array
         * resource "Lesson_1".
         */
        int currentPos;
        /**
         * Set on the first tap for a word so later taps on any picture advance instead of scoring
         * again.
         */
        boolean isAnswered = false;
        private FirebaseAnalytics mFirebaseAnalytics;

        /**
         * Gets the analytics instance here, because getContext is non-null once the fragment is
         * attached.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Throws if the activity was started with no extras at all, and falls back to lesson 1
            // only when the extras lack "pos".
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            rootView = inflater.inflate(R.layout.fragment_study_text_pic, container, false);
            // Resolves the lesson's word array by name at run time, for example currentPos 3 gives
            // "Lesson_3"; a missing name yields 0 and getStringArray then fails.
            int identifier = getResources().getIdentifier("Lesson_" + (currentPos),
                    "array", getActivity().getPackageName());
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(identifier), currentPos,
                    max);
            setUpTheory();
            return rootView;
        }

        /**
         * Prepares the screen for a fresh pass through the lesson: resets the score, hides the
         * result widgets left by lastStep and renders the current word. wordIndex is not reset
         * here, so callers that restart must zero it first.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());
            TextView question = rootView.findViewById(R.id.question);
            question.setText(lessons.getQuestion(0));
            question.setVisibility(View.VISIBLE);

            ImageView answer1 = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_pic_1");
            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button and the tip and download widgets belong to the result screen, so
            // they are hidden while questions are shown.
            skip.setVisibility(View.GONE);

            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            tip.setText("");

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
            updateWords();
        }

        /**
         * Renders the word at wordIndex. The answers string is split on ";" into at least four
         * entries, and each entry names a mipmap resource that is shown in answer1 to answer4 in
         * the same order. Each picture's background is reset to blue and its click handler is
         * rebound, which clears the green and red marks from the previous word.
         */
        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);
            question.setText(lessons.getQuestion(wordIndex));
            // Clears the answered flag so the next tap on a picture is scored rather than treated
            // as a request to advance.
            isAnswered = false;

            String[] options = lessons.getAnswers(wordIndex).split(";");
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // The next button advances without an answer, so a skipped word adds nothing to right.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            ImageView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            // getIdentifier returns 0 for an unknown name, which leaves the ImageView without an
            // image rather than throwing.
            answer1.setImageResource(getResources().getIdentifier(options[0], "mipmap", getContext().getPackageName()));

            ImageView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answer2.setImageResource(getResources().getIdentifier(options[1], "mipmap", getContext().getPackageName()));

            ImageView answer3 = rootView.findViewById(R.id.answer3);
            answer3.setBackgroundResource(R.drawable.blue_round_background);
            answer3.setVisibility(View.VISIBLE);
            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(3);
                }
            });
            answer3.setImageResource(getResources().getIdentifier(options[2], "mipmap", getContext().getPackageName()));

            ImageView answer4 = rootView.findViewById(R.id.answer4);
            answer4.setBackgroundResource(R.drawable.blue_round_background);
            answer4.setVisibility(View.VISIBLE);
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(4);
                }
            });
            answer4.setImageResource(getResources().getIdentifier(options[3], "mipmap", getContext().getPackageName()));
        }


        /**
         * The first tap on a word stores the choice and scores it; any tap after that, on any
         * picture, acts like the next button.
         */
        public void answer(int ans) {
            if (isAnswered)
                nextWord();
            else {
                lastAnswer = ans;
                isAnswered = true;
                checkAnswer();

            }
        }

        /**
         * Advances through the lesson. For max = 8 the indices run from 0 to 7, so words are shown
         * while wordIndex is below 7, and a call made on index 7 ends the lesson.
         */
        public void nextWord() {
            // Fires when leaving the second word, so the ad can load while the remaining words are
            // answered, and the next-button hint appears at that point.
            if (wordIndex == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_pic_3");
            }
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {

                showAd();
                // lastStep runs here only when ads are off, it is not ad time, or no interstitial
                // is loaded; otherwise this block only attaches callbacks that log and clear the
                // interstitial reference once shown.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && Utils.isAdTime(getActivity().getBaseContext()) && interstitial != null) {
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
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        /**
         * Builds the result screen. It decides pass or fail from right versus success, saves the
         * score and unlocks the next level when earned, and sets up the skip and next buttons for
         * the three cases: last lesson, failed, or passed.
         */
        private void lastStep() {
            boolean isFailed = false;
            if (right < success)
                isFailed = true;
            final boolean isLevelFailed = isFailed;
            // The stored level is the highest lesson unlocked; if it is above currentPos, the
            // following lesson is already open and a failed run can move on for free.
            boolean hasNextLevel = Utils.getLevel(getContext()) > currentPos;
            boolean hasSkipCoins = Utils.getSkipsCount(getContext()) > 0;
            // True for every lesson except the last, since currentPos is one-based and compared
            // with the count of lesson titles.
            final boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only after a failed run on a lesson that has a successor.
            // Its image and action depend on whether that successor is unlocked and on whether
            // skip coins remain.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
                if (!hasNextLevel) {
                    if (hasSkipCoins) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checked again at click time, because the coin count read above
                                // can be out of date by the time the button is pressed.
                                if (Utils.isSkipAvailable(getContext())) {
                                    // The level is unlocked and one coin is spent before
                                    // navigating, so the next lesson opens as unlocked.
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
                            public void onClick(View v) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                // With no coins left, the button opens RewardSpendActivity;
                                // CLEAR_TOP removes activities above it if it is already in the
                                // task.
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
                            currentPos++;
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    });
                }
            }
            // With right = 6 and max = 8 this gives the result label followed by ": 6/8. ", to
            // which the outcome text is appended.
            String res = String.format("%s: %s/%s. ", getString(R.string.result), right, max);
            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.question).setVisibility(View.GONE);
            // On the last lesson the score is saved whether or not the pass mark was reached, and
            // the level is not changed.
            if (!isNotLastLevel) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, tip, res + getString(R.string.completeExtra), R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_pic_5");
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, tip, res + getString(R.string.failExtra), R.string.prevApp);

            } else {
                // Unlocks the next lesson only when this lesson is the highest one unlocked, so
                // replaying an earlier lesson does not move the level forward.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_pic_4");
                if (right == max) {
                    promoSetUp(download, tip, res + getString(R.string.passPerfectExtra), R.string.nextApp);
                } else {
                    promoSetUp(download, tip, res + getString(R.string.passExtra), R.string.otherApp);
                }
            }

            // After a pass on a lesson with a successor, next opens the following lesson; in every
            // other case it rebuilds the container for the same lesson and starts over.
            // isLevelFailed and isNotLastLevel are final copies so this listener can capture them.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Zeroed before either path, because setUpTheory and updateWords read
                    // wordIndex and do not reset it.
                    wordIndex = 0;
                    if (!isLevelFailed && isNotLastLevel) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    } else {
                        int identifier = getResources().getIdentifier("Lesson_" + (currentPos),
                                "array", getActivity().getPackageName());
                        // A new container is built for the replay rather than reusing the old one.
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(identifier), currentPos,
                                max);
                        setUpTheory();
                    }
                }
            });
        }

        /**
         * Bumps currentPos and launches the activity that Utils picks for the new lesson number,
         * passing it as "pos" so the new screen loads that lesson.
         */
        private void nextLesson(Context context) {
            currentPos++;
            Intent intent = Utils.getActivityToStart(context, currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Scores the tapped picture by comparing its option name with the container's right
         * answer, ignoring case, then colours the pictures and shows the answer hint over the
         * tapped one.
         */
        public void checkAnswer() {
            String[] opts = lessons.getAnswers(wordIndex).split(";");
            if (opts[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(wordIndex)))
                right++;

            // Defaults to answer4 so that case 4 needs no assignment; lastAnswer is always 1 to 4
            // because only the four picture handlers call answer.
            View firstToShow = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    firstToShow = rootView.findViewById(R.id.answer1);
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    break;
                case 2:
                    firstToShow = rootView.findViewById(R.id.answer2);
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    break;
                case 3:
                    firstToShow = rootView.findViewById(R.id.answer3);
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), firstToShow, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_pic_2");
        }

        /**
         * A right answer marks today's progress through Utils and turns the tapped picture green.
         * A wrong one turns the correct picture green and the tapped one red, so the learner sees
         * both.
         */
        private void updateAnswersView(View ourAnswer) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(ourAnswer.getContext());
                ourAnswer.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                ourAnswer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Finds the one-based slot of the right answer by exact comparison with the first three
         * options. Any other case, including a right answer that matches none of them, returns 4.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            if (lessons.getRightAnswer(wordIndex).equals(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(wordIndex).equals(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(wordIndex).equals(answers[2])) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Maps the slot from getRightAnswerPosition to its picture view.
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
            }
            return null;
        }


    }
}
