/*
 * Holds an authority reply made of an overall return code from "rtn" and per-product AuthorityInfo
 * entries from "product".
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductAuthority implements Serializable{

	private static final long serialVersionUID = 7783381752894873779L;

	public static final int USER_CHARGE_SUCCESS = 0;

	public static final int USER_CHARGE_NOTAVALIBLE = 1;

	public static final int USER_CHARGE_ALLNOTAVALIBLE = 2;

	public static final int USER_CHARGE_IPLIMIT = 7;
	
	public static final int USER_CHARGE_IDNOTAVALIBLE = 11;

	public static final int USER_CHARGE_PEERIDNOTAVALIBLE = 12;
	
	public static final int USER_CHARGE_PRODUCTIDNOTAVALIBLE = 13;
	
	@SerializedName(value = "rtn")
	public int state;
	
	@SerializedName(value = "product")
	public AuthorityInfo[] infos;
	
	/**
	 * True only when both the overall state and the entry at index equal USER_CHARGE_SUCCESS. A
	 * null or empty array, or an index at or past its end, gives false instead of throwing.
	 */
	public boolean isAutroity(int index) {
		
		return (state == USER_CHARGE_SUCCESS && infos != null && infos.length > 0 && index < infos.length && infos[index].state == USER_CHARGE_SUCCESS);
	}

}
