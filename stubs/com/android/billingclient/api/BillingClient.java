// Stand-in for Play Billing's BillingClient: no registry serves a billing client with the 3.x API
// (queryPurchases, Purchase.getSku() etc.), and billing is not rebuilt. It answers as for a user
// who has paid for nothing and cancels every purchase flow. Only a test's own call to the static
// *ForTest hooks below changes that.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    private static final int ITEM_NOT_OWNED = 8;

    // Test-only state, set by the *ForTest hooks: the in-app purchases reported as owned, and the
    // purchase the next purchase flow completes with (null: the user cancels).
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: from now on queryPurchases(SkuType.INAPP) reports these purchases as owned,
     * replacing any set before. Call with no arguments for none.
     */
    public static void setOwnedPurchasesForTest(Purchase... purchases) {
        ownedPurchases.clear();
        Collections.addAll(ownedPurchases, purchases);
    }

    /**
     * For tests only: the next launchBillingFlow (one flow only) ends with onPurchasesUpdated(OK,
     * [purchase]) instead of USER_CANCELED, and the purchase then counts as owned.
     */
    public static void setNextPurchaseForTest(Purchase purchase) {
        nextPurchase = purchase;
    }

    /**
     * For tests only: back to the unpaid state (nothing owned, every purchase flow cancelled).
     * Statics outlive a Robolectric test, so call this before or after each test that uses a hook.
     */
    public static void resetForTest() {
        ownedPurchases.clear();
        nextPurchase = null;
    }

    /**
     * Setup finishes with OK at once, before this returns, so owned purchases are known as soon as
     * the caller's onCreate goes on.
     */
    public void startConnection(BillingClientStateListener listener) {
        // Calls back before returning. Play Billing reports setup finished later, so only here is
        // setup done by the next line of the caller.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Answers later on the main looper with one SkuDetails for each id asked.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku));
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            purchases.addAll(ownedPurchases);
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * The flow starts (OK); its end is reported later on the main looper to the
     * PurchasesUpdatedListener: USER_CANCELED with no purchases, unless a test set the next purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        handler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                ownedPurchases.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Marks the owned purchase with the given token acknowledged and answers OK at once; an unknown
     * token answers ITEM_NOT_OWNED (8).
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
                return;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED));
    }

    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a missing listener and ignores enablePendingPurchases. Play Billing 3.x throws
         * from build() in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
