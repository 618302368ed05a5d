/*
 * Keeps a bookmark string for each pair of book id and lesson id, in a SQLite table that
 * ReadingBookmarkDatabaseHelper creates. After construction and open, callers use getBookmark to
 * read, updateBookmark to save and removBookmark to delete. transferBookmarks moves a book's rows
 * to another id. getBookmarksOfVolumeID and getArrayOfVolumeIDs group saved data by volume. Each
 * method checks that the database is open and the ids are non-empty, and otherwise returns null,
 * false or -1. The two volume methods work out each row's volume from the digits in its lesson id
 * through GlobalBookHelper. The static field holds the most recently constructed instance for
 * shared access.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

public class ReadingBookmarkDAO {
    /**
     * Every constructor call sets this, so it holds the last instance made; it is null until one
     * is constructed.
     */
    private static ReadingBookmarkDAO _sharedInstance = null;

    public static final String KEY_ID = "_id";
    public static final String TABLE_NAME = "bookmarks";

    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String LESSON_ID_COLUMN = "lessonid";
    public static final String BOOKMARK_COLUMN = "bookmarks";

    /**
     * No constraint makes a book and lesson pair unique; updateBookmark keeps one row per pair by
     * updating the row it finds instead of inserting.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOK_ID_COLUMN + " TEXT NOT NULL, " + LESSON_ID_COLUMN + " TEXT NOT NULL, " + BOOKMARK_COLUMN + " TEXT ) ";

    private ReadingBookmarkDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Returns null until a ReadingBookmarkDAO has been constructed; the instance returned may not
     * have been opened yet.
     */
    public static ReadingBookmarkDAO getSharedInstance() {
        return _sharedInstance;
    }

    public ReadingBookmarkDAO(Context context, String dbname) {
        mDbHelper = new ReadingBookmarkDatabaseHelper(context, dbname);
        _sharedInstance = this;
    }

    public void open() {
        // Only a null or closed connection is replaced with a new writable database.
        if(mDatabase == null || !mDatabase.isOpen())
            mDatabase = mDbHelper.getWritableDatabase();	//取得DB
    }

    public void close() {
        // Also drops the helper, so this instance cannot be reopened, yet the shared static field
        // still points at it.
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    private long getBookmarkRowID(String bookID, String lessonID) {
        long rowID = -1;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return rowID;

        //檢查參數
        if(bookID == null || bookID.length() == 0)
            return rowID;
        if(lessonID == null || lessonID.length() == 0)
            return rowID;

        // If several rows share the pair, only the id of the first row returned is used.
        String selectSQL = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?", KEY_ID, TABLE_NAME, BOOK_ID_COLUMN, LESSON_ID_COLUMN); //SQL指令
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(selectSQL, new String[]{bookID, lessonID}); //執行SQL查詢指令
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

    /**
     * Returns null when no row exists for the pair, when the stored bookmark is NULL, and on a
     * closed database, an empty id or a query error.
     */
    public String getBookmark(String bookID, String lessonID) {
        String bookmarks = null;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return bookmarks;

        //檢查參數
        if(bookID == null || bookID.length() == 0)
            return bookmarks;
        if(lessonID == null || lessonID.length() == 0)
            return bookmarks;

        String selectSQL = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?", BOOKMARK_COLUMN, TABLE_NAME, BOOK_ID_COLUMN, LESSON_ID_COLUMN); //SQL指令
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(selectSQL, new String[]{bookID, lessonID}); //執行SQL查詢指令
            if (cursor.moveToFirst())
            {
                bookmarks = cursor.getString(0); //取得書籤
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

        return bookmarks;
    }

    private long insertBookmark(String bookID, String lessonID, String bookmark){

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return -1;

        //檢查參數
        if(bookID == null || bookID.length() == 0)
            return -1;
        if(lessonID == null || lessonID.length() == 0)
            return -1;
        // A null bookmark is refused only for new rows; updateBookmark can still write NULL into
        // an existing row.
        if(bookmark == null)
            return -1;

        ContentValues NewValues = new ContentValues();

        NewValues.put(BOOK_ID_COLUMN, bookID);
        NewValues.put(LESSON_ID_COLUMN, lessonID);
        NewValues.put(BOOKMARK_COLUMN, bookmark);

        // SQLite row ids here start at 1, so -1 marks failure and any positive value marks
        // success.
        return mDatabase.insert(TABLE_NAME, null, NewValues);
    }

    public boolean updateBookmark(String bookID, String lessonID, String bookmark) {
        boolean result = false;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return result;

        //檢查參數
        if(bookID == null || bookID.length() == 0)
            return result;
        if(lessonID == null || lessonID.length() == 0)
            return result;

        // Example: saving "p3" for book "B" and lesson "L" with no row inserts one; saving "p7"
        // later finds that _id and overwrites only the bookmark column.
        long rowID = getBookmarkRowID(bookID, lessonID); //取得所要更新資料的Row ID
        if (rowID < 0) {
            //Insert a new entry
            long iresult = insertBookmark(bookID, lessonID, bookmark); //新增一筆資料
            //檢查新增是否成功
            if(iresult > 0)
                result = true;
        }
        else {
            //Update existed one
            String where = KEY_ID + "=" + rowID;

            //建立ContentValues
            ContentValues NewValues = new ContentValues();
            // A null value here stores NULL, after which getBookmark returns null for this pair.
            NewValues.put(BOOKMARK_COLUMN, bookmark); //更新書籤

            //Update
            int count = mDatabase.update(TABLE_NAME, NewValues, where, null);
            if(count > 0)
                result = true;
        }

        return result;
    }

    /**
     * Every row with the old book id is moved, whatever its lesson. False means no row had that
     * id, or a check failed. Rows already under the new id are not merged, so a lesson saved under
     * both ids ends up with two rows.
     */
    public boolean transferBookmarks(String oldBookID, String newBookID) {
        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return false;

        //檢查參數
        if(oldBookID == null || oldBookID.length() == 0)
            return false;
        if(newBookID == null || newBookID.length() == 0)
            return false;

        //Update
        String where = "bookid = ?";

        String[] args = {oldBookID};

        //建立ContentValues
        ContentValues values = new ContentValues();
        values.put("bookid", newBookID);

        //更新
        int count = mDatabase.update(TABLE_NAME, values, where, args);

        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * Deletes every row for the pair; false means none matched or a check failed.
     */
    public boolean removBookmark(String bookID, String lessonID) {
        boolean result = false;

        //檢查資料庫是否開啟
        if(mDatabase == null || !mDatabase.isOpen())
            return result;

        //檢查參數
        if(bookID == null || bookID.length() == 0)
            return result;
        if(lessonID == null || lessonID.length() == 0)
            return result;

        String whereClause = String.format("%s = ? AND %s = ?", BOOK_ID_COLUMN, LESSON_ID_COLUMN); //移除條件
        int count = mDatabase.delete(TABLE_NAME, whereClause, new String[]{bookID, lessonID});	//移除
        //檢查移除是否成功
        if(count > 0)
            result = true;

        return result;
    }

    public TreeMap<String, String> getBookmarksOfVolumeID(String volumeID){
        // Returns null for a closed database or an empty volumeID; otherwise returns a map, which
        // is empty when nothing matches.
        TreeMap<String, String> results = null;

        if(mDatabase == null || !mDatabase.isOpen())
            return results;

        if(volumeID == null || volumeID.length() == 0)
            return results;

        // Reads every row, whatever its book id, and filters in Java, because the volume is
        // computed from the lesson id and is not stored.
        String selectSQL = String.format("SELECT %s, %s FROM %s ORDER BY %s", LESSON_ID_COLUMN, BOOKMARK_COLUMN, TABLE_NAME, LESSON_ID_COLUMN);
        Cursor cursor = null;
        try {
            results = new TreeMap<String, String>();

            cursor = mDatabase.rawQuery(selectSQL, null);

            if (cursor.moveToFirst())
            {
                do {
                    String lessonID = cursor.getString(0);
                    String bookmark = cursor.getString(1);
                    // Characters 1–2 and 4–5 must be digits. For example, "03" there and "12"
                    // there give book 3 and lesson 12. Shorter ids are skipped.
                    if(lessonID != null && lessonID.length() >= 6){
                        //由lessonID中的冊號與課號取得volume ID
                        int bookNo = Integer.valueOf(lessonID.substring(1, 3));
                        // A non-digit in either slice throws NumberFormatException, which the
                        // outer catch handles; the scan then stops, and the map holds only the
                        // rows read before.
                        int lessonNo = Integer.valueOf(lessonID.substring(4, 6));
                        String lessonVolumeID = GlobalBookHelper.getVolumeIDFromBook(bookNo, lessonNo);
                        if(lessonVolumeID.compareToIgnoreCase(volumeID) == 0){
                            // Keyed by lesson id, so if two books saved the same lesson, the row
                            // read later replaces the earlier one.
                            results.put(lessonID, bookmark);
                        }
                    }
                } while(cursor.moveToNext());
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

        return results;
    }

    public ArrayList<BookVolumeInfo> getArrayOfVolumeIDs() {
        // Returns null only for a closed database; otherwise returns a list, which may be empty.
        ArrayList<BookVolumeInfo> results = null;

        if(mDatabase == null || !mDatabase.isOpen()) {
            return results;    //檢查資料庫是否開啟
        }

        // The lesson-id order decides which row stands for each volume: the row with the smallest
        // lesson id supplies the book id in that volume's BookVolumeInfo.
        String selectSQL = String.format("SELECT %s, %s FROM %s ORDER BY %s", LESSON_ID_COLUMN, BOOK_ID_COLUMN, TABLE_NAME, LESSON_ID_COLUMN);
        Cursor cursor = null;
        try {
            results = new ArrayList<BookVolumeInfo>();
            HashSet<String> set = new HashSet<String>();

            cursor = mDatabase.rawQuery(selectSQL, null);

            if (cursor.moveToFirst())
            {
                do {
                    String lessonID = cursor.getString(0);
                    String bookID = cursor.getString(1);
                    if(lessonID != null && lessonID.length() >= 6){
                        int bookNo = Integer.valueOf(lessonID.substring(1, 3));
                        int lessonNo = Integer.valueOf(lessonID.substring(4, 6));
                        String volumeID = GlobalBookHelper.getVolumeIDFromBook(bookNo, lessonNo);
                        // Example: two rows whose lesson ids map to the same volume, first with
                        // book "B1" and then with "B2", give one entry with "B1"; the set skips
                        // the second.
                        if(!set.contains(volumeID)) {
                            set.add(volumeID);
                            BookVolumeInfo info = new BookVolumeInfo(volumeID, bookID);
                            results.add(info);
                        }
                    }
                } while(cursor.moveToNext());
            }
        }
        catch (Exception e) {
            // A malformed lesson id stops the scan here too, and the list built so far is
            // returned.
            e.printStackTrace();
        }
        finally{
            if(cursor!=null){
                cursor.close();
                cursor = null;
            }
        }
        return results;
    }
}
