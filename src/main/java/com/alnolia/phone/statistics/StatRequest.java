/*
 * Collects ordered form parameters and renders them as a UTF-8 URL-encoded query string. The key
 * goes in as "u", and each value is named "u" plus the count of parameters so far, so
 * "android_action" followed by "a" gives u=android_action&u1=a.
 */
package com.alnolia.phone.statistics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class StatRequest {
	private List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	
	public StatRequest(String key) {
		addParam("u", key);
	}

	private void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}
	
	public void putInt(int value) {
		putString(Integer.toString(value));
	}
	
	public void putLong(long value) {
		putString(Long.toString(value));
	}
	
	public void putBoolean(Boolean value) {
		putString(value ? "1" : "0");
	}
	
	public void putString(String value) {
		addParam("u"+params.size(), value);
	}

	@Override
	public String toString() {
		return URLEncodedUtils.format(params, "utf-8");
	}
	
}
