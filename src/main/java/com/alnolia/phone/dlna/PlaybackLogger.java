/*
 * Playback callback that writes every field of position and transport reports to the debug log. It
 * reduces every failed report, including a failed state change, to onStatusCode with code 1. A
 * successful state change produces no output.
 */
package com.alnolia.phone.dlna;

import com.alnolia.log.Logger;

import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;

public class PlaybackLogger implements PlaybackCallback
{
	private static final Logger log = Logger.getLogger(PlaybackLogger.class);

	@Override
	public void onStateChanged(boolean ok)
	{
		if (!ok)
			onStatusCode(1);
	}

	@Override
	public void onPositionInfo(boolean ok, PositionInfo info)
	{
		// A failed report only raises the status code, and its info is never read.
		if (!ok)
			onStatusCode(1);

		if (ok)
		{
			log.debug("elapsed percent: {}", info.getElapsedPercent());
			log.debug("abs time: {}", info.getAbsTime());
			log.debug("abs count: {}", info.getAbsCount());
			log.debug("rel time: {}", info.getRelTime());
			log.debug("rel count: {}", info.getRelCount());
			// The track is read through getValue(), so the logged value is the track number, not
			// the wrapper object.
			log.debug("track: {}", info.getTrack().getValue());
			log.debug("track uri: {}", info.getTrackURI());
			log.debug("track meta data: {}", info.getTrackMetaData());
			log.debug("track duration: {}", info.getTrackDuration());
			log.debug("track duration seconds: {}", info.getTrackDurationSeconds());
			log.debug("track elapsed seconds: {}", info.getTrackElapsedSeconds());
			log.debug("track remaining seconds: {}", info.getTrackRemainingSeconds());
		}
	}

	@Override
	public void onTransportInfo(boolean ok, TransportInfo info)
	{
		if (!ok)
			onStatusCode(1);

		if (ok)
		{
			log.debug("current speed: {}", info.getCurrentSpeed());
			log.debug("current transport state: {}", info.getCurrentTransportState());
			log.debug("current transport status: {}", info.getCurrentTransportStatus());
		}
	}

	/**
	 * Empty hook that every failure reaches with code 1. A subclass can override it to react to
	 * errors without repeating the logging above.
	 */
	public void onStatusCode(int code)
	{
	}
}
