package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionExecutor;
import org.fourthline.cling.model.types.ServiceType;

/**
 * Stand-in for Cling's Service (not served): one service of a device, with what carries out its
 * actions (for a remote device, what answers at its control URL).
 */
public class Service {

    private final ServiceType serviceType;
    private final ActionExecutor executor;

    public Service(ServiceType serviceType, ActionExecutor executor) {
        this.serviceType = serviceType;
        this.executor = executor;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ActionExecutor getExecutor() {
        return executor;
    }

    @Override
    public String toString() {
        return "(Service) " + serviceType;
    }
}
