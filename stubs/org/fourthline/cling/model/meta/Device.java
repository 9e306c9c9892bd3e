package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

/**
 * Stand-in for Cling's Device (not served): a UPnP device's identity (UDN), type, details and
 * services. Two devices with the same UDN are equal.
 */
public abstract class Device {

    private final String udn;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    protected Device(String udn, DeviceType type, DeviceDetails details, Service... services) {
        this.udn = udn;
        this.type = type;
        this.details = details;
        this.services = services;
    }

    public String getUdn() {
        return udn;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * True when every service can be called, i.e. the device's description is complete.
     */
    public boolean isFullyHydrated() {
        for (Service service : services) {
            if (service.getExecutor() == null)
                return false;
        }
        return true;
    }

    /**
     * The first service implementing the type, or null.
     */
    public Service findService(ServiceType serviceType) {
        // No embedded devices exist in this stub, so only the device's own services are searched;
        // Cling's findService also looks through embedded devices.
        for (Service service : services) {
            if (service.getServiceType().implementsVersion(serviceType))
                return service;
        }
        return null;
    }

    /**
     * Manufacturer and model name, for when the friendly name is missing.
     */
    public String getDisplayString() {
        if (details == null)
            return type.getDisplayString();
        return details.getManufacturer() + " " + details.getModelName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && udn.equals(((Device) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + udn + " " + type;
    }
}
