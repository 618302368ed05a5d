/*
 * Reads every row of the listening_independent table once, at construction, into an in-memory map
 * keyed by qid. Each entry holds the question text, its Org and Trl variants, the audio file and
 * time, four choices with their own variants, the answer as an int, a keyword and an analysis.
 * getQuestion then answers from that map without going back to the database. A null database
 * leaves the map empty, and a query error is printed, keeping whatever rows were read before it.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ListeningIndependent {

	public class ListeningIndependentInfo {
		public String qid;
		public String question;
		public String questionOrg;
		public String questionTrl;
		public String audioFilename;
		public String audioTime;
		public String choose1;
		public String choose2;
		public String choose3;
		public String choose4;
		public String choose1Org;
		public String choose2Org;
		public String choose3Org;
		public String choose4Org;
		public String choose1Trl;
		public String choose2Trl;
		public String choose3Trl;
		public String choose4Trl;
		public int answer;
		public String keyword;
		public String analyze;
		
		/**
		 * Returns the text between the first `<img src="` and the next `">` in the question, or
		 * null if either marker is missing. For example, with `abc<img src="p1.png">`, ps becomes
		 * 3 + 10 = 13, `">` is found at 19, and "p1.png" is returned.
		 */
		public String getPictureName() {
			if (question == null)
				return null;
			
			int ps = question.indexOf("<img src=\"", 0);
			if (ps >= 0) {
				// Skips the 10 characters of `<img src="` so the substring starts at the file
				// name.
				ps += 10;
				int pe = question.indexOf("\">", ps);
				if (pe > 0) {
					String image_name = question.substring(ps, pe);
					return image_name;
				}
			}
			return null;
		}
	}
	
	private Context mContext;
	private HashMap<String, ListeningIndependentInfo> mMapOfListeningIndependentInfo;

	public ListeningIndependent(Context context, SQLiteDatabase db) {
		mContext = context;
		mMapOfListeningIndependentInfo = new HashMap<String, ListeningIndependentInfo>();
		if (db != null) {
			String qry = "SELECT [qid], question, question_Org, question_Trl, mp3, mp3_time, " +
					"choose1, choose2, choose3, choose4, " +
					"choose1_org, choose2_org, choose3_org, choose4_org, " +
					"choose1_trl, choose2_trl, choose3_trl, choose4_trl, " +
					"answer, keyword, [analyze] FROM listening_independent ORDER BY [qid]";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(qry, null);
				// An empty result set skips the loop, so the map stays empty.
				if (cursor.moveToFirst()) {
					do {
						ListeningIndependentInfo aInfo = new ListeningIndependentInfo();
						aInfo.qid = cursor.getString(0);
						aInfo.question = cursor.getString(1);
						aInfo.questionOrg = cursor.getString(2);
						aInfo.questionTrl = cursor.getString(3);
						aInfo.audioFilename = cursor.getString(4);
						aInfo.audioTime = cursor.getString(5);
						aInfo.choose1 = cursor.getString(6);
						aInfo.choose2 = cursor.getString(7);
						aInfo.choose3 = cursor.getString(8);
						aInfo.choose4 = cursor.getString(9);
						aInfo.choose1Org = cursor.getString(10);
						aInfo.choose2Org = cursor.getString(11);
						aInfo.choose3Org = cursor.getString(12);
						aInfo.choose4Org = cursor.getString(13);
						aInfo.choose1Trl = cursor.getString(14);
						aInfo.choose2Trl = cursor.getString(15);
						aInfo.choose3Trl = cursor.getString(16);
						aInfo.choose4Trl = cursor.getString(17);
						aInfo.answer = cursor.getInt(18);
						aInfo.keyword = cursor.getString(19);
						aInfo.analyze = cursor.getString(20);
						
						// If two rows share a qid, the later row replaces the earlier one in the
						// map.
						mMapOfListeningIndependentInfo.put(aInfo.qid, aInfo);
						
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public ListeningIndependentInfo getQuestion(String qid) {
		if (qid == null)
			return null;

		// Returns null for a qid that was not loaded.
		return mMapOfListeningIndependentInfo.get(qid);
	}
}
