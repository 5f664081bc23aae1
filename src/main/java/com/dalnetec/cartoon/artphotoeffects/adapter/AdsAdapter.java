/*
 * Shows a list of Ads in a RecyclerView, one inflated item per entry with its image and name, and
 * opens the ad's store listing when an item is tapped. The adapter reads the list it was given and
 * asks the RecyclerView for the tapped item's position at click time, so a tap follows whichever
 * item is currently bound to that view. Store links are built by appending each ad's link to a
 * store details URI.
 */
package com.dalnetec.cartoon.artphotoeffects.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalnetec.cartoon.artphotoeffects.Data.Ads;
import com.dalnetec.cartoon.artphotoeffects.R;

import java.util.List;

public class AdsAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
    private Activity activity;
    private List<Ads> ads;
   private RecyclerView recyclerView;


    public AdsAdapter(Activity activity, List<Ads> ads, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.ads = ads;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return ads == null ? 0: ads.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AdViewHolder adHolder = (AdViewHolder)holder;
        DisplayMetrics metrics = new DisplayMetrics();
        // Sizes each image from the full display rather than from the parent: on a 1080×1920
        // screen the image becomes 540 wide and 640 tall.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        adHolder.imageView.getLayoutParams().width = width / 2;
        adHolder.imageView.getLayoutParams().height = height / 3;
        try {
            // Glide caches both source and resized images on disk, so rebinding the same URL
            // avoids a reload; an exception here skips setting the name.
            Glide.with(activity).load(ads.get(position).getImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(adHolder.imageView);
            adHolder.nameView.setText(ads.get(position).getName());


        }catch (Exception e ){

        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemLayoutView = LayoutInflater.from(activity).inflate(R.layout.mp_item, parent, false);
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store app's market scheme first; when no activity handles it, the
                    // same id is opened as a web URL instead.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ads.get(recyclerView.getChildAdapterPosition(itemLayoutView)).getLink())));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ads.get(recyclerView.getChildAdapterPosition(itemLayoutView)).getLink())));
                    }
                }catch (Exception e ){

                }
            }
        });
        AdViewHolder holder = new AdViewHolder(itemLayoutView);
        return holder;
    }

    /**
     * Caches the image and name views found once per inflated item, so binding does not search the
     * layout again.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;


        public AdViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.add);
            nameView = itemView.findViewById(R.id.name);




        }
    }
}
