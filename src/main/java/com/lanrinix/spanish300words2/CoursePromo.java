/*
 * Shows a promo screen for a paid online course and logs each user step to Firebase Analytics
 * under the "course-promo" category: opening, closing and tapping buy. The title and body text are
 * set in code, not taken from the layout. The buy button leaves the app only when a network is
 * available.
 */
package com.lanrinix.spanish300words2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CoursePromo extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_promo);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged before any listener is wired, so an open event is recorded even if the user
        // leaves without tapping anything.
        Utils.logSelect(mFirebaseAnalytics, "course-promo", "course-promo-open");

        TextView promoTitle = findViewById(R.id.coursePromoTitle);
        promoTitle.setText("Обучающий курс QA Auto: Тестирование Rest API на Java, TestNG и REST Assured");

        TextView promoText = findViewById(R.id.coursePromoText);
        promoText.setText("В этом курсе вы получите практический опыт тестирования backend приложений и написания автотестов.");

        ImageView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> {
            finish();
            // finish() only schedules the close, so the cancel event is still logged after it.
            Utils.logSelect(mFirebaseAnalytics, "course-promo", "course-promo-cancel");
        });

        ImageView buyButton = findViewById(R.id.buyButton);
        buyButton.setOnClickListener(view -> {
            if (Utils.isOnline(getApplicationContext())) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                String link = "https://stepik.org/z/116286?utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s";
                // Fills the four placeholders in order: the app's own id as utm_source, then the
                // same fixed tag for medium, content and campaign.
                String marketLink = String.format(link, getString(R.string.app_id),
                        "in-app-promo", "in-app-promo", "in-app-promo");
                marketIntent.setData(Uri.parse(marketLink));
                Utils.logSelect(mFirebaseAnalytics, "course-promo", "course-promo-buy");
                startActivity(marketIntent);
            } else {
                Utils.noInternetToast(getApplicationContext());
            }
        });
    }
}
