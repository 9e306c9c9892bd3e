/*
 * A request goes through load, then loadJson, which strips an optional JSONP wrapper, then parse,
 * which maps the text with one shared Gson. The loadObject overloads return that object, or, for a
 * Response type, check its api version and error before unwrapping data. A cookie, once set, is
 * sent with every later request from this instance.
 */
package com.alnolia.phone.data;

import com.alnolia.log.Logger;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a backend URL and reads the answer as text or as JSON. Every failure (network, status
 * other than 200, unreadable JSON) gives null; only an answer in an api version this client
 * cannot read throws InvalidApiVersionException.
 */
public class URLLoader {

	private static final Logger LOG = Logger.getLogger(URLLoader.class);

	/** The major api version this client reads (the URLs say json1_0). */
	private static final int API_MAJOR_VERSION = 1;

	/**
	 * Matches a callback name, parentheses around the payload and an optional semicolon, and
	 * DOTALL lets the payload span lines; for cb({"a":1}); group 1 is {"a":1}.
	 */
	private static final Pattern JSONP = Pattern.compile(
			"^\\s*[A-Za-z_$][\\w$.]*\\s*\\((.*)\\)\\s*;?\\s*$", Pattern.DOTALL);

	private static final Gson GSON = new Gson();

	private String cookie;

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * The body of url, or null.
	 */
	public String load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Both times are in milliseconds; a timeout lands in the catch and gives null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				LOG.warn("load failed. url={} status={}", url, status);
				return null;
			}
			InputStream in = connection.getInputStream();
			String body = IOUtils.toString(in, charsetOf(connection.getContentType()));
			in.close();
			return body;
		} catch (Exception e) {
			LOG.warn("load failed. url={} err={}", url, e.toString());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			// For "text/html; charset=GBK" group 1 is GBK; a missing or unsupported charset falls
			// back to UTF-8.
			Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
			if (m.find() && Charset.isSupported(m.group(1))) {
				return Charset.forName(m.group(1));
			}
		}
		return Charset.forName("UTF-8");
	}

	/**
	 * The JSON of url with a JSONP wrapper f(...) removed, or null.
	 */
	private String loadJson(String url) {
		String body = load(url);
		if (body == null) {
			return null;
		}
		Matcher m = JSONP.matcher(body);
		// A body that does not have the JSONP shape is passed on unchanged.
		return m.matches() ? m.group(1) : body;
	}

	private <T> T parse(String url, Type type) {
		String json = loadJson(url);
		if (json == null) {
			return null;
		}
		try {
			return GSON.fromJson(json, type);
		} catch (RuntimeException e) {
			LOG.warn("bad answer. url={} err={}", url, e.toString());
			return null;
		}
	}

	/**
	 * The whole answer of url read as cls.
	 */
	public <T> T loadObject(String url, Class<T> cls) {
		return parse(url, cls);
	}

	public <T> T loadObject(URLRequest request, Class<T> cls) {
		return loadObject(request.toString(), cls);
	}

	/**
	 * type is a Response&lt;X&gt;; gives its data, or null when the answer has none or reports an
	 * error.
	 */
	@SuppressWarnings("unchecked")
	public <T> T loadObject(String url, Type type) {
		// type must describe a Response subtype; anything else makes this assignment throw
		// ClassCastException, which nothing here catches.
		Response<?> response = parse(url, type);
		if (response == null) {
			return null;
		}
		// Runs before the error check, so a wrong version throws even on an answer that carries an
		// error.
		checkApiVersion(response.apiVersion);
		if (response.error != null) {
			LOG.warn("error answer. url={} code={} message={}", url, response.error.code,
					response.error.message);
			return null;
		}
		// The cast is unchecked, so a caller expecting a class other than the data's gets
		// ClassCastException at its own assignment.
		return (T) response.data;
	}

	public <T> T loadObject(URLRequest request, Type type) {
		return loadObject(request.toString(), type);
	}

	/**
	 * type is a KonkaUserResponse&lt;X&gt;; gives its data when rtn is 0, else null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T loadKonkaResponse(String url, Type type) {
		KonkaUserResponse<?> response = parse(url, type);
		// A missing answer and any nonzero code both give null.
		if (response == null || response.code != 0) {
			return null;
		}
		return (T) response.data;
	}

	private static void checkApiVersion(String apiVersion) {
		if (apiVersion == null) {
			return;
		}
		int major;
		try {
			// "1.0" and "1_2" both give 1 and pass; "2.0" throws, and so does "v1", whose first
			// piece is not a number.
			major = Integer.parseInt(apiVersion.trim().split("[._]")[0]);
		} catch (NumberFormatException e) {
			throw new InvalidApiVersionException(apiVersion);
		}
		if (major != API_MAJOR_VERSION) {
			throw new InvalidApiVersionException(apiVersion);
		}
	}

}
