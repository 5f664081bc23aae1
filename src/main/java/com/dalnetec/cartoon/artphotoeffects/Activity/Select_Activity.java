/*
 * Runs the start screen of a photo editor. It shows a self-advancing slider of remote artwork
 * images with dot indicators, a horizontal strip of device photos led by a gallery-picker entry, a
 * camera button and a link to saved artworks. A photo chosen from the strip, the system picker or
 * the camera ends in startEditor, which passes the image URI as a string extra to an editor
 * activity looked up by name in onCreate. Camera and picker results, and the back button, first
 * show an interstitial ad when one is loaded, then request the next ad once it closes. A Handler
 * posts autoSlideRunnable between onResume and onPause, and the runnable shares position with
 * updateIndicator so the slider and its dots move together.
 */
package com.dalnetec.cartoon.artphotoeffects.Activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnetec.cartoon.artphotoeffects.R;
import com.dalnetec.cartoon.artphotoeffects.util.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Select_Activity extends AppCompatActivity {


    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
     * capture from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private LinearLayout circleIndicator;
    private AppCompatTextView titleTextView;
    AppCompatTextView takePhotoTextView;
    RecyclerView galleryRecycler;
    RecyclerView sliderPager;
    /**
     * One decoration instance is kept so onPause can remove the same object that onResume added.
     */
    SpacingDecoration itemDecoration = new SpacingDecoration((int) dpToPx(1));
    /**
     * Starts at -1 so the first slider tick moves to slide 0.
     */
    int position = -1;
    private Handler handler = new Handler();
    // Advances the slider every 3.5 seconds
    private Runnable autoSlideRunnable = new Runnable() {
        @Override
        public void run() {
            position++;
            // Resets the counter long before it can overflow. Because slides and dots are chosen
            // with a modulo, the reset only restarts the cycle.
            if (position > Integer.MAX_VALUE / 2) {
                position = 0;
            }
            updateIndicator(position);
            handler.postDelayed(autoSlideRunnable, 3500);
        }
    };
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int width = recyclerView.getWidth();
                // Converts the accumulated horizontal scroll into a page index and rounds it to
                // the nearer page. With width 1080 and scrollOffset 2700, page is 2 and the
                // remainder is 540, which is not over 540, so nextPage stays 2.
                int page = scrollOffset / width;
                boolean toNextPage = ((scrollOffset - width * page) > width / 2);
                int nextPage = (toNextPage) ? page + 1 : page;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (position > -1) {
                // Both branches add dx, so scrollOffset becomes the running sum of all horizontal
                // scrolling the slider reports.
                scrollOffset = scrollOffset + dx;
            } else {
                scrollOffset += dx;
            }
        }


    };
    /**
     * Running total of horizontal pixels scrolled in the slider, built up by onScrolled.
     */
    int scrollOffset;
    /**
     * Relative slide paths. The slider prefixes them with AppConfig.BASE_URL and adds an image
     * extension. Their count also sets the number of indicator dots.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    RecyclerView.Adapter galleryAdapter;
    /**
     * Content URI the camera is asked to write into. It is kept across recreation by
     * onSaveInstanceState so a camera result can still find the file.
     */
    private Uri photoUri;
    /**
     * Must name the FileProvider authority that getUriForFile resolves the cache file against.
     */
    private String fileProviderAuthority = "com.dalnetec.cartoon.artphotoeffects.provider";
    /**
     * The same cache file name is reused for every capture, and each new capture deletes the old
     * file first.
     */
    private String tempFileName = "temp.jpeg";

    InterstitialAd interstitialAd;

    /**
     * Both activity classes are resolved by name in onCreate and used for the editor and
     * saved-artworks screens.
     */
    private Class<?> uploadActivityClass;
    private Class<?> savedArtsClass;


    /**
     * Queries the external images provider for file paths and turns each path into a file URI. No
     * selection or sort order is given, so the list follows the provider's default order before it
     * is reversed.
     */
    private ArrayList<Uri> loadGalleryImages(Activity context) {
        ArrayList<Uri> images = new ArrayList<>();
        final String[] columns = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor imagecursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                null);
        // Only the DATA column is read; the bucket name is requested but never used.
        final int dataIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        while (imagecursor.moveToNext()) {
            Uri imageCoverURI = Uri.fromFile(new File(imagecursor.getString(dataIndex)));
            images.add(imageCoverURI);
        }
        imagecursor.close();
        // Newest images first
        Collections.reverse(images);
        return images;
    }

    /**
     * Uses the system density, not this activity's, so 6 dp at density 2.0 gives 12.0 px.
     */
    public static float dpToPx(int dp) {
        Resources r = Resources.getSystem();
        float px = dp * (r.getDisplayMetrics().density);
        return px;
    }

    /**
     * Highlights one dot and scrolls the slider to the matching slide. The dot index is i modulo
     * the number of image paths, so with 5 paths i = 7 lights dot 2.
     */
    private void updateIndicator(int i) {
        // The scroll listener is detached while the programmatic smooth scroll is started and
        // attached again afterwards.
        sliderPager.removeOnScrollListener(scrollListener);
        System.out.println("pos:" + i);
        for (int j = 0; j < circleIndicator.getChildCount(); j++) {
            circleIndicator.getChildAt(j)
                    .setBackgroundResource(i % imagePaths.size() == j ? R.drawable.slider_circle_active : R.drawable.slider_circle_no_active);
        }
        // The slider goes round its items, so with 5 images position 20 shows item 0 again, in
        // step with the indicator.
        if (sliderPager.getAdapter() != null && sliderPager.getAdapter().getItemCount() > 0) {
            sliderPager.smoothScrollToPosition(i % sliderPager.getAdapter().getItemCount());
        }
        sliderPager.addOnScrollListener(scrollListener);
    }

    /**
     * Used by the strip, the picker result and the camera result. The URI is sent as a string
     * under the key imageUri, so the receiving activity must parse it back.
     */
    public synchronized void startEditor(Uri uri) {
        Intent intent = new Intent(Select_Activity.this, uploadActivityClass);
        intent.putExtra("imageUri", uri.toString());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch continues only when resultCode is RESULT_OK, so a cancelled camera or picker
        // does nothing.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            final Uri pendingUri;
            // Some camera apps return a URI in the result; otherwise the photo is in the
            // EXTRA_OUTPUT file prepared before launch.
            if (data != null && data.getData() != null) {
                pendingUri = data.getData();
            } else {
                pendingUri = photoUri;
            }
            if (interstitialAd.isLoaded()) {
                // The listener is replaced on each show so that closing this ad opens the editor
                // with this result's URI and starts loading the next ad.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        interstitialAd.loadAd(adRequest);
                        startEditor(pendingUri);
                    }
                });

                interstitialAd.show();
            } else {
                startEditor(pendingUri);

            }

        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // Same ad-then-editor flow as the camera branch, using the URI returned by the picker.
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        interstitialAd.loadAd(adRequest);
                        startEditor(data.getData());
                    }
                });

                interstitialAd.show();
            } else {
                startEditor(data.getData());

            }
        }
    }


    @Override
    public void onBackPressed() {

        // Back always leads to MoreActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        // When an ad is loaded, that only happens after the ad is closed.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest);
                    startActivity(new Intent(Select_Activity.this, MoreActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            });

            interstitialAd.show();
        } else {
            startActivity(new Intent(Select_Activity.this, MoreActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_screen_activity);
        // The camera's output URI outlives the app being ended while the camera app is open.
        if (savedInstanceState != null) {
            // Key must match the one written in onSaveInstanceState.
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppConfig.AD_UNIT_ID);
        try {
            uploadActivityClass = Class.forName("com.dalnetec.cartoon.artphotoeffects.Activity.UploadActivity");
            savedArtsClass = Class.forName("com.dalnetec.cartoon.artphotoeffects.Activity.SavedArts");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        // Builds art/art_0 through art/art_4. This list must be filled before the dots are created
        // and the slider adapter counts its items.
        for (int i = 0; i < 5; i++) {
            imagePaths.add("art/art_" + i);
        }


        titleTextView = findViewById(R.id.shop_text_view);
        titleTextView.setText("Cartoon Pic Editor");
        AppCompatTextView artworksTextView = findViewById(R.id.start_screen_titles);

        artworksTextView.setText("My Artworks");
        artworksTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Select_Activity.this, savedArtsClass);
                startActivity(intent);
            }
        });


        takePhotoTextView = findViewById(R.id.start_screen_take_a_photo_text_view);


        galleryRecycler = findViewById(R.id.start_screen_recycler);
        sliderPager = findViewById(R.id.start_screen_slider_view_pager);
        circleIndicator = findViewById(R.id.circle_state);


        takePhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent takePicturesIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The file lives in the app cache directory. The parent directory is created
                    // only when the file is missing, and an existing file is deleted so the camera
                    // writes a fresh image.
                    File tempFile = new File(getCacheDir(), tempFileName);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    } else {
                        tempFile.getParentFile().mkdirs();
                    }
                    photoUri = FileProvider.getUriForFile(Select_Activity.this, fileProviderAuthority, tempFile);

                    takePicturesIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // From Lollipop, the grant flags on the intent carry over to EXTRA_OUTPUT. On
                    // Jelly Bean the URI must also be put in ClipData for the flags to apply.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePicturesIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takePicturesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        takePicturesIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoUri));
                        takePicturesIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takePicturesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Older platforms need the URI grant for every camera app explicitly
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePicturesIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    startActivityForResult(takePicturesIntent, REQUEST_CAMERA);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.unableToOpenCamera), Toast.LENGTH_SHORT).show();
                }
            }
        });


        galleryRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));


        sliderPager.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        sliderPager.setAdapter(new SliderAdapter());

        // Creates one 6 dp dot per image path, all inactive at first; the first slider tick lights
        // the right one.
        circleIndicator.removeAllViews();
        int dotSize = (int) dpToPx(6);
        for (int i = 0; i < imagePaths.size(); i++) {
            View dot = new View(getApplicationContext());
            dot.setBackgroundResource(R.drawable.slider_circle_no_active);
            circleIndicator.addView(dot, dotSize, dotSize);
        }
        sliderPager.addOnScrollListener(scrollListener);

        // The gallery query runs on the main thread during onCreate, and its result gets the
        // picker entry inserted by the adapter.
        galleryAdapter = new GalleryAdapter(loadGalleryImages(Select_Activity.this));
        galleryRecycler.setAdapter(galleryAdapter);


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera URI so onActivityResult can still use it if the activity is
        // recreated while the camera is open.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onPause() {
        // Stops auto-sliding and removes the decoration, so the matching calls in onResume never
        // add it twice.
        galleryRecycler.removeItemDecoration(itemDecoration);
        handler.removeCallbacks(autoSlideRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first slide change comes 3.5 seconds after each resume.
        handler.postDelayed(autoSlideRunnable, 3500);
        galleryRecycler.addItemDecoration(itemDecoration);
        try {
            // Requests an ad only when none is loaded, so a ready ad is not replaced; any
            // exception from the request is ignored.
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Shows remote artwork slides, one per screen width, in a horizontal RecyclerView.
     */
    public class SliderAdapter extends RecyclerView.Adapter {
        Context context;

        // The slides repeat to give the slider a looping feel
        @Override
        public int getItemCount() {
            // With 5 paths this reports 20 items, which updateIndicator wraps around using the
            // modulo of this count.
            return imagePaths.size() * 4;
        }

        /**
         * Stores the parent's context for bindSlide; RecyclerView creates a holder before binding
         * one, so context is set by then.
         */
        public SliderAdapter.SliderViewHolder createSliderHolder(ViewGroup viewGroup, int i) {
            context = viewGroup.getContext();
            return new SliderViewHolder((ImageView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_view_slider, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindSlide((SliderAdapter.SliderViewHolder) holder, i);
        }

        public void bindSlide(final SliderViewHolder holder, final int position) {
            // Tries the .jpg image first and falls back to .png when it fails to load
            Glide.with(context).load(AppConfig.BASE_URL + imagePaths.get(position % imagePaths.size()) + ".jpg").fitCenter().skipMemoryCache(true).placeholder(R.drawable.loadingg).into(new GlideDrawableImageViewTarget(holder.imageView) {

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Glide.with(context)
                            .load(AppConfig.BASE_URL + imagePaths.get(position % imagePaths.size()) + ".png")
                            .fitCenter().skipMemoryCache(true).placeholder(R.drawable.loadingg).into(holder.imageView);

                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {


            return createSliderHolder(viewGroup, i);
        }

        /**
         * Holds the slide ImageView and sizes it to one screen.
         */
        public class SliderViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public SliderViewHolder(ImageView view) {
                super(view);
                this.imageView = view;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                final int screenWidth = displayMetrics.widthPixels;
                // Each slide is set to the full display width, so one slide fills one page of the
                // slider.
                view.getLayoutParams().width = screenWidth;
            }
        }
    }

    /**
     * Lists device photos as fixed-size thumbnails. Index 0 is the picker entry with its own
     * layout, and every other index is a photo URI.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Uri> uris;
        /**
         * Thumbnails are decoded at 118 dp square; the equal sides make the argument order in
         * override irrelevant.
         */
        private int thumbWidth = (int) dpToPx(118);
        private int thumbHeight = (int) dpToPx(118);

        Context context;

        /**
         * The given list itself is changed by inserting the placeholder, so every photo moves up
         * one index.
         */
        public GalleryAdapter(List<Uri> uris) {
            // The first item is the entry that opens the gallery picker
            uris.add(0, Uri.parse("Gallery"));
            this.uris = uris;
        }

        @Override
        public int getItemCount() {
            return uris.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            switch (getItemViewType(i)) {
                case 0:
                    ((GalleryViewHolder) holder).contentView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Opens the system image picker; its result arrives in
                            // onActivityResult under REQUEST_GALLERY.
                            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        }
                    });
                    break;
                default:
                    GalleryImageHolder galleryImageHolder = (GalleryImageHolder) holder;
                    galleryImageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the bind-time index i, which includes the placeholder offset,
                            // so it selects the same URI this thumbnail shows.
                            startEditor(uris.get(i));
                        }
                    });
                    // Loads the photo's file URI, cropped to the thumbnail square, and shows the
                    // no_media drawable until it is ready.
                    Glide.with(context).load(uris.get(i)).centerCrop().override(thumbHeight, thumbWidth).placeholder(R.drawable.no_media).into(galleryImageHolder.imageView);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is type 0 (the picker entry); every other position is type 1.
            switch (position) {
                case 0:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Keeps the parent's context for the Glide calls in onBindViewHolder.
            context = viewGroup.getContext();
            RecyclerView.ViewHolder resultViewHolder;
            switch (i) {
                case 0:
                    resultViewHolder = new GalleryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_view, viewGroup, false));
                    break;
                default:
                    // The root of gallery_image_view is cast to ImageView, so that layout's root
                    // must be an ImageView.
                    resultViewHolder = new GalleryImageHolder((ImageView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_image_view, viewGroup, false));
                    break;
            }
            return resultViewHolder;
        }

        public class GalleryViewHolder extends RecyclerView.ViewHolder {
            View contentView;

            public GalleryViewHolder(View itemView) {
                super(itemView);
                this.contentView = itemView;
            }
        }

        public class GalleryImageHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public GalleryImageHolder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }
    }

    /**
     * Adds equal left and right padding around each item. Neighbours therefore sit twice the
     * spacing apart: at density 3.0, 1 dp becomes 3 px on each side, a 6 px gap.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalSpacing;

        public SpacingDecoration(int horizontalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Top and bottom are 0, so only horizontal spacing is added.
            outRect.set(horizontalSpacing, 0, horizontalSpacing, 0);
        }
    }
}
