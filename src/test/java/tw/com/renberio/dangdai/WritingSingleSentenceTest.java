/*
 * Builds a practice database by hand in the folder and file name that PracticeDatabaseHelper
 * opens. It then loads its writing_singlesentence table and looks up questions by qid. Rows are
 * inserted out of order, one without audio, to show lookup is by ID rather than by position.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WritingSingleSentenceTest {

    @Test
    public void loadsTableThroughPracticeDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the practice database of book B1, SKU S1, as PracticeQuizActivity names and opens it
        File dir = new File(StorageHelper.getAppStoragePath(ctx), "B1");
        // The assertion fails if the book folder already exists.
        assertTrue(dir.mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "S1-02-01.sqlite"), null);
        db.execSQL("CREATE TABLE writing_singlesentence ([qid] TEXT, question TEXT, mp3 TEXT, mp3_time TEXT, answer TEXT)");
        // W02 has null mp3 and mp3_time, and the test expects a null audioFilename for it.
        db.execSQL("INSERT INTO writing_singlesentence VALUES (?, ?, ?, ?, ?)",
                new Object[]{"W02", "<p>寫</p>", null, null, "寫字"});
        db.execSQL("INSERT INTO writing_singlesentence VALUES (?, ?, ?, ?, ?)",
                new Object[]{"W01", "<p>說</p>", "w01", "0:01:0-0:03:5", "說話"});
        db.close();

        PracticeDatabaseHelper helper = new PracticeDatabaseHelper(ctx, "S1-02-01.sqlite", "B1");
        helper.open();
        assertTrue(helper.isDatabaseOpen());
        WritingSingleSentence table = new WritingSingleSentence(ctx, helper.getDatabase());
        // Lookups run only after the helper is closed, so the table must keep what it read when it
        // was built.
        helper.close();

        WritingSingleSentence.WritingSingleSentenceInfo info = table.getQuestion("W01");
        assertEquals("<p>說</p>", info.question);
        assertEquals("w01", info.audioFilename);
        assertEquals("0:01:0-0:03:5", info.audioTime);
        assertEquals("說話", info.answer);
        assertNull(table.getQuestion("W02").audioFilename);
        // An ID with no row gives null rather than an empty info.
        assertNull(table.getQuestion("W03"));
    }
}
