package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Data access for the books table. open() must be called first. While the database is closed,
 * every method returns its default of 0, false, -1, null or an empty list. The last constructed
 * instance becomes the shared one.
 */
public class BookCaseDAO {

    private static BookCaseDAO _sharedInstance;
    
    private BookCaseDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    // Database fields
    public static final String TABLE_NAME = "books";
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bid";
    public static final String BOOK_SKU_COLUMN = "sku";
    public static final String BOOK_NAME_COLUMN = "bookname";
    public static final String BOOK_ICON_COLUMN = "iconname";
    public static final String PURCHASE_TIME_COLUMN = "purchasetime";
    public static final String IS_CONTENT_READY_COLUMN = "contentready";
    public static final String READING_TIME_COLUMN = "readingtime";

    public static final String BOOK_RESERVE1_COLUMN = "reserve1";
    public static final String BOOK_RESERVE2_COLUMN = "reserve2";
    public static final String BOOK_RESERVE3_COLUMN = "reserve3";

    // 建立一個 Table 的 SQL 語法，CREATE TABLE ...，SQLite 不會預設加上需要唯一值的 ID 欄位，_id 欄位需要自己加上
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bid TEXT UNIQUE NOT NULL, sku TEXT NOT NULL, bookname TEXT NOT NULL, iconname TEXT NOT NULL, purchasetime TEXT NOT NULL, contentready INTEGER, readingtime TEXT NOT NULL, reserve1 TEXT, reserve2 INTEGER, reserve3 TEXT ) ";

    public static BookCaseDAO getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * Constructor
     */
    public BookCaseDAO(Context context, String bookcaseDBString) {

        // Creating the helper does not open the file; open() does that.
        mDbHelper = new BookCaseDatabaseHelper(context, bookcaseDBString);
        _sharedInstance = this;
    }

    /**
     * Open the database
     */
    public void open() {
        // Repeated calls reuse the open connection.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Close the database
     */
    public void close() {
        // The helper is dropped as well, so this instance cannot be opened again. A new
        // BookCaseDAO is needed.
        if (mDbHelper != null) {
            mDbHelper.close();

            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Get the count of book list
     */
    public int getBookCount() {
        int num = 0;

        if (mDatabase != null && mDatabase.isOpen()) {
            // SELECT COUNT(*) FROM books
            String sql = String.format("SELECT COUNT(*) FROM %s ", TABLE_NAME);

            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, null);
                // COUNT(*) always yields one row. num stays 0 only when the query throws.
                if (cursor.moveToNext()) {
                    num = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return num;
    }

    /**
     * Check the book existence
     *
     * @param bookID
     *            The book id
     * @return TRUE if the book exists
     */
    public boolean isBookExisted(String bookID) {
        boolean result = false;

        // A null or empty id returns false without querying.
        if (mDatabase != null && mDatabase.isOpen() && bookID != null && bookID.length() != 0) {
            // Check query parameter existence
            String[] asQueryParameters = new String[] { bookID };

            // SELECT _id, bid FROM books WHERE bid = ?
            String sql = String.format("SELECT %s, %s FROM %s WHERE %s = ?", KEY_ID, BOOK_ID_COLUMN, TABLE_NAME, BOOK_ID_COLUMN);

            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, asQueryParameters);
                // bid is UNIQUE, so at most one row can match.
                result = cursor.moveToFirst();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Get the row ID by the book ID
     *
     * @param bookID
     *            The book id to query
     * @return the row id of this book
     */
    public long getRowID(String bookID) {
        // -1 means not found, database closed, or empty id. Callers test for a value below 0.
        long rowID = -1; // default to be error on search id

        if (mDatabase != null && mDatabase.isOpen() && bookID != null && bookID.length() != 0) {

            // Check query parameter existence
            String[] asQueryParameters = new String[] { bookID };

            // SELECT _id FROM books WHERE bid = ?
            String sql = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_ID, TABLE_NAME, BOOK_ID_COLUMN);

            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, asQueryParameters);

                if (cursor.moveToFirst()) {
                    rowID = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return rowID;
    }

    /**
     * Get the book SKU by the book ID
     */
    public String getBookSku(String bookID) {
        String sku = null;

        if (mDatabase != null && mDatabase.isOpen() && bookID != null && bookID.length() != 0) {

            // Check query parameter existence
            String[] asQueryParameters = new String[] { bookID };

            // SELECT sku FROM books WHERE bid = ?
            String sql = String.format("SELECT %s FROM %s WHERE %s = ?", BOOK_SKU_COLUMN, TABLE_NAME, BOOK_ID_COLUMN);

            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, asQueryParameters);

                if (cursor.moveToFirst()) {
                    sku = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return sku;
    }

    /**
     * Returns null when the book is missing, the id is empty, or the database is closed.
     */
    public BookItem getBookItem(String bookID) {
        BookItem item = null;

        if (mDatabase != null && mDatabase.isOpen() && bookID != null && bookID.length() != 0) {
            // Check query parameter existence
            String[] asQueryParameters = new String[] { bookID };

            // SELECT bid, sku, bookname, iconname, purchasetime, contentready, readingtime FROM books WHERE bid = ?
            String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?", BOOK_ID_COLUMN, BOOK_SKU_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, PURCHASE_TIME_COLUMN, IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, TABLE_NAME, BOOK_ID_COLUMN);

            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, asQueryParameters);

                if (cursor.moveToFirst()) {
                    item = new BookItem();

                    item.bookID = cursor.getString(0);
                    item.bookSku = cursor.getString(1);
                    item.bookTitleName = cursor.getString(2);
                    item.bookIconName = cursor.getString(3);
                    item.purchaseTime = cursor.getString(4);
                    // Any positive value counts as ready. A NULL column reads as 0, which counts
                    // as not ready.
                    item.isContentReady = cursor.getInt(5) > 0 ? true : false;
                    item.readingTime = cursor.getString(6);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null ) {
                    cursor.close();
                }
            }
        }

        return item;
    }

    /**
     * Create and save the book to database
     *
     * @param bookItem
     *            The existed book item
     * @return the row id of this book
     */
    public long insert(BookItem bookItem) {
        long rowID = -1;

        if (mDatabase == null || mDatabase.isOpen() == false) {
            return rowID;
        }

        if (bookItem == null) {
            return rowID;
        }

        // Creates a new row of values to insert.
        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookItem.bookID);
        values.put(BOOK_SKU_COLUMN, bookItem.bookSku);
        values.put(BOOK_NAME_COLUMN, bookItem.bookTitleName);
        values.put(BOOK_ICON_COLUMN, bookItem.bookIconName);
        values.put(PURCHASE_TIME_COLUMN, bookItem.purchaseTime);
        // The boolean is stored as 1 or 0, matching the > 0 test when read back.
        values.put(IS_CONTENT_READY_COLUMN, bookItem.isContentReady);
        values.put(READING_TIME_COLUMN, bookItem.readingTime);

        // Returns -1 when the row is rejected, such as a duplicate bid or a null value in a NOT
        // NULL column.
        rowID = mDatabase.insert(TABLE_NAME, null, values);

        return rowID;
    }

    /**
     * Remove book by the book id.
     *
     * @param bookID
     *            Remove the book by this book ID
     * @return TRUE is successfully removed
     */
    public boolean removeBook(String bookID) {
        boolean result = false;

        if (mDatabase == null || mDatabase.isOpen() == false) {
            return result;
        }
        if (bookID == null || bookID.length() == 0) {
            return result;
        }

        String selection = String.format("%s = ?", BOOK_ID_COLUMN);
        String[] asQueryParameters = new String[] { bookID };

        // True only if at least one row was deleted.
        result = (0 < mDatabase.delete(TABLE_NAME, selection, asQueryParameters));

        return result;
    }

    /**
     * set the book readyness
     *
     * @param bookID
     *            The book id
     * @param contentReady
     *            The book content readyness
     * @return TRUE if the book was updated
     */
    public boolean setBookReadyState(String bookID, boolean contentReady) {
        boolean result = false;

        if (mDatabase == null || mDatabase.isOpen() == false) {
            return result;
        }
        if (bookID == null || bookID.length() == 0) {
            return result;
        }

        // The update targets the row by its primary key. An unknown book returns false without
        // running the update.
        long bookRowID = getRowID(bookID);
        if (bookRowID < 0) {
            return result;
        }

        // The row id is a number read from the database, so it is placed directly in the clause.
        String updateWhere = KEY_ID + "=" + bookRowID;

        ContentValues values = new ContentValues();
        values.put(IS_CONTENT_READY_COLUMN, contentReady ? 1 : 0);

        result = (0 < mDatabase.update(TABLE_NAME, values, updateWhere, null));

        return result;
    }

    /**
     * set the book reading time
     *
     * @param bookID
     *            The book id
     * @param readingTime
     *            The book reading time
     * @return TRUE if the book was updated
     */
    public boolean setBookReadingTime(String bookID, String readingTime) {
        boolean result = false;

        if (mDatabase == null || mDatabase.isOpen() == false) {
            return result;
        }
        if (bookID == null || bookID.length() == 0) {
            return result;
        }

        long bookRowID = getRowID(bookID);
        if (bookRowID < 0) {
            return result;
        }

        String updateWhere = KEY_ID + "=" + bookRowID;

        ContentValues values = new ContentValues();
        values.put(READING_TIME_COLUMN, readingTime);

        result = (0 < mDatabase.update(TABLE_NAME, values, updateWhere, null));

        return result;
    }

    /**
     * get all the books in bookcase in order of book ID
     */
    public ArrayList<BookItem> getAllBooksOrderByBookID() {
        // Query for all of the books in table TABLE_NAME
        // SELECT bid, sku, bookname, iconname, purchasetime, contentready, readingtime FROM books ORDER BY bid ASC
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s ASC", BOOK_ID_COLUMN, BOOK_SKU_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, PURCHASE_TIME_COLUMN, IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, TABLE_NAME, BOOK_ID_COLUMN);

        return getAllBooks(sql);
    }

    /**
     * get all the books in bookcase in order of reading time
     */
    public ArrayList<BookItem> getAllBooksOrderByReadingTime() {
        // Query for all of the books in table TABLE_NAME
        // SELECT bid, sku, bookname, iconname, purchasetime, contentready, readingtime FROM books ORDER BY readingtime DESC, purchasetime DESC
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s DESC, %s DESC", BOOK_ID_COLUMN, BOOK_SKU_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, PURCHASE_TIME_COLUMN, IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, TABLE_NAME, READING_TIME_COLUMN, PURCHASE_TIME_COLUMN);

        return getAllBooks(sql);
    }

    /**
     * get all the books in bookcase with the provided SQL
     */
    private ArrayList<BookItem> getAllBooks(String sql) {
        ArrayList<BookItem> list = new ArrayList<BookItem>();

        // Always returns a list, never null.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            return list;
        }

        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                // add the first book in book case
                BookItem item = new BookItem();

                item.bookID = cursor.getString(0);
                item.bookSku = cursor.getString(1);
                item.bookTitleName = cursor.getString(2);
                item.bookIconName = cursor.getString(3);
                item.purchaseTime = cursor.getString(4);
                item.isContentReady = cursor.getInt(5) > 0 ? true : false;
                item.readingTime = cursor.getString(6);

                list.add(item);

                while (cursor.moveToNext()) {
                    // add the rest books in book case
                    item = new BookItem();

                    item.bookID = cursor.getString(0);
                    item.bookSku = cursor.getString(1);
                    item.bookTitleName = cursor.getString(2);
                    item.bookIconName = cursor.getString(3);
                    item.purchaseTime = cursor.getString(4);
                    item.isContentReady = cursor.getInt(5) > 0 ? true : false;
                    item.readingTime = cursor.getString(6);

                    list.add(item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Clear all the book.
     *
     * @return TRUE is successfully clear all books
     */
    public boolean clearAll() {
        boolean result = false;

        if (mDatabase != null && mDatabase.isOpen()) {
            // A null where clause deletes every row and returns the count. The result is false if
            // the table was already empty.
            result = (0 < mDatabase.delete(TABLE_NAME, null, null));
        }

        return result;
    }

}
