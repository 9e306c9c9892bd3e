package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

/**
 * Stand-in for Cling's UpnpServiceImpl (not served): wires a router, a registry and a control point
 * that reaches the stand-in renderer of this machine (org.fourthline.cling.standin).
 */
public class UpnpServiceImpl implements UpnpService {

    private final Router router = new Router();
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint(router, registry);

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
        // Cling's version also shuts down its configuration.
        router.disable();
        registry.shutdown();
    }
}
