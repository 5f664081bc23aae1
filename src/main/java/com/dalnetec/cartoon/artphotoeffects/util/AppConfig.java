/*
 * Holds app-wide configuration strings as mutable statics; the two service URLs are produced by
 * ImageHelper.decodeString once, when AppConfig is first initialized.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

public class AppConfig {

    public static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static String BASE_URL = "https://storage.example/bucket/";

    // The style-transfer web service that ApiClient calls and UploadActivity loads images from.
    public static String SERVICE_URL = ImageHelper.decodeString(96);

    // The more-apps list, a JSON document {"Ads":[...]} that MoreActivity reads.
    public static String MORE_APPS_URL = ImageHelper.decodeString(117);


}
