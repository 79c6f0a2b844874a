/*
 * Entry screen that lets the user pick an image through the system content picker or open the
 * gallery of saved creations in a fragment. A picked image is copied to a cache file, and the
 * editor activity is then started with that file's path and a size limit. The gallery fragment is
 * found by its tag both for closing and for back handling, and its back callback is re-attached
 * whenever a GalleryFragment attaches, including after the activity is recreated.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.common.ShopConfig;
import com.fennolor.art.studio.gallery.GalleryFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start screen: picks a photo for the frame editor and shows the saved creations.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Package-visible request code that onActivityResult uses to recognise the picker's result.
     */
    static final int REQUEST_PICK_PHOTO = 1001;
    private static final String GALLERY_TAG = "gallery";
    /**
     * Passed to the editor as its MAX_SIZE extra.
     */
    private static final int MAX_SIZE = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills the static ShopConfig.config that ShopActivity later reads; ShopActivity falls
        // back to an empty pack list if this has not run.
        ShopConfig.load(this);
    }

    public void onButtonClick(View view) {
        if (view.getId() == R.id.button_pick_photo) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            // Any image MIME type is accepted, so the picker offers every image source it knows.
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_PHOTO);
        } else if (view.getId() == R.id.button_my_creations) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fml_main_gallery_container, new GalleryFragment(), GALLERY_TAG).commit();
        }
    }

    /** Also reached when a recreated activity restores the gallery, which then needs its callback again. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GalleryFragment) {
            ((GalleryFragment) fragment).setCallback(new GalleryFragment.GalleryCallback() {
                @Override
                public void onBack() {
                    // The gallery's own back action removes it through the same lookup by tag.
                    closeGallery();
                }
            });
        }
    }

    private GalleryFragment findGallery() {
        return (GalleryFragment) getSupportFragmentManager().findFragmentByTag(GALLERY_TAG);
    }

    void closeGallery() {
        GalleryFragment gallery = findGallery();
        if (gallery != null) {
            // A null lookup means no gallery is showing, so the call then does nothing.
            getSupportFragmentManager().beginTransaction().remove(gallery).commit();
        }
    }

    @Override
    public void onBackPressed() {
        GalleryFragment gallery = findGallery();
        if (gallery != null) {
            // While the gallery is showing, back goes to the fragment first, and the activity is
            // not closed.
            gallery.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request, or a result without a URI leaves the screen as it is.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The picked content is copied to a cache file, because the editor decodes a file path.
        File photo = new File(getCacheDir(), "picked_photo");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(photo)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent editor = new Intent(this, FrameEditorActivity.class);
        editor.putExtra("selectedImagePath", photo.getAbsolutePath());
        editor.putExtra("MAX_SIZE", MAX_SIZE);
        editor.putExtra("selectedFrameType", -2);
        startActivity(editor);
    }
}
