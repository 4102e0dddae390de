/*
 * Keeps uploadable log text in a local SQLite database, together with per-type summary counters
 * and funnel names, and hands the logs out in batches. One process-wide instance is built by
 * create and fetched by getInstance, and every method opens the connection through
 * getWritableDatabase. Each log row points at a log_common_info row, and that row's base_time plus
 * the log's passing_time gives the event time used when a batch is built. A batch is read in
 * steps: loadNxLogInfo fills builders and a type list held on the instance, then getBulkLog and
 * getLogIds drain them, so one batch should be drained before the next load. Summary rows are
 * appended one at a time or in bulk and are read and cleared together by popSummaryInfo.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper calls onConfigure on each open, then onCreate for a new file or onUpgrade when
 * the stored version is lower than DATABASE_VERSION.
 */
class NxDatabase extends SQLiteOpenHelper {

    /**
     * Values written to is_nxlog_type; only rows holding 1 add their log_type to loadedNxLogType
     * or to a bulk summary insert built from selectLogToDelete rows.
     */
    public static final int IS_NXLOG = 1;
    public static final int IS_NOT_NXLOG = 0;

    interface JournalMode {
        String WAL = "WAL";
        String TRUNCATE = "TRUNCATE";
        String PERSIST = "PERSIST";
        String OFF = "OFF";
    }

    interface SyncLevel {
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }

    public static final String DATABASE_NAME = "nxlog";
    private static final String QUERY_PRAGMA_SYNC = "PRAGMA synchronous=";
    private static final String QUERY_PRAGMA_JOURNAL = "PRAGMA journal_mode=";
    /**
     * Raising this makes the helper call onUpgrade with the stored version; onUpgrade has steps
     * only for stored versions 1 and 2.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String COLUMN_LOGID = "log_id";
    private static final String COLUMN_LOG_KEY = "log_key";
    private static final String COLUMN_LOG_TYPE = "log_type";
    private static final String COLUMN_IS_NXLOG_TYPE = "is_nxlog_type";
    private static final String COLUMN_BASETIME = "base_time";
    private static final String COLUMN_TIMESYNC = "time_sync";

    private static final String TABLE_NAME_LOG = "log";
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";
    private static final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    private static final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";
    private static final String TABLE_NAME_FUNNELS = "funnels";

    /**
     * passing_time is an offset that loadNxLogInfo adds to the base_time of the referenced
     * log_common_info row.
     */
    private final String QUERY_CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_NAME_LOG + "(log_id INTEGER PRIMARY KEY AUTOINCREMENT, contents TEXT, passing_time INTEGER, log_key INTEGER, log_type TEXT, is_nxlog_type INTEGER, FOREIGN KEY(log_key) REFERENCES log_common_info (log_key));";
    /**
     * time_sync defaults to 0, so a key added by insertBaseTime reads as not synced until
     * updateBaseTimeAndTimeSync sets it to 1.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(log_key INTEGER PRIMARY KEY AUTOINCREMENT, base_time INTEGER, time_sync INTEGER DEFAULT 0)";
    /**
     * summary_info has no key: each row is one counted event for a log type, and popSummaryInfo
     * tallies rows whose summary_type is 1 to 4.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO + "(log_type TEXT, summary_type INTEGER );";
    /**
     * summary_sub_info is read and updated only through ROWID 1.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO + "(summary_begin_time INTEGER );";
    private final String QUERY_CREATE_FUNNELS_TABLE = "CREATE TABLE " + TABLE_NAME_FUNNELS + " ( funnel_id INTEGER PRIMARY KEY AUTOINCREMENT, funnel_name TEXT  );";

    private final String QUERY_SELECT_SUMMARY_INFO = "SELECT log_type, summary_type FROM " + TABLE_NAME_SUMMARY_INFO;
    /**
     * The templates below are filled by String.format; any text put between quotes must first pass
     * through escapeSqlText.
     */
    private final String QUERY_INSERT_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO
            + " ( log_type, summary_type ) VALUES ( '%s', %d )";
    /**
     * Takes a ready-made list of value tuples and names no columns, so each tuple must match the
     * table's column order, log_type then summary_type.
     */
    private final String QUERY_INSERT_BULK_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES %s;";
    /**
     * Sorting keys ascending and keeping one row yields the smallest, that is the oldest, log_key
     * still stored.
     */
    private final String QUERY_SELECT_LOG_KEY = "SELECT log_key FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY log_key ASC LIMIT 1;";
    /**
     * Only the first inserted row is used, so insertSummaryBeginTime must have run once before
     * reads or updates find anything.
     */
    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME = "SELECT summary_begin_time FROM " + TABLE_NAME_SUMMARY_SUB_INFO
            + " WHERE ROWID = 1";
    private final String QUERY_SELECT_FUNNEL_NAMES = "SELECT funnel_name FROM " + TABLE_NAME_FUNNELS;
    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME = "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO
            + " ( summary_begin_time ) VALUES ( %d )";
    private final String QUERY_INSERT_FUNNEL_NAME = "INSERT INTO " + TABLE_NAME_FUNNELS + " ( funnel_name ) VALUES ( '%s' )";
    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME = "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO
            + " SET summary_begin_time = %d WHERE rowid = 1";
    private final String QUERY_DELETE_SUMMARY_INFO = "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;

    private final String QUERY_SELECT_COUNT = "SELECT COUNT(log_id) FROM " + TABLE_NAME_LOG;
    private final String QUERY_INSERT_COMMON_BASE_TIME_VALUE = "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO + " ( base_time) VALUES ( %d );";
    /**
     * SQLite's last_insert_rowid is per connection and follows the latest insert into any table,
     * so it names a new log key only if read right after insertBaseTime.
     */
    private final String QUERY_SELECT_LAST_INSERT_ROWID = "SELECT LAST_INSERT_ROWID();";
    private final String QUERY_INSERT_LOG = "INSERT INTO " + TABLE_NAME_LOG
            + " ( contents, passing_time, "
            + "log_key, log_type, is_nxlog_type) VALUES ( '%s', %d, %d, '%s', %d );";
    /**
     * Takes the first delCnt rows in whatever order SQLite returns them, with the three columns
     * that selectLogToDelete packs into each array.
     */
    private final String QUERY_SELECT_LOG_TO_DELETE = "SELECT " + COLUMN_LOGID + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE
            + " FROM " + TABLE_NAME_LOG + " LIMIT %d;";
    /**
     * Joins each log to its key's base_time and time_sync, keeps one log_key, orders by log_id so
     * the batch follows insert order, and caps the rows at sendCount.
     */
    private final String QUERY_SELECT_LOG = "SELECT log.log_id, log.contents, log.passing_time, log.log_type, "
            + "log.is_nxlog_type, log_common_info." + COLUMN_BASETIME + ", log_common_info." + COLUMN_TIMESYNC
            + " FROM " + TABLE_NAME_LOG + " INNER JOIN " + TABLE_NAME_LOG_COMMON_INFO + " ON log." + COLUMN_LOG_KEY
            + " = log_common_info." + COLUMN_LOG_KEY + " WHERE log_common_info." + COLUMN_LOG_KEY + " = %d ORDER BY log."
            + COLUMN_LOGID + " ASC LIMIT %d ;";
    private final String QUERY_SELECT_BASETIME = "SELECT " + COLUMN_BASETIME + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " WHERE "
            + COLUMN_LOG_KEY + " = %d ";
    private final String QUERY_UPDATE_BASETIME_TIMESYNC = "UPDATE " + TABLE_NAME_LOG_COMMON_INFO + " SET " + COLUMN_BASETIME +
            " = %d, " + COLUMN_TIMESYNC + " = %d  " + "WHERE " + COLUMN_LOG_KEY + " = %d;";
    /**
     * These three hold only WHERE clauses, without DELETE, because they are passed as the
     * whereClause argument of SQLiteDatabase.delete.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = COLUMN_LOG_KEY + " = %d";
    private final String QUERY_DELETE_BULK_LOG_IN_LOGID = COLUMN_LOGID + " IN ( %s );";
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = COLUMN_LOGID + " IN ( %s )";


	/**
	 * Static singleton; each create call replaces it.
	 */
	private static NxDatabase database;

    /**
     * Defaults to 1000 and changes only through setStorageLimitCount; nothing in this class
     * enforces it.
     */
    private int storageLimitCount = 1000;

	/**
	 * Both builders outlive a single call: loadNxLogInfo fills them and getLogIds and getBulkLog
	 * empty them, and the capacities only presize them.
	 */
	private StringBuilder logIdCounterBuilder = new StringBuilder(2048);
	private StringBuilder logContentBuilder = new StringBuilder(40960);
	/**
	 * Types of the rows flagged as NxLog in the last loaded batch; the next nonzero load clears
	 * this same list.
	 */
	private ArrayList<String> loadedNxLogType = new ArrayList<String>();

	private NxDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns null, with a warning, until create has run, so callers must check the result.
	 */
	static NxDatabase getInstance() {
		if (database == null) {
			NxLogcat.w("You must create Nxdatabase!");
			return null;
		}
		return database;
	}

	/**
	 * Each call builds a new helper, which also drops the old builders, type list and storage
	 * limit.
	 */
	public static void create(Context ctx) {
		database = new NxDatabase(ctx);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
			db.execSQL(QUERY_CREATE_LOG_TABLE);
			db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
			db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
			db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
		} catch (SQLException e) {
			NxLogcat.e("NxDatabase onCreate : " + e.getMessage());
		}
	}

    @Override
    public void onConfigure(SQLiteDatabase db) {
        setDatabaseMode(db);
    }


	/**
	 * Brings an older schema up to the current version by adding the tables
	 * and columns introduced after the installed version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        NxLogcat.d("Old DB Version : " + oldVersion + ", Current DB version : " + DATABASE_VERSION);
		// Stored version 1 gets the summary step and then the funnel step; version 2 gets only the
		// funnel step; any other value changes nothing.
		if (oldVersion < DATABASE_VERSION) {
			switch (oldVersion) {
				case 1:
                    addSummaryDB(db);
                    addFunnelDB(db);
					break;
				case 2:
                    addFunnelDB(db);
					break;
				default:
					break;

			}
		}
	}


	/**
	 * Checks sqlite_master first and returns early when summary_info already exists, so the two
	 * ADD COLUMN statements are not run against a table that has them.
	 */
	public void addSummaryDB(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='" +
					TABLE_NAME_SUMMARY_INFO + "'", null);
			if (cursor.moveToFirst()) {
				String table = cursor.getString(0);
				if (table != null && table.equals(TABLE_NAME_SUMMARY_INFO)) {return;}
			}
			// The added columns have no default, so rows written before the upgrade keep NULL in
			// log_type and is_nxlog_type.
			db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_LOG_TYPE + " TEXT ");
			db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_IS_NXLOG_TYPE + " INTEGER ");
			db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
			db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
		} catch (Exception e) {
			NxLogcat.e("NxDatabase, Add SummaryDB Exception : " + e.toString());
		} finally {
            cursor.close();
        }
	}

    /**
     * If funnels already exists the CREATE throws, and the error is only logged.
     */
    public void addFunnelDB(SQLiteDatabase db) {
        try{
            db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
        }
        catch (Exception e) {
            NxLogcat.e("addFunnelDB(), " + e.toString());
        }
    }

    /**
     * Zero or negative values are ignored; for example, 0 keeps the previous limit.
     */
    public void setStorageLimitCount(int storageLimitCount) {
        if(storageLimitCount > 0) {
            this.storageLimitCount = storageLimitCount;
        }
    }

    public int getStorageLimitCount() {
        return this.storageLimitCount;
    }

	/**
	 * Journal OFF means SQLite keeps no rollback journal, and synchronous OFF means it does not
	 * wait for data to reach storage.
	 */
	public void setDatabaseMode(SQLiteDatabase db) {
        setJournalMode(db, JournalMode.OFF);
        setSynchronous(db, SyncLevel.OFF);
	}

	public void setJournalMode(SQLiteDatabase db, String mode){
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(QUERY_PRAGMA_JOURNAL + mode, null);
			cursor.moveToNext();
			NxLogcat.i("Database journal mode : " + mode);
		} catch (Exception e) {
			NxLogcat.e("setJournalMode(), Database error is " + e.toString());
		} finally {
			cursor.close();
		}
	}

    public void setSynchronous(SQLiteDatabase db, int level) {
        Cursor cursor = null;
        // Out-of-range levels only produce a warning; the value is still sent to SQLite.
        if(level > SyncLevel.EXTRA || level < SyncLevel.OFF) {
            NxLogcat.w("Sqlite Sync level Out of range.");
        }
        try {
            cursor = db.rawQuery(QUERY_PRAGMA_SYNC + level, null);
            cursor.moveToNext();
            NxLogcat.i("Sqlite Sync level : " + level);
        } catch (Exception e) {
            NxLogcat.e("setSynchronous(), Database error is " + e.toString());
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a log_common_info row with the given base time; returns true only when execSQL did not
     * throw.
     */
    public boolean insertBaseTime(long currentTimeMillis) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isBaseTimeInsert = false;
        if(db != null) {
            String insertBaseTimeQuery = String.format(QUERY_INSERT_COMMON_BASE_TIME_VALUE, currentTimeMillis);
            try {
                db.execSQL(insertBaseTimeQuery);
                isBaseTimeInsert = true;
            } catch (Exception e) {
                NxLogcat.e("insertBaseTime(), Database error is " + e.toString());
            }
        }
        return isBaseTimeInsert;
    }

    public boolean updateBaseTimeAndTimeSync(long serverTime, boolean timeSync, long logKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isBaseTimeAndTimeSyncUpdated = false;
        if(db != null) {
            // The boolean is stored as 1 or 0, and loadNxLogInfo reads back only 1 as synced.
            String updateBaseTimeQuery = String.format(QUERY_UPDATE_BASETIME_TIMESYNC, serverTime, timeSync ? 1 : 0, logKey);
            try {
                db.execSQL(updateBaseTimeQuery);
                isBaseTimeAndTimeSyncUpdated = true;
            } catch (SQLException e) {
                NxLogcat.e("updateBaseTimeAndTimeSync(), Database error is " + e.getMessage());
            }
        }
        return isBaseTimeAndTimeSyncUpdated;
    }

	/**
	 * Returns 0 when the key has no row, because reading an empty cursor throws and the exception
	 * is caught.
	 */
	public long getBaseTime(long logKey) {
		Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();
		String getBaseTimeQuery = String.format(QUERY_SELECT_BASETIME, logKey);
		long baseTime = 0;
		try {
			cursor = db.rawQuery(getBaseTimeQuery, null);
			cursor.moveToFirst();
			baseTime = cursor.getLong(0);
		} catch (Exception e) {
			NxLogcat.e("getBaseTime Exception(), Database error is " + e.toString());
		} finally {
			cursor.close();
		}
		return baseTime;
	}

	/**
	 * Stays -1 when the database is null or the query throws; otherwise it is the rowid of the
	 * latest insert on this connection.
	 */
	public long getLatestLogKey() {
		Cursor cursor = null;
        long latestLogKey = -1;
        SQLiteDatabase db = this.getWritableDatabase();
		if(db == null) {
			NxLogcat.i("getLastestLogKey(), Database error is " + db);
		} else {
            try {
                cursor = db.rawQuery(QUERY_SELECT_LAST_INSERT_ROWID, null);
                cursor.moveToFirst();
                latestLogKey = cursor.getLong(0);
            } catch (Exception e) {
                NxLogcat.e("getLastestLogKey(), Database error is " + e.toString());
            } finally {
                cursor.close();
            }
        }
		return latestLogKey;
	}

	/**
	 * Synchronized on the instance; text values are escaped, so "it's" is stored from the literal
	 * 'it''s', and the flag is written as 1 or 0.
	 */
	public synchronized void insertLog(String eachLog, long logKey, long passingTime, String logType, boolean isNxLogType) {
        SQLiteDatabase db = this.getWritableDatabase();
		String uploadQueryStr = String.format(QUERY_INSERT_LOG, escapeSqlText(eachLog), passingTime, logKey, escapeSqlText(logType), isNxLogType ? IS_NXLOG : IS_NOT_NXLOG);
		try {
			db.execSQL(uploadQueryStr);
		} catch(SQLException e) {
            NxLogcat.e("insertLog : " + e.getMessage());
		}
	}

	/**
	 * moveToFirst on an empty result leaves the cursor after the last row, so an empty table
	 * returns 0.
	 */
	public long getOldestLogKey() {
		Cursor cursor = null;
        long oldestLogKey = 0;
        SQLiteDatabase db = this.getWritableDatabase();
		try {
			cursor = db.rawQuery(QUERY_SELECT_LOG_KEY, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				oldestLogKey = cursor.getInt(0);
			}
		} catch (Exception e) {
			NxLogcat.e("getOldestLogKey(), Database error is " + e.toString());
        } finally {
			cursor.close();
		}
		return oldestLogKey;
	}

	/**
	 * Returns 0 when the query throws.
	 */
	public int getLogCount() {
		Cursor cursor = null;
        int logCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            cursor = db.rawQuery(QUERY_SELECT_COUNT, null);
            cursor.moveToFirst();
            logCount = cursor.getInt(0);
        } catch (Exception e) {
            NxLogcat.e("getLogCount(), Database error is " + e.toString());
        } finally {
            cursor.close();
        }
        return logCount;
	}

    /**
     * Returns the number of rows read. A zero result leaves the builders untouched; otherwise the
     * log-id builder and the type list are reset, but the content builder is only appended to, so
     * it relies on getBulkLog having emptied it.
     */
    public int loadNxLogInfo(long logKey, int sendCount) {
        Cursor cursor = null;
        int logCount = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String createLogQuery = String.format(QUERY_SELECT_LOG, logKey, sendCount);

        try {
            cursor = db.rawQuery(createLogQuery, null);
            logCount = cursor.getCount();
            cursor.moveToFirst();
            if(logCount == 0) {
                logCount = 0;
            } else {
                loadedNxLogType.clear();
                logIdCounterBuilder.setLength(0);
                logContentBuilder.append("[");
                while (!cursor.isAfterLast()) {
                    //                    index0          1    2    3      4       5        6
                    //                   log.log_id, log.contents, log.passing_time, log.log_type, log.is_nxlog_type, log_common_info.base_time, log_common_info.time_sync
                    long logId = cursor.getLong(0);
                    String contents = cursor.getString(1);
                    long passingTime = cursor.getLong(2);
                    String logType = cursor.getString(3);
                    int isNxLogType = cursor.getInt(4);
                    long baseTime = cursor.getLong(5);
                    boolean timeSync = cursor.getInt(6) == 1;

                    // Records where this row's text begins and passes that offset to
                    // NxLogCreator.fillInLogContents with the event time, e.g. base 1000000 plus
                    // passing 250 gives 1000250; the builder returned takes the field's place.
                    int length = logContentBuilder.length();
                    logContentBuilder.append(contents);
                    logContentBuilder = NxLogCreator.fillInLogContents(length, logContentBuilder, baseTime + passingTime, timeSync);
                    logContentBuilder.append(",");
                    logIdCounterBuilder.append(logId + ",");

                    if (isNxLogType == IS_NXLOG) {
                        loadedNxLogType.add(logType);
                    }

                    cursor.moveToNext();
                }
                // The trailing comma is overwritten with a space rather than removed: ids 7 and 8
                // give "7,8 " and contents a and b give "[a,b ]".
                logIdCounterBuilder.setCharAt(logIdCounterBuilder.length() - 1,' ');
                logContentBuilder.setCharAt(logContentBuilder.length() - 1,' ');
                logContentBuilder.append("]");
            }
        } catch (Exception e) {
            NxLogcat.e("loadNxLogInfo(), Database error is " + e.toString());
        } finally {
            cursor.close();
        }

        return logCount;
    }

    /**
     * Returns the JSON-style array built by the last load and empties the builder for the next
     * one.
     */
    public String getBulkLog() {
        String bulkData = logContentBuilder.toString();
        logContentBuilder.setLength(0);

        return bulkData;
    }

    /**
     * Returns the field itself, so the caller's list changes when a later load clears and refills
     * it.
     */
    public List<String> getBulkNxLogType() {
        return loadedNxLogType;
    }

    /**
     * Returns ids such as "7,8 " and empties the builder; that string fits the IN clause of
     * deleteLog(String).
     */
    public String getLogIds() {
        String logIds = logIdCounterBuilder.toString();
        logIdCounterBuilder.setLength(0);
        return logIds;
    }

	/**
	 * Returns true when at least one log_common_info row was removed; log rows are not touched
	 * here.
	 */
	public boolean deleteLogKey(long logKey) {
		SQLiteDatabase db = this.getWritableDatabase();
		NxLogcat.d("delete logKey Number : " + logKey);
        return db.delete(TABLE_NAME_LOG_COMMON_INFO, String.format(QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, logKey), null) > 0;
	}

	/**
	 * Reads item[0] of each selectLogToDelete row as the log_id; the list must hold at least one
	 * row, since the last character of the id string is overwritten.
	 */
	public long deleteLog(List<Object []> objectsList) {
		SQLiteDatabase db = this.getWritableDatabase();
        StringBuilder delLogIdBuilder = new StringBuilder();
        for(Object [] item : objectsList) {
            delLogIdBuilder.append(item[0]).append(",");
        }
        delLogIdBuilder.setCharAt(delLogIdBuilder.length() - 1, ' ');
        return db.delete(TABLE_NAME_LOG, String.format(QUERY_DELETE_BULK_LOG_IN_LOGID, delLogIdBuilder.toString()), null);
	}

    /**
     * logId is placed into the IN clause as-is, so it must be a comma-separated id list such as
     * the one from getLogIds.
     */
    public long deleteLog(String logId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_NAME_LOG, String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, logId), null);
    }

	/**
	 * Adds one row, that is one counted event of this type.
	 */
	public void insertSummaryInfo(String name, int type) {
        SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format(QUERY_INSERT_SUMMARY_INFO, escapeSqlText(name), type);

		try {
			db.execSQL(query);
		} catch (SQLException e) {
            NxLogcat.e("insertSummaryInfo : " + e.getMessage());
		}
	}

    /**
     * Each array is {Long log_id, String log_type, Integer is_nxlog_type}, the shape that
     * deleteLog and insertBulkSummaryInfo read; on no rows or an error the list is empty.
     */
    public List<Object []> selectLogToDelete(int delCnt) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = String.format(QUERY_SELECT_LOG_TO_DELETE, delCnt);
        ArrayList<Object []> logInfoList = new ArrayList<>();
        try {
            cursor = db.rawQuery(deleteQuery, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Object [] logInfo = new Object [] {cursor.getLong(0), cursor.getString(1), cursor.getInt(2)};
                cursor.moveToNext();
                logInfoList.add(logInfo);
            }
        } catch (Exception e) {
            NxLogcat.e("selectLogToDelete(), Database error is " + e.toString());
        } finally {
            cursor.close();
        }

        return logInfoList;
    }

	/**
	 * Returns 0 when row 1 does not exist or the query fails.
	 */
	public long getSummaryBeginTime() {
		Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();
        long beginTime = 0;

		try {
			cursor = db.rawQuery(QUERY_SELECT_SUMMARY_BEGIN_TIME, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				beginTime = cursor.getLong(0);
			}

		} catch (Exception e) {
            NxLogcat.e("getSummaryBeginTime(), Database error is " + e.toString());
		} finally {
			cursor.close();
		}

        return beginTime;
    }

    /**
     * Passes each stored name to NxLogInfo.checkAndSetFunnelName; returns true whenever the
     * database is non-null, even if the query threw.
     */
    public boolean loadFunnelNames() {
        Cursor cursor = null;
        boolean isLoaded = false;
        SQLiteDatabase db = this.getWritableDatabase();

        if(db == null) {
            NxLogcat.i("loadFunnelName(), Database is " + db);
        } else {
            try {
                cursor = db.rawQuery(QUERY_SELECT_FUNNEL_NAMES, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String funnelName = cursor.getString(0);
                    NxLogcat.i("load funnel name : " + funnelName);
                    NxLogInfo.checkAndSetFunnelName(funnelName);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                NxLogcat.e("loadFunnelNames(), Database error is " + e.toString());
            } finally {
                cursor.close();
            }
            isLoaded = true;
            NxLogcat.i("LoadFunnel Name completed!");
        }
        return isLoaded;
    }


	/**
	 * Changes only row 1; if insertSummaryBeginTime has never run, no row matches and nothing
	 * changes.
	 */
	public void updateSummaryBeginTime(long currentTimeMillis) {
        SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format(QUERY_UPDATE_SUMMARY_BEGIN_TIME, currentTimeMillis);

		try {
			db.execSQL(query);
		} catch (SQLException e) {
            NxLogcat.e("updateSummaryBeginTime : " + e.getMessage());
		}
	}

    /**
     * Returns true unless execSQL throws an SQLException.
     */
    public boolean insertFunnelName(String funnelDbName) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isFunnelNameInsert = true;

        String query = String.format(QUERY_INSERT_FUNNEL_NAME, escapeSqlText(funnelDbName));
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            NxLogcat.e("insert FunnelName(), Database error is " + e.getMessage());
            isFunnelNameInsert = false;
        }
        return isFunnelNameInsert;
    }

	/**
	 * Each call adds a row, but only rowid 1 is read or updated.
	 */
	public void insertSummaryBeginTime(long currentTimeMillis) {
        SQLiteDatabase db = this.getWritableDatabase();

		String query = String.format(QUERY_INSERT_SUMMARY_BEGIN_TIME, currentTimeMillis);

		try {
			db.execSQL(query);
		} catch (SQLException e) {
            NxLogcat.e("insertSummaryBeginTime(), Database error is " + e.getMessage());
		}

	}
	
	/**
	 * Elements may be Strings, which are always used, or selectLogToDelete rows, which are used
	 * only when flagged NxLog; e.g. "a" and "b" with type 2 build "INSERT INTO summary_info VALUES
	 * ('a',2),('b',2) ;".
	 */
	public <T> void insertBulkSummaryInfo(List<T> eachSendLogType, int summary_type) {
		if(eachSendLogType.size() == 0) {
			return;
		}
        SQLiteDatabase db = this.getWritableDatabase();
		StringBuilder summaryInfoInsertValues = new StringBuilder();
		String bulkInsertUploadLogTypeTemplate = "('%s',%d),";

        for(T logType : eachSendLogType) {
            String itemStr;
            if(logType instanceof Object []){
                Object [] item = (Object [])logType;
                // Index 2 of a selectLogToDelete row holds is_nxlog_type.
                final int IS_NXLOG_INDEX = 2;
                // Unboxes the Integer that selectLogToDelete stored from is_nxlog_type.
                if((Integer)item[IS_NXLOG_INDEX] != IS_NXLOG) {
                    continue;
                }
                itemStr = (String)item[1];
            } else if(logType instanceof String){
                itemStr = (String)logType;
            } else {
                itemStr = null;
            }
            summaryInfoInsertValues.append(String.format(bulkInsertUploadLogTypeTemplate, escapeSqlText(itemStr), summary_type));
        }

        // Nothing to insert when every row was skipped
        if(summaryInfoInsertValues.length() == 0) {
            return;
        }
		// Overwrites the last tuple's trailing comma so the VALUES list ends cleanly.
		summaryInfoInsertValues.setCharAt(summaryInfoInsertValues.length() - 1, ' ');
		String summaryInfoInsertQuery = String.format(QUERY_INSERT_BULK_SUMMARY_INFO, summaryInfoInsertValues.toString());
		
		try {
			db.execSQL(summaryInfoInsertQuery);
		} catch(SQLException e) {
            NxLogcat.e("insertBulkSummaryInfo(), Database error is " + e.getMessage());
		}

	}

    /**
     * Reads and then empties summary_info inside one transaction. The return of null on an empty
     * table or a database error still passes through finally, so the transaction is ended. After
     * an error the rows stay to be read again.
     */
    public Map<String, Object> popSummaryInfo() {
        // Four counters keyed by log_type: summary_type 1 is failed, 2 requested, 3 sent and 4
        // deleted; rows of any other type are skipped but still deleted.
        Map <String,Object> summaryMap = null;
        Map <String, Integer> failedUploadlog = new HashMap<>();
        Map <String, Integer> successUploadlog = new HashMap<>();
        Map <String, Integer> deletedlog = new HashMap<>();
        Map <String, Integer> requestedUploadLog = new HashMap<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int failedTotal = 0, successTotal =0, deletedTotal = 0, requestedTotal = 0;
        try {
            db.beginTransaction();

            cursor = db.rawQuery(QUERY_SELECT_SUMMARY_INFO, null);

            cursor.moveToFirst();

            if(cursor.isAfterLast()) {
                return null;
            }

            // Example: rows (A,3), (A,3), (B,1) give successUploadlog {A=2} with successTotal 2,
            // and failedUploadlog {B=1} with failedTotal 1.
            failedTotal = successTotal = deletedTotal = requestedTotal = 0;
            while(!cursor.isAfterLast()) {
                String key = cursor.getString(0);
                int value = 0;
                int summary_type = cursor.getInt(1);
                switch(summary_type) {
                    case 2 :
                        if(requestedUploadLog.containsKey(key)) {
                            value = requestedUploadLog.get(key);
                        }
                        requestedUploadLog.put(key,++value);
                        requestedTotal++;
                        break;
                    case 3 :
                        if(successUploadlog.containsKey(key)) {
                            value = successUploadlog.get(key);
                        }
                        successUploadlog.put(key, ++value);
                        successTotal++;
                        break;
                    case 1 :
                        if(failedUploadlog.containsKey(key)) {
                            value = failedUploadlog.get(key);
                        }
                        failedUploadlog.put(key,++value);
                        failedTotal++;
                        break;
                    case 4 :
                        if(deletedlog.containsKey(key)) {
                            value = deletedlog.get(key);
                        }
                        deletedlog.put(key,++value);
                        deletedTotal++;
                        break;
                    default:
                        break;
                }
                cursor.moveToNext();
            }
            // The delete runs in the same transaction as the read, so the counted rows and their
            // removal are committed together.
            db.execSQL(QUERY_DELETE_SUMMARY_INFO);

        } catch (Exception e) {
            NxLogcat.e("popSummaryInfo(), Database error is " + e.getMessage());
            return null;
        } finally {
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Only categories that counted at least one row get a key, so a table holding only unknown
        // types yields an empty, non-null map.
        summaryMap = new HashMap<>();

        checkAndSetSummary(failedUploadlog, summaryMap, "failed_messages", failedTotal);
        checkAndSetSummary(requestedUploadLog, summaryMap, "requested_messages", requestedTotal);
        checkAndSetSummary(successUploadlog, summaryMap, "sent_messages", successTotal);
        checkAndSetSummary(deletedlog, summaryMap, "deleted_messages", deletedTotal);

        return summaryMap;
    }

    /**
     * Adds nothing for an empty map; otherwise stores a list of {typename, count} entries followed
     * by a "total" entry, e.g. {A=2} with total 2 gives [{A,2},{total,2}], with type entries in
     * HashMap iteration order.
     */
    public void checkAndSetSummary(final Map<String, Integer> checkSummary, final Map<String, Object> summaryMap,
                                            String insertKey, int total) {
        if (!checkSummary.isEmpty()) {
            List<Object> list = new ArrayList<>();
            Map<String,Object> data;
            for (String logType : checkSummary.keySet()) {
                int logCount = checkSummary.get(logType);
                data = new HashMap<>();
                data.put("typename", logType);
                data.put("count", logCount);
                list.add(data);
            }
            data = new HashMap <>();
            data.put("typename", "total");
            data.put("count",total);
            list.add(data);
            summaryMap.put(insertKey,list);
        }
    }

    // Doubles single quotes so the text can sit inside a quoted SQL literal.
    private static String escapeSqlText(String value) {
        // A null value is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
