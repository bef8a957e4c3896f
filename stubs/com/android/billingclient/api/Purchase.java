// Stand-in for Play Billing's Purchase: no registry serves a billing client with the 3.x API
// (getSku() etc.), and billing is not rebuilt. Tests build one with the public constructor and
// hand it to BillingClient's test hooks.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    /**
     * For tests: purchaseState is PurchaseState.PURCHASED or any other int for a purchase that is
     * not (yet) paid. A new purchase is not acknowledged.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public static final class PurchaseState {

        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public static final class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
