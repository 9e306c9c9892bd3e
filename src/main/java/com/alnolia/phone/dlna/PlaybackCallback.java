/*
 * Receives UpnpController's results on its handler thread; on failure, success is false and any
 * info is null.
 */
package com.alnolia.phone.dlna;

import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;

public interface PlaybackCallback {
	void onStateChanged(boolean success);
	
	void onPositionInfo(boolean success, PositionInfo info);

	void onTransportInfo(boolean success, TransportInfo info);
	
}
