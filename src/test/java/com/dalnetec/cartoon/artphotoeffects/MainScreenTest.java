/*
 * Checks the launcher screen and the screens it opens. These are the title and picture strip, the
 * art slider fed by the test server with its dot indicator, picking from the gallery, and taking a
 * photo in each way the camera can answer. They also cover the saved artworks list and the
 * more-apps screen opened on back. Most tests launch through AppHost and read the next started
 * intent from the shadow activity. editorUri checks that such an intent opens UploadActivity and
 * returns the picture URI it carries.
 */
package com.dalnetec.cartoon.artphotoeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalnetec.cartoon.artphotoeffects.Activity.Select_Activity;
import com.dalnetec.cartoon.artphotoeffects.Activity.UploadActivity;
import com.dalnetec.cartoon.artphotoeffects.stubs.ServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTitleAndPictureStripNewestFirst() throws Exception {
        // Pictures are inserted in order, so the second one is the newest.
        AppHost.putPicture("old.jpg", Color.RED);
        Uri newest = AppHost.putPicture("new.jpg", Color.BLUE);
        Activity activity = AppHost.launch();

        assertEquals("Cartoon Pic Editor", ((TextView) activity.findViewById(R.id.shop_text_view)).getText().toString());
        RecyclerView strip = AppHost.laidOut(activity.findViewById(R.id.start_screen_recycler));
        // Three tiles: the gallery tile first, then one per picture.
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("Gallery", ((TextView) strip.getChildAt(0)).getText().toString());

        // Tile 1 is the newest picture. The editor receives a file URI built from the row's DATA
        // path, not the content URI the picture was inserted under.
        strip.getChildAt(1).performClick();
        assertEquals(Uri.fromFile(new File(dataOf(activity, newest))).toString(), editorUri(activity));
    }

    @Test
    public void sliderLoadsArtWithPngFallbackAndAdvancesOneSlideATick() throws Exception {
        ServiceStandIn service = AppHost.startService();
        Activity activity = AppHost.launch();
        RecyclerView slider = AppHost.laidOut(activity.findViewById(R.id.start_screen_slider_view_pager));
        // Waiting for art_4.png means the slider has got as far as the fifth image's fallback.
        assertTrue(AppHost.waitFor(10, () -> service.requests.contains("/art/art_4.png")));
        // art_0 is served as a jpg, so its png is never requested. For art_4 the png request comes
        // only after the jpg one.
        assertTrue(service.requests.contains("/art/art_0.jpg"));
        assertFalse(service.requests.contains("/art/art_0.png"));
        assertTrue(service.requests.indexOf("/art/art_4.jpg") < service.requests.indexOf("/art/art_4.png"));

        LinearLayout dots = activity.findViewById(R.id.circle_state);
        // -1 means no dot is active before the first tick.
        assertEquals(-1, activeDot(dots));
        // Each 3.5 s of looper time is one tick, and after tick t the active dot is t mod 5. For
        // example, tick 4 lights the last dot and tick 5 the first again; 21 ticks run in all.
        for (int tick = 0; tick <= 20; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals(tick % 5, activeDot(dots));
        }
        // Past its 20 slides the slider starts over, in step with the dots.
        assertEquals(0, ((LinearLayoutManager) slider.getLayoutManager()).findFirstVisibleItemPosition());
        // After pausing, 7 s more, two ticks' worth, must leave the dot at 0, so the ticking stops
        // with the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(0, activeDot(dots));
    }

    @Test
    public void galleryTilePicksAPictureForTheEditor() throws Exception {
        Uri picked = AppHost.putPicture("picked.jpg", Color.GREEN);
        Activity activity = AppHost.launch();
        AppHost.laidOut(activity.findViewById(R.id.start_screen_recycler)).getChildAt(0).performClick();
        // The gallery tile starts a pick for result over the media store's images.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A picked URI reaches the editor unchanged as a content URI, unlike the strip tiles,
        // which pass a file URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked.toString(), editorUri(activity));
    }

    @Test
    public void cameraPhotoOpensInTheEditor() throws Exception {
        Activity activity = AppHost.launch();
        View takePhoto = activity.findViewById(R.id.start_screen_take_a_photo_text_view);
        takePhoto.performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a content URI under the app's own provider authority.
        assertEquals("com.dalnetec.cartoon.artphotoeffects.provider", output.getAuthority());

        // The camera app writes the photo where it was told and returns no data.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Writing through the resolver does what the camera app would do.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With null data, the test expects the editor to open on the output URI the app handed
        // out.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(output.toString(), editor.getStringExtra("imageUri"));
        ImageView preview = AppHost.follow(editor).findViewById(R.id.preview);
        // A width of 64 px shows the editor loaded the photo the camera wrote.
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // A camera app that answers with the photo's own URI.
        takePhoto.performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri answered = AppHost.putPicture("camera.jpg", Color.YELLOW);
        // When the result data carries a URI, the editor gets that URI instead of the output one.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(answered));
        assertEquals(answered.toString(), editorUri(activity));

        // The system ends the app while the camera app is open, and the camera returns no data.
        ActivityController<Select_Activity> controller = Robolectric.buildActivity(Select_Activity.class).setup();
        controller.get().findViewById(R.id.start_screen_take_a_photo_text_view).performClick();
        output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Select_Activity restored = controller.recreate().get();
        // The result arrives with request code 1 on the new instance. The check passes only if the
        // output URI survived recreation.
        restored.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(output.toString(), editorUri(restored));

        // Without a camera app the toast tells so.
        shadowOf(activity.getApplication()).checkActivities(true);
        takePhoto.performClick();
        assertEquals(activity.getString(R.string.unableToOpenCamera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myArtworksListsSavedPictures() throws Exception {
        // This folder name equals the title checked above, the app_name folder that SavedArts
        // reads.
        File folder = new File(Environment.getExternalStorageDirectory(), "Cartoon Pic Editor");
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "art.png"))) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = AppHost.launch();
        activity.findViewById(R.id.start_screen_titles).performClick();
        Activity arts = AppHost.follow(shadowOf(activity).getNextStartedActivity());
        assertEquals("SavedArts", arts.getClass().getSimpleName());
        // One file in the folder gives one item.
        assertEquals(1, ((RecyclerView) arts.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void backOpensMoreAppsFromTheService() throws Exception {
        AppHost.startService();
        Activity activity = AppHost.launch();
        // Back finishes this screen and starts the more-apps screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Activity more = AppHost.follow(shadowOf(activity).getNextStartedActivity());
        RecyclerView list = more.findViewById(R.id.list);
        // The server's more_apps.json has two entries. The list fills only after the HTTP reply,
        // hence the wait.
        assertTrue(AppHost.waitFor(10, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));

        View first = AppHost.laidOut(list).getChildAt(0);
        assertEquals("Sketch Studio", ((TextView) first.findViewById(R.id.name)).getText().toString());
        first.performClick();
        // Tapping an entry starts an activity whose data is that entry's link.
        assertEquals("market://details?id=com.example.sketchstudio", shadowOf(more).getNextStartedActivity().getDataString());
    }

    private static String editorUri(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks a different
        // start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("imageUri");
    }

    /**
     * Returns the index of the last dot whose background came from slider_circle_active, or -1
     * when none did.
     */
    private static int activeDot(LinearLayout dots) {
        int active = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.slider_circle_active) {
                active = i;
            }
        }
        return active;
    }

    private static String dataOf(Activity activity, Uri uri) {
        // Reads the row's DATA column, the stored file path. The test fails if the row is missing.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }
}
