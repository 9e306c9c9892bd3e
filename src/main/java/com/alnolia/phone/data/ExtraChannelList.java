/*
 * Wraps the array of extra channel entries read from one answer.
 */
package com.alnolia.phone.data;

public class ExtraChannelList {

	public ExtraChannelInfo[] items;

}
