// Stand-in for Google Mobile Ads' AdRequest: no registry serves play-services-ads, and an ad
// service is not rebuilt. The request carries nothing; the ad classes only check connectivity.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
