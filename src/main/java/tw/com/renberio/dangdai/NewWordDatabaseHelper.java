/*
 * Opens the new-words database file named by the caller and builds the schema that NewWordDAO
 * defines. On first creation it makes both tables. On a version change it drops and recreates
 * them, which erases all saved and read words.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewWordDatabaseHelper extends SQLiteOpenHelper {

    private static SQLiteDatabase myDataBase;
    /**
     * Raising this value makes onUpgrade run on existing installs, which wipes both tables.
     */
    public static final int VERSION = 1;

    public NewWordDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NewWordDAO.CREATE_NEWWORDS_TABLE);
        db.execSQL(NewWordDAO.CREATE_READ_WORDS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NewWordDAO.NEWWORDS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NewWordDAO.READ_WORDS_TABLE_NAME);
        onCreate(db);
    }
}
