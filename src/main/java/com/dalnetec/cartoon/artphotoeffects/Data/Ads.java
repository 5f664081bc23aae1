/*
 * One more-apps entry that Gson fills from JSON. Its name, image and link are only read back.
 */
package com.dalnetec.cartoon.artphotoeffects.Data;

public class Ads {

    private String name;
    private String image;
    private String link;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
