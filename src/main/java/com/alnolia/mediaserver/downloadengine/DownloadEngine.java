/*
 * Holds the process-wide peer id, kept in the "download_engine" preferences, and a registry of
 * TaskManagers. TaskManager registers itself in its constructor. release() pauses all registered
 * managers and then forgets them, so only managers built afterwards are reached by later calls.
 * onMediaMounted passes the storage event on to each registered manager.
 */
package com.alnolia.mediaserver.downloadengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnolia.log.Logger;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.phone.module.ModuleConfig;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide side of the download engine: the peer id this client sends to the servers, and the
 * task managers the media server created (paused on release, told when storage is mounted).
 */
public final class DownloadEngine {
	private static final Logger logger = Logger.getLogger(DownloadEngine.class);
	private static final String PREFERENCES = "download_engine";
	private static final String KEY_PEER_ID = "peer_id";

	/**
	 * Copy-on-write lets release and onMediaMounted loop without a lock while register adds from
	 * another thread.
	 */
	private static final List<TaskManager> managers = new CopyOnWriteArrayList<TaskManager>();
	private static String peerId;

	private DownloadEngine() {
	}

	/**
	 * Reads the peer id kept in the preferences, or makes one (16 hex digits) on first start.
	 */
	public static synchronized void init(Context context, ModuleConfig config) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		peerId = preferences.getString(KEY_PEER_ID, null);
		if (peerId == null) {
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte becomes two uppercase hex digits, so 8 bytes give 16 characters.
				sb.append(String.format(Locale.US, "%02X", b));
			}
			peerId = sb.toString();
			// commit writes synchronously, so the id is stored before init returns and is reused
			// on every later start.
			preferences.edit().putString(KEY_PEER_ID, peerId).commit();
		}
		logger.info("init, peer id {}", peerId);
	}

	/**
	 * Pauses every running task; their state stays on disk for the next start.
	 */
	public static void release() {
		logger.info("release.");
		for (TaskManager manager : managers) {
			manager.stopAll();
		}
		// Managers built later re-register through their constructors.
		managers.clear();
	}

	public static void onMediaMounted(Context context) {
		logger.info("media mounted.");
		for (TaskManager manager : managers) {
			manager.onMediaMounted();
		}
	}

	/**
	 * Empty before init.
	 */
	public static synchronized String getPeerID() {
		return peerId == null ? "" : peerId;
	}

	public static void register(TaskManager manager) {
		managers.add(manager);
	}
}
