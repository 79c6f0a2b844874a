/*
 * Builds a paging viewer from a list of image paths passed in its arguments, starting at a given
 * index. newInstance packs the paths and position into the arguments. onCreateView decodes each
 * page's file when the pager asks for it, sized to the screen's longer side. close removes the
 * fragment and notifies the OnCloseListener. Pages are plain ImageViews that the adapter creates
 * and removes, so only the pages the pager keeps hold bitmaps.
 */
package com.fennolor.art.studio.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.util.image.ImageHelper;

import java.util.ArrayList;

/**
 * Shows the saved images full screen, one a page, opened at the tapped one.
 */
public class FullscreenFragment extends Fragment {
    private static final String ARG_PATHS = "paths";
    private static final String ARG_POSITION = "position";
    private OnCloseListener onCloseListener;
    ViewPager pager;

    public static FullscreenFragment newInstance(ArrayList<String> paths, int position) {
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PATHS, paths);
        args.putInt(ARG_POSITION, position);
        FullscreenFragment fragment = new FullscreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen, container, false);
        final ArrayList<String> paths = getArguments().getStringArrayList(ARG_PATHS);
        // The longer screen side, e.g. 1920 on a 1080x1920 screen, so a page is decoded no larger
        // than fits in either orientation.
        final int maxSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        pager = (ViewPager) view.findViewById(R.id.vpg_fullscreen);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page object is the ImageView itself, so matching is by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                // Decoding runs when the pager builds the page; a file that fails to decode leaves
                // the page blank.
                image.setImageBitmap(ImageHelper.decodeFile(paths.get(position), maxSize));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view drops the page's bitmap along with it.
                container.removeView((View) object);
            }
        });
        // Called after setAdapter so the pager already has pages to move to.
        pager.setCurrentItem(getArguments().getInt(ARG_POSITION));
        view.findViewById(R.id.btn_fullscreen_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    /** Removes this fragment and tells the listener. */
    public void close() {
        // Guarded because the fragment may already be gone; the listener is still told either way.
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    public interface OnCloseListener {
        void onClose();
    }
}
