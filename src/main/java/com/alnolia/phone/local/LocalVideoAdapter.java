/*
 * Turns a list of LocalVideo entries into list rows showing the name, the size in megabytes and,
 * when a play record exists for the path, how far the video was watched. getView recycles rows
 * through ViewHolder, which caches the three text views and queries the play record DAO in bind
 * for every row it draws. The list passed to the constructor is kept, not copied, so setVideos,
 * removeVideo and removeVideos also change the caller's list, and each of them calls
 * notifyDataSetChanged. Below API 11, checked rows are shown by swapping the row background, using
 * the array handed in through setCheckedPositions.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalVideoAdapter extends BaseAdapter {
  private final static Logger log = Logger.getLogger(LocalVideoAdapter.class);

  /**
   * Never null after construction, because a null argument is replaced by an empty list. The
   * mutators below rely on this and call into it without checks.
   */
  private List<LocalVideo> videos;
  /**
   * Checked state keyed by row position, read only on API levels below 11. It may be null, which
   * means no row is checked.
   */
  private SparseBooleanArray checkedPositions;
  private LocalPlayRecordDao playRecordDao;
  private Context context;

  public LocalVideoAdapter(Context context, List<LocalVideo> videos,
      LocalPlayRecordDao playRecordDao) {
    if (videos == null) {
      this.videos = new ArrayList<LocalVideo>();
    } else {
      this.videos = videos;
    }

    this.context = context;
    this.playRecordDao = playRecordDao;
  }

  static class ViewHolder {
    TextView titleView;
    TextView sizeView;
    TextView playTimeView;

    public ViewHolder(View view) {
      findViews(view);
    }

    private void findViews(View view) {
      titleView = (TextView) view.findViewById(R.id.tv_local_video_title);
      sizeView = (TextView) view.findViewById(R.id.tv_local_video_size);
      playTimeView = (TextView) view.findViewById(R.id.tv_local_play_time);
    }

    /**
     * The size is printed with at most two decimals and no trailing zeros, so 3.0 becomes "3M" and
     * 700.5 becomes "700.5M". A missing record hides the progress line with GONE, so the row
     * reserves no space for it.
     */
    public void bind(LocalVideo video, LocalPlayRecordDao playRecordDao) {
      log.debug("video.id={} video.path={}", video.id, video.path);
      this.titleView.setText(video.name);
      DecimalFormat df = new DecimalFormat("0.##");
      this.sizeView.setText(df.format(video.size) + "M");

      LocalPlayRecord record = playRecordDao.findByPath(video.path);
      if (record != null) {
        this.playTimeView.setVisibility(View.VISIBLE);
        this.playTimeView.setText(formatPlayProgress(record));
      } else {
        this.playTimeView.setVisibility(View.GONE);
      }

    }

  }

  /**
   * Finished records get a fixed completion text. Otherwise position / 1000 gives seconds and / 60
   * gives whole minutes, truncated. So 45000 gives 0 minutes and the under-one-minute text, while
   * 150000 gives 150 seconds, 2 minutes and "观看至2分钟".
   */
  private static String formatPlayProgress(LocalPlayRecord record) {
    String progressText = "";
    if (record.isFinished()) {
      progressText += "观看完成";
    } else {
      long seconds = record.position / 1000;
      long minutes = seconds / 60;
      if (minutes < 1) {
        progressText += "观看少于1分钟";
      } else {
        progressText += String.format(Locale.CHINA, "观看至%d分钟", minutes);
      }
    }
    return progressText;
  }

  public LocalVideo getVideoAt(int position) {
    if (videos == null) {
      return null;
    }
    return videos.get(position);
  }

  public List<LocalVideo> getVideos() {
    return videos;
  }

  public void setCheckedPositions(SparseBooleanArray checkedPositions) {
    this.checkedPositions = checkedPositions;
  }

  /**
   * List.contains and remove use LocalVideo.equals. When no element matches, nothing is removed
   * and no redraw is requested.
   */
  public void removeVideo(LocalVideo video) {
    if (videos.contains(video)) {
      videos.remove(video);
      notifyDataSetChanged();
    }
  }

  public void setVideos(List<LocalVideo> newVideos) {
    videos.clear();
    videos.addAll(newVideos);
    notifyDataSetChanged();
  }

  public void removeVideos(List<LocalVideo> deletedVideos) {
    videos.removeAll(deletedVideos);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return videos == null ? 0 : videos.size();
  }

  @Override
  public Object getItem(int position) {
    return getVideoAt(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position itself, so it shifts when earlier rows are removed. The pre-11
    // checked lookup in getView depends on this, because the list view's checked array is keyed by
    // position too.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflated without a parent, so the layout's root layout params are not resolved against the
      // list.
      convertView = LayoutInflater.from(context).inflate(R.layout.local_video_list_item, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    LocalVideo video = getVideoAt(position);
    if (video != null) {
      holder.bind(video, playRecordDao);
      // Rows on API levels below 11 have no activated state, so the checked background is set by
      // hand here. A null or empty array leaves every row with the normal selector background.
      if (Build.VERSION.SDK_INT < 11) {

        boolean isChecked = ((checkedPositions != null) && checkedPositions.size() > 0)
            && checkedPositions.get((int) getItemId(position));
        convertView.setBackgroundResource(isChecked ? R.drawable.local_item_actived
            : R.drawable.local_video_item_selector);
      }
    }
    return convertView;
  }

}
