/*
 * Holds one movie's play progress per row, written and read through PlayRecordDao. Columns with no
 * name in the annotation use the field name.
 */
package com.alnolia.data.local;

/**
 * Play progress of one movie (one row per movie id): the episode, part and position last played.
 */
public class PlayRecord extends BaseInfo {

    @DbField(type = DbField.DataType.TEXT)
    public String name;

    /**
     * 播放地址，为空的记录不在播放记录页显示
     */
    @DbField(type = DbField.DataType.TEXT)
    public String url;

    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int type;

    @DbField(name = "movie_id", isNull = false, type = DbField.DataType.INTEGER)
    public int movieId;

    /**
     * 剧集序号
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int index;

    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int position;

    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int duration;

    @DbField(name = "part_index", isNull = false, type = DbField.DataType.INTEGER)
    public int partIndex;

    @DbField(name = "product_id", isNull = false, type = DbField.DataType.INTEGER)
    public int productId;

    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int dts;

    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int bitrate;

    //判断是否 播放完毕
    public boolean isFinished() {
        // Counts as finished only when the position equals the duration exactly, for example 5400
        // of 5400. A zero duration never counts, so a record with no duration is not finished.
        return duration > 0 && position == duration;
    }

    @Override
    public String toString() {
        // BaseDao's insert-failure log prints this. It lists only the fields that identify the
        // episode and the progress.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("movieId=").append(movieId).append(" ");
        sb.append("name=").append(name).append(" ");
        sb.append("index=").append(index).append(" ");
        sb.append("partIndex=").append(partIndex).append(" ");
        sb.append("position=").append(position).append(" ");
        sb.append("duration=").append(duration).append("");
        sb.append("]");
        return sb.toString();
    }
}
