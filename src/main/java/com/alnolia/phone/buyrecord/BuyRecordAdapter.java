/*
 * Renders purchased movies as list rows. Each row shows the title and a validity line chosen from
 * the movie's validTime, expiresTime and saleTime against the current time in epoch seconds. The
 * fragment passes a list to the constructor and later swaps its contents through replaceMovies,
 * which changes that same list in place and notifies the view. getView recycles row views through
 * a tagged holder and calls bindMovie. bindMovie builds the validity text and passes formatted
 * strings through highlightMatches, so numbers or a date are drawn in the search-key color.
 */
package com.alnolia.phone.buyrecord;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyRecordAdapter extends BaseAdapter {
    
    private static final Logger logger = Logger.getLogger(BuyRecordAdapter.class);

    /**
     * Caches the two TextViews of one row so recycled rows skip findViewById; it is stored as the
     * row view's tag.
     */
    class BuyRecordViewHolder {
        TextView titleView;
        TextView validityView;
    }

    private List<Movie> movies;
    private Context context;
    private LayoutInflater inflater;

    public BuyRecordAdapter(Context context, List<Movie> movies) {
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and replaceMovies never see null. A
        // non-null list is kept by reference, so replaceMovies also changes the caller's list.
        this.movies = (movies != null) ? movies : new ArrayList<Movie>();
        this.context = context;
    }
    
    /**
     * Colors every non-overlapping match of the regex with its own span. For example, pattern \d+
     * on a text holding a day count and an hour count colors both numbers; text with no match
     * comes back unstyled.
     */
    private SpannableStringBuilder highlightMatches(String string, String pattern) {
        SpannableStringBuilder ss = new SpannableStringBuilder(string);
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(string);
        while (m.find()) {
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_key_color)), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
    
    private void bindMovie(BuyRecordViewHolder holder, Movie movie) {
        if (movie != null) {
            holder.titleView.setText(movie.title);

            CharSequence validityText = null;
            // A validTime of zero or less means unlimited time; the branches below compare epoch
            // seconds.
            if (movie.validTime > 0) {
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                if (movie.expiresTime < 0) {
                    // 尚木发售
                    validityText = context.getString(R.string.out_of_sale);
                } else if (movie.expiresTime > 0) { // 已经支付过了
                    int leftTime = movie.expiresTime - currentTime;
                    if (leftTime < 0) {
                        // 已过期
                        validityText = context.getString(R.string.outdate);
                    } else {
                        // 强制进一小时，目的是为了凑整。
                        leftTime += 3600;
                        // Rounds the remaining seconds up to whole hours. 1 s becomes
                        // (3601-1)/3600 = 1 hour, exactly 7200 s gives 2, and 90000 s gives 25
                        // hours, shown as 1 day and 1 hour. A leftTime of exactly 0 shows 0 days 0
                        // hours rather than the expired text.
                        int leftHours = (leftTime - 1) / 3600;
                        int leftDays = leftHours / 24;
                        leftHours = leftHours % 24;

                        String formatString = context.getString(R.string.left_validity);
                        String content = String.format(formatString, leftDays, leftHours);

                        validityText = highlightMatches(content, "\\d+");
                    }
                } else { // 尚未支付
                    if (movie.saleTime - currentTime > 0) { // 尚未开放支付
                        String formatString = context.getString(R.string.pay_tips);
                        String content = String.format(formatString, DeviceUtils.formatDate(movie.saleTime));

                        // Colors only text shaped like dddd-dd-dd, so it depends on formatDate
                        // producing that shape.
                        validityText = highlightMatches(content, "\\d{4}-\\d{2}-\\d{2}");
                        
                    } else { // 已经开放支付了
                        String formatString = context.getString(R.string.validity);
                        // Whole days of the validity period, truncated: 259200 s gives 3 and
                        // 100000 s gives 1.
                        String content = String.format(formatString, movie.validTime / 86400);

                        validityText = highlightMatches(content, "\\d+");

                    }
                }

            } else { // 不限时
                validityText = context.getString(R.string.time_not_limited);
            }
            holder.validityView.setText(validityText);
        }
    }

    /**
     * A null argument leaves the list untouched, while an empty list clears it.
     */
    public void replaceMovies(List<Movie> newMovies) {
        if (newMovies != null) {
            movies.clear();
            movies.addAll(newMovies);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing; negative positions are not
        // checked.
        return position < movies.size() ? movies.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Movie movie = (position < movies.size()) ? movies.get(position) : null;
        // Falls back to the position as the id when there is no movie at that position or the
        // stored entry is null.
        return (movie != null) ? movie.id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BuyRecordViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            // Inflated with a null root, so layout_ attributes on the item layout's root element
            // are not applied.
            view = inflater.inflate(R.layout.buy_record_list_item, null);

            holder = new BuyRecordViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.tv_movie_title);
            holder.validityView = (TextView) view.findViewById(R.id.tv_movie_validity);
            view.setTag(holder);
        } else {
            Object tag = view.getTag();
            if (tag != null && (tag instanceof BuyRecordViewHolder)) {
                holder = (BuyRecordViewHolder) tag;
            }
        }
        // Unlike getItem, this indexes the list directly, so the position must be below getCount.
        bindMovie(holder, movies.get(position));
        return view;
    }
}
