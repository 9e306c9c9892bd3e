/*
 * Tests ImageLoader against the test backend. A placeholder shows first and is replaced by the
 * fetched bitmap. A disk cache serves a second load without another request. When one view is
 * given two URLs, only the later one ends up shown. Each test starts from BackendServer.reset and
 * a fresh cache config. Waiting.until polls until an image or a request has arrived.
 */
package com.alnolia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoaderTest {

    private static final String POSTER = "http://images.movie.parentco.example/gallery/1001.jpg";
    private static final String THUMB = "http://ipad.img.videoapp.example/video/250x188/102001.jpg";

    private Context context;
    private ImageCacheConfig cache;

    @Before
    public void setUp() {
        BackendServer.reset();
        context = RuntimeEnvironment.getApplication();
        cache = ImageCacheConfig.create(context, "Images", 4);
    }

    /**
     * Cache and placeholder are set on every call, so each test's loader uses that test's cache
     * config.
     */
    private ImageLoader loader() {
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.setCacheConfig(cache);
        loader.setPlaceholder(R.drawable.common_movie_place_holder);
        return loader;
    }

    /** The loaded image, or null while the placeholder shows. */
    private static Bitmap bitmapOf(ImageView view) {
        Drawable d = view.getDrawable();
        // The placeholder is a BitmapDrawable too, so it is told apart by the resource id its
        // shadow records.
        return d instanceof BitmapDrawable
                && shadowOf(d).getCreatedFromResId() != R.drawable.common_movie_place_holder
                ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static long requestsFor(String url) {
        // The server records requests without the scheme, so the prefix is removed before
        // comparing.
        String target = url.substring("http://".length());
        return BackendServer.requests().stream().filter(target::equals).count();
    }

    @Test
    public void posterFromTheServerReplacesThePlaceholder() throws Exception {
        final ImageView view = new ImageView(context);
        loader().display(POSTER, view);
        // The placeholder is set right away, before any answer arrives.
        assertEquals(R.drawable.common_movie_place_holder, shadowOf(view.getDrawable()).getCreatedFromResId());

        Waiting.until("poster", () -> bitmapOf(view) != null);
        // Expects the 160x220 image the backend serves for this poster.
        assertEquals(160, bitmapOf(view).getWidth());
        assertEquals(220, bitmapOf(view).getHeight());
    }

    @Test
    public void aCachedPosterIsReadFromDiskAfterTheMemoryCacheIsCleared() throws Exception {
        final ImageView first = new ImageView(context);
        loader().display(POSTER, first);
        Waiting.until("poster", () -> bitmapOf(first) != null);

        // Clearing the memory cache leaves only the file on disk, which a new config over the same
        // directory finds.
        cache.clear();
        ImageCacheConfig reopened = ImageCacheConfig.create(context, "Images", 4);
        assertNotNull(reopened.getCachedImage(POSTER));
        final ImageView second = new ImageView(context);
        ImageLoader loader = loader();
        loader.setCacheConfig(reopened);
        loader.display(POSTER, second);
        Waiting.until("cached poster", () -> bitmapOf(second) != null);
        // A single request in total shows that the second display came from disk.
        assertEquals(1, requestsFor(POSTER));
    }

    @Test
    public void aReusedViewShowsOnlyTheLastRequestedImage() throws Exception {
        final ImageView view = new ImageView(context);
        ImageLoader loader = loader();
        loader.display(POSTER, view);
        // The same view is rebound before the first answer arrives.
        loader.display(THUMB, view);
        Waiting.until("both answers", () -> requestsFor(THUMB) == 1 && bitmapOf(view) != null);
        // The pause, and idling the main looper, let a late poster result be delivered before the
        // check, so the assertion sees the final image.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // 250 is the thumbnail's width, so the earlier poster request did not win.
        assertEquals(250, bitmapOf(view).getWidth());
    }
}
