/*
 * Shows the photo passed in by the launching intent, opens a server session and, once it succeeds,
 * loads the server's style list into a horizontal strip. Tapping a style uploads the photo with
 * that style's id, then a timer asks the server every five seconds for the result until it is
 * ready, fails or the request fails. A ready result replaces the preview and reveals the save and
 * share buttons, which both use the stored result URL. The field `uploading` blocks new taps while
 * a job is running, and `submissionKey` must be set by the session before any styles exist to tap.
 * An interstitial ad is loaded in `onResume` and, if ready, is shown before leaving the screen or
 * saving.
 */
package com.dalnetec.cartoon.artphotoeffects.Activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnetec.cartoon.artphotoeffects.Data.model.Style;
import com.dalnetec.cartoon.artphotoeffects.R;
import com.dalnetec.cartoon.artphotoeffects.util.AppConfig;
import com.dalnetec.cartoon.artphotoeffects.util.ApiClient;
import com.dalnetec.cartoon.artphotoeffects.util.BitmapLoader;
import com.dalnetec.cartoon.artphotoeffects.util.ImageHelper;
import com.dalnetec.cartoon.artphotoeffects.util.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends AppCompatActivity {

    private static final String TAG = UploadActivity.class.getSimpleName();

    private Activity activity;

    private RecyclerView recyclerView;
    private StyleAdapter adapter;

    private ImageView previewImage;
    private ProgressBar loadingProgress;
    private List<Style> styles;
    /**
     * Set to true by a style tap and back to false by an upload failure or by any poll that ends
     * (result, error status or request failure); while true, style taps are ignored.
     */
    private boolean uploading = false;
    private Uri imageUri;
    /**
     * Session id from `SessionManager`; styles are loaded only after it is set, so no style can be
     * tapped while it is still null.
     */
    private String submissionKey;
    private String token;
    private DisplayImageOptions imageOptions;
    /**
     * Stays null until a poll returns an `imageId`; save and share start no work while it is null.
     */
    private String resultUrl;
    private View uploadProgress;
    private FloatingActionButton saveButton;
    private FloatingActionButton shareButton;

    private InterstitialAd interstitialAd;
    /**
     * A new `Timer` is created for each successful upload; `onDestroy` cancels the current one.
     */
    private Timer timer;

    @Override
    public void onBackPressed() {
        // When an ad is ready, `finish()` is deferred to the ad's close callback, which also
        // requests the next ad; otherwise the screen closes at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    finish();
                }
            });

            interstitialAd.show();
        }
        else {

            finish();
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);



        interstitialAd = new InterstitialAd(this);
        // Only the unit id is set here; the first ad request is made in `onResume`, which runs
        // after `onCreate`.
        interstitialAd.setAdUnitId(AppConfig.AD_UNIT_ID);




        // Clears the thread policy for this thread, so disk or network calls made on the main
        // thread are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        final Toolbar toolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);


        TextView title = toolbar.findViewById(R.id.toolbar_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        title.setText("Cartoon Pic Editor");

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // Expects string extras `imageUri` and `token` from the launching intent; the token is
        // sent with each upload.
        imageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        token = getIntent().getStringExtra("token");

        activity = this;

        previewImage = findViewById(R.id.preview);
        // The preview starts as the local photo, decoded through the content resolver, and is
        // later replaced by the generated image.
        previewImage.setImageBitmap(BitmapLoader.decodeSampledBitmap(imageUri, getContentResolver()));

        loadingProgress = findViewById(R.id.load_style_progress);
        uploadProgress = findViewById(R.id.upload_progress);

        recyclerView = findViewById(R.id.gridView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);

        recyclerView.setLayoutManager(layoutManager);



        saveButton = findViewById(R.id.btnStyle);
        // Both buttons stay hidden until a poll delivers a result and makes them visible.
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With an ad ready, the save starts only after the ad is closed; each click
                // installs a new listener, replacing the one set by back or up.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            super.onAdClosed();
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);

                            if (resultUrl != null) {
                                // `ImageHelper.saveImage` is run on a new thread rather than on
                                // the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        ImageHelper.saveImage(activity, resultUrl, imageOptions);
                                    }
                                }).start();
                            }
                            Toast.makeText(UploadActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                        }
                    });

                    interstitialAd.show();
                }
                else {
                    if (resultUrl != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                ImageHelper.saveImage(activity, resultUrl, imageOptions);
                            }
                        }).start();
                    }
                    Toast.makeText(UploadActivity.this, "Saved", Toast.LENGTH_SHORT).show();

                }





            }
        });

        shareButton = findViewById(R.id.btnShare);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share does nothing until `resultUrl` has been set by a finished poll.
                if (resultUrl != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            ImageHelper.shareImage(activity, resultUrl, imageOptions);
                        }
                    }).start();
                }
            }
        });

        final SessionManager session = new SessionManager();
        // On success the session id is stored before `loadStyles` runs, because the upload and the
        // polling both send it; on failure only a toast is shown, and the strip stays empty with
        // no retry.
        session.fetchSession(new SessionManager.SessionCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    submissionKey = session.getSessionId();
                    loadStyles();
                }
                else {
                    Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow follows the same ad-then-finish path as the back button.
        if (item.getItemId() == android.R.id.home) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        super.onAdClosed();
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                        finish();
                    }
                });

                interstitialAd.show();
            }
            else {
                finish();
            }

        }

        // The superclass result is returned even after the up arrow has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void loadStyles() {

        // A fresh empty list replaces any earlier one before the request; the adapter reads this
        // same list through the field.
        styles = new ArrayList<>();
        loadingProgress.setVisibility(View.VISIBLE);


        ApiClient.listStyles(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "getStyles statusCode: " + statusCode);
                try {
                    JSONObject responseJson = new JSONObject(new String(responseBody));
                    // Expects a top-level `data` array; for example, `{"data":[{...},{...}]}` adds
                    // two styles in server order.
                    JSONArray data = responseJson.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        styles.add(Style.fromJsonObject(data.getJSONObject(i)));
                    }


                    // The adapter is created only after every item has parsed, so a failure
                    // part-way leaves the strip without an adapter.
                    adapter = new StyleAdapter();
                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                    Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                } finally {
                    // The spinner is hidden on both the success and the error path.
                    loadingProgress.setVisibility(View.GONE);
                }
            }



            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                loadingProgress.setVisibility(View.GONE);
            }

        });
    }

    /**
     * All rows use one view type; binding casts each holder to `StyleViewHolder`, which
     * `onCreateViewHolder` always returns.
     */
    private class StyleAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return styles.size();
        }

        public StyleViewHolder createStyleHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_style, parent, false);
            return new StyleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((StyleViewHolder) holder, position);
        }

        public void bindItem(StyleViewHolder holder, int position) {
            final Style style = styles.get(position);
            holder.bind(style);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStyleHolder(parent, viewType);
        }
    }

    private class StyleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView styleImage;
        private ImageView selectorImage;
        private Style style;

        public StyleViewHolder(View itemView) {
            super(itemView);
            styleImage = itemView.findViewById(R.id.style);
            selectorImage = itemView.findViewById(R.id.selector);
            itemView.setOnClickListener(this);
        }

        /**
         * Clears every flag and sets only the tapped one, then redraws the whole list so exactly
         * one selector shows.
         */
        private void selectStyle(int index) {

            for (Style item : styles) {
                item.isSelected = false;
            }

            styles.get(index).isSelected = true;
            adapter.notifyDataSetChanged();
        }

        public void bind(Style style) {
            this.style = style;

            // The image URL is the service URL plus `//images/styles/` plus the style's file path,
            // so a file path `a.png` gives SERVICE_URL + `//images/styles/a.png`.
            Glide.with(activity).load(AppConfig.SERVICE_URL + "//images/styles/" + style.filePath).into(styleImage);

            // Both branches set visibility because recycled holders keep the state from their
            // previous style.
            if (style.isSelected) {
                selectorImage.setVisibility(View.VISIBLE);
            } else {
                selectorImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // `style` is null until the holder has been bound; `uploading` stops a second job
            // while one is running.
            if (style == null || uploading) {
                return;
            }

            // The preview is swapped for the progress view before the request; the swap is
            // reversed on failure or when polling ends.
            uploadProgress.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.GONE);
            uploading = true;
            selectStyle(getAdapterPosition());

            // Sends the session key, the photo URI, the token and the tapped style's id; the
            // response's `data` must be a numeric submission id.
            ApiClient.uploadImage(activity, submissionKey, imageUri, token, 16L, token, style.id, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            Log.d(TAG, "upload statusCode: " + statusCode);
                            try {
                                JSONObject responseJson = new JSONObject(new String(responseBody));
                                long submissionId = responseJson.getLong("data");

                                // Poll for the processed result every 5 seconds
                                timer = new Timer();
                                // `TimerTask` runs on the timer's own thread, first 5000 ms after
                                // the upload succeeds and then every 5000 ms, each run with the
                                // same submission id.
                                timer.scheduleAtFixedRate(new PollResultTask(submissionId), 5000, 5000);

                            } catch (JSONException e) {
                                // A malformed response goes through `onFailure`, so the flag, the
                                // views and the toast are reset the same way as for a failed
                                // request.
                                onFailure(statusCode, headers, responseBody, e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.d(TAG, "upload statusCode: " + statusCode);
                            uploading = false;
                            uploadProgress.setVisibility(View.GONE);
                            previewImage.setVisibility(View.VISIBLE);
                            Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    /**
     * Requests a new ad whenever none is loaded on return to the screen; any exception from the ad
     * calls is caught and ignored.
     */
    protected void onResume() {
        super.onResume();

        try {

            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

            }

        } catch (Exception t) {

        }

    }

    @Override
    protected void onDestroy() {
        // Polling ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each run sends one status request; a result, an error status, a parse failure or a request
     * failure cancels this task so no further runs happen.
     */
    private class PollResultTask extends TimerTask {


        private Long submissionId;

        public PollResultTask(Long submissionId) {
            this.submissionId = submissionId;
        }

        @Override
        public void run() {
            Log.d(TAG, "checkForResultTask");

            ApiClient.getSubmissionResult(submissionKey, submissionId, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "getSubmissionResult statusCode: " + statusCode);

                    try {
                        JSONObject data = new JSONObject(new String(responseBody)).getJSONObject("data");
                        // An `error` status is thrown into the catch below, so it is handled the
                        // same way as a malformed response.
                        if (data.getString("status").equals("error")) {
                            throw new RuntimeException("Error processing image");
                        }

                        // While `imageId` is null the job is still pending; nothing changes and
                        // the next tick asks again, with no limit on attempts.
                        if (!data.isNull("imageId")) {
                            // Built the same way as style image URLs, with `//images/generated/`
                            // and the returned `filepath`.
                            final String url = AppConfig.SERVICE_URL + "//images/generated/" + data.getString("filepath");
                            // Stored before the UI update so that save and share can use it once
                            // their buttons appear.
                            resultUrl = url;
                            final ImageLoader imageLoader = ImageLoader.getInstance();
                            // The image is loaded with `imageOptions`, which cache in memory and
                            // on disk, before `displayImage` shows it on the UI thread.
                            imageLoader.loadImageSync(url, imageOptions);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageLoader.displayImage(url, previewImage, imageOptions);
                                    // View changes must happen on the UI thread, so cancelling,
                                    // clearing the flag and revealing the buttons all happen
                                    // inside this runnable.
                                    PollResultTask.this.cancel();
                                    uploading = false;
                                    shareButton.setVisibility(View.VISIBLE);
                                    saveButton.setVisibility(View.VISIBLE);

                                    uploadProgress.setVisibility(View.GONE);
                                    previewImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // The same cleanup as a result, but without the buttons, so the user can
                        // tap a style again.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "An error occurred while processing your image. Try again later.", Toast.LENGTH_LONG).show();
                                PollResultTask.this.cancel();
                                uploading = false;
                                uploadProgress.setVisibility(View.GONE);
                                previewImage.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed status request ends polling instead of retrying on the next tick.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "onFailure: getSubmissionResult");
                            Toast.makeText(activity, getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                            PollResultTask.this.cancel();
                            uploading = false;
                            uploadProgress.setVisibility(View.GONE);
                            previewImage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

        }
    }
}
