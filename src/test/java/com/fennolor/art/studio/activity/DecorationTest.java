/*
 * Checks stickers and texts placed on the photo in stickerContainer end to end: each is added
 * through its panel, moved by touches, found on a screenshot and then in the file the save task
 * writes. Points are in the container's view coordinates; onScreen shifts them by the container's
 * window offset, and inFile maps them back through imageMatrix into the 400x300 photo and scales
 * them to the saved width. Colours are matched by channel ranges, not exact values.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;
import com.fennolor.art.studio.decorate.DecorateTextView;
import com.fennolor.art.studio.gallery.StickerShopFragment;
import com.fennolor.art.studio.sticker.StickerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class DecorationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stickerIsAddedDraggedSavedAndRemoved() throws Exception {
        FrameEditorActivity editor = open().get();
        StickerShopFragment shop = (StickerShopFragment) editor.getSupportFragmentManager().findFragmentByTag("ShopFragmentTab");
        // An empty folder as the pack makes the shop show its no-data view; refreshStickers then
        // refreshes the list before addSticker taps its first item.
        shop.openStickerPack(folder.newFolder("empty").getPath());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlt_fragment_sticker_no_data).getVisibility());
        shop.refreshStickers();
        StickerView sticker = addSticker(editor);
        float[] at = centre(sticker);
        // The drag sends DOWN and MOVE at the centre, then MOVE and UP 30 right and 20 down, so
        // the centre must move by the same 30.
        touch(sticker, at[0], at[1], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        touch(sticker, at[0] + 30, at[1] + 20, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        float[] moved = centre(sticker);
        assertEquals(at[0] + 30, moved[0], 0.5f);
        assertTrue(green(onScreen(editor, TestSupport.screenshot(editor), moved)));
        Bitmap saved = save(editor);
        assertTrue(green(inFile(editor, saved, moved)));
        // A point 28 left and 18 up of the old centre lies 58 and 38 from the new one, and it must
        // not be green in the file.
        assertTrue(!green(inFile(editor, saved, new float[]{at[0] - 28, at[1] - 18})));
        float[] corner = {0, 0};
        // The sticker bitmap's 0,0 mapped through its view matrix is its drawn top-left corner; a
        // tap there must leave the container empty.
        sticker.getData().getViewMatrix().mapPoints(corner);
        touch(sticker, corner[0], corner[1], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(0, editor.stickerContainer.getChildCount());
    }

    @Test
    public void textIsAddedAndSavedAndBackClosesTheEditorFirst() throws Exception {
        FrameEditorActivity editor = open().get();
        editor.findViewById(R.id.button_pip_text).performClick();
        // Back while the text editor is open removes its EditText from the hierarchy rather than
        // only hiding it.
        editor.onBackPressed();
        assertNull(editor.findViewById(R.id.edt_text_editor));
        addText(editor, "Hi");
        float[] mid = {editor.stickerContainer.getWidth() / 2f, editor.stickerContainer.getHeight() / 2f};
        Bitmap shot = TestSupport.screenshot(editor);
        assertTrue(yellow(mid, p -> onScreen(editor, shot, p)));
        Bitmap saved = save(editor);
        assertTrue(yellow(mid, p -> inFile(editor, saved, p)));
    }

    @Test
    public void stickersTextsAndTheOpenEditorSurviveRecreation() throws Exception {
        ActivityController<FrameEditorActivity> controller = open();
        float[] at = centre(addSticker(controller.get()));
        addText(controller.get(), "Hi");
        controller.get().findViewById(R.id.button_pip_text).performClick();
        // The text editor is left open so that recreation has to rebuild it; the order sticker
        // then text must also survive.
        controller.recreate();
        TestSupport.idle();
        FrameEditorActivity editor = controller.get();
        assertTrue(editor.stickerContainer.getChildAt(0) instanceof StickerView);
        assertTrue(editor.stickerContainer.getChildAt(1) instanceof DecorateTextView);
        addText(editor, "Yo");
        // After recreation the sticker must still be drawn in its old place, 28 left and 28 down
        // of its centre.
        assertTrue(green(onScreen(editor, TestSupport.screenshot(editor), new float[]{at[0] - 28, at[1] + 28})));
        assertEquals(3, editor.stickerContainer.getChildCount());
    }

    private ActivityController<FrameEditorActivity> open() throws Exception {
        return TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300));
    }

    private static StickerView addSticker(FrameEditorActivity editor) {
        editor.findViewById(R.id.button_pip_sticker).performClick();
        TestSupport.idle();
        RecyclerView pager = editor.findViewById(R.id.rcv_fragment_sticker_frame_pager);
        pager.findViewHolderForAdapterPosition(0).itemView.performClick();
        editor.onBackPressed(); // back to the common menu: the panel no longer covers the photo
        TestSupport.idle();
        return (StickerView) editor.stickerContainer.getChildAt(editor.stickerContainer.getChildCount() - 1);
    }

    private static void addText(FrameEditorActivity editor, String text) {
        editor.findViewById(R.id.button_pip_text).performClick();
        ((EditText) editor.findViewById(R.id.edt_text_editor)).setText(text);
        editor.findViewById(R.id.btn_text_editor_done).performClick();
        TestSupport.idle();
    }

    private static float[] centre(StickerView sticker) {
        // The centre of the sticker's bitmap mapped through its view matrix gives its centre in
        // container coordinates.
        float[] p = {sticker.bitmap.getWidth() / 2f, sticker.bitmap.getHeight() / 2f};
        sticker.getData().getViewMatrix().mapPoints(p);
        return p;
    }

    private static void touch(View view, float x, float y, int... actions) {
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        TestSupport.idle();
    }

    /** Renders through the activity's save task (share) and reads the file it hands to SaveActivity. */
    private static Bitmap save(FrameEditorActivity editor) {
        editor.startSaveTask(3);
        String[] path = new String[1];
        TestSupport.waitFor(() -> {
            Intent started = shadowOf(editor).getNextStartedActivity();
            // The array lets the lambda keep the path; a later poll that finds no started activity
            // keeps the path already found.
            path[0] = started == null ? path[0] : started.getStringExtra("imagePath");
            return path[0] != null;
        });
        return BitmapFactory.decodeFile(path[0]);
    }

    private static int onScreen(FrameEditorActivity editor, Bitmap shot, float[] p) {
        int[] loc = new int[2];
        editor.stickerContainer.getLocationInWindow(loc);
        // getLocationInWindow gives the container's top-left in the window, which is where the
        // screenshot's 0,0 starts.
        return shot.getPixel(loc[0] + (int) p[0], loc[1] + (int) p[1]);
    }

    /** The saved pixel of a view point: through the photo's matrix, scaled to the file. */
    private static int inFile(FrameEditorActivity editor, Bitmap saved, float[] p) {
        float[] q = p.clone();
        Matrix inverse = new Matrix();
        editor.imageMatrix.invert(inverse);
        inverse.mapPoints(q);
        // Inverting imageMatrix turns a view point into a point of the 400-wide photo; a saved
        // file 800 wide gives scale 2, so photo point 100,50 reads file pixel 200,100.
        float scale = saved.getWidth() / 400f;
        return saved.getPixel((int) (q[0] * scale), (int) (q[1] * scale));
    }

    private static boolean green(int c) {
        // Bits 8 to 15 hold green, 16 to 23 red and 0 to 7 blue: green must be over 200, with red
        // and blue under 60.
        return (c >> 8 & 0xff) > 200 && (c >> 16 & 0xff) < 60 && (c & 0xff) < 60;
    }

    /** True when many pixels around a view point have the text's yellow. */
    private static boolean yellow(float[] mid, Function<float[], Integer> pixel) {
        int found = 0;
        for (int dx = -30; dx <= 30; dx++) {
            for (int dy = -20; dy <= 20; dy++) {
                int c = pixel.apply(new float[]{mid[0] + dx, mid[1] + dy});
                // Yellow here means red and green over 180 with blue under 100; the window is 61
                // by 41, so 2501 samples, of which more than 100 must match.
                found += (c >> 16 & 0xff) > 180 && (c >> 8 & 0xff) > 180 && (c & 0xff) < 100 ? 1 : 0;
            }
        }
        return found > 100;
    }
}
