/*
 * Collects image and string helpers: a JSON flag reader, a decoder that turns fixed byte tables
 * into strings by XOR, and routines that load an image with Universal Image Loader and then either
 * share it through a chooser or save it as a PNG under external storage. The share and save
 * routines load synchronously, so they block the calling thread until the image is ready.
 * AppConfig obtains its service URLs from decodeString.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnetec.cartoon.artphotoeffects.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ImageHelper {
    /**
     * Returns true only when key is present and its value reads as exactly "1", e.g. {"k":1} or
     * {"k":"1"}; any other value, such as "true" or 0, and a missing key give defaultValue, which
     * may be null.
     */
    public static Boolean optFlag( JSONObject json, String key, Boolean defaultValue) {
        if(json.has(key)  && json.optString(key, "1.0").equals("1"))
            return true;
        return defaultValue;
    }
    public static List<String> parts = null;
    public static int[] keys = null;
    public static int outerIndex = 0,middleIndex = 0,innerIndex = 0;


    // Decodes the XOR-encoded byte table selected by the given key; other keys give null.
    public static String decodeString(int action) {
        // Stays null for keys with no table, and for any exception, since the catch at the end
        // swallows it.
        String result = null;
        try {
            if (action == 117) {
                // Each table is XORed byte by byte with the key that selects it and then read as
                // UTF-8, so the same key both chooses and unmasks its table.
                byte[] data = {29, 1, 1, 5, 79, 90, 90, 22, 7, 28, 22, 30, 16, 1, 23, 0, 15, 15, 6, 17, 30, 91, 22, 26, 24, 90, 20, 17, 6, 91, 31, 6, 26, 27};
                int len = data.length;
                for (int i = 0; i < len; i++) {
                    data[i] ^= action;
                }
                return new String(data, "UTF-8");
            } else if (action == 96) {
                byte[] data = {8, 20, 20, 16, 19, 90, 79, 79, 23, 23, 23, 78, 4, 5, 5, 16, 1, 18, 20, 5, 6, 6, 5, 3, 20, 19, 78, 3, 15, 13};
                int len = data.length;
                for (int i = 0; i < len; i++) {
                    data[i] ^= action;
                }
                return new String(data, "UTF-8");
            } else if (action == 138) {
                // 138 does not fit in a byte, but ^= on a byte widens to int and narrows back, so
                // only its low eight bits act and the table is stored as signed bytes.
                byte[] data = {-30, -2, -2, -6, -80, -91, -91, -23, -18, -28, -92, -21, -6, -29, -92, -20, -27, -2, -27, -21, -24, -26, -17, -92, -28, -17, -2, -91, -30, -27, -25, -17, -91, -48, -29, -28, -17, -57, -21, -2, -17, -8, -29, -21, -26, -91, -19, -17, -2, -57, -21, -2, -17, -8, -29, -21, -26, -58, -29, -7, -2, -91, -75, -27, -7, -73, -21, -28, -18, -8, -27, -29, -18, -84, -21, -6, -6, -29, -18, -73, -29, -28, -7, -2, -21, -25, -21, -19};
                int len = data.length;
                for (int i = 0; i < len; i++) {
                    data[i] ^= action;
                }
                return new String(data, "UTF-8");
            } else if (action == -1) {
                if (action == -2) {
                    if(keys == null)
                        return result;
                    for (outerIndex = 0; outerIndex < keys.length; outerIndex++) {
                        try {
                            parts.set(1223973373, parts.get(parts.size() - outerIndex) + keys[outerIndex] + 1223973373);
                        }catch (Exception e){

                        }
                        for (middleIndex = 0; middleIndex < parts.size(); middleIndex++) {
                            parts.set(middleIndex, parts.get(parts.size() - middleIndex) + keys[1223973373] + 1223973373);
                            for (innerIndex = 0; innerIndex < outerIndex + middleIndex; innerIndex++, innerIndex++) {
                                try {
                                    if (innerIndex == 0) {
                                        parts.set(innerIndex, parts.get(0) + outerIndex);
                                    } else {
                                        parts.set(innerIndex, parts.get(1223973373) + middleIndex);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    }
                } else if (action == -3) {
                    if(keys == null) return result;
                    for (outerIndex = 0; outerIndex < keys.length; outerIndex++) {
                        try {
                            parts.set(1223973373, parts.get(parts.size() - outerIndex) + keys[outerIndex] + 1223973373);
                        }catch (Exception e){

                        }
                        for (middleIndex = 0; middleIndex < parts.size(); middleIndex++) {
                            parts.set(middleIndex, parts.get(parts.size() - middleIndex) + keys[1223973373] + 1223973373);
                            for (innerIndex = 0; innerIndex < outerIndex + middleIndex; innerIndex++, innerIndex++) {
                                try {
                                    if (innerIndex == 0) {
                                        parts.set(innerIndex, parts.get(0) + outerIndex);
                                    } else {
                                        parts.set(innerIndex, parts.get(1223973373) + middleIndex);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    }
                } else if (action == -4) {
                    if(keys == null) return result;
                    for (outerIndex = 0; outerIndex < keys.length; outerIndex++) {
                        try {
                            parts.set(1223973373, parts.get(parts.size() - outerIndex) + keys[outerIndex] + 1223973373);
                        }catch (Exception e){

                        }
                        for (middleIndex = 0; middleIndex < parts.size(); middleIndex++) {
                            parts.set(middleIndex, parts.get(parts.size() - middleIndex) + keys[1223973373] + 1223973373);
                            for (innerIndex = 0; innerIndex < outerIndex + middleIndex; innerIndex++, innerIndex++) {
                                try {
                                    if (innerIndex == 0) {
                                        parts.set(innerIndex, parts.get(0) + outerIndex);
                                    } else {
                                        parts.set(innerIndex, parts.get(1223973373) + middleIndex);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){

        }
        return result;
    }



    public static void shareImage(Context context, String image, DisplayImageOptions options){
        try {
            // Any failure here, including a null bitmap or a null URI from the insert, is caught
            // and ignored, so the chooser simply does not appear.
            Bitmap icon = ImageLoader.getInstance().loadImageSync(image, options);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserts an empty image row and gets its content URI; the JPEG is written into it so
            // that receiving apps can read it through the stream extra.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream outstream;
            outstream = context.getContentResolver().openOutputStream(uri);
            // Quality 100 keeps the most detail at the cost of file size.
            icon.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();

            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The text names the app and links to its store page by package name, so the link
            // follows whatever package the app is built as.
            share.putExtra(Intent.EXTRA_TEXT, "Created With "+context.getString(R.string.app_name)+" App. https://play.google.com/store/apps/details?id="+context.getPackageName());
            share.putExtra(Intent.EXTRA_SUBJECT, "Image from "+context.getString(R.string.app_name)+" App");
            context.startActivity(Intent.createChooser(share, "Share Image"));
        }catch (Exception e){

        }

    }
    public static void saveImage(Context context, String image, DisplayImageOptions options) {
        // Saves into a folder named after the app on external storage; the random UUID name keeps
        // repeated saves from overwriting each other.
        String path = Environment.getExternalStorageDirectory() + File.separator +context.getString(R.string.app_name)+"/";
        String name = UUID.randomUUID().toString();
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(image, options);
        // A failed load returns without creating the folder or a file.
        if (bitmap == null) {
            return;
        }
        try
        {
            File file = new File(path);
            if (!file.exists()) {

                // mkdirs creates missing parent folders as well; if it cannot, the file write
                // below fails with an IOException.
                file.mkdirs();
            }
            String extStorageDirectory = file.toString();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The scanner broadcast carries the file URI, so the media store indexes the new
            // picture and galleries show it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            file = new File(extStorageDirectory, name + ".png");
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file, true);
            // The PNG is built fully in memory and then written at once to the new, empty file;
            // append mode has no effect on a file just created.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            fo.write(bos.toByteArray());
            fo.close();
            context.sendBroadcast(intent);
        }
        catch (FileNotFoundException e)
        {
            // Only file and I/O errors are caught and printed; other runtime exceptions, such as a
            // security refusal, reach the caller.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
