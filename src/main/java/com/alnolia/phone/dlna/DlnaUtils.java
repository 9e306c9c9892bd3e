/*
 * Static helpers that turn a duration in seconds into HH:MM:SS text and pick a readable name for a
 * UPnP device.
 */
package com.alnolia.phone.dlna;

import java.util.Locale;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;

public class DlnaUtils
{
	/**
	 * Example: 3725 gives 1, 2 and 5, so "01:02:05"; hours do not wrap, so 90000 gives "25:00:00".
	 */
	public static String formatDuration(int duration)
	{
		int h = duration / 60 / 60;
		int m = (duration / 60) % 60;
		int s = duration % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
	}

	/**
	 * Uses the friendly name from the device details when there is one, and otherwise the device's
	 * display string.
	 */
	public static String getDeviceName(Device device)
	{
		String name = null;
		DeviceDetails details = device.getDetails();
		if (details != null)
			name = details.getFriendlyName();
		if (name == null)
			name = device.getDisplayString();
		return name;
	}
}
