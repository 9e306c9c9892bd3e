package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Stand-in for Cling's AndroidUpnpService (not served): what the binder of AndroidUpnpServiceImpl
 * gives its clients.
 */
public interface AndroidUpnpService {

    /**
     * Cling's interface also has getConfiguration.
     */
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
