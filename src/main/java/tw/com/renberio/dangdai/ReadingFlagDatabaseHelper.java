/*
 * Opens the named SQLite database at version 1 and runs ReadingFlagDAO.CREATE_TABLE when the
 * database is first created. When the version changes, onUpgrade drops that table and recreates it
 * empty, so all stored sentence sets are lost.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//
// 讀取標記的 Helper Class
//

public class ReadingFlagDatabaseHelper extends SQLiteOpenHelper {

    // Database version
    public static final int VERSION = 1;

    private static SQLiteDatabase myDataBase = null;

    // constructor
    public ReadingFlagDatabaseHelper(Context context, String name) {
        // The null argument selects the default cursor factory.
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create tables described in ReadingFlagDAO
        db.execSQL(ReadingFlagDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Delete all tables
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ");
        sql.append(ReadingFlagDAO.TABLE_NAME);
        db.execSQL(sql.toString());

        // Recreate tables
        onCreate(db);
    }
}
