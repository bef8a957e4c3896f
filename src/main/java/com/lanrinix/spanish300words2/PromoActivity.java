/*
 * Shows a promotional screen: the HTML-formatted promoText1 string fills the promo text view, and
 * tapping the openMarket view opens the store details page of another app package when the device
 * is online, or shows the no-internet toast when it is not. The analytics instance is obtained in
 * onCreate, but no event is logged from this screen.
 */
package com.lanrinix.spanish300words2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PromoActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        int promoTextId = R.string.promoText1;
        String promoText = getString(promoTextId);
        TextView promoTextView = findViewById(R.id.promoText);
        // Html.fromHtml turns the markup inside the string resource into styled text, so the tags
        // are not shown literally.
        promoTextView.setText(Html.fromHtml(promoText));

        TextView openMarketTextView = findViewById(R.id.openMarket);
        openMarketTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The online check runs before the intent is built, so an offline tap produces
                // only the toast.
                if (Utils.isOnline(PromoActivity.this)) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // The market URI names the target package and appends utm_source, utm_medium,
                    // utm_content and utm_campaign query values, with the last three identical, so
                    // the store visit carries campaign tags.
                    marketIntent.setData(Uri.parse(String.format("market://details?id=%s&utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s",
                            "com.lanrinix.english300wordsfull",
                            "pe_words_level_1_app",
                            "in-app-adv-off",
                            "in-app-adv-off",
                            "in-app-adv-off")));
                    startActivity(marketIntent);
                } else {
                    Utils.noInternetToast(PromoActivity.this);
                }
            }
        });
    }

}
