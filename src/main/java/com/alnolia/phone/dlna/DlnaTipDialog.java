/*
 * Shows the no-device prompt with a close button and a refresh button. Refresh dismisses the
 * dialog and then runs the retry action handed in by the caller, while close and the back key only
 * dismiss. By default every dismiss reports null to the selection listener, unless a caller sets
 * another dismiss listener, since a Dialog keeps only one.
 */
package com.alnolia.phone.dlna;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.xunlei.kankan.vivo.R;

/**
 * 未搜索到设备时的提示框，用户点击“刷新”后执行重试操作
 *
 */
public class DlnaTipDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener{
	/**
	 * dialog容器上下文
	 */
	private Context context;
	
	private ImageView closeButton;
	private Button refreshButton;
	DeviceSelector.DeviceSelectedListener listener;
	Handler handler;
	
	Runnable retryAction;
	
	public DlnaTipDialog(Context context,int themeResId, Runnable retryAction) {
		super(context, themeResId);
		handler = new Handler();
		this.context = context;
		this.retryAction = retryAction;
		// Back does not cancel on its own; onKey dismisses on it instead, and a touch outside
		// still cancels.
		setCancelable(false);
		setCanceledOnTouchOutside(true);
		setOnDismissListener(this);
		setOnKeyListener(this);
	}

	
	/**
	 * Runs after setContentView in onCreate, because the views are looked up in the inflated
	 * layout.
	 */
	private void bindViews(){
		closeButton = (ImageView)findViewById(R.id.dialog_close_btn);
		closeButton.setOnClickListener(closeClick);
		refreshButton = (Button)findViewById(R.id.dialog_button_refresh);
		refreshButton.setOnClickListener(refreshClick);
	}
	
	
	public void setListener(DeviceSelector.DeviceSelectedListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_dlna_tip);
		bindViews();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		listener.onDeviceSelected(null);
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			return true;
		}
		return false;
	}
	
	
	View.OnClickListener closeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	
	View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The retry is posted rather than called, so it runs on a later turn of the looper,
			// after this dismiss has finished.
			dismiss();
			// 重新开始搜索，并显示列表
			 handler.post(retryAction);
		}
	};

}
