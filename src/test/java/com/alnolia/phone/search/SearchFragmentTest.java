/*
 * Exercises SearchActivity's single ListView, whose adapter changes with the search stage:
 * suggestions while typing, results after the search button, and saved keywords after the clear
 * button. The helper shown unwraps the list adapter, so each test can tell the stage by adapter
 * class. Suggestions and results arrive asynchronously, so the tests wait on a condition rather
 * than a fixed delay. One test rebinds a recycled result row to check that fields set for one
 * movie are cleared for the next; others cover the no-data placeholder and a blank keyword.
 */
package com.alnolia.phone.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.SearchActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.data.Movie;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** SearchActivity against the replacement server; "chang" is in the pinyin of two movie titles. */
@RunWith(KankanTestRunner.class)
public class SearchFragmentTest {

    /**
     * These are rebuilt by openSearch before every test, so no view or state carries over between
     * tests.
     */
    private SearchActivity activity;
    private EditText input;
    private ListView list;

    @Before
    public void openSearch() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        input = (EditText) activity.findViewById(R.id.search_input);
        list = (ListView) activity.findViewById(R.id.lv_search);
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers.
     * Unwrapping gives the class the tests check, e.g. SearchResultAdapter rather than the
     * wrapper.
     */
    private Adapter shown() {
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void keywordShowsSuggestionsThenResultsAndStaysInHistory() throws Exception {
        input.setText("chang");
        // The wait needs both the suggestion adapter and exactly two rows, matching the two titles
        // that contain "chang" in pinyin.
        Waiting.until("suggestions", () -> shown() instanceof SearchSuggestionAdapter && shown().getCount() == 2);
        // 风起长安 (feng qi chang an): the typed pinyin marks its third character.
        Spanned title = (Spanned) ((TextView) shown().getView(0, null, list)
                .findViewById(R.id.tv_search_tips)).getText();
        assertEquals("风起长安", title.toString());
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // A span from 2 to 3 covers exactly one character, index 2 of the four-character title.
        assertEquals(2, title.getSpanStart(mark));
        assertEquals(3, title.getSpanEnd(mark));

        activity.findViewById(R.id.search_btn).performClick();
        Waiting.until("results", () -> shown() instanceof SearchResultAdapter);
        assertEquals(2, shown().getCount());
        // Results keep the order the backend gave, and the first movie has id 1007.
        assertEquals(1007, ((Movie) shown().getItem(0)).id);

        // Clearing swaps the list back to the keyword history, which now holds only the one
        // keyword searched above.
        activity.findViewById(R.id.search_clear_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SearchTipsCursorAdapter);
        assertEquals(1, shown().getCount());
        assertEquals("chang", ((TextView) shown().getView(0, null, list)
                .findViewById(R.id.tv_search_tips)).getText().toString());
    }

    @Test
    public void reusedResultRowDropsTheFormerBadgeScoreAndActors() throws Exception {
        // An actor's name: 午夜港湾 (blue-ray badge), then 城市之光 (none), here unscored and of type 3.
        input.setText("Tom Hale");
        // Suggestions answer first: a search cancels their task, and a lookup so cut short stays failed.
        Waiting.until("suggestions", () -> shown() instanceof SearchSuggestionAdapter);
        activity.findViewById(R.id.search_btn).performClick();
        Waiting.until("results", () -> shown() instanceof SearchResultAdapter && shown().getCount() == 2);
        // A null convertView makes the adapter inflate a new row bound to the first movie, which
        // shows the badge.
        View row = shown().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.video_feature_mark).getVisibility());
        Movie second = (Movie) shown().getItem(1);
        // The second movie is edited in place before it is bound, so it has no score and type 3
        // whatever the backend sent.
        second.score = -1;
        second.type = 3;
        // Binding the second movie into the first movie's row is what a scrolling list does. Each
        // assertion below checks that a field set by the first binding was reset, not left over.
        shown().getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.video_feature_mark).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.video_score_sr_small)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.video_stars_sr).getVisibility());
    }

    @Test
    public void noDataTipsShowTheirPlaceholderRow() {
        SearchTipsCursorAdapter tips = new SearchTipsCursorAdapter(activity, R.layout.search_tip_item,
                new MatrixCursor(new String[] { "_id" }));
        tips.setNoData(true);
        assertEquals("无任何相关内容", ((TextView) tips.getView(0, null, list)
                .findViewById(R.id.tv_search_tips)).getText().toString());
    }

    @Test
    public void blankKeywordSearchesNothing() {
        // The keyword is whitespace only. Both the button and the keyboard's search action are
        // tried, and neither may start a search.
        input.setText("   ");
        activity.findViewById(R.id.search_btn).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.search_loading_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_no_record).getVisibility());
        // A fresh SearchHistory reads what was stored; zero rows means the blank keyword was never
        // saved.
        assertEquals(0, new SearchHistory(activity).queryHistory().getCount());
    }
}
