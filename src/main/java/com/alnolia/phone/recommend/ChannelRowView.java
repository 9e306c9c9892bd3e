/*
 * Shows one channel as a title, a more button and a table of movie poster cells that is columns
 * wide. bindChannel reuses the existing TableRows and cells where it can and adds new ones only
 * when the table is too small. It hides spare cells and rows, so a recycled view can be bound
 * again with fewer movies. Callers set page, rows and the placeholder before bindChannel, because
 * it reads them; ChannelAdapter does this on each getView. Tapping a cell's cover opens the detail
 * screen, or a tip dialog for paid movies on devices without NEON support.
 */
package com.alnolia.phone.recommend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.data.Channel;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

/**
 * 显示电影列表的一个单元。
 * 
 */
public class ChannelRowView extends LinearLayout {

    /**
     * The logger of this class.
     */
    private static final Logger logger = Logger.getLogger(ChannelRowView.class);
    /**
     * 影片列数
     */
    private int columns = 3;
    /**
     * Callback for the more button; when it is null the click does nothing.
     */
    private MenuCallbacks moreClickListener;

    /**
     * 影片行数
     */
    private int rows = 2;

    /**
     * Drawable shown in each poster until its image loads; it is also given to the image loader as
     * its placeholder.
     */
    private int placeholderResId;

    /**
     * Only the value "detail_page" changes behaviour: it hides the more button and keeps the rows
     * set from outside instead of deriving them.
     */
    private String page = "";

    /**
     * @param context context.
     */
    public ChannelRowView(Context context) {
        super(context);
        initViews();
    }

    /**
     * dialog.
     */
    private AlertDialog tipDialog;
    /**
     * Holds one TableRow per movie row; rows and cells are added on demand and kept across binds.
     */
    private TableLayout movieTable;

    /**
     * 本view.
     */
    private View rootView;

    /**
     * title.
     */
    private TextView titleView;

    /**
     * 更多按钮.
     */
    private ImageView moreButton;

    /**
     * 初始化视图.
     */
    private void initViews() {
        // With this view as root the layout is attached to this LinearLayout, so the returned view
        // is this view itself.
        rootView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.home_video_gridview,
                this);
        titleView = (TextView)rootView.findViewById(R.id.home_video_gridview_tv_title);
        moreButton = (ImageView)rootView.findViewById(R.id.home_video_gridview_more);
        movieTable = (TableLayout)rootView.findViewById(R.id.home_video_gridview_table);
    }

    private void showUnsupportedDialog() {
        // The dialog is built once and reused; its title and message are set again on every show.
        if (tipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            tipDialog = builder.create();
        }
        tipDialog.setTitle(R.string.tip);

        tipDialog.setMessage(getResources().getString(R.string.tips_unsurport_for_pay));
        tipDialog.show();
    }

    /**
     * 绑定影片频道数据
     * 
     * @param channel 影片频道数据
     * @param imageLoader 图片缓存加载类
     */
    public void bindChannel(final Channel channel, ImageLoader imageLoader, boolean showBlue) {
        final Movie[] movies = channel.movies;
        int movieIndex = 0;

        // On the detail page the more button is hidden, its listener is left as it was, and rows
        // stays as setRows left it.
        if ("detail_page".equals(page)) {

            moreButton.setVisibility(View.INVISIBLE);
        }
        else {
            // Rows needed for all movies, rounded up: 7 movies in 3 columns gives ceil(7/3) = 3
            // rows, the last holding one movie, and 0 movies gives 0 rows. This replaces any value
            // from setRows.
            rows = (int)Math.ceil((double)movies.length / (double)columns);
            // A channel without a type has nothing to open, so the more button is hidden.
            if (TextUtils.isEmpty(channel.type)) {
                moreButton.setVisibility(View.INVISIBLE);
            }
            else {
                moreButton.setVisibility(View.VISIBLE);
            }

            // The listener is set again on every bind, so a click opens the channel bound now and
            // not one captured by an earlier bind.
            moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (moreClickListener != null) {
                        moreClickListener.openChannel(channel.type, channel.title);
                    }
                }
            });
        }
        for (int i = 0; i < rows; i++) {
            TableRow row = null;
            // A table row is created only when the table has fewer rows than needed; otherwise the
            // existing one is reused.
            if (movieTable.getChildCount() <= i) {
                row = new TableRow(getContext());
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        android.widget.TableLayout.LayoutParams.FILL_PARENT,
                        android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
                // 14 dp of top padding, converted to pixels for the screen density.
                row.setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f,
                        getResources().getDisplayMetrics()), 0, 0);
                movieTable.addView(row, params);
            }
            else {
                row = (TableRow)movieTable.getChildAt(i);
            }

            for (int j = 0; j < columns; j++) {
                // movieIndex keeps counting across rows, so row i, column j shows movies[i *
                // columns + j]; with 3 columns, row 1 column 0 shows movies[3].
                if (movieIndex < movies.length) {
                    final Movie movie = movies[movieIndex++];
                    View itemView = null;
                    // A cell is created only when it is missing; a reused cell is made visible
                    // again because an earlier bind may have hidden it.
                    if (row.getChildCount() <= j) {
                        itemView = LayoutInflater.from(getContext()).inflate(
                                R.layout.video_image_item, null);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lp.weight = 1f;
                        row.addView(itemView, lp);
                    }
                    else {
                        itemView = row.getChildAt(j);
                        itemView.setVisibility(View.VISIBLE);
                    }
                    TextView title = (TextView)itemView.findViewById(R.id.video_item_tv_title);
                    TextView score = (TextView)itemView.findViewById(R.id.video_item_tv_score);
                    ImageView image = (ImageView)itemView.findViewById(R.id.video_item_iv_image);
                    ImageView cornerView = (ImageView)itemView
                            .findViewById(R.id.video_item_conrner_icon_iv);
                    ImageButton cover = (ImageButton)itemView.findViewById(R.id.cover);
                    // The placeholder is set on the shared loader before each request and shown at
                    // once, so a recycled cell never shows an old poster while the new one loads.
                    imageLoader.setPlaceholder(placeholderResId);
                    image.setImageResource(placeholderResId);
                    // movie is a fresh final per cell, so each listener opens its own movie.
                    cover.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openMovie(movie);
                        }
                    });
                    imageLoader.displayImage(movie.getPosterUrl(), image);

                    title.setText(movie.title);
                    // A score whose text is "0.0" counts as no score and the field is cleared.
                    String scoreStr = String.valueOf(movie.score);
                    if (!TextUtils.isEmpty(scoreStr)) {
                        if (!scoreStr.equals("0.0")) {

                            // The text is split at the decimal point: for "8.5" the "8" is drawn
                            // at 11 dip and ".5" at 9 dip.
                            SpannableString spanStr = new SpannableString(scoreStr);
                            spanStr.setSpan(new AbsoluteSizeSpan(11, true), 0,
                                    scoreStr.indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanStr.setSpan(new AbsoluteSizeSpan(9, true), scoreStr.indexOf("."),
                                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            score.setText(spanStr);
                        }
                        else {
                            score.setText("");
                        }
                    }

                    // The corner badge follows the bitrate: the blue profile, 1080p, or none.
                    // Clearing the background stops a reused cell from keeping an old badge.
                    if (Movie.PROFILE_BLUE.equals(movie.bitrate)) {
                        cornerView.setBackgroundResource(R.drawable.blue_light_corner_icon);
                    }
                    else if (Movie.PROFILE_1080P.equals(movie.bitrate)) {
                        cornerView.setBackgroundResource(R.drawable.icon_1080p);
                    }
                    else {
                        cornerView.setBackgroundDrawable(null);
                    }
                }
                else {
                    // Cells past the last movie are made INVISIBLE rather than removed, so their
                    // weighted space is kept and the cells of a short last row line up with the
                    // rows above.
                    if (row.getChildCount() > j) {
                        row.getChildAt(j).setVisibility(View.INVISIBLE);
                    }
                    else {
                        // A missing cell is still added, but invisible, so every row shown holds
                        // columns cells of equal weight.
                        View itemView = LayoutInflater.from(getContext()).inflate(
                                R.layout.video_image_item, null);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lp.weight = 1f;
                        itemView.setVisibility(View.INVISIBLE);
                        row.addView(itemView, lp);
                    }
                }
            }

        }

        // Rows beyond the needed count, left over from an earlier bind with more movies, are
        // collapsed with GONE; the needed ones are shown again.
        for (int i = 0; i < movieTable.getChildCount(); ++i) {
            TableRow row = (TableRow)movieTable.getChildAt(i);
            if (row != null) {
                if (i >= rows) {
                    row.setVisibility(View.GONE);
                }
                else {
                    row.setVisibility(View.VISIBLE);
                }
            }
        }

        titleView.setText(channel.title);
    }

    protected void openMovie(Movie movie) {
        // A movie with a price above zero gets the tip dialog instead when
        // DeviceUtils.supportsNeon() is false; free movies always open.
        if (movie.price > 0d && !DeviceUtils.supportsNeon()) {
            showUnsupportedDialog();
            return;
        }
        Intent intent = new Intent(getContext(), DetailActivity.class);
        intent.putExtra("id", movie.id);
        intent.putExtra("type", movie.type);
        intent.putExtra("title", movie.title);
        intent.putExtra("productId", movie.productId);
        intent.putExtra("isVip", movie.is_vip);
        // The referer extra is the fixed value "100" for every launch from this view.
        intent.putExtra("referer", "100");
        getContext().startActivity(intent);
    }

    /**
     * @return 注册接口.
     */
    public MenuCallbacks getOnMoreClickListener() {
        return moreClickListener;
    }

    /**
     * Returning true claims every touch event that no child has consumed, so such events do not
     * reach the parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * 影片列数
     * 
     * @param columns 列.
     */
    public void setColumns(int columns) {
        // Takes effect on the next bindChannel, which also uses it to derive rows.
        this.columns = columns;
    }

    /**
     * 设置封面图片占位资源id.
     */
    public void setImageHolderResId(int drawableResId) {
        placeholderResId = drawableResId;
    }

    /**
     * 注册回调.
     * 
     * @param l 回调.
     */
    public void setOnMoreClickListener(MenuCallbacks l) {
        this.moreClickListener = l;
    }

    /**
     * 设置页面类型 详情页 调用需要加入的路径.
     */
    public void setPage(String page) {
        this.page = page;
    }

    /**
     * 影片行数
     * 
     * @param rows 行数.
     */
    public void setRows(int rows) {
        // bindChannel uses this value only on the detail page; on any other page it replaces it.
        this.rows = rows;
    }

}
