package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

/**
 * Stand-in for Cling's GetTransportInfo callback (not served): reads the renderer's transport state
 * and hands it to received(). A state outside the enum is CUSTOM. failure() is left to the caller.
 */
public abstract class GetTransportInfo extends ActionCallback {

    public GetTransportInfo(Service service) {
        super(new ActionInvocation(service, "GetTransportInfo"));
        getActionInvocation().setInput("InstanceID", 0L);
    }

    @Override
    public void success(ActionInvocation invocation) {
        TransportState state;
        try {
            state = TransportState.valueOf((String) invocation.getOutput("CurrentTransportState"));
        } catch (IllegalArgumentException ex) {
            state = TransportState.CUSTOM;
        }
        TransportInfo transportInfo = new TransportInfo(state,
                (String) invocation.getOutput("CurrentTransportStatus"),
                (String) invocation.getOutput("CurrentSpeed"));
        received(invocation, transportInfo);
    }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
