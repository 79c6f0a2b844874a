/*
 * Gives singleton access to app settings; getArchiveKey reads the string resource through the
 * given context on every call.
 */
package com.fennolor.art.studio.config;

import android.content.Context;

import cas.royal.bridal.suit.editor.R;

/**
 * App-wide settings.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The key of the shop's pack archives (the string resource archive_key). */
    public String getArchiveKey(Context context) {
        return context.getString(R.string.archive_key);
    }
}
