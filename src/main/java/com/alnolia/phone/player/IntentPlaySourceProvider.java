/*
 * Wraps one IntentPlaySource, built from the intent at construction, and returns it for every
 * request.
 */
package com.alnolia.phone.player;

import android.content.Intent;

/**
 * A playlist of the one item the launching intent names (PLAY_MODE 1: a local or downloaded
 * file). There is nothing before or after it.
 */
public class IntentPlaySourceProvider implements PlaySourceProvider {

	private final IntentPlaySource source;

	public IntentPlaySourceProvider(Intent intent) {
		source = new IntentPlaySource(intent);
	}

	public IntentPlaySource getSource() {
		return source;
	}

	@Override
	public PlaySource getCurrent() {
		return source;
	}

	@Override
	public PlaySource moveToPreviousEpisode() {
		return source;
	}

	@Override
	public PlaySource moveToNextEpisode() {
		return source;
	}

	@Override
	public boolean hasPreviousEpisode() {
		return false;
	}

	@Override
	public boolean hasNextEpisode() {
		return false;
	}

	/** Not a trial, so it is recorded and titled as is. */
	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
