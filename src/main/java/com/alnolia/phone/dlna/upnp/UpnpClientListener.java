/*
 * Callbacks that UpnpClient fires when its service binding connects or drops.
 */
package com.alnolia.phone.dlna.upnp;

public interface UpnpClientListener
{
	void onDisconnected(UpnpClient client);

	void onConnected(UpnpClient client);
}
