/*
 * Robolectric tests that drive MainActivity's home list into a ChannelFragment and check its grid:
 * the sort buttons, the genre filter popup, paging on scroll, landscape items for short-video rows
 * and playback of their first episode. openHome runs before every test and waits for the home
 * adapter. openChannel then clicks a row's "more" view and stores the fragment's view and grid in
 * fields that waitForMovies, movieId and scrollToEnd all read, so openChannel must run before
 * those helpers. Channel data arrives after the fragment is shown, so each step polls its result
 * through Waiting.until rather than asserting at once.
 */
package com.alnolia.phone.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.player.MP4PlayerActivity;
import com.alnolia.phone.player.PlaybackState;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Channels opened from the home page's "more" button of their row; the replacement server pages
 * lists 3 movies at a time (the movie channel: 7 movies, default order "hot").
 */
@RunWith(KankanTestRunner.class)
public class ChannelFragmentTest {

    /**
     * Set by openHome for every test; channelView and grid are set only once openChannel has run,
     * and each later openChannel call replaces them.
     */
    private MainActivity activity;
    private View channelView;
    private GridView grid;

    @Before
    public void openHome() throws Exception {
        // Done before the activity is built, so the network state is already in place when the
        // activity starts loading.
        Waiting.useWifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ExpandableListView home = (ExpandableListView) activity.findViewById(R.id.lvVideoList);
        // The home rows come from a load after setup; until the adapter exists, getGroupView in
        // openChannel would be called on null.
        Waiting.until("home rows", () -> home.getExpandableListAdapter() != null);
    }

    /** Taps "more" on a home row, as the user opens a channel from the home page. */
    private void openChannel(int row, int movies) throws Exception {
        ExpandableListView home = (ExpandableListView) activity.findViewById(R.id.lvVideoList);
        // Builds the group header through the adapter instead of searching the list's children, so
        // the row need not be laid out or on screen; clicking its more button swaps the content
        // frame.
        home.getExpandableListAdapter().getGroupView(row, true, null, home)
                .findViewById(R.id.home_video_gridview_more).performClick();
        // The fragment transaction commits later, so this waits until the content frame holds a
        // ChannelFragment before its view is read.
        Waiting.until("channel page", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ChannelFragment);
        channelView = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        grid = (GridView) channelView.findViewById(R.id.gv_channel_list);
        // movies is the count expected on the first page, e.g. 3 for the movie row and 1 for rows
        // 5 and 6.
        waitForMovies(movies);
    }

    private void waitForMovies(final int count) throws Exception {
        // All three must hold: an adapter is set, it has exactly count items, and the grid is
        // visible, so a grid still hidden during loading or holding an earlier count does not
        // pass.
        Waiting.until(count + " movies", () -> grid.getAdapter() != null
                && grid.getAdapter().getCount() == count && grid.getVisibility() == View.VISIBLE);
    }

    private int movieId(int position) {
        // Items are cast to Movie; position must be below the adapter's count.
        return ((Movie) grid.getAdapter().getItem(position)).id;
    }

    /** Scrolls the grid to its last movie and lets it settle, as a fling to the end does. */
    private void scrollToEnd() {
        // Selects the last index, e.g. 2 when three movies are shown, so the last item is in the
        // visible range when the idle state is reported.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        // Lets layout and posted work run for 50 ms of main-looper time before the scroll
        // callback.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // setSelection sends no scroll-state change, so the listener the fragment registered is
        // called directly; idle with the last item visible is what asks for the next page.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void channelFiltersOrdersAndLoadsTheNextPage() throws Exception {
        openChannel(1, 3);
        // In the default order, hot, 1001 heads the movie row.
        assertEquals(1001, movieId(0));
        // The poster arrives through the list's image loader in place of the placeholder.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        final ImageView poster = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_movie_pic);
        // getCreatedFromResId is -1 only for a drawable not made from a resource, so the
        // placeholder resource is no longer shown.
        Waiting.until("poster", () -> shadowOf(poster.getDrawable()).getCreatedFromResId() == -1);

        channelView.findViewById(R.id.btn_channel_filter_new).performClick();
        // The new order reloads a first page of three, now headed by 1007.
        Waiting.until("newest first", () -> grid.getAdapter().getCount() == 3 && movieId(0) == 1007);

        // Genre row of the filter popup: 全部, 科幻, ...; 科幻 holds two movies, newest first.
        channelView.findViewById(R.id.channel_filter_button).performClick();
        // The genre row is looked up by id 0 inside the popup's content view.
        ViewGroup genreRow = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(0);
        ((ViewGroup) genreRow.findViewById(R.id.popup_item_container)).getChildAt(1).performClick();
        // Only two movies match, so the grid holds exactly two.
        waitForMovies(2);
        assertEquals(1006, movieId(0));
        assertEquals(1001, movieId(1));

        // Another order empties the shown grid at once, before its movies arrive.
        channelView.findViewById(R.id.btn_channel_filter_hot).performClick();
        // Checked without waiting, so the grid must already be empty before the new order's load
        // answers.
        assertEquals(0, grid.getCount());
    }

    /** A filter row given no starting selection takes a tap like any other. */
    @Test
    public void filterRowWithoutStartingSelectionTakesATap() {
        // Collects every index list the listener passes.
        List<Integer> chosen = new ArrayList<>();
        // An empty list is passed as the starting selection.
        FilterPopup popup = new FilterPopup(activity, (p, selected) -> chosen.addAll(selected),
                new ArrayList<Integer>());
        popup.addFilterRow(Arrays.asList("全部", "科幻"));
        popup.showAsDropDown(activity.findViewById(R.id.content_frame), 0, 0);
        ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(0);
        ((ViewGroup) row.findViewById(R.id.popup_item_container)).getChildAt(1).performClick();
        // The tap on the second item reports index 1 as the only selection.
        assertEquals(Arrays.asList(1), chosen);
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilTheLast() throws Exception {
        openChannel(1, 3);
        scrollToEnd();
        // At three per page, the first scroll appends a second page, giving 6, and the second adds
        // the seventh and last movie.
        waitForMovies(6);
        scrollToEnd();
        waitForMovies(7);
        // 1005 is the seventh movie in the hot order.
        assertEquals(1005, movieId(6));

        // With 7 of 7 shown, another scroll at the end loads nothing: the end-reached toast
        // appears and the count stays 7.
        scrollToEnd();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.channel_has_reached_end), ShadowToast.getTextOfLatestToast());
        assertEquals(7, grid.getAdapter().getCount());
    }

    @Test
    public void newsChannelShowsLandscapeItems() throws Exception {
        openChannel(5, 1);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View poster = grid.getChildAt(0).findViewById(R.id.iv_movie_pic);
        // A landscape item's poster takes the landscape width dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width),
                poster.getLayoutParams().width);
    }

    /** A news or MTV item plays its first episode; cancelling the loading dialog plays nothing. */
    @Test
    public void shortVideosPlayTheirEpisode() throws Exception {
        openChannel(5, 1);
        // the load is held until the dialog is cancelled
        List<Runnable> held = new ArrayList<>();
        // Background tasks go to the held list instead of running, so the item's load cannot
        // finish before its loading dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        grid.performItemClick(null, 0, 0);
        // Runs main-looper tasks one at a time, at most 100, until the loading dialog appears.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.runMainLooperOneTask();
        }
        // Restores the normal executor before the held tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The held load finishes only after the cancel; the player must still not start.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each row is opened afresh and its single item clicked; the player intent and the shared
        // PlaybackState must both carry that item's id.
        for (int row : new int[] {5, 6}) {
            openChannel(row, 1);
            int id = movieId(0);
            grid.performItemClick(null, 0, 0);
            final Intent[] started = new Intent[1];
            // The array keeps the intent the lambda polled, because getNextStartedActivity takes
            // it off the shadow's queue.
            Waiting.until("player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(MP4PlayerActivity.class.getName(), started[0].getComponent().getClassName());
            assertEquals(id, PlaybackState.getInstance().getEpisodeList().id);
            // The first part's profile-0 URL ends in the movie id followed by _0_0.mp4, e.g.
            // /N_0_0.mp4 for id N.
            assertTrue(PlaybackState.getInstance().getEpisodeList().episodes[0].getPartByIndex(0)
                    .getURLByProfile(0).url.endsWith("/" + id + "_0_0.mp4"));
        }
    }
}
