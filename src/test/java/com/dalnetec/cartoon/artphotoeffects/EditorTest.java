/*
 * Drives UploadActivity, the editor, against a fresh test server started before each test. open
 * starts the editor on a picture URI passed as the imageUri extra, and styleStrip waits for the
 * style list and lays it out. Tapping a style sends the picture and waits for a result. The tests
 * cover the normal path (preview, strip, blended result, save, share) and the failure paths:
 * server down, a broken or vanished style, or an unreadable or nameless picture. Each failure ends
 * in a toast, the preview shown again and the progress hidden.
 */
package com.dalnetec.cartoon.artphotoeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dalnetec.cartoon.artphotoeffects.Activity.UploadActivity;
import com.dalnetec.cartoon.artphotoeffects.stubs.ServiceStandIn;
import com.dalnetec.cartoon.artphotoeffects.util.AppConfig;
import com.dalnetec.cartoon.artphotoeffects.util.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private ServiceStandIn service;
    /**
     * open replaces this field, so each call leaves the test holding a new editor.
     */
    private UploadActivity editor;

    @Before
    public void startService() throws Exception {
        service = AppHost.startService();
    }

    private void open(Uri picture) throws Exception {
        // The editor takes the picture as a URI string in the imageUri extra, not as the intent's
        // data.
        editor = (UploadActivity) AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra("imageUri", picture.toString()));
    }

    private RecyclerView styleStrip() throws Exception {
        RecyclerView strip = editor.findViewById(R.id.gridView);
        // Waits up to 10 s for the strip to get an adapter, then lays it out so that its children
        // exist for clicks.
        assertTrue(AppHost.waitFor(10, () -> strip.getAdapter() != null));
        return AppHost.laidOut(strip);
    }

    private boolean visible(int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the editor on a blue picture and applies the second style (green) until the result shows. */
    private void styleApplied() throws Exception {
        open(AppHost.putPicture("blue.jpg", Color.BLUE));
        RecyclerView strip = styleStrip();
        // Child 1 is the second style in list order.
        strip.getChildAt(1).performClick();
        // The test treats the save and share buttons both being visible as the sign that upload
        // and polling have finished.
        assertTrue(AppHost.waitFor(20, () -> visible(R.id.btnStyle) && visible(R.id.btnShare)));
    }

    @Test
    public void opensWithPictureAndStyleStrip() throws Exception {
        open(AppHost.putPicture("red.jpg", Color.RED));
        // The preview must hold the picture at its full 80 px width, read from the bitmap in the
        // ImageView.
        Bitmap preview = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.preview)).getDrawable()).getBitmap();
        assertEquals(80, preview.getWidth());
        // The strip lists the three style files in the server's data folder.
        assertEquals(3, styleStrip().getAdapter().getItemCount());
        // The server logs paths with repeated leading slashes collapsed, so this matches however
        // the app joined the URL.
        assertTrue(AppHost.waitFor(10, () -> service.requests.contains("/images/styles/style_blue.png")));
    }

    @Test
    public void serviceDownShowsNetworkError() throws Exception {
        // Stopping the server before open makes every request of the editor fail from the start.
        service.stop();
        open(AppHost.putPicture("red.jpg", Color.RED));
        String error = editor.getString(R.string.error_network);
        // The error toast comes from a network callback rather than from open, so the latest toast
        // is polled.
        assertTrue(AppHost.waitFor(20, () -> error.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void styleTapUploadsPollsAndShowsResult() throws Exception {
        styleApplied();
        RecyclerView strip = AppHost.laidOut(editor.findViewById(R.id.gridView));
        // The tapped tile's selector mark must still show after the strip is laid out again.
        assertTrue(strip.getChildAt(1).findViewById(R.id.selector).getVisibility() == View.VISIBLE);
        // Submission ids count from 1 on each server, so the first upload's result is 1.png.
        assertTrue(service.requests.contains("/images/generated/1.png"));
        // The preview now holds the service's blend of the blue picture and the green style.
        assertTrue(AppHost.waitFor(5, () -> {
            ImageView preview = editor.findViewById(R.id.preview);
            // The server halves each channel of both images and adds them, so the blue picture
            // contributes 127 to the blue channel, plus half of the style's blue. The test expects
            // 157 at the centre pixel, and the tolerance of 8 leaves room for JPEG loss.
            return preview.getDrawable() instanceof BitmapDrawable
                    && Math.abs(Color.blue(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(40, 30)) - 157) < 8;
        }));
    }

    /** Points the app at a service whose only style is a file that is not an image, and returns it. */
    private File soleBrokenStyle() throws Exception {
        // A new temporary folder holding only styles/, so the list has exactly one style and
        // nothing else is served.
        File styles = Files.createDirectories(Files.createTempDirectory("service").resolve("styles")).toFile();
        File style = new File(styles, "broken.png");
        // Three bytes that ImageIO cannot read as an image, so the server's blend fails and the
        // submission ends in error.
        Files.write(style.toPath(), new byte[]{1, 2, 3});
        // Only SERVICE_URL moves to the new server. The other URLs still point at the one from
        // @Before, which keeps running.
        AppConfig.SERVICE_URL = new ServiceStandIn(0, styles.getParentFile()).address();
        return style;
    }

    private void assertScreenRestored() {
        assertTrue(visible(R.id.preview));
        // The progress view must be GONE, not merely INVISIBLE, so it gives up its space.
        assertEquals(View.GONE, editor.findViewById(R.id.upload_progress).getVisibility());
    }

    @Test
    public void processingErrorShowsToastAndRestoresScreen() throws Exception {
        soleBrokenStyle();
        open(AppHost.putPicture("blue.jpg", Color.BLUE));
        styleStrip().getChildAt(0).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw while
        // polling.
        assertTrue(AppHost.waitFor(20, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("An error occurred")));
        assertScreenRestored();
    }

    @Test
    public void uploadReplyWithoutSubmissionRestoresScreen() throws Exception {
        // The service drops its only style after listing it, and answers the upload without a submission.
        File style = soleBrokenStyle();
        open(AppHost.putPicture("blue.jpg", Color.BLUE));
        RecyclerView strip = styleStrip();
        // The strip still offers style id 1. With no files left, the server rejects that id as out
        // of range and replies with null data.
        style.delete();
        strip.getChildAt(0).performClick();
        String error = editor.getString(R.string.error_network);
        assertTrue(AppHost.waitFor(20, () -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertScreenRestored();
    }

    @Test
    public void unreadableOrNamelessPictureFailsUploadAndRestoresScreen() throws Exception {
        // A picture from a provider that gives no display name.
        Uri nameless = Uri.parse("content://pictures.example/1");
        // A valid JPEG, so the missing display name is the only way this upload can fail.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShadowContentResolver provider = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        provider.registerInputStreamSupplier(nameless, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The cursor claims a first row and any column, and returns null for every string, so the
        // display name read is null.
        provider.setCursor(nameless, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return null; }
            public void close() { }
        });
        // The first URI names a file that was never written, so it cannot be opened. The second
        // can be read but has no name.
        Uri[] pictures = {Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.jpg")), nameless};
        for (Uri picture : pictures) {
            open(picture);
            styleStrip().getChildAt(0).performClick();
            // There is no wait here, so the test expects the failure toast before performClick
            // returns.
            assertEquals(editor.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
            // The reset keeps the first picture's toast from passing the check for the second.
            ShadowToast.reset();
            assertScreenRestored();
        }
    }

    @Test
    public void saveWritesPngIntoAppFolder() throws Exception {
        styleApplied();
        // btnStyle saves. Its toast is checked at once, but the file may appear later, hence the
        // wait below.
        editor.findViewById(R.id.btnStyle).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.app_name));
        // Exactly one PNG, written to the app_name folder that SavedArts lists.
        assertTrue(AppHost.waitFor(10, () -> folder.list() != null && folder.list().length == 1 && folder.list()[0].endsWith(".png")));

        // A result that no longer loads saves nothing.
        ImageHelper.saveImage(editor, AppConfig.SERVICE_URL + "//images/generated/missing.png", new DisplayImageOptions.Builder().build());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void shareOpensChooserWithMediaStoreImage() throws Exception {
        styleApplied();
        editor.findViewById(R.id.btnShare).performClick();
        Intent[] chooser = new Intent[1];
        // The one-element array carries the intent out of the lambda, since a lambda cannot assign
        // to a local variable.
        assertTrue(AppHost.waitFor(10, () -> (chooser[0] = shadowOf(editor).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is
        // the image URI.
        Uri shared = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.toString().startsWith("content://media/"));
        // The first read returns a byte rather than -1, so the shared image exists and has
        // content.
        assertTrue(editor.getContentResolver().openInputStream(shared).read() != -1);
    }

    @Test
    public void backAndHomeArrowCloseTheEditor() throws Exception {
        open(AppHost.putPicture("red.jpg", Color.RED));
        // Back finishes the editor. A second editor is opened before testing the home arrow,
        // because the first one is already finishing.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        open(AppHost.putPicture("red.jpg", Color.RED));
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
    }
}
