/*
 * The constructor loads every reading_fillin row from the database the caller passes into an
 * in-memory list, ordered by qid. getQuestion then answers from that list and never queries the
 * database again. The table is read only once, so later changes to it are not seen by this
 * instance.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ReadingFillIn {
    private Context mContext;
    private ArrayList<ReadingFillInInfo> mArrayOfReadingFillInInfo;


    public ReadingFillIn(Context context, SQLiteDatabase db){
        mContext = context;
        mArrayOfReadingFillInInfo = new ArrayList<ReadingFillInInfo>();

        // With a null database the list stays empty, and every getQuestion call returns null.
        if(db != null) {
            // Brackets quote identifiers in SQLite, which allows the keyword ANALYZE to be used as
            // a column name.
            String sql = "SELECT [qid], question, question_Org, question_Trl, answer, keyword, [analyze] FROM reading_fillin ORDER BY [qid]";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do{
                        ReadingFillInInfo info = new ReadingFillInInfo();
                        info.qid = cursor.getString(0);
                        info.question = cursor.getString(1);
                        info.questionOrg = cursor.getString(2);
                        info.questionTrl = cursor.getString(3);
                        info.answer = cursor.getString(4);
                        info.keyword = cursor.getString(5);
                        info.analyze = cursor.getString(6);
                        mArrayOfReadingFillInInfo.add(info);
                    } while(cursor.moveToNext());

                }
            }
            catch (Exception e) {
                // If a read fails partway, the rows added before the failure are kept.
                e.printStackTrace();
            }
            finally{
                if(cursor!=null){
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    public class ReadingFillInInfo {
        public String qid;
        public String question;
        public String questionOrg;
        public String questionTrl;
        public String answer;
        public String keyword;
        public String analyze;
    }

    public ReadingFillInInfo getQuestion(String qid) {
        if(qid == null)
            return null;

        // Linear scan with an exact, case-sensitive match; the first matching qid wins, and a miss
        // returns null.
        for (ReadingFillInInfo info : mArrayOfReadingFillInInfo) {
            if(info.qid.compareTo(qid) == 0){
                return info;
            }
        }

        return null;
    }
}
