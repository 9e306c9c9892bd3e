package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Stand-in for Cling's DeviceTypeHeader (not served): searches for devices of one type.
 */
public class DeviceTypeHeader extends UpnpHeader<DeviceType> {

    public DeviceTypeHeader(DeviceType value) {
        setValue(value);
    }
}
