/*
 * One search-history entry, whose record text column is non-null.
 */
package com.alnolia.data.local;

/**
 * 搜索历史中的一个关键字
 */
public class SearchRecord extends BaseInfo {

    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String record;
}
