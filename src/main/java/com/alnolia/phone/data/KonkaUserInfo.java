/*
 * Plain holder for the offered account's name, password and VIP days.
 */
package com.alnolia.phone.data;

/**
 * The partner trial account offered to this device.
 */
public class KonkaUserInfo {

	public String userName;
	public String loginPwd;
	public int vipDays;

}
