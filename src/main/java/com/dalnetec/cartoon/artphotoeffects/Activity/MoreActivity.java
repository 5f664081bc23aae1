/*
 * Shows a two-column grid of other apps read from a JSON list. onCreate either fetches that JSON
 * over HTTP, maps it with Gson onto an Exit and stores its ads in AdsCache, or reuses a list
 * already there. In both cases showAds binds whatever AdsCache holds to an AdsAdapter. AdsCache is
 * the only state shared with later visits.
 */
package com.dalnetec.cartoon.artphotoeffects.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalnetec.cartoon.artphotoeffects.Data.Exit;
import com.dalnetec.cartoon.artphotoeffects.R;
import com.dalnetec.cartoon.artphotoeffects.adapter.AdsAdapter;
import com.dalnetec.cartoon.artphotoeffects.util.AdsCache;
import com.dalnetec.cartoon.artphotoeffects.util.AppConfig;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class MoreActivity extends AppCompatActivity {

    /**
     * Kept as a field because the response callback runs after onCreate has returned and still has
     * to attach the adapter.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // The more-apps list is fetched once; later visits show the cached entries.
        if (AdsCache.getAds().isEmpty()) {
            // AsyncHttpResponseHandler calls back on the thread that created it, which is the main
            // thread here, so showAds may touch the view.
            new AsyncHttpClient().get(AppConfig.MORE_APPS_URL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The whole body is decoded with the platform's default charset and mapped by
                    // Gson onto Exit. Its ads list is what the grid shows.
                    Exit exit = new Gson().fromJson(new String(responseBody), Exit.class);
                    AdsCache.setAds(exit.getAds());
                    showAds();
                }

                // On failure nothing is stored, so the grid keeps no adapter and the cache stays
                // empty. The next visit therefore requests the list again.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } else {
            showAds();
        }
    }

    /**
     * Builds a new adapter over AdsCache's current list each time. Both branches of onCreate end
     * here.
     */
    private void showAds() {
        recyclerView.setAdapter(new AdsAdapter(this, AdsCache.getAds(), recyclerView));
    }
}
