/*
 * Loads one rewarded video ad when the screen is created, makes the reward button visible once the
 * ad has loaded, and shows the ad when that button is tapped. When the user earns the reward, its
 * amount is added to the stored skip count through Utils.updateSkipsCount and the screen closes.
 * mRewardedAd is the state shared by the callbacks: the load callback sets it, a failed load or
 * the start of playback clears it, and the click handler checks it. Each stage (loaded, started,
 * finished, closed) is logged to analytics through Utils.logSelect.
 */
package com.lanrinix.spanish300words2;

import static android.content.ContentValues.TAG;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RewardActivity extends AppCompatActivity {

    private TextView rewardButton;
    /**
     * Null until a load succeeds and again once the ad starts showing, so the single ad loaded per
     * activity instance can be shown at most once.
     */
    private RewardedAd mRewardedAd;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Loading is asynchronous, and onAdLoaded is the only place that makes the reward button
        // visible.
        RewardedAd.load(this, "ca-app-pub-3940256099942544/5224354917",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Ad was loaded.");
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Ad was shown.");
                                // Cleared as soon as the ad is on screen, so a second tap finds
                                // null and does not call show on an ad that has already been used.
                                mRewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d(TAG, "Ad failed to show.");
                                Toast.makeText(getBaseContext(), getString(R.string.rewardedFailedToLoad), Toast.LENGTH_SHORT).show();
                                // If the ad fails to show, the user gets the failure toast and the
                                // activity ends, which returns them to the previous screen.
                                finish();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Ad was dismissed.");
                                Utils.logSelect(mFirebaseAnalytics, "closed", "rewarded-video");
                                // Closing the ad also ends the activity, whether or not the reward
                                // was earned first.
                                finish();
                            }
                        });
                        Utils.logSelect(mFirebaseAnalytics, "loaded", "rewarded-video");
                        rewardButton.setVisibility(View.VISIBLE);
                    }
                });

        rewardButton = findViewById(R.id.rewardButton);
        rewardButton.setOnClickListener(v -> {
            Utils.logSelect(mFirebaseAnalytics, "started", "rewarded-video");
            // A tap before loading finishes only writes a log line, although the 'started' event
            // above is recorded either way.
            if (mRewardedAd != null) {
                mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        Log.d(TAG, "The user earned the reward.");
                        Toast.makeText(getBaseContext(),
                                getString(R.string.rewardedText)+rewardItem.getAmount()+" coins",
                                Toast.LENGTH_SHORT).show();
                        // The amount comes from the ad's RewardItem. For example, an item of
                        // amount 3 adds 3 to the skip count, which RewardSpendActivity shows as
                        // coins.
                        Utils.updateSkipsCount(RewardActivity.this, rewardItem.getAmount());
                        Utils.logSelect(mFirebaseAnalytics, "finished", "rewarded-video");
                        finish();
                    }
                });
            } else {
                Log.d(TAG, "The rewarded ad wasn't ready yet.");
            }
        });
    }
}
