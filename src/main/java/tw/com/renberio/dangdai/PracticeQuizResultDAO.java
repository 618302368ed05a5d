/*
 * Keeps one answer record per question id in the quizhistory table and counts right and wrong
 * answers. open must be called before any other method; each reader returns 0, null or false while
 * the database is not open. setAnswer looks up the qid through getRecord and then updates that row
 * or inserts a new one, so a later answer replaces an earlier one. close releases the helper as
 * well, so a closed object needs a new instance to be used again. An answer counts as correct only
 * when its text is exactly equal to the stored correct text.
 */
package tw.com.renberio.dangdai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PracticeQuizResultDAO {
	
	/**
	 * qid is not unique in the schema; setAnswer keeps one row per qid by updating any row it
	 * finds.
	 */
	public static final String CREATE_TABLE =	"CREATE TABLE quizhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, qid TEXT NOT NULL, menu_id TEXT NOT NULL, answer TEXT NOT NULL, correct TEXT NOT NULL ) ";
	
	public static final String TABLE_NAME = "quizhistory";
	public static final String KEY_ID = "_id";
	public static final String QID_COLUMN = "qid";
	public static final String MENU_ID_COLUMN = "menu_id";
	public static final String USER_ANSWER_COLUMN = "answer";
	public static final String CORRECT_ANSWER_COLUMN = "correct";
	
	private PracticeQuizResultDatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDatabase = null;

	//class constructor
	public PracticeQuizResultDAO(Context context, String databaseFullPath) {
		mDbHelper = new PracticeQuizResultDatabaseHelper(context, databaseFullPath);
	}

	//open database and table
	public void open() {
		//first time, or database is not opened, reopen
		if(null == mDatabase || !mDatabase.isOpen()) {
			// Reuses an open handle; otherwise the helper opens the database for writing, creating
			// it if needed.
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}

	//close database and table
	public void close() {
		
		if(null != mDbHelper){
			mDbHelper.close();
			mDbHelper = null;
			mDatabase = null;
		}
	}

	//total count
	public int getTotalCount() {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return 0;
		}

		int count = 0;
		Cursor cursor = null;

		try {
			String strQuery = String.format("SELECT COUNT(*) FROM %s", TABLE_NAME);
			cursor = mDatabase.rawQuery(strQuery, null);
			
			// COUNT(*) always gives one row, and moveToNext moves to it from before the first row.
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//total count
		return count;
	}
	
	//counts of correct answer
	public int getCorrectCount() {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return 0;
		}

		int count = 0;
		Cursor cursor = null;

		try {
			// Compares the two columns of each row in SQL, e.g. answer "B" with correct "B" is
			// counted. Since both columns are NOT NULL, this count plus the wrong count equals the
			// total.
			String strQuery = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s", TABLE_NAME, USER_ANSWER_COLUMN, CORRECT_ANSWER_COLUMN);
			cursor = mDatabase.rawQuery(strQuery, null);
			
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//total count
		return count;
	}

	//counts of wrong answer
	public int getWrongCount() {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return 0;
		}

		int count = 0;
		Cursor cursor = null;

		try {
			// Counts rows whose stored answer differs from the correct one, e.g. answer "A" with
			// correct "B".
			String strQuery = String.format("SELECT COUNT(*) FROM %s WHERE %s != %s", TABLE_NAME, USER_ANSWER_COLUMN, CORRECT_ANSWER_COLUMN);
			cursor = mDatabase.rawQuery(strQuery, null);
			
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//return count
		return count;
	}

	//get result information by qid
	public PracticeQuizResultEntry getRecord(String qid) {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return null;
		}
		if(null == qid || qid.length() == 0) {
			return null;
		}

		Cursor cursor = null;
		String strQuery = null;
		PracticeQuizResultEntry record = null;

		try {
			//取得每筆的資料, 包含：_id, qid, menu_id, user_answer, correct_answer
			strQuery = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = ? ",
										KEY_ID, QID_COLUMN, MENU_ID_COLUMN, USER_ANSWER_COLUMN, CORRECT_ANSWER_COLUMN,
										TABLE_NAME,
										QID_COLUMN
									);
			
			String [] whereArgument = new String[1];
			whereArgument[0] = qid;

			// The qid is passed as a bound argument, not written into the SQL text.
			cursor = mDatabase.rawQuery(strQuery, whereArgument);

			// Only the first matching row is read; null is returned when nothing matches or the
			// query fails.
			if(cursor.moveToFirst()) {
				record = new PracticeQuizResultEntry();
				
				record.rowId = cursor.getInt(0);
				record.qid = cursor.getString(1);
				record.menuId = cursor.getString(2);
				record.userAnswer = cursor.getString(3);
				record.correctAnswer = cursor.getString(4);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//return object
		return record;
	}

	//is the stored answer of qid correct
	public boolean isQidAnsweredCorrectly(String qid) {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return false;
		}
		if(null == qid || qid.length() == 0) {
			return false;
		}

		Cursor cursor = null;
		String strQuery = null;
		String userAnswer = null;
		String correctAnswer = null;
		
		try {
			//取得資料: user_answer, correct_answer
			strQuery = String.format("SELECT %s, %s FROM %s WHERE %s = ? ",
										USER_ANSWER_COLUMN, CORRECT_ANSWER_COLUMN,
										TABLE_NAME,
										QID_COLUMN
									);
			
			String [] whereArgument = new String[1];
			whereArgument[0] = qid;

			cursor = mDatabase.rawQuery(strQuery, whereArgument);

			if(cursor.moveToFirst()) {
				userAnswer = cursor.getString(0);
				correctAnswer = cursor.getString(1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//is user answer correct
		return (null != userAnswer && null != correctAnswer && (0 == userAnswer.compareTo(correctAnswer))) ? true : false;
	}

	//update or insert
	public boolean setAnswer(String qid, String menuId, String userAnswer, String correctAnswer) {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return false;
		}

		if(null == menuId || menuId.length() == 0) {
			return false;
		}
		
		if(null == qid || qid.length() == 0) {
			return false;
		}
		
		//table: qid, menu_id, answer, correct
		long rowInserted = -1;
		PracticeQuizResultEntry record = null;
		
		// A null result, from a missing row or a failed query, leads to an insert.
		record = getRecord(qid);
		
		if(null != record){	//UPDATE
			ContentValues updateValues = new ContentValues();		
			String selectClause = KEY_ID + "=" + record.rowId;
		
			updateValues.put(MENU_ID_COLUMN, menuId);
			updateValues.put(USER_ANSWER_COLUMN, userAnswer);
			updateValues.put(CORRECT_ANSWER_COLUMN, correctAnswer);

			// update returns the number of rows changed, so 0 means the row was not updated and
			// the method returns false.
			rowInserted = mDatabase.update(TABLE_NAME, updateValues, selectClause, null);
			
			return (rowInserted > 0) ? true : false;
		}
		
		//not exist
		//INSERT
		record = new PracticeQuizResultEntry();
		
		record.qid = qid;
		record.menuId = menuId;
		record.userAnswer = userAnswer;
		record.correctAnswer = correctAnswer;

		rowInserted = insert(record);

		if(rowInserted <= 0) {
			return false;
		}

		return true;
	}

	//add a record, and return row position, -1 for error
	private long insert(PracticeQuizResultEntry record) {
		if(null == mDatabase) {
			return -1;
		}

		if(null == record) {
			return -1;
		}

		//table: qid, menu_id, answer, correct
		//When inserting a new row into the table, if the rowid is not specified then
		//an unused rowid is automatically assigned.
		ContentValues initialValues = new ContentValues();

		initialValues.put(QID_COLUMN, record.qid);
		initialValues.put(MENU_ID_COLUMN, record.menuId);
		initialValues.put(USER_ANSWER_COLUMN, record.userAnswer);
		initialValues.put(CORRECT_ANSWER_COLUMN, record.correctAnswer);

		// The table's AUTOINCREMENT key assigns _id; insert returns the new row id, or -1 when the
		// insert fails.
		return mDatabase.insert(TABLE_NAME, null, initialValues);
	}

	//delete all results
	public boolean clearAll() {
		if((null == mDatabase) || (!mDatabase.isOpen())) {
			return false;
		}

		// Also returns false when the table was already empty, since no rows were deleted.
		return (mDatabase.delete(TABLE_NAME, null, null) > 0) ? true : false;
	}

}
