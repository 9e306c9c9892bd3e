/*
 * Turns a list of channels into an expandable list in which each channel is a group with a title
 * row and a "more" button. Its one child is a grid that shows all of the channel's movies through
 * the inner MovieAdapter. MovieAdapter binds each cell's poster through the shared ImageLoader,
 * along with its title, time or score, and corner icon. Tapping a cell opens the detail screen, or
 * shows a tip dialog for a paid movie on a device without NEON support. setChannels must be called
 * before the list asks for groups, since most group and child methods read the channel list
 * directly.
 */
package com.alnolia.phone.recommend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.data.Channel;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.List;

public class RecommendExpandableAdapter extends BaseExpandableListAdapter {
    private static final Logger LOG = Logger.getLogger(RecommendExpandableAdapter.class);

    private LayoutInflater inflater;
    private Context context;

    /**
     * Null until setChannels is called; the list is kept as given, not copied.
     */
    private List<Channel> channels;

    private ImageLoader imageLoader;

    /**
     * Built on first use and reused for later tips.
     */
    private AlertDialog tipDialog;

    /**
     * May be null, in which case the more button does nothing.
     */
    private MenuCallbacks menuCallbacks;

    public RecommendExpandableAdapter(Context context, ImageLoader imageLoader,
            MenuCallbacks menuCallbacks) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.menuCallbacks = menuCallbacks;
    }

    /**
     * Each grid gets its own MovieAdapter over that channel's movie array.
     */
    private MovieAdapter createMovieAdapter(int position) {
        return new MovieAdapter(channels.get(position).movies);
    }

    private void showUnsupportedDialog() {
        // The dialog is built once; its title and message are set again before each show.
        if (tipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            tipDialog = builder.create();
        }
        tipDialog.setTitle(R.string.tip);
        tipDialog.setMessage(context.getResources().getString(
                R.string.tips_unsurport_for_pay));
        tipDialog.show();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    protected void openMovie(Movie item) {
        // A paid movie (price above zero) on a device without NEON support only gets the tip. Any
        // other movie opens DetailActivity with its id, type, title, product id and VIP flag, plus
        // a fixed referer value.
        if (item.price > 0 && !DeviceUtils.supportsNeon()) {
            showUnsupportedDialog();
        } else {
            Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("id", item.id);
            intent.putExtra("type", item.type);
            intent.putExtra("title", item.title);
            intent.putExtra("productId", item.productId);
            intent.putExtra("isVip", item.is_vip);
            intent.putExtra("referer", "100");
            context.startActivity(intent);
        }
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With one child per group, the list only asks for childPosition 0, so this returns the
        // channel's first movie, or null when the channel has none.
        Movie[] movies = channels.get(groupPosition).movies;
        return childPosition < movies.length ? movies[childPosition] : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A channel without movies falls back to the position, as MovieAdapter.getItemId does.
        Movie[] movies = channels.get(groupPosition).movies;
        return childPosition < movies.length ? movies[childPosition].id : childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // A fresh grid row gets its own MovieAdapter. A recycled row keeps its adapter and is
        // given this group's movies.
        if (convertView == null) {
            GridViewHolder holder = new GridViewHolder();
            convertView = inflater.inflate(R.layout.home_video_gridview_new, null);
            holder.gridView = (GridView) convertView.findViewById(R.id.home_video_gridview_table);
            holder.gridView.setAdapter(createMovieAdapter(groupPosition));
            convertView.setTag(holder);
        } else {
            // A recycled row may have shown another channel, so its adapter is pointed at this
            // group's movies, which also resets its reuse counter.
            GridViewHolder holder = (GridViewHolder) convertView.getTag();
            ((MovieAdapter) holder.gridView.getAdapter()).setMovies(channels.get(groupPosition).movies);
        }
        return convertView;
    }

    // Each channel shows all of its movies in a single grid child.
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return channels.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return channels.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // Final so the click listener below captures this group's channel.
        final Channel channel = channels.get(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.home_video_gridview_title, null);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.home_video_gridview_more);
            holder.title = (TextView) convertView
                    .findViewById(R.id.home_video_gridview_tv_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // A channel without a type has nothing to open, so its button is hidden but keeps its
        // space (INVISIBLE rather than GONE).
        if (TextUtils.isEmpty(channel.type)) {
            holder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind because the row may be recycled from another
        // group and would otherwise open that group's channel.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuCallbacks != null) {
                    menuCallbacks.openChannel(channel.type, channel.title);
                }
            }
        });

        holder.title.setText(channel.title);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; clicks are handled by each movie cell's cover view.
        return false;
    }

    /**
     * Caches one movie cell's subviews so a recycled cell skips findViewById.
     */
    class VideoItemHolder {
        ImageView cornerIcon;
        ImageView cover;
        ImageView image;
        TextView tips;
        TextView title;
        TextView score;
    }

    class GroupViewHolder {
        ImageView moreButton;
        TextView title;
    }

    class GridViewHolder {
        GridView gridView;
    }

    class MovieAdapter extends BaseAdapter {
        /**
         * Counts back-to-back requests for position 0 made while the grid has no children; getView
         * uses it to skip rebinding.
         */
        private int reuseCount = 0;
        private Movie[] movies;

        MovieAdapter(Movie[] movies) {
            this.movies = movies;
        }

        public Movie getMovie(int index) {
            // An index past the end yields null rather than an exception.
            return index < movies.length ? movies[index] : null;
        }

        public void setMovies(Movie[] movies) {
            // A null array keeps the previous movies.
            if (movies != null) {
                this.movies = movies;
            }
            // The cells shown so far belong to the old movies, so the next ones are bound anew.
            reuseCount = 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return movies.length;
        }

        @Override
        public Object getItem(int position) {
            return getMovie(position);
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the position when there is no movie, like getChildId.
            Movie item = position < movies.length ? movies[position] : null;
            return item != null ? item.id : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Skip rebinding views the grid requests repeatedly while measuring.
            if (parent.getChildCount() == position) {
                // The grid is asking for the next cell to add. Repeated requests for position 0
                // raise the counter, and any later position resets it. For example, a first call
                // for cell 0 with no children sets the count to 1 and binds. A second such call
                // sets it to 2 and returns the recycled view as it is.
                if (position == 0) {
                    reuseCount++;
                } else {
                    reuseCount = 0;
                }
                if (reuseCount > 1 && convertView != null) {
                    return convertView;
                }
            } else if (convertView != null) {
                // A request out of step with the child count gets its recycled view back without
                // rebinding.
                return convertView;
            }

            VideoItemHolder holder;
            // Inflates and looks up the subviews once, then keeps them in the tag.
            if (convertView == null) {
                holder = new VideoItemHolder();
                convertView = inflater.inflate(R.layout.video_image_item, null);
                holder.tips = (TextView) convertView.findViewById(R.id.video_item_tv_tips);
                holder.title = (TextView) convertView.findViewById(R.id.video_item_tv_title);
                holder.score = (TextView) convertView.findViewById(R.id.video_item_tv_score);
                holder.image = (ImageView) convertView.findViewById(R.id.video_item_iv_image);
                // The cover view gets the click listener that opens the movie.
                holder.cover = (ImageButton) convertView.findViewById(R.id.cover);
                holder.cornerIcon = (ImageView) convertView
                        .findViewById(R.id.video_item_conrner_icon_iv);
                convertView.setTag(holder);
            } else {
                holder = (VideoItemHolder) convertView.getTag();
            }
            final Movie item = getMovie(position);
            if (item != null) {
                // The placeholder goes in first so a recycled cell does not show the previous
                // poster while the loader fetches the new one.
                holder.image.setImageResource(R.drawable.poster_holder);
                imageLoader.display(item.getPosterUrl(), holder.image);

                holder.title.setText(item.title);
                // A new listener is set on each bind so it captures this cell's movie.
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMovie(item);
                    }
                });
                // A non-empty time replaces the score. A score text of "0.0" clears the field. Any
                // other score is split at the decimal point into two sizes.
                String scoreText = String.valueOf(item.score);
                if (!TextUtils.isEmpty(item.time)) {
                    holder.score.setText(item.time);
                } else if (!TextUtils.isEmpty(scoreText)) {
                    if (!scoreText.equals("0.0")) {
                        SpannableString styledScore = new SpannableString(scoreText);
                        // Sizes are in dp (second argument true). For "8.5", "8" gets 11dp and
                        // ".5" gets 9dp.
                        styledScore.setSpan(new AbsoluteSizeSpan(11, true), 0,
                                scoreText.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledScore.setSpan(new AbsoluteSizeSpan(9, true),

                        scoreText.indexOf("."), scoreText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.score.setText(styledScore);
                    } else {
                        holder.score.setText("");
                    }

                }
                // The corner icon is chosen by bitrate profile: blue, 1080p, or cleared so a
                // recycled cell loses its old icon.
                if (Movie.PROFILE_BLUE.equals(item.bitrate)) {
                    holder.cornerIcon.setBackgroundResource(R.drawable.blue_light_corner_icon);
                } else if (Movie.PROFILE_1080P.equals(item.bitrate)) {
                    holder.cornerIcon.setBackgroundResource(R.drawable.icon_1080p);
                } else {
                    holder.cornerIcon.setBackgroundDrawable(null);
                }

                // Set after the bitrate check, so the DTS icon replaces any bitrate icon.
                if (item.dts == 1) {
                    holder.cornerIcon.setBackgroundResource(R.drawable.icon_dts);
                }
            }
            return convertView;
        }
    }
}
