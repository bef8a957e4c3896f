// Stand-in for Play Billing's PurchasesUpdatedListener: no registry serves a billing client with
// the 3.x API, and billing is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /**
     * purchases is null when the flow did not end in a purchase.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
