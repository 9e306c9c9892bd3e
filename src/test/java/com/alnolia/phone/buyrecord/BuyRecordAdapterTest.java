/*
 * Checks the validity line the buy-record adapter shows for six records, each built by movie with
 * times relative to the current second. The expected texts come from the app's own string
 * resources, so the test checks the case the adapter picks and the numbers it fills in.
 */
package com.alnolia.phone.buyrecord;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class BuyRecordAdapterTest {

    /**
     * validTime is a length in seconds. An expiresIn of 0 or -1 is stored as it is; any other
     * value becomes now plus expiresIn, so -100 gives an expiry 100 s ago. saleTime is always now
     * plus saleIn.
     */
    private static Movie movie(int validTime, long expiresIn, long saleIn) {
        int now = (int) (System.currentTimeMillis() / 1000);
        Movie m = new Movie();
        m.title = "影片";
        m.validTime = validTime;
        m.expiresTime = expiresIn == 0 || expiresIn == -1 ? (int) expiresIn : (int) (now + expiresIn);
        m.saleTime = (int) (now + saleIn);
        return m;
    }

    @Test
    public void validityLineFollowsTheRecordState() {
        List<Movie> movies = new ArrayList<Movie>();
        movies.add(movie(0, 0, 0));                 // no time limit
        movies.add(movie(86400, -1, 0));            // not on sale
        movies.add(movie(86400, -100, 0));          // paid, expired
        // 90000 - 30 = 89970 s, just under 25 h. Rounded up that is 25 h, shown as 1 day and 1
        // hour.
        movies.add(movie(86400, 90000 - 30, 0));    // paid, 25 h left (rounded up)
        // 172800 s is 2 days.
        movies.add(movie(172800, 0, 0));            // unpaid, on sale: 2 days
        // Sale opens 3 days ahead, so the pay tip shows formatDate of that saleTime.
        movies.add(movie(172800, 0, 3 * 86400));    // unpaid, sale not yet open
        BuyRecordAdapter adapter = new BuyRecordAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.replaceMovies(movies);

        android.content.Context c = RuntimeEnvironment.getApplication();
        String[] expected = {
                c.getString(R.string.time_not_limited),
                c.getString(R.string.out_of_sale),
                c.getString(R.string.outdate),
                String.format(c.getString(R.string.left_validity), 1, 1),
                String.format(c.getString(R.string.validity), 2),
                String.format(c.getString(R.string.pay_tips), DeviceUtils.formatDate(movies.get(5).saleTime)),
        };
        FrameLayout parent = new FrameLayout(c);
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes each row inflate and bind afresh.
            TextView validity = (TextView) adapter.getView(i, null, parent).findViewById(R.id.tv_movie_validity);
            assertEquals("row " + i, expected[i], validity.getText().toString());
        }
    }
}
