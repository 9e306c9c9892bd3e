/*
 * Stores a scanned file's name, path and size. All three columns are declared non-null and are
 * named after their fields.
 */
package com.alnolia.data.local;

/**
 * A video file found on the storage by the local scan.
 */
public class LocalVideo extends BaseInfo {

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String name;

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String path;

    /**
     * 文件大小，单位 MB
     */
    @DbField(isNull = false, type = DbField.DataType.REAL)
    public float size;
}
