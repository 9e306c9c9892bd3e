/*
 * Turns UpnpClient connect and disconnect events, and most registry events, into one coarse
 * onChanged callback, so a view can re-read the device list instead of tracking single events. The
 * constructor hooks both inner listeners into the base client. That client already applies each
 * registry event to its device sets on its handler before it forwards the event here, so
 * getDevices() is current when onChanged fires.
 */
package com.alnolia.phone.dlna.upnp;

import android.content.Context;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class DeviceWatcher extends UpnpClient
{
	private ChangeListener listener;
	private final UpnpClientListener clientListener = new UpnpClientListener()
	{
		@Override
		public void onDisconnected(UpnpClient client)
		{
			notifyChanged();
		}

		@Override
		public void onConnected(UpnpClient client)
		{
			notifyChanged();
		}
	};
	private final RegistryListener deviceRegistryListener = new RegistryListener()
	{
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
		{
			notifyChanged();
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
		{
			notifyChanged();
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device)
		{
			notifyChanged();
		}

		// Left empty, so device updates cause no onChanged call.
		@Override
		public void remoteDeviceUpdated(Registry registry, RemoteDevice device)
		{

		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
		{
			notifyChanged();
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device)
		{
			notifyChanged();
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device)
		{
			notifyChanged();
		}

		// Left empty, so only afterShutdown reports a shutdown, once the device sets have been
		// cleared.
		@Override
		public void beforeShutdown(Registry registry)
		{

		}

		@Override
		public void afterShutdown()
		{
			notifyChanged();
		}
	};

	/**
	 * The listeners are registered before open(), and the caller must still call open() to bind
	 * the service.
	 */
	public DeviceWatcher(Context context)
	{
		super(context);

		addClientListener(clientListener);
		addRegistryListener(deviceRegistryListener);
	}

	/**
	 * Only one listener is held, so setListener replaces the previous one, and null silences
	 * notifications.
	 */
	private void notifyChanged()
	{
		if (listener != null)
			listener.onChanged(this);
	}

	public void setListener(ChangeListener listener)
	{
		this.listener = listener;
	}

	public interface ChangeListener
	{
		public void onChanged(DeviceWatcher watcher);
	}
}
