/*
 * Wraps a payload of type T together with the return code read from the JSON key "rtn".
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

/**
 * 数据为jsonp格式的json
 * 
 */
public class JsonpResponse<T> {

	@SerializedName(value = "rtn")
	public int returnCode;
	
	public T data;

}
