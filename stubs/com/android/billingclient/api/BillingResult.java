// Stand-in for Play Billing's BillingResult: no registry serves a billing client with the 3.x API
// (Purchase.getSku() etc.), and billing is not rebuilt.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
