/*
 * Keeps one GetPositionInfo answer in final fields set only by the constructor; the seconds
 * getters parse the duration and relative-time strings through ModelUtil, and remaining time and
 * elapsed percent come from those two, e.g. 30 of 120 seconds gives 90 remaining and 25 percent.
 */
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Stand-in for Cling's PositionInfo (not served): the answer to GetPositionInfo, with the times as
 * H+:MM:SS strings and their values in seconds. A time the renderer does not know counts as 0.
 */
public class PositionInfo {

    private final UnsignedIntegerFourBytes track;
    private final String trackDuration;
    private final String trackMetaData;
    private final String trackURI;
    private final String relTime;
    private final String absTime;
    private final int relCount;
    private final int absCount;

    public PositionInfo(long track, String trackDuration, String trackMetaData, String trackURI,
            String relTime, String absTime, int relCount, int absCount) {
        this.track = new UnsignedIntegerFourBytes(track);
        this.trackDuration = trackDuration;
        this.trackMetaData = trackMetaData;
        this.trackURI = trackURI;
        this.relTime = relTime;
        this.absTime = absTime;
        this.relCount = relCount;
        this.absCount = absCount;
    }

    public UnsignedIntegerFourBytes getTrack() {
        return track;
    }

    public String getTrackDuration() {
        return trackDuration;
    }

    public String getTrackMetaData() {
        return trackMetaData;
    }

    public String getTrackURI() {
        return trackURI;
    }

    public String getRelTime() {
        return relTime;
    }

    public String getAbsTime() {
        return absTime;
    }

    public int getRelCount() {
        return relCount;
    }

    public int getAbsCount() {
        return absCount;
    }

    public long getTrackDurationSeconds() {
        return seconds(trackDuration);
    }

    public long getTrackElapsedSeconds() {
        return seconds(relTime);
    }

    public long getTrackRemainingSeconds() {
        return getTrackDurationSeconds() - getTrackElapsedSeconds();
    }

    public int getElapsedPercent() {
        long elapsed = getTrackElapsedSeconds();
        long duration = getTrackDurationSeconds();
        if (elapsed == 0 || duration == 0)
            return 0;
        return (int) (elapsed * 100 / duration);
    }

    private static long seconds(String time) {
        if (time == null || time.equals("NOT_IMPLEMENTED"))
            return 0;
        return ModelUtil.fromTimeString(time);
    }
}
