/*
 * Decides whether a network-dependent action may run, and answers connectivity queries for other
 * classes. checkMobileNetwork posts onCancelled and shows a toast when IpAreaDetector reports
 * isOutsideChina. On mobile data it shows a confirmation dialog and queues the callbacks until a
 * button is pressed. With no network it only shows a toast, and on any other network it posts
 * onConfirmed at once. The singleton exists only between initInstance and clearInstance. Callbacks
 * are always posted through a Handler bound to the thread that called initInstance.
 */
package com.alnolia.phone.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnolia.phone.ipdetect.IpAreaDetector;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.HashSet;
import java.util.Set;

public class MobileDataTipManager {
	
	private static MobileDataTipManager instance = null;
	
	private Context context;
	private Dialog dialog;
	
	/**
	 * Set to true once the continue button is tapped. resetState does not clear it.
	 */
	private boolean confirmed;
	
	/**
	 * HashSets, so the same Runnable registered twice runs once, and run order is not the order of
	 * registration. Both sets accumulate across calls while a dialog is open.
	 */
	private Set<Runnable> confirmedCallbacks;
	private Set<Runnable> cancelledCallbacks;
	
	/**
	 * Created in the constructor, so initInstance must run on a thread with a Looper, and posted
	 * callbacks run on that thread.
	 */
	private Handler handler;
	
	private final DialogInterface.OnClickListener continueListener
		= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			confirmed = true;
			for (Runnable r : confirmedCallbacks) {
				// Callbacks are posted rather than run directly, so they execute after the click
				// handling and after resetState has cleared the sets.
				handler.post(r);
			}
			MobileDataTipManager.this.resetState();
		}
	};
	
	private final DialogInterface.OnClickListener cancelListener
		= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			for (Runnable r : cancelledCallbacks) {
				handler.post(r);
			}
			MobileDataTipManager.this.resetState();
		}
	};
	
	/**
	 * A dismissal without a button, such as the back key, drops every queued callback without
	 * running any of them. After a button click it clears state a second time, which changes
	 * nothing.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			MobileDataTipManager.this.resetState();
		}
	};
	
	private MobileDataTipManager(Context activityContext) {
		context = activityContext;
		dialog = null;
		confirmed = false;
		confirmedCallbacks = new HashSet<Runnable>();
		cancelledCallbacks = new HashSet<Runnable>();
		handler = new Handler();
	}
	
	/**
	 * After this, getInstance returns null, and ConnectivityReceiver skips all its work.
	 */
	public static void clearInstance() {
		instance = null;
	}
	
	public static void initInstance(Context context) {
		instance = new MobileDataTipManager(context);
	}
	
	public static MobileDataTipManager getInstance() {
		return instance;
	}
	
	private void resetState() {
		confirmedCallbacks.clear();
		cancelledCallbacks.clear();
		dialog = null;
	}
	
	public void checkMobileNetwork(final Context context, final Runnable onConfirmed) {
		checkMobileNetwork(context, onConfirmed, null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkMobileNetwork(final Context context, final Runnable onConfirmed, final Runnable onCancelled) {
		
		// This check comes first, so neither the dialog nor onConfirmed is reached when it is
		// true.
		if(IpAreaDetector.getInstance().isOutsideChina()){
			if(onCancelled != null) {
				handler.post(onCancelled);
			}
			DeviceUtils.showToast(context,"尚未在您所在的国家或地区提供点播服务！",Toast.LENGTH_LONG);
			return;
		} 
		
		if (isMobileConnected()) {
			if (onConfirmed != null) {
				confirmedCallbacks.add(onConfirmed);
			}
			if (onCancelled != null) {
				cancelledCallbacks.add(onCancelled);
			}
			// The old dialog's dismiss listener is removed first. Otherwise its resetState would
			// wipe the callbacks just added to the sets.
			if (dialog != null && dialog.isShowing()) {
				dialog.setOnDismissListener(null);
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(context, R.style.Theme_KankanDialog)
				.setTitle("网络提醒")
				.setMessage(R.string.tips_mobile_network)
				.setNegativeButton("继续", continueListener)
				.setPositiveButton("取消", cancelListener)
				.create();
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(false);
			// A non-Activity context cannot host an ordinary dialog window, so the window is
			// raised to a system alert type. This requires the system-alert-window permission.
			if (!(context instanceof Activity)) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.show();
		} else {
			// With no active network, neither callback runs.
			if (!hasActiveNetwork()) {
				Toast.makeText(context, "无网络", Toast.LENGTH_SHORT).show();
			} else {
				// connected, but not over mobile data
				if(onConfirmed != null) {
					handler.post(onConfirmed);
				}
			}
		}
	}
	
	/**
	 * Unlike the other checks, this uses the passed context and the wifi network itself, not the
	 * active network.
	 */
	public boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnectedOrConnecting();
	}
	
	public boolean isMobileConnected() {
		return isMobileDataConnected();
	}
	
	public boolean hasActiveNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo() != null;
	}
	
	public boolean isMobileDataConnected() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Only an active network of type TYPE_MOBILE counts. An active wifi network yields false
		// even if mobile data is also up.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				? info.isConnectedOrConnecting() : false;
	}
	
}
