package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;

/**
 * Stand-in for Cling's ActionInvocation (not served): one call of a named action on a service,
 * with its input and output argument values.
 */
public class ActionInvocation {

    private final Service service;
    private final String actionName;
    private final Map<String, Object> input = new LinkedHashMap<String, Object>();
    private final Map<String, Object> output = new LinkedHashMap<String, Object>();

    public ActionInvocation(Service service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    public Service getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Any argument name and raw value is kept as given, and getInput returns that raw object;
     * Cling's ActionInvocation checks the name against the action, converts the value to its
     * datatype and gives back an ActionArgumentValue.
     */
    public void setInput(String argument, Object value) {
        input.put(argument, value);
    }

    public Object getInput(String argument) {
        return input.get(argument);
    }

    public void setOutput(String argument, Object value) {
        output.put(argument, value);
    }

    public Object getOutput(String argument) {
        return output.get(argument);
    }

    @Override
    public String toString() {
        return "(ActionInvocation) " + actionName + " " + input;
    }
}
