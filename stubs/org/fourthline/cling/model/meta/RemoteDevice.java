package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Stand-in for Cling's RemoteDevice (not served): a device found on the network.
 */
public class RemoteDevice extends Device {

    public RemoteDevice(String udn, DeviceType type, DeviceDetails details, Service... services) {
        super(udn, type, details, services);
    }
}
