/*
 * Lists the new words of one lesson, read from the shared book database, as a flat list with two
 * levels of headers, and opens a word card when a word row is tapped. onCreate reads the catalog
 * flag, lesson ID and book ID from the intent, sets up the buttons, attaches a
 * VocabularyListBAdapter and fills it through loadVocabularies. showVocabulary maps a tapped row
 * back to its word by comparing the shown text. Time between onResume and onPause is added to the
 * book's study time.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VocabularyListBActivity extends AppCompatActivity {

    /**
     * When true the back button shows the contents icon and the home button appears; the flag is
     * also passed on to the word card.
     */
    public static final String IS_FROM_CATALOG = "IsFromCatalog";
    public static final String BOOK_ID_KEY = "BookID";

    private String mLessonID = null;                        // 各課字彙的編號
    private String mBookID = null;
    private boolean mIsFromCatalog = false;
    /**
     * Kept in database order after loading; showVocabulary searches it to turn a tapped entry back
     * into a word ID and index.
     */
    private ArrayList<BookNewWordInfo> mArrayOfNewWords = new ArrayList<>();
    private VocabularyListBAdapter mListAdapter;

    private Calendar mCalBeginStudyTime;                        // 計算當前單元開始學習的時間 (mCalBeginStudyTime < now)
    private Calendar mCalEndStudyTime;                          // 計算當前單元結束學習的時間 (mCalEndStudyTime = now)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_list_b);

        // only portrait mode
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // check book ID
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);
            // If LessonID is absent, loadVocabularies returns at once and the list stays empty.
            mLessonID = extras.getString("LessonID", null);
            mBookID = extras.getString(BOOK_ID_KEY, null);
        }

        // Runs after the extras are read, because the button icons depend on mIsFromCatalog.
        initButtonHandlers();

        mListAdapter = new VocabularyListBAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showVocabulary(position);
                }
            });
        }

        // The adapter must already be attached: loadVocabularies only appends rows to it.
        loadVocabularies(mLessonID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // calculate the study time, while studying this unit
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // calculate the study time, while studying this unit
        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds, truncated: 1,500 ms adds 1 s.
        long duration = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis())/1000;           // convert to seconds
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, duration);
    }

    private void initButtonHandlers() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null) {
            if (mIsFromCatalog) {
                btnBack.setBackgroundResource(R.drawable.bt_contents);
            } else {
                btnBack.setBackgroundResource(R.drawable.bt_back);
            }
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ImageButton btnHome = findViewById(R.id.btn_homepage);
        if (btnHome != null) {
            if (mIsFromCatalog) {
                btnHome.setVisibility(View.VISIBLE);
            } else {
                btnHome.setVisibility(View.GONE);
            }
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden outside catalog mode, and a click there does nothing.
                    if (!mIsFromCatalog) {
                        return;
                    }
                    Intent intent = new Intent(VocabularyListBActivity.this, BookHomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    private void loadVocabularies(String lessonID) {
        if (lessonID == null) {
            return;
        }
        BookTableDatabaseHelper bookDB = BookTableDatabaseHelper.getSharedInstance();
        if (bookDB == null) {
            return;
        }

        // retrieve array of new word of each lesson
        mArrayOfNewWords = bookDB.loadNewWordsOfLesson(lessonID);

        // retrieve lesson no
        String lessonNoString = lessonID.substring(4, 6);
        int lessonNo = 0;
        try {
            lessonNo = Integer.parseInt(lessonNoString);
        } catch (NumberFormatException e) {
            lessonNo = 0;
        }

        // retrieve the user's vocabulary language preference
        boolean isLangTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(this);

        // create section header in the vocabulary list
        int previousVocStringNo = -1;
        BookNewWordInfo previousWord = null;
        for (int i = 0; i < mArrayOfNewWords.size(); i++) {
            // find the vocabulary
            BookNewWordInfo word = mArrayOfNewWords.get(i);

            // if the word id contains "_d" followed by digits, extract that number
            int beginNo = word.id.indexOf("_d");
            if (beginNo > 0) {
                beginNo += 2;
                int num = 0;
                for (int j = beginNo; j < word.id.length(); j++) {
                    char ch = word.id.charAt(j);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    num = 10*num + (ch - '0');
                }

                // add a header whenever the number changes
                if (num > 0 && num != previousVocStringNo) {
                    String lessonPrefix;
                    if (lessonNo > 0) {
                        lessonPrefix = String.format(Locale.getDefault(), "Lesson %d:", lessonNo);
                    } else {
                        lessonPrefix = "";
                    }
                    String heading = String.format(Locale.getDefault(), "%s Vocabulary %d", lessonPrefix, num);
                    mListAdapter.addSectionHeader1Item(heading);
                    previousVocStringNo = num;
                }
            }

            // add a category header if necessary
            if (previousWord == null || word.category.compareToIgnoreCase(previousWord.category) != 0) {
                mListAdapter.addSectionHeader2Item(word.category);
            }

            // add the vocabulary to list
            if (isLangTraditionalChinese) {
                mListAdapter.addItem(word.entryTC);
            } else {
                mListAdapter.addItem(word.entrySC);
            }
            previousWord = word;
        }

        mListAdapter.notifyDataSetChanged();
    }

    private void showVocabulary(int index) {
        // Header rows are not words and are ignored.
        if (mListAdapter.isVocabularyItem(index) == false) {
            return;
        }
        String entry = mListAdapter.getItem(index);
        if (entry == null) {
            return;
        }

        boolean isLangTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(this);

        // find the corresponding word ID
        int wordIdIndex = -1;
        ArrayList<String> wordIdList = new ArrayList<>();
        for (int i = 0; i < mArrayOfNewWords.size(); i++) {
            BookNewWordInfo word = mArrayOfNewWords.get(i);
            wordIdList.add(word.id);
            if (isLangTraditionalChinese) {
                if (entry.compareTo(word.entryTC) == 0) {
                    // entry matched (Traditional Chinese)
                    wordIdIndex = i;
                }
            } else {
                if (entry.compareTo(word.entrySC) == 0) {
                    // entry matched (Simplified Chinese)
                    wordIdIndex = i;
                }
            }
        }

        // start the content activity
        if (wordIdIndex >= 0) {
            Intent intent = new Intent(this, VocabularyContentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("BookID", mBookID);
            bundle.putBoolean("IsFromCatalog", mIsFromCatalog);
            // ShowToReading mirrors mIsFromCatalog here.
            bundle.putBoolean("ShowToReading", mIsFromCatalog);
            bundle.putSerializable("WordIDArray", wordIdList);
            bundle.putInt("WordIDIndex", wordIdIndex);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
