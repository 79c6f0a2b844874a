package com.fennolor.art.studio.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Shows a saved image and shares it.
 */
public class SaveActivity extends FragmentActivity {
}
