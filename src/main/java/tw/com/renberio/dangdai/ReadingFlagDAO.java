/*
 * Stores and reads one text value, the sentence set, per lesson id in a single SQLite table whose
 * schema is defined here and created by ReadingFlagDatabaseHelper. A caller constructs the DAO
 * with a context and database name and calls open() to get a writable database. It then reads with
 * getReadingSentenceSet and writes with updateSentenceSet, which looks up the row id and then
 * either inserts or updates. Each data method returns null, -1 or false without querying when the
 * database is not open or the lesson id is null or empty. The most recently constructed instance
 * is also reachable through getSharedInstance.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//
// 讀取標記的 DAO object
//

public class ReadingFlagDAO {

    /**
     * These names are public because ReadingFlagDatabaseHelper builds its DROP statement from
     * TABLE_NAME and creates the table from CREATE_TABLE.
     */
    public static final String TABLE_NAME = "readingflag";
    public static final String KEY_ID = "_id";
    public static final String LESSON_ID_COLUMN = "lessonid";
    public static final String SENTENCE_SET_COLUMN = "sentenceset";

    // Create table
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
        + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + LESSON_ID_COLUMN + " TEXT NOT NULL, "
        + SENTENCE_SET_COLUMN + " TEXT NOT NULL ) ";

    private ReadingFlagDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Holds the last DAO constructed; getSharedInstance returns null until a constructor has run,
     * and each new construction replaces the previous instance.
     */
    private static ReadingFlagDAO _sharedInstance = null;

    public static ReadingFlagDAO getSharedInstance() {
        return _sharedInstance;
    }

    // constructor
    public ReadingFlagDAO(Context context, String name) {

        // 初始化 DbHelper
        mDbHelper = new ReadingFlagDatabaseHelper(context, name);

        _sharedInstance = this; // 創造單例模式
    }

    /**
     * Keeps the current database while it is open and asks the helper for a writable one
     * otherwise, so calling open twice in a row does not reopen it.
     */
    public void open() {
        if (mDatabase == null || mDatabase.isOpen() != true) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Drops both the helper and the database reference; the null check makes a second close do
     * nothing, and afterwards the data methods return their failure values because mDatabase is
     * null.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
            mDbHelper = null;
        }
    }

    // 以 lesson id 為 key，取得 sentence set
    public String getReadingSentenceSet(String lid) {

        if (mDatabase == null || mDatabase.isOpen() != true) {
            return null;
        }

        if (lid == null || lid.length() == 0) {
            return null;
        }

        String set = null;
        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(SENTENCE_SET_COLUMN);
        sql.append(" FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(LESSON_ID_COLUMN);
        sql.append(" = ? ");

        String[] args = {lid};
        String strSQL = String.format(sql.toString(), args);

        try {
            // The lesson id is bound to the "?" placeholder and only the first matching row is
            // read, so other rows with the same lesson id are ignored; a failed query is printed
            // and yields null, the same as a missing row.
            cursor = mDatabase.rawQuery(strSQL, args);
            if (cursor.moveToFirst() == true) {
                set = cursor.getString(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return set;
    }

    //  以 lesson id 為 key，取得 row id
    private long getRowID(String lid) {

        // Returns the _id of the first row with this lesson id, or -1 when none exists, the
        // database is closed, the id is empty or the query fails; updateSentenceSet treats any
        // negative value as "no row yet".
        if (mDatabase == null || mDatabase.isOpen() != true) {
            return -1;
        }

        if (lid == null || lid.length() == 0) {
            return -1;
        }

        long id = -1;
        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(KEY_ID);
        sql.append(" FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(LESSON_ID_COLUMN);
        sql.append(" = ? ");

        String[] args = {lid};
        String strSQL = String.format(sql.toString(), args);

        try {
            cursor = mDatabase.rawQuery(strSQL, args);

            if (cursor.moveToFirst() == true) {
                id = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return id;
    }

    // 更新以 lesson id 為 key 的 sentence set
    public boolean updateSentenceSet(String lid, String set) {

        if (mDatabase == null || mDatabase.isOpen() != true) {
            return false;
        }

        if (lid == null || lid.length() == 0) {
            return false;
        }

        boolean result = false;

        // Insert-or-update: a negative row id leads to an insert, otherwise the existing row is
        // updated by its _id. The result is true only for a positive new row id or at least one
        // updated row; for example a null set with no existing row makes insertSentenceSet return
        // -1, so false is returned.
        long row_id = getRowID(lid);
        if (row_id < 0) {

            // 沒有資料，故新增
            long insert_result = insertSentenceSet(lid, set);
            result = (insert_result > 0) ? true : false;
        }
        else {

            // 有資料，直接更新
            String where = KEY_ID + "=" + row_id;
            ContentValues values = new ContentValues();
            values.put(SENTENCE_SET_COLUMN, set);
            int update_result = mDatabase.update(TABLE_NAME, values, where, null);

            result = (update_result > 0) ? true : false;
        }

        return result;
    }

    // 新增 lesson id 與 sentence set 資料
    private long insertSentenceSet(String lid, String set) {

        if (mDatabase == null || mDatabase.isOpen() != true) {
            return -1;
        }

        if (lid == null || lid.length() == 0) {
            return -1;
        }

        // A null set is refused because the column is NOT NULL; otherwise insert returns the new
        // row id, or -1 if SQLite rejects the row.
        if (set == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(LESSON_ID_COLUMN, lid);
        values.put(SENTENCE_SET_COLUMN, set);

        long id = mDatabase.insert(TABLE_NAME, null, values);

        return id;
    }
}
