/*
 * Creates and maintains the app's SQLite database, building each table by reflection from the
 * DbField-annotated public fields of registered BaseInfo classes. init registers eight record
 * classes in a static list and only then builds the single helper, so onCreate and onUpgrade see
 * every table when the database is first opened. onUpgrade drops or migrates old tables before
 * creating any that are missing. close empties the two search tables by dropping and recreating
 * them. getInstance returns null before init and after fini.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.util.StringUtils;
import com.alnolia.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class KankanDatabaseHelper extends SQLiteOpenHelper {
    private static final Logger LOG = Logger.getLogger(KankanDatabaseHelper.class);

    private static final String DATABASE_NAME = "kankan.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version the next
     * time an existing database is opened.
     */
    private static final int DATABASE_VERSION = 19;

    private static KankanDatabaseHelper sInstance = null;

    public static KankanDatabaseHelper getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        // init must run once before any getInstance call; this check only fires when Java
        // assertions are enabled.
        assert sInstance == null;
        LOG.info("init.");
        registerDatabaseTable(CrashInfo.class);
        registerDatabaseTable(PlayRecord.class);
        registerDatabaseTable(LocalPlayRecord.class);
        registerDatabaseTable(DownLoadRecord.class);
        registerDatabaseTable(SearchKeyword.class);
        registerDatabaseTable(SearchResult.class);
        registerDatabaseTable(SearchRecord.class);
        registerDatabaseTable(LocalVideo.class);
        sInstance = new KankanDatabaseHelper(context);
    }

    public static void fini() {
        LOG.info("fini.");
        // Calling fini before init, or twice, throws NullPointerException because sInstance is
        // null at that point.
        sInstance.close();
        sInstance = null;
    }

    /**
     * Static, so it outlives fini and init cycles; the contains check keeps a class from being
     * registered twice.
     */
    private static List<Class<? extends BaseInfo>> mTables = new ArrayList<Class<? extends BaseInfo>>();

    private static void registerDatabaseTable(Class<? extends BaseInfo> tableClass) {
        LOG.info("register {}.", tableClass.getName());

        if (!mTables.contains(tableClass)) {
            mTables.add(tableClass);
        }
    }

    private Context mContext;

    private KankanDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LOG.debug("construction. database.version={}", DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void close() {
    	// Opening the writable database here can itself trigger onCreate or onUpgrade. The search
    	// keyword and search result tables are then dropped and recreated, which discards their
    	// rows, before the database is closed.
    	SQLiteDatabase db = this.getWritableDatabase();
    	//清空搜索表
    	dropTable(db, SearchKeyword.class);
    	dropTable(db, SearchResult.class);
    	
    	//创建搜索表
    	createTable(db, SearchKeyword.class);
    	createTable(db, SearchResult.class);
    	db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.debug("onCreate.");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.info("onUpgrade. {} => {}", oldVersion, newVersion);
        // Below version 16 every legacy table is dropped by its literal name and its data is lost.
        // At version 16 only the play records are migrated. At versions 17 and 18 nothing is
        // dropped.
        if (oldVersion < 16) {
            dropTable(db,"play_record");
            dropTable(db,"normal_wifi_record");
            dropTable(db,"local_play_record");
            dropTable(db,"hot_recommend_record");
            dropTable(db,"crash");
            dropTable(db,"local_xv_play_record");
            dropTable(db,"local_lan_video_play_record");
            dropTable(db,"local_download_task_info_record");

            dropTable(db,"report_record");
            dropTable(db,"play_records");
            dropTable(db,"down_load_records");
        } else if (oldVersion == 16) {
            upgradePlayrecord(db);
        }
        // Uses IF NOT EXISTS, so tables kept across the upgrade keep their old columns and only
        // missing tables are created.
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<? extends BaseInfo> tc : mTables) {
            createTable(db, tc);
        }
    }

    private void dropTable(SQLiteDatabase db, Class<? extends BaseInfo> tc) {
        dropTable(db, BaseInfo.getTableName(tc));
    }

    private void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    private void createTable(SQLiteDatabase db, Class<? extends BaseInfo> tc) {
        StringBuffer sb = new StringBuffer();

        // Each annotated field adds a column such as "`movie_id` INTEGER NOT NULL ," when the
        // type's text is INTEGER. Without an explicit name, the Java field name is used, for
        // example `url`.
        sb.append("CREATE TABLE IF NOT EXISTS " + BaseInfo.getTableName(tc) + " ( ");

        // getFields returns only public fields, inherited ones included, so annotated public
        // fields of BaseInfo become columns too. The column order follows whatever order getFields
        // reports.
        Field[] fields = tc.getFields();
        if (fields != null && fields.length > 0) {
            for (int i = 0; i < fields.length; ++i) {
                final Field field = fields[i];
                if (field == null) {
                    continue;
                }

                final DbField dbField = field.getAnnotation(DbField.class);
                if (dbField == null) {
                    continue;
                }

                final String columnName = dbField.name();
                final DbField.DataType dataType = dbField.type();
                final String columnNameStr = (StringUtils.isEmpty(columnName) ? field.getName()
                        : columnName);

                sb.append("`" + columnNameStr + "` ");
                sb.append(dataType.toString() + " ");
                if (!dbField.isNull()) {
                    sb.append("NOT NULL ");
                }
                if (dbField.isPrimaryKey()) {
                    sb.append("PRIMARY KEY ");
                }
                if (dbField.isAutoIncrement()) {
                    // No trailing space is needed here because a comma always follows.
                    sb.append("autoincrement");
                }
                sb.append(",");
            }
        }
        // Removes the comma after the last column definition before the closing parenthesis is
        // added.
        sb.deleteCharAt(sb.length() - 1);

        sb.append(" )");
        String sql = sb.toString();

        LOG.info("create table. sql={}", sql);
        db.execSQL(sql);
    }


    /**
     *  从版本16升级 PlayRecord表
     * @param db
     */
    private void upgradePlayrecord(SQLiteDatabase db) {
        // Reads every row of the version 16 play record table by its old column names. Rows whose
        // type maps to -1 are skipped, and each kept row becomes a new PlayRecord with partIndex
        // and productId set to 0. The cursor is closed before the table is dropped and recreated
        // with the current schema, and the kept rows are then saved again.
        Cursor c = db.query(BaseInfo.getTableName(PlayRecord.class), null, null, null, null, null,
                null, null);
        List<PlayRecord> records = null;
        if (c != null) {
            records = new ArrayList<PlayRecord>(c.getCount());
            while (c.moveToNext()) {
                PlayRecord pr = new PlayRecord();
                pr.id = -1;
                pr.name = c.getString(c.getColumnIndex("name"));
                // Example: a legacy type of 0 becomes 1, while a legacy type of 4 becomes -1 and
                // the row is left out.
                int type = getAdaptedMovieType(c.getInt(c.getColumnIndex("type")));
                if(type == -1) {//如果电影类型非以下电影类型，一律不保存
                    continue;//忽略此条记录不进行相应的数据库操作
                }
                pr.type = type;
                pr.movieId = c.getInt(c.getColumnIndex("movie_id"));     //adapt type and movie_id
                pr.index = c.getInt(c.getColumnIndex("index"));         //adapt index
                pr.position = c.getInt(c.getColumnIndex("position"));
                pr.duration = c.getInt(c.getColumnIndex("duration"));
                pr.partIndex = 0;
                pr.productId = 0;
                records.add(pr);
            }
            c.close();
        }

        // Must come after the cursor has been fully read, because dropping the table discards the
        // rows being migrated.
        dropTable(db, PlayRecord.class);
        createTable(db, PlayRecord.class);

        if(records != null) {
            PlayRecordDao dao = new PlayRecordDao(mContext);
            for (PlayRecord pr : records) {
                // Passes the database being upgraded, so the inserts run on the same connection
                // that onUpgrade received.
                dao.save(pr, db);
            }
        }
    }

    /**
     * 将旧版电影类型映射为新版电影类型
     *
     * 旧版   新版
     * 0      1
     * 1      2
     * 2      3
     * 3      4
     * 5      5
     * 6      6
     *
     * @param legacyType 旧版电影类型
     * @return 新版电影类型 ， 如果legacyType未匹配任何旧版电影类型 ， 返回-1
     */
    private int getAdaptedMovieType(int legacyType) {
        // Legacy types 0 to 3 shift up by one, 5 and 6 stay the same, and 4 or any other value
        // returns -1.
        switch(legacyType) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 5:
                return 5;
            case 6:
            	return 6;
            default:
                return -1;
        }
    }
}
