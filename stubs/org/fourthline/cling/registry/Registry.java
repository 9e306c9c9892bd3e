package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Stand-in for Cling's Registry (not served): the devices found so far, keyed by their UDN, and
 * the listeners told about them. Listeners are called on the thread that changes the registry.
 */
public class Registry {

    private final Set<RegistryListener> listeners = new LinkedHashSet<RegistryListener>();
    /**
     * Nothing removes an entry before shutdown, while Cling drops a remote device once its max-age
     * runs out.
     */
    private final Map<String, RemoteDevice> remoteDevices = new LinkedHashMap<String, RemoteDevice>();

    public synchronized void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(remoteDevices.values());
    }

    /**
     * A device seen for the first time is added; a known one is only updated.
     */
    public void addDevice(RemoteDevice device) {
        boolean known;
        synchronized (this) {
            known = remoteDevices.put(device.getUdn(), device) != null;
        }
        // Cling's registry hands these calls to its listener executor, so there they run on other
        // threads.
        for (RegistryListener listener : listeners()) {
            if (known)
                listener.remoteDeviceUpdated(this, device);
            else
                listener.remoteDeviceAdded(this, device);
        }
    }

    public void shutdown() {
        for (RegistryListener listener : listeners())
            listener.beforeShutdown(this);
        synchronized (this) {
            remoteDevices.clear();
        }
        for (RegistryListener listener : listeners())
            listener.afterShutdown();
        synchronized (this) {
            listeners.clear();
        }
    }

    private synchronized Collection<RegistryListener> listeners() {
        return new ArrayList<RegistryListener>(listeners);
    }
}
