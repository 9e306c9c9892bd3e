/*
 * Plain data holder for the area check, with a single field.
 */
package com.alnolia.phone.data;

/**
 * canShow is 1 when the extra channels may be shown in the client's area.
 */
public class ExtraChannelIpResponse {

	public int canShow;

}
