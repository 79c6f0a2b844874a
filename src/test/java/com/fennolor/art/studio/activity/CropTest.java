/*
 * Before each test, opens the editor on a 400x300 test photo and then its crop panel; the tests
 * drive the crop view with touches and the panel's buttons, then check the editor's sourceBitmap
 * and that the fragment tagged crop_fragment is gone.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop button on a 400x300 photo (left half red, right half blue, green top-left corner). */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FrameEditorActivity editor;

    @Before
    public void openCrop() throws Exception {
        editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
        editor.findViewById(R.id.button_pip_crop).performClick();
        TestSupport.idle();
    }

    @Test
    public void squareModeDraggedLeftCropsThatSquare() {
        editor.findViewById(R.id.button2).performClick();
        View crop = ((ViewGroup) editor.findViewById(R.id.crop_view_container)).getChildAt(0);
        // Drag from the middle far to the left: the square stops at the photo's left edge.
        touch(crop, MotionEvent.ACTION_DOWN, crop.getWidth() / 2f);
        touch(crop, MotionEvent.ACTION_MOVE, -crop.getWidth());
        touch(crop, MotionEvent.ACTION_UP, -crop.getWidth());
        editor.findViewById(R.id.button_apply_action).performClick();
        TestSupport.idle();
        // sourceBitmap is read right after apply and one idle, so the crop must land within the
        // work posted by then.
        Bitmap photo = editor.sourceBitmap;
        // The 300-high photo limits the square to 300x300 at x 0 to 299, so the red half ends at
        // 199, blue starts at 200 and the green corner at 5,5 survives.
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());
        assertEquals(Color.GREEN, photo.getPixel(5, 5));
        assertEquals(Color.RED, photo.getPixel(199, 150));
        assertEquals(Color.BLUE, photo.getPixel(200, 150));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    @Test
    public void cancelAndBackKeepThePhoto() {
        editor.findViewById(R.id.button4).performClick();
        // Cancel after button4 must leave the photo as it was; the second round checks that back
        // does the same.
        editor.findViewById(R.id.button_cancel_action).performClick();
        TestSupport.idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        editor.findViewById(R.id.button_pip_crop).performClick();
        TestSupport.idle();
        editor.onBackPressed();
        TestSupport.idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // Still 400x300: neither cancel nor back applied a crop.
        assertEquals(400, editor.sourceBitmap.getWidth());
        assertEquals(300, editor.sourceBitmap.getHeight());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and y stays at half the view height for
        // every event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }
}
