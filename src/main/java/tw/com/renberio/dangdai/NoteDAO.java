/*
 * Stores one free-text note per book and lesson pair in a SQLite table, opened through
 * NoteDatabaseHelper, which creates that table on first use. A caller constructs the object, which
 * also registers it as the shared instance, then calls open before any query. Every query method
 * returns a failure value (-1, null or false) instead of throwing when the database is not open or
 * a book or lesson ID is null or empty. Writes go through updateNote, which looks up the row ID
 * first and then either inserts or updates.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NoteDAO {
    // data base constants
    public static final String TABLE_NAME = "notes";    // table name
    public static final String KEY_ID = "_id"; // row
    public static final String BOOK_ID_COLUMN = "bookid";   // book ID
    public static final String LESSON_ID_COLUMN = "lessonid";   // lesson ID
    public static final String NOTE_COLUMN = "note";  // the user's notes

    // SQLite syntax for creating the notes table
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID_COLUMN + " TEXT NOT NULL, " +
            LESSON_ID_COLUMN + " TEXT NOT NULL, " +
            NOTE_COLUMN + " TEXT " + ") ";


    private NoteDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * Holds the most recently constructed instance; it stays null until a constructor runs, and a
     * later construction replaces the earlier one.
     */
    private static NoteDAO _sharedInstance = null;
    public static NoteDAO getSharedInstance() {
        return _sharedInstance;
    }

    // constructor
    public NoteDAO(Context context, String dbName) {
        mDbHelper = new NoteDatabaseHelper(context, dbName);
        _sharedInstance = this;
    }

    //
    // open database
    //
    public void open() {
        // A new writable handle is fetched only when none exists or the previous one was closed,
        // so repeated calls reuse the open connection.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    //
    // close database
    //
    public void close() {
        // Closing the helper also closes the database it handed out; the null check makes a second
        // close do nothing.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Returns the _id of the first row matching both IDs, or -1 when no row matches, the input is
     * rejected or the query throws; callers treat any negative value as no row.
     */
    public long getNoteRowID(String bookID, String lessonID) {
        long retval = -1;

        if(mDatabase == null || mDatabase.isOpen() == false) {
            return retval;
        }

        if (bookID == null || bookID.length() == 0) {
            return retval;
        }

        if (lessonID == null || lessonID.length() == 0) {
            return retval;
        }

        String[] args = {bookID, lessonID};
        String qs = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                KEY_ID, TABLE_NAME,
                BOOK_ID_COLUMN,
                LESSON_ID_COLUMN);
        Cursor cursor = null;
        try {
            // should be only one
            cursor = mDatabase.rawQuery(qs, args);
            if (cursor.moveToFirst()) {
                retval = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * A null result covers no matching row, a row whose note column is null, and a failed query
     * alike.
     */
    public String getNote(String bookID, String lessonID) {
        String retval = null;

        if(mDatabase == null || mDatabase.isOpen() == false) {
            return retval;
        }

        if (bookID == null || bookID.length() == 0) {
            return retval;
        }

        if (lessonID == null || lessonID.length() == 0) {
            return retval;
        }

        String[] args = {bookID, lessonID};
        String qs = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                                NOTE_COLUMN, TABLE_NAME,
                                BOOK_ID_COLUMN,
                                LESSON_ID_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(qs, args);
            if (cursor.moveToFirst()) {  // should be only one
                retval = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * For example, the first save for book "A", lesson "L1" finds row ID -1 and inserts, returning
     * true when the new row ID is positive; a later save finds that row and rewrites only its note
     * column. A null note for a missing row returns false, because insertNote rejects null.
     */
    public boolean updateNote(String bookID, String lessonID, String note) {
        boolean retval = false;
        if (mDatabase == null || mDatabase.isOpen() == false) {
            return retval;
        }

        if (bookID == null || bookID.length() == 0) {
            return retval;
        }

        if (lessonID == null || lessonID.length() == 0) {
            return retval;
        }

        // get row ID
        long rowID = getNoteRowID(bookID, lessonID);
        if (rowID < 0) {
            // no existing row, insert now
            return (insertNote(bookID, lessonID, note) > 0);
        } else {
            // update an existing row
            String row = KEY_ID + "=" + rowID;
            ContentValues values = new ContentValues();
            values.put(NOTE_COLUMN, note);
            int count = mDatabase.update(TABLE_NAME, values, row, null);
            if (count > 0) {
                retval = true;
            }
        }

        return retval;
    }

    private long insertNote(String bookID, String lessonID, String message) {
        long retval = -1;

        if(mDatabase == null || mDatabase.isOpen() == false) {
            return retval;
        }

        if (bookID == null || bookID.length() == 0) {
            return retval;
        }

        if (lessonID == null || lessonID.length() == 0) {
            return retval;
        }

        if (message == null) {
            return retval;
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookID);
        values.put(LESSON_ID_COLUMN, lessonID);
        values.put(NOTE_COLUMN, message);

        return mDatabase.insert(TABLE_NAME, null, values);
    }

    /**
     * Deletes every row matching the pair and returns true if at least one was removed; no match
     * and bad input both give false.
     */
    public boolean removeNote(String bookID, String lessonID) {
        boolean retval = false;

        if(mDatabase == null || mDatabase.isOpen() == false) {
            return retval;
        }

        if (bookID == null || bookID.length() == 0) {
            return retval;
        }

        if (lessonID == null || lessonID.length() == 0) {
            return retval;
        }

        String[] args = {bookID, lessonID};
        String qs = String.format("%s = ? AND %s = ?",
                BOOK_ID_COLUMN, LESSON_ID_COLUMN);

        // remove rows
        if (mDatabase.delete(TABLE_NAME, qs, args) > 0) {
            retval = true;
        }

        return retval;
    }

    /**
     * Re-tags every note of currentBookID with newBookID in one update; returns false when no note
     * had that book ID.
     */
    public boolean transferNotes(String currentBookID, String newBookID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        if (currentBookID == null || currentBookID.length() == 0) {
            return false;
        }

        if (newBookID == null || newBookID.length() == 0) {
            return false;
        }

        String[] args = { currentBookID };

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, newBookID);

        int count = mDatabase.update(TABLE_NAME, values, "bookid = ?", args);

        return count > 0;
    }
}
