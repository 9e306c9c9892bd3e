/*
 * Row of saved play progress for a locally stored video. It is keyed by file path and movie id and
 * holds the name, the playback position, the duration and a dts flag.
 */
package com.alnolia.data.local;

public class LocalPlayRecord extends BaseInfo {

	@DbField(isNull = false, type = DbField.DataType.TEXT)
	public String path;
	
	//影片id
	@DbField(name = "movie_id", isNull = false, type = DbField.DataType.INTEGER)
	public int movieId;

	@DbField(isNull = false, type = DbField.DataType.TEXT)
	public String name;

	@DbField(isNull = false, type = DbField.DataType.INTEGER)
	public int position;

	@DbField(isNull = false, type = DbField.DataType.INTEGER)
	public int duration;

	@DbField(isNull = false, type = DbField.DataType.INTEGER)
	public int dts;

	//判断是否 播放完毕
	public boolean isFinished() {
		// Finished only when the duration is positive and the position equals it exactly. For
		// example, position 5999 with duration 6000 is not finished, and a record with duration 0
		// never counts as finished.
		return duration > 0 && position == duration;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("movieId=").append(movieId).append(" ");
		sb.append("name=").append(name).append(" ");
		sb.append("path=").append(path).append(" ");
		sb.append("position=").append(position).append(" ");
		sb.append("duration=").append(duration).append(" ");
		sb.append("dts=").append(dts).append("");
		sb.append("]");
		return sb.toString();
	}

}
