package com.alnolia.stubs;

import com.alnolia.mediaserver.MediaServer;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native local media server that com.alnolia.mediaserver.MediaServer binds
 * (its native init, run, getHttpListenPort and fini): a Robolectric shadow (robolectric.properties
 * "shadows=") that serves HTTP on 127.0.0.1 in Java. GET/HEAD with Range support for
 * /.movies/<id>/<file> (and any other path) under the download folder given to init, for absolute
 * file paths, and a relay for /http://... URLs. It binds the port asked for, or a free one when
 * that is busy; getHttpListenPort reports the real port. One server per process, as the native
 * library had: init stops the previous one.
 */
@Implements(value = MediaServer.class, isInAndroidSdk = false)
public class ShadowMediaServer extends ShadowService {
	private static ServerSocket serverSocket;
	private static Thread acceptThread;
	private static File root;

	@Implementation
	protected static synchronized int init(int port, String downloadDir) {
		fini();
		root = new File(downloadDir);
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			try {
				socket.bind(new InetSocketAddress(loopback, port));
			} catch (IOException busy) {
				socket.close();
				socket = new ServerSocket();
				socket.bind(new InetSocketAddress(loopback, 0));
			}
			serverSocket = socket;
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized void fini() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignored) {
			}
			serverSocket = null;
		}
		// The port is free only once the accepting thread has left accept().
		if (acceptThread != null && acceptThread != Thread.currentThread()) {
			try {
				acceptThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		acceptThread = null;
	}

	@Implementation
	protected static synchronized int getHttpListenPort() {
		return serverSocket == null ? 0 : serverSocket.getLocalPort();
	}

	/** Accepts connections until fini closes the socket. */
	@Implementation
	protected static void run() {
		ServerSocket socket;
		File dir;
		synchronized (ShadowMediaServer.class) {
			socket = serverSocket;
			dir = root;
			acceptThread = Thread.currentThread();
		}
		if (socket == null) {
			return;
		}
		while (!socket.isClosed()) {
			final Socket client;
			try {
				client = socket.accept();
			} catch (IOException e) {
				return;
			}
			final File base = dir;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(client, base);
				}
			}, "mediaserver-client");
			t.setDaemon(true);
			t.start();
		}
	}

	private static void serve(Socket client, File base) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			Map<String, String> headers = new LinkedHashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
							line.substring(colon + 1).trim());
				}
			}
			int space = requestLine.indexOf(' ');
			int version = requestLine.lastIndexOf(" HTTP/");
			if (space < 0 || version <= space) {
				status(out, 400, "Bad Request");
				return;
			}
			String method = requestLine.substring(0, space);
			boolean head = "HEAD".equals(method);
			if (!head && !"GET".equals(method)) {
				status(out, 405, "Method Not Allowed");
				return;
			}
			String target = requestLine.substring(space + 1, version).trim();
			String range = headers.get("range");
			if (target.startsWith("/http://") || target.startsWith("/https://")) {
				relay(out, target.substring(1), range, head);
				return;
			}
			int query = target.indexOf('?');
			String path = decode(query >= 0 ? target.substring(0, query) : target);
			File file = new File(base, path);
			if (!file.isFile()) {
				file = new File(path);
			}
			if (!file.isFile()) {
				status(out, 404, "Not Found");
				return;
			}
			sendFile(out, file, range, head);
		} catch (IOException ignored) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void sendFile(OutputStream out, File file, String range, boolean head)
			throws IOException {
		long length = file.length();
		long start = 0;
		long end = length - 1;
		boolean partial = false;
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String spec = range.substring(6).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					long suffix = Long.parseLong(spec.substring(1));
					start = Math.max(0, length - suffix);
				} else if (dash > 0) {
					start = Long.parseLong(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
					}
				}
				partial = dash >= 0;
			} catch (NumberFormatException e) {
				partial = false;
				start = 0;
				end = length - 1;
			}
			if (partial && (start >= length || start > end)) {
				String h = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
				out.write(h.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return;
			}
		}
		long count = end - start + 1;
		StringBuilder h = new StringBuilder();
		h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
		h.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
		h.append("Accept-Ranges: bytes\r\n");
		h.append("Content-Length: ").append(Math.max(count, 0)).append("\r\n");
		if (partial) {
			h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/')
					.append(length).append("\r\n");
		}
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head && count > 0) {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				raf.seek(start);
				byte[] buffer = new byte[64 * 1024];
				long left = count;
				while (left > 0) {
					int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (n < 0) {
						break;
					}
					out.write(buffer, 0, n);
					left -= n;
				}
			} finally {
				raf.close();
			}
		}
		out.flush();
	}

	private static void relay(OutputStream out, String url, String range, boolean head)
			throws IOException {
		HttpURLConnection c;
		int code;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(head ? "HEAD" : "GET");
			if (range != null) {
				c.setRequestProperty("Range", range);
			}
			code = c.getResponseCode();
		} catch (IOException e) {
			status(out, 502, "Bad Gateway");
			return;
		}
		try {
			StringBuilder h = new StringBuilder();
			String message = c.getResponseMessage();
			h.append("HTTP/1.1 ").append(code).append(' ').append(message == null ? "" : message)
					.append("\r\n");
			for (String name : new String[] { "Content-Type", "Content-Length", "Content-Range",
					"Accept-Ranges" }) {
				String value = c.getHeaderField(name);
				if (value != null) {
					h.append(name).append(": ").append(value).append("\r\n");
				}
			}
			h.append("Connection: close\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!head) {
				InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
				if (body != null) {
					try {
						IOUtils.copy(body, out);
					} finally {
						body.close();
					}
				}
			}
			out.flush();
		} finally {
			c.disconnect();
		}
	}

	private static void status(OutputStream out, int code, String message) throws IOException {
		String h = "HTTP/1.1 " + code + " " + message
				+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase(Locale.US);
		if (lower.endsWith(".mp4")) {
			return "video/mp4";
		} else if (lower.endsWith(".flv")) {
			return "video/x-flv";
		} else if (lower.endsWith(".3gp")) {
			return "video/3gpp";
		}
		return "application/octet-stream";
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Percent-decoding of a URL path ("+" stays "+"). */
	private static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] raw = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == '%' && i + 2 < raw.length) {
				int hi = Character.digit(raw[i + 1], 16);
				int lo = Character.digit(raw[i + 2], 16);
				if (hi >= 0 && lo >= 0) {
					bytes.write(hi * 16 + lo);
					i += 2;
					continue;
				}
			}
			bytes.write(raw[i]);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
