/*
 * Creates the notes table from NoteDAO.CREATE_TABLE when the database file is first opened; since
 * onUpgrade drops and recreates that table, raising VERSION discards every stored note.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

    // data base version
    public static final int VERSION = 1;    // database version

    private static SQLiteDatabase myDataBase;  // notes database data members

    public NoteDatabaseHelper(Context context, String name) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, name, null, VERSION);
    }

    // create the notes table
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NoteDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NoteDAO.TABLE_NAME);
        onCreate(db);
    }

}
