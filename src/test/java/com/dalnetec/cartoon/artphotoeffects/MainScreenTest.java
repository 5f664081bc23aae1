package com.dalnetec.cartoon.artphotoeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnetec.cartoon.artphotoeffects.Activity.UploadActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTitleAndPictureStripNewestFirst() throws Exception {
        AppHost.putPicture("old.jpg", Color.RED);
        Uri newest = AppHost.putPicture("new.jpg", Color.BLUE);
        Activity activity = AppHost.launch();

        assertEquals("Cartoon Pic Editor", ((TextView) activity.findViewById(R.id.shop_text_view)).getText().toString());
        RecyclerView strip = laidOut(activity.findViewById(R.id.start_screen_recycler));
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("Gallery", ((TextView) strip.getChildAt(0)).getText().toString());

        strip.getChildAt(1).performClick();
        assertEquals(Uri.fromFile(new File(dataOf(activity, newest))).toString(), editorUri(activity));
    }

    static RecyclerView laidOut(View view) {
        RecyclerView recycler = (RecyclerView) view;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 2000, 300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return recycler;
    }

    static String editorUri(Activity activity) {
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("imageUri");
    }

    private static String dataOf(Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }
}
