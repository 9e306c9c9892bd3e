/*
 * Builds a label from the device's display name, then " : ", then its type's display string.
 */
package com.alnolia.phone.dlna;

import org.fourthline.cling.model.meta.Device;

public class DeviceLabels {
	public static String labelOf(Device device) {
		return DlnaUtils.getDeviceName(device) + " : " + device.getType().getDisplayString();
	}
}
