/*
 * Loads the listening_integrated rows, ordered by qid, into a list and also into a map from qid to
 * to_pid. Questions next to each other in that order that share a to_pid form a group. getQuestion
 * scans the list in order. getPidOfQid answers from the map. isFirstQuestionOfGroup depends on the
 * list keeping the query's qid order, because it compares each question with the one before it. A
 * null database, or an error during the query, leaves both collections empty or partly filled; the
 * error is printed.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class ListeningIntegrated {
	
	public class ListeningIntegratedInfo {
		public String qid;
		/**
		 * This is the value getPidOfQid returns for this question, and the value that decides
		 * where a group starts.
		 */
		public String to_pid;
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
	}
	
	private Context mContext;
	private ArrayList<ListeningIntegratedInfo> mArrayOfRecords;
	private HashMap<String, String> mMapOfQid2Pid;
	
	public ListeningIntegrated(Context context, SQLiteDatabase db) {
		mContext = context;
		mArrayOfRecords = new ArrayList<ListeningIntegratedInfo>();
		mMapOfQid2Pid = new HashMap<String, String>();
		if (db != null) {
			String qry = "SELECT [qid], to_pid, question, question_Org, question_Trl, mp3, mp3_time, " +
					"choose1, choose2, choose3, choose4, " +
					"choose1_org, choose2_org, choose3_org, choose4_org, " +
					"choose1_trl, choose2_trl, choose3_trl, choose4_trl, " +
					"answer, keyword, [analyze] FROM listening_integrated ORDER BY [qid]";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(qry, null);
				if (cursor.moveToFirst()) {
					do {
						ListeningIntegratedInfo aInfo = new ListeningIntegratedInfo();
						aInfo.qid = cursor.getString(0);
						aInfo.to_pid = cursor.getString(1);
						aInfo.question = cursor.getString(2);
						aInfo.questionOrg = cursor.getString(3);
						aInfo.questionTrl = cursor.getString(4);
						aInfo.audioFilename = cursor.getString(5);
						aInfo.audioTime = cursor.getString(6);
						aInfo.choose1 = cursor.getString(7);
						aInfo.choose2 = cursor.getString(8);
						aInfo.choose3 = cursor.getString(9);
						aInfo.choose4 = cursor.getString(10);
						aInfo.choose1Org = cursor.getString(11);
						aInfo.choose2Org = cursor.getString(12);
						aInfo.choose3Org = cursor.getString(13);
						aInfo.choose4Org = cursor.getString(14);
						aInfo.choose1Trl = cursor.getString(15);
						aInfo.choose2Trl = cursor.getString(16);
						aInfo.choose3Trl = cursor.getString(17);
						aInfo.choose4Trl = cursor.getString(18);
						aInfo.answer = cursor.getInt(19);
						aInfo.keyword = cursor.getString(20);
						aInfo.analyze = cursor.getString(21);
						
						// The list keeps every row, duplicates included, in qid order; the map
						// keeps only the last to_pid seen for each qid.
						mArrayOfRecords.add(aInfo);
						mMapOfQid2Pid.put(aInfo.qid, aInfo.to_pid);
						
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
	
	public ListeningIntegratedInfo getQuestion(String qid) {
		if (qid == null)
			return null;
		
		// A linear scan that returns the first record whose qid is exactly equal; with duplicate
		// qids that is the earliest row, while getPidOfQid gives the latest row's to_pid.
		for (ListeningIntegratedInfo aInfo : mArrayOfRecords) {
			if (aInfo.qid.compareTo(qid) == 0)
				return aInfo;
		}
		
		return null;
	}
	
	public String getPidOfQid(String qid) {
		// Returns null for a null qid or one that was not loaded.
		if ((qid != null) && (mMapOfQid2Pid != null))
			return mMapOfQid2Pid.get(qid);
		
		return null;
	}

	/**
	 * Worked case: with records Q1→P1, Q2→P1, Q3→P2, Q1 is first because it has no predecessor, Q2
	 * is not because its to_pid matches Q1's, and Q3 is first because P2 differs from P1. A qid
	 * that is not loaded returns false.
	 */
	public boolean isFirstQuestionOfGroup(String qid) {
		if (qid == null)
			return false;

		ListeningIntegratedInfo prevInfo = null;
		for (ListeningIntegratedInfo aInfo : mArrayOfRecords) {
			if (aInfo.qid.compareTo(qid) == 0) {
				if ((prevInfo == null) || (aInfo.to_pid.compareTo(prevInfo.to_pid) != 0)) {
					return true;
				}
				return false;
			}
			
			// The current record is kept only after the match test fails, so prevInfo always holds
			// the record just before the one being tested.
			prevInfo = aInfo;
		}
		
		return false;
	}

}
