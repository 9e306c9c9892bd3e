package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.DeviceTypeHeader;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.standin.StandInRenderer;
import org.fourthline.cling.transport.Router;

/**
 * Stand-in for Cling's ControlPoint (not served). The "network" it reaches is this machine, where
 * the one stand-in renderer lives (org.fourthline.cling.standin.StandInRenderer). It answers at
 * once, on the calling thread: a search adds the matching renderer, if it is on, to the registry
 * (whose listeners hear remoteDeviceAdded, or remoteDeviceUpdated when it is already known), and
 * an action runs against the renderer and ends in exactly one success or failure of its callback.
 */
public class ControlPoint {

    private final Router router;
    private final Registry registry;

    public ControlPoint(Router router, Registry registry) {
        this.router = router;
        this.registry = registry;
    }

    /**
     * A DeviceTypeHeader finds the devices implementing that type; any other header finds all.
     */
    public void search(UpnpHeader header) {
        StandInRenderer renderer = StandInRenderer.getInstance();
        if (!router.isEnabled() || !renderer.isOnline())
            return;
        RemoteDevice device = renderer.getDevice();
        if (header instanceof DeviceTypeHeader
                && !device.getType().implementsVersion(((DeviceTypeHeader) header).getValue()))
            return;
        registry.addDevice(device);
    }

    /**
     * Cling's execute hands the callback to the control point's executor and returns a Future;
     * this one returns nothing, so a caller can neither wait on nor cancel the action.
     */
    public void execute(ActionCallback callback) {
        if (!router.isEnabled()) {
            callback.failure(callback.getActionInvocation(), null, "Router is disabled, no network");
            return;
        }
        if (!StandInRenderer.getInstance().isOnline()) {
            callback.failure(callback.getActionInvocation(), null, "Connection refused");
            return;
        }
        callback.run();
    }
}
