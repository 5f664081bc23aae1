/*
 * Sets up the Universal Image Loader singleton with default settings once per process, before any
 * activity can ask it for an image.
 */
package com.dalnetec.cartoon.artphotoeffects;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CartoonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ImageHelper and UploadActivity load the generated images through Universal Image Loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
