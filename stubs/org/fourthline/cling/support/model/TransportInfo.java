package org.fourthline.cling.support.model;

/**
 * Stand-in for Cling's TransportInfo (not served): the answer to GetTransportInfo.
 */
public class TransportInfo {

    private final TransportState currentTransportState;
    /**
     * Status is a plain String here, while Cling's TransportInfo types it as the TransportStatus
     * enum.
     */
    private final String currentTransportStatus;
    private final String currentSpeed;

    public TransportInfo(TransportState currentTransportState, String currentTransportStatus, String currentSpeed) {
        this.currentTransportState = currentTransportState;
        this.currentTransportStatus = currentTransportStatus;
        this.currentSpeed = currentSpeed;
    }

    public TransportState getCurrentTransportState() {
        return currentTransportState;
    }

    public String getCurrentTransportStatus() {
        return currentTransportStatus;
    }

    public String getCurrentSpeed() {
        return currentSpeed;
    }
}
