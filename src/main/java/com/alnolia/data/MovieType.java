/*
 * Names the two short-video type codes. isShortVideo returns true only for 102 or 103, and any
 * other type, such as 101, gives false.
 */
package com.alnolia.data;

/**
 * Movie.type values that are not ordinary films or series.
 */
public class MovieType {

	public static final int NEWS = 102;
	public static final int MTV = 103;

	/**
	 * News clips and MTVs are short videos: no detail page, their episodes come from static JSON.
	 */
	public static boolean isShortVideo(int type) {
		return type == NEWS || type == MTV;
	}

}
