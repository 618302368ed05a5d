/*
 * Loads every row of the reading_independent table into memory once, in the constructor, and
 * afterwards serves questions by qid from a map. Each row becomes a ReadingIndependentInfo holding
 * the question and its four choices, each in three text variants, plus the answer number, keyword
 * and analysis. Nothing reads the database after construction, so later changes to the table are
 * not seen.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

//
// 讀出獨立閱讀
//

public class ReadingIndependent {

    private Context mContext = null;
    /**
     * Keyed by qid; if two rows share a qid, the later one in qid order replaces the earlier.
     */
    private HashMap<String, ReadingIndependentInfo>         mMapOfReadingIndependentInfo;

    public class ReadingIndependentInfo {
        public String qid;
        public String question;
        public String questionOrg;
        public String questionTrl;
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


    // constructor
    public ReadingIndependent(Context context, SQLiteDatabase db) {

        // 初始化成員變數
        mContext = context;
        mMapOfReadingIndependentInfo = new HashMap<>();

        // With no database the map stays empty and every getQuestion call returns null.
        if (db == null)
        {
            return;
        }

        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        // The column order here fixes the indexes 0 to 18 read below, so adding or moving a column
        // means renumbering each getString or getInt call; qid and analyze are bracketed so they
        // are read as column names, analyze being an SQLite keyword.
        sql.append("SELECT [qid], question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer, keyword, [analyze] FROM reading_independent ORDER BY [qid]");

        try
        {
            cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst() == true)
            {
                do
                {
                    ReadingIndependentInfo info = new ReadingIndependentInfo();
                    info.qid = cursor.getString(0);
                    info.question = cursor.getString(1);
                    info.questionOrg = cursor.getString(2);
                    info.questionTrl = cursor.getString(3);
                    info.choose1 = cursor.getString(4);
                    info.choose2 = cursor.getString(5);
                    info.choose3 = cursor.getString(6);
                    info.choose4 = cursor.getString(7);
                    info.choose1Org = cursor.getString(8);
                    info.choose2Org = cursor.getString(9);
                    info.choose3Org = cursor.getString(10);
                    info.choose4Org = cursor.getString(11);
                    info.choose1Trl = cursor.getString(12);
                    info.choose2Trl = cursor.getString(13);
                    info.choose3Trl = cursor.getString(14);
                    info.choose4Trl = cursor.getString(15);
                    info.answer = cursor.getInt(16);
                    info.keyword = cursor.getString(17);
                    info.analyze = cursor.getString(18);

                    mMapOfReadingIndependentInfo.put(info.qid, info);

                } while (cursor.moveToNext() == true);
            }
        }
        catch (Exception e)
        {
            // A failure partway through leaves the rows read so far in the map, and the exception
            // is only printed.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
    }

    public ReadingIndependentInfo getQuestion(String qid)
    {
        // HashMap accepts null keys, so this guard keeps a null qid from returning a row stored
        // under a null qid.
        if (qid == null)
        {
            return null;
        }

        return mMapOfReadingIndependentInfo.get(qid);
    }
}
