/*
 * Drives saving the edited photo end to end under Robolectric: the editor's save button or back
 * dialog asks for write permission, writes one JPEG into the external-storage folder named by the
 * directory string, and starts an activity that carries that file's path. SaveActivity then shows
 * the image and shares it. Every test opens a fresh editor on a generated 400×300 photo and reads
 * the same save folder, so whether it holds zero files or one is the outcome under test.
 * Permission results, started intents, dialogs and toasts are all read back through Robolectric
 * shadows, not through real system UI.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Each test gets a fresh directory for its generated photo, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opening the editor may itself start activities, so the queue is cleared here; otherwise a
     * later getNextStartedActivity could return one of those instead of the intent launched by the
     * save.
     */
    private FrameEditorActivity openEditor() throws Exception {
        FrameEditorActivity editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 400, 300)).get();
        shadowOf(app).clearNextStartedActivities();
        return editor;
    }

    /**
     * The button constant is one of DialogInterface.BUTTON_POSITIVE, NEGATIVE or NEUTRAL, and the
     * cast fails if the latest dialog is not a support AlertDialog, for example a ProgressDialog.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Sums the per-channel differences and ignores alpha, so JPEG loss passes but a wrong colour
     * does not: 0xFFFF0000 against 0xFFF01010 gives 15+16+16=47, which is near, while pure red
     * against pure blue gives 510.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 90;
    }

    /**
     * listFiles returns null when the folder does not exist or is not a directory, so this maps
     * that case to an empty array and tests can assert a length of 0 before anything was saved.
     */
    private File[] savedFiles(FrameEditorActivity editor) {
        File[] files = new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.directory)).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveAsksThenWritesTheCompositionAndShares() throws Exception {
        FrameEditorActivity editor = openEditor();
        // The screenshot is taken before saving so that it shows the composition the saved file
        // must reproduce.
        Bitmap screen = TestSupport.screenshot(editor);
        editor.findViewById(R.id.button_save_pip_image).performClick();
        // The click only requests the permission; Robolectric shows no system prompt, so the test
        // grants it and delivers the result by hand.
        assertEquals(WRITE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE);
        shadowOf(app).clearNextStartedActivities();
        editor.onRequestPermissionsResult(0, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A one-element array lets the lambda store the intent, because lambdas may only capture
        // effectively final locals; getNextStartedActivity removes what it returns, so the intent
        // has to be kept when it is first seen.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        File file = new File(started[0].getStringExtra("imagePath"));
        assertTrue(file.getName().endsWith(".jpg"));
        assertArrayEquals(new File[] {file}, savedFiles(editor));

        // The photo's on-screen rectangle, scaled up, is the saved image.
        int left = screen.getWidth(), top = screen.getHeight(), right = 0, bottom = 0;
        // Finds the bounding box of the photo's colours; right and bottom are exclusive (x+1), and
        // the start values make the first match set all four.
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int c = screen.getPixel(x, y);
                if (c == Color.RED || c == Color.BLUE || c == Color.GREEN) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                }
            }
        }
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // Compares aspect ratios by cross-multiplying so no float rounding is involved: a 400×300
        // file against a 200×150 box gives 400*150 = 300*200.
        assertEquals(saved.getWidth() * (bottom - top), saved.getHeight() * (right - left));
        // For example, a saved width of 400 over a box width of 200 gives a scale of 2.0.
        float scale = (float) saved.getWidth() / (right - left);
        int compared = 0;
        // The outer row and column of the box are skipped so that the ±1 diagonal neighbours read
        // below stay inside it.
        for (int x = left + 1; x < right - 1; x++) {
            for (int y = top + 1; y < bottom - 1; y++) {
                int a = screen.getPixel(x, y);
                if (a != screen.getPixel(x - 1, y - 1) || a != screen.getPixel(x + 1, y + 1)
                        || a != screen.getPixel(x - 1, y + 1) || a != screen.getPixel(x + 1, y - 1)) {
                    continue; // JPEG smears colour edges
                }
                // Samples the centre of the screen pixel in saved coordinates: with x-left=10 and
                // scale 2, (10+0.5)*2 gives column 21.
                int b = saved.getPixel((int) ((x - left + 0.5f) * scale), (int) ((y - top + 0.5f) * scale));
                assertTrue(x + "," + y, near(a, b));
                compared++;
            }
        }
        // At least 90% of the box must have been compared, so skipping edge pixels cannot let the
        // check pass on almost nothing; for a 200×150 box, compared must exceed 27000.
        assertTrue(compared > (right - left) * (bottom - top) * 9 / 10);

        // SaveActivity is built from the very intent the editor started, so it reads the same
        // imagePath.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, started[0]).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) save.findViewById(R.id.save_image)).getDrawable()).getBitmap();
        assertTrue(near(Color.RED, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2)));
        assertTrue(near(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2)));
        assertEquals(View.VISIBLE, save.findViewById(R.id.save_banner).getVisibility());
        save.findViewById(R.id.save_share).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, the way a chooser does,
        // so the send intent is read out of it.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Reading the shared uri through the content resolver must give exactly the bytes of the
        // saved file.
        try (InputStream in = app.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void deniedAfterTheRationaleSavesNothing() throws Exception {
        FrameEditorActivity editor = openEditor();
        // With a rationale due, the save button first shows an explanation dialog, and only its
        // positive button leads to the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        editor.findViewById(R.id.button_save_pip_image).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WRITE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        editor.onRequestPermissionsResult(0, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        // Saving would show a ProgressDialog, so its absence together with the empty folder shows
        // that the save never started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, savedFiles(editor).length);
    }

    @Test
    public void backDialogYesSavesNoStaysNeutralCloses() throws Exception {
        // Permission is granted up front so that the back dialog's Yes can save without asking for
        // it.
        shadowOf(app).grantPermissions(WRITE);
        FrameEditorActivity editor = openEditor();
        editor.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
        assertEquals(0, savedFiles(editor).length);

        // A second editor is needed because the first is already finishing after Neutral.
        FrameEditorActivity second = openEditor();
        second.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(second::isFinishing);
        assertEquals(1, savedFiles(second).length);
        assertEquals(second.getString(R.string.save_image_message, second.getString(R.string.directory)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndStays() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        FrameEditorActivity editor = openEditor();
        // A plain file stands where the save folder should be, so the image cannot be written.
        File blocker = new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.directory));
        // The parent folder is created first so that createNewFile does not throw; its true result
        // also proves the save folder did not exist yet.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        editor.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(editor.getString(R.string.save_image_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Permission is already granted, so the button goes straight to saving and fails again;
        // the second toast and the absence of a started activity show that no share screen opens.
        editor.findViewById(R.id.button_save_pip_image).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
