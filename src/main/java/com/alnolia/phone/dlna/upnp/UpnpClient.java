/*
 * Binds to the Cling Android UPnP service and keeps sets of known, local, remote and
 * still-discovering devices. open() starts the binding. When onServiceConnected delivers the
 * service, the router is enabled, the internal registry listener is attached and each client
 * listener gets onConnected. Each registry callback logs the event, then posts its work to a
 * handler, so set updates and forwarding to outside registry listeners run on the handler's
 * thread, not the caller's. close() drops queued work, clears the sets, detaches the listener and
 * unbinds. open and close must alternate.
 */
package com.alnolia.phone.dlna.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alnolia.log.Logger;
import com.alnolia.phone.dlna.DeviceLabels;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.transport.Router;

public class UpnpClient
{
	private static final Logger log = Logger.getLogger(UpnpClient.class);
	private final Context context;
	private final Handler handler;
	private AndroidUpnpService upnpService;
	/**
	 * devices is the union of localDevices and remoteDevices. discoveringDevices holds remotes
	 * whose discovery has started but has neither succeeded nor failed.
	 */
	private HashSet<Device> devices;
	private HashSet<LocalDevice> localDevices;
	private HashSet<RemoteDevice> remoteDevices;
	private HashSet<RemoteDevice> discoveringDevices;
	private HashSet<UpnpClientListener> clientListeners;
	private HashSet<RegistryListener> registryListeners;
	/**
	 * True from open() until close(), even before the service has connected, while upnpService
	 * stays null until onServiceConnected.
	 */
	private boolean bound;
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			log.info("upnp service connected.");
			upnpService = (AndroidUpnpService) service;

			// A router failure is only printed, so the connection still goes ahead and listeners
			// are attached.
			try
			{
				Router router = upnpService.get().getRouter();
				if (!router.isEnabled())
					router.enable();
			}
			catch (Exception error)
			{
				error.printStackTrace();
			}

			// Client listeners hear onConnected only after the registry listener is attached, so
			// they can call search() at once.
			upnpService.getRegistry().addListener(registryListener);
			for (final UpnpClientListener listener : clientListeners)
				listener.onConnected(UpnpClient.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			log.info("upnp service disconnected.");
			// The state is cleared first, so listeners notified after it see an empty device set.
			cleanUpnpService();
			for (final UpnpClientListener listener : clientListeners)
				listener.onDisconnected(UpnpClient.this);
		}
	};
	private final RegistryListener registryListener = new RegistryListener()
	{
		@Override
		public void remoteDeviceDiscoveryStarted(final Registry registry, final RemoteDevice device)
		{
			log.debug("device discovery started: {}", DeviceLabels.labelOf(device));
			// The set change is deferred with the notification, so devices are added and removed
			// on the handler's thread and not on the registry's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					discoveringDevices.add(device);
					for (final RegistryListener listener : registryListeners)
						listener.remoteDeviceDiscoveryStarted(registry, device);
				}
			});
		}

		@Override
		public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device, final Exception ex)
		{
			log.debug("device discovery failed: {} => {}", DeviceLabels.labelOf(device), ex);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					discoveringDevices.remove(device);
					for (final RegistryListener listener : registryListeners)
						listener.remoteDeviceDiscoveryFailed(registry, device, ex);
				}
			});
		}

		@Override
		public void remoteDeviceAdded(final Registry registry, final RemoteDevice device)
		{
			log.debug("remote device available: {}", DeviceLabels.labelOf(device));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// A finished discovery moves the device out of discoveringDevices and into
					// devices and remoteDevices.
					devices.add(device);
					remoteDevices.add(device);
					discoveringDevices.remove(device);
					for (final RegistryListener listener : registryListeners)
						listener.remoteDeviceAdded(registry, device);
				}
			});
		}

		@Override
		public void remoteDeviceUpdated(final Registry registry, final RemoteDevice device)
		{
			log.verbose("remote device updated: {}", DeviceLabels.labelOf(device));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (final RegistryListener listener : registryListeners)
						listener.remoteDeviceUpdated(registry, device);
				}
			});
		}

		@Override
		public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device)
		{
			log.debug("remote device removed: {}", DeviceLabels.labelOf(device));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					devices.remove(device);
					remoteDevices.remove(device);
					for (final RegistryListener listener : registryListeners)
						listener.remoteDeviceRemoved(registry, device);
				}
			});
		}

		@Override
		public void localDeviceAdded(final Registry registry, final LocalDevice device)
		{
			log.debug("local device added: {}", DeviceLabels.labelOf(device));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					devices.add(device);
					localDevices.add(device);
					for (final RegistryListener listener : registryListeners)
						listener.localDeviceAdded(registry, device);
				}
			});
		}

		@Override
		public void localDeviceRemoved(final Registry registry, final LocalDevice device)
		{
			log.debug("local device removed: {}", DeviceLabels.labelOf(device));
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					devices.remove(device);
					localDevices.remove(device);
					for (final RegistryListener listener : registryListeners)
						listener.localDeviceRemoved(registry, device);
				}
			});
		}

		@Override
		public void beforeShutdown(final Registry registry)
		{
			// This local variable hides the field and reads the registry's own list, only for
			// logging. The sets are cleared later, in afterShutdown.
			Collection<Device> devices = registry.getDevices();
			log.info("before shutdown, devices: {}", devices.size());
			for (Device device : devices)
				log.debug("device: {}", DeviceLabels.labelOf(device));

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (final RegistryListener listener : registryListeners)
						listener.beforeShutdown(registry);
				}
			});
		}

		@Override
		public void afterShutdown()
		{
			log.info("registry shutdown complete.");
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The sets are emptied before listeners run, so afterShutdown handlers see no
					// devices.
					devices.clear();
					localDevices.clear();
					remoteDevices.clear();
					discoveringDevices.clear();
					for (final RegistryListener listener : registryListeners)
						listener.afterShutdown();
				}
			});
		}
	};

	public UpnpClient(Context context)
	{
		log.debug("construction.");
		this.context = context;
		// new Handler() binds to the Looper of the constructing thread, so the client must be
		// built on a thread that has one.
		this.handler = new Handler();
		this.upnpService = null;
		this.devices = new HashSet<Device>();
		this.localDevices = new HashSet<LocalDevice>();
		this.remoteDevices = new HashSet<RemoteDevice>();
		this.discoveringDevices = new HashSet<RemoteDevice>();
		this.clientListeners = new HashSet<UpnpClientListener>();
		this.registryListeners = new HashSet<RegistryListener>();
		this.bound = false;
	}

	/**
	 * Does nothing when no service is held, so close() after a disconnect skips this step.
	 */
	private void cleanUpnpService()
	{
		log.debug("clean upnp service.");
		if (upnpService != null)
		{
			// Queued callbacks are dropped first, otherwise a remoteDeviceAdded that is already
			// queued could refill the sets after they are cleared.
			handler.removeCallbacksAndMessages(null);
			devices.clear();
			localDevices.clear();
			remoteDevices.clear();
			discoveringDevices.clear();
			upnpService.getRegistry().removeListener(registryListener);
			upnpService = null;
			log.info("upnp service cleaned.");
		}
	}

	/**
	 * Returns the live set, not a copy, so callers see later changes, and any change made through
	 * it alters this client's own state.
	 */
	public Set<Device> getDevices()
	{
		return devices;
	}

	public boolean isBound()
	{
		return bound;
	}

	/**
	 * Binds through the application context. A second open() fails the assertion when assertions
	 * are enabled and otherwise does nothing.
	 */
	public void open()
	{
		log.info("open.");
		if (!bound)
		{
			context.getApplicationContext().bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
		else
			assert(false);
	}

	public void addClientListener(UpnpClientListener listener)
	{
		clientListeners.add(listener);
	}

	public void removeClientListener(UpnpClientListener listener)
	{
		clientListeners.remove(listener);
	}

	/**
	 * upnpService is set only in onServiceConnected, so a search must wait for the connection, for
	 * example until onConnected.
	 */
	public void search(UpnpHeader header)
	{
		log.info("search devices... ({})", header);
		upnpService.getControlPoint().search(header);
	}

	/**
	 * Listeners are kept in a set, so adding the same one twice registers it once.
	 */
	public void addRegistryListener(final RegistryListener listener)
	{
		registryListeners.add(listener);
	}

	/**
	 * Cleans up before unbinding because Android does not call onServiceDisconnected on a normal
	 * unbind.
	 */
	public void close()
	{
		log.info("close.");
		if (isBound())
		{
			cleanUpnpService();
			context.getApplicationContext().unbindService(serviceConnection);
			bound = false;
		}
		else
			assert(false);
	}
}
