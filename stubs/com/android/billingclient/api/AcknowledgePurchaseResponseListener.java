// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: no registry serves a billing
// client with the 3.x API, and billing is not rebuilt.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
