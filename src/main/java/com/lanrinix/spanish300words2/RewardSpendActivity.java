/*
 * Lets the user spend coins, which are the stored skip count, earn more, or buy a permanent
 * ads-off item. Coins buy time-limited ad removal: 5 coins for one day and 25 for one week,
 * through Utils.updateReward and Utils.updateSkipsCount. Earning coins is handed off to
 * RewardActivity, and onResume re-reads the count so coins earned there appear on return. The
 * billing client connects in onCreate; after a successful setup it fetches SkuDetails into
 * mSkuDetailsMap and replays purchases the account already owns, while the purchases listener
 * handles new ones, and both paths turn ads off and acknowledge the ads-off item. The optional
 * youtube and telegram icons appear only when their link strings are non-empty.
 */
package com.lanrinix.spanish300words2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardSpendActivity extends AppCompatActivity {

    private BillingClient mBillingClient;
    /**
     * Filled asynchronously by querySkuDetails and keyed by SKU id. launchBilling looks up the
     * tapped product here, so it depends on that response having arrived.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Product id of the one-time in-app purchase that removes ads. Both billing callbacks compare
     * each purchase's SKU against it.
     */
    private String mSkuIdAdsOff = "lanrinix.adsoff";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_spend);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        initBilling();

        TextView adsTurnOff = findViewById(R.id.adsTurnOff);
        // When the permanent ads-off flag is already set, the buy button is hidden so the item is
        // not offered again on this screen.
        if (Utils.isAdsTurnedOff(getApplicationContext())) {
            hideBuyButton();
        }
        adsTurnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The purchase flow starts only when the device is online. Offline taps show the
                // inetconnection toast instead.
                if (Utils.isOnline(getApplicationContext())) {
                    Utils.logSelect(mFirebaseAnalytics, "get-coins", "buy");
                    launchBilling(mSkuIdAdsOff);
                } else {
                    Toast.makeText(RewardSpendActivity.this, getString(R.string.inetconnection), Toast.LENGTH_SHORT).show();
                }
            }});

        TextView adsTurnOffOneDay = findViewById(R.id.adsTurnOffOneDay);
        adsTurnOffOneDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Requires at least 5 coins. With 7 coins the day is granted and the count drops
                // to 2; with 4 coins only the needMoreCoins toast appears.
                if (Utils.getSkipsCount(getApplicationContext()) < 5) {
                    Toast.makeText(RewardSpendActivity.this, getString(R.string.needMoreCoins), Toast.LENGTH_SHORT).show();
                } else {
                    // The 1 is the number of days passed to Utils.updateReward; the week option
                    // below passes 7.
                    Utils.updateReward(getApplicationContext(), 1);
                    Utils.updateSkipsCount(getApplicationContext(), -5);
                    Utils.logSpend(mFirebaseAnalytics, "one-day", "5");
                    Toast.makeText(RewardSpendActivity.this, getString(R.string.turnedOff1Day), Toast.LENGTH_SHORT).show();
                    // The count view is refreshed here because onResume does not run while the
                    // user stays on this screen.
                    refreshCoinsCount();
                }
            }});

        TextView adsTurnOffOneWeek = findViewById(R.id.adsTurnOffOneWeek);
        adsTurnOffOneWeek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same check-then-deduct pattern as the one-day option, at 25 coins for 7
                // days, so 30 coins leave 5 afterwards.
                if (Utils.getSkipsCount(getApplicationContext()) < 25) {
                    Toast.makeText(RewardSpendActivity.this, getString(R.string.needMoreCoins), Toast.LENGTH_SHORT).show();
                } else {
                    Utils.updateReward(getApplicationContext(), 7);
                    Utils.updateSkipsCount(getApplicationContext(), -25);
                    Utils.logSpend(mFirebaseAnalytics, "one-week", "25");
                    Toast.makeText(RewardSpendActivity.this, getString(R.string.turnedOff1Week), Toast.LENGTH_SHORT).show();
                    refreshCoinsCount();
                }
            }});

        TextView rewardButton = findViewById(R.id.rewardButton);
        rewardButton.setOnClickListener(v -> {
            Utils.logSelect(mFirebaseAnalytics, "get-coins", "reward");
            // Coins are earned in RewardActivity, and when it finishes, onResume on this screen
            // displays the new count.
            Intent intent = new Intent(getApplicationContext(), RewardActivity.class);
            startActivity(intent);
        });

        ImageView youtube = findViewById(R.id.youtube);
        final String youtubeLink = getString(R.string.youtubeLink);

        ImageView telegram = findViewById(R.id.telegram);
        final String telegramLink = getString(R.string.telegramLink);

        // An empty link string hides the icon instead of attaching a listener, so each external
        // link can be switched off from the resources alone.
        if (!youtubeLink.equals("")) {
            youtube.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Utils.isOnline(getApplicationContext())) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse(youtubeLink));
                        Utils.logSelect(mFirebaseAnalytics, "external", "youtube");
                        startActivity(marketIntent);
                    } else {
                        Utils.noInternetToast(RewardSpendActivity.this.getApplicationContext());
                    }
                }});
        } else {
            youtube.setVisibility(View.GONE);
        }

        if (!telegramLink.equals("")) {
            telegram.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Utils.isOnline(getApplicationContext())) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse(telegramLink));
                        Utils.logSelect(mFirebaseAnalytics, "external", "telegram");
                        startActivity(marketIntent);
                    } else {
                        Utils.noInternetToast(RewardSpendActivity.this.getApplicationContext());
                    }
                }});
        } else {
            telegram.setVisibility(View.GONE);
        }

        // The heading is removed only when both links are empty, so it is never shown above zero
        // icons.
        if (telegramLink.equals("") && youtubeLink.equals("")) {
            TextView joinTitle = findViewById(R.id.joinTitle);
            joinTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and on every return, for example after RewardActivity has added
        // coins.
        refreshCoinsCount();
    }

    private void refreshCoinsCount() {
        TextView coinsCount = findViewById(R.id.coinsCount);
        coinsCount.setText(String.valueOf(Utils.getSkipsCount(this)));
    }

    private void initBilling()
    {
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        // The purchase list can be null, so the null check and the OK code are
                        // both tested before the loop.
                        if ((responseCode == BillingClient.BillingResponseCode.OK) && (list != null)) {

                            for (int i = 0; i < list.size(); i++) {
                                Purchase purchase = list.get(i);
                                String sku = purchase.getSku();

                                // Only a PURCHASED ads-off item turns ads off here; purchases in
                                // other states, such as pending, are skipped.
                                if (TextUtils.equals(mSkuIdAdsOff, sku)
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Log.d("DBG", String.format("Item %s has bought.", sku));
                                    Utils.turnAdsOff(getApplicationContext());
                                    // Called after the flag is set; acknowledgePurchase does
                                    // nothing for items that are already acknowledged.
                                    acknowledgePurchase(purchase);
                                }
                            }
                        }
                        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Log.d("DBG", "Item %s has cancelled.");
                            if (!Utils.isAdsOn(RewardSpendActivity.this.getApplicationContext())) {
                                Utils.turnAdsOn(RewardSpendActivity.this.getApplicationContext());
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // startConnection is asynchronous. The SKU query and the purchase replay wait for a
        // successful setup, and a failed setup leaves mSkuDetailsMap empty.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();

                    // Replays the purchases the account already owns, so the ads-off flag and the
                    // acknowledgement are restored even when no new purchase event arrives.
                    List<Purchase> purchases = queryPurchases();
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        String sku = purchase.getSku();

                        Log.d("DBG", String.format("Item %s already bought.", sku));

                        if (TextUtils.equals(mSkuIdAdsOff, sku)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // The flag is written only when ads are currently on, which avoids a
                            // redundant write on every launch.
                            if (Utils.isAdsOn(RewardSpendActivity.this.getApplicationContext())) {
                                Utils.turnAdsOff(RewardSpendActivity.this.getApplicationContext());
                            }
                            acknowledgePurchase(purchase);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add(mSkuIdAdsOff);
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList)  {
                        // 0 is the numeric value of BillingResponseCode.OK.
                        if (billingResult.getResponseCode() == 0) {
                            for (SkuDetails details: skuDetailsList) {
                                // Keyed by SKU, so launchBilling can find the details using the
                                // same id it receives.
                                mSkuDetailsMap.put(details.getSku(), details);
                            }
                        }
                    }
                });
    }

    private List<Purchase> queryPurchases() {
        // This call is synchronous and returns the cached in-app purchases, unlike the
        // asynchronous SKU query above.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return purchasesResult.getPurchasesList();
    }

    /**
     * Opens the purchase sheet for the given SKU. The outcome arrives in the
     * PurchasesUpdatedListener set in initBilling, not as a return value.
     */
    public void launchBilling(String sku) {
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(sku))
                .build();

        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Items that are already acknowledged are skipped, and the callback ignores the result of
        // the acknowledgement.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(params, billingResult -> { });
        }
    }

    private void hideBuyButton() {
        TextView adsTurnOff = findViewById(R.id.adsTurnOff);
        adsTurnOff.setVisibility(View.GONE);
    }
}
