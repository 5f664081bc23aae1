/*
 * Reads images and their names through a ContentResolver, decoding each image in two passes so
 * that its longer side is reduced to near MAX_DIMENSION before it takes memory.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;

public class BitmapLoader {

    private static final int MAX_DIMENSION = 512;

    /**
     * Halves until maxDim is at most twice desiredSize, giving a power of two: 3000 with 512 goes
     * 3000→1500→750 and returns 4, so for large images the decoded long side lies between
     * desiredSize and twice it.
     */
    private static int computeSampleSize(int maxDim, int desiredSize){
        int sampleSize = 1;
        while(maxDim > 2*desiredSize){
            sampleSize*=2;
            maxDim/=2;
        }
        return sampleSize;
    }

    public static String getFileName(Uri uri, ContentResolver contentResolver){
        String result = null;
        // File URIs return their whole path, not just the last segment; other URIs ask the
        // provider for DISPLAY_NAME and give null when it returns no row.
        if(uri.toString().startsWith("file:")){
            result = uri.getPath();
        }else {
            String[] fileNameColumn = new String[]{OpenableColumns.DISPLAY_NAME};
            Cursor cursor = contentResolver.query(uri, fileNameColumn, null, null, null);
            if (cursor.moveToFirst()) {
                // retrieve file name
                result = cursor.getString(cursor.getColumnIndex(fileNameColumn[0]));
            }
            cursor.close();
        }
        return result;
    }

    public static Bitmap decodeSampledBitmap(Uri uri, ContentResolver contentResolver) {
        Bitmap result = null;
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Rect outPadding = new Rect();
            BitmapFactory.decodeStream(inputStream,outPadding,options);
            int maxDim = (options.outWidth >options.outHeight)?options.outWidth:options.outHeight;
            options.inSampleSize = computeSampleSize(maxDim, MAX_DIMENSION);
            options.inJustDecodeBounds = false;
            // The bounds pass consumes the stream, so it is closed and reopened before the real
            // decode.
            inputStream.close();
            inputStream = contentResolver.openInputStream(uri);
            result = BitmapFactory.decodeStream(inputStream, outPadding, options);
            inputStream.close();
        } catch (final Exception e) {
            result = null;
        }
        return result;
    }
}
