/*
 * Calls DataProxy's singleton directly, as the screens do, and checks what it parses from
 * BackendServer's catalogue: the home page, channel categories with filters, orders and paging,
 * movie details with episodes, parts and profiles, search, VIP charge checks, and null for missing
 * or malformed answers. A plain Application is configured, so none of the app's own startup runs.
 * BackendServer.reset after every test undoes state a test changes, such as a product marked paid,
 * so the tests do not depend on their order.
 */
package com.alnolia.phone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.user.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import server.BackendServer;

/**
 * DataProxy as the screens call it, against the replacement backend (stubs/server) and its
 * catalogue.
 */
@RunWith(KankanTestRunner.class)
@Config(application = Application.class)
public class DataProxyTest {

    /**
     * The one shared instance; only the server is reset between tests.
     */
    private final DataProxy proxy = DataProxy.getInstance();

    @After
    public void resetServer() {
        BackendServer.reset();
    }

    /**
     * Flattens movies to their ids in order, so whole lists can be compared as one Arrays.toString
     * string.
     */
    private static int[] ids(Movie[] movies) {
        int[] ids = new int[movies.length];
        for (int i = 0; i < movies.length; i++) {
            ids[i] = movies[i].id;
        }
        return ids;
    }

    @Test
    public void homePageKeepsTheNonXplayPartOfCarouselAndFirstRow() {
        HomePage page = proxy.loadHomePage().getHomePage();
        // a non-Xplay phone drops the Xplay device's 8 carousel entries and 6 films of the first
        // row, which becomes the 1080 row: the 12 films and series by popularity, and the top 6 by score
        assertEquals("[1001, 2001, 1006, 1004, 1007, 1002, 1003, 4001, 2002, 3001, 1005, 5001]",
                Arrays.toString(ids(page.movies)));
        assertEquals("1080", page.channels[0].type);
        assertEquals(6, page.channels[0].movies.length);
        assertEquals(5001, page.channels[0].movies[0].id);
        assertEquals("电影", page.channels[1].title);
        assertEquals("movie", page.channels[1].type);
        // Every channel row must hold at least one movie; the channel title names a failing row.
        for (Channel channel : page.channels) {
            assertTrue(channel.title, channel.movies.length > 0);
        }
        assertEquals("http://images.movie.parentco.example/gallery/poster/1001.jpg", page.movies[0].getPosterUrl());

        // PAGE_STYLE "1": the channel's rows by genre
        HomePage rows = proxy.loadHomePageWithType("teleplay", "1").getHomePage();
        assertEquals("都市", rows.channels[0].title);
        assertEquals(2001, rows.channels[0].movies[0].id);
    }

    @Test
    public void channelListIsFilteredOrderedAndPaged() {
        // The parsed Category carries sort orders and filters, whose current values start at hot
        // and all.
        Category category = proxy.getCategory(DataProxy.getCategoryUrl("movie"));
        assertEquals("hot", category.orders.getValue().value);
        Filter genre = category.filters[0];
        assertEquals("all", genre.getValue().value);
        // Selects the genre by its label, so the test does not depend on where the genre sits in
        // the list.
        for (int i = 0; i < genre.values.length; i++) {
            if ("剧情".equals(genre.values[i].label)) {
                genre.setCurrentIndex(i);
            }
        }

        // Four matching movies at three per page make two pages; page 2 holds only the fourth,
        // 1005.
        MovieList page2 = proxy.getMovies(category, "movie", 2);
        assertEquals(4, page2.totalItems);
        assertEquals(2, page2.totalPages);
        assertEquals(2, page2.pageIndex);
        assertEquals("[1005]", Arrays.toString(ids(page2.items)));

        // The genre selection stays in force, so the score order covers the same four movies and
        // page 1 shows three of them.
        category.orders.setCurrentIndex(2); // 好评: by score
        assertEquals("[1004, 1002, 1007]", Arrays.toString(ids(proxy.getMovies(category, "movie", 1).items)));

        // The vip channel's own category with its default filters lists two movies.
        MovieList vip = proxy.getMovies(proxy.getCategory(DataProxy.getCategoryUrl("vip")), "vip", 1);
        assertEquals("[1006, 1007]", Arrays.toString(ids(vip.items)));

        // a category with no sort orders still sends its filters and the page
        category.orders = null;
        // The same page 2 answer as with an order, so the order is optional in the request.
        assertEquals("[1005]", Arrays.toString(ids(proxy.getMovies(category, "movie", 2).items)));
    }

    @Test
    public void movieDetailComesWithEpisodesPartsAndProfiles() {
        // The callers pass the type first (MovieDetailFragment, PlayRecordTask).
        Movie movie = proxy.getMovieDetail(2, 2002, false);
        assertEquals("深海谜案", movie.title);

        // price > 0 and dts == 1 become the two flags the episode request takes.
        EpisodeList list = proxy.getMovieEpisodes(movie.type, movie.id, movie.price > 0, movie.dts == 1);
        assertEquals(4, list.episodes.length);
        Episode last = list.getEpisodeByIndex(3);
        assertEquals("4", last.label);
        assertEquals(2, last.parts.length);
        Episode.Part part = last.getPartByIndex(1);
        // Part 1 of episode 4 offers profiles 0, 1 and 2; a profile outside that set, such as 5,
        // gives null.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), part.getProfiles());
        assertTrue(part.getURLByProfile(2).url.startsWith("http://pubnet.media.example/2/"));
        assertNull(part.getURLByProfile(5));
        // Looking up by part id returns the very same Episode object, not a copy.
        assertSame(last, list.getEpisodeByPartId(part.id));

        // news clips come from the static episode files
        EpisodeList news = proxy.getMovieEpisodes(102, 102001, false, false);
        assertEquals(1, news.episodes.length);

        RecommendResponse related = proxy.getMovieRecommendData(1001);
        // The total count field agrees with the length of the director list.
        assertEquals(related.total_director_count, related.data.director_items.length);

        // Page 2 of the comments for 1001: the total count is 22 and this page holds two entries.
        CommentInfo comments = proxy.getMovieCommentData(1001, 2);
        assertEquals(22, comments.misc.count);
        assertEquals(2, comments.weibo.length);
        assertEquals("星空下", comments.weibo[1].userinfo.nickname);
    }

    @Test
    public void searchMatchesChineseTitlesPinyinAndPeople() {
        // Pinyin initials of a title match it.
        SuggestionInfo byInitials = proxy.getSuggestions("xhyh");
        assertEquals(1, byInitials.items.length);
        assertEquals("星河远航", byInitials.items[0].title);
        assertEquals(1007, proxy.getSuggestions("风").items[0].id);

        // A person's name finds the titles they appear in; a query matching nothing gives an empty
        // array, not null.
        MovieList byActor = proxy.getMovies("陈星", 1);
        assertEquals("[1001, 1002]", Arrays.toString(ids(byActor.items)));
        assertEquals(0, proxy.getMovies("没有这部片", 1).items.length);
    }

    @Test
    public void vipAuthorityAnswersNotPaidUntilTheProductIsPaid() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        User user = new User();
        user.id = "10001";
        user.sessionId = "SID-10001";

        // Unpaid: the overall state is success while the product's own info says not available, so
        // isAutroity(0) is false.
        ProductAuthority authority = proxy.getMovieCharge(5006, user, "peer");
        assertEquals(ProductAuthority.USER_CHARGE_SUCCESS, authority.state);
        assertEquals(ProductAuthority.USER_CHARGE_NOTAVALIBLE, authority.infos[0].state);
        assertFalse(authority.isAutroity(0));

        VipState vip = proxy.getVipState(app, user);
        assertEquals(0, vip.returnCode);
        assertEquals(0, vip.data.isVipMobile);
        assertEquals(0, vip.data.type);
        // The charge URL for product 1004000 answers with the body 49, read as a string.
        assertEquals("49", new URLLoader().load(proxy.getBlueMovieChargeUrl(app, user, 1004000)));
        assertEquals(0, proxy.getOrders("10001").items.length);

        // Marks the product paid on the server; the reset after the test undoes it.
        BackendServer.setProductPaid(5006, true);
        authority = proxy.getMovieCharge(5006, user, "peer");
        assertTrue(authority.isAutroity(0));
        // Once paid, the product info carries four datas entries.
        assertEquals(4, authority.infos[0].datas.length);
    }

    @Test
    public void missingAndMalformedAnswersReachTheCallerAsNull() {
        // An id the catalogue lacks gives null, not an empty Movie.
        assertNull(proxy.getMovieDetail(1, 999999, false));
        // short videos (news) have no detail page: no URL at all
        assertNull(Movie.getDetailUrlFromId(102, 102001, false));
        assertNull(proxy.getMovieEpisodes(1, 999999, false, false));
        // an extra channel's category URL answering with something that is not JSON
        assertNull(proxy.getCategory("http://geo.media-host.example/country/ip.js?"));
        // a charge check without a valid session: the overall rtn refuses it
        User stranger = new User();
        stranger.id = "10001";
        stranger.sessionId = "forged";
        // The refusal comes back as the overall state, not as null.
        assertEquals(ProductAuthority.USER_CHARGE_IDNOTAVALIBLE, proxy.getMovieCharge(5006, stranger, "peer").state);
    }
}
