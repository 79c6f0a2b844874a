/*
 * Checks how the editor handles the file it opens: a generated 400×300 image loads at full width
 * and is drawn, with pure red and pure blue both found on the middle screen row, while a text file
 * makes the editor finish at once with the loading-error toast. The pixel checks use exact colour
 * equality, so only pixels drawn unblended count.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedPhotoOpensInTheEditor() throws Exception {
        FrameEditorActivity editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
        assertFalse(editor.isFinishing());
        assertEquals(400, editor.sourceBitmap.getWidth());
        // The photo is drawn: its red left half and blue right half show on screen.
        android.graphics.Bitmap screen = TestSupport.screenshot(editor);
        int y = screen.getHeight() / 2;
        boolean red = false, blue = false;
        for (int x = 0; x < screen.getWidth(); x++) {
            red |= screen.getPixel(x, y) == Color.RED;
            blue |= screen.getPixel(x, y) == Color.BLUE;
        }
        assertTrue(red && blue);
    }

    @Test
    public void fileThatIsNotAnImageClosesTheEditor() throws Exception {
        // The file holds plain text under a .txt name, so it cannot be decoded as an image.
        File text = folder.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        FrameEditorActivity editor = TestSupport.openEditor(text).get();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }
}
