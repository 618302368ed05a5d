/*
 * Opens a SQLite file under the name the caller passes and, when the file is first created, builds
 * the quizhistory table: an auto-numbered id plus four required text columns.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PracticeQuizResultDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1; //資料庫版本

    public PracticeQuizResultDatabaseHelper(Context context, String name){
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quizhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, qid TEXT NOT NULL, menu_id TEXT NOT NULL, answer TEXT NOT NULL, correct TEXT NOT NULL ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so all stored history is lost.
        db.execSQL("DROP TABLE IF EXISTS quizhistory");
        onCreate(db);
    }

}
