// Stand-in for Play Billing's SkuDetails: no registry serves a billing client with the 3.x API,
// and billing is not rebuilt. It only names the product.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
