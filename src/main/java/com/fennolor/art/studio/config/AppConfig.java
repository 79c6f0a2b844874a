package com.fennolor.art.studio.config;

import android.content.Context;

/**
 * App-wide settings.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getArchiveKey(Context context) {
        return null;
    }
}
