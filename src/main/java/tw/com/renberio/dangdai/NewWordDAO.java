/*
 * Stores the learner's saved new words and read words in two SQLite tables and answers the queries
 * the screens make about them. Constructing an instance creates the open helper and publishes the
 * instance through getSharedInstance. open() must be called before any query: until then, and
 * after close(), each method skips the database and returns its empty result (0, false, -1 or
 * null). Saved words are grouped by a volume ID that insert derives from characters of the word
 * ID. Read words are stored by word ID only and counted by ID prefix.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class NewWordDAO {

    /**
     * Holds the most recently constructed instance, and stays null until a constructor runs.
     */
    private static NewWordDAO _sharedInstance;
    public static NewWordDAO getSharedInstance() { return _sharedInstance; }

    // Table name
    public static final String NEWWORDS_TABLE_NAME = "newwords";

    // Column names
    public static final String KEY_ID = BaseColumns._ID; // auto-increment id
    public static final String WORD_ID_COLUMN = "wid";
    public static final String VOLUME_ID_COLUMN = "volume";
    public static final String UPDATETIME_COLUMN = "updatetime";
    public static final String WORD_RESERVE1_COLUMN = "reserve1";
    public static final String WORD_RESERVE2_COLUMN = "reserve2";
    public static final String WORD_RESERVE3_COLUMN = "reserve3";
    public static final String CREATE_NEWWORDS_TABLE = "CREATE TABLE " + NEWWORDS_TABLE_NAME +
            " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + WORD_ID_COLUMN + " TEXT UNIQUE NOT NULL, "
            + VOLUME_ID_COLUMN + " TEXT, "
            + UPDATETIME_COLUMN + " TEXT NOT NULL, "
            + WORD_RESERVE1_COLUMN + " TEXT, "
            + WORD_RESERVE2_COLUMN + " INTEGER, "
            + WORD_RESERVE3_COLUMN + " TEXT" + " ) ";

    // Table name
    public static final String READ_WORDS_TABLE_NAME = "readwords";

    public static final String CREATE_READ_WORDS_TABLE = "CREATE TABLE " + READ_WORDS_TABLE_NAME +
            " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + WORD_ID_COLUMN + " TEXT UNIQUE NOT NULL" + " ) ";

    private NewWordDatabaseHelper mDbHelper = null;
    /**
     * Stays null until open() succeeds, and is set back to null by close(); every method checks it
     * before querying.
     */
    private SQLiteDatabase mDatabase = null;

    public NewWordDAO(Context context, String dbName) {
        mDbHelper = new NewWordDatabaseHelper(context, dbName);
        _sharedInstance = this;
    }

    /**
     * Returns early when a connection is already open, so repeated calls reuse a single
     * connection.
     */
    public void open() {
        if(mDatabase != null && mDatabase.isOpen()) {
            return;
        }

        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper and drops both references, so every later query returns its
     * not-open default.
     */
    public void close() {
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Counts only the saved-words table, not the read words. It returns 0 when the database is
     * closed and also when the query throws.
     */
    public int getWordCount() {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return 0;
        }

        String sqlQuery = String.format("SELECT COUNT(*) FROM %s ",
                NEWWORDS_TABLE_NAME);
        Cursor cursor = null;
        int rowCount = 0;

        try {
            cursor = mDatabase.rawQuery(sqlQuery, null);

            if(cursor.moveToNext()) {
                rowCount = cursor.getInt(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return rowCount;
    }

    /**
     * Looks only at the saved-words table; isWordRead checks the read-words table.
     */
    public boolean isWordExisted(String wordID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        if(wordID == null || wordID.length() == 0) return false;


        String sqlQuery = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                KEY_ID, WORD_ID_COLUMN, NEWWORDS_TABLE_NAME, WORD_ID_COLUMN);
        String[] arguments = {wordID};
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = mDatabase.rawQuery(sqlQuery, arguments);
            // moveToFirst is true when at least one row matches, and wid is UNIQUE, so at most one
            // row can match.
            ret = cursor.moveToFirst();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns the word IDs of one volume sorted by wid. The list is empty when nothing matches or
     * the query throws, and null only when the database is not open.
     */
    public ArrayList<String> getArrayOfWordIDs(String volumeID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return null;
        }

        String selection = String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s",
                WORD_ID_COLUMN, NEWWORDS_TABLE_NAME, VOLUME_ID_COLUMN, WORD_ID_COLUMN);
        String[] arguments = {volumeID};
        Cursor cursor = null;
        ArrayList<String> array = new ArrayList<>();

        try {
            cursor = mDatabase.rawQuery(selection, arguments);

            if( cursor.moveToFirst()) {
                do  {
                    String wordID = cursor.getString(0);

                    if(wordID != null && wordID.length() > 0) {
                        array.add(wordID);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return array;
    }

    /**
     * Gives each distinct volume in ascending text order. Null or empty volume values are skipped,
     * so words stored without a volume never show up as a row.
     */
    public ArrayList<String> getArrayOfVolumeIDs() {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return null;
        }

        String selection = String.format("SELECT DISTINCT %s FROM %s ORDER BY %s",
                VOLUME_ID_COLUMN, NEWWORDS_TABLE_NAME, VOLUME_ID_COLUMN);
        Cursor cursor = null;
        ArrayList<String> array = new ArrayList<>();

        try {
            cursor = mDatabase.rawQuery(selection, null);

            if( cursor.moveToFirst()) {
                do  {
                    String volumeID = cursor.getString(0);

                    if(volumeID != null && volumeID.length() > 0) {
                        array.add(volumeID);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return array;
    }

    /**
     * Requires a word ID of at least 6 characters. Characters 1–2 are read as the book number and
     * 4–5 as the lesson number, and both are passed to GlobalBookHelper to get the volume ID
     * stored with the word.
     */
    public long insert(String wordID, String updateTime) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return -1;
        }

        if(wordID == null || wordID.length() < 6) return -1;

        String bookID = wordID.substring(1, 3);
        String lessonID = wordID.substring(4, 6);

        // For an ID whose characters 1–2 are "02" and 4–5 are "07", the call is made with 2 and 7.
        // Non-digit characters there make Integer.valueOf throw, and this method does not catch
        // it.
        String volumeID = GlobalBookHelper.getVolumeIDFromBook( Integer.valueOf(bookID),
                Integer.valueOf(lessonID));
        ContentValues values = new ContentValues();
        values.put( WORD_ID_COLUMN, wordID);
        values.put( VOLUME_ID_COLUMN, volumeID);
        values.put( UPDATETIME_COLUMN, updateTime);
        // SQLiteDatabase.insert returns -1 when the row is rejected, for example when the wid is
        // already saved (UNIQUE) or the update time is null (NOT NULL).
        long newRowId = mDatabase.insert( NEWWORDS_TABLE_NAME, null, values);

        return newRowId;
    }

    public boolean removeWord(String wordID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        if(wordID == null || wordID.length() == 0) return false;

        // Remove a word
        String selection = String.format("%s = ?", WORD_ID_COLUMN);
        String[] arguments = {wordID};

        // Returns true only when a row was actually deleted, so removing a word that was never
        // saved gives false.
        return (mDatabase.delete(NEWWORDS_TABLE_NAME, selection, arguments) > 0);
    }

    /**
     * Deletes every saved word whose stored volume equals volumeID exactly. It returns false when
     * none matched.
     */
    public boolean clearWordsOfVolume(String volumeID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        if(volumeID == null || volumeID.length() == 0) return false;

        String selection = String.format("%s = ?", VOLUME_ID_COLUMN);
        String[] arguments = {volumeID};

        return (mDatabase.delete(NEWWORDS_TABLE_NAME, selection, arguments) > 0);
    }

    public boolean clearAll() {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        // Empties only the saved-words table. Read-word records are kept.
        return (mDatabase.delete(NEWWORDS_TABLE_NAME, null, null) > 0);
    }

    public boolean isWordRead(String wordID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return false;
        }

        if(wordID == null || wordID.length() == 0) return false;


        String sqlQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                KEY_ID, READ_WORDS_TABLE_NAME, WORD_ID_COLUMN);
        String[] arguments = {wordID};
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = mDatabase.rawQuery(sqlQuery, arguments);
            ret = cursor.moveToFirst();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Applies the same 6-character minimum as insert but does not parse the ID. A second insert of
     * the same wid returns -1 because of the UNIQUE constraint.
     */
    public long insertReadWord(String wordID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return -1;
        }

        if(wordID == null || wordID.length() < 6) return -1;

        ContentValues values = new ContentValues();
        values.put( WORD_ID_COLUMN, wordID);
        long newRowId = mDatabase.insert( READ_WORDS_TABLE_NAME, null, values);

        return newRowId;
    }

    /**
     * Counts read words whose ID starts with lessonID. An empty or null lessonID returns 0 instead
     * of matching every row.
     */
    public int getNumberOfReadWordsInLesson(String lessonID) {
        if(mDatabase == null || mDatabase.isOpen() == false) {
            return 0;
        }

        if(lessonID == null || lessonID.length() == 0) return 0;

        Cursor cursor = null;
        int ret = 0;

        try {
            // Lesson ID is bound as a prefix pattern
            String selection = String.format("SELECT COUNT(*) FROM %s WHERE %s LIKE ? ",
                    READ_WORDS_TABLE_NAME, WORD_ID_COLUMN);
            // For lessonID "AB" the bound pattern is "AB%". Any % or _ already in lessonID also
            // act as LIKE wildcards.
            String[] arguments = {lessonID + "%"};

            cursor = mDatabase.rawQuery(selection, arguments);

            if(cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }
}
