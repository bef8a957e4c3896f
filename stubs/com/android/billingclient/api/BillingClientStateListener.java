// Stand-in for Play Billing's BillingClientStateListener: no registry serves a billing client with
// the 3.x API, and billing is not rebuilt.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
