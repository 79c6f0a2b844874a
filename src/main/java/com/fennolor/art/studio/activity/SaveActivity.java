/*
 * Result screen for a saved image: it decodes the file named by the imagePath extra to fit the
 * screen, shows the folder extra in a text, and offers a share chooser for the file. It adds a
 * banner ad only when the caller sets should_show_ads, and it releases that ad view in onDestroy.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.util.AdUnitIds;
import com.fennolor.art.studio.util.image.ImageHelper;
import com.fennolor.art.studio.utils.CommonUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Shows a saved image, says in which folder it was saved and shares it. The banner shows only
 * when the extra should_show_ads asks for it.
 */
public class SaveActivity extends FragmentActivity {
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        final Intent extras = getIntent();
        final String path = extras.getStringExtra("imagePath");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ((ImageView) findViewById(R.id.save_image)).setImageBitmap(
                ImageHelper.decodeFile(path, Math.max(metrics.widthPixels, metrics.heightPixels)));
        ((TextView) findViewById(R.id.save_folder)).setText(getString(R.string.save_saved_to, extras.getStringExtra("folder")));
        findViewById(R.id.save_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is shared through a URI from CommonUtils.getUriForFile, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read that URI.
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, CommonUtils.getUriForFile(SaveActivity.this, new File(path), false))
                        .putExtra(Intent.EXTRA_TEXT, extras.getStringExtra("twitter_message"))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.save_share)));
            }
        });
        FrameLayout banner = findViewById(R.id.save_banner);
        // Defaults to false, so a caller that omits the extra never gets an ad.
        if (extras.getBooleanExtra("should_show_ads", false)) {
            adView = new AdView(this);
            adView.setAdUnitId(AdUnitIds.getBannerId(this));
            adView.setAdSize(AdSize.SMART_BANNER);
            banner.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            // GONE rather than INVISIBLE, so the empty banner area takes no room in the layout.
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // adView stays null when no ads were shown, hence the check; it is destroyed before
        // super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
