/*
 * Loads what a play record needs off the UI thread, then opens a player or explains why it cannot.
 * onPreExecute shows a loading dialog, and doInBackground hands off to loadPlayInfo, which reduces
 * the outcome to a status code from 100 to 105. onPostExecute passes that code to handleResult,
 * which dismisses the dialog and starts a player or shows an alert or toast. Records without a
 * positive productId skip the charge check. The others first get the product's authority from
 * DataProxy, and the authority and episode fields are merged later in handleResult.
 */
package com.alnolia.phone.playrecord;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.player.AuthorityMerger;
import com.alnolia.phone.player.MP4PlayerActivity;
import com.alnolia.phone.player.PlaybackState;
import com.alnolia.phone.player.PlayerActivity;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

public class PlayRecordTask extends AsyncTask<Void, Void, Integer> {

	private static Logger LOG = Logger.getLogger(PlayRecordTask.class);

    /**
     * Set only on the charged path of loadPlayInfo, and read by handleResult for status 103.
     */
    private EpisodeList episodeList;

    private ProductAuthority authority;

    private final Context context;
    private User user;
    private PlayRecord record;
    private final ProgressDialog progressDialog;
    private boolean addToRecord;
    private String referer;

    /**
     * Leaves referer null and addToRecord false, so startPlayer sends referer "101" and free
     * records fetch their episode list from DataProxy.
     */
    public PlayRecordTask(Context context, PlayRecord record, User user) {
        this.context = context;
        this.record = record;
        this.user = user;

        progressDialog = new ProgressDialog(context);
        // No cancel listener is set, so dismissing the dialog by hand leaves the task running;
        // cancelTask stops both.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
    }

    public PlayRecordTask(Context context, PlayRecord record, User user, String referer,
            boolean addToRecord) {
        this.context = context;
        this.record = record;
        this.user = user;
        this.referer = referer;
        this.addToRecord = addToRecord;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
    }

    private void showAlert(String title,String content){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(title).setMessage(content);
    	builder.setPositiveButton("确定", null);
    	builder.create().show();
    }

    /**
     * Called only after PlaybackState.start has run for the list to play; the intent carries the
     * mode and flags but no episode data.
     */
    private void startPlayer() {
        Intent intent = new Intent();
        intent.putExtra("PLAY_MODE", 0);
        intent.putExtra("mobile_network_alert", "produce");
        intent.putExtra("referer", referer != null ? referer : "101");
        intent.putExtra("add_to_play_record", !addToRecord);

        intent.putExtra("movie_is_dts", record.dts);

        // Devices with NEON get PlayerActivity; all others fall back to MP4PlayerActivity.
        if (DeviceUtils.supportsNeon()) {
            intent.setClass(context, PlayerActivity.class);
            context.startActivity(intent);
        } else {
            intent.setClass(context, MP4PlayerActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Runs on the worker thread and only returns a code, leaving UI work to handleResult. Codes
     * are 100 for no list or no authority, 101 for a free list that is ready, 102 for no
     * permission, 103 for authorized, and 104 and 105 for authority states 7 and 13.
     */
    protected Integer loadPlayInfo(Void... params) {
        int status;
        if (record.productId <= 0) {
            // This local hides the field, so the field stays null on the free path; case 101 never
            // reads it.
            EpisodeList episodeList;
            if (!addToRecord) {
                episodeList = DataProxy.getInstance().getMovieEpisodes(record.type,
                        record.movieId, false, record.dts == 1);
            } else {
                // Build a single-episode list directly from the record's url
                episodeList = new EpisodeList(1);

                Episode episode = new Episode(1);
                Episode.Part part = new Episode.Part(1);
                Episode.Part.URL url = new Episode.Part.URL();
                // The single URL takes the record's bitrate as its profile and sits at part 0 of
                // episode 0.
                url.profile = record.bitrate;
                url.url = record.url;
                part.addURL(url, 0);
                part.index = 0;
                part.id = record.movieId;
                episode.addPart(part, 0);
                episode.index = 0;
                episode.label = "";
                episode.title = "";
                episodeList.addEpisode(episode, 0);
                episodeList.title = record.name;
                episodeList.productId = record.productId;
                episodeList.type = record.type;
                episodeList.id = record.movieId;
                episodeList.downloadable = true;
            }

            if (episodeList != null) {
                int index = record.index;
                // Advances past a finished episode when a next one exists. A finished index 2 of 5
                // starts at 3, while a finished index 4 of 5 stays at 4.
                if (record.isFinished() && index + 1 < episodeList.episodes.length) {
                    index++;
                }
                PlaybackState.start(episodeList, index, record.partIndex);
            }
            status = episodeList != null ? 101 : 100;
        } else {
            authority = DataProxy.getInstance().getMovieCharge(record.productId, user, DeviceUtils.getMacAddress(context));

            if (authority != null) {
                // A cancelled task skips the episode fetch and leaves episodeList null;
                // handleResult then returns early anyway.
                if (!isCancelled()) {
                    episodeList = DataProxy.getInstance().getMovieEpisodes(record.type,
                            record.movieId, true, record.dts == 1);
                }
                int resultCode = authority.state;
                // Authorization is checked before the state codes, so an authorized result is 103
                // whatever its state. An unauthorized one maps state 7 to 104, state 13 to 105 and
                // anything else to 102.
                if (authority.isAutroity(0)) {
                    status = 103;
                } else if (resultCode == 7) {
                    status = 104;
                } else if (resultCode == 13) {
                    status = 105;
                } else {
                    status = 102;
                }
            } else {
                status = 100;
            }
        }
        return status;
    }

    /**
     * cancel(true) may interrupt the worker. The dismiss is needed here because AsyncTask does not
     * call onPostExecute, and so handleResult, for a cancelled task.
     */
    public void cancelTask() {
        cancel(true);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void handleResult(Integer status) {
        // Shows nothing for a cancelled task; cancelTask has already dismissed the dialog.
        if (isCancelled()) {
            return;
        }
        progressDialog.dismiss();
        switch (status) {
            case 100: {
                showAlert("提示",context.getString(R.string.tips_play_error_with_network_error));
                break;
            }
            case 101: {
                startPlayer();
                break;
            }
            case 102: {
            	showAlert("提示", "您没有权限播放该影片");
                break;
            }
            case 103: {
                // A null merge result is reported as a network error toast rather than an alert.
                EpisodeList list = AuthorityMerger.mergeProductAuthority(authority, episodeList);
                if (list != null) {
                    // Starts at part 0 of the record's episode, unlike the free path, which keeps
                    // partIndex and may move past a finished episode.
                    PlaybackState.start(list, record.index, 0, false, true);
                    startPlayer();
                } else {
                    DeviceUtils.showToast(context,
                            context.getString(R.string.tips_play_error_with_network_error),
                            Toast.LENGTH_LONG);
                }
                break;
            }
            case 104: {
            	showAlert("提示", "您的帐号使用的IP地址已超过限制，为保证您帐号的安全，请稍后再观看");
                break;
            }
            case 105: {
                showAlert("提示","您要播放的影片已下线");
                break;
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return loadPlayInfo(params);
    }

    @Override
    protected void onPostExecute(Integer status) {
        handleResult(status);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }
}
