/*
 * Tests the "My creations" gallery of MainActivity against Media, a content provider registered
 * under MediaStore.AUTHORITY, so the gallery's media query is answered from the static Media.rows
 * list. Each test fills or clears that list before openGallery registers the provider and opens
 * the gallery. The first test checks that only photos from the PhotoFrameStudio folder are listed,
 * newest first, that a tap opens the full-screen pager at that item, and that back closes the
 * pager and then the gallery. The second checks an empty list, a banner hidden for premium users,
 * and back after the activity is recreated.
 */
package com.fennolor.art.studio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.TestSupport;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.helper.FragmentHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host's media store: rows of {path, date_modified}. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests reach the rows
         * only through the class and clear them first, since they survive between tests.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> found = new ArrayList<>();
            for (Object[] row : rows) {
                // Imitates a LIKE match on the first selection argument only, by stripping % and
                // matching a substring, so "%abc%" matches any path containing abc; the selection
                // string and other arguments are ignored.
                if (((String) row[0]).contains(args[0].replace("%", ""))) {
                    found.add(row);
                }
            }
            // The provider has no SQL, so it checks that the gallery asks for the expected order
            // and then sorts descending itself (b before a): dates 300, 200 and 100 come out in
            // that order.
            assertEquals("date_modified DESC", sortOrder);
            found.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : found) {
                File file = new File((String) row[0]);
                // _id, bucket_display_name, bucket_id, _id, orientation, _data
                cursor.addRow(new Object[]{row[1], file.getParentFile().getName(), 7, row[1], 0, row[0]});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the other operations are never
         * used.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> openGallery() {
        // The provider must be registered before the activity starts, because opening the gallery
        // runs the query.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.get().findViewById(R.id.button_my_creations).performClick();
        TestSupport.idle();
        return main;
    }

    @Test
    public void listsCreationsNewestFirstAndShowsOneFullScreen() throws Exception {
        // Only the two photos in this folder should be listed; the 200×200 one in the root is
        // newer but lies outside it.
        File dir = folder.newFolder("PhotoFrameStudio");
        Media.rows.clear();
        Media.rows.add(new Object[]{TestSupport.makePhoto(dir, 400, 300).getPath(), 100L});
        Media.rows.add(new Object[]{TestSupport.makePhoto(dir, 300, 400).getPath(), 200L});
        Media.rows.add(new Object[]{TestSupport.makePhoto(folder.getRoot(), 200, 200).getPath(), 300L});
        MainActivity main = openGallery().get();
        RecyclerView list = main.findViewById(R.id.rcv_collection);
        assertEquals(2, list.getChildCount());
        Bitmap first = ((BitmapDrawable) ((ImageView) list.getChildAt(0)).getDrawable()).getBitmap();
        // The first child must be the 300×400 portrait, the newer of the two listed photos.
        assertTrue(first.getHeight() > first.getWidth());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adv_collection_fragment).getVisibility());

        list.getChildAt(1).performClick();
        TestSupport.idle();
        View pager = main.findViewById(R.id.vpg_fullscreen);
        // Position 1 is the older 400×300 photo, so the pager opens at the item that was tapped.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        // The older, landscape photo fills the width: red in the middle, black bands above it.
        Bitmap screen = TestSupport.screenshot(main);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        assertEquals(Color.RED, screen.getPixel(at[0] + pager.getWidth() / 4, at[1] + pager.getHeight() / 2));
        // A landscape photo fitted to the pager's width leaves black bands, so a point 5 pixels
        // below the pager's top must be black.
        assertEquals(Color.BLACK, screen.getPixel(at[0] + pager.getWidth() / 4, at[1] + 5));

        // The first back closes only the full-screen view and leaves the list; the second closes
        // the gallery itself.
        main.onBackPressed();
        TestSupport.idle();
        assertNull(FragmentHelper.findFullscreen(main));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.rcv_collection)).getChildCount());
        main.onBackPressed();
        TestSupport.idle();
        assertNull(main.findViewById(R.id.rcv_collection));
    }

    @Test
    public void noCreationsGiveAnEmptyListAndPremiumHidesTheBanner() {
        Media.rows.clear();
        // The premium flag is written before the activity opens, so the gallery reads it when it
        // sets up the banner.
        RuntimeEnvironment.getApplication().getSharedPreferences("premium", 0).edit().putBoolean("is_premium", true).commit();
        ActivityController<MainActivity> controller = openGallery();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.rcv_collection);
        // The adapter count is checked rather than the child count, so an empty list is told apart
        // from one that is not laid out.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.adv_collection_fragment).getVisibility());
        // A recreated activity's gallery still closes on back.
        main = controller.recreate().get();
        TestSupport.idle();
        assertNotNull(main.findViewById(R.id.rcv_collection));
        main.onBackPressed();
        TestSupport.idle();
        assertNull(main.findViewById(R.id.rcv_collection));
    }
}
