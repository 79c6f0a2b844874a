/*
 * Helpers the tests share, all driving activities under Robolectric on the main looper: makePhoto
 * writes a known test image, pickPhoto and openEditor replay the start from MainActivity through
 * the picker result to the editor, idle and waitFor run posted work, and screenshot draws the
 * window. Call idle after any step that posts work, because posted results run only when the
 * looper is idled.
 */
package com.fennolor.art.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: photos, the start as a user goes through it, waiting, screenshots.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A PNG photo: left half red, right half blue, top-left 10x10 corner green. */
    public static File makePhoto(File dir, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // Clipping to the right half makes the second fill blue only there: for width 400, columns
        // 0 to 199 stay red and 200 to 399 turn blue.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        bitmap.setPixel(0, 0, Color.GREEN);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, Color.GREEN);
            }
        }
        // The size in the name lets photos of different sizes share one folder.
        File file = new File(dir, "photo_" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts MainActivity, picks the file as the system picker would and returns the editor intent. */
    public static Intent pickPhoto(File photo) {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.button_pick_photo).performClick();
        ShadowActivity shadow = shadowOf(main.get());
        // The pick button must have started an activity for result; its intent is the one the
        // result is delivered against below.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
            throw new AssertionError("the pick button did not ask for content: " + pick);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The picker's own intent may still be queued: take the editor's, and leave the queue empty.
        Intent editor;
        do {
            editor = shadow.getNextStartedActivity();
        } while (editor != null && !editor.hasExtra("selectedImagePath"));
        shadow.clearNextStartedActivities();
        return editor;
    }

    /** The whole start: pick the photo from MainActivity, then open the editor it asks for. */
    public static ActivityController<FrameEditorActivity> openEditor(File photo) {
        return openEditor(pickPhoto(photo));
    }

    public static ActivityController<FrameEditorActivity> openEditor(Intent editorIntent) {
        ActivityController<FrameEditorActivity> editor =
                Robolectric.buildActivity(FrameEditorActivity.class, editorIntent).setup().visible();
        idle();
        return editor;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20-second limit; each pass idles the main looper, then sleeps 10 ms to give background
        // threads time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns without the condition
                // holding.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last idle runs whatever the finishing task posted alongside its result.
        idle();
    }

    /** Draws the activity's window as the screen shows it. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so the window must already be laid out, as
        // openEditor's visible() ensures.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
