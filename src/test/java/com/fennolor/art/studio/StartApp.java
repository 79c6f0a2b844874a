/*
 * Runs the app's start under Robolectric the way the host would: it requires the photo system
 * property, walks the pick-and-open path through TestSupport and saves a PNG of the editor's
 * window.
 */
package com.fennolor.art.studio;

import android.graphics.Bitmap;

import com.fennolor.art.studio.activity.FrameEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. It does the host's part only: starts MainActivity,
 * hands it the photo named by -Dphoto as the picker's result, and writes a screenshot of the
 * editor to target/editor.png. Run: mvn -B test -Dtest=StartApp -Dphoto=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String photo = System.getProperty("photo");
        if (photo == null || photo.isEmpty()) {
            throw new IllegalArgumentException("name a photo: -Dphoto=/path/to/photo.jpg");
        }
        FrameEditorActivity editor = TestSupport.openEditor(new File(photo)).get();
        // A relative path, so the file lands under the test run's working directory.
        File out = new File("target/editor.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            TestSupport.screenshot(editor).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The printed line also reports an editor that has already finished, and the screenshot is
        // written in either case.
        System.out.println((editor.isFinishing() ? "The editor closed: the photo could not be decoded. " : "")
                + "Screenshot: " + out.getAbsolutePath());
    }
}
