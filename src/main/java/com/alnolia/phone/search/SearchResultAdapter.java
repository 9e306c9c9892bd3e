/*
 * Binds Movie objects into search result rows: title, year, director, stars, a two-part score,
 * category, poster and a feature mark. The fragment calls setSearchKey and setMovies. getView then
 * reuses row views through a ViewHolder kept in the view tag, and bindMovie fills them, colouring
 * the part of the title that PinyinUtils.getMatchRange matches against the key. Empty field values
 * show a shared unknown string.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.log.Logger;
import com.alnolia.util.StringUtils;
import com.alnolia.phone.adapter.ImageLoadingAdapter;
import com.alnolia.phone.data.Movie;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResultAdapter extends ImageLoadingAdapter {

	private static final Logger logger = Logger.getLogger(SearchResultAdapter.class);
	private LayoutInflater inflater;
	private List<Movie> movies;
	private String searchKey;
	private Context context;

	/**
	 * A non-null list is kept as given, and setMovies later clears and refills that same object. A
	 * null list is replaced with a new empty one.
	 */
	public SearchResultAdapter(Context context, ArrayList<Movie> movies) {
		inflater = LayoutInflater.from(context);
		
		if (movies != null) {
			this.movies = movies; 
		} else {
			this.movies = new ArrayList<Movie>();
		}
		
		this.context = context;
	}

	/**
	 * Lower-cases both strings with Locale.US before matching, so key must not be null when text
	 * is non-empty. A start of -1 in the returned range means no match, and null is returned then
	 * or for empty text. For example, a range of {2, 5} colours characters 2 to 4.
	 */
	private SpannableStringBuilder highlightMatch(String text, String key) {
		logger.debug("text={} key={}", text, key);
		SpannableStringBuilder span = null;

		if (!StringUtils.isEmpty(text)) {
			int[] index = PinyinUtils.getMatchRange(text.toLowerCase(Locale.US), key.toLowerCase(Locale.US));
			int end = index[0] != -1 ? index[1] : -1;

			if (end != -1) {
				span = new SpannableStringBuilder(text);
				span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_key_color)), index[0], end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/**
	 * Writes field, then the colon string if divider is true, then value, turning each null or
	 * empty part into the unknown string. A null label is skipped. For example, a null year gives
	 * the year label, the colon and the unknown string.
	 */
	private void setFieldText(TextView label, String field, String value, boolean divider) {
		if (label != null) {
			label.setVisibility(View.VISIBLE);
			label.setText(new StringBuilder().append(textOrUnknown(field)).append(divider ? context.getString(R.string.video_info_colon) : "")
					.append(textOrUnknown(value)).toString());
		}
	}

	private void bindMovie(ViewHolder holder, Movie movie) {
		if (movie != null) {
			// The title is parsed as HTML first, so matching runs on the visible text; the plain
			// Spanned is shown when nothing matches.
			Spanned spanned = Html.fromHtml(movie.title != null ? movie.title : "");
			SpannableStringBuilder sb = highlightMatch(spanned.toString(), searchKey);
			if (sb != null) {
				holder.titleView.setText(sb);
			} else {
				holder.titleView.setText(spanned);
			}

			setFieldText(holder.yearView, "年份", movie.year, true);
			setFieldText(holder.directorView, movie.directorName, StringUtils.join(movie.directors), true);

			// For type 3 the stars view is hidden.
			if (movie.type != 3) {
				setFieldText(holder.starsView, movie.actorName, StringUtils.join(movie.actors), true);
			} else {
				holder.starsView.setVisibility(View.GONE);
			}

			holder.bigScoreView.setVisibility(View.VISIBLE);
			holder.smallScoreView.setVisibility(View.VISIBLE);
			// A negative score shows "--" and an empty small part. Otherwise Double.toString is
			// split at the point, so 8.5 shows "8." in the big view and "5" in the small one.
			if (movie.score < 0) {
				holder.bigScoreView.setText("--");
				holder.smallScoreView.setText("");
			} else {
				String score = Double.toString(movie.score);
				if (score != null && score.indexOf(".") != -1) {
					String[] scoreArray = score.split("\\.");
					holder.bigScoreView.setText(scoreArray[0] + ".");
					holder.smallScoreView.setText(scoreArray[1]);
				} else {
					holder.bigScoreView.setText(score);
				}
			}

			setFieldText(holder.categoryView, context.getString(R.string.video_category), StringUtils.join(movie.genres), false);
			getImageLoader().loadImage(movie.getPosterUrl(), holder.posterView);
			
			// The blue profile is checked before 1080P, and when neither matches the mark is
			// hidden.
			if (Movie.PROFILE_BLUE.equals(movie.bitrate)) {
				holder.featureMarkView.setImageResource(R.drawable.blue_light_corner_icon);
				holder.featureMarkView.setVisibility(View.VISIBLE);
			}else if (Movie.PROFILE_1080P.equals(movie.bitrate)) {
				holder.featureMarkView.setImageResource(R.drawable.icon_1080p);
				holder.featureMarkView.setVisibility(View.VISIBLE);
			} else {
				holder.featureMarkView.setVisibility(View.GONE);
			}
			
			// Checked after the bitrate marks, so a dts value of 1 replaces either icon and shows
			// the mark even when neither profile matched.
			if (movie.dts==1) {
				holder.featureMarkView.setImageResource(R.drawable.icon_dts);
				holder.featureMarkView.setVisibility(View.VISIBLE);
			}

		}
	}

	private String textOrUnknown(String value) {
		return (value == null || value.equals("")) ? context.getString(R.string.video_info_unknow) : value;
	}

	public void setSearchKey(String key) {
		logger.debug("set search key. key={}", key);
		this.searchKey = key;
	}

	/**
	 * Ignores a null list. Otherwise it replaces the contents in place and notifies the list so it
	 * redraws.
	 */
	public void setMovies(List<Movie> movies) {
		if (movies != null) {
			this.movies.clear();
			this.movies.addAll(movies);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return position < movies.size() ? movies.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The movie id is the row id; a position past the end falls back to the position itself.
		Movie movie = position < movies.size() ? movies.get(position) : null;
		return movie != null ? movie.id : position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up only for new rows; recycled rows get their holder back from
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_list_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.video_title_sr);
			holder.directorView = (TextView) convertView.findViewById(R.id.video_director_sr);
			holder.starsView = (TextView) convertView.findViewById(R.id.video_stars_sr);
			holder.bigScoreView = (TextView) convertView.findViewById(R.id.video_score_sr_big);
			holder.smallScoreView = (TextView) convertView.findViewById(R.id.video_score_sr_small);
			holder.categoryView = (TextView) convertView.findViewById(R.id.video_category_sr);
			holder.posterView = (ImageView) convertView.findViewById(R.id.video_poster_sr);
			holder.featureMarkView = (ImageView) convertView.findViewById(R.id.video_feature_mark);
			holder.yearView = (TextView) convertView.findViewById(R.id.video_year_sr);
			holder.dividerView = (ImageView) convertView.findViewById(R.id.search_tip_divider);
			convertView.setTag(holder);
		} else {
			Object tag = convertView.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			}
		}

		Movie movie = movies.get(position);
		bindMovie(holder, movie);
		// Only the last row shows its divider.
		if (position == getCount() - 1) {
			holder.dividerView.setVisibility(View.VISIBLE);
		} else {
			holder.dividerView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView directorView;
		TextView starsView;
		TextView bigScoreView;
		TextView smallScoreView;
		TextView yearView;
		TextView categoryView;
		ImageView posterView;
		ImageView featureMarkView;
		ImageView dividerView;
	}
}
