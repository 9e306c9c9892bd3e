/*
 * Keeps a list of UPnP devices and shows each as one text row; setDevices swaps in a fresh copy
 * and redraws, and the position passed to getView, getItem and getDevice indexes that copy.
 */
package com.alnolia.phone.dlna;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.model.meta.Device;

public class DeviceAdapter extends BaseAdapter {
	private ArrayList<Device> devices = new ArrayList<Device>();
	
	public DeviceAdapter(Context context) {
		
	}
	
	public Device getDevice(int i) {
		return devices.get(i);
	}
	
	public void setDevices(Collection<Device> devices) {
		this.devices = new ArrayList<Device>(devices);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int i) {
		return getDevice(i);
	}

	@Override
	public long getItemId(int i) {
		return devices.get(i).hashCode();
	}

	@Override
	public View getView(int i, View view, ViewGroup vg) {
		if (view == null) {
			// The platform row layout here is a single TextView, which the cast below relies on; a
			// recycled row is reused as it is.
			view = LayoutInflater.from(vg.getContext()).inflate(android.R.layout.select_dialog_item, null);
		}
		((TextView)view).setText(DlnaUtils.getDeviceName(devices.get(i)));
		return view;
	}
}
