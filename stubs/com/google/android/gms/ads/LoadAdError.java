// Stand-in for Google Mobile Ads' LoadAdError: no registry serves play-services-ads.
// Given to the load callbacks when no ad can be loaded (the device is offline).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
