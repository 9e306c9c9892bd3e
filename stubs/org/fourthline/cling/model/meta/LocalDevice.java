package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Stand-in for Cling's LocalDevice (not served): a device this process itself offers.
 */
public class LocalDevice extends Device {

    public LocalDevice(String udn, DeviceType type, DeviceDetails details, Service... services) {
        super(udn, type, details, services);
    }
}
