/*
 * Row of the download-in-progress table. It holds the download url, the movie id stored in column
 * movie_id, and a dts flag that DownLoadRecordDao treats as set only when it equals 1.
 */
package com.alnolia.data.local;

/**
 * 下载中记录
 */
public class DownLoadRecord extends BaseInfo {

    /**
     * 下载地址
     */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String url;

    /**
     * 影片ID
     */
    @DbField(name="movie_id",isNull = false, type = DbField.DataType.INTEGER)
    public int movieId;

    /**
     * 是否dts
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int dts;

    /**
     * Debugging text with movie id, url and dts inside square brackets.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("movieId=").append(movieId).append(" ");
        sb.append("url=").append(url).append(" ");
        sb.append("dts").append(dts).append(" ");
        sb.append("]");
        return sb.toString();
    }

}
