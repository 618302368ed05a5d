/*
 * Keeps a running total of study seconds for each book in the private "LearningRecords"
 * SharedPreferences file, under a key formed from a fixed prefix plus the book id. Before the key
 * is built, built-in books are redirected to the first retail book's id, so reads and writes for
 * them share one counter. One eagerly created instance is handed out by getSharedInstance.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.SharedPreferences;

public class LearningRecordsHelper {
	private static String PREF_TAG = "LearningRecords";
	private static String TOTAL_STUDY_TIME = "StudyTime";
	private static LearningRecordsHelper _sharedInstance = new LearningRecordsHelper();
	
	static public LearningRecordsHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public long getBookStudyTime(Context context, String bookId) {
		// A null or empty id reads as zero without opening the preferences file.
		if (bookId == null || bookId.length() == 0)
			return 0;
		
		if (GlobalBookHelper.isBuildInBook(context, bookId)) {
			GlobalBookHelper gbh = GlobalBookHelper.getSharedInstance();
			bookId = gbh.getFirstRetailBookID();
		}

		SharedPreferences settings = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		// For a book id "B7" the key is "StudyTime" + "B7" = "StudyTimeB7"; a key never written
		// reads back as 0.
		String key = TOTAL_STUDY_TIME + bookId;
		return settings.getLong(key, 0);
	}

	public boolean addBookStudyTime(Context context, String bookId, long secondsToAdd) {
		if (bookId == null || bookId.length() == 0)
			return false;
		
		if (GlobalBookHelper.isBuildInBook(context, bookId)) {
			GlobalBookHelper gbh = GlobalBookHelper.getSharedInstance();
			bookId = gbh.getFirstRetailBookID();
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		String key = TOTAL_STUDY_TIME + bookId;
		// Read-modify-write: with 120 stored and 30 added, 150 is put; apply() updates the
		// in-memory preferences at once and writes to disk later.
		long original =  settings.getLong(key, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, original + secondsToAdd);
		editor.apply();
		
		return true;
	}
}
