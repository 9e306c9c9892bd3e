/*
 * doInBackground fetches through DataProxy off the main thread, and onPostExecute, on the main
 * thread, either shows a toast or starts the activity. Only the first point is used and any later
 * points are dropped.
 */
package com.alnolia.phone.radar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.RadarPoints;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

/**
 * Asks the server for the radar points around a position and opens the first point's videos in
 * RadarPointDetailActivity, with the "radar_point_name" and "radar_point_videos" extras its
 * fragment reads.
 */
public class RadarPointsTask extends AsyncTask<Void, Void, RadarPoints> {

    private final Context context;
    private final double lat;
    private final double lon;

    public RadarPointsTask(Context context, double lat, double lon) {
        this.context = context;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    protected RadarPoints doInBackground(Void... params) {
        return DataProxy.getInstance().getRadarMovies(lat, lon);
    }

    @Override
    protected void onPostExecute(RadarPoints result) {
        // A failed request, a missing points array and an empty one all show the same "no video"
        // toast.
        if (result == null || result.points == null || result.points.length == 0) {
            DeviceUtils.showToast(context, context.getString(R.string.radar_no_video),
                    Toast.LENGTH_SHORT);
            return;
        }
        RadarPoints.RadarPoint point = result.points[0];
        Intent intent = new Intent(context, RadarPointDetailActivity.class);
        intent.putExtra("radar_point_name", point.name);
        // A point without videos sends an empty array, so the extra is always present.
        intent.putExtra("radar_point_videos",
                point.videos != null ? point.videos : new RadarPoints.RadarVideo[0]);
        context.startActivity(intent);
    }
}
