/*
 * Exercises the editor's effects, the overlay list with its transparency bar and the
 * FilterSettings fragment, by comparing pixel snapshots before and after each action. row() reads
 * the editor's middle screen row, and shown() reads one pixel of the fragment's own preview.
 * open() must run before anything else and openSettings() before the fragment helpers, because
 * they set the editor and settings fields that the helpers use. rendered() waits for the progress
 * dialog that renders show, so each snapshot is taken after the render has finished.
 */
package com.fennolor.art.studio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;
import com.fennolor.art.studio.activity.FrameEditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FrameEditorActivity editor;
    /**
     * Set by openSettings; find, click and shown dereference it.
     */
    private FilterSettings settings;

    @Test
    public void overlayAndTransparencyChangeThePhoto() throws Exception {
        open();
        editor.findViewById(R.id.button_frame_overlay).performClick();
        TestSupport.idle();
        int[] plain = row();
        tap(editor.findViewById(R.id.rcv_frame_overlay_list), 1);
        int[] full = row();
        assertFalse(Arrays.equals(plain, full));
        SeekBar bar = editor.findViewById(R.id.skb_frame_overlay_transparent);
        // setProgress does not fire onStopTrackingTouch, so the test calls it through the shadow
        // the way a finished drag would.
        bar.setProgress(80);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        rendered();
        int[] faded = row();
        // The faded row must differ from both the plain and the full-strength rows.
        assertFalse(Arrays.equals(plain, faded) || Arrays.equals(full, faded));
    }

    @Test
    public void filterSettingsApplyAndCancel() throws Exception {
        open();
        int[] plain = row();
        openSettings();
        int before = shown();
        click(R.id.button_texture);
        tap(find(R.id.texture_RecyclerView), 1);
        assertNotEquals(before, shown());
        // button_lib_cancel undoes the texture choice in the preview only, so the pixel returns to
        // its earlier value.
        click(R.id.button_lib_cancel);
        rendered();
        assertEquals(before, shown());
        click(R.id.button_light);
        rendered();
        assertNotEquals(before, shown());
        // Reset must bring the light change back to the unfiltered pixel.
        click(R.id.button_filter_reset);
        rendered();
        assertEquals(before, shown());
        tap(find(R.id.overlay_RecyclerView), 2);
        assertNotEquals(before, shown());
        // Apply hides the fragment and leaves the filtered photo on the editor's screen.
        click(R.id.btn_filter_settings_apply);
        TestSupport.idle();
        assertTrue(settings.isHidden());
        int[] applied = row();
        assertFalse(Arrays.equals(plain, applied));

        // Second round: a texture chosen and then dismissed with the fragment's cancel must leave
        // the applied result unchanged.
        openSettings();
        click(R.id.button_texture);
        tap(find(R.id.texture_RecyclerView), 1);
        click(R.id.btn_filter_settings_cancel);
        TestSupport.idle();
        assertTrue(settings.isHidden());
        assertTrue(Arrays.equals(applied, row()));
    }

    @Test
    public void lockedItemPromptsAndLeavesThePhoto() throws Exception {
        open();
        openSettings();
        int before = shown();
        click(R.id.button_texture);
        // Item 4 is clicked directly instead of through tap(), because tap waits for a render and
        // a locked item must start none.
        find(R.id.texture_RecyclerView).findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(editor.getString(R.string.effect_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.idle();
        assertEquals(before, shown());
    }

    private void open() throws Exception {
        editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
    }

    private void openSettings() {
        editor.findViewById(R.id.button_pip_adj).performClick();
        rendered();
        // The fragment is looked up by the tag it was added under, "FULL_FRAGMENT".
        settings = (FilterSettings) editor.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        assertTrue(settings.isVisible());
    }

    /** A red-half pixel of the photo FilterSettings shows. */
    private int shown() {
        Bitmap shown = ((BitmapDrawable) ((ImageView) settings.getView().findViewById(R.id.img_filter_settings_photo)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2);
    }

    private RecyclerView find(int id) {
        return settings.getView().findViewById(id);
    }

    private void click(int id) {
        settings.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private void tap(View list, int position) {
        ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
        rendered();
    }

    /** Renders show the progress dialog until their result lands. */
    private static void rendered() {
        // The latest dialog is null when none was ever shown, and that counts as rendered too.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The middle row of the editor's screen. */
    private int[] row() {
        Bitmap screen = TestSupport.screenshot(editor);
        int[] pixels = new int[screen.getWidth()];
        // Copies one row, y = height/2, using a stride equal to the width, into an array of that
        // width.
        screen.getPixels(pixels, 0, screen.getWidth(), 0, screen.getHeight() / 2, screen.getWidth(), 1);
        return pixels;
    }
}
