/*
 * Supplies the rows of the play-record list. On construction and on each reload it reads all
 * records from the DAO, ordered by update time, and keeps only those with a non-empty URL. Each
 * row shows the title, a pay icon for records with a positive product id, a progress line, and a
 * check box that is visible only in selection mode. The owning fragment sets the selection mode
 * and the checked positions, and it receives every check-box change through setItemChecked, so the
 * list's check state and the boxes stay in step.
 */
package com.alnolia.phone.playrecord;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放记录列表的Adapter
 * 
 */
public class PlayRecordAdapter extends BaseAdapter {

    private static final Logger logger = Logger.getLogger(PlayRecordAdapter.class);

    /* 从XML文件解析Layout的工具 */
    private LayoutInflater inflater;

    private final Context context;

    /* 播放记录的数据访问类 */
    private final PlayRecordDao dao;

    /* 展示的播放记录列表 */
    private List<PlayRecord> records;

    /**
     * Receives check-box changes. It must be set before any row's box changes, because bindView's
     * listener calls it directly.
     */
    private PlayRecordFragment selectionListener;

    /**
     * Positions that the fragment's ListView reports as checked. While this is null, getView
     * leaves each box's checked state as it is.
     */
    private SparseBooleanArray checkedPositions;

    private boolean selectionMode;

    public PlayRecordAdapter(Context context) {
        this.context = context;
        this.dao = new PlayRecordDao(context);

        loadRecords();
        this.inflater = LayoutInflater.from(context);
    }

    class RecordViewHolder {TextView titleView;
        TextView timeView;
        CheckBox checkBox;
        ImageView payIcon;
    }

    /**
     * Builds the progress line. A finished record gives "播放完成". Otherwise it gives "播放至" plus the
     * formatted position and the percent of duration in brackets, or "未播放" when the formatted
     * position is null or empty.
     */
    private String getProgressText(PlayRecord record) {
        String progressText = "";

        if (record.isFinished()) {
            progressText += "播放完成";
        } else {
            String posText = DeviceUtils.formatDurationText(record.position);
            if (posText != null && !posText.equals("")) {
                progressText += "播放至"
                        + posText
                        + "("
                        + DeviceUtils.formatPercent(record.position, record.duration)
                        + ")";
            } else {
                progressText = "未播放";
            }
        }

        return progressText;
    }

    /**
     * If the DAO throws, the error is logged and records keeps whatever list it held before.
     */
    private void loadRecords() {
        try {
        	// 过滤掉没有URL的播放记录
            List<PlayRecord> allRecords = dao.findAllOrderByUpdatedAt();
            records = new ArrayList<PlayRecord>();
            for (PlayRecord record : allRecords) {
            	if(null!=record.url && !"".equals(record.url)) {
            		records.add(record);
            	}
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * 获取指定位置的播放记录
     */
    public PlayRecord getRecord(int position) {
        return records.get(position);
    }

    /**
     * Re-reads the records and redraws, so records changed elsewhere show up on return to the
     * page; the checked positions are not touched here.
     */
    public void reload() {
        loadRecords();
        notifyDataSetChanged();
    }

    public void setCheckedPositions(SparseBooleanArray checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    public void bindView(RecordViewHolder holder, PlayRecord record, final int position) {
        if (record != null && !TextUtils.isEmpty(record.name)) {
            holder.titleView.setText(Html.fromHtml(record.name));
        } else {
            holder.titleView.setText("");
        }

        // A product id of zero or less marks a free record, so the pay icon is shown only for
        // positive ids.
        if (record.productId <= 0) {
            holder.titleView.setCompoundDrawables(null, null, null, null);
            holder.payIcon.setVisibility(View.GONE);
        } else {
            final Drawable payLabel = context.getResources().getDrawable(R.drawable.sliding_menu_pay_label);
            holder.payIcon.setImageDrawable(payLabel);
            holder.payIcon.setVisibility(View.VISIBLE);
        }

        holder.timeView.setText(getProgressText(record));

        // A fresh listener is set on every bind because recycled rows change position; the final
        // position captured here is the one reported to the fragment.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectionListener.setItemChecked(position, isChecked);
            }
        });

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * 设置选择 Listener
     */
    public void setSelectionListener(PlayRecordFragment fragment) {
        this.selectionListener = fragment;
    }

    /**
     * 删除选择的记录
     */
    public void removeRecords(List<PlayRecord> deletionRecords) {
        // Removes each list element equal to one in deletionRecords, and the positions after the
        // removed ones shift down.
        records.removeAll(deletionRecords);
        this.notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
    }

    /**
     * ListAdapter Begin
     */

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, which is why getView can look up the checked state with
        // getItemId(position).
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        RecordViewHolder holder = null;

        // A new row is inflated and gets a holder stored as its tag; recycled rows reuse the tag
        // set here.
        if (convertView == null) {
            PlayRecordItemView itemView = new PlayRecordItemView(context);
            view = inflater.inflate(R.layout.play_record_list_item, parent, false);
            holder = new RecordViewHolder();

            holder.titleView = (TextView)view.findViewById(R.id.title);
            holder.payIcon = (ImageView)view.findViewById(R.id.image_pay);
            holder.timeView = (TextView)view.findViewById(R.id.time);
            holder.checkBox = (CheckBox)view.findViewById(R.id.record_check_select);
            view.setBackgroundResource(R.drawable.local_video_item_selector);
            view.setTag(holder);
        } else {
            Object tag = convertView.getTag();
            if (tag != null && tag instanceof RecordViewHolder) {
                holder = (RecordViewHolder)tag;
            }
            view = convertView;
        }

        // The holder is read from the tag in both branches, so a row always binds through the
        // holder set when it was inflated.
        holder = (RecordViewHolder)view.getTag();
        PlayRecord record = records.get(position);

        bindView(holder, record, position);

        // Checked state is applied once the positions are known, so an emptied array unchecks
        // recycled rows too.
        if (checkedPositions != null) {
            boolean checked = checkedPositions.get((int)getItemId(position));
            holder.checkBox.setChecked(checked);
        }

        return view;
    }

}
