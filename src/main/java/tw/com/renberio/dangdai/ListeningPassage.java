/*
 * Reads every listening_passage row once, at construction, into a map keyed by pid. Each entry
 * holds the audio file and time, the content with its Org and Trl variants, and a keyword;
 * getPassageInfo answers from memory. A null database leaves the map empty, and a query error is
 * printed, keeping whatever rows were read before it.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ListeningPassage {
	
	public class ListeningPassageInfo {
		public String pid;
		public String audioFilename;
		public String audioTime;
		public String content;
		public String contentOrg;
		public String contentTrl;
		public String keyword;
	}
	
	private Context mContext;
	private HashMap<String, ListeningPassageInfo> mMapOfListeningPassageInfo;
	
	public ListeningPassage(Context context, SQLiteDatabase db) {
		mContext = context;
		mMapOfListeningPassageInfo = new HashMap<String, ListeningPassageInfo>();
		if (db != null) {
			String qry = "SELECT [pid], mp3, mp3_time, content, content_org, content_trl, keyword FROM listening_passage ORDER BY [pid]";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(qry, null);
				if (cursor.moveToFirst()) {
					do {
						ListeningPassageInfo aInfo = new ListeningPassageInfo();
						aInfo.pid = cursor.getString(0);
						aInfo.audioFilename = cursor.getString(1);
						aInfo.audioTime = cursor.getString(2);
						aInfo.content = cursor.getString(3);
						aInfo.contentOrg = cursor.getString(4);
						aInfo.contentTrl = cursor.getString(5);
						aInfo.keyword = cursor.getString(6);						

						// If two rows share a pid, the later row replaces the earlier one.
						mMapOfListeningPassageInfo.put(aInfo.pid, aInfo);
						
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closing in finally releases the cursor even when reading a row throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public ListeningPassageInfo getPassageInfo(String pid) {
		if (pid == null)
			return null;

		// Returns null for a pid that was not loaded, as well as for a null pid.
		return mMapOfListeningPassageInfo.get(pid);
	}
}
