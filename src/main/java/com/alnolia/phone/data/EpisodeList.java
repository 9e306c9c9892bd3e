/*
 * Holds a list's episodes and finds them by episode index or by part id with linear scans that
 * skip null entries, so slots not yet filled through addEpisode are harmless.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

/**
 * The episodes of a movie or series; displayType2 1 shows them as a grid.
 */
public class EpisodeList implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public int type;
	public int productId;
	public int displayType2;
	public String title;
	public String label;
	public boolean downloadable;
	public Episode[] episodes;

	public EpisodeList() {
	}

	/**
	 * Needed before addEpisode, which writes into this array and throws for a slot outside
	 * 0..episodeCount-1.
	 */
	public EpisodeList(int episodeCount) {
		episodes = new Episode[episodeCount];
	}

	public void addEpisode(Episode episode, int slot) {
		episodes[slot] = episode;
	}

	/**
	 * The episode whose index is episodeIndex, or null.
	 */
	public Episode getEpisodeByIndex(int episodeIndex) {
		if (episodes != null) {
			for (Episode episode : episodes) {
				if (episode != null && episode.index == episodeIndex) {
					return episode;
				}
			}
		}
		return null;
	}

	/**
	 * The episode holding the part with this id, or null.
	 */
	public Episode getEpisodeByPartId(int partId) {
		// Walks every episode's parts; when part ids repeat, the first episode that contains the
		// id wins.
		if (episodes != null) {
			for (Episode episode : episodes) {
				if (episode != null && episode.parts != null) {
					for (Episode.Part part : episode.parts) {
						if (part != null && part.id == partId) {
							return episode;
						}
					}
				}
			}
		}
		return null;
	}

}
