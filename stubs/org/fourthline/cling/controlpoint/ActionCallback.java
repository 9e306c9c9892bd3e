package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling's ActionCallback (not served): one action call on a service. run() hands the
 * invocation to the service's executor (the device behind it) and then calls exactly one of
 * success() or failure(). A failure without a service or without an answer has no response.
 */
public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    @Override
    public void run() {
        Service service = actionInvocation.getService();
        if (service == null || service.getExecutor() == null) {
            failure(actionInvocation, null, "No service to invoke " + actionInvocation.getActionName() + " on");
            return;
        }
        try {
            // This stub always runs the service's executor on this thread; Cling's callback sends
            // a SOAP request through its control point when the service is remote.
            service.getExecutor().execute(actionInvocation);
        } catch (ActionException ex) {
            failure(actionInvocation, new UpnpResponse(500, "Internal Server Error"),
                    "Error: " + ex.getMessage() + " (" + ex.getErrorCode() + ")");
            return;
        }
        success(actionInvocation);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public String toString() {
        return "(ActionCallback) " + actionInvocation;
    }
}
