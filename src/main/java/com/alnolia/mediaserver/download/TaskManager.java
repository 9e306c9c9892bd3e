/*
 * Manages HTTP download tasks: an ordered id-to-task table, a FIFO queue of waiting tasks, and one
 * Worker thread per running task. Every public method and callback locks the manager. Each change
 * calls schedule(), which moves queued tasks to running up to MAX_RUNNING, and then save().
 * Workers report through onStarted, onProgress and onFinished, which drop any report from a worker
 * no longer attached to its task. The constructor calls load() before registering with
 * DownloadEngine, so a manager is registered with its saved tasks already in place.
 */
package com.alnolia.mediaserver.download;

import android.os.Environment;

import com.alnolia.log.Logger;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The download engine behind MediaServer: fetches each task's url over HTTP into
 * <external storage>/.movies/<id>/<fileName> on a worker thread, one task at a time (the others
 * wait in state 0). A paused task continues from its file's length with a Range request. Tasks
 * are kept in <external storage>/.movies/.tasks, so ids and states survive a restart; a task that
 * was waiting or running comes back paused.
 */
public class TaskManager extends DownloadManager2.Stub {
	private static final Logger logger = Logger.getLogger(TaskManager.class);

	static final String MOVIES_DIR = ".movies";
	private static final String STATE_FILE = ".tasks";
	/**
	 * schedule() never lets more than this many tasks run at once.
	 */
	private static final int MAX_RUNNING = 1;
	/** Space that must stay free on the storage to add or start a task. */
	private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;
	/**
	 * Both timeouts are in milliseconds; the read timeout bounds how long a stalled read blocks a
	 * cancelled worker.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Milliseconds between saves of progress during a download, so the state file is not rewritten
	 * on every buffer.
	 */
	private static final long SAVE_INTERVAL = 5000;

	private final File root;
	/**
	 * Insertion order fixes the order of getAllTasks, findByUrl's scan and the saved list.
	 */
	private final LinkedHashMap<Long, Task> tasks = new LinkedHashMap<Long, Task>();
	/** Tasks in state 0, in the order they were started. */
	private final LinkedList<Task> queue = new LinkedList<Task>();
	/**
	 * Ids are never reused: load() sets this past the largest saved id.
	 */
	private long nextId = 1;

	private static class Task {
		final TaskInfo info;
		/**
		 * Only stored and persisted here; nothing in this class reads it for a decision.
		 */
		boolean punchFlag;
		/**
		 * The thread currently downloading this task, or null. Callbacks compare against it by
		 * identity, so clearing it silences an old worker.
		 */
		Worker worker;

		Task(TaskInfo info) {
			this.info = info;
		}
	}

	public TaskManager() {
		root = Environment.getExternalStorageDirectory();
		load();
		DownloadEngine.register(this);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private File moviesDir() {
		return new File(root, MOVIES_DIR);
	}

	private File taskDir(long id) {
		return new File(moviesDir(), Long.toString(id));
	}

	private File taskFile(TaskInfo info) {
		return new File(taskDir(info.id), info.fileName);
	}

	private boolean hasSpaceFor(long bytes) {
		// Negative sizes count as 0, so an unknown total (-1) only needs the minimum reserve.
		// Example: 50 MiB usable and 45 MiB needed leaves 5 MiB, below 10 MiB, so the answer is
		// false.
		return root.getUsableSpace() - Math.max(bytes, 0) >= MIN_FREE_SPACE;
	}

	private Task findByUrl(String url) {
		for (Task t : tasks.values()) {
			// A null url never matches, because equals(null) is false.
			if (t.info.url != null && t.info.url.equals(url)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public synchronized int addTask(String url, String name, boolean autoStart) {
		// Return codes: 1 storage not mounted, 3 url already present, 4 too little free space, 0
		// added. The task folder is not made here; the worker creates it.
		if (!isStorageMounted()) {
			return 1;
		}
		if (findByUrl(url) != null) {
			return 3;
		}
		if (!hasSpaceFor(0)) {
			return 4;
		}
		TaskInfo info = new TaskInfo();
		info.id = nextId++;
		info.url = url;
		info.fileName = name;
		info.state = TaskInfo.STATE_PAUSED;
		Task task = new Task(info);
		tasks.put(info.id, task);
		logger.info("task {} added: {} -> {}", info.id, url, name);
		if (autoStart) {
			info.state = TaskInfo.STATE_WAITING;
			queue.add(task);
			// schedule() may start the worker before save(), so the saved state already shows it
			// running.
			schedule();
		}
		save();
		return 0;
	}

	@Override
	public synchronized long getTaskId(String url) {
		Task t = findByUrl(url);
		return t == null ? TaskInfo.INVALID_ID : t.info.id;
	}

	@Override
	public synchronized TaskInfo getTask(long taskId) {
		Task t = tasks.get(taskId);
		// Returns a new TaskInfo built from the stored one, not the stored object, so callers do
		// not hold the live record.
		return t == null ? null : new TaskInfo(t.info);
	}

	@Override
	public synchronized TaskInfo[] getAllTasks() {
		TaskInfo[] result = new TaskInfo[tasks.size()];
		int i = 0;
		for (Task t : tasks.values()) {
			result[i++] = new TaskInfo(t.info);
		}
		return result;
	}

	@Override
	public synchronized TaskInfo findTaskByUrl(String url) {
		Task t = findByUrl(url);
		return t == null ? null : new TaskInfo(t.info);
	}

	@Override
	public synchronized int startTask(long taskId) {
		Task t = tasks.get(taskId);
		if (t == null) {
			return 2;
		}
		int state = t.info.state;
		// A task that is already queued, running or done counts as a success with no change; only
		// paused and failed tasks are restarted.
		if (state == TaskInfo.STATE_WAITING || state == TaskInfo.STATE_RUNNING
				|| state == TaskInfo.STATE_FINISHED) {
			return 0;
		}
		if (!isStorageMounted()) {
			return 1;
		}
		File dir = taskDir(taskId);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			// Code 2 is used both for an unknown id and for a folder that cannot be made.
			return 2;
		}
		// Only the remaining bytes need room, e.g. 700 MB total with 300 MB done checks for 400
		// MB.
		if (!hasSpaceFor(t.info.totalSize - t.info.downloadedSize)) {
			return 4;
		}
		t.info.state = TaskInfo.STATE_WAITING;
		t.info.errorCode = TaskInfo.ERROR_NONE;
		queue.add(t);
		schedule();
		save();
		return 0;
	}

	@Override
	public synchronized void stopTask(long taskId) {
		Task t = tasks.get(taskId);
		if (t == null) {
			return;
		}
		if (t.info.state == TaskInfo.STATE_WAITING || t.info.state == TaskInfo.STATE_RUNNING) {
			pause(t);
			// Frees the slot so the next waiting task starts.
			schedule();
			save();
		}
	}

	@Override
	public synchronized void deleteTask(long taskId, boolean deleteFile) {
		Task t = tasks.remove(taskId);
		if (t == null) {
			return;
		}
		queue.remove(t);
		if (t.worker != null) {
			// After cancel the worker writes nothing more, so its folder can go now.
			t.worker.cancel();
			// Clearing the reference makes any report the worker already has in flight fail the
			// identity check.
			t.worker = null;
		}
		if (deleteFile) {
			deleteRecursively(taskDir(taskId));
		}
		schedule();
		save();
		logger.info("task {} deleted, file {}", taskId, deleteFile ? "deleted" : "kept");
	}

	@Override
	public synchronized void setTaskFlag(long taskId, boolean punchFlag) {
		Task t = tasks.get(taskId);
		if (t != null) {
			t.punchFlag = punchFlag;
			save();
		}
	}

	/**
	 * Pauses every waiting or running task, e.g. when the engine is released.
	 */
	public synchronized void stopAll() {
		for (Task t : tasks.values()) {
			if (t.info.state == TaskInfo.STATE_WAITING || t.info.state == TaskInfo.STATE_RUNNING) {
				// No schedule() follows, since every waiting task is paused here and the queue
				// ends up empty.
				pause(t);
			}
		}
		save();
	}

	/**
	 * Storage came back: reads the saved tasks if none were found at start.
	 */
	public synchronized void onMediaMounted() {
		if (tasks.isEmpty()) {
			load();
		}
	}

	private void pause(Task t) {
		queue.remove(t);
		t.info.state = TaskInfo.STATE_PAUSED;
		t.info.speed = 0;
		if (t.worker != null) {
			// cancel() only raises the flag; the thread finishes on its own, and its later reports
			// are ignored once worker is null.
			t.worker.cancel();
			t.worker = null;
		}
	}

	private void schedule() {
		// Running tasks are counted from the table rather than tracked, so there is no counter to
		// drift. Callers hold the lock.
		int running = 0;
		for (Task t : tasks.values()) {
			if (t.info.state == TaskInfo.STATE_RUNNING) {
				running++;
			}
		}
		while (running < MAX_RUNNING && !queue.isEmpty()) {
			Task t = queue.removeFirst();
			t.info.state = TaskInfo.STATE_RUNNING;
			t.info.speed = 0;
			// The Worker captures the url and file path now, so the task runs with the values
			// present at this moment.
			t.worker = new Worker(t);
			t.worker.start();
			running++;
		}
	}

	private synchronized void onStarted(Task t, Worker w, long totalSize, long downloaded) {
		if (t.worker != w) {
			return;
		}
		t.info.totalSize = totalSize;
		t.info.downloadedSize = downloaded;
		save();
	}

	private synchronized void onProgress(Task t, Worker w, long downloaded, int speed, boolean persist) {
		if (t.worker != w) {
			return;
		}
		t.info.downloadedSize = downloaded;
		// -1 means no new measurement yet, so the last speed is kept.
		if (speed >= 0) {
			t.info.speed = speed;
		}
		if (persist) {
			save();
		}
	}

	private synchronized void onFinished(Task t, Worker w, int errorCode) {
		if (t.worker != w) {
			return;
		}
		t.worker = null;
		t.info.speed = 0;
		if (errorCode == TaskInfo.ERROR_NONE) {
			t.info.state = TaskInfo.STATE_FINISHED;
			// Fixes the size of downloads whose length was unknown (-1).
			t.info.totalSize = t.info.downloadedSize;
			logger.info("task {} finished, {} bytes", t.info.id, t.info.downloadedSize);
		} else {
			t.info.state = TaskInfo.STATE_FAILED;
			t.info.errorCode = errorCode;
			logger.warn("task {} failed, error {}", t.info.id, errorCode);
		}
		// Fills the slot this task just freed.
		schedule();
		save();
	}

	/**
	 * Downloads one task once; a new Worker is made each time the task runs. Once cancel() has
	 * returned the worker touches no file and reports nothing; a read blocked on a stalled server
	 * ends at the next data or at the read timeout.
	 */
	private class Worker extends Thread {
		private final Task task;
		private final String url;
		private final File file;
		/**
		 * Guarded by the worker's own monitor. download() checks it and touches the file inside
		 * the same lock, so cancel() waits for a write in progress.
		 */
		private boolean cancelled;

		Worker(Task task) {
			super("download-" + task.info.id);
			setDaemon(true);
			this.task = task;
			this.url = task.info.url;
			this.file = taskFile(task.info);
		}

		synchronized void cancel() {
			cancelled = true;
		}

		private synchronized boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void run() {
			int error;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				error = download(c);
			} catch (IOException e) {
				if (!isCancelled()) {
					logger.warn("task {}: {}", task.info.id, e.toString());
				}
				// The failure's message decides between a full disk and a network error.
				error = isNoSpace(e) ? TaskInfo.ERROR_NO_SPACE : TaskInfo.ERROR_NETWORK;
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			// A cancelled worker reports nothing, and its task has already been paused or deleted.
			if (!isCancelled()) {
				onFinished(task, this, error);
			}
		}

		private int download(HttpURLConnection c) throws IOException {
			File dir = file.getParentFile();
			long offset;
			synchronized (this) {
				if (cancelled) {
					return TaskInfo.ERROR_NONE;
				}
				if (!dir.isDirectory() && !dir.mkdirs()) {
					return TaskInfo.ERROR_BAD_PATH;
				}
				// An existing partial file sets the resume point; a missing file starts at 0.
				offset = file.isFile() ? file.length() : 0;
			}
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			if (offset > 0) {
				c.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = c.getResponseCode();
			long length = c.getContentLengthLong();
			long total;
			boolean append;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
				// Example: offset 400 and "bytes 400-999/1000" give 1000. Without the header, a
				// 600-byte body gives 400 + 600 = 1000, and an unknown length gives -1.
				total = totalFromContentRange(c.getHeaderField("Content-Range"),
						length < 0 ? -1 : offset + length);
			} else if (code == HttpURLConnection.HTTP_OK) {
				append = false;
				// The server ignored the Range and sent the whole body, so the file is rewritten
				// from byte 0 (append false truncates it).
				offset = 0;
				total = length;
			} else if (code == 416 && offset > 0) {
				// The file already holds every byte.
				onStarted(task, this, offset, offset);
				return TaskInfo.ERROR_NONE;
			} else {
				logger.warn("task {}: HTTP {} for {}", task.info.id, code, url);
				return TaskInfo.ERROR_NETWORK;
			}
			// Checked only when the total is known, and only for bytes not yet on disk.
			if (total > 0 && !hasSpaceFor(total - offset)) {
				return TaskInfo.ERROR_NO_SPACE;
			}
			onStarted(task, this, total, offset);

			long downloaded = offset;
			InputStream in = c.getInputStream();
			OutputStream out;
			synchronized (this) {
				if (cancelled) {
					in.close();
					// Cancelled while connecting: the file is never opened.
					return TaskInfo.ERROR_NONE;
				}
				out = new FileOutputStream(file, append);
			}
			try {
				byte[] buffer = new byte[64 * 1024];
				long windowStart = System.currentTimeMillis();
				long windowBytes = 0;
				long lastSave = windowStart;
				int n;
				while ((n = in.read(buffer)) != -1) {
					synchronized (this) {
						if (cancelled) {
							// run() sees the flag and skips onFinished, so this value is never
							// reported.
							return TaskInfo.ERROR_NONE;
						}
						out.write(buffer, 0, n);
					}
					downloaded += n;
					windowBytes += n;
					long now = System.currentTimeMillis();
					int speed = -1;
					if (now - windowStart >= 1000) {
						// Bytes per second over a window of at least one second, e.g. 300,000
						// bytes in 1,200 ms gives 250,000.
						speed = (int) (windowBytes * 1000 / (now - windowStart));
						windowStart = now;
						windowBytes = 0;
					}
					boolean persist = now - lastSave >= SAVE_INTERVAL;
					if (persist) {
						lastSave = now;
					}
					onProgress(task, this, downloaded, speed, persist);
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && downloaded < total) {
				logger.warn("task {}: connection closed at {} of {}", task.info.id, downloaded, total);
				// The partial file stays, so the next start resumes from its length with a Range
				// request. With an unknown total, any end of the stream counts as success.
				return TaskInfo.ERROR_NETWORK;
			}
			return TaskInfo.ERROR_NONE;
		}
	}

	/**
	 * "bytes 100-199/1000" gives 1000; an unknown total ("*") or a missing header gives fallback.
	 */
	private static long totalFromContentRange(String contentRange, long fallback) {
		if (contentRange != null) {
			// The last slash separates the total from the byte range.
			int slash = contentRange.lastIndexOf('/');
			if (slash >= 0) {
				try {
					return Long.parseLong(contentRange.substring(slash + 1).trim());
				} catch (NumberFormatException e) {
					// unknown total
				}
			}
		}
		return fallback;
	}

	private static boolean isNoSpace(IOException e) {
		String message = e.getMessage();
		// The failure is recognised by its message text, so only errors whose message carries one
		// of these phrases become ERROR_NO_SPACE.
		return message != null && (message.contains("ENOSPC") || message.contains("No space left"));
	}

	private static void deleteRecursively(File file) {
		// Depth first, so folders are empty before they are deleted. listFiles gives null for
		// plain or missing files. Failures are logged, never thrown.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (file.exists() && !file.delete()) {
			logger.warn("could not delete {}", file);
		}
	}

	/**
	 * Writes the task list to <external storage>/.movies/.tasks. Called with the lock held.
	 */
	private void save() {
		File dir = moviesDir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			// With no folder the save is silently skipped; speed is never saved.
			return;
		}
		try {
			JSONArray list = new JSONArray();
			for (Task t : tasks.values()) {
				TaskInfo info = t.info;
				JSONObject o = new JSONObject();
				o.put("id", info.id);
				o.put("url", info.url);
				o.put("fileName", info.fileName);
				o.put("state", info.state);
				o.put("totalSize", info.totalSize);
				o.put("downloadedSize", info.downloadedSize);
				o.put("errorCode", info.errorCode);
				o.put("punchFlag", t.punchFlag);
				list.put(o);
			}
			JSONObject state = new JSONObject();
			state.put("nextId", nextId);
			state.put("tasks", list);
			File tmp = new File(dir, STATE_FILE + ".tmp");
			Files.write(tmp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
			// The write goes to .tasks.tmp first, so an interrupted write leaves the previous
			// .tasks untouched.
			if (!tmp.renameTo(new File(dir, STATE_FILE))) {
				logger.warn("could not save tasks");
			}
		} catch (JSONException e) {
			logger.warn(e);
		} catch (IOException e) {
			logger.warn(e);
		}
	}

	private void load() {
		File file = new File(moviesDir(), STATE_FILE);
		if (!file.isFile()) {
			return;
		}
		// A JSON error partway through keeps the tasks read so far and leaves nextId unchanged.
		try {
			JSONObject state = new JSONObject(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8));
			JSONArray list = state.getJSONArray("tasks");
			long maxId = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				TaskInfo info = new TaskInfo();
				info.id = o.getLong("id");
				info.url = o.getString("url");
				info.fileName = o.getString("fileName");
				info.state = o.getInt("state");
				info.totalSize = o.getLong("totalSize");
				info.downloadedSize = o.getLong("downloadedSize");
				info.errorCode = o.getInt("errorCode");
				if (info.state == TaskInfo.STATE_WAITING || info.state == TaskInfo.STATE_RUNNING) {
					// No worker survives a restart.
					info.state = TaskInfo.STATE_PAUSED;
				}
				if (info.state != TaskInfo.STATE_FINISHED) {
					File data = taskFile(info);
					// Saved progress may lag by up to SAVE_INTERVAL, so the file's real length is
					// used instead; Range resumes from that length.
					info.downloadedSize = data.isFile() ? data.length() : 0;
				}
				Task t = new Task(info);
				// Entries without the key load as false.
				t.punchFlag = o.optBoolean("punchFlag");
				tasks.put(info.id, t);
				maxId = Math.max(maxId, info.id);
			}
			// Example: saved nextId 3 with a task id 7 gives 8.
			nextId = Math.max(state.getLong("nextId"), maxId + 1);
			logger.info("{} tasks loaded", tasks.size());
		} catch (JSONException e) {
			logger.warn(e);
		} catch (IOException e) {
			logger.warn(e);
		}
	}
}
