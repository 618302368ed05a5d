package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an existing database file read-only from the app's storage folder instead of the helper's
 * own database location, so onCreate and onUpgrade have nothing to do.
 */
public class PracticeDatabaseHelper extends SQLiteOpenHelper {

    // folder path and file name of the database in the application's storage
    private String mDBPath;
    private String mDBFilename;

    private SQLiteDatabase myDataBase = null;
    private final Context myContext;

    /**
     * The file path becomes the app storage path, then folderName, then dbName. For example,
     * folderName "practice" with dbName "p.db" gives ".../practice/p.db".
     */
    public PracticeDatabaseHelper(Context context, String dbName, String folderName) {
        super(context, dbName, null, 1); // last argument is for version - use 1 now

        this.myContext = context;

        // get the application's storage folder
        mDBPath = String.format("%s/%s/", StorageHelper.getAppStoragePath(myContext), folderName);

        // save database filename
        mDBFilename = dbName;
    }

    public void open() {
        // open database
        if (myDataBase == null || myDataBase.isOpen() == false) {
            try {
                // On SQLException myDataBase keeps its earlier value, so isDatabaseOpen() reports
                // whether the open worked.
                openDatabase();
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
    }

    public boolean isDatabaseOpen() {
        boolean retval = false;

        if (myDataBase != null) {
            retval = myDataBase.isOpen();
        }

        return retval;
    }

    //
    // get SQLiteDatabase
    //
    public SQLiteDatabase getDatabase() {
        return myDataBase;
    }

    // open sqlite database, this should be called first, and then start to read/query data
    public SQLiteDatabase openDatabase() throws SQLException {

        // SQLiteDatabase.OPEN_READONLY: open the database for reading only
        // SQLiteDatabase.NO_LOCALIZED_COLLATORS: open the database without support for localized collators
        int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY;

        // full path + file name
        String myPath = mDBPath + mDBFilename;

        // Read-only, so any write throws. NO_LOCALIZED_COLLATORS lets a prebuilt file open without
        // the locale metadata table Android otherwise expects. Throws SQLException when the file
        // is missing or unreadable.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, flags);
        return myDataBase;
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened database first, then lets the superclass close any database
        // it opened itself.
        if(myDataBase != null)
            myDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
