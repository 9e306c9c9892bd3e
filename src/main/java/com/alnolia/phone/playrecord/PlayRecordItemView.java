/*
 * A list row view that inflates the same play_record_list_item layout as the adapter's rows into
 * itself, uses the same selector background, and keeps its title and time text views.
 */
package com.alnolia.phone.playrecord;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.xunlei.kankan.vivo.R;

/**
 * 播放记录列表中的每个Item的View<br>
 */
public class PlayRecordItemView extends RelativeLayout {

    /* 播放记录的标题区域 */
    private TextView titleView;

    /* 播放记录的时间区域 */
    private TextView timeView;

    public PlayRecordItemView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * 初始化Layout的相关View
     */
    private void initLayout() {
        // Inflating with this as the root attaches the layout's views as children of this
        // RelativeLayout, so the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.play_record_list_item, this);

        titleView = (TextView)findViewById(R.id.title);

        timeView = (TextView)findViewById(R.id.time);
        setBackgroundResource(R.drawable.local_video_item_selector);
            
    }

    /**
     * 设置视频的名称<br>
     * 
     * 如果没有名称，则会将标题内容显示为空
     */
    private void setVideoTitle(PlayRecord record) {
        // The name is rendered as HTML; a null record or an empty name leaves the title blank.
        if (record != null && !TextUtils.isEmpty(record.name)) {
            titleView.setText(Html.fromHtml(record.name));
        } else {
            titleView.setText("");
        }
    }
}
