/*
 * Stores one saved position per lesson id in a SQLite table that QuizStateDatabaseHelper creates
 * from CREATE_TABLE. Callers construct the DAO, call open, read with getLessonPos and write with
 * setLessonPos, then close. Every query method first checks that mDatabase is open and the lesson
 * id is non-empty. If not, it returns a default quietly instead of throwing. A write is an upsert:
 * it looks up the row id, then updates that row or inserts a new one.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QuizStateDAO {
    public static final String KEY_ID = "_id";
    public static final String TABLE_NAME = "quizstates";
    public static final String LESSON_ID_COLUMN = "lessonid";
    public static final String POSITION_COLUMN = "position";

    /**
     * The UNIQUE constraint on lessonid allows at most one position row per lesson, so inserting
     * an existing lesson fails instead of duplicating it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LESSON_ID_COLUMN + " TEXT UNIQUE NOT NULL, " + POSITION_COLUMN + " INTEGER ) ";

    private QuizStateDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    public QuizStateDAO(Context context, String dbname) {
        mDbHelper = new QuizStateDatabaseHelper(context, dbname);
    }

    /**
     * Reuses a connection that is already open; only a null or closed one is replaced with a fresh
     * writable database from the helper.
     */
    public void open() {
        if(mDatabase == null || !mDatabase.isOpen())
            mDatabase = mDbHelper.getWritableDatabase();	//取得DB
    }

    public void close() {
        // Closing also drops the helper, so this instance cannot be opened again; construct a new
        // DAO instead.
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * The upsert's success flag is discarded, so a failed or skipped write goes unreported here.
     */
    public void setLessonPos(String lessonId, int position) {
        updateLessonPos(lessonId, position);
    }

    public int getLessonPos(String lessonId) {
        // Returns 0 for a closed database, an empty id, a missing row or a query error, so callers
        // cannot tell these cases from a stored position of 0.
        int position = 0;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return 0;

        //檢查參數
        if(lessonId == null || lessonId.length() == 0)
            return 0;

        String selectSQL = String.format("SELECT %s FROM %s WHERE %s = ? ", POSITION_COLUMN, TABLE_NAME, LESSON_ID_COLUMN); //SQL指令
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(selectSQL, new String[]{lessonId}); //執行SQL查詢指令
            if (cursor.moveToFirst())
            {
                position = cursor.getInt(0); //取得位置
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(cursor!=null){
                cursor.close();
                cursor = null;
            }
        }

        return position;
    }

    /**
     * Returns -1 when no row matches or the lookup fails; updateLessonPos treats any negative
     * value as a signal to insert.
     */
    private long getLessonRowID(String lessonId) {
        long rowID = -1;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return rowID;

        //檢查參數
        if(lessonId == null || lessonId.length() == 0)
            return rowID;

        String selectSQL = String.format("SELECT %s FROM %s WHERE %s = ? ", KEY_ID, TABLE_NAME, LESSON_ID_COLUMN); //SQL指令
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(selectSQL, new String[]{lessonId}); //執行SQL查詢指令
            if (cursor.moveToFirst())
            {
                rowID = cursor.getInt(0); //取得Row ID
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(cursor!=null){
                cursor.close();
                cursor = null;
            }
        }

        return rowID;
    }

    private boolean updateLessonPos(String lessonId, int position) {
        boolean result = false;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return result;

        //檢查參數
        if(lessonId == null || lessonId.length() == 0)
            return result;

        long rowID = getLessonRowID(lessonId); //取得所要更新資料的Row ID
        // Example: the first save for lesson "L1" finds no row, gets -1 and inserts; a later save
        // finds its _id, say 5, and updates where _id=5.
        if (rowID < 0) {
            //Insert a new entry
            long iresult = insertLessonPos(lessonId, position); //新增一筆資料
            //檢查新增是否成功
            if(iresult > 0)
                result = true;
        }
        else {
            //Update existed one
            String where = KEY_ID + "=" + rowID;

            //建立ContentValues
            ContentValues NewValues = new ContentValues();
            NewValues.put(POSITION_COLUMN, position); //更新位置

            //Update
            int count = mDatabase.update(TABLE_NAME, NewValues, where, null);
            if(count > 0)
                result = true;
        }

        return result;
    }

    private long insertLessonPos(String lessonId, int position){

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return -1;

        //檢查參數
        if(lessonId == null || lessonId.length() == 0)
            return -1;

        ContentValues NewValues = new ContentValues();

        NewValues.put(LESSON_ID_COLUMN, lessonId);
        NewValues.put(POSITION_COLUMN, position);

        // Returns the new row id, or -1 when SQLite rejects the row, such as for a duplicate
        // lessonid.
        return mDatabase.insert(TABLE_NAME, null, NewValues);
    }
}
