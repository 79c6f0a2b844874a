/*
 * Supplies fixed ad unit id strings for the banner and the interstitial; the context argument is
 * not read.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

/**
 * The ad unit ids.
 */
public final class AdUnitIds {
    private AdUnitIds() {
    }

    public static String getBannerId(Context context) {
        return "banner";
    }

    public static String getInterstitialId(Context context) {
        return "interstitial";
    }
}
