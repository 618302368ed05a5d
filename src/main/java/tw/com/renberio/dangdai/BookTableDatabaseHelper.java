/*
 * Opens a read-only SQLite book database stored under the app's storage folder and caches three of
 * its tables in memory: lessons from menu, new words from newwords, and characters from
 * chinesecharacter. Callers construct the helper, which registers itself as the shared instance,
 * then call open and then loadBookTables. The getLessonInfo, getHanziInfo and getNewWordInfo
 * lookups read only the cached maps, so they return null until the matching load has run. Each
 * table is kept twice: as an ID list in query order and as a map from ID to row object.
 * getNewWordsNumberInLesson and loadNewWordsOfLesson query the open database directly instead of
 * the cache.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Open DB, load and manage tables
 */

public class BookTableDatabaseHelper extends SQLiteOpenHelper {

	private final Context myContext;
	/**
	 * Set only by openDatabase and never reset by close, so callers test isOpen rather than null
	 * to decide whether to reopen.
	 */
	private SQLiteDatabase myDataBase = null;
	/**
	 * Holds the most recently constructed helper; it is null until the constructor first runs and
	 * is replaced by each later construction.
	 */
	private static BookTableDatabaseHelper _sharedInstance;

	private String mDBPath;
	private String mDBFilename;
	
    /**
     * Each table's list and map are replaced together at the start of every load; the list keeps
     * query order and the map serves lookups by ID.
     */
    private ArrayList<String> mArrayOfLessonIDs;
	private HashMap<String, BookMenuInfo> mMapLessonInfo;
	
	private ArrayList<String> mArrayOfHanziIDs;
    private HashMap<String, BookHanziInfo> mMapHanziInfo;
    
    private ArrayList<String> mArrayOfNewWordIDs;
	private HashMap<String, BookNewWordInfo> mMapNewWordInfo;
	
	public static BookTableDatabaseHelper getSharedInstance()
	{
		return _sharedInstance;
	}
	
	public BookTableDatabaseHelper(Context context, String dbName, String subFolder) 
	{
		// null: use the default cursor factory
		super(context, dbName, null, 1);
		myContext = context;
		String storagePath = StorageHelper.getAppStoragePath(myContext);
		// Builds the folder path with a trailing slash so openDatabase can append the file name;
		// for example storage path S, sub folder B and name D.db give S/B/D.db.
		mDBPath = String.format("%s/%s/", storagePath, subFolder);
		mDBFilename = dbName;
	    _sharedInstance = this;
	}

	public void open() 
	{
        // Opens only when there is no handle or it was closed; a failing open is printed and not
        // rethrown, which leaves isDatabaseOpen false for the loaders to detect.
        if (myDataBase == null || !myDataBase.isOpen())
        {
	        try 
	        {
	        	openDatabase();
	        }
	        catch (SQLException sqle)
	        {
	                sqle.printStackTrace();
	        }
        }
	}

	public boolean isDatabaseOpen()
	{
		return (myDataBase != null) ? myDataBase.isOpen() : false;
	}
	
	public SQLiteDatabase getDatabase()
	{
		return myDataBase;
	}
	
	public SQLiteDatabase openDatabase() throws SQLException 
	{ 
		// Opens the file directly by path rather than through the SQLiteOpenHelper getters,
		// read-only and without localized collators, so this call never invokes the empty onCreate
		// or onUpgrade.
		myDataBase = SQLiteDatabase.openDatabase(mDBPath + mDBFilename, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return myDataBase;        
	}

	@Override
	public synchronized void close() 
	{
		if (myDataBase != null) {
			myDataBase.close();
		}
		// Closes the directly opened handle first, then any handle the base helper may hold.
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Loads lessons, then new words, then characters, and stops at the first failure; the tables
	 * after the failing one keep whatever an earlier load left, or stay null.
	 */
	public boolean loadBookTables()
	{
		if (!loadLessonInfos()) {
			return false;
		}
		if (!loadNewWordInfos()) {
			return false;
		}
		if (!loadHanziInfos()) {
			return false;
		}
		return true;
	}

	/**
	 * Load Lesson list and Lesson info (menu table)
	 * 
	 * @return true for success; otherwise false means error
	 */
	private boolean loadLessonInfos()
	{
		boolean ret = false;
		if (!this.isDatabaseOpen()) {
			return false;
		}
        // Rebuilt before querying, so a query that fails midway leaves only the rows read so far,
        // not the previous contents.
        mArrayOfLessonIDs = new ArrayList<String>();
		mMapLessonInfo = new HashMap<String, BookMenuInfo>();
		if (myDataBase != null) 
		{
		    Cursor cursor = null;
			try 
			{
				String[] columns = new String[] {
					"[id]",
					"[zh-hant]",
					"[zh-hans]",
					"[en]"
				};
				// DISTINCT drops only rows identical in all four columns; two rows sharing an id
				// both enter the list, while the map keeps the later one.
				String query = "SELECT DISTINCT " + TextUtils.join(", ", columns) + " FROM menu ORDER BY [id]";
				cursor = myDataBase.rawQuery(query, null);
				if (cursor.moveToFirst()) 
				{
					do {
						BookMenuInfo info = new BookMenuInfo();
						// ci must advance in the same order as the columns array; reordering one
						// without the other shifts every field.
						int ci = 0;
						info.menuID = cursor.getString(ci++);
						info.zhHant = cursor.getString(ci++);
						info.zhHans = cursor.getString(ci++);
						info.english = cursor.getString(ci++);
				    	// keep in memory
				    	mArrayOfLessonIDs.add(info.menuID);
				    	mMapLessonInfo.put(info.menuID, info);
					} while (cursor.moveToNext());
				}
				ret = true;
	        } 
			catch (Exception e) 
			{
	        	ret = false;
				e.printStackTrace();
			}
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		// success only when table has rows
		ret = ret && (mArrayOfLessonIDs.size() > 0);
		return ret;
	}
	
	public ArrayList<String> getArrayOfLessonIDs() 
	{
		return mArrayOfLessonIDs;
	}
	
	/**
	 * Reads only the cached map, so it returns null for a null ID, before loadLessonInfos has run,
	 * or for an unknown ID.
	 */
	public BookMenuInfo getLessonInfo(String menuID)
	{
		BookMenuInfo info = null;
		if (menuID != null && mMapLessonInfo != null) {
			info = mMapLessonInfo.get(menuID);
		}
		return info;
	}
	
	/**
	 * Load All HanziInfos from chinesecharacter table
	 */
	private boolean loadHanziInfos()
	{
		boolean ret = true;
		if (!this.isDatabaseOpen()) {
			return false;
		}
		mArrayOfHanziIDs = new ArrayList<String>();
		mMapHanziInfo = new HashMap<String, BookHanziInfo>();
		if (myDataBase != null) 
		{
		    Cursor cursor = null;
			try 
			{
				String[] columns = new String[] {
					"[id]",
					"[entry]",
					"[bianma]",
					"[mp3]",
					"[zhuyin]",
					"[pinyin]",
					"[radical]",
					"[stroke]"
				};
				// Unlike the lesson and new-word queries there is no DISTINCT, so duplicate rows
				// are all added to the list.
				String query = "SELECT " + TextUtils.join(", ", columns) + " FROM chinesecharacter ORDER BY [id]";
				cursor = myDataBase.rawQuery(query, null);
				if (cursor.moveToFirst()) 
				{                
					do {
						BookHanziInfo info = new BookHanziInfo();
						int ci = 0;
						info.id = cursor.getString(ci++);
						info.entryTC = cursor.getString(ci++);
						info.mediaID = cursor.getString(ci++);
						info.mp3 = cursor.getString(ci++);
						info.zhuyin = cursor.getString(ci++);
						info.pinyin = cursor.getString(ci++);
						info.radical = cursor.getString(ci++);
						// The stroke count is the only field of the row read as an integer.
						info.strokeNo = cursor.getInt(ci++);
						mArrayOfHanziIDs.add(info.id);
						mMapHanziInfo.put(info.id, info);
					} while (cursor.moveToNext());
				}
				ret = true;
			}
			catch (Exception e) 
			{
	        	ret = false;
				e.printStackTrace();
			}
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		// Unlike the lesson load, an empty chinesecharacter table still counts as success.
		return ret;
	}

	public BookHanziInfo getHanziInfo(String hanziID)
	{
		BookHanziInfo info = null;
		if (hanziID != null && mMapHanziInfo != null) {
			info = mMapHanziInfo.get(hanziID);
		}
		return info;
	}
	
	/**
	 * Load All NewWords from newwords table, store in mMapNewWordInfo
	 */
	private boolean loadNewWordInfos()
	{
		boolean ret = true;
		if (!this.isDatabaseOpen()) {
			return false;
		}
        mArrayOfNewWordIDs = new ArrayList<String>();
		mMapNewWordInfo = new HashMap<String, BookNewWordInfo>();
		if (myDataBase != null) 
		{
		    Cursor cursor = null;
			try 
			{
				String[] columns = new String[] {
					"[id]",
					"[entry]",
					"[entry_zh-hans]",
					"[display_zh-hant]",
					"[display_zh-hans]",
					"[characters]",
					"[zhuyin]",
					"[pinyin]",
					"[partofspeech]",
					"[explantion]",
					"[category]",
					"[notes]",
					"[vocorder]"
				};
				// Ordered by vocorder rather than id, so mArrayOfNewWordIDs follows vocabulary
				// order; as with characters, an empty table still returns true.
				String query = "SELECT DISTINCT " + TextUtils.join(", ", columns) + " FROM newwords ORDER BY [vocorder]";
				cursor = myDataBase.rawQuery(query, null);
				if (cursor.moveToFirst()) 
				{                
					do {
						BookNewWordInfo info = new BookNewWordInfo();
						int ci = 0;
						info.id = cursor.getString(ci++);
						info.entryTC = cursor.getString(ci++);
						info.entrySC = cursor.getString(ci++);
						info.displayTC = cursor.getString(ci++);
						info.displaySC = cursor.getString(ci++);
						info.characterIDs = cursor.getString(ci++);
						info.zhuyin = cursor.getString(ci++);
						info.pinyin = cursor.getString(ci++);
						info.partofspeech = cursor.getString(ci++);
						info.explanation = cursor.getString(ci++);
						info.category = cursor.getString(ci++);
						info.notes = cursor.getString(ci++);
						info.vocOrder = cursor.getInt(ci++);
						mArrayOfNewWordIDs.add(info.id);
						mMapNewWordInfo.put(info.id, info);
					} while (cursor.moveToNext());
				}
				ret = true;
			}
			catch (Exception e) 
			{
	        	ret = false;
				e.printStackTrace();
			}
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		return ret;
	}

	public BookNewWordInfo getNewWordInfo(String newwordID)
	{
		BookNewWordInfo info = null;
		if (newwordID != null && mMapNewWordInfo != null) {
			info = mMapNewWordInfo.get(newwordID);
		}
		return info;
	}

	/**
	 * Count the New Words of given Lesson ID in newwords table
	 * 
	 * @param menuID
	 * @return number of new words in the lesson
	 */
	public int getNewWordsNumberInLesson(String menuID)
	{
		// Returns 0 for a null ID, a closed database or a query error, so a result of 0 does not
		// distinguish an empty lesson from a failure.
		if (menuID == null) {
			return 0;
		}
		if (!this.isDatabaseOpen()) {
			return 0;
		}
		int n = 0;
		if (myDataBase != null) 
		{
		    Cursor cursor = null;
			try 
			{
				String query = "SELECT COUNT(DISTINCT [id]) FROM newwords WHERE [id] LIKE ? ";
				// Bound as a prefix pattern: lesson ID L1 becomes L1%, and the query counts every
				// distinct newwords id that starts with L1.
				cursor = myDataBase.rawQuery(query, new String[] { menuID + "%" });
				if (cursor.moveToFirst()) 
				{                
					n = cursor.getInt(0);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		return n;
	}

	/**
	 * Load New Words of given Lesson ID from newwords table
	 * 
	 * @param menuID
	 * @return list of new words in the lesson
	 */
	public ArrayList<BookNewWordInfo> loadNewWordsOfLesson(String menuID)
	{
		// Returns null for a null ID or a closed database, but an empty list when the query fails
		// or finds no rows.
		if (menuID == null) {
			return null;
		}
		if (!this.isDatabaseOpen()) {
			return null;
		}
		ArrayList<BookNewWordInfo> arrayOfNewWordsInLesson = new ArrayList<BookNewWordInfo>();
		if (myDataBase != null) 
		{
		    Cursor cursor = null;
			try 
			{
				String[] columns = new String[] {
					"[id]",
					"[entry]",
					"[entry_zh-hans]",
					"[display_zh-hant]",
					"[display_zh-hans]",
					"[characters]",
					"[zhuyin]",
					"[pinyin]",
					"[partofspeech]",
					"[explantion]",
					"[category]",
					"[notes]",
					"[vocorder]"
				};
				// Uses the same columns and ci order as loadNewWordInfos, filtered by the
				// lesson-ID prefix; results go into a fresh list and leave the cached maps
				// untouched.
				String query = String.format("SELECT DISTINCT %s FROM newwords WHERE [id] LIKE ? ORDER BY [vocorder]", TextUtils.join(", ", columns));
				cursor = myDataBase.rawQuery(query, new String[] { menuID + "%" });
				if (cursor.moveToFirst()) 
				{                
					do {
						BookNewWordInfo info = new BookNewWordInfo();
						int ci = 0;
						info.id = cursor.getString(ci++);
						info.entryTC = cursor.getString(ci++);
						info.entrySC = cursor.getString(ci++);
						info.displayTC = cursor.getString(ci++);
						info.displaySC = cursor.getString(ci++);
						info.characterIDs = cursor.getString(ci++);
						info.zhuyin = cursor.getString(ci++);
						info.pinyin = cursor.getString(ci++);
						info.partofspeech = cursor.getString(ci++);
						info.explanation = cursor.getString(ci++);
						info.category = cursor.getString(ci++);
						info.notes = cursor.getString(ci++);
						info.vocOrder = cursor.getInt(ci++);
						arrayOfNewWordsInLesson.add(info);
					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		return arrayOfNewWordsInLesson;
	}
	
}
