package org.fourthline.cling.model.types;

/**
 * Stand-in for Cling's UDAServiceType (not served): a service type of the UPnP forum's namespace.
 */
public class UDAServiceType extends ServiceType {

    public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

    public UDAServiceType(String type) {
        super(DEFAULT_NAMESPACE, type, 1);
    }
}
