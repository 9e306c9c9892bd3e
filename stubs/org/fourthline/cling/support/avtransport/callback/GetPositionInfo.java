package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

/**
 * Stand-in for Cling's GetPositionInfo callback (not served): reads the renderer's track and play
 * position and hands them to received(). failure() is left to the caller.
 */
public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        super(new ActionInvocation(service, "GetPositionInfo"));
        // InstanceID is always the plain long 0 here, while Cling also has a constructor taking an
        // instance ID and sets it as an UnsignedIntegerFourBytes.
        getActionInvocation().setInput("InstanceID", 0L);
    }

    @Override
    public void success(ActionInvocation invocation) {
        PositionInfo positionInfo = new PositionInfo(
                ((Number) invocation.getOutput("Track")).longValue(),
                (String) invocation.getOutput("TrackDuration"),
                (String) invocation.getOutput("TrackMetaData"),
                (String) invocation.getOutput("TrackURI"),
                (String) invocation.getOutput("RelTime"),
                (String) invocation.getOutput("AbsTime"),
                ((Number) invocation.getOutput("RelCount")).intValue(),
                ((Number) invocation.getOutput("AbsCount")).intValue());
        received(invocation, positionInfo);
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
