/*
 * Shows every file in the app_name folder of external storage as a two-column grid of
 * centre-cropped thumbnails loaded by Glide. onCreate lists the folder once into arts, and the
 * anonymous adapter reads that array for both its item count and each binding. Files written
 * afterwards appear only when the activity is created again.
 */
package com.dalnetec.cartoon.artphotoeffects.Activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnetec.cartoon.artphotoeffects.R;

import java.io.File;

public class SavedArts extends AppCompatActivity {

    /**
     * Set once in onCreate and never null afterwards, so getItemCount and onBindViewHolder need no
     * checks.
     */
    private File[] arts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // The editor's Save writes the artworks into the app_name folder of external storage.
        arts = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)).listFiles();
        // listFiles gives null when the folder does not exist or cannot be read, as before
        // anything was saved. That case becomes an empty grid.
        if (arts == null) {
            arts = new File[0];
        }

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return arts.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The item layout's root must be the ImageView that onBindViewHolder casts
                // itemView to. The holder adds nothing, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_view, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Glide is tied to this activity, so its loads follow the activity's lifecycle.
                // Every entry of the folder is handed to it as an image, whatever its type.
                Glide.with(SavedArts.this).load(arts[position]).centerCrop().into((ImageView) holder.itemView);
            }
        });
    }
}
