/*
 * Carries a snapshot of one download task across the binder as a Parcelable. Equality and hashing
 * go by task id alone, so two snapshots of the same task at different progress are equal.
 */
package com.alnolia.mediaserver.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one download task as the media server's TaskManager reports it. The file lies at
 * <download dir>/.movies/<id>/<fileName>.
 */
public class TaskInfo implements Parcelable {
	public static long INVALID_ID = -1;

	public static final int STATE_WAITING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_FINISHED = 3;
	public static final int STATE_FAILED = 4;

	/** errorCode values; they match startTask's results where both exist. */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NO_SDCARD = 1;
	public static final int ERROR_BAD_PATH = 2;
	public static final int ERROR_NETWORK = 3;
	public static final int ERROR_NO_SPACE = 4;

	/**
	 * Starts at INVALID_ID, -1. The parcel and copy constructors overwrite it.
	 */
	public long id = INVALID_ID;
	public String url;
	public String fileName;
	/** 0 wait, 1 running, 2 paused, 3 done, 4 failed */
	public int state;
	public long totalSize;
	public long downloadedSize;
	/** bytes per second */
	public int speed;
	public int errorCode;

	public TaskInfo() {
	}

	/**
	 * Copies every field, so a snapshot can be handed out without sharing the source object.
	 */
	TaskInfo(TaskInfo other) {
		id = other.id;
		url = other.url;
		fileName = other.fileName;
		state = other.state;
		totalSize = other.totalSize;
		downloadedSize = other.downloadedSize;
		speed = other.speed;
		errorCode = other.errorCode;
	}

	private TaskInfo(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so adding a field means
		// changing both methods together.
		id = in.readLong();
		url = in.readString();
		fileName = in.readString();
		state = in.readInt();
		totalSize = in.readLong();
		downloadedSize = in.readLong();
		speed = in.readInt();
		errorCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(url);
		dest.writeString(fileName);
		dest.writeInt(state);
		dest.writeLong(totalSize);
		dest.writeLong(downloadedSize);
		dest.writeInt(speed);
		dest.writeInt(errorCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
		@Override
		public TaskInfo createFromParcel(Parcel in) {
			return new TaskInfo(in);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		return o instanceof TaskInfo && ((TaskInfo) o).id == id;
	}

	@Override
	public int hashCode() {
		// Folds the id the same way as Long.hashCode: id 5 gives 5, and INVALID_ID (-1) gives 0
		// because its high and low halves are both all ones.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		// For example, task 7 named a.mp4, running, with 100 of 200 bytes, gives TaskInfo[7 a.mp4
		// state=1 100/200].
		return "TaskInfo[" + id + " " + fileName + " state=" + state + " " + downloadedSize + "/"
				+ totalSize + "]";
	}
}
