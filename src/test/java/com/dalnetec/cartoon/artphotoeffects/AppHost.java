/*
 * Helpers the Robolectric tests share for the world around the app. startService must run before
 * anything that talks to the service, because it rewrites the static AppConfig URLs. putPicture
 * seeds the media store, and launch and follow turn intents into running activities. laidOut and
 * waitFor drive the main looper, whose queued work runs only when a test idles it; that is how
 * replies from background threads reach the app.
 */
package com.dalnetec.cartoon.artphotoeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnetec.cartoon.artphotoeffects.stubs.ServiceStandIn;
import com.dalnetec.cartoon.artphotoeffects.util.AppConfig;

import java.io.File;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a run: the service stand-in, pictures on the phone, the launcher, the main looper. */
public class AppHost {

    /** Starts the service stand-in on a free loopback port and points the app's settings at it. */
    public static ServiceStandIn startService() throws Exception {
        // Port 0 lets the system choose a free port. The data folder is a relative path, so it
        // resolves against the directory the tests run from.
        ServiceStandIn service = new ServiceStandIn(0, new File("stubs/service/data"));
        // These settings are static fields. They must be set before the app starts the requests
        // that read them.
        AppConfig.SERVICE_URL = service.address();
        AppConfig.BASE_URL = service.address() + "/";
        AppConfig.MORE_APPS_URL = service.address() + "/more_apps.json";
        return service;
    }

    /** Puts a picture into the phone's media store the way a camera app does. */
    public static Uri putPicture(String name, int color) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert returns the new row's content URI, and the picture's bytes are then written
        // through it.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // An 80x60 bitmap in a single colour, so a test can recognise the picture by its width or
        // by one pixel's colour.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Closing the stream completes the JPEG before anything reads it back.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** Builds, starts and shows the activity that the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the intent for the activity that the manifest marks MAIN
        // and LAUNCHER.
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Builds, starts and shows the activity that an intent the app started names. */
    public static Activity follow(Intent intent) throws Exception {
        // Works only for explicit intents. A null component fails here, as does a class that is
        // not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume, then makes the window visible, so the
        // views are attached when this returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Lays a list out 2000 px wide, as RecyclerView binds only the items that fit. */
    public static RecyclerView laidOut(View view) {
        // The caller must pass a RecyclerView, or the cast throws.
        RecyclerView recycler = (RecyclerView) view;
        // The height is fixed at 300 px. layout() then places the children, so getChildAt can
        // return them for clicks.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 2000, 300);
        // Idling runs whatever the layout pass posted, such as bindings and image requests queued
        // on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the HTTP client and the server work on real
        // threads, and idling alone gives them no time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling comes before each check so that replies posted from other threads are
            // delivered first. A condition that already holds returns true on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The 20 ms pause lets other threads run between checks; a 10 s wait makes about 500
            // passes. On timeout the result is false, and callers assert on it.
            Thread.sleep(20);
        }
        return false;
    }
}
