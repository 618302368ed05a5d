/*
 * Opens the bookmark SQLite file and creates its table from ReadingBookmarkDAO.CREATE_TABLE, so
 * the schema is defined in the DAO.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadingBookmarkDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1; //資料庫版本
    private static SQLiteDatabase myDataBase;

    public ReadingBookmarkDatabaseHelper(Context context, String name){
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingBookmarkDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This table name is written out literally and must match ReadingBookmarkDAO.TABLE_NAME;
        // an upgrade rebuilds the table empty and loses every bookmark.
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        onCreate(db);
    }

}
