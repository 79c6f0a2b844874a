/*
 * Shows a two-column grid of device images whose file path contains the app's directory name, with
 * a banner ad unless the user is premium. Each onResume queries MediaStore through loadAlbums,
 * groups the rows into albums by bucket, rebuilds the adapter over the first album's items and
 * restores the earlier scroll position. Tapping an item opens a fullscreen viewer over that same
 * list, and closing it reruns onResume. Back, from the header button or onBackPressed, closes the
 * viewer if it is visible and otherwise calls GalleryCallback.onBack.
 */
package com.fennolor.art.studio.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cas.royal.bridal.suit.editor.R;

import com.fennolor.art.studio.adapter.ImageAdapter;
import com.fennolor.art.studio.common.PremiumHelper;
import com.fennolor.art.studio.helper.FragmentHelper;
import com.fennolor.art.studio.model.Album;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.AdUnitIds;
import com.fennolor.art.studio.utils.CommonUtils;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {
    ImageAdapter adapter;
    View backButton;
    View.OnClickListener clickListener = new BackButtonListener();
    Activity activity;
    /**
     * Grid state captured in onResume before reloading and reapplied by ScrollRestoreTask after
     * the new adapter is set.
     */
    Parcelable layoutState;
    /**
     * After loadAlbums: one album per bucket, ordered by each bucket's newest image, followed by
     * one summary album whose items describe the buckets.
     */
    List<Album> albums;
    /**
     * Holds the delete confirmation message with a cancel button that only closes the dialog.
     */
    private AlertDialog.Builder dialogBuilder;
    private GridLayoutManager layoutManager;
    private AdView adView;
    private RecyclerView recyclerView;
    GalleryCallback callback;

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_collection_view, viewGroup, false);
        this.dialogBuilder = new AlertDialog.Builder(this.getActivity());
        this.dialogBuilder.setMessage(R.string.delete_image_message);
        this.dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
            }
        });
        (this.backButton = view.findViewById(R.id.gallery_header_back_button)).setOnClickListener(this.clickListener);
        this.recyclerView = view.findViewById(R.id.rcv_collection);
        // Two columns, matching the span count given to GridSpacingItemDecoration with 10dp
        // spacing; change both together.
        this.layoutManager = new GridLayoutManager(this.getActivity(), 2);
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, CommonUtils.dpToPx(this.getActivity(), 10), true));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The ad unit id comes from AdUnitIds for this activity; SMART_BANNER sizes the banner to
        // the screen width.
        this.adView = new AdView(this.getActivity());
        this.adView.setAdUnitId(AdUnitIds.getBannerId(this.getActivity()));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        final FrameLayout frameLayout = view.findViewById(R.id.adv_collection_fragment);
        frameLayout.addView(this.adView);
        // When ad-free, the container is hidden and no ad is requested, though the ad view is
        // still created and added.
        if (PremiumHelper.isPremium(this.getActivity())) {
            frameLayout.setVisibility(View.GONE);
        } else {
            this.adView.loadAd(new AdRequest.Builder().build());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Frees the ad view before the fragment goes away; onPause and onResume pause and resume
        // it.
        if (this.adView != null) {
            this.adView.removeAllViews();
            this.adView.destroy();
        }
        super.onDestroy();
    }

    private void openFullscreen(final int position) {
        // Always shows the items of albums[0], opened at position; closing reruns onResume() so the
        // list is reloaded.
        FragmentHelper.showFullscreen(this.getActivity(), R.id.fml_collection_fullscreen, (ArrayList) this.albums.get(0).getItems(), position).setOnCloseListener(new FullscreenFragment.OnCloseListener() {
            @Override
            public void onClose() {
                GalleryFragment.this.onResume();
            }
        });
    }

    public interface GalleryCallback {
        void onBack();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = this.getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // firstVisible is read before the adapter is replaced; the saved state is restored only
        // when it is positive.
        final int firstVisible = this.layoutManager.findFirstVisibleItemPosition();
        // Saving is wrapped so that a failure just leaves the previous layoutState in place.
        if (this.layoutManager != null) {
            try {
                this.layoutState = this.layoutManager.onSaveInstanceState();
            } catch (Exception ex) {
            }
        }
        // loadAlbums replaces albums with a fresh list each time, so items from before the reload
        // are not reused.
        this.loadAlbums();
        this.setupAdapter();
        // Posted so it runs after the RecyclerView has taken the new adapter; at the top of the
        // list, or with nothing visible (-1), nothing is restored.
        if (this.albums != null && firstVisible > 0 && this.recyclerView != null) {
            this.recyclerView.post(new ScrollRestoreTask());
        }
        this.adapter.notifyDataSetChanged();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    /**
     * albums.get(0) is the bucket holding the most recently modified image when any row matched;
     * with no rows, it is the empty summary album.
     */
    private void setupAdapter() {
        if (this.albums.size() <= 0) {
            this.adapter = new ImageAdapter(this.getActivity(), new ArrayList<>());
        } else {
            this.adapter = new ImageAdapter(this.getActivity(), this.albums.get(0).getItems());
        }
        this.adapter.setOnItemClickListener(new ItemClickListener());
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Builds ImageItems for the album at albumIndex from its three parallel lists, which
     * loadAlbums keeps equal in length by adding to all three for each row.
     */
    private List<ImageItem> buildImageItems(final int albumIndex) {
        final ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        final Album album = this.albums.get(albumIndex);
        final List<Long> imageIds = album.getImageIds();
        final List<Integer> orientations = album.getOrientations();
        final List<String> paths = album.getPaths();
        for (int i = 0; i < imageIds.size(); ++i) {
            items.add(new ImageItem(this.activity, "", 0, false, imageIds.get(i), orientations.get(i), paths.get(i)));
        }
        return items;
    }

    private boolean loadAlbums() {
        this.albums = new ArrayList<Album>();
        final ArrayList<Integer> bucketIds = new ArrayList<Integer>();
        final ContentResolver contentResolver = this.activity.getContentResolver();
        final String[] projection = {"_id", "bucket_display_name", "bucket_id", "_id", "orientation", "_data"};
        // Matches any path containing the directory string in LIKE syntax; the rows come back
        // newest first by date_modified.
        final String pathPattern = "%" + this.getString(R.string.directory) + "%";
        final Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data like ? ", new String[]{pathPattern}, "date_modified DESC");
        if (cursor != null && cursor.moveToFirst()) {
            final int nameColumn = cursor.getColumnIndex("bucket_display_name");
            final int bucketColumn = cursor.getColumnIndex("bucket_id");
            final int idColumn = cursor.getColumnIndex("_id");
            final int orientationColumn = cursor.getColumnIndex("orientation");
            final int pathColumn = cursor.getColumnIndex("_data");
            // group the images by bucket
            do {
                final Album album = new Album();
                // bucketIds is kept parallel to albums: each new bucket is appended to both at
                // once, so indexOf on bucketIds gives the album's index.
                final int bucketId = cursor.getInt(bucketColumn);
                album.setBucketId(bucketId);
                if (bucketIds.contains(bucketId)) {
                    final Album existing = this.albums.get(bucketIds.indexOf(album.getBucketId()));
                    existing.getImageIds().add(cursor.getLong(idColumn));
                    existing.getOrientations().add(cursor.getInt(orientationColumn));
                    existing.getPaths().add(cursor.getString(pathColumn));
                } else {
                    final String name = cursor.getString(nameColumn);
                    bucketIds.add(bucketId);
                    album.setName(name);
                    album.setCoverId(cursor.getLong(idColumn));
                    album.getImageIds().add(album.getCoverId());
                    this.albums.add(album);
                    album.getOrientations().add(cursor.getInt(orientationColumn));
                    album.getPaths().add(cursor.getString(pathColumn));
                }
            } while (cursor.moveToNext());
            cursor.close();
            final ArrayList<ImageItem> summaryItems = new ArrayList<ImageItem>();
            for (int i = 0; i < this.albums.size(); ++i) {
                // One summary item per bucket: its name, image count, a flag set to true, cover id
                // and the cover's orientation, which was the first one added.
                summaryItems.add(new ImageItem(this.activity, this.albums.get(i).getName(), this.albums.get(i).getImageIds().size(), true, this.albums.get(i).getCoverId(), this.albums.get(i).getOrientations().get(0)));
            }
            // the last entry holds one item per album
            this.albums.add(new Album());
            // The summary album is appended after summaryItems is built, so it never counts
            // itself.
            this.albums.get(this.albums.size() - 1).setItems(summaryItems);
            // Stops before the summary album, which keeps the summary items set above.
            for (int j = 0; j < this.albums.size() - 1; ++j) {
                this.albums.get(j).setItems(this.buildImageItems(j));
            }
            return true;
        }
        // With no matching rows albums is still empty here, so the summary album becomes the only
        // entry and its items are empty.
        if (cursor != null) {
            cursor.close();
        }
        final List<ImageItem> summaryItems = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            summaryItems.add(new ImageItem(this.activity, albums.get(i).getName(), albums.get(i).getImageIds().size(), true, albums.get(i).getCoverId(), albums.get(i).getOrientations().get(0)));
        }
        albums.add(new Album());
        albums.get(albums.size() - 1).setItems(summaryItems);
        for (int j = 0; j < albums.size() - 1; j++) {
            albums.get(j).setItems(buildImageItems(j));
        }
        return true;
    }

    public boolean onBackPressed() {
        return this.navigateBack();
    }

    /**
     * Always returns true, so the press counts as handled even when no callback is set.
     */
    boolean navigateBack() {
        final FullscreenFragment fullscreen = FragmentHelper.findFullscreen(this.getActivity());
        if (fullscreen != null && fullscreen.isVisible()) {
            fullscreen.close();
        } else if (this.callback != null) {
            this.callback.onBack();
        }
        return true;
    }

    class ItemClickListener implements ImageAdapter.OnItemClickListener {
        @Override
        public void onItemClick(final View view, final int position) {
            GalleryFragment.this.openFullscreen(position);
        }
    }

    class BackButtonListener implements View.OnClickListener {
        public void onClick(final View view) {
            // Only the header back button is routed here.
            if (view.getId() == R.id.gallery_header_back_button) {
                GalleryFragment.this.navigateBack();
            }
        }
    }

    class ScrollRestoreTask implements Runnable {
        public void run() {
            // Nothing happens if saving failed and layoutState is still null.
            if (GalleryFragment.this.layoutState != null) {
                GalleryFragment.this.layoutManager.onRestoreInstanceState(GalleryFragment.this.layoutState);
            }
        }
    }
}
