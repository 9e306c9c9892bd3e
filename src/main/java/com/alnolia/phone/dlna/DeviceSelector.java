/*
 * Runs the device picker for playback. One shared instance, created by init and released by
 * destroy, watches the network for UPnP devices and searches for media renderers as soon as the
 * watcher connects. show starts a fresh search, rebuilds the list from the devices known so far,
 * and opens either a chooser over DeviceAdapter or, when none are found, a tip dialog whose retry
 * calls show again. While a dialog is up, the watcher's change listener keeps the list and its
 * height current, and cancelDialogs closes both dialogs and detaches that listener. The caller's
 * listener gets the chosen device, or null when the picker is dismissed without a choice.
 */
package com.alnolia.phone.dlna;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.log.Logger;
import com.alnolia.phone.dlna.upnp.DeviceWatcher;
import com.alnolia.phone.dlna.upnp.UpnpClient;
import com.alnolia.phone.dlna.upnp.UpnpClientListener;
import com.xunlei.kankan.vivo.R;

import java.util.HashSet;
import java.util.Set;

import org.fourthline.cling.model.message.header.DeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDADeviceType;

public class DeviceSelector {
	private static final Logger LOG = Logger.getLogger(DeviceSelector.class);
	private DeviceWatcher watcher;
	private DeviceAdapter adapter;
	/**
	 * The last device picked in the chooser; it stays set after the dialog closes.
	 */
	private Device selectedDevice;

	private static DeviceSelector instance = null;
	private Dialog dialog;
	private Toast toast;
	private DlnaTipDialog tipDialog;

	private DeviceSelector(Context context) {
		this.adapter = new DeviceAdapter(context);
		watcher = new DeviceWatcher(context);
		watcher.addClientListener(upnpListener);
		watcher.open();
	}
	
	/**
	 * Closes the watcher through release and drops the instance, so getInstance returns null until
	 * init runs again.
	 */
	public static void destroy() {
		instance.release();
		instance = null;
	}
	
	public static void init(Context context) {
		instance = new DeviceSelector(context);
	}
	
	public static DeviceSelector getInstance() {
		return instance;
	}

	public Device getSelectedDevice() {
		return selectedDevice;
	}
	
	private void release() {
		watcher.removeClientListener(this.upnpListener);
		if(watcher.isBound()){
			watcher.close();
		}
		watcher = null;
	}

	/**
	 * Caps the chooser's list at three rows, using the first row as a sample size: with rows 48 px
	 * tall and 1 px dividers, five devices give 3 × 49 = 147 px, and an empty list gets height 0.
	 * It does nothing unless the dialog is a showing AlertDialog.
	 */
	private void resizeDeviceList() {
		if (null != dialog && dialog.isShowing()) {
			AlertDialog alert = null;
			if (dialog instanceof AlertDialog) {
				alert = (AlertDialog) dialog;
			}
			ListView listView = null;
			if (null != alert) {
				listView = alert.getListView();
			}
			
			if (null != listView) {
				int count = adapter.getCount();
				int visibleCount = Math.min(3, count);
				if (visibleCount > 0) {
					View child = adapter.getView(0, null, listView);
					try {
						child.measure(View.MeasureSpec.UNSPECIFIED,
								View.MeasureSpec.UNSPECIFIED);
						int height = visibleCount
								* (child.getMeasuredHeight() + listView
										.getDividerHeight());
						listView.getLayoutParams().height = height;
					} catch (NullPointerException e) {

					}
				} else {
					listView.getLayoutParams().height = 0;
				}
			}
		}
	}

	/**
	 * Keeps only fully described devices whose type is MediaRenderer; the HashSet drops equal
	 * devices, and its iteration order becomes the row order.
	 */
	private void refreshDevices() {
		Set<Device> unique = new HashSet<Device>();
		for (Device device : this.watcher.getDevices()) {
			if (!device.isFullyHydrated() || !device.getType().getType().equals("MediaRenderer"))
				continue;
			if (unique.contains(device)) {
				continue;
			}
			unique.add(device);
		}
		adapter.setDevices(unique);
		resizeDeviceList();
	}
	
	private final UpnpClientListener upnpListener = new UpnpClientListener() {
		
		@Override
		public void onDisconnected(UpnpClient client) {
			
		}
		
		@Override
		public void onConnected(UpnpClient client) {
			// A new connection starts a renderer search.
			searchRenderers();
		} 
	};
	
	private final DeviceWatcher.ChangeListener watcherListener = new DeviceWatcher.ChangeListener() {
		@Override
		public void onChanged(DeviceWatcher watcher) {
			refreshDevices();
		}
	};
	
	private void searchRenderers() {
		LOG.info("search media renderer.");
		DeviceTypeHeader renderHeader = new DeviceTypeHeader(
				new UDADeviceType("MediaRenderer"));
		watcher.search(renderHeader);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void show(final Context context, final DeviceSelectedListener listener) {
		// Clears any earlier toast and dialogs first, so only one picker is open at a time.
		cancelDialogs();
		watcher.setListener(watcherListener);

		toast = Toast.makeText(context, "正在搜索DLNA设备", Toast.LENGTH_SHORT);
		toast.show();
		searchRenderers();
		// The list is filled at once from the devices already known; the search started above adds
		// later rows through the watcher listener.
		refreshDevices();
		if (adapter.getCount() > 0) {
			dialog = new AlertDialog.Builder(context, R.style.Theme_KankanDialog).setTitle("选择播放器")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dismiss listener is removed before cancelling, so a choice is not
						// followed by a null report from the dismiss.
						DeviceSelector.this.dialog.setOnDismissListener(null);
						selectedDevice = adapter.getDevice(which);
						listener.onDeviceSelected(selectedDevice);
						dialog.cancel();
					}
				}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onDeviceSelected(null);
				}
			});

			dialog.show();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes()); 
			// The width is a fixed 1200 pixels, applied to a copy of the window's attributes after
			// show.
			lp.width = 1200;
			dialog.getWindow().setAttributes(lp);  
			resizeDeviceList();
		} else {
			tipDialog = new DlnaTipDialog(context,R.style.Theme_KankanDialog, new Runnable() {
				
				@Override
				public void run() {
					// The tip dialog's null report is turned off before the retry reopens the
					// picker.
					tipDialog.setOnDismissListener(null);
					DeviceSelector.this.show(context, listener);
				}
			});
			tipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onDeviceSelected(null);
				}
			});
			tipDialog.setListener(listener);
			tipDialog.show();
		}
	}
	
	/**
	 * The watcher listener is detached only when a dialog was open, which stops list refreshes for
	 * a closed picker.
	 */
	public void cancelDialogs() {
		if (null != toast) {
			toast.cancel();
		}
		if (null != dialog) {
			watcher.setListener(null);	
			dialog.dismiss();
			dialog = null;
		}
		if(null != tipDialog){
			watcher.setListener(null);
			tipDialog.dismiss();
			tipDialog = null;
		}
	}

	public interface DeviceSelectedListener {
		void onDeviceSelected(Device device);
	}
}
