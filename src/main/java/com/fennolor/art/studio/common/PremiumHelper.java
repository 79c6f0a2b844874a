/*
 * Reads the premium flag from a private preferences file and gives false when the file or key is
 * absent.
 */
package com.fennolor.art.studio.common;

import android.content.Context;

/**
 * The purchase state. Billing is not part of this app, so nothing in it sets the flag.
 */
public final class PremiumHelper {
    static final String PREFS = "premium";
    static final String KEY_PREMIUM = "is_premium";

    /**
     * Not instantiable; the class offers static access only.
     */
    private PremiumHelper() {
    }

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false);
    }
}
