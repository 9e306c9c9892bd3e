/*
 * init builds the .movies path under external storage and makes the folder when the storage is
 * mounted.
 */
package com.alnolia.storage;

import android.content.Context;
import android.os.Environment;

import com.alnolia.log.Logger;

import java.io.File;

/**
 * The storage the downloads go to: the external storage root, whose ".movies" folder holds one
 * folder per task.
 */
public class StorageManager {
	private static final Logger logger = Logger.getLogger(StorageManager.class);

	private File downloadDir;

	/**
	 * Finds the download folder and creates it when the storage is mounted.
	 */
	public void init(Context context) {
		this.downloadDir = new File(Environment.getExternalStorageDirectory(), ".movies");
		// When the storage is not mounted the path is kept but nothing is created; a failed mkdirs
		// is only logged.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& !downloadDir.isDirectory() && !downloadDir.mkdirs()) {
			logger.warn("cannot create {}", downloadDir);
		}
	}
}
