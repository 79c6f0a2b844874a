package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the blur library (its served build keeps this class package-private): a box blur
 * of the bitmap's pixels (horizontal pass, then vertical), scaled to the asked size first.
 */
public final class Blur {
    private Blur() {
    }

    /** Returns a new bitmap of factor.width x factor.height; radius 0 keeps the pixels as they are. */
    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        // There is no downsampling or colour filter here, whereas the library shrinks the bitmap
        // by the factor's sampling and tints it with the factor's colour before blurring.
        Bitmap scaled = Bitmap.createScaledBitmap(source, factor.width, factor.height, true);
        Bitmap out = scaled.copy(Bitmap.Config.ARGB_8888, true);
        int r = factor.radius;
        if (r <= 0) {
            return out;
        }
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        blur(pixels, temp, w, h, 1, w, r);
        blur(temp, pixels, h, w, w, 1, r);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One pass along lines of length n (step apart), lines lineStep apart, with a running sum
     * over 2r+1 pixels; the edges repeat the border pixel.
     */
    private static void blur(int[] in, int[] out, int n, int lines, int step, int lineStep, int r) {
        int size = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + Math.min(Math.max(i, 0), n - 1) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = (a / size) << 24 | (red / size) << 16 | (g / size) << 8 | b / size;
                int p = in[base + Math.min(i + r + 1, n - 1) * step];
                int q = in[base + Math.max(i - r, 0) * step];
                a += (p >>> 24) - (q >>> 24);
                red += ((p >> 16) & 0xff) - ((q >> 16) & 0xff);
                g += ((p >> 8) & 0xff) - ((q >> 8) & 0xff);
                b += (p & 0xff) - (q & 0xff);
            }
        }
    }
}
