/*
 * Gathers stateless helpers used across screens. They cover system dimension and network lookups,
 * file URIs, paths under the app's private files, download progress text, recursive cleanup of
 * downloads and dp-to-pixel conversion.
 */
package com.fennolor.art.studio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, giving a height of 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no manager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Uri getUriForFile(Context context, File file, boolean plain) {
        if (plain) {
            return Uri.fromFile(file);
        }
        // The authority is the package name plus ".fileprovider", which must match a provider
        // declared for the app.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void onFrameApplied(Context context) {
    }

    public static int getSaveSize(Context context, float maxSize) {
        // The float is truncated, e.g. 1079.9 gives 1079.
        return (int) maxSize;
    }

    /** The file name + extension in folder (made if missing) under the app's files; null if it can't be made. */
    public static File getFile(String name, Context context, String folder, String extension) {
        File dir = new File(context.getFilesDir(), folder);
        // mkdirs runs only when the folder is missing; a plain file with the same name makes it
        // fail and returns null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The extension is appended as given, so it must carry its own dot, e.g. ".png".
        return new File(dir, name + extension);
    }

    /** "12.5 / 40.0 KB", or "12.5 KB" when the total is unknown. */
    public static String formatProgress(float done, float total) {
        if (total <= 0) {
            // Locale.US keeps a dot as the decimal separator; 12800 bytes with a total of 0 gives
            // "12.5 KB".
            return String.format(Locale.US, "%.1f KB", done / 1024f);
        }
        // 12800 of 40960 bytes gives "12.5 / 40.0 KB".
        return String.format(Locale.US, "%.1f / %.1f KB", done / 1024f, total / 1024f);
    }

    /** Removes a download's preview file and its unpack folder. */
    public static void cleanUp(File preview, String folder) {
        if (preview != null) {
            preview.delete();
        }
        if (folder != null) {
            delete(new File(folder));
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, so files are deleted directly and folders only
        // after their contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children because a folder must be empty before delete can remove it.
        file.delete();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, so 15 dp at density 1.5 gives 22.5, then 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
