package org.fourthline.cling.model.action;

/**
 * Stand-in for Cling's ActionExecutor (not served): whatever carries out the actions of a service.
 * It reads the invocation's input, writes its output, or throws the UPnP error it answers with.
 */
public interface ActionExecutor {

    void execute(ActionInvocation invocation) throws ActionException;
}
