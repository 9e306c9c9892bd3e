/*
 * Tests the buy-record fragment for a signed-in user against the replacement backend. logIn resets
 * the backend, initialises the application and signs in, waiting until the account manager reports
 * it. open hosts a new BuyRecordFragment in a bare activity's container and polls until the
 * expected view is visible. It keeps the activity and root in fields for the assertions and for
 * visible. One test marks a product paid and checks the listed row and the detail intent it
 * starts. The other checks the empty state and the screen after a refresh once logged out.
 */
package com.alnolia.phone.buyrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.user.AccountManager;
import com.xunlei.kankan.vivo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The buy records of the signed-in user "tester", as the account screen nests them. */
@RunWith(KankanTestRunner.class)
public class BuyRecordFragmentTest {

    /**
     * Set by open and read afterwards by the tests; open must run before visible or any use of
     * these fields.
     */
    private SherlockFragmentActivity activity;
    private View root;

    @Before
    public void logIn() throws Exception {
        BackendServer.reset();
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        AccountManager.getInstance().login("tester", "kankan123");
        Waiting.until("login", () -> AccountManager.getInstance().isLoggedIn());
    }

    @After
    public void tearDown() {
        BackendServer.reset();
    }

    private View open(final int shownId) throws Exception {
        activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container gets the id the fragment is added to, so the fragment can be hosted
        // outside the account screen.
        container.setId(R.id.view_buyrecord_container);
        activity.setContentView(container);
        BuyRecordFragment fragment = new BuyRecordFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.view_buyrecord_container, fragment).commit();
        // Runs the commit at once so getView is non-null right after.
        activity.getSupportFragmentManager().executePendingTransactions();
        root = fragment.getView();
        // The wait ends when the requested view shows; the loading indicator and other views are
        // checked by the caller afterwards.
        Waiting.until("records", () -> root.findViewById(shownId).getVisibility() == View.VISIBLE);
        return root.findViewById(shownId);
    }

    /**
     * Returns the visibility constant of a view under the root from the last open.
     */
    private int visible(int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void boughtTitlesAreListedAndOpenTheirDetail() throws Exception {
        // Product 5006 is marked paid before opening, so the list holds one record, shown with 2
        // days and 0 hours left.
        BackendServer.setProductPaid(5006, true);
        ListView list = (ListView) open(R.id.lv_buy_record);
        assertEquals(View.GONE, visible(R.id.iv_loading));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("铁甲雄心", ((TextView) row.findViewById(R.id.tv_movie_title)).getText().toString());
        assertEquals("剩余有效期：2天0小时",
                ((TextView) row.findViewById(R.id.tv_movie_validity)).getText().toString());

        // Clicking row 0 must start DetailActivity with id 1006, productId 5006 and referer "103".
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1006, detail.getIntExtra("id", 0));
        assertEquals(5006, detail.getIntExtra("productId", 0));
        assertEquals("103", detail.getStringExtra("referer"));
    }

    @Test
    public void noPurchasesShowTheEmptyView() throws Exception {
        open(R.id.iv_no_buy_record);
        assertEquals(View.GONE, visible(R.id.lv_buy_record));
        assertEquals(View.GONE, visible(R.id.layout_network_error));
        assertEquals(View.GONE, visible(R.id.iv_loading));

        // logged out, the refresh item leaves the screen as it is
        AccountManager.getInstance().logout();
        ((BuyRecordFragment) activity.getSupportFragmentManager().findFragmentById(R.id.view_buyrecord_container))
                .onOptionsItemSelected(new ActionMenuItem(activity, 0, 102, 0, 0, "refresh"));
        // Item id 102 is the refresh item; with no user signed in, the empty view stays visible.
        assertEquals(View.VISIBLE, visible(R.id.iv_no_buy_record));
    }
}
