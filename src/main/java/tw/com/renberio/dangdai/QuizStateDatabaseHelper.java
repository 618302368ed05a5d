/*
 * Opens the quiz-state SQLite file and creates its table from QuizStateDAO.CREATE_TABLE, so the
 * schema is defined in the DAO.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuizStateDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1; //資料庫版本
    private static SQLiteDatabase myDataBase;

    public QuizStateDatabaseHelper(Context context, String name){
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(QuizStateDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, losing every saved position.
        db.execSQL("DROP TABLE IF EXISTS " + QuizStateDAO.TABLE_NAME);
        onCreate(db);
    }

}
