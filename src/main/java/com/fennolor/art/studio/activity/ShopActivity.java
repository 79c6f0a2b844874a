package com.fennolor.art.studio.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Lists the packs of the frame or sticker shop (extra is_frame_shop) and downloads the one tapped.
 */
public class ShopActivity extends FragmentActivity {
}
