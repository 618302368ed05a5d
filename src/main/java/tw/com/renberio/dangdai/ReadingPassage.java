/*
 * Reads all reading_passage rows once in the constructor and folds them into one
 * ReadingPassageInfo per passage id, so getPassageInfo returns a whole passage rather than a
 * single paragraph. Rows arrive sorted by pid and then paragraph. The first row of each pid
 * becomes the stored object, and each later row with the same pid has its text fields appended to
 * it.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

//
// 讀出文章
//

public class ReadingPassage {

    private Context mContext = null;
    /**
     * One entry per pid; the stored value is the first row's object, changed in place as later
     * rows are merged into it.
     */
    private HashMap<String, ReadingPassageInfo>             mMapOfReadingPassageInfo;

    public class ReadingPassageInfo {
        public String pid;
        public int paragraph;
        public String content;
        public String contentOrg;
        public String contentTrl;
        public String keyword;
    }


    // constructor
    public ReadingPassage(Context context, SQLiteDatabase db)
    {
        // 初始化成員變數
        mContext = context;
        mMapOfReadingPassageInfo = new HashMap<>();

        // With no database the map stays empty and getPassageInfo always returns null.
        if (db == null)
        {
            return;
        }

        Cursor cursor = null;

        StringBuilder sql = new StringBuilder();
        // Sorting by paragraph within each pid is what puts the merged text in paragraph order.
        sql.append("SELECT [pid], paragraph, content, content_org, content_trl, keyword FROM reading_passage ORDER BY [pid], paragraph");

        try
        {
            cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst() == true)
            {
                do
                {
                    ReadingPassageInfo info = new ReadingPassageInfo();
                    info.pid = cursor.getString(0);
                    info.paragraph = cursor.getInt(1);
                    info.content = cursor.getString(2);
                    info.contentOrg = cursor.getString(3);
                    info.contentTrl = cursor.getString(4);
                    info.keyword = cursor.getString(5);

                    ReadingPassageInfo dstInfo = mMapOfReadingPassageInfo.get(info.pid);
                    if (dstInfo != null)
                    {
                        // All four text fields are merged the same way: a null or empty incoming
                        // value is skipped, and a non-empty one is appended after the separator
                        // "\r\n\r\n". A stored value that is still null or empty is first reset to
                        // "" so no leading separator appears. Example: content "A", "", "B" in
                        // paragraphs 1, 2, 3 becomes "A\r\n\r\nB".
                        if (info.content != null && info.content.length() > 0)
                        {
                            if (dstInfo.content != null && dstInfo.content.length() > 0)
                            {
                                dstInfo.content += "\r\n\r\n";
                            }
                            else
                            {
                                dstInfo.content = "";
                            }

                            dstInfo.content += info.content;
                        }

                        // paragraph is not merged. It keeps the first row's value.
                        if (info.contentOrg != null && info.contentOrg.length() > 0)
                        {
                            if (dstInfo.contentOrg != null && dstInfo.contentOrg.length() > 0)
                            {
                                dstInfo.contentOrg += "\r\n\r\n";
                            }
                            else
                            {
                                dstInfo.contentOrg = "";
                            }

                            dstInfo.contentOrg += info.contentOrg;
                        }

                        if (info.contentTrl != null && info.contentTrl.length() > 0)
                        {
                            if (dstInfo.contentTrl != null && dstInfo.contentTrl.length() > 0)
                            {
                                dstInfo.contentTrl += "\r\n\r\n";
                            }
                            else
                            {
                                dstInfo.contentTrl = "";
                            }

                            dstInfo.contentTrl += info.contentTrl;
                        }

                        if (info.keyword != null && info.keyword.length() > 0)
                        {
                            if (dstInfo.keyword != null && dstInfo.keyword.length() > 0)
                            {
                                dstInfo.keyword += "\r\n\r\n";
                            }
                            else
                            {
                                dstInfo.keyword = "";
                            }

                            dstInfo.keyword += info.keyword;
                        }
                    }
                    else
                    {
                        // The first row of a pid is stored as is, so the paragraph number kept is
                        // the lowest one for that pid under this sort.
                        mMapOfReadingPassageInfo.put(info.pid, info);
                    }

                } while (cursor.moveToNext() == true);
            }
        }
        catch (Exception e)
        {
            // A failure partway through leaves passages merged only up to the failing row, and the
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

    public ReadingPassageInfo getPassageInfo(String pid)
    {
        // HashMap accepts null keys, so this guard keeps a null pid from matching a passage stored
        // under a null key.
        if (pid == null)
        {
            return null;
        }

        return mMapOfReadingPassageInfo.get(pid);
    }
}
