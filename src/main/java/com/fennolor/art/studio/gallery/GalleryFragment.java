package com.fennolor.art.studio.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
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
    Parcelable layoutState;
    List<Album> albums;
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
        final View inflate = layoutInflater.inflate(R.layout.fragment_collection_view, viewGroup, false);
        this.dialogBuilder = new AlertDialog.Builder(this.getActivity());
        this.dialogBuilder.setMessage(R.string.delete_image_message);
        this.dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
            }
        });
        (this.backButton = inflate.findViewById(R.id.gallery_header_back_button)).setOnClickListener(this.clickListener);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.rcv_collection);
        // The column count here must match the span of 2 given to the spacing decoration.
        this.layoutManager = new GridLayoutManager(this.getActivity(), 2);
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, CommonUtils.dpToPx(this.getActivity(), 10), true));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adView = new AdView(this.getActivity());
        this.adView.setAdUnitId(AdUnitIds.getBannerId(this.getActivity()));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        final FrameLayout frameLayout = (FrameLayout) inflate.findViewById(R.id.adv_collection_fragment);
        frameLayout.addView(this.adView);
        // When ad-free, the container is hidden and no ad is requested, though the ad view is
        // still created and added.
        if (PremiumHelper.isPremium(this.getActivity())) {
            frameLayout.setVisibility(View.GONE);
        } else {
            this.adView.loadAd(new AdRequest.Builder().build());
        }

        return inflate;
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.removeAllViews();
            this.adView.destroy();
        }
        super.onDestroy();
    }

    private void openFullscreen(final int n) {
        // Always shows the items of albums[0], opened at position n; closing reruns onResume() so the
        // list is reloaded.
        FragmentHelper.showFullscreen(this.getActivity(), R.id.fml_collection_fullscreen, (ArrayList) this.albums.get(0).getItems(), n).setOnCloseListener(new FullscreenFragment.OnCloseListener() {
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
        // l is read before the adapter is replaced; the saved state is restored only when l is
        // positive.
        final int l = this.layoutManager.findFirstVisibleItemPosition();
        if (this.layoutManager != null) {
            try {
                // Captured before loadAlbums and setupAdapter swap the adapter, so
                // ScrollRestoreTask can reapply it after the next layout.
                this.layoutState = this.layoutManager.onSaveInstanceState();
            } catch (Exception ex) {
            }
        }
        this.loadAlbums();
        this.setupAdapter();
        if (this.albums != null && l > 0 && this.recyclerView != null) {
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
     * After loadAlbums, albums always has at least the summary entry. With no images, entry 0 is
     * that summary with an empty item list.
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
     * The id, orientation and path lists must have equal length, as loadAlbums fills all three
     * together per row.
     */
    private List<ImageItem> buildImageItems(final int n) {
        final ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        final Album album = this.albums.get(n);
        final List<Long> imageIds = album.getImageIds();
        final List<Integer> orientations = album.getOrientations();
        final List<String> paths = album.getPaths();
        for (int i = 0; i < imageIds.size(); ++i) {
            list.add(new ImageItem(this.activity, "", 0, false, imageIds.get(i).longValue(), orientations.get(i), paths.get(i)));
        }
        return list;
    }

    /**
     * Rows are filtered by a path containing the directory string and sorted newest first. So each
     * album's cover is its most recently modified image, and its items follow the same order.
     * Always returns true.
     */
    private boolean loadAlbums() {
        this.albums = new ArrayList<Album>();
        // Holds bucket ids in the same order as albums, so indexOf gives the album index.
        final ArrayList<Integer> list = new ArrayList<Integer>();
        final ContentResolver contentResolver = this.activity.getContentResolver();
        final Uri external_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] array = {"_id", "bucket_display_name", "bucket_id", "_id", "orientation", "_data"};
        final String string = "%" + this.getString(R.string.directory) + "%";
        final Cursor query = contentResolver.query(external_CONTENT_URI, array, "_data like ? ", new String[]{string}, "date_modified DESC");
        if (query != null && query.moveToFirst()) {
            final int columnIndex = query.getColumnIndex("bucket_display_name");
            final int columnIndex2 = query.getColumnIndex("bucket_id");
            final int columnIndex3 = query.getColumnIndex("_id");
            final int columnIndex4 = query.getColumnIndex("orientation");
            final int columnIndex5 = query.getColumnIndex("_data");
            // group the images by bucket
            do {
                // A new Album is built for each row but only kept when its bucket is new.
                final Album album = new Album();
                final int bucketId = query.getInt(columnIndex2);
                album.setBucketId(bucketId);
                if (list.contains(bucketId)) {
                    final Album existing = this.albums.get(list.indexOf(album.getBucketId()));
                    existing.getImageIds().add(query.getLong(columnIndex3));
                    existing.getOrientations().add(query.getInt(columnIndex4));
                    existing.getPaths().add(query.getString(columnIndex5));
                } else {
                    final String string2 = query.getString(columnIndex);
                    list.add(bucketId);
                    album.setName(string2);
                    album.setCoverId(query.getLong(columnIndex3));
                    album.getImageIds().add(album.getCoverId());
                    this.albums.add(album);
                    album.getOrientations().add(query.getInt(columnIndex4));
                    album.getPaths().add(query.getString(columnIndex5));
                }
            } while (query.moveToNext());
            query.close();
            final ArrayList<ImageItem> list2 = new ArrayList<ImageItem>();
            // The orientation at index 0 is the cover's, because the cover is the first image
            // added. Rows in buckets A, B, A give albums A (2 images) and B (1), then this summary
            // of 2 items.
            for (int i = 0; i < this.albums.size(); ++i) {
                list2.add(new ImageItem(this.activity, this.albums.get(i).getName(), this.albums.get(i).getImageIds().size(), true, this.albums.get(i).getCoverId(), this.albums.get(i).getOrientations().get(0)));
            }
            // the last entry holds one item per album
            this.albums.add(new Album());
            this.albums.get(this.albums.size() - 1).setItems(list2);
            // Stops before the last index so the summary entry keeps its own items.
            for (int j = 0; j < this.albums.size() - 1; ++j) {
                this.albums.get(j).setItems(this.buildImageItems(j));
            }
            return true;
        }
        if (query != null) {
            query.close();
        }
        // With a null or empty cursor, albums is empty here, so only one summary entry with no
        // items is added.
        final List<ImageItem> list2 = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            list2.add(new ImageItem(this.activity, albums.get(i).getName(), albums.get(i).getImageIds().size(), true, albums.get(i).getCoverId(), albums.get(i).getOrientations().get(0)));
        }
        albums.add(new Album());
        albums.get(albums.size() - 1).setItems(list2);
        for (int j = 0; j < albums.size() - 1; j++) {
            albums.get(j).setItems(buildImageItems(j));
        }
        return true;
    }

    public boolean onBackPressed() {
        return this.navigateBack();
    }

    /**
     * Always returns true, so the back press is reported as handled even when there is no
     * fullscreen view and no callback.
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
        public void onItemClick(final View view, final int n) {
            GalleryFragment.this.openFullscreen(n);
        }
    }

    class BackButtonListener implements View.OnClickListener {
        public void onClick(final View view) {
            if (view.getId() == R.id.gallery_header_back_button) {
                GalleryFragment.this.navigateBack();
            }
        }
    }

    class ScrollRestoreTask implements Runnable {
        public void run() {
            // Nothing is applied when the state could not be captured.
            if (GalleryFragment.this.layoutState != null) {
                GalleryFragment.this.layoutManager.onRestoreInstanceState(GalleryFragment.this.layoutState);
            }
        }
    }
}
