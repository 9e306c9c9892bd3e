/*
 * Holds an episode's parts and each part's profile URLs, filled either by Gson or by the sized
 * constructors with addPart and addURL. Every lookup scans linearly and skips null slots, so a
 * partly filled array is harmless.
 */
package com.alnolia.phone.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One episode of an EpisodeList: its parts, each playable in several profiles (qualities).
 */
public class Episode implements Serializable {

	private static final long serialVersionUID = 1L;

	public int index;
	public String label;
	public String title;
	public Part[] parts;
	public boolean isDownloaded;
	public boolean isDownloading;

	public Episode() {
	}

	/**
	 * The no-arg constructor leaves parts null, so addPart needs this one; a slot outside
	 * 0..partCount-1 throws ArrayIndexOutOfBoundsException.
	 */
	public Episode(int partCount) {
		parts = new Part[partCount];
	}

	public void addPart(Part part, int slot) {
		parts[slot] = part;
	}

	/**
	 * The part whose index is partIndex, or null.
	 */
	public Part getPartByIndex(int partIndex) {
		if (parts != null) {
			for (Part part : parts) {
				if (part != null && part.index == partIndex) {
					return part;
				}
			}
		}
		return null;
	}

	public static class Part implements Serializable {

		private static final long serialVersionUID = 1L;

		public int id;
		public int index;
		private ArrayList<URL> urls;

		public Part() {
		}

		public Part(int urlCount) {
			// This only sets the capacity: the list starts empty, so the first addURL appends
			// whatever its slot.
			urls = new ArrayList<URL>(urlCount);
		}

		public void addURL(URL url, int slot) {
			List<URL> list = getURLS();
			// A slot below the size replaces that entry and any other slot appends, so slot 3 on a
			// one-element list lands at index 1.
			if (slot < list.size()) {
				list.set(slot, url);
			} else {
				list.add(url);
			}
		}

		/**
		 * The part's URLs, one per profile; callers may sort the list in place.
		 */
		public List<URL> getURLS() {
			// Created lazily because a Part made without a count has no list yet.
			if (urls == null) {
				urls = new ArrayList<URL>();
			}
			return urls;
		}

		public Set<Integer> getProfiles() {
			// Collected in a set, so several URLs with one profile count once.
			Set<Integer> profiles = new HashSet<Integer>();
			for (URL url : getURLS()) {
				if (url != null) {
					profiles.add(url.profile);
				}
			}
			return profiles;
		}

		/**
		 * The URL of the given profile, or null when the part has none.
		 */
		public URL getURLByProfile(int profile) {
			for (URL url : getURLS()) {
				if (url != null && url.profile == profile) {
					return url;
				}
			}
			return null;
		}

		/**
		 * profile: 1 smooth, 2 base, 3 high, 4 full HD, 5 blue-ray; videoid is what blue-ray
		 * authorisation asks for.
		 */
		public static class URL implements Serializable {

			private static final long serialVersionUID = 1L;

			public int profile;
			public String url;
			public int videoid;

		}
	}

}
