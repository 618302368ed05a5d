/*
 * Reads every writing_singlesentence row once, at construction, into a map keyed by qid, so
 * getQuestion is a plain map lookup with no further database access.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Loads every row of writing_singlesentence into memory once, keyed by qid.
 */
public class WritingSingleSentence {

	public class WritingSingleSentenceInfo {
		public String qid;
		public String question;
		public String audioFilename;
		public String audioTime;
		public String answer;
	}

	private Context mContext;
	private HashMap<String, WritingSingleSentenceInfo> mMapOfWritingSingleSentenceInfo;

	public WritingSingleSentence(Context context, SQLiteDatabase db) {
		mContext = context;
		mMapOfWritingSingleSentenceInfo = new HashMap<String, WritingSingleSentenceInfo>();
		// With a null database the map stays empty and every lookup returns null.
		if (db != null) {
			// Columns are read by position 0 to 4, so this select order must match the getString
			// indices below.
			String qry = "SELECT [qid], question, mp3, mp3_time, answer FROM writing_singlesentence ORDER BY [qid]";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(qry, null);
				if (cursor.moveToFirst()) {
					do {
						WritingSingleSentenceInfo aInfo = new WritingSingleSentenceInfo();
						aInfo.qid = cursor.getString(0);
						aInfo.question = cursor.getString(1);
						aInfo.audioFilename = cursor.getString(2);
						aInfo.audioTime = cursor.getString(3);
						aInfo.answer = cursor.getString(4);
						// A repeated qid keeps only the last row read for it.
						mMapOfWritingSingleSentenceInfo.put(aInfo.qid, aInfo);
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				// A failure mid-read keeps the rows already put in the map, drops the rest, and
				// the constructor still returns normally.
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * A null qid gives null without touching the map; an unknown qid also gives null.
	 */
	public WritingSingleSentenceInfo getQuestion(String qid) {
		if (qid == null)
			return null;

		return mMapOfWritingSingleSentenceInfo.get(qid);
	}
}
