package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's UDADeviceType (not served): a device type of the UPnP forum's namespace.
 */
public class UDADeviceType extends DeviceType {

    public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

    public UDADeviceType(String type) {
        super(DEFAULT_NAMESPACE, type, 1);
    }
}
