/*
 * Sends the app's requests to the style service at AppConfig.SERVICE_URL with the async HTTP
 * client, handing every response or failure to the caller's handler. Each call builds a fresh
 * client with three retries, a per-attempt timeout and a user agent naming the operation.
 * getSessionToken yields a session id that uploadImage and getSubmissionResult take as a
 * parameter, so a session is fetched before uploading or polling.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.entity.StringEntity;

public class ApiClient {

    /**
     * Per-attempt timeout of 30 s; with three retries, one call can wait several times this long.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final String APP_ID = "YOUR_APPLICATION_ID";

    /**
     * Shared pattern for parsing server timestamps such as those in Style; it uses the device
     * locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Downsamples the picked image, encodes it as JPEG at quality 75 and then as Base64, and posts
     * that text as the body while all other fields go in the query string.
     */
    public static void uploadImage(Context context, String sessionId, Uri uri, String name, Long categoryId, String token, Long styleId, AsyncHttpResponseHandler responseHandler){

        Bitmap bitmap = BitmapLoader.decodeSampledBitmap(uri, context.getContentResolver());
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            String base64EncodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            RequestParams requestParams = new RequestParams();
            // categoryId must not be null: unboxing it throws here, outside the try below, so the
            // exception reaches the caller instead of the handler.
            requestParams.add("categoryId", Long.toString(categoryId));
            requestParams.add("sessionId", sessionId);
            requestParams.add("watermark", "0");

            if (name != null) {
                try {
                    requestParams.add("title", URLEncoder.encode(name, "UTF-8"));
                } catch (Exception e) {
                    return;
                }
            }

            try {
                // A null file name from BitmapLoader makes encode throw, which the catch turns
                // into an onFailure call.
                String fileString = URLEncoder.encode(BitmapLoader.getFileName(uri, context.getContentResolver()), "UTF-8");
                requestParams.add("filename", fileString);

                requestParams.add("styleId", Long.toString(styleId));

                if (token != null) {
                    requestParams.add("token", token);
                }

                // mode is fixed to "p", so the check always passes and every upload sends t=p, as
                // listStyles does.
                String mode = "p";
                if ((mode != null) & !mode.equals("n")) {
                    requestParams.add("t", mode);
                }

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent(String.format("Android Client - Operation %s - App Version %s", "UploadV2",
                        "1.4.6"));
                client.setMaxRetriesAndTimeout(3, TIMEOUT_MS);
                StringEntity entity = null;
                try{
                    entity = new StringEntity(base64EncodedImage);
                }catch (UnsupportedEncodingException e){

                }

                // RequestParams renders itself as an encoded key=value&... string, appended to the
                // URL so the body holds only the image.
                String params = "?" + requestParams.toString();

                if (entity != null) {
                    client.post(context, AppConfig.SERVICE_URL + "/service/UploadV2" + params, entity,
                            "image/generic", responseHandler);
                }
            } catch (Exception e) {
                // Failures before sending, such as a null styleId, are reported with status 0 and
                // no headers or body.
                responseHandler.onFailure(0, null, null, e);
            }
        }  else {
            // A null bitmap means the URI could not be opened or decoded.
            responseHandler.onFailure(0, null, null, new RuntimeException("Error uploading image"));
        }

    }

    public static void listStyles(AsyncHttpResponseHandler responseHandler){
        RequestParams requestParams = new RequestParams();
        requestParams.add("t", "p");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3, TIMEOUT_MS);
        client.setUserAgent(String.format("Android Client - Operation %s - App Version %s", "ListStyles",
                "1.4.6"));
        client.get(AppConfig.SERVICE_URL + "/service/ListStyles", requestParams, responseHandler);
    }

    public static void getSubmissionResult(String sessionId, Long submissionId, AsyncHttpResponseHandler responseHandler){
        RequestParams requestParams = new RequestParams();
        // submissionId must not be null; it is unboxed before any request is made.
        requestParams.add("submissionId", Long.toString(submissionId));
        requestParams.add("sessionId",sessionId);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3, TIMEOUT_MS);
        client.setUserAgent(String.format("Android Client - Operation %s - App Version %s", "GetSubmissionResultV2",
                "1.4.6"));
        client.get(AppConfig.SERVICE_URL + "/service/GetSubmissionResultV2", requestParams, responseHandler);

    }

    public static void getSessionToken(AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.add("applicationId", APP_ID);
        client.setMaxRetriesAndTimeout(3, TIMEOUT_MS);
        client.setUserAgent(String.format("Android Client - Operation %s - App Version %s", "GetSessionTokenV1",
                "1.4.6"));
        client.get(AppConfig.SERVICE_URL + "/service/GetSessionTokenV1", params, responseHandler);
    }


}
