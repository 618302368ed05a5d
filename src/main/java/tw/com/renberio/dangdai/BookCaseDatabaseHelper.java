/*
 * Opens the bookcase SQLite database under the given name. It creates the books table from
 * BookCaseDAO's schema on first use, and on a version upgrade drops and recreates that table,
 * which discards every stored book.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookCaseDatabaseHelper extends SQLiteOpenHelper {

    // Database version
    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase  = null;
    
    public BookCaseDatabaseHelper(Context context, String bookcaseDBString) {
    	super(context, bookcaseDBString, null, VERSION);
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(BookCaseDAO.CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		db.execSQL("DROP TABLE IF EXISTS " + BookCaseDAO.TABLE_NAME);
		
		onCreate(db);
	}
    
}
