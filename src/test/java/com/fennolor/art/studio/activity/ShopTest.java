/*
 * Checks the frame shop against a local ShopServer, which serves a "hearts" pack from a temporary
 * folder and encrypts each pack.zip with the key it is given. openEditorWithShop stores the
 * server's URL in the default preferences under shop_url and resets the static ShopConfig.config,
 * so the editor loads the listing from this server. tapPack then goes from the editor's download
 * button through ShopActivity to a tap on the pack. The first test uses the app's archive_key, so
 * the download unpacks and is handed back to the editor; the second uses a wrong key and also a
 * missing config. stopServer shuts the server down and clears the static config so that no test
 * sees another's state.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;
import com.fennolor.art.studio.common.ShopConfig;
import com.fennolor.art.studio.shopserver.ShopServer;

import org.junit.After;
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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openEditorWithShop; stopServer and the assertions on the downloaded frame read them.
     */
    private ShopServer server;
    private File frame;

    /** Serves one frame pack "hearts" with the given key, and opens the editor with the shop loaded. */
    private FrameEditorActivity openEditorWithShop(String key) throws Exception {
        // The layout root/frames/hearts is what the server lists as pack "hearts" of the frames
        // shop.
        File pack = new File(folder.getRoot(), "shop/frames/hearts");
        pack.mkdirs();
        // The frame is 12 pixels wide, so an overlay width of 12 later identifies it.
        frame = TestSupport.makePhoto(pack, 12, 10);
        // Port 0 lets the system choose a free port; getUrl reads back the port actually bound.
        server = new ShopServer(new File(folder.getRoot(), "shop"), 0, key);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("shop_url", server.getUrl()).commit();
        // config is static, so it is cleared here; the wait below then observes a fresh load from
        // this server and not one left by an earlier test.
        ShopConfig.config = null;
        FrameEditorActivity editor = TestSupport.openEditor(TestSupport.makePhoto(folder.getRoot(), 40, 30)).get();
        TestSupport.waitFor(() -> ShopConfig.config != null);
        return editor;
    }

    /** From the editor's download button to a tap on the listed pack. */
    private ShopActivity tapPack(FrameEditorActivity editor, Intent[] request) {
        editor.findViewById(R.id.button_collage_pattern_download).performClick();
        // The request intent is kept so the shop's result can later be delivered to the editor
        // against that same request.
        request[0] = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertTrue(request[0].getBooleanExtra("is_frame_shop", false));
        // visible() lets the RecyclerView lay out its children, which getChildAt needs.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, request[0]).setup().visible().get();
        TestSupport.idle();
        RecyclerView list = shop.findViewById(R.id.rcv_shop_packs);
        assertEquals("hearts", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the pack opens a dialog; the wrong-key test checks that it is closed again after
        // the failure.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return shop;
    }

    @After
    public void stopServer() {
        server.stop();
        ShopConfig.config = null;
    }

    @Test
    public void framePackIsDownloadedAndHandedToTheEditor() throws Exception {
        // The server encrypts with the same archive_key string the app has, so the archive can be
        // decrypted.
        FrameEditorActivity editor = openEditorWithShop(RuntimeEnvironment.getApplication().getString(R.string.archive_key));
        Intent[] request = new Intent[1];
        ShopActivity shop = tapPack(editor, request);
        TestSupport.waitFor(shop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        Intent result = shadowOf(shop).getResultIntent();
        assertTrue(result.getBooleanExtra("is_download_completed", false));
        // The pack unpacks into files/f/hearts, and that folder's path comes back under the extra
        // is_use_sticker.
        File packDir = new File(shop.getFilesDir(), "f/hearts");
        assertEquals(packDir.getAbsolutePath(), result.getStringExtra("is_use_sticker"));
        // Only the unpacked frame is left in the pack's folder (the archive is deleted); the preview lies beside it.
        assertArrayEquals(new String[] {frame.getName()}, packDir.list());
        assertArrayEquals(Files.readAllBytes(frame.toPath()), Files.readAllBytes(new File(packDir, frame.getName()).toPath()));
        File preview = new File(shop.getFilesDir(), "f/hearts.png");
        // The preview is the server's preview.png, the pack's first PNG, which here is the frame
        // itself; the test waits until the full length is written because it may still be arriving
        // after the shop finishes.
        TestSupport.waitFor(() -> preview.length() == frame.length());
        // Delivers the shop's result to the editor as if ShopActivity had returned.
        shadowOf(editor).receiveResult(request[0], Activity.RESULT_OK, result);
        TestSupport.idle();
        // The editor puts the photo in the downloaded frame.
        assertTrue(editor.selectedFrameIndex >= 0);
        assertEquals(12, editor.overlayBitmap.getWidth());
    }

    @Test
    public void noConfigShowsConnectionErrorAndWrongKeyShowsDownloadFailure() throws Exception {
        // With a key that does not match, the archive served cannot be decrypted by the app.
        FrameEditorActivity editor = openEditorWithShop("not-the-app-key");
        // Clearing the config after it loaded makes the download button show connection_error
        // instead of opening the shop.
        ShopConfig.config = null;
        editor.findViewById(R.id.button_collage_pattern_download).performClick();
        assertEquals(editor.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        ShopConfig.load(editor);
        TestSupport.waitFor(() -> ShopConfig.config != null);
        ShopActivity shop = tapPack(editor, new Intent[1]);
        TestSupport.waitFor(() -> editor.getString(R.string.download_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shop.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // list() returns null for a missing folder, so this assertion also requires that the pack
        // folder was created and then left empty.
        assertEquals(0, new File(shop.getFilesDir(), "f/hearts").list().length);
    }
}
