package b.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the blur library, under the names the editor calls.
 */
public final class a_2 {
    private a_2() {
    }

    public static Bitmap a(Context context, Bitmap source, b_2 options) {
        return Bitmap.createScaledBitmap(source, options.a, options.b, true);
    }
}
