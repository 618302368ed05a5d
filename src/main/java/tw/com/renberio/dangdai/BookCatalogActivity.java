/*
 * Shows one book's lessons as a list and, depending on the catalog mode in the launch extras,
 * opens the lesson, vocabulary, grammar, practice, Hanzi or culture screen for the tapped row.
 * Lesson IDs are read once from the shared BookTableDatabaseHelper in onCreate, and the inner
 * adapter turns each ID into a BookMenuInfo on demand. The mode fixed in onCreate picks both the
 * title and the click target. A lesson ID in the launch extras, or in a later intent flagged with
 * LAUNCH_LESSON_INTENT, opens that lesson directly on top of the list.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class BookCatalogActivity extends AppCompatActivity {
    /**
     * Extras keys; BookHomeActivity writes BOOK_ID_KEY and CATALOG_MODE when it starts this
     * screen.
     */
    public static final String BOOK_ID_KEY = "BookID";
    public static final String CATALOG_MODE = "CatalogMode";

    /**
     * Boolean extra that onNewIntent requires before it acts on a LessonID in a new intent.
     */
    public static final String LAUNCH_LESSON_INTENT = "LaunchLessonIntent";

    /**
     * Catalog modes 1 to 6; onCreate maps each one to a title string, and the click listener maps
     * each one to a single launch method.
     */
    public static final int CATALOG_FOR_CONTENT = 1;
    public static final int CATALOG_FOR_VOC = 2;
    public static final int CATALOG_FOR_GRAMMAR = 3;
    public static final int CATALOG_FOR_PRACTICES = 4;
    public static final int CATALOG_FOR_CHARACTER = 5;
    public static final int CATALOG_FOR_CULTURE = 6;

    private String mBookID = null;
    private int mCatalogMode = CATALOG_FOR_CONTENT;
    /**
     * Set only from the launch extras and consumed by onPostCreate; mSentenceIndex is passed along
     * with it to BookLessonActivity.
     */
    private String mLaunchLessonID = null;
    private int mSentenceIndex = 0;

    private BookTableDatabaseHelper mBookDBHelper;
    /**
     * Starts empty, so getCount returns 0 when no helper or ID list is available.
     */
    private ArrayList<String> mArrayOfLessonIDs = new ArrayList<String>();

    private CatalogListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_catalog);

        boolean bPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (bPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mBookID = bundle.getString(BOOK_ID_KEY, null);
            mCatalogMode = bundle.getInt(CATALOG_MODE, CATALOG_FOR_CONTENT);
            // Values above 6 fall back to content mode. Values of zero or below are kept, and then
            // no title is set and row taps start nothing.
            if (mCatalogMode > CATALOG_FOR_CULTURE)
                mCatalogMode = CATALOG_FOR_CONTENT;
            // These key names must match the ones written by launchLesson and by BookHomeActivity.
            // A non-null lesson ID makes onPostCreate open that lesson straight away, on the
            // first creation only.
            mLaunchLessonID = bundle.getString("LessonID", null);
            mSentenceIndex = bundle.getInt("BookSentenceIndex", 0);
        }

        TextView textViewTitle = (TextView)findViewById(R.id.textview_title);
        if (textViewTitle != null) {
            String title = null;
            if (CATALOG_FOR_CONTENT == mCatalogMode) {
                title = getString(R.string.catalog_dialog);
            } else if (CATALOG_FOR_VOC == mCatalogMode) {
                title = getString(R.string.catalog_vocabulary);
            } else if (CATALOG_FOR_GRAMMAR == mCatalogMode) {
                title = getString(R.string.catalog_grammar);
            } else if (CATALOG_FOR_PRACTICES == mCatalogMode) {
                title = getString(R.string.catalog_practices);
            } else if (CATALOG_FOR_CHARACTER == mCatalogMode) {
                title = getString(R.string.catalog_chinese_character);
            } else if (CATALOG_FOR_CULTURE == mCatalogMode) {
                title = getString(R.string.catalog_bits_of_chinese_culture);
            }
            if (title != null)
                textViewTitle.setText(title);
        }

        // If the shared helper or its ID list is null, the list keeps its empty default and shows
        // no rows, so getItem, which dereferences mBookDBHelper, is never called.
        mBookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if (mBookDBHelper != null) {
            ArrayList<String> idList = mBookDBHelper.getArrayOfLessonIDs();
            if (idList != null)
                mArrayOfLessonIDs = idList;
        }

        mListAdapter = new CatalogListAdapter(this);

        ListView listView = (ListView)findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            // Single choice mode marks the tapped row as checked; the listener below uses only the
            // row's position.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position indexes mArrayOfLessonIDs through the adapter; a mode outside 1
                    // to 6 matches no branch and nothing starts.
                    if (CATALOG_FOR_CONTENT == mCatalogMode) {
                        launchLesson(position);
                    } else if (CATALOG_FOR_VOC == mCatalogMode) {
                        launchVocabularyListB(position);
                    } else if (CATALOG_FOR_GRAMMAR == mCatalogMode) {
                        launchGrammarList(position);
                    } else if (CATALOG_FOR_PRACTICES == mCatalogMode) {
                        launchPracticeList(position);
                    } else if (CATALOG_FOR_CHARACTER == mCatalogMode) {
                        launchHanziList(position);
                    } else if (CATALOG_FOR_CULTURE == mCatalogMode) {
                        launchCulture(position);
                    }
                }
            });
        }

        ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setBackgroundResource(R.drawable.bt_homepage);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate, so the lesson is started on top of an already built catalog,
        // and backing out of the lesson lands here. A recreated catalog does not start it again.
        if (mLaunchLessonID != null && savedInstanceState == null) {
            launchLesson(mLaunchLessonID, mSentenceIndex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a new intent acts only when LAUNCH_LESSON_INTENT is true and a LessonID
        // is present; setIntent is not called, so getIntent still returns the first intent and no
        // catalog fields change.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            boolean bLaunchLesson = bundle.getBoolean(LAUNCH_LESSON_INTENT, false);
            String launchLessonID = bundle.getString("LessonID", null);
            int sentenceIndex = bundle.getInt("BookSentenceIndex", 0);
            if (bLaunchLesson && launchLessonID != null)
                launchLesson(launchLessonID, sentenceIndex);
        }
    }

    /**
     * Rows map to lessons by list position; a null BookMenuInfo from the database means the tap is
     * ignored. Lessons opened from the list always start at sentence 0.
     */
    private void launchLesson(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        launchLesson(menuInfo.menuID, 0);
    }

    /**
     * Shared by row taps, onPostCreate and onNewIntent; these two extras keys are the ones
     * BookLessonActivity is given.
     */
    private void launchLesson(String lessonID, int sentenceIndex) {
        Intent intent = new Intent(this, BookLessonActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LessonID", lessonID);
        bundle.putInt("BookSentenceIndex", sentenceIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Vocabulary, Hanzi and grammar screens get IsFromCatalog, the book ID (null if none was
     * passed in) and the lesson ID; Hanzi and grammar also get the English title.
     */
    private void launchVocabularyListB(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        Intent intent = new Intent(this, VocabularyListBActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", true);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonID", menuInfo.menuID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void launchHanziList(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        Intent intent = new Intent(this, HanziListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", true);
        bundle.putString("LessonTitle", menuInfo.english);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonID", menuInfo.menuID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void launchGrammarList(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        Intent intent = new Intent(this, GrammarListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", true);
        bundle.putString("LessonTitle", menuInfo.english);
        bundle.putString("LessonID", menuInfo.menuID);
        bundle.putString("BookID", mBookID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Practice and culture screens receive IsFromCatalog, the English lesson title and the lesson
     * ID, but no book ID.
     */
    private void launchPracticeList(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        Intent intent = new Intent(this, PracticeListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", true);
        bundle.putString("LessonTitle", menuInfo.english);
        bundle.putString("LessonID", menuInfo.menuID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void launchCulture(int position) {
        BookMenuInfo menuInfo = mListAdapter.getItem(position);
        if (menuInfo == null)
            return;

        Intent intent = new Intent(this, CultureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", true);
        bundle.putString("LessonTitle", menuInfo.english);
        bundle.putString("LessonID", menuInfo.menuID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Declared as an inner class so it reads the activity's lesson ID list and database helper
     * directly, holding no data of its own.
     */
    public class CatalogListAdapter extends BaseAdapter {
        private final Context mContext;

        public CatalogListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The row count follows the ID list set in onCreate; the list is not reloaded
            // afterwards.
            return mArrayOfLessonIDs.size();
        }

        @Override
        public BookMenuInfo getItem(int position) {
            String lessonID = mArrayOfLessonIDs.get(position);
            return mBookDBHelper.getLessonInfo(lessonID);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click handling here relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled cell when the ListView passes one and inflates only when there is
            // none.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_book_catalog, parent, false);
            }

            BookMenuInfo menuInfo = getItem(position);
            if (menuInfo != null) {
                TextView textViewCH = (TextView) view.findViewById(R.id.textview_chn_title);
                if (textViewCH != null) {
                    // Reads the language setting on each bind, so the title script follows the
                    // traditional or simplified choice stored by BookHomeActivity.
                    textViewCH.setText((GlobalSetting.getSharedInstance().isTraditionalChinese(mContext))? menuInfo.zhHant : menuInfo.zhHans);
                }

                TextView textViewEN = (TextView) view.findViewById(R.id.textview_eng_title);
                if (textViewEN != null) {
                    textViewEN.setText(menuInfo.english);
                }
            }

            return view;
        }
    }
}
