package com.alnolia.phone.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(KankanTestRunner.class)
public class RadarTest {

    private Activity host;

    @Before
    public void setUp() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent load(double lat, double lon) throws Exception {
        new RadarPointsTask(host, lat, lon).execute();
        Intent started = null;
        for (int i = 0; i < 200 && started == null && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            started = shadowOf(host).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void nearestPointIsOpenedWithItsVideos() throws Exception {
        // 深圳湾: two points lie within the radius, the nearer one is opened
        Intent started = load(22.52, 113.95);
        assertNotNull(started);
        RadarPointDetailActivity detail = Robolectric.buildActivity(RadarPointDetailActivity.class, started)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) detail.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("星河远航", title.getText().toString());
        assertEquals("深圳湾", started.getStringExtra("radar_point_name"));
    }
}
