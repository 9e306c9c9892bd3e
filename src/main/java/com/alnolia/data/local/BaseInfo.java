/*
 * Gives every stored record its row id and last-write time, and derives each table's name from the
 * class name.
 */
package com.alnolia.data.local;

/**
 * Base of every stored record: the row id and the time of the last write.
 */
public class BaseInfo {

    /**
     * Row id; 0 or less until the record is inserted.
     */
    @DbField(name = "_id", type = DbField.DataType.INTEGER, isPrimaryKey = true, isAutoIncrement = true)
    public long id;

    /**
     * Milliseconds of the last insert, update or touch.
     */
    @DbField(name = "updated_at", type = DbField.DataType.INTEGER)
    public long updatedAt;

    public boolean isNewRecord() {
        // A refused insert sets id to -1 through PlayRecordDao.save, so such a record still counts
        // as new.
        return id <= 0;
    }

    /**
     * Class name in snake case plus "s": PlayRecord gives play_records, DownLoadRecord gives
     * down_load_records.
     */
    public static String getTableName(Class<? extends BaseInfo> tableClass) {
        String name = tableClass.getSimpleName();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Every capital starts a new word, so a run of capitals splits letter by letter:
            // LocalVideo gives local_videos, and URLInfo gives u_r_l_infos.
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('s').toString();
    }
}
