/*
 * Runs one lesson as an eight-question multiple-choice quiz and then shows a result screen that
 * offers retry, skip or the next lesson. The fragment builds a WordsContainer from the lesson
 * number in the "pos" extra. setUpTheory resets the score and calls updateWords, which fills the
 * question and up to four answer buttons for index i. A first tap goes through answer and
 * checkAnswer to score and colour the choice. The next tap goes to nextWord. After the last
 * question, lastStep records the result and rewires the skip and next buttons. The score, index
 * and answered flag are fields shared by all of these calls.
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
import com.lanrinix.spanish300words2.container.WordsContainer;

/**
 * Hosts the quiz fragment; the fragment is added only on a fresh start, because after recreation
 * the fragment manager restores the existing one and adding again would stack a second copy.
 */
public class TextText2StudyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends BaseStudyFragment {

        public PlaceholderFragment() {
        }

        /**
         * The analytics instance is needed later by the skip and coin listeners in lastStep.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        /**
         * Zero-based index of the current question, from 0 to max - 1; nextWord advances it and
         * the result-screen listener resets it.
         */
        int i = 0;
        /**
         * One-based number of the tapped answer button, so checkAnswer indexes the split answers
         * with lastAnswer - 1.
         */
        int lastAnswer = 0;
        /**
         * Count of correct first taps in this round; setUpTheory clears it and lastStep compares
         * it with success.
         */
        int right = 0;
        public WordsContainer lessons;
        View rootView;
        int currentPos;
        /**
         * Questions per round; with max 8 and success 6, a round passes only with at least 6 of 8
         * right.
         */
        int max = 8;
        int success = 6;
        /**
         * Makes each question accept one scored tap; the next tap on any answer button moves on
         * instead.
         */
        boolean isAnswered = false;
        private FirebaseAnalytics mFirebaseAnalytics;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);

            // The lesson number is one-based and defaults to 1; it picks both the resource array
            // named "Lesson_" plus the number and the title at index number minus one.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            int id = getResources().getIdentifier("Lesson_" + currentPos, "array",
                    getActivity().getPackageName());
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), currentPos, max);

            setUpTheory();
            return rootView;
        }

        /**
         * Prepares the screen for a new round; it resets the score but not i, so callers must set
         * i first, as the result-screen listener does.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());

            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);

            final TextView question = rootView.findViewById(R.id.question);

            question.setMovementMethod(ScrollingMovementMethod.getInstance());

            question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));

            View answer1 = rootView.findViewById(R.id.answer1);

            ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");

            // This listener is only a placeholder, because updateWords, called at the end of this
            // method, immediately sets the next button to nextWord.
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            updateWords();
        }

        /**
         * Redraws the screen for question i, resets every button to the neutral background and
         * clears the answered flag, so it must run again for each new question.
         */
        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);

            isAnswered = false;
            question.setText(Html.fromHtml(lessons.getQuestion(i)));


            // Options are stored as one semicolon-separated string; for example "gato;perro;casa"
            // gives three buttons and hides the fourth. The first two buttons are always filled.
            String[] answers = lessons.getAnswers(i).split(";");

            ImageView theoryHelp = rootView.findViewById(R.id.help);
            theoryHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TheoryActivity.class);
                    intent.putExtra("pos", currentPos);
                    intent.putExtra("showTips", true);
                    startActivity(intent);
                }
            });
            // Whether the theory-help icon appears is a build resource flag, checked on every
            // redraw.
            if (!getResources().getBoolean(R.bool.showTips)) {
                theoryHelp.setVisibility(View.GONE);
            }

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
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
            if (answers.length > 2) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(3);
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
                        answer(4);
                    }
                });
                answer4.setText(answers[3]);
                answer4.setVisibility(View.VISIBLE);
            } else {
                answer4.setVisibility(View.GONE);
            }
        }

        /**
         * The first tap records the choice and scores it, and a second tap on any option acts like
         * the next button.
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

        /**
         * When leaving the second question (i == 1), an ad is preloaded so it can be ready by the
         * end of the round.
         */
        public void nextWord() {
            if (i == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }
            // With max 8, indexes 0 to 6 advance; leaving index 7 ends the round.
            if (i < max - 1) {
                i++;

                updateWords();
            } else {
                showAd();
                // The round finishes through lastStep only when ads are off, not due, or not
                // loaded; otherwise the ad callback is attached.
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
                            // The reference is dropped once shown, so a later round cannot show
                            // the same ad again.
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
         * Builds the result screen. It fails the round when right is below success, and it counts
         * the lesson as already passed when the stored level is past it. It also checks whether
         * this is the final lesson in the lessons array.
         */
        private void lastStep() {
            boolean isFailed = false;
            if (right < success) {
                isFailed = true;
            }
            boolean isCompleted = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            boolean isNotLast = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip is offered only after a failed round on a lesson that is not the final one. A
            // lesson passed before moves on for free, and otherwise skipping costs one skip credit
            // or leads to earning one.
            if (isNotLast && isFailed) {
                skip.setVisibility(View.VISIBLE);
                if (!isCompleted) {
                    if (isSkipAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The credit is checked again at tap time, since the count read
                                // above may have changed while the screen was open.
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
                            // The lesson number is advanced before building the intent, so both
                            // the target screen and the "pos" extra point to the next lesson.
                            currentPos++;
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos, false);
                            intent.putExtra("pos", currentPos);
                            startActivity(intent);
                        }
                    });


                }
            }
            // With right 5 and max 8 this gives the result label followed by "5/8. ", and the
            // outcome-specific text is appended below.
            String resultString = String.format("%s: %s/%s. ", getString(R.string.result), right, max);

            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView question = rootView.findViewById(R.id.question);
            // On the final lesson the next button always restarts, whether the round passed or
            // failed.
            if (!isNotLast) {
                next.setImageResource(R.mipmap.refresh);
                promoSetUp(download, question, resultString + getString(R.string.completeExtra), R.string.nextApp);
            } else {
                if (isFailed) {
                    ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                    next.setImageResource(R.mipmap.refresh);
                    promoSetUp(download, question, resultString + getString(R.string.failExtra), R.string.prevApp);
                } else {
                    // The stored level rises only when this lesson is the current frontier, so
                    // replaying an earlier lesson does not unlock extra lessons.
                    if (Utils.getLevel(getContext()) == currentPos) {
                        Utils.updateLevel(getContext());
                    }
                    Utils.setScore(getContext(), currentPos, right);
                    ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");
                    // A full 8 of 8 gets the perfect message; other passes get the plain pass
                    // message.
                    if (right == max) {
                        promoSetUp(download, question, resultString + getString(R.string.passPerfectExtra), R.string.nextApp);
                    } else {
                        promoSetUp(download, question, resultString + getString(R.string.passExtra), R.string.otherApp);
                    }
                }
            }

            // An effectively-final copy is made for use inside the anonymous listener.
            boolean finalIsFailed = isFailed;
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    i = 0;

                    // Only a pass on a non-final lesson starts the next lesson's activity, and
                    // this result screen stays. In every other case the same lesson reloads in
                    // place.
                    if (!finalIsFailed && isNotLast) {
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {
                        // Rebuilds the container from resources exactly as onCreateView does, so
                        // the retried round starts from the same lesson data.
                        int id = getResources().getIdentifier("Lesson_" + currentPos, "array",
                                getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                                getResources().getStringArray(id), currentPos, max);
                        setUpTheory();
                    }

                }
            });
        }

        /**
         * Pre-increment makes currentPos the next lesson before the intent is built. CLEAR_TOP
         * removes activities above an existing copy of the target.
         */
        private void nextLesson(Context context) {
            Intent intent = Utils.getActivityToStart(context, ++currentPos, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos);
            startActivity(intent);
        }

        /**
         * Scores the tap with a case-insensitive text match against the right answer, then colours
         * the buttons and points the tip at the tapped one.
         */
        public void checkAnswer() {

            String[] answers = lessons.getAnswers(i).split(";");
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i))) {
                right++;
            }

            // The default is the fourth button, so the case 4 branch needs no reassignment.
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
         * A correct tap turns the tapped button green and adds to today's progress. A wrong tap
         * turns it red and turns the correct button green.
         */
        private void updateAnswersView(TextView textView) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(textView.getContext());
                textView.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                textView.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Compares the right answer with the first three options using exact, case-sensitive
         * equality and falls back to 4 when none matches. For "gato;perro;casa" with right answer
         * "perro" it returns 2.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(i).split(";");
            int rightIndex = 4;
            if (lessons.getRightAnswer(i).equals(answers[0])) {
                rightIndex = 1;
            } else if (lessons.getRightAnswer(i).equals(answers[1])) {
                rightIndex = 2;
            } else if (lessons.getRightAnswer(i).equals(answers[2])) {
                rightIndex = 3;
            }
            return rightIndex;
        }

        /**
         * Maps the position to its button; the default case returns null only when a position
         * outside 1 to 4 occurs.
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
