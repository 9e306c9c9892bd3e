package org.fourthline.cling.standin;

import android.os.SystemClock;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionExecutor;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.model.TransportState;

/**
 * Stand-in for a DLNA MediaRenderer on the local network (a TV or a set-top box); not part of
 * Cling. One renderer lives in this process: the stand-in ControlPoint finds its RemoteDevice on a
 * search, and the actions of its AVTransport and RenderingControl services run against its state
 * here: the transport URI, the transport state, a play position that advances with
 * SystemClock.elapsedRealtime() while PLAYING, and a Master volume of 0-100. It decodes nothing, so
 * it knows a track's duration only when setTrackDuration gives one (0 = unknown); with a known
 * duration the track ends in STOPPED at its end. Refused calls answer with the UPnP error codes.
 * Switched off (setOnline(false)), it is neither found nor reachable.
 */
public class StandInRenderer implements ActionExecutor {

    private static StandInRenderer instance;

    public static synchronized StandInRenderer getInstance() {
        if (instance == null)
            instance = new StandInRenderer();
        return instance;
    }

    private final RemoteDevice device;
    private String uri;
    private String metaData;
    private TransportState state;
    private long positionMillis;
    private long playingSince;
    private long trackDurationSeconds;
    private int volume;
    private boolean online;

    private StandInRenderer() {
        device = new RemoteDevice("uuid:0f8a6e2c-5d1b-4c3a-9e7f-5374616e6449",
                new UDADeviceType("MediaRenderer"),
                new DeviceDetails("Stand-in TV", "Stand-in", "MediaRenderer"),
                new Service(new UDAServiceType("AVTransport"), this),
                new Service(new UDAServiceType("RenderingControl"), this));
        reset();
    }

    public RemoteDevice getDevice() {
        return device;
    }

    /**
     * Back to a renderer just switched on: no media, volume 30, no known duration.
     */
    public synchronized void reset() {
        online = true;
        uri = null;
        metaData = null;
        state = TransportState.NO_MEDIA_PRESENT;
        positionMillis = 0;
        trackDurationSeconds = 0;
        volume = 30;
    }

    public synchronized boolean isOnline() {
        return online;
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized void setTrackDuration(long seconds) {
        trackDurationSeconds = seconds;
    }

    public synchronized String getTransportURI() {
        return uri;
    }

    public synchronized TransportState getTransportState() {
        advance();
        return state;
    }

    public synchronized long getPositionSeconds() {
        advance();
        return positionMillis / 1000;
    }

    public synchronized int getVolume() {
        return volume;
    }

    @Override
    public synchronized void execute(ActionInvocation invocation) throws ActionException {
        advance();
        String service = invocation.getService().getServiceType().getType();
        // The InstanceID input is never read, so every instance number reaches the one state kept
        // here; a renderer following the UPnP AVTransport specification answers an unknown
        // instance with error 718.
        String action = invocation.getActionName();
        if (service.equals("AVTransport")) {
            if (action.equals("SetAVTransportURI")) {
                String target = (String) invocation.getInput("CurrentURI");
                if (target == null || target.length() == 0)
                    throw new ActionException(716, "Resource not found");
                uri = target;
                metaData = (String) invocation.getInput("CurrentURIMetaData");
                state = TransportState.STOPPED;
                positionMillis = 0;
                return;
            }
            // The Speed input is ignored, so Play always runs at normal rate; the AVTransport
            // specification answers a speed the renderer cannot play with error 717.
            if (action.equals("Play")) {
                requireMedia();
                if (trackDurationSeconds > 0 && positionMillis >= trackDurationSeconds * 1000)
                    positionMillis = 0;
                state = TransportState.PLAYING;
                playingSince = SystemClock.elapsedRealtime();
                return;
            }
            if (action.equals("Pause")) {
                if (state != TransportState.PLAYING)
                    throw new ActionException(701, "Transition not available");
                state = TransportState.PAUSED_PLAYBACK;
                return;
            }
            if (action.equals("Stop")) {
                requireMedia();
                state = TransportState.STOPPED;
                positionMillis = 0;
                return;
            }
            // Only REL_TIME and ABS_TIME are taken; the specification's other seek units, such as
            // TRACK_NR, are answered here with error 710.
            if (action.equals("Seek")) {
                requireMedia();
                String unit = (String) invocation.getInput("Unit");
                if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit))
                    throw new ActionException(710, "Seek mode not supported");
                long seconds;
                try {
                    seconds = ModelUtil.fromTimeString((String) invocation.getInput("Target"));
                } catch (IllegalArgumentException ex) {
                    throw new ActionException(711, "Illegal seek target");
                }
                if (trackDurationSeconds > 0 && seconds > trackDurationSeconds)
                    throw new ActionException(711, "Illegal seek target");
                positionMillis = seconds * 1000;
                playingSince = SystemClock.elapsedRealtime();
                return;
            }
            if (action.equals("GetPositionInfo")) {
                String time = ModelUtil.toTimeString(positionMillis / 1000);
                invocation.setOutput("Track", uri == null ? 0L : 1L);
                invocation.setOutput("TrackDuration", ModelUtil.toTimeString(trackDurationSeconds));
                invocation.setOutput("TrackMetaData", metaData == null ? "" : metaData);
                invocation.setOutput("TrackURI", uri == null ? "" : uri);
                invocation.setOutput("RelTime", time);
                invocation.setOutput("AbsTime", time);
                invocation.setOutput("RelCount", Integer.MAX_VALUE);
                invocation.setOutput("AbsCount", Integer.MAX_VALUE);
                return;
            }
            if (action.equals("GetTransportInfo")) {
                invocation.setOutput("CurrentTransportState", state.name());
                invocation.setOutput("CurrentTransportStatus", "OK");
                invocation.setOutput("CurrentSpeed", "1");
                return;
            }
        } else if (service.equals("RenderingControl")) {
            if (action.equals("GetVolume")) {
                invocation.setOutput("CurrentVolume", volume);
                return;
            }
            if (action.equals("SetVolume")) {
                long desired = ((Number) invocation.getInput("DesiredVolume")).longValue();
                if (desired < 0 || desired > 100)
                    throw new ActionException(402, "Invalid Args");
                volume = (int) desired;
                return;
            }
        }
        throw new ActionException(401, "Invalid Action");
    }

    private void requireMedia() throws ActionException {
        if (state == TransportState.NO_MEDIA_PRESENT)
            throw new ActionException(701, "Transition not available");
    }

    /**
     * Moves the position on by the time spent PLAYING since the last look, up to a known end.
     */
    private void advance() {
        if (state != TransportState.PLAYING)
            return;
        long now = SystemClock.elapsedRealtime();
        positionMillis += now - playingSince;
        playingSince = now;
        if (trackDurationSeconds > 0 && positionMillis >= trackDurationSeconds * 1000) {
            positionMillis = trackDurationSeconds * 1000;
            state = TransportState.STOPPED;
        }
    }
}
