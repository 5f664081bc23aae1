package com.dalnetec.cartoon.artphotoeffects.util;

public class AppConfig {

    public static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static String BASE_URL = "https://storage.example/bucket/";


}
