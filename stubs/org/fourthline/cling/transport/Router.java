package org.fourthline.cling.transport;

/**
 * Stand-in for Cling's Router (org.fourthline.cling.transport, not served): the switch between the
 * UPnP stack and the network. While disabled, searches find nothing and actions fail. It starts
 * enabled, as Cling's Android router does when the device is on a network.
 */
public class Router {

    /**
     * Cling's Router is an interface whose enable() and disable() can throw RouterException, and
     * these never throw.
     */
    private volatile boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true if the router was disabled before.
     */
    public boolean enable() {
        boolean changed = !enabled;
        enabled = true;
        return changed;
    }

    /**
     * Returns true if the router was enabled before.
     */
    public boolean disable() {
        boolean changed = enabled;
        enabled = false;
        return changed;
    }
}
