// Stand-in for the ads SDK's listener: the app overrides onAdClosed; the stand-in never calls it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }
}
