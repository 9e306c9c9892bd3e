package org.fourthline.cling.model.action;

/**
 * Stand-in for Cling's ActionException (not served): a UPnP error code and its description, as a
 * device answers a call it refuses.
 */
public class ActionException extends Exception {

    private final int errorCode;

    public ActionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
