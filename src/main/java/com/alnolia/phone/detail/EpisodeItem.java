/*
 * A row widget that inflates its own layout into itself and forwards text, tag, click,
 * clickability, text color and background calls to its inner button, so callers can treat the
 * whole item as that button. The two image marks beside the button are shown or removed on their
 * own, each by a boolean setter.
 */
package com.alnolia.phone.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xunlei.kankan.vivo.R;

public class EpisodeItem extends RelativeLayout {
	
	private ImageView playMark;
	private Button button;
	private ImageView downloadMark;
	
	public EpisodeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews(){
		// Passing attachToRoot as true adds the inflated children directly to this layout, which
		// is why the findViewById calls below can find them and must run after this line.
		LayoutInflater.from(getContext()).inflate(R.layout.episode_item, this, true);
		playMark = (ImageView) findViewById(R.id.play_mark);
		button = (Button) findViewById(R.id.button);
		downloadMark = (ImageView) findViewById(R.id.download_mark);
	}
	
	public void setBtnTextSize(int unit, float size){
		button.setTextSize(unit, size);
	}

	/**
	 * Tags are stored on the button rather than on this layout. The click listener is also set on
	 * the button, so the view handed to onClick returns the same tag set here.
	 */
	public Object getTag() {
		return button.getTag();
	}

	public Object getTag(int key) {
		return button.getTag(key);
	}
	
	public float getTextSize(){
		return button.getTextSize() ;
	}
	
	/**
	 * Only the button's background changes, not this layout's. The padding is read before and
	 * reapplied after because a new background drawable can replace the padding the button had.
	 */
	public void setBackgroundResource(int resid) {
        int paddingBottom = button.getPaddingBottom();
        int paddingTop = button.getPaddingTop();
        int paddingRight = button.getPaddingRight();
        int paddingLeft = button.getPaddingLeft();
        button.setBackgroundResource(resid);
        button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
	
	public void setBtnEnable(boolean enable){
		// Only clickability changes, so the button keeps its enabled look.
		button.setClickable(enable);
	}
	
	public void setBtnTextColor(int color){
		button.setTextColor(color);
	}
	
	public void setDownloadMarkVisible(boolean visible){
		// GONE rather than INVISIBLE, so a hidden mark frees its space in the row.
		downloadMark.setVisibility(visible ? VISIBLE : GONE);
	}
	
	public void setOnClickListener(OnClickListener l) {
		button.setOnClickListener(l);
	}

	public void setPlayMarkVisible(boolean visible){
		playMark.setVisibility(visible ? VISIBLE : GONE);
	}
	
	public void setTag(int key, Object tag) {
		button.setTag(key,tag);
	}

	public void setTag(Object tag) {
		button.setTag(tag);
	}

	public void setText(CharSequence text) {
		button.setText(text);
	}

	public void setTextGravity(int gravity) {
		button.setGravity(gravity);
	}
	
	
}
