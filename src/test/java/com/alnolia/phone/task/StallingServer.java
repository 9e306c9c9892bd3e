/*
 * Runs a loopback HTTP server on a free port. One daemon thread accepts connections and starts a
 * thread for each, which parses the request headers and writes the response. All connection
 * threads share one latch, so release lets every stalled response finish at once. They also share
 * a synchronized list that records Range headers in arrival order. close releases first and then
 * shuts the listening socket, which ends the accept loop.
 */
package com.alnolia.phone.task;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test source for downloads that must be caught mid-way: serves {@link #body} at any path; a
 * request from byte 0 gets the first {@code stallAt} bytes, then the connection is held until
 * {@link #release()}. Requests with a Range get the rest at once. Each request's Range header
 * ("" when absent) is recorded.
 */
class StallingServer implements Closeable {
	/**
	 * 256 KiB of bytes from a fixed seed, the same on every run.
	 */
	final byte[] body = new byte[256 * 1024];
	/**
	 * 65536 bytes, a quarter of the body, are sent before the stall.
	 */
	final int stallAt = 64 * 1024;
	/**
	 * Connection threads add to this list concurrently, hence the synchronized wrapper.
	 */
	final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The latch has one count: once it is released, stalled responses continue and later requests
	 * do not stall.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	private final ServerSocket socket;

	StallingServer() throws IOException {
		new Random(5).nextBytes(body);
		// Port 0 takes any free port, which url reads back; the backlog is 50, and the socket is
		// bound to loopback only.
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}).start();
					} catch (IOException e) {
						// accept throws once close has shut the socket, and that ends this thread.
						return;
					}
				}
			}
		});
		// The thread is a daemon, so a server left open cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	String url(String name) {
		return "http://localhost:" + socket.getLocalPort() + "/" + name;
	}

	void release() {
		released.countDown();
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
					StandardCharsets.ISO_8859_1));
			String range = "";
			// The request line is read and skipped; headers are then read up to the blank line
			// that ends them.
			String line = in.readLine();
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				if (line.toLowerCase().startsWith("range:")) {
					// Drops the six characters of "range:", keeping a value such as
					// "bytes=65536-".
					range = line.substring(6).trim();
				}
			}
			ranges.add(range);
			OutputStream out = client.getOutputStream();
			if (range.isEmpty()) {
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body, 0, stallAt);
				out.flush();
				// Waits for release for at most 20 s and then sends the rest anyway.
				released.await(20, TimeUnit.SECONDS);
				out.write(body, stallAt, body.length - stallAt);
			} else {
				// Only the start of "bytes=N-" is read; any end after the dash is ignored. For
				// example, "bytes=65536-" gives 65536, so 196608 bytes are sent with Content-Range
				// bytes 65536-262143/262144.
				int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
				out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (body.length - from)
						+ "\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/"
						+ body.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(body, from, body.length - from);
			}
			out.flush();
		} catch (IOException e) {
			// the client hung up (paused download)
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Releasing first lets the stalled connection threads finish before the listening socket
		// closes.
		release();
		socket.close();
	}
}
