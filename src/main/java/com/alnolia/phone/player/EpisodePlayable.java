/*
 * Wraps one part of one episode from an episode list as a playable source with a selectable
 * quality profile. The constructor resolves the episode, then the part, then that part's profile
 * set, and picks a default profile. setProfile and the part-stepping methods change that state in
 * place, and getUrl, getPlayUrl and getTitle read it on each call.
 */
package com.alnolia.phone.player;

import android.text.TextUtils;

import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.download.DownloadUtils;

import java.util.List;
import java.util.Set;

/**
 * This class wraps an episode.
 * 
 */
public class EpisodePlayable implements PlaySource {

	/**
	 * profile is the selected quality profile: 0 when the part offers none of 1 to 5, and -1 when
	 * setProfile finds no profile to fall back to.
	 */
	private int listId, listType, productId, partIndex, profile;
	private boolean downloadable;
	
	private String listTitle;
	private Episode episode;
	private Episode.Part part;

	private Set<Integer> profiles;

	/**
	 * Pass in the episode ordinal
	 */
	public EpisodePlayable(EpisodeList episodeList, int episodeIndex, int partIndex) {
		this.listId = episodeList.id;
		this.listType = episodeList.type;	
		this.downloadable = episodeList.downloadable;
		this.listTitle = episodeList.title;
		this.productId = episodeList.productId;
		this.episode = episodeList.getEpisodeByIndex(episodeIndex);
		this.partIndex = partIndex;

		// Order matters here: part comes from the episode, profiles come from the part, and
		// defaultProfile reads profiles.
		this.part = this.episode.getPartByIndex(this.partIndex);
		this.profiles = this.part.getProfiles();
				
		this.profile = defaultProfile();
	}
	/**
	 * 根据配置文件获得part url
	 */
	private String urlForProfile(int profile) {
		Episode.Part.URL urlObj = part.getURLByProfile(profile); 
		return urlObj == null ? null : urlObj.url;
	}

	/**
	 * 返回part index的描述
	 */
	private String partLabel() {
		// Counts the episode's parts but uses the part's own index field. One part gives an empty
		// label, two give 上/下, three give 上/中/下, and more give the one-based number, e.g. index 3
		// of 5 gives "4".
		int partCount = this.episode.parts.length, index = this.part.index;
		
		return partCount == 1 ? "" : (partCount == 2 ? (index == 0 ? "上" : "下") : (partCount == 3 ? (index == 0 ? "上" : (index == 1 ? "中" : "下")) : String.valueOf(index+1)));
	}

	/**
	 * Picks the lowest of profiles 1 to 5 that the part offers, e.g. {2, 4} gives 2; none of them
	 * gives 0.
	 */
	private int defaultProfile() {
		if (this.profiles.contains(1))
			return 1;
		else if (this.profiles.contains(2))
			return 2;
		else if (this.profiles.contains(3))
			return 3;
		else if (this.profiles.contains(4))
			return 4;
		else if (this.profiles.contains(5))
			return 5;
		else 
			return 0;
	}

	@Override
	public int getProfile() {
		return profile;
	}

	@Override
	public void setProfile(int profile) {
		// A request for the current profile changes nothing. Otherwise a missing profile falls to
		// the nearest higher one up to 5, then to the nearest lower one down to 1. With {1, 3},
		// asking for 2 gives 3; with {1}, asking for 4 gives 1; with no match, profile stays -1.
		if (profile != this.profile) {
			this.profile = -1;
	
			if (!this.hasProfile(profile)) {
				for (int i = profile + 1; i <= 5; i++) {
					if (this.hasProfile(i)) {
						this.profile = i;
						break;
					}
				}
				if (this.profile == -1) {
					for (int i = profile - 1; i >= 1; i--) {
						if (this.hasProfile(i)) {
							this.profile = i;
							break;
						}
					}
				}
			} else {
				this.profile = profile;
			}
		}
	}

	/**
	 * 根据配置文件获得配置url
	 */
	@Override
	public String getUrlByProfile(int profile) {
		Episode.Part.URL urlObj = part.getURLByProfile(profile); 
		return urlObj == null ? null : urlObj.url;
	}
	
	@Override
	public boolean hasSeveralProfiles() {
		return this.profiles.size() > 1;
	}

	@Override
	public String getTitle() {
		StringBuilder sb = new StringBuilder();

		// Empty pieces are skipped, but later pieces still get a leading space, so an empty list
		// title with episode "E1" gives " E1".
		if (!TextUtils.isEmpty(getListTitle()))
			sb.append(getListTitle());
		
		if (!TextUtils.isEmpty(getEpisodeTitle()))
			sb.append(" ").append(getEpisodeTitle());
		
		if (!TextUtils.isEmpty(partLabel()))
			sb.append(" ").append(partLabel());
		
		return sb.toString();
	}
	/**
	 * 该配置是否存在
	 */
	public boolean hasProfile(int profile) {
		return this.profiles.contains(profile);
	}

	@Override
	public boolean isDownloadable() {
		return downloadable;
	}

	@Override
	public String getUrl() {
		return this.getUrlByProfile(profile);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void moveToPreviousPart() {
		if (this.hasPreviousPart()) {
			this.partIndex--;
			// profile is left as it was, even if the new part's profiles lack it.
			this.part = episode.getPartByIndex(partIndex);
			this.profiles = this.part.getProfiles();
		}
	}

	@Override
	public void moveToNextPart() {
		// Steps forward one part unless at the last, with the same profile handling as moveToPreviousPart.
		if (this.hasNextPart()) {
			this.partIndex++;
			this.part = episode.getPartByIndex(partIndex);
			this.profiles = this.part.getProfiles();
		}
	}

	@Override
	public boolean hasPreviousPart() {
		return this.partIndex > 0;
	}

	@Override
	public boolean hasNextPart() {
		return this.partIndex < this.episode.parts.length - 1;
	}

	public int getPartIndex() {
		return this.partIndex;
	}

	public Episode getEpisode() {
		return this.episode;
	}

	public Episode.Part getPart() {
		return this.part;
	}

	public int getListType() {
		return listType;
	}

	public int getListId() {
		return listId;
	}

	public int getProductId() {
		return productId;
	}

	public int getEpisodeIndex() {
		return this.episode.index;
	}

	public String getEpisodeTitle() {
		return this.episode.title;
	}

	public String getListTitle() {
		return listTitle;
	}

	public String getPlayUrl() {
		String url = this.urlForProfile(profile);
		return url == null ? this.getUrl() : url;
	}
	
	public boolean isCached() {
		return DownloadUtils.isPartDownloading(this.episode, this.partIndex);
	}



	public List<Episode.Part.URL> getUrls() {
		return this.part.getURLS();
	}

}
