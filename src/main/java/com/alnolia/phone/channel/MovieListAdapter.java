/*
 * Binds a list of movies to grid or list items, showing poster, title, score and a quality corner
 * icon. addMovies appends items and records the channel type, which selects a landscape layout for
 * the "video" and "mtv" channels. getView recycles item views through a ViewHolder. Poster loading
 * goes through the image loader supplied by the parent adapter.
 */
package com.alnolia.phone.channel;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.adapter.ImageLoadingAdapter;
import com.alnolia.phone.data.Movie;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

public class MovieListAdapter extends ImageLoadingAdapter {

	class ViewHolder {

		ImageView poster;
		ImageView posterFrame;
		TextView title;
		TextView score;
		TextView extraText;
		ImageView cornerIcon;

	}

	private Context context;

	private LayoutInflater inflater;
	/**
	 * The list passed to the constructor is kept itself, not copied, so addMovies and clearMovies
	 * change the caller's list too.
	 */
	private List<Movie> movies;
	/**
	 * Set by addMovies; null until then, which gives the portrait layout.
	 */
	private String channelType;

	private static final Logger logger = Logger.getLogger(MovieListAdapter.class);

	public MovieListAdapter(Context c, ArrayList<Movie> arrayList) {
		super();
		inflater = LayoutInflater.from(c);
		if (arrayList != null) {
			movies = arrayList;
		} else {
			movies = new ArrayList<Movie>();
		}

		this.context = c;
	}

	// Video and MTV channels show landscape posters
	private boolean applyItemLayout(ViewHolder h) {
		// Any other channel returns false without touching the views.
		if (!"video".equals(channelType) && !"mtv".equals(channelType)) {
			return false;
		}

		Resources r = context.getResources();
		RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) h.poster.getLayoutParams();
		pl.width = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width);
		pl.height = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_height);
		h.poster.setLayoutParams(pl);
		// Shows the landscape placeholder until the image loader fills the poster.
		h.poster.setImageResource(R.drawable.channel_movie_pic_default);

		pl = (RelativeLayout.LayoutParams) h.posterFrame.getLayoutParams();
		pl.width = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width);
		pl.height = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_height);
		h.posterFrame.setLayoutParams(pl);

		pl = (RelativeLayout.LayoutParams) h.title.getLayoutParams();
		pl.width = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width);
		h.title.setLayoutParams(pl);
		h.title.setSingleLine(false);
		h.title.setLines(2);

		pl = (RelativeLayout.LayoutParams) h.extraText.getLayoutParams();
		pl.width = r
				.getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width);
		h.extraText.setLayoutParams(pl);
		
		if("mtv".equals(channelType)) {
			// MTV items also hide the extra text line.
			h.extraText.setVisibility(View.GONE);
		}

		return true;
	}

	public Movie getMovie(int position) {
		// Positions at or past the end give null; position must not be negative.
		if (position < movies.size()) {
			return movies.get(position);
		} else {
			return null;
		}
	}

	public void addMovies(List<Movie> m, String type) {
		// A null list is ignored and leaves channelType as it was.
		if (m != null) {
			this.channelType = type;
			movies.addAll(m);
			notifyDataSetChanged();
		}
	}

	public void clearMovies() {
		// The adapter is notified only when something was actually removed.
		if (movies.size() > 0) {
			movies.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return getMovie(position);
	}

	@Override
	public long getItemId(int position) {
		Movie m = (position < movies.size()) ? movies.get(position) : null;
		// Falls back to the position when no movie is there.
		return m != null ? m.id : position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.channel_movie_list_item,
					null);
			h = new ViewHolder();
			h.poster = (ImageView) convertView.findViewById(R.id.iv_movie_pic);
			h.posterFrame = (ImageView) convertView
					.findViewById(R.id.iv_movie_pic_frame);
			h.title = (TextView) convertView.findViewById(R.id.tv_movie_title);
			h.score = (TextView) convertView.findViewById(R.id.tv_score);
			h.extraText = (TextView) convertView.findViewById(R.id.tv_movie_extra);
			h.cornerIcon = (ImageView) convertView
					.findViewById(R.id.video_item_conrner_icon_iv);
			convertView.setTag(h);
		} else {
			Object tag = convertView.getTag();
			// A recycled view whose tag is not a ViewHolder leaves h null.
			if (tag != null && (tag instanceof ViewHolder)) {
				h = (ViewHolder) tag;
			}
		}
		boolean isLandscape = false;
		// Layout is reapplied on every bind, because a recycled view may come from an earlier
		// channel type.
		isLandscape = applyItemLayout(h);
		Movie movie = getMovie(position);
		if (movie != null) {
			ImageLoader imageLoader = getImageLoader();
			if (imageLoader != null) {
				// The default image is set only once per image loader, so the first bound item's
				// orientation decides it for all later items.
				if (imageLoader.getDefaultImage() == null) {
					if (!isLandscape) {
						imageLoader
								.setDefaultImage(R.drawable.common_movie_place_holder);
					} else {
						imageLoader
								.setDefaultImage(R.drawable.channel_movie_pic_default);
					}
				}
				imageLoader.displayImage(movie.getPosterUrl(), h.poster);
			}
			h.title.setText(Html.fromHtml(movie.title != null ? movie.title
					: ""));

			// Example: score 8.5 gives "8.5"; the "." is at index 1, so "8" is drawn at 11dp and
			// ".5" at 9dp. A score that prints as "0.0" shows as empty.
			String scoreText = String.valueOf(movie.score);
			if (!TextUtils.isEmpty(scoreText)) {
				if (!scoreText.equals("0.0")) {
					SpannableString ss = new SpannableString(scoreText);
					ss.setSpan(new AbsoluteSizeSpan(11, true), 0,
							scoreText.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new AbsoluteSizeSpan(9, true),
							scoreText.indexOf("."), scoreText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					h.score.setText(ss);
				}else{
					h.score.setText("");
				}
			}
			if (Movie.PROFILE_BLUE.equals(movie.bitrate)) {
				h.cornerIcon.setBackgroundResource(R.drawable.blue_light_corner_icon);
			} else {
				if (Movie.PROFILE_1080P.equals(movie.bitrate)) {
					h.cornerIcon
							.setBackgroundResource(R.drawable.icon_1080p);
				} else {
					h.cornerIcon.setBackgroundDrawable(null);
				}
			}
			// Applied last, so a DTS icon replaces any bitrate icon set above.
			if (movie.dts == 1) {
				h.cornerIcon.setBackgroundResource(R.drawable.icon_dts);
			}
		}

		return convertView;
	}

}
