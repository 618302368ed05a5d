/*
 * Shows one book's learning progress: per-lesson figures in an expandable list, plus totals for
 * study time, lessons, and completed and unread lessons. onCreate reads the book ID from the
 * intent and looks up its book info. onPostCreate then builds a TreeMap of per-lesson records,
 * gives it to the list adapter and computes the totals from that same map, so the records must
 * exist before populateStatistics runs. Each record turns dialog reading flags, vocabulary read
 * counts and a per-lesson quiz history database into percentages. The Bookmark and Note buttons
 * open catalog screens for the same book ID.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LearningRecordsActivity extends AppCompatActivity {
    public static final String BOOK_ID_KEY = "BookID";

    private String mBookID = null;
    /**
     * Null when the intent has no extras; without book info no lesson records are produced.
     */
    private GlobalBookInfo mBookInfo = null;
    private LearningRecordExpandableListAdapter mExpandableListAdapter = null;
    /**
     * Lesson ID to record, filled in onPostCreate and read again by populateStatistics for the
     * lesson counts.
     */
    TreeMap<String, LearningRecordInfo> mMapOfRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_learning_records);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get arguments
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBookID =extras.getString(BOOK_ID_KEY, null);
            mBookInfo = GlobalBookHelper.getSharedInstance().getBookInfoFromBookID(mBookID);
        }

        initButtonHandlers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Get data
        mMapOfRecords = createLearningRecords();

        // Set Adapter
        mExpandableListAdapter = new LearningRecordExpandableListAdapter(this,  mMapOfRecords);

        // setting list adapter
        ExpandableListView expandableListView = findViewById(R.id.expandableListView);
        if (expandableListView!=null) {

            expandableListView.setAdapter(mExpandableListAdapter);
        }

        populateStatistics();
    }

    private void initButtonHandlers() {

        // Set "Home" button
        ImageButton btn = findViewById(R.id.btn_homepage);
        if(btn!=null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Home button only closes this screen, returning to whatever opened it.
                    finish();   // Close Activity
                }
            });
        }

        // Set Bookmark button
        btn = findViewById(R.id.btn_bookmark);
        if(btn!=null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBookmarkCatalog();
                }
            });
        }

        // Set Note button
        btn = findViewById(R.id.btn_note);
        if(btn!=null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteCatalog();
                }
            });
        }
    }

    private TreeMap<String, LearningRecordInfo> createLearningRecords()
    {
        String strLessonID;
        TreeMap<String, LearningRecordInfo> mapOfRecords = new TreeMap<>();

        // Book Info
        int nNumberOfLessons = 0, nBeginLessonNo = 1;
        String strBookVolume = null;
        if (mBookInfo!=null) {
            nNumberOfLessons = mBookInfo.numberOfLessons;
            nBeginLessonNo = mBookInfo.beginLessonNo;
            // The first three characters of the volume ID prefix every lesson ID built below.
            strBookVolume = mBookInfo.volumeID.substring(0, 3);
        }

        if (strBookVolume!=null) {

            // Generate an item for each lesson of the book
            for (int i = 0; i < nNumberOfLessons; i++) {

                // Progress
                strLessonID = String.format(Locale.US, "%su%02d", strBookVolume, (i + nBeginLessonNo));
                LearningRecordInfo recordInfo = new LearningRecordInfo();

                // Dialog Reading
                recordInfo.dialogProgress = getDialogProgress(strLessonID);

                // Practice Quiz
                int nTotalQuestions = GlobalBookHelper.getSharedInstance().getTotalNumberOfPracticeQuestions(this, strLessonID);
                // Each lesson keeps its quiz history in its own database named after the lesson
                // ID; it is opened here and closed once this lesson's figures are read.
                String dbName = strLessonID + "-quizhistory.sqlite";
                PracticeQuizResultDAO dao = new PracticeQuizResultDAO(this, dbName);
                dao.open();
                int nTotal = dao.getTotalCount();
                int nCorrect = dao.getCorrectCount();
                if (nTotalQuestions > 0) {
                    double dblCompleted = nTotal;
                    double dblScore = nCorrect;
                    double dblTotal = nTotalQuestions;
                    // Both round half up against the question count, e.g. 8 answered and 6 correct
                    // out of 10 questions give 80 and 60; nothing here limits them to 100.
                    recordInfo.practiceProgress = (int) (dblCompleted * 100 / dblTotal + 0.5);
                    recordInfo.practiceScore = (int) (dblScore * 100 / dblTotal + 0.5);
                }

                // Vocabularies Progress
                recordInfo.vocProgress = getVocabularyProgress(strLessonID);

                dao.close();

                // Lesson Progress = min( 100, (Dialog + Vocabularies + Practice) / 3)
                int nTotalProgress = (recordInfo.dialogProgress + recordInfo.vocProgress + recordInfo.practiceProgress) / 3;
                recordInfo.lessonProgress = Math.min(100, nTotalProgress);

                mapOfRecords.put(strLessonID, recordInfo);
            }
        }

        return mapOfRecords;
    }

    /**
     * Share of the lesson's vocabulary marked read, rounded half up and capped at 100. It is 0 for
     * a null ID or a lesson without vocabulary, and a missing shared DAO counts as no words read.
     */
    private int getVocabularyProgress(String strLessonID)
    {
        if (strLessonID==null)
            return 0;

        int nTotalWords = GlobalBookHelper.getSharedInstance().getTotalNumberOfVocabularies(this, strLessonID);
        if (nTotalWords > 0) {

            NewWordDAO dao = NewWordDAO.getSharedInstance();
            int nReadWords = 0;
            if (dao!=null)
                nReadWords = dao.getNumberOfReadWordsInLesson(strLessonID);

            // Calculate the progress
            double dblWords = nReadWords;
            double dblTotal = nTotalWords;
            // e.g. 7 read out of 9 words gives 77.8 + 0.5, truncated to 78.
            int nProgress = (int) (dblWords * 100 / dblTotal + 0.5);
            nProgress = Math.min(nProgress, 100);
            return nProgress;
        }

        return 0;
    }

    /**
     * Share of the lesson's sentences flagged as read, rounded half up and capped at 100; 0 for a
     * null ID, a missing reading-flag DAO or a sentence count of 0 or less.
     */
    private int getDialogProgress(String strLessonID)
    {
        if (strLessonID==null)
            return 0;

        // Read Flag DAO
        ReadingFlagDAO readingFlaDAO = ReadingFlagDAO.getSharedInstance();
        if (readingFlaDAO==null)
            return 0;

        int nTotal = GlobalBookHelper.getSharedInstance().getTotalNumberOfSentences(this, strLessonID);
        String strRead = readingFlaDAO.getReadingSentenceSet(strLessonID);
        int nRead = 0;
        if (strRead!=null) {
            // Drops one character at each end of the stored set and counts the comma-separated
            // entries left, so a value such as "[2,5,7]" counts 3.
            strRead = strRead.substring(1, strRead.length()-1);
            String[] arrayOfReads = strRead.split(",");
            if (arrayOfReads!=null)
                nRead = arrayOfReads.length;
        }

        // Guards the division below; a lesson with no sentences reports 0.
        if (nTotal <= 0)
            return 0;

        // Calculate the progress
        double dblNumberOfRead = nRead;
        double dblTotal = nTotal;
        int nProgress = (int) (dblNumberOfRead * 100 / dblTotal + 0.5);
        nProgress = Math.min(nProgress, 100);
        return nProgress;
    }

    private void populateStatistics()
    {
        // Total Study Time
        TextView tv = findViewById(R.id.textview_total_study_time);
        if (tv!=null) {
            LearningRecordsHelper learningRecordsHelper = LearningRecordsHelper.getSharedInstance();
            // Stored seconds for this book split into h:mm:ss, e.g. 3725 gives 1:02:05; hours are
            // not wrapped at 24.
            int nLifetimeStudySec = (int)learningRecordsHelper.getBookStudyTime(this, mBookID);
            int seconds = nLifetimeStudySec % 60;
            nLifetimeStudySec /= 60;
            int minutes = nLifetimeStudySec % 60;
            int hours = nLifetimeStudySec / 60;

            String strStudyTime = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
            tv.setText(strStudyTime);
        }

        // Total Lessons
        tv = findViewById(R.id.textview_total_lessons);
        if (tv!=null) {
            // Looks the book up again by ID; the text is left unchanged if it is not found.
            GlobalBookInfo bookInfo = GlobalBookHelper.getSharedInstance().getBookInfoFromBookID(mBookID);
            if (bookInfo!=null) {
                tv.setText(String.format(Locale.getDefault(), "%d", bookInfo.numberOfLessons));
            }
        }
        if (mMapOfRecords!=null) {

            int nUnreadLessons = 0;
            int nCompletedLessons = 0;

            for (Map.Entry<String, LearningRecordInfo> entry : mMapOfRecords.entrySet()) {
                LearningRecordInfo record = entry.getValue();

                // Unread Lesson
                if (record.lessonProgress == 0) {
                    ++nUnreadLessons;
                    continue;
                }

                // Completed Lesson
                if (100 == record.lessonProgress) {
                    ++nCompletedLessons;
                }
            }

            // Completed Lesson
            tv = findViewById(R.id.textview_completed_lesson);
            if (tv != null) {
                String strCompletedLessons = String.format(Locale.getDefault(), "%d", nCompletedLessons);
                tv.setText(strCompletedLessons);
            }

            // Unread Lesson
            tv = findViewById(R.id.textview_unread_lesson);
            if (tv != null) {
                String strUnreadLessons = String.format(Locale.getDefault(), "%d", nUnreadLessons);
                tv.setText(strUnreadLessons);
            }
        }
    }

    /**
     * Opens the bookmark catalog, passing the book ID under the same key this screen reads.
     */
    private void showBookmarkCatalog() {
        Intent intent = new Intent(LearningRecordsActivity.this, BookmarkCatalogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(BOOK_ID_KEY, mBookID);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Opens the note catalog, passing the book ID under the same key this screen reads.
     */
    private void showNoteCatalog() {
        Intent intent = new Intent(LearningRecordsActivity.this, NoteCatalogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(BOOK_ID_KEY, mBookID);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
