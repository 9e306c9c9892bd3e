/*
 * Binds a radar point's videos to list rows in which an info area and a control panel with play,
 * download and report buttons slide past each other. Tapping a row's arrow expands that row and
 * collapses any other, so at most one row is expanded at a time. expandedPosition, expandedFlags
 * and holders record that row for view types, rebinding and animation. Play and download taps go
 * back to the fragment. Before Honeycomb the adapter also paints the checked background from the
 * positions the fragment hands it.
 */
package com.alnolia.phone.radar;

import android.content.Context;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.alnolia.util.ScreenUtils;
import com.alnolia.log.Logger;
import com.alnolia.phone.data.RadarPoints;
import com.xunlei.kankan.vivo.R;

import java.util.Vector;

public class RadarVideoAdapter extends BaseAdapter {

	private static final Logger LOG = Logger.getLogger(RadarVideoAdapter.class);
	private final Context context;
	private final RadarPointDetailFragment fragment;
    /**
     * -1 when no row is expanded. getItemViewType gives the expanded row its own view type, so its
     * view is recycled apart from normal rows.
     */
    private int expandedPosition = -1;
    private static final int TYPE_EXPANDED = 0;
    private static final int TYPE_NORMAL = 1;
	private RadarPoints.RadarVideo[] videos;
	private SparseBooleanArray checkedPositions;
	/**
	 * Both vectors are indexed by position and sized to videos.length here. holders keeps only the
	 * expanded row's holder while a view shows it, so that row can be collapsed when another
	 * opens; other slots are null.
	 */
	private Vector<Boolean> expandedFlags;
	private Vector<ViewHolder> holders;

	public RadarVideoAdapter(RadarPointDetailFragment fragment, RadarPoints.RadarVideo[] videos) {
		this.fragment = fragment;
		// The fragment must already be attached, as it is when this adapter is built in the
		// fragment's onCreate.
		context = fragment.getActivity();
		this.videos = videos;
		expandedFlags = new Vector<Boolean>();
		holders = new Vector<ViewHolder>();
		for (int i = 0; i < this.videos.length; i++) {
			expandedFlags.add(i, false);
			holders.add(null);
		}
	}

    /**
     * Each slide runs for 500 ms across a full screen width. hideInfo and slideOutPanel disable
     * the arrow, and the ends of slideInInfo and showPanel enable it again, so a row cannot be
     * toggled mid-slide.
     */
    private void slideInInfo(final ViewHolder holder) {
		final ObjectAnimator animator = ObjectAnimator
				.ofFloat(holder.infosView, "translationX", new float[]{-ScreenUtils.getScreenWidth(), 0});
		animator.setDuration(500L);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				holder.arrowView.setEnabled(true);
			}
		});
	}

	/**
	 * Once the panel is off the right edge, it and its three buttons are set GONE so they no
	 * longer take taps.
	 */
	private void slideOutPanel(final ViewHolder holder) {
		holder.arrowView.setEnabled(false);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(
				holder.panelView, "translationX", new float[]{0, ScreenUtils.getScreenWidth()});
		animator.setDuration(500L);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				holder.panelView.setVisibility(View.GONE);
				holder.playView.setVisibility(View.GONE);
				holder.downloadView.setVisibility(View.GONE);
				holder.reportView.setVisibility(View.GONE);
			}
		});
	}

    /**
     * The panel and its buttons are made visible first so they can slide in from the right edge to
     * 0.
     */
    private void showPanel(final ViewHolder holder) {
        holder.panelView.setVisibility(View.VISIBLE);
        holder.playView.setVisibility(View.VISIBLE);
        holder.downloadView.setVisibility(View.VISIBLE);
        holder.reportView.setVisibility(View.VISIBLE);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(
				holder.panelView, "translationX", new float[]{ScreenUtils.getScreenWidth(), 0});
		animator.setDuration(500L);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				holder.arrowView.setEnabled(true);
			}
		});
    }

	/**
	 * Has no end listener; showPanel, started alongside it, enables the arrow again.
	 */
	private void hideInfo(final ViewHolder holder) {
		holder.arrowView.setEnabled(false);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(holder.infosView,
				"translationX", new float[]{0, -ScreenUtils.getScreenWidth()});
		animator.setDuration(500L);
		animator.start();
	}

    public RadarPoints.RadarVideo getVideo(int position) {
		return videos[position];
	}

    public void refresh() {
        fragment.refreshCount();
	}

	public void setCheckedPositions(SparseBooleanArray checkedPositions) {
		this.checkedPositions = checkedPositions;
	}

	@Override
	public int getCount() {
		return videos.length;
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which getView uses to index the checked array.
		return position;
	}

    @Override
    public int getItemViewType(int position) {
        return position == expandedPosition ? TYPE_EXPANDED : TYPE_NORMAL;
    }

	@Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.radar_point_detail_list_item, null);

			holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.title);
			holder.sizeView = (TextView) view.findViewById(R.id.size);
            holder.infosView = view.findViewById(R.id.infos);
            holder.arrowView = (ImageView) view.findViewById(R.id.arrow_menu);
            holder.panelView = view.findViewById(R.id.ctl_pannel);
            holder.playView = view.findViewById(R.id.play);
            holder.downloadView = view.findViewById(R.id.download);
            holder.reportView = view.findViewById(R.id.report);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.titleView.setText(videos[position].title);
		holder.sizeView.setText(videos[position].size);
		// A recycled view may have shown the expanded row, so it takes this row's own state, and
		// the stored holder follows the view that shows the expanded row.
		boolean expanded = expandedFlags.get(position);
		int panel = expanded ? View.VISIBLE : View.GONE;
		holder.panelView.setVisibility(panel);
		holder.playView.setVisibility(panel);
		holder.downloadView.setVisibility(panel);
		holder.reportView.setVisibility(panel);
		// Clears translation left on a recycled view by an earlier slide. The panel returns to 0,
		// and the info area goes off screen when the row is expanded.
		ViewHelper.setTranslationX(holder.panelView, 0);
		ViewHelper.setTranslationX(holder.infosView, expanded ? -ScreenUtils.getScreenWidth() : 0);
		holder.arrowView.setImageResource(expanded ? R.drawable.result_list_arrow_out : R.drawable.result_list_arrow_in);
		// A recycled holder may still sit in another row's slot. Clearing it first keeps each
		// holder in at most one slot, so the collapse loop never animates a view that now shows a
		// different row.
		if (holders.indexOf(holder) >= 0) {
			holders.setElementAt(null, holders.indexOf(holder));
		}
		if (expanded) {
			holders.setElementAt(holder, position);
		}

        // Listeners keep this call's position and holder; the next bind replaces them.
        // Toggle this row's control panel; only one row stays expanded at a time
        holder.arrowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Collapse path: the panel slides out, the info area slides back, and all three
				// records of the expanded row are cleared.
				if (expandedFlags.get(position)) {
					slideOutPanel(holder);
					slideInInfo(holder);
					holder.arrowView
							.setImageResource(R.drawable.result_list_arrow_in);
					expandedPosition = -1;
					expandedFlags.setElementAt(false, position);
					holders.setElementAt(null, position);
				} else {
					// Expand path: with row 3 expanded, a tap on row 5 first collapses row 3,
					// animating it only if its view is on screen. Then row 5's info slides out,
					// its panel slides in, and 5 is recorded as expanded.
					for (int i = 0; i < videos.length; i++) {
						if (expandedFlags.get(i)) {
							// An expanded row off the screen has no view to animate.
							if (holders.get(i) != null) {
								slideOutPanel(holders.get(i));
								slideInInfo(holders.get(i));
								holders.get(i).arrowView
										.setImageResource(R.drawable.result_list_arrow_in);
							}
							expandedFlags.setElementAt(false, i);
							holders.setElementAt(null, i);
						}
					}
					hideInfo(holder);
					showPanel(holder);
                    holder.arrowView.setImageResource(R.drawable.result_list_arrow_out);
                    expandedPosition = position;
					expandedFlags.setElementAt(true, position);
					holders.setElementAt(holder, position);
				}
			}
		});

        holder.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same path as a row tap, so during an action mode it updates the
                // selection count instead of playing.
                fragment.onVideoClick(position);
            }
        });

        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.downloadVideo(position);
            }
        });

        holder.reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.radar_video_reported, Toast.LENGTH_LONG).show();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The checked background is used only when the fragment passed a non-empty array and
            // this position is checked in it; otherwise the normal selector is used.
            final int idx = checkedPositions != null && checkedPositions.size() > 0
                    ? (int) getItemId(position) : -1;
            int resId = idx >= 0 && checkedPositions.get(idx) ? R.drawable.local_item_actived
                    : R.drawable.local_video_item_selector;
            view.setBackgroundResource(resId);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two types returned by getItemViewType.
        return 2;
    }

    private static class ViewHolder {
        public TextView titleView;
        public TextView sizeView;
        public View infosView;
        public ImageView arrowView;
        public View panelView;
        public View playView;
        public View downloadView;
        public View reportView;
    }
}
