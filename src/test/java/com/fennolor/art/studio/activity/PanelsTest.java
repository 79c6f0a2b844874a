/*
 * Before each test, opens the editor on the 400x300 test photo; the tests drive the layout, blend
 * and blur panels with clicks and seek bars and read the result off screenshots. box finds where a
 * colour is drawn, so the checks compare positions and sizes of the red, blue and green areas
 * rather than fixed coordinates.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.SeekBar;
import android.widget.TextView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layout, blend and blur panels on a 400x300 photo (left half red, right half blue). */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FrameEditorActivity editor;

    @Before
    public void open() throws Exception {
        editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
    }

    @Test
    public void layoutButtonsTurnAndMirrorThePhoto() {
        click(R.id.button_pip_layout);
        click(R.id.button_straighten_rotate_right);
        Rect photo = box(Color.RED);
        photo.union(box(Color.BLUE));
        // A 400x300 photo turned a quarter is taller than wide, so the red and blue areas together
        // must be too.
        assertTrue(photo.height() > photo.width());
        click(R.id.nocrop_center);
        click(R.id.button_straighten_flip_horizontal);
        // After a horizontal mirror the red half lies to the right of the blue.
        assertTrue(box(Color.RED).left > box(Color.BLUE).left);
        click(R.id.button_straighten_flip_vertical);
        // After a vertical mirror the green corner sits below the middle of the red area.
        assertTrue(box(Color.GREEN).top > box(Color.RED).centerY());
    }

    @Test
    public void blendBarsSetTheLayersAlpha() {
        click(R.id.button_pip_blender);
        Rect red = box(Color.RED);
        seek(R.id.skb_pip_foreground, 0);
        assertEquals(Color.parseColor("#222222"), pixel(red.centerX(), red.centerY()));
        seek(R.id.skb_pip_foreground, 255);
        // With a frame the background bar fades the photo drawn inside its mask.
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // An all-transparent 400x300 bitmap is passed as the frame through the activity's inner
        // callback, as if frame 0 had been picked.
        editor.new FrameCallback().onFrameSelected(0, frame);
        red = box(Color.RED);
        seek(R.id.skb_pip_background, 128);
        int faded = pixel(red.centerX(), red.centerY());
        // At 128 of 255 the red is partly faded: red between 100 and 200, green low.
        assertTrue(Color.red(faded) > 100 && Color.red(faded) < 200 && Color.green(faded) < 60);
    }

    @Test
    public void blurBarSmoothsTheEdgeAndZeroRestoresIt() {
        click(R.id.button_pip_blur);
        Rect red = box(Color.RED);
        int edgeY = red.centerY();
        // box's right is the last red column, so one column further is the first blue one, where
        // the blur mixes both colours.
        int edgeX = red.right + 1;
        seek(R.id.pip_blur_seek_bar, 40);
        assertEquals("10", ((TextView) editor.findViewById(R.id.pip_blur_text_view)).getText().toString());
        int mixed = pixel(edgeX, edgeY);
        assertTrue(Color.red(mixed) > 40 && Color.blue(mixed) > 40);
        seek(R.id.pip_blur_seek_bar, 0);
        assertEquals(Color.BLUE, pixel(edgeX, edgeY));
        // Zero must give back exactly the same red area, not a close one.
        assertEquals(red, box(Color.RED));
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        TestSupport.idle();
    }

    private void seek(int id, int progress) {
        SeekBar bar = editor.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the listener's callback is
        // called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.idle();
    }

    private int pixel(int x, int y) {
        return TestSupport.screenshot(editor).getPixel(x, y);
    }

    /** The screen's bounds of the pixels of exactly this colour. */
    private Rect box(int color) {
        Bitmap screen = TestSupport.screenshot(editor);
        int w = screen.getWidth();
        int[] px = new int[w * screen.getHeight()];
        screen.getPixels(px, 0, w, 0, 0, w, screen.getHeight());
        // Starts inverted so that matches widen it; with no match the rect stays at this start.
        Rect r = new Rect(w, screen.getHeight(), -1, -1);
        for (int i = 0; i < px.length; i++) {
            if (px[i] == color) {
                r.union(i % w, i / w);
            }
        }
        return r;
    }
}
