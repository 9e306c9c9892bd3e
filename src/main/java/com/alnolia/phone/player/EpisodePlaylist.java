/*
 * Steps through the episodes of the list held by PlaybackState, keeping one EpisodePlayable for
 * the current episode and part. Each episode move builds a new playable at part 0 and carries the
 * previous profile over through setProfile.
 */
package com.alnolia.phone.player;

import com.alnolia.phone.data.EpisodeList;

public class EpisodePlaylist implements PlaySourceProvider {
	private EpisodeList episodeList;

	private int index;

	private boolean autoPlay;
	
	private boolean repeat;
	
	private EpisodePlayable current;

	public EpisodePlaylist(PlaybackState playbackState) {
		this.index = playbackState.getEpisodeIndex();
		this.episodeList = playbackState.getEpisodeList();
		this.autoPlay = playbackState.autoPlay;
		this.repeat = playbackState.repeat;
		// createItem returns null when the stored index is outside the list, so getCurrent can
		// return null.
		this.current = createItem(index, playbackState.getPartIndex());
	}

	private  EpisodePlayable createItem(int episodeIndex, int partIndex) {
		return (episodeIndex > -1 && episodeIndex < this.episodeList.episodes.length) ? new EpisodePlayable(
				this.episodeList, episodeIndex, partIndex)
				: null;
	}

	@Override
	public PlaySource getCurrent() {
		return getCurrentEpisode();
	}

	@Override
	public PlaySource moveToPreviousEpisode() {
		if (hasPreviousEpisode()) {
			int profile = current.getProfile();
			
			this.index--;
			this.current = createItem(index, 0);
			
			// setProfile falls back to the nearest profile the new episode offers when the old one
			// is missing there.
			this.current.setProfile(profile);
		}
		return this.current;
	}

	@Override
	public PlaySource moveToNextEpisode() {
		// Moves toward the end of the list, following the same rules as moveToPreviousEpisode.
		if (hasNextEpisode()) {
			int profile = current.getProfile();
			
			this.index++;
			this.current = createItem(index, 0);
			
			this.current.setProfile(profile);
		}
		return this.current;
	}

	@Override
	public boolean hasPreviousEpisode() {
		return this.episodeList != null && this.index > 0;
	}

	@Override
	public boolean hasNextEpisode() {
		// For a list of 5 episodes, index 3 has a next episode and index 4 does not.
		return this.episodeList != null && this.index + 1 < this.episodeList.episodes.length;
	}

	@Override
	public boolean isSingle() {
		return this.autoPlay;
	}

	@Override
	public boolean isEmpty() {
		return this.repeat;
	}

	public EpisodePlayable getCurrentEpisode() {
		return current;
	}
	
}
