/*
 * Wraps a generic payload together with a return code mapped from the JSON key "rtn".
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class KonkaUserResponse<T> {

	@SerializedName(value = "rtn")
	public int code;
	
	public T data;

}
