// Stand-in for Play Billing's SkuDetailsResponseListener: no registry serves a billing client with
// the 3.x API, and billing is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
