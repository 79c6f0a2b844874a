/*
 * Fetches the shop's pack list on a background task and publishes it through the volatile static
 * config. load reads the address, and fetch downloads config.json with ten-second timeouts. packs
 * turns each JSON array into Pack objects with absolute URLs, and onPostExecute swaps the new
 * object in. Readers must expect config to stay null until the first successful load.
 */
package com.fennolor.art.studio.common;

import android.content.Context;
import android.preference.PreferenceManager;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.task.BackgroundTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The shop's frame and sticker packs, loaded from the shop address: the string resource shop_url,
 * overridden by the preference "shop_url". The address serves config.json:
 * {"frames": [{"name", "preview", "archive"}], "stickers": [...]}, URLs relative to the address.
 */
public class ShopConfig {
    /**
     * Null until a load succeeds and never reset to null afterwards; volatile so a reader on
     * another thread sees the new reference once it is assigned.
     */
    public static volatile ShopConfig config;

    private final List<Pack> frameShop;
    private final List<Pack> stickerShop;

    ShopConfig(List<Pack> frameShop, List<Pack> stickerShop) {
        this.frameShop = frameShop;
        this.stickerShop = stickerShop;
    }

    /**
     * Loads the config from the shop address in the background; a failed load leaves config as it is.
     */
    public static void load(Context context) {
        // The preference wins over the resource; the address is read before the background work
        // starts, so the task only captures the string.
        final String address = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("shop_url", context.getString(R.string.shop_url));
        new BackgroundTask<Void, Void, ShopConfig>() {
            @Override
            protected ShopConfig doInBackground(Void... params) {
                try {
                    URL base = new URL(address);
                    // config.json is resolved against the base by standard URL rules: a base
                    // ending in .../shop/ gives .../shop/config.json, one ending in .../shop gives
                    // .../config.json.
                    JSONObject json = new JSONObject(fetch(new URL(base, "config.json")));
                    // A missing frames or stickers array throws JSONException, so the whole load
                    // fails rather than giving a partial config.
                    return new ShopConfig(packs(base, json.getJSONArray("frames")),
                            packs(base, json.getJSONArray("stickers")));
                } catch (IOException | JSONException e) {
                    // A malformed address is caught here too, since MalformedURLException is an
                    // IOException; onPostExecute then sees null and keeps the previous config.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ShopConfig result) {
                if (result != null) {
                    config = result;
                }
            }
        }.execute();
    }

    private static String fetch(URL url) throws IOException {
        // Reads the whole body; getInputStream throws an IOException on an HTTP error status,
        // which load treats as a failed load.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read blocks until at least one byte arrives, so only -1 at end of stream ends the
            // loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Decoding once after the loop keeps multi-byte UTF-8 characters that were split
            // across two reads intact.
            return out.toString("UTF-8");
        } finally {
            // Runs after try-with-resources has closed the stream.
            connection.disconnect();
        }
    }

    private static List<Pack> packs(URL base, JSONArray array) throws IOException, JSONException {
        List<Pack> packs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An entry missing name, preview or archive throws JSONException and aborts the whole
            // load, not just that pack.
            JSONObject pack = array.getJSONObject(i);
            // The name becomes a folder under the app's files: no separators, no "..".
            if (pack.getString("name").contains("/") || pack.getString("name").startsWith(".")) {
                // A skipped entry is dropped silently: "a/b" or ".hidden" is left out while
                // "summer" is kept.
                continue;
            }
            // Relative preview and archive paths become absolute URL strings under the shop
            // address, e.g. "summer/preview.png" resolved against the base.
            packs.add(new Pack(pack.getString("name"), new URL(base, pack.getString("preview")).toString(),
                    new URL(base, pack.getString("archive")).toString()));
        }
        return packs;
    }

    /**
     * Returns the list as built, not a copy, so callers share it.
     */
    public List<Pack> getFrameShop() {
        return frameShop;
    }

    public List<Pack> getStickerShop() {
        return stickerShop;
    }

    /** One pack of the shop: its name (the folder it unpacks to), preview URL and archive URL. */
    public static final class Pack {
        public final String name;
        public final String previewUrl;
        public final String archiveUrl;

        public Pack(String name, String previewUrl, String archiveUrl) {
            this.name = name;
            this.previewUrl = previewUrl;
            this.archiveUrl = archiveUrl;
        }
    }
}
