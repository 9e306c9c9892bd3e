/*
 * Keeps one mutable StringBuilder, so each append changes this request and toString gives
 * everything appended so far.
 */
package com.alnolia.phone.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a request URL from a base and parameters. The plain style adds a query string
 * (?k=v&k2=v2); style 1 adds path segments (k,v/) to a base that ends with "/", as the list
 * server's URLs are written (act,1/type,movie/).
 */
public class URLRequest {

	public static final int STYLE_QUERY = 0;
	public static final int STYLE_PATH = 1;

	private final StringBuilder url;
	private final int style;
	private boolean hasQuery;

	public URLRequest(String url) {
		this(url, STYLE_QUERY);
	}

	public URLRequest(String url, int style) {
		this.url = new StringBuilder(url);
		this.style = style;
		// If the base already has "?", the first query parameter starts with "&".
		this.hasQuery = url.indexOf('?') >= 0;
	}

	public URLRequest appendQueryParameter(String name, int value) {
		return appendQueryParameter(name, String.valueOf(value));
	}

	public URLRequest appendQueryParameter(String name, String value) {
		if (style == STYLE_PATH) {
			// Names and values are URL-encoded, so a comma inside a value becomes %2C and cannot
			// split the name,value pair.
			url.append(encode(name)).append(',').append(encode(value)).append('/');
		} else {
			url.append(hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(value));
			hasQuery = true;
		}
		return this;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return url.toString();
	}

}
