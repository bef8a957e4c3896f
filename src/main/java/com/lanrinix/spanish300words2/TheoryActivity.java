/*
 * Shows the theory pages of one lesson, picked by the 1-based "pos" extra, in a swipeable pager,
 * with an optional video above them and spoken playback of the current page. onCreate builds the
 * resource name "Lesson_<n>", loads that string array, and hands it to the pager adapter through
 * LessonContainer. The play button appears only after the speech engine finishes initialising with
 * the lesson locale and the listenTheory flag is set. A click on it reads the same array, offset
 * by two entries. The next button either closes the screen or asks Utils for the lesson's exercise
 * screen, and onDestroy releases the player and the speech engine.
 */
package com.lanrinix.spanish300words2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.spanish300words2.container.LessonContainer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class TheoryActivity extends AppCompatActivity {

    /**
     * Static and built from R.string.lang with an empty country, so every instance speaks in the
     * same app-wide language.
     */
    private static Locale localeSource;
    TextToSpeech tts;
    /**
     * Normal speaking rate; it is applied once, when the engine finishes initialising.
     */
    static float speechRate = 1f;
    private YouTubePlayerView youTubePlayerView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theory);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        localeSource = new Locale(getString(R.string.lang), "");

        // Initialisation finishes later, on a callback. If it fails or the language data is
        // missing, the play button keeps its layout visibility.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setSpeechRate(speechRate);
                    int result = tts.setLanguage(localeSource);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    } else {
                        if (getResources().getBoolean(R.bool.listenTheory)) {
                            findViewById(R.id.play).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Log.e("error", "Tts initilization Failed!");
                }
            }
        });

        // getExtras() must be non-null, so callers always pass extras; a missing "pos" falls back
        // to lesson 1.
        int lessonNumber = getIntent().getExtras().getInt("pos", 1);
        // For example, lesson 3 resolves the array named "Lesson_3", which must exist in the
        // resources.
        int resId = getResources().getIdentifier("Lesson_" + lessonNumber, "array", getPackageName());
        String[] theory = getResources().getStringArray(resId);
        // Titles are indexed from zero, so lesson 3 takes entry 2 of R.array.lessons.
        LessonContainer lesson = new LessonContainer(getResources().getStringArray(R.array.lessons)[lessonNumber - 1], theory, theory.length - 2);

        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // A lesson without a video entry gets "", which hides the player below.
        String videoUrl = getResources().getStringArray(R.array.videos).length > (lessonNumber - 1) ? getResources().getStringArray(R.array.videos)[lessonNumber - 1] : "";
        // Registering the view as a lifecycle observer ties the player to this activity's
        // lifecycle.
        if (!videoUrl.equals("") && Utils.isOnline(getBaseContext())) {
            getLifecycle().addObserver(youTubePlayerView);
            final String videoId = videoUrl;
            youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    Utils.logSelect(mFirebaseAnalytics, "video-loaded", "youtube");
                    // Cues the video from second 0 instead of starting playback, and records a
                    // "video-loaded" select event.
                    youTubePlayer.cueVideo(videoId, 0);
                }
            });
        } else {
            youTubePlayerView.setVisibility(View.GONE);
        }

        setTitle(lesson.getTitle());

        TheoryPagerAdapter adapter = new TheoryPagerAdapter(getSupportFragmentManager(), lesson.getTheory(), lessonNumber);
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setOrientation(CircleIndicator.HORIZONTAL);

        // Page i maps to array entry i + 2, and only the text before the first ';' is spoken, so
        // an entry "a;b" says "a". QUEUE_FLUSH cuts off any phrase still being spoken.
        findViewById(R.id.play).setOnClickListener(v -> {
            // The first two entries of the lesson array are not theory pages
            String phrase = getResources().getStringArray(resId)[viewPager.getCurrentItem() + 2].split(";")[0];
            tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
        });

        ImageView next = findViewById(R.id.next);
        boolean fromTips = getIntent().getExtras().getBoolean("showTips", false);
        // When the screen is opened with showTips, the button becomes a back arrow that only
        // finishes this activity.
        if (fromTips) {
            next.setImageResource(R.mipmap.ic_back);
            next.setOnClickListener((View v) -> finish());
        } else {
            next.setOnClickListener((View v) -> {
                        // theoryFinished = true makes Utils skip this theory screen and pick the
                        // lesson's exercise activity; the lesson number goes along as "pos".
                        Intent intent = Utils.getActivityToStart(v.getContext(), lessonNumber, true);
                        intent.putExtra("pos", lessonNumber);
                        startActivity(intent);
                    }
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even when the player was hidden, because onCreate always looks up the view.
        youTubePlayerView.release();
        tts.shutdown();
    }

    /**
     * Builds an alert with a single yes button that only closes it; on API 21 and later it uses
     * the Material alert theme.
     */
    protected void showWarning(String warning, String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getApplicationContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getApplicationContext());
        }
        builder.setTitle(warning)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
