/*
 * Robolectric test of the home page's radar entry: with Wi-Fi in use and a last known network
 * location set, selecting the radar item on RecommendFragment must start RadarPointDetailActivity
 * for the nearer of two points, and that screen lists the point's videos. Waiting.until blocks
 * until the home page data is in DataProxy and until the expected intent has been started. The
 * second half checks that a row's panel follows view reuse.
 */
package com.alnolia.phone.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.alnolia.KankanTestRunner;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.recommend.RecommendFragment;
import com.xunlei.kankan.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(KankanTestRunner.class)
public class RadarTest {

    @Test
    public void homeRadarItemOpensTheNearestPointWithItsVideos() throws Exception {
        Waiting.useWifi();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecommendFragment home = (RecommendFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The home page must be loaded first, since the radar flag asserted next is read from it.
        Waiting.until("home page", () -> DataProxy.getInstance().getHomePage() != null);
        assertTrue(DataProxy.getInstance().getHomePage().radarEnabled);
        // 深圳湾: two points lie within the radius, the nearer one is opened
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // Only the network provider's last known location is set, at these coordinates.
        here.setLatitude(22.52);
        here.setLongitude(113.95);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Calls the handler directly with an item whose id is 98, so no menu has to be inflated or
        // shown.
        home.onOptionsItemSelected(new ActionMenuItem(main, 0, 98, 0, 98, "radar"));
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps each started intent; other activities may
        // start first, so waiting goes on until one names RadarPointDetailActivity.
        Waiting.until("radar screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(RadarPointDetailActivity.class.getName()));
        // Built from the captured intent, so the detail screen gets the same extras, including the
        // point name asserted below.
        RadarPointDetailActivity detail = Robolectric.buildActivity(RadarPointDetailActivity.class, started[0])
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) detail.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("星河远航", title.getText().toString());
        assertEquals("深圳湾", started[0].getStringExtra("radar_point_name"));

        // A row's arrow opens its panel; that view reused for the other row shows it closed, and
        // its arrow then opens the other row there.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.arrow_menu).performClick();
        // Lets work posted by the click run before the panel is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View panel = row.findViewById(R.id.ctl_pannel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Binds row 1 into the same view, whose panel must then be hidden.
        list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, panel.getVisibility());
        row.findViewById(R.id.arrow_menu).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
