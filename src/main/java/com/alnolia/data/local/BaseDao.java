/*
 * Maps one record class to its table by reflection. Reads run query and turn each row into a new
 * instance through fromCursor, and writes build ContentValues from the same annotated public
 * fields through toContentValues. insert and update stamp updatedAt first, and touch writes only
 * that column. Every method except insert with its own db fetches the helper's writable database
 * on each call.
 */
package com.alnolia.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alnolia.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the table of one BaseInfo class through KankanDatabaseHelper. Columns are the
 * class's public @DbField fields, as the helper creates them.
 */
public class BaseDao<T extends BaseInfo> {
    private static final Logger LOG = Logger.getLogger(BaseDao.class);

    protected final Context context;

    private final Class<T> tableClass;

    private final String tableName;

    public BaseDao(Context context, Class<T> tableClass) {
        this.context = context;
        this.tableClass = tableClass;
        this.tableName = BaseInfo.getTableName(tableClass);
    }

    /**
     * Backticks allow column names that are SQL keywords, such as index.
     */
    public static String escapeColumnName(String columnName) {
        return "`" + columnName + "`";
    }

    protected SQLiteDatabase getDatabase() {
        return KankanDatabaseHelper.getInstance().getWritableDatabase();
    }

    private static String columnName(Field field, DbField dbField) {
        // An empty annotation name falls back to the Java field name, so LocalVideo.path maps to
        // column path while BaseInfo.id maps to _id.
        return TextUtils.isEmpty(dbField.name()) ? field.getName() : dbField.name();
    }

    public Cursor query(String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        // Passing null columns selects every column, which fromCursor then matches by name.
        return getDatabase().query(tableName, null, selection, selectionArgs, groupBy, having,
                orderBy);
    }

    /**
     * Never null: no match gives an empty list.
     */
    public List<T> find(String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor c = query(selection, selectionArgs, groupBy, having, orderBy);
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            // Closed in finally, so a failure while reading a row does not leak the cursor.
            c.close();
        }
        return list;
    }

    /**
     * The first row whose column equals the value, or null.
     */
    public T findBy(String columnName, String value) {
        // The value is bound as a parameter, so quotes in it need no escaping. There is no
        // ordering, so when several rows match, which one comes first is up to SQLite.
        List<T> list = find(escapeColumnName(columnName) + " = ?", new String[] {value}, null,
                null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public int deleteBy(String columnName, String value) {
        return getDatabase().delete(tableName, escapeColumnName(columnName) + " = ?",
                new String[] {value});
    }

    public int delete(long id) {
        return deleteBy("_id", String.valueOf(id));
    }

    public long insert(T record) {
        return insert(record, null);
    }

    /**
     * A null db means the helper's database; onUpgrade passes its own. Returns the new row id, or
     * -1 when the row is refused (for example a null NOT NULL column).
     */
    public long insert(T record, SQLiteDatabase db) {
        if (db == null) {
            db = getDatabase();
        }
        // Stamped on the caller's object before the values are built, so the object and the new
        // row carry the same time.
        record.updatedAt = System.currentTimeMillis();
        ContentValues values = toContentValues(record);
        // The key is removed in its escaped form, matching how toContentValues stores it, so
        // SQLite assigns the autoincrement id instead of writing the record's current id (0 for a
        // new record).
        values.remove(escapeColumnName("_id"));
        long id = db.insert(tableName, null, values);
        if (id == -1) {
            LOG.warn("insert failed. table={} record={}", tableName, record);
        }
        return id;
    }

    public int update(T record) {
        record.updatedAt = System.currentTimeMillis();
        // Writes every annotated column, including _id with its own value, to the row matched by
        // the record's id. A record never inserted (id 0) matches no row, and the call returns 0.
        return getDatabase().update(tableName, toContentValues(record),
                escapeColumnName("_id") + " = ?", new String[] {String.valueOf(record.id)});
    }

    /**
     * Marks the record as just used, so it sorts first by updated_at.
     */
    public int touch(T record) {
        record.updatedAt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // Only updated_at is written, so other fields changed on the object in memory stay
        // unsaved.
        values.put(escapeColumnName("updated_at"), record.updatedAt);
        return getDatabase().update(tableName, values, escapeColumnName("_id") + " = ?",
                new String[] {String.valueOf(record.id)});
    }

    private ContentValues toContentValues(T record) {
        ContentValues values = new ContentValues();
        try {
            // getFields returns public fields including inherited ones, so the _id and updated_at
            // columns from BaseInfo are included for every subclass.
            for (Field field : tableClass.getFields()) {
                DbField dbField = field.getAnnotation(DbField.class);
                if (dbField == null) {
                    continue;
                }
                String key = escapeColumnName(columnName(field, dbField));
                // Primitive fields come back boxed, so an int field arrives here as Integer.
                // Fields of any type other than String, Integer, Long or Float are left out of the
                // values.
                Object value = field.get(record);
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof String) {
                    values.put(key, (String) value);
                } else if (value instanceof Integer) {
                    values.put(key, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(key, (Long) value);
                } else if (value instanceof Float) {
                    values.put(key, (Float) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private T fromCursor(Cursor c) {
        try {
            // The class needs a public no-argument constructor. Without one, newInstance fails and
            // the error is rethrown as IllegalStateException.
            T record = tableClass.newInstance();
            for (Field field : tableClass.getFields()) {
                DbField dbField = field.getAnnotation(DbField.class);
                if (dbField == null) {
                    continue;
                }
                int index = c.getColumnIndex(columnName(field, dbField));
                // A missing column or a SQL NULL leaves the field at its constructor default, for
                // example null for a String or 0 for an int.
                if (index < 0 || c.isNull(index)) {
                    continue;
                }
                // Only String, int, long and float fields are read back. Fields of other types
                // keep their defaults.
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(record, c.getString(index));
                } else if (type == int.class) {
                    field.setInt(record, c.getInt(index));
                } else if (type == long.class) {
                    field.setLong(record, c.getLong(index));
                } else if (type == float.class) {
                    field.setFloat(record, c.getFloat(index));
                }
            }
            return record;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
