/*
 * Checks the frame panel in the editor: the frame list, how a chosen frame and its colour appear
 * on screen, back handling, and that a drag moves the photo only when it starts inside
 * editorView.frameBounds. Screen checks add editorView's window offset to frameBounds, so points
 * are read from the screenshot in window coordinates.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void choosingAFrameShowsThePhotoInsideIt() throws Exception {
        // A 50x50 image in f/pack1 under the app's files folder is what the list counts as the
        // downloaded frame.
        File pack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f/pack1");
        pack.mkdirs();
        TestSupport.makePhoto(pack, 50, 50);
        FrameEditorActivity editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
        editor.findViewById(R.id.button_pip).performClick();
        TestSupport.idle();
        RecyclerView list = editor.findViewById(R.id.recyclerView_pattern);
        // The three built-in frames and the downloaded one.
        assertEquals(4, list.getAdapter().getItemCount());
        tap(list, 0);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.color_container).getVisibility());

        RectF frame = onScreen(editor);
        // Frame colour on the border, the photo centred in the window, nothing of either outside.
        Bitmap screen = TestSupport.screenshot(editor);
        int y = (int) frame.centerY();
        // A point on the border 20/300 of the frame's width in from its left edge: 20 pixels into
        // a 300-wide frame.
        int border = (int) (frame.left + frame.width() * 20 / 300);
        assertEquals(0xFFFFC107, screen.getPixel(border, y));
        // Red and blue meet at the photo's middle column, so 5 pixels either side of the frame's
        // centre show that the photo is centred.
        assertEquals(Color.RED, screen.getPixel((int) frame.centerX() - 5, y));
        assertEquals(Color.BLUE, screen.getPixel((int) frame.centerX() + 5, y));
        int outside = screen.getPixel((int) frame.left - 3, y);
        assertTrue(outside != Color.RED && outside != Color.BLUE && outside != 0xFFFFC107);

        // Colour item 1 repaints the same border point white.
        tap((RecyclerView) editor.findViewById(R.id.recyclerView_color), 1);
        assertEquals(Color.WHITE, TestSupport.screenshot(editor).getPixel(border, y));
        // Back closes the colour row first and keeps the frame panel.
        editor.onBackPressed();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pattern_container).getVisibility());
        // Child 1 of the flipper is still showing, so the frame panel itself stayed open.
        assertEquals(1, ((ViewFlipper) editor.findViewById(R.id.pip_view_flipper)).getDisplayedChild());
    }

    @Test
    public void onlyADragThatStartsOnTheFrameMovesThePhoto() throws Exception {
        Intent intent = TestSupport.pickPhoto(TestSupport.makePhoto(folder.getRoot(), 400, 300));
        // The extras ask for frame type 0 and resource 1 up front, so the editor opens with that
        // frame already set and a 400-wide overlay.
        intent.putExtra("selectedFrameType", 0).putExtra("selectedFrameRes", 1);
        FrameEditorActivity editor = TestSupport.openEditor(intent).get();
        assertEquals(1, editor.selectedFrameIndex);
        assertEquals(400, editor.overlayBitmap.getWidth());

        RectF frame = editor.editorView.frameBounds;
        Matrix before = new Matrix(editor.imageMatrix);
        // This drag starts 5 pixels above the frame, so the matrix must stay equal to the copy
        // taken before it.
        drag(editor, frame.centerX(), frame.top - 5);
        assertEquals(before, editor.imageMatrix);
        drag(editor, frame.centerX(), frame.centerY());
        float[] moved = new float[9];
        editor.imageMatrix.getValues(moved);
        float[] start = new float[9];
        before.getValues(start);
        // Only translation along x is checked: the drag's 30 pixels must move the photo by exactly
        // 30.
        assertEquals(30f, moved[Matrix.MTRANS_X] - start[Matrix.MTRANS_X], 0.01f);
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    private static RectF onScreen(FrameEditorActivity editor) {
        int[] at = new int[2];
        editor.editorView.getLocationInWindow(at);
        RectF frame = new RectF(editor.editorView.frameBounds);
        frame.offset(at[0], at[1]);
        return frame;
    }

    private static void drag(FrameEditorActivity editor, float x, float y) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The DOWN is at x and the MOVE and UP at x+30; y stays the same, and all three share
            // one timestamp.
            float dx = i == 0 ? 0 : 30;
            editor.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x + dx, y, 0));
        }
        TestSupport.idle();
    }
}
