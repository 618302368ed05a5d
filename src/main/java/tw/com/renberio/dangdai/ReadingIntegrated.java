/*
 * Loads the reading_integrated question rows once in the constructor, keeping them as a list in
 * qid order and as a qid-to-passage-id map. Each question names its passage through to_pid, and
 * consecutive questions with the same to_pid form a group. getQuestion and isFirstQuestionOfGroup
 * scan the list, so their results depend on the order the query returned, while getPidOfQid uses
 * the map.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

//
// 讀出綜合閱讀
//

public class ReadingIntegrated {

    private Context mContext = null;
    /**
     * The list order matters because isFirstQuestionOfGroup compares each record with the one
     * before it.
     */
    private ArrayList<ReadingIntegratedInfo>                mArrayOfRecords;
    /**
     * If qids repeat, the map keeps the last to_pid seen while the list keeps every row.
     */
    private HashMap<String, String>                         mMapOfQid2Pid;

    public class ReadingIntegratedInfo {
        public String to_pid;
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
    public ReadingIntegrated(Context context, SQLiteDatabase db) {

        // 初始化成員變數
        mContext = context;
        mArrayOfRecords = new ArrayList<>();
        mMapOfQid2Pid = new HashMap<>();

        // With no database both collections stay empty, so lookups return null and
        // isFirstQuestionOfGroup returns false.
        if (db == null)
        {
            return;
        }

        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        // Sorting by qid is what places questions of the same passage next to each other for group
        // detection; the indexes 0 to 19 below follow this column order, with to_pid at index 1.
        sql.append("SELECT [qid], to_pid, question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer, keyword, [analyze] FROM reading_integrated ORDER BY [qid]");

        try
        {
            cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst() == true)
            {
                do
                {
                    ReadingIntegratedInfo info = new ReadingIntegratedInfo();
                    info.qid = cursor.getString(0);
                    info.to_pid = cursor.getString(1);
                    info.question = cursor.getString(2);
                    info.questionOrg = cursor.getString(3);
                    info.questionTrl = cursor.getString(4);
                    info.choose1 = cursor.getString(5);
                    info.choose2 = cursor.getString(6);
                    info.choose3 = cursor.getString(7);
                    info.choose4 = cursor.getString(8);
                    info.choose1Org = cursor.getString(9);
                    info.choose2Org = cursor.getString(10);
                    info.choose3Org = cursor.getString(11);
                    info.choose4Org = cursor.getString(12);
                    info.choose1Trl = cursor.getString(13);
                    info.choose2Trl = cursor.getString(14);
                    info.choose3Trl = cursor.getString(15);
                    info.choose4Trl = cursor.getString(16);
                    info.answer = cursor.getInt(17);
                    info.keyword = cursor.getString(18);
                    info.analyze = cursor.getString(19);

                    mArrayOfRecords.add(info);
                    mMapOfQid2Pid.put(info.qid, info.to_pid);

                } while (cursor.moveToNext() == true);
            }
        }
        catch (Exception e)
        {
            // A failure partway through keeps the rows already added to both collections, and the
            // exception is only printed.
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

    public ReadingIntegratedInfo getQuestion(String qid)
    {
        if (qid == null)
        {
            return null;
        }

        // Linear scan that returns the first record whose qid equals the argument, or null when
        // there is none.
        for (ReadingIntegratedInfo info : mArrayOfRecords)
        {
            if (info.qid.compareTo(qid) == 0)
            {
                return info;
            }
        }

        return null;
    }

    public String getPidOfQid(String qid)
    {
        if (qid == null || mMapOfQid2Pid == null)
        {
            return null;
        }

        return mMapOfQid2Pid.get(qid);
    }

    public boolean isFirstQuestionOfGroup(String qid)
    {
        if (qid == null)
        {
            return false;
        }

        // Returns true when qid is the first record or its to_pid differs from the record just
        // before it, and false when qid is not found. Example: records q1→p1, q2→p1, q3→p2 give
        // true, false, true for q1, q2 and q3.
        boolean result = false;
        ReadingIntegratedInfo prevInfo = null;

        for (ReadingIntegratedInfo info : mArrayOfRecords)
        {
            if (info.qid.compareTo(qid) == 0)
            {
                // prevInfo is null only when the match is the first record in the list.
                if (prevInfo == null || info.to_pid.compareTo(prevInfo.to_pid) != 0)
                {
                    result = true;
                }

                break;
            }

            prevInfo = info;
        }

        return result;
    }
}
