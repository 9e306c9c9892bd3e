package org.fourthline.cling.support.model;

/**
 * Stand-in for Cling's TransportState (not served): the AVTransport states a renderer reports;
 * CUSTOM stands for any state outside the standard ones.
 */
public enum TransportState {
    /**
     * Cling's enum also has TRANSITIONING, RECORDING and PAUSED_RECORDING.
     */
    STOPPED,
    PLAYING,
    PAUSED_PLAYBACK,
    NO_MEDIA_PRESENT,
    CUSTOM
}
