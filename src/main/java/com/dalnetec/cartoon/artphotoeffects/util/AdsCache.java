/*
 * Keeps one process-wide list of Ads in a static field; it starts empty, and setAds replaces the
 * reference, which may be null.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

import com.dalnetec.cartoon.artphotoeffects.Data.Ads;

import java.util.ArrayList;
import java.util.List;

public class AdsCache {

    private static List<Ads> ads = new ArrayList<>();

    public static List<Ads> getAds() {
        return ads;
    }

    public static void setAds(List<Ads> ads) {
        AdsCache.ads = ads;
    }
}
