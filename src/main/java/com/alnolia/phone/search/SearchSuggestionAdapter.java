/*
 * Lists suggestion titles and colours the part of each title that matches the keyword given to
 * setKeyword. setSuggestions only swaps the list reference and does not call notifyDataSetChanged,
 * so the caller decides when the view redraws.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.data.Suggestion;
import com.alnolia.util.StringUtils;
import com.xunlei.kankan.vivo.R;

import java.util.List;
import java.util.Locale;

public class SearchSuggestionAdapter extends BaseAdapter {
	private Context context;
	private List<Suggestion> suggestions;

	private String keyword;

	public SearchSuggestionAdapter(Context context,
			List<Suggestion> suggestions) {
		this.suggestions = suggestions;
		this.context = context;
	}

	/**
	 * Uses the same matching as the result adapter but with the suggestion colour. Because keyword
	 * is lower-cased here, it must be set before any row with a non-empty title is drawn. A start
	 * of -1 means no match, and null is returned.
	 */
	private SpannableStringBuilder highlightMatch(String text, String key) {
		SpannableStringBuilder span = null;

		if (!StringUtils.isEmpty(text)) {
			int[] index = PinyinUtils.getMatchRange(
					text.toLowerCase(Locale.US), key.toLowerCase(Locale.US));
			int end = index[0] != -1 ? index[1] : -1;

			if (end != -1) {
				span = new SpannableStringBuilder(text);
				span.setSpan(new ForegroundColorSpan(context.getResources()
						.getColor(R.color.search_text_suggestion)), index[0],
						end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	public List<Suggestion> getSuggestions() {
		return suggestions;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setSuggestions(List<Suggestion> suggestions) {
		this.suggestions = suggestions;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return suggestions != null ? suggestions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return suggestions != null ? suggestions.get(position) : position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are reused without a holder, so the three child views are looked up again on every
		// call.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			convertView = inflater.inflate(R.layout.search_tip_item, null);

		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.tv_search_tips);
		ImageView iconView = (ImageView) convertView
				.findViewById(R.id.iv_search_tips);
		ImageView dividerView = (ImageView) convertView
				.findViewById(R.id.search_tip_divider);

		SpannableStringBuilder sb = highlightMatch(
				suggestions.get(position).title, keyword);
		textView.setText(sb == null ? suggestions.get(position).title : sb);
		// The icon is hidden on every suggestion row, and only the last row shows its divider.
		iconView.setVisibility(View.GONE);
		if (position == getCount() - 1) {
			dividerView.setVisibility(View.VISIBLE);
		} else {
			dividerView.setVisibility(View.GONE);
		}

		return convertView;
	}
}
