/*
 * Holds two unrelated static helpers: a size-bounded bitmap decoder and an interstitial gate.
 * decodeFile reads the header first, picks a sample size and decodes, then scales once more so the
 * longest side fits. showInterstitial shows an ad only when one has loaded, then calls the
 * callback at once.
 */
package com.fennolor.art.studio.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Decodes photos and shows the interstitial ad before a screen change.
 */
public final class ImageHelper {
    private ImageHelper() {
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * maxSize, then scales it down so its longest side is maxSize. null when it can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A header that does not decode, e.g. a missing or non-image file, returns null before any
        // pixels are read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 and mutable give callers a full-colour bitmap they can draw on.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inSampleSize = 1;
        // Doubles while the longest side, integer divided, stays at least maxSize: 4000x3000 with
        // maxSize 1000 tries 2000 and 1000, stops at 500, and decodes at sample 4 to 1000x750.
        while (maxSize > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A maxSize of 0 or less skips both sampling and scaling, so the full-size decode comes
        // back.
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }
        // For 3000x2000 with maxSize 1080, the loop picks 2 and decodes 1500x1000, so scale is
        // 0.72 and the result is 1080x720.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // Recycled only when a new bitmap was made, since the larger source is no longer needed.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Shows the interstitial when one has loaded (the stand-in never loads), then goes on with
     * the callback. A null ad (premium) goes straight on.
     */
    public static void showInterstitial(AdCallback callback, InterstitialAd interstitialAd, Activity activity, String tag) {
        // Skipped while the activity is finishing, so no ad shows over a closing screen.
        if (interstitialAd != null && interstitialAd.isLoaded() && !activity.isFinishing()) {
            interstitialAd.show();
        }
        // Runs right after show returns, not when the ad closes, and also when no ad was shown.
        callback.onFinish();
    }

    public interface AdCallback {
        void onFinish();
    }
}
