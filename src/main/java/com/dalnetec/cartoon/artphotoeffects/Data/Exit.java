/*
 * Holds a list of Ads; setAds stores the given reference without copying it.
 */
package com.dalnetec.cartoon.artphotoeffects.Data;

import java.util.List;

public class Exit {

    private List<Ads> Ads;

    public List<Ads> getAds() {
        return Ads;
    }

    public void setAds(List<Ads> ads) {
        this.Ads = ads;
    }
}
