/*
 * Builds the home screen's lesson list from the lessons and titles string arrays, shows today's
 * progress on an arc, and triggers a rating prompt through RateThisApp. Each lesson row is paid,
 * locked or open, depending on its 1-based number and the level from Utils. Open rows start the
 * activity Utils picks for that lesson, and completed ones show a star strip based on the saved
 * score. Extra rows for removing ads and for promoting other apps are inserted at fixed places in
 * the list.
 */
package com.lanrinix.spanish300words2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kobakei.ratethisapp.RateThisApp;

public class Main2Activity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FloatingActionButton offAdsFab = findViewById(R.id.fab);
        offAdsFab.setOnClickListener(view -> {

            Utils.logSelect(mFirebaseAnalytics, "turn-off-icon", "turn-off");
            Intent i = new Intent(view.getContext(), RewardSpendActivity.class);
            startActivity(i);
        });

        LayoutInflater inflater = getLayoutInflater();

        ArcProgress arcprogress = findViewById(R.id.dailyProgress);
        // Progress is multiplied by 5 and capped at 100: 12 today gives 60, while 25 would give
        // 125 and is clamped to 100.
        arcprogress.setProgress(Utils.getTodayProgress(this) * 5 <100 ? Utils.getTodayProgress(this) * 5 : 100);
        arcprogress.setStrokeWidth(getResources().getDimension(R.dimen.arc_stroke_width));

        String[] lessons = getResources().getStringArray(R.array.lessons);
        String[] titles = getResources().getStringArray(R.array.titles);

        LinearLayout layout = findViewById(R.id.mainContainer);

        for (int i = 0; i < lessons.length; i++) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.lesson_item_vertical_margin);
            lp.setMargins(margin, margin, margin, margin);

            // Titles are indexed alongside lessons, so the titles array must be at least as long
            // as the lessons array. An empty entry adds no heading above that lesson.
            if (!titles[i].equalsIgnoreCase("")) {
                TextView titleView = (TextView) inflater.inflate(R.layout.lesson_item_title, null);
                titleView.setText(titles[i]);
                layout.addView(titleView, lp);
            }

            TextView lessonView;

            // With 1-based lesson numbers, a row above 200 opens the promo screen. A row above the
            // current level is locked and shows a toast. Any other row opens the lesson.
            if (i+1 > 200) {
                lessonView = (TextView) inflater.inflate(R.layout.lesson_item_paid, null);
                lessonView.setText(lessons[i]);
                lessonView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent promoIntent = new Intent(getApplicationContext(), PromoActivity.class);
                        startActivity(promoIntent);
                    }
                });
            } else if (i+1 > Utils.getLevel(this)) {
                lessonView = (TextView) inflater.inflate(R.layout.lesson_item_passive, null);
                lessonView.setText(lessons[i]);
                lessonView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(Main2Activity.this, getString(R.string.lessonDoesNotAvailable), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Copied into a final local so the click lambda captures this row's lesson number
                // instead of the changing loop index.
                final int position = i+1;
                lessonView = (TextView) inflater.inflate(R.layout.lesson_item, null);
                lessonView.setText(lessons[i]);
                lessonView.setOnClickListener(view -> {
                    Intent intent = Utils.getActivityToStart(view.getContext(), position, false);
                    intent.putExtra("pos", position);
                    startActivity(intent);
                });
                // The lesson equal to the level is the one in progress, so it always shows empty
                // stars. Earlier lessons show stars from their saved score.
                if (i+1 == Utils.getLevel(this)) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.stars_0);
                    lessonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                } else {
                    updateStars(lessonView, i + 1);
                }
            }

            // Fires for the row at index level + 1, which is lesson number level + 2, and asks the
            // container to move focus to that row.
            if (i-1 == Utils.getLevel(this)) {
                layout.requestChildFocus(lessonView, lessonView);
            }

            layout.addView(lessonView, lp);
            // The branches are exclusive, so at most one extra row follows a lesson: ads removal
            // after index 15, the other-app promo after index 30, and the next-level promo after
            // the last lesson.
            if (i == 15) {
                // Logged each time the list is long enough to reach index 15, marking that the
                // ads-off row was shown.
                Utils.logSelect(mFirebaseAnalytics, "turn-off-button", "turn-off");
                TextView offAds = (TextView) inflater.inflate(R.layout.lesson_item_paid, null);
                offAds.setText(getString(R.string.promo_turn_ads_off));
                offAds.setOnClickListener(view -> {
                    Intent intent = new Intent(getApplicationContext(), RewardSpendActivity.class);
                    startActivity(intent);
                });
                layout.addView(offAds, lp);
            } else if (i == 30) {
                promoSetUp(layout, lp, R.string.promo_try_other_app, R.string.otherApp);
            } else if (i == lessons.length - 1) {
                promoSetUp(layout, lp, R.string.promo_try_next_level, R.string.nextApp);
            }
        }

        RateThisApp.Config config = new RateThisApp.Config(5, 7);
        RateThisApp.init(config);

        // Monitor launch times and interval from installation
        RateThisApp.onCreate(this);

        // The "RateThisApp" preferences are read and written directly. When no ask-later date is
        // stored, it is seeded with the install date (0 if that is missing too), so the library's
        // later-reminder timing counts from installation.
        SharedPreferences prefs = getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong("rta_ask_later_date", 0) == 0) {
            editor.putLong("rta_ask_later_date", prefs.getLong("rta_install_date", 0));
            editor.apply();
        }

        // Show a dialog if criteria is satisfied
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * Maps the saved score to a strip: 8 gives three stars, 7 gives two and 6 gives one. Any other
     * value, including scores above 8 or below 6, gives none.
     */
    private void updateStars(TextView lessonView, int level) {
        int score = Utils.getScore(getBaseContext(), level);
        if (score == 8) {
            Drawable starsDrawable = getResources().getDrawable(R.mipmap.stars_3);
            lessonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, starsDrawable);
        } else if (score == 7) {
            Drawable starsDrawable = getResources().getDrawable(R.mipmap.stars_2);
            lessonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, starsDrawable);
        } else if (score == 6) {
            Drawable starsDrawable = getResources().getDrawable(R.mipmap.stars_1);
            lessonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, starsDrawable);
        } else {
            Drawable starsDrawable = getResources().getDrawable(R.mipmap.stars_0);
            lessonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, starsDrawable);
        }
    }

    /**
     * Adds a promo row only when the target app's package string is non-empty. A click opens that
     * package's market details URI with this app's id as utm_source and fixed tags for the other
     * parameters. When offline, it shows a no-internet toast instead.
     */
    protected void promoSetUp(LinearLayout layout, LinearLayout.LayoutParams lp, int promoTitleRes, int appName) {
        if (!getString(appName).equals("")) {
            TextView promo = (TextView) getLayoutInflater().inflate(R.layout.lesson_item_paid, null);
            promo.setText(promoTitleRes);
            promo.setOnClickListener(v -> {
                if (Utils.isOnline(getApplicationContext())) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    String link = "market://details?id=%s&utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s";
                    String marketLink = String.format(link, getString(appName), getString(R.string.app_id),
                            "in-app-promo", "in-app-promo", "in-app-promo");
                    marketIntent.setData(Uri.parse(marketLink));
                    startActivity(marketIntent);
                } else {
                    Utils.noInternetToast(getApplicationContext());
                }
            });
            layout.addView(promo, lp);
        }
    }
}
