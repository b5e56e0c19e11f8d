/*
 * Checks ImageLoader both through the song history and directly: artwork appears in history rows
 * only when the station is live, and a view asked for a newer URL ignores an older download.
 */
package com.melnetor.mfdf29a397;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh shared config, which MainActivity's onCreate then fills
        // from resources.
        ConfigSingleton.resetInstance();
        Station.log("The Harbour Lights - Night Ferry|cover1.png", "Station Jingle");
    }

    /** The first history row's artwork view, once the list is filled. */
    private static ImageView historyArtwork(boolean live) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        // Set after create, because onCreate's setParentContext would overwrite it, and before
        // start and resume.
        ConfigSingleton.getInstance().live = live;
        ListView list = controller.start().resume().visible().get().findViewById(R.id.lvMain);
        Station.await(() -> list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.songImage);
    }

    private static boolean showsPlaceholder(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.avatar;
    }

    @Test
    public void liveHistoryShowsArtworkOtherStationsThePlaceholder() {
        ImageView artwork = historyArtwork(true);
        Station.await(() -> !showsPlaceholder(artwork));
        // A decoded bitmap, not the placeholder, ends up on the live row.
        assertEquals(30, ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth());
        assertTrue(showsPlaceholder(historyArtwork(false)));
    }

    @Test
    public void recycledRowGetsNoImageItWasAskedForBefore() {
        ImageLoader loader = new ImageLoader();
        ImageView recycled = new ImageView(Station.app());
        ImageView other = new ImageView(Station.app());
        loader.DisplayImage("http://localhost:8929/cover1.png", recycled, R.drawable.avatar);
        // An empty URL leaves the placeholder and starts no download, and it also makes cover1.png
        // no longer the URL this view wants.
        loader.DisplayImage("", recycled, R.drawable.avatar);
        loader.DisplayImage("http://localhost:8929/cover2.png", other, R.drawable.avatar);
        // The loader's single thread downloads cover1.png before cover2.png and posts the results
        // in that order, so once other shows its image the post for recycled has already run and
        // been skipped.
        Station.await(() -> !showsPlaceholder(other));
        assertEquals(20, ((BitmapDrawable) other.getDrawable()).getBitmap().getWidth());
        assertTrue(showsPlaceholder(recycled));
    }
}
