// Stand-in for the ads SDK's interstitial ad: it never loads an ad, so isLoaded() stays false
// and the app's every ad path goes straight on to its action.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing, unlike the SDK's show(), which displays a loaded ad.
     */
    public void show() {
    }
}
