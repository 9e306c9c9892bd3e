/*
 * Opens DetailActivity with a title's extras and checks the list under its header tabs: episode
 * buttons, comments with paging, recommendations, the download quality page and the play path of a
 * paid title. open builds the activity and waits until the comment tab is enabled, which the tests
 * take as the detail being loaded. shown unwraps the list's header adapter to whatever the current
 * tab put in it, and tab clicks a tab and runs the main looper. Tests that open a second title
 * finish the first activity and call open again, which replaces both fields.
 */
package com.alnolia.phone.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.comment.CommentAdapter;
import com.alnolia.phone.data.Comment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.player.PlaybackState;
import com.alnolia.phone.recommend.ChannelAdapter;
import com.alnolia.phone.statistics.VvStatistics;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.util.PreferenceStore;
import com.xunlei.kankan.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/** DetailActivity opened with the extras a channel list passes, on the replacement server's titles. */
@RunWith(KankanTestRunner.class)
public class MovieDetailFragmentTest {

    private DetailActivity activity;
    private ListView list;

    private void open(int id, int type, String title, int productId, String channel) throws Exception {
        Waiting.useWifi();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("productId", productId);
        // The channel name goes through VvStatistics' category mapping before it is sent as the
        // referer.
        intent.putExtra("referer", VvStatistics.CategoryMapper.mapCategory(channel));
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The comment tab exists only once the detail view is inflated and is enabled only after
        // loading; the first check keeps the second from running on null.
        Waiting.until("detail loaded", () -> activity.findViewById(R.id.tv_elipsode_comment) != null
                && activity.findViewById(R.id.tv_elipsode_comment).isEnabled());
    }

    private Adapter shown() {
        // The ListView wraps its adapter to add the header, so this cast is needed to reach the
        // current tab's own adapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper applies any work the tab click posted before shown() is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailShowsEpisodesCommentsAndRecommendations() throws Exception {
        open(2001, 2, "南方有乔木", 0, "teleplay");
        assertTrue(shown() instanceof EpisodeAdapter);
        // Title 2001 has six episodes, labelled from 1.
        assertEquals(6, shown().getCount());
        Button first = (Button) shown().getView(0, null, list).findViewById(R.id.button);
        assertEquals("1", first.getText().toString());
        // Download mode greys an episode already downloading; its row reused for others enables them.
        EpisodeList episodes = DataProxy.getInstance().getMovieEpisodes(2, 2001, false, false);
        episodes.episodes[0].isDownloading = true;
        // The true flag builds the adapter in download mode.
        EpisodeAdapter download = new EpisodeAdapter(activity, 2, episodes, true);
        ViewGroup row = (ViewGroup) download.getView(0, null, list);
        assertFalse(row.getChildAt(0).isEnabled());
        // Reusing row as convertView for episode 1, which is not downloading, must enable its
        // button again, so a recycled row keeps no disabled state.
        download.getView(1, row, list);
        assertTrue(row.getChildAt(0).isEnabled());
        // No title of its genre, so no recommendation tab.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_elipsode_recommend).getVisibility());
        tab(R.id.tv_elipsode_comment);
        assertEquals("很真实的故事。", ((Comment) shown().getItem(0)).content);

        activity.finish();
        open(1001, 1, "星河远航", 0, "movie");
        tab(R.id.tv_elipsode_recommend);
        ChannelAdapter related = (ChannelAdapter) shown();
        // Three related channels: the first holds 2 movies and the third is the director row.
        assertEquals(3, related.getCount());
        assertEquals("猜你喜欢", related.getChannel(0).title);
        assertEquals(2, related.getChannel(0).movies.length);
        assertEquals("导演相关", related.getChannel(2).title);
    }

    @Test
    public void commentsLoadTheNextPageAtTheEnd() throws Exception {
        open(1001, 1, "星河远航", 0, "movie");
        tab(R.id.tv_elipsode_comment);
        final CommentAdapter comments = (CommentAdapter) shown();
        // A first page of 20; scrolling to the last row and reporting idle loads page 2, bringing
        // the count to the server's 22.
        assertEquals(20, comments.getCount());
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        // setSelection sends no scroll-state change, so the list's registered listener is called
        // directly.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Waiting.until("second page", () -> comments.getCount() == 22);
    }

    @Test
    public void downloadPageSavesTheQualityTapped() throws Exception {
        open(1004, 1, "午夜港湾", 0, "movie");
        activity.findViewById(R.id.detail_download).performClick();
        Waiting.until("download page", () -> activity.findViewById(R.id.profileChoiceLayout) != null);
        // Blue-ray (its own licence) is not offered: 超清, 高清, 标清, 流畅.
        ViewGroup choices = (ViewGroup) activity.findViewById(R.id.profileChoiceLayout);
        // Four quality choices are shown.
        assertEquals(4, choices.getChildCount());
        TextView high = (TextView) choices.getChildAt(1);
        assertEquals(activity.getString(R.string.profile_high), high.getText().toString());
        high.performClick();
        // Tapping the second choice, high, stores 3 as the download profile preference.
        assertEquals(3, PreferenceStore.getInstance(activity).getDownloadProfile());
    }

    /** Opens the paid title 1006 (product 5006) and plays it from the header; gives the first URL played. */
    private String playPaidTitle() throws Exception {
        open(1006, 1, "铁甲雄心", 5006, "vip");
        // Paid or not, the server's answer is a valid authority: no retry dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.detail_play).performClick();
        // Runs the posted work of the click so the started activity and PlaybackState are in
        // place.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The URL comes from the shared PlaybackState that the play click filled: episode 0, part
        // 0, its first URL.
        return PlaybackState.getInstance().getEpisodeList().episodes[0].getPartByIndex(0).getURLS().get(0).url;
    }

    @Test
    public void paidTitlePlaysOnlyItsTrailerUntilBought() throws Exception {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        AccountManager.getInstance().login("tester", "kankan123");
        // The login answers asynchronously, so it is polled.
        Waiting.until("login", () -> AccountManager.getInstance().isLoggedIn());

        assertTrue(playPaidTitle().endsWith("_trailer.mp4"));
        boolean asked = false;
        // Scans every recorded request for an auth call naming product 5006; requests are recorded
        // without the scheme, so the host begins each one.
        for (String request : BackendServer.requests()) {
            asked |= request.startsWith("auth.vip.media.example/vod/auth?") && request.contains("productids=5006");
        }
        assertTrue(asked);

        BackendServer.setProductPaid(5006, true);
        // The finally sets the product back to unpaid even if the second play fails, since this
        // class never resets the server.
        try {
            // Finished before playPaidTitle opens a new activity for the same title.
            activity.finish();
            assertFalse(playPaidTitle().endsWith("_trailer.mp4"));
        } finally {
            BackendServer.setProductPaid(5006, false);
        }
    }
}
