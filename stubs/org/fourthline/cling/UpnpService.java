package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

/**
 * Stand-in for Cling's UpnpService (org.fourthline.cling.UpnpService, not served): one UPnP stack
 * with its network router, device registry and control point.
 */
public interface UpnpService {

    /**
     * Cling's interface also offers getConfiguration and getProtocolFactory.
     */
    Router getRouter();

    Registry getRegistry();

    ControlPoint getControlPoint();

    void shutdown();
}
