/*
 * Loads every row of reading_reorganization once in the constructor into a map keyed by qid, and
 * getQuestion looks questions up there. Each ReadingRearrangeInfo holds the question in three text
 * variants, the answer as text, the keyword, the analysis in three variants and the analysis audio
 * file name and time.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

//
// 讀出句子重組
//

public class ReadingRearrange {

    private Context mContext = null;
    /**
     * If two rows share a qid, the later one in qid order replaces the earlier.
     */
    private HashMap<String, ReadingRearrangeInfo>           mMapOfRecords;

    public class ReadingRearrangeInfo {
        public String qid;
        public String question;
        public String questionOrg;
        public String questionTrl;
        public String answer;
        public String keyword;
        public String analyze;
        public String analyzeOrg;
        public String analyzeTrl;
        public String audioFilename;
        public String audioTime;
    }

    // constructor
    public ReadingRearrange(Context context, SQLiteDatabase db) {

        // 初始化成員變數
        mContext = context;
        mMapOfRecords = new HashMap<>();

        // With no database the map stays empty and getQuestion always returns null.
        if (db == null)
        {
            return;
        }

        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        // Indexes 0 to 10 below follow this column order; analyze_mp3 and analyze_mp3_time fill
        // audioFilename and audioTime.
        sql.append("SELECT [qid], question, question_Org, question_Trl, answer, keyword, [analyze], analyze_org, analyze_trl, analyze_mp3, analyze_mp3_time FROM reading_reorganization ORDER BY [qid]");

        try
        {
            cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst() == true)
            {
                do
                {
                    ReadingRearrangeInfo info = new ReadingRearrangeInfo();
                    info.qid = cursor.getString(0);
                    info.question = cursor.getString(1);
                    info.questionOrg = cursor.getString(2);
                    info.questionTrl = cursor.getString(3);
                    info.answer = cursor.getString(4);
                    info.keyword = cursor.getString(5);
                    info.analyze = cursor.getString(6);
                    info.analyzeOrg = cursor.getString(7);
                    info.analyzeTrl = cursor.getString(8);
                    info.audioFilename = cursor.getString(9);
                    info.audioTime = cursor.getString(10);

                    mMapOfRecords.put(info.qid, info);

                } while (cursor.moveToNext() == true);
            }

            // On success the cursor is closed here and set to null, so the finally block closes it
            // only when an exception skipped this step.
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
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

    public ReadingRearrangeInfo getQuestion(String qid)
    {
        // HashMap accepts null keys, so this guard keeps a null qid from matching a row stored
        // under a null key.
        if (qid == null)
        {
            return null;
        }

        return mMapOfRecords.get(qid);
    }
}
