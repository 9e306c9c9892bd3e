/*
 * Robolectric tests of the home page inside MainActivity. Before each test openHome builds the
 * activity, takes RecommendFragment's expandable list and waits until its adapter is set and the
 * carousel is attached, and the tests share those two fields. They check row count and titles, the
 * carousel's wrapped pages and the DetailActivity intent one page starts, that cells follow a
 * reused row, a channel without movies, leaving right after loading, the five-second auto-advance,
 * and a carousel that has no movies.
 */
package com.alnolia.phone.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.carousel.CarouselView;
import com.alnolia.phone.data.Channel;
import com.alnolia.phone.data.Movie;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The home page as MainActivity opens it, with the replacement server's "android" page. */
@RunWith(KankanTestRunner.class)
public class RecommendFragmentTest {

    private MainActivity activity;
    private AdvancedExpandableListView list;

    @Before
    public void openHome() throws Exception {
        // Both openHome and leavingRightAfterTheLoadBindsNothing build MainActivity with Wi-Fi in
        // use.
        Waiting.useWifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecommendFragment home = (RecommendFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        list = (AdvancedExpandableListView) home.getView().findViewById(R.id.lvVideoList);
        // isAttachedToWindow requires the carousel to be in the window, not just found in the view
        // tree.
        Waiting.until("home rows", () -> list.getExpandableListAdapter() != null
                && activity.findViewById(R.id.carousel) != null
                && activity.findViewById(R.id.carousel).isAttachedToWindow());
    }

    private static String title(View group) {
        return ((TextView) group.findViewById(R.id.home_video_gridview_tv_title)).getText().toString();
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.carousel).findViewById(R.id.pager);
    }

    @Test
    public void homeShowsCarouselAndChannelRows() {
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // Seven channel rows, each a group whose single child is a grid of movies.
        assertEquals(7, rows.getGroupCount());
        // Off an Xplay the first row keeps the movies past its first six and leads to "1080".
        assertEquals("热播推荐", title(rows.getGroupView(0, true, null, list)));
        GridView firstRow = (GridView) rows.getChildView(0, 0, true, null, list)
                .findViewById(R.id.home_video_gridview_table);
        assertEquals(6, firstRow.getAdapter().getCount());
        assertEquals("电影", title(rows.getGroupView(1, true, null, list)));

        // The 12 carousel movies past the first 8, wrapped as [last, all..., first], on page 1.
        ViewPager pager = pager();
        assertEquals(14, pager.getAdapter().getCount());
        // Page 0 is the copy of the last movie, so clicking page 1 opens the first real carousel
        // movie, id 1001, with referer "100".
        assertEquals(1, pager.getCurrentItem());
        ((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
        // Read without idling, so the click must start DetailActivity synchronously.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("id", 0));
        assertEquals("100", detail.getStringExtra("referer"));
    }

    @Test
    public void rowGridsBindTheirOwnChannelsMovies() {
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        View child = rows.getChildView(1, 0, true, null, list);
        // The adapter of group 1's grid, kept as cells and used again after the row is reused.
        ListAdapter cells = ((GridView) child.findViewById(R.id.home_video_gridview_table)).getAdapter();
        // A separate GridView serves only as the parent for the cell calls.
        GridView grid = new GridView(activity);
        View cell = null;
        // asked again and again for its first cell without a view to reuse, as a grid measuring it
        for (int i = 0; i < 3; i++) {
            cell = cells.getView(0, null, grid);
        }
        // the row's view reused for the next channel
        rows.getChildView(2, 0, true, child, list);
        // After the row view is rebound to group 2, the same cells adapter must serve group 2's
        // first movie, not a cell left over from the three earlier calls.
        cell = cells.getView(0, cell, grid);
        assertEquals(((Channel) rows.getGroup(2)).movies[0].title,
                ((TextView) cell.findViewById(R.id.video_item_tv_title)).getText().toString());

        Channel empty = new Channel();
        empty.movies = new Movie[0];
        // A bare adapter, both null arguments, holding one channel whose movies array is empty;
        // getChildId(0, 0) must still return 0.
        RecommendExpandableAdapter noMovies = new RecommendExpandableAdapter(activity, null, null);
        noMovies.setChannels(Arrays.asList(empty));
        assertEquals(0, noMovies.getChildId(0, 0));
    }

    /** Leaving the home page right after it has loaded, before its rows are shown. */
    @Test
    public void leavingRightAfterTheLoadBindsNothing() throws Exception {
        // A second MainActivity, separate from the one openHome built, which stays open.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        final View loading = other.get().findViewById(R.id.recommend_loading_progress);
        // The loading indicator going to GONE marks the end of the load; the activity is destroyed
        // at once, and the 1 s idle then runs anything still queued.
        Waiting.until("page loaded", () -> loading.getVisibility() == View.GONE);
        other.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void carouselAdvancesEveryFiveSecondsAndWrapsToTheFirstMovie() {
        ViewPager pager = pager();
        // Page 13 is the copy of the first movie: once there, the pager shows page 1 itself.
        for (int page = 2; page <= 13; page++) {
            int expected = page == 13 ? 1 : page;
            // One carousel period of 5 s.
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            // Robolectric draws no frames: end the page scroll as the frames after it would.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            pager.computeScroll();
            pager.computeScroll();
            assertEquals(expected, pager.getCurrentItem());
        }
    }

    @Test
    public void carouselWithoutMoviesKeepsStill() {
        // A plain Activity holding a new CarouselView that is never given movies.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        CarouselView carousel = new CarouselView(plain);
        plain.setContentView(carousel);
        // Six seconds is longer than one 5 s period, yet the pager must still have no adapter.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(((ViewPager) carousel.findViewById(R.id.pager)).getAdapter());
    }
}
