/*
 * Plain holder with only the nickname read from comment JSON.
 */
package com.alnolia.phone.data;

/**
 * The author of a comment.
 */
public class UserInfo {

	public String nickname;

}
