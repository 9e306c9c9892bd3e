/*
 * Shows episodes as rows of EpisodeItem views, where each row's layout holds several item views
 * and gets the next run of the episode array. Grid mode (displayType2 == 1) counts rows as the
 * episode count divided by five, rounded up; list mode counts one row per episode. getView slices
 * the array by how many children the inflated layout has, and ViewHolder.bindItems passes each
 * slot to bindItem. bindItem draws the play mark, download state, title and text size, and stores
 * the Episode in the view tag. That tag is what the shared click listener reads back and hands to
 * OnEpisodeClickListener.
 */
package com.alnolia.phone.detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.util.StringUtils;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpisodeAdapter extends BaseAdapter {

    private final EpisodeList episodeList;
    /**
     * Built by Arrays.asList, so this is a fixed-size list backed by the EpisodeList array.
     */
    private final List<Episode> episodes;
    private Context context = null;
    /**
     * Compared against Episode.index, not the row position; -1 marks no episode as playing.
     */
    private int playingIndex;
    private final boolean isGridMode;
    private OnEpisodeClickListener listener;
    private boolean downloadMode = false;

    public EpisodeAdapter(Context context, int videoType, EpisodeList episodeList,
            boolean isDownloadMode) {
        this.context = context;
        this.episodeList = episodeList;
        this.downloadMode = isDownloadMode;
        this.episodes = Arrays.asList(this.episodeList.episodes);
        isGridMode = episodeList.displayType2 == 1;
        playingIndex = -1;
    }

    /**
     * A non-empty label wins over the title; the title may itself be empty, which bindItem turns
     * into blank text.
     */
    private String episodeTitle(Episode episode) {
        String text;
        if (!StringUtils.isEmpty(episode.label)) {
            text = episode.label;
        } else {
            text = episode.title;
        }
        return text;
    }

    public void setPlayingIndex(int playingIndex) {
        // Returning early skips a full list redraw when the same episode is reported again.
        if (playingIndex == this.playingIndex) {
            return;
        }

        this.playingIndex = playingIndex;
        notifyDataSetChanged();
    }

    protected void bindItem(EpisodeItem item, Episode episode) {
        String label = null;

        // Download mode hides the download mark and disables episodes already downloading, so they
        // cannot be queued twice; outside download mode the mark shows finished downloads.
        item.setPlayMarkVisible(playingIndex == episode.index);

        if (downloadMode) {
            item.setDownloadMarkVisible(false);
            if (episode.isDownloading) {
                item.setEnabled(false);
                item.setBtnEnable(false);
                item.setBtnTextColor(context.getResources()
                        .getColor(R.color.search_btn_unable));
            } else {
                item.setEnabled(true);
                item.setBtnEnable(true);
                item.setBtnTextColor(context.getResources()
                        .getColor(R.color.episode_item_text));
            }
        } else {
            item.setDownloadMarkVisible(episode.isDownloaded);
        }

        // onClick in clickListener casts this tag back to Episode, so it must be set on every
        // bind.
        item.setTag(episode);

        label = episodeTitle(episode);
        if (!TextUtils.isEmpty(label)) {
            // The label is parsed as HTML, so markup in it is rendered instead of shown literally.
            item.setText(Html.fromHtml(label));
        } else {
            item.setText("");
        }

        float defaultSize = item.getContext().getResources()
                .getDimension(R.dimen.episode_item_text_size);
        // In grid mode, labels longer than three characters shrink by 5 px: a 30 px default
        // becomes 25 px.
        if (isGridMode && label != null && label.length() > 3) {
            item.setBtnTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize - 5);
        } else {
            item.setBtnTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        }
    }

    public void setListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        int total = episodes.size();
        if (isGridMode) {
            final int span = 5;
            // Ceiling division, for example 12 episodes give (12 + 4) / 5 = 3 rows, and 0 episodes
            // give 0 rows. This matches getView only while the grid layout holds five item views.
            total = (total + span - 1) / span;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // A row shows several episodes, so no single item or id is reported for it.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Context context = parent.getContext();

        if (convertView == null) {
            holder = new ViewHolder();
            holder.items = new ArrayList<>();
            ViewGroup root;

            if (isGridMode) {
                // Inflated without a parent; the ListView supplies the row's layout parameters
                // when it attaches the view.
                root = (ViewGroup) LayoutInflater.from(context).inflate(
                        R.layout.elipsode_list_item, null);
            } else {
                root = (ViewGroup) LayoutInflater.from(context).inflate(
                        R.layout.elipsode_list_variety_item, null);
            }
            for (int i = 0; i < root.getChildCount(); ++i) {
                EpisodeItem item = (EpisodeItem) root.getChildAt(i);
                if (!isGridMode) {
                    // Non-grid rows align text left and vertically centred instead of using the
                    // item's default gravity.
                    item.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                holder.items.add(item);
            }
            convertView = root;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setTag(holder);

        List<Episode> data = new ArrayList<>();
        final int span = holder.items.size();
        // Remaining episodes from this row's start, capped at the slot count. For example, 12
        // episodes with 5 slots at position 2 give 12 - 10 = 2.
        int last = episodes.size() - position * span;
        if (last > span) {
            last = span;
        }
        for (int i = 0; i < last; ++i) {
            data.add(episodes.get(position * span + i));
        }

        // Listeners are reattached on every bind, whether the row was just inflated or recycled.
        for (EpisodeItem item : holder.items) {
            item.setOnClickListener(clickListener);
        }
        holder.bindItems(data);
        return convertView;
    }

    private class ViewHolder {
        List<EpisodeItem> items;

        private void bindItems(List<Episode> data) {
            for (int i = 0; i < items.size(); ++i) {
                EpisodeItem item = items.get(i);
                if (i < data.size()) {
                    item.setVisibility(View.VISIBLE);
                    bindItem(item, data.get(i));
                } else {
                    // INVISIBLE rather than GONE keeps the empty slots' space, so a short last row
                    // stays aligned with the full rows.
                    item.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onEpisodeSelected((Episode) v.getTag());
            }
        }
    };

    public interface OnEpisodeClickListener {
        void onEpisodeSelected(Episode episode);
    }

}
