/*
 * Feeds a list of Channel objects to a list view, one ChannelRowView per channel. The row count,
 * the page type and the more-button callback are stored here and pushed into each row view on
 * every getView call, so a change shows on the next redraw. The image loader inherited from
 * ImageLoadingAdapter is handed to bindChannel to fetch the posters.
 */
package com.alnolia.phone.recommend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.log.Logger;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.adapter.ImageLoadingAdapter;
import com.alnolia.phone.data.Channel;
import com.xunlei.kankan.vivo.R;

import java.util.List;

/**
 * 影片频道列表适配器
 */
public class ChannelAdapter extends ImageLoadingAdapter {
	private static final Logger logger = Logger
			.getLogger(ChannelAdapter.class);
	private Context context;
	private List<Channel> channels;
	private int rows = 2;
	private String page = "";
	private MenuCallbacks moreClickListener;

	public ChannelAdapter(Context c, MenuCallbacks moreListener) {
		context = c;
		this.moreClickListener = moreListener;
	}

	public Channel getChannel(int position) {
		// Returns null while no list has been set.
		return channels == null ? null : channels.get(position);
	}

	/**
     * 设置页面类型 详情页 调用需要加入的路径.
     */
    public void setPage(String page) {

        this.page = page;
    }
    /**
     * 加载数据.
     */
	public void setChannels(List<Channel> channels) {
		this.channels = channels;
	}

	/**
	 * 影片行数
	 * @param rows 行数.
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return (channels != null && channels.size() > 0) ? channels.size()
				: 0;
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChannelRowView channelView;

		if (convertView == null) {
			channelView = new ChannelRowView(context);
			// The listener is set only when a new view is created; a recycled view keeps the one
			// it was given.
			channelView.setOnMoreClickListener(moreClickListener);
		} else {
			channelView = (ChannelRowView) convertView;
		}
		channelView.setRows(rows);
		channelView.setPage(page);
		channelView.setImageHolderResId(R.drawable.common_movie_place_holder);
		Channel channel = getChannel(position);
		// A channel without a movies array is not bound, so a recycled view keeps its earlier
		// content.
		if (channel != null && channel.movies != null) {
			channelView.bindChannel(channel, imageLoader, false);
		}
		return channelView;
	}
}
