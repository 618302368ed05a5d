/*
 * Shows the grammar item names of one lesson as a tappable list and opens the tapped item in
 * GrammarContentActivity. onCreate reads the book ID, lesson ID, title and catalog flag from the
 * launching intent, shows the title, loads the names into a field, wires the buttons and attaches
 * the inner adapter, which reads that same field directly. onResume and onPause bracket each
 * visible period, and the elapsed seconds are added to the book's study time. A row tap forwards
 * the lesson context, the full name list and the tapped index.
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
import java.util.Calendar;
import java.util.Locale;

public class GrammarListActivity extends AppCompatActivity {

    /**
     * These keys are read from the launching intent and written again for GrammarContentActivity
     * in showGrammarContent.
     */
    public static final String IS_FROM_CATALOG = "IsFromCatalog";
    public static final String LESSON_TITLE = "LessonTitle";
    public static final String BOOK_ID_KEY = "BookID";

    private boolean mIsFromCatalog = false;
    private String mLessonID = null;
    private String mBookID = null;
    private String mLessonTitle = null;
    /**
     * Stays null if loadGrammarItemNames returns early; the adapter then reports zero rows.
     */
    private ArrayList<String> mArrayOfGrammarItemNames = null;

    private GrammarListAdapter mListAdapter;

    /**
     * The begin time is set in onResume and read in onPause, so onPause depends on onResume having
     * run first.
     */
    private Calendar mCalBeginStudyTime, mCalEndStudyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_list);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);
            mLessonTitle = extras.getString(LESSON_TITLE, null);
            mLessonID = extras.getString("LessonID", null);
            mBookID = extras.getString(BOOK_ID_KEY, null);
        }

        // Display Lesson Title.
        TextView tvLesson = findViewById(R.id.textview_lesson);
        if (tvLesson != null){
            // An explicit title wins; otherwise a number is taken from the lesson ID.
            if (mLessonTitle != null){
               tvLesson.setText(mLessonTitle);
            }else if (mLessonID != null){
                int nLessonNum = 0;
                // Characters at indices 4 and 5 of the ID give the number, e.g. "07" there shows
                // "Lesson 7". Non-digits fall back to "Lesson 0". The ID needs at least six
                // characters for this substring.
                String szLessonNum = mLessonID.substring(4,6);
                try {
                    nLessonNum = Integer.parseInt(szLessonNum);
                }catch (NumberFormatException e){
                    nLessonNum = 0;
                }
                String szLesson = String.format(Locale.getDefault(), "Lesson %d", nLessonNum);
                tvLesson.setText(szLesson);
            }
        }

        // The adapter reads this field directly rather than a copy, so it must be filled before
        // the list is attached and laid out.
        loadGrammarItemNames();

        // Set event handler for buttons.
        this.initButtonHandlers();

        // Set Grammar List.
        mListAdapter = new GrammarListAdapter(this);
        ListView listView = findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    showGrammarContent(position);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Begin accumulating study time for the book.
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Accumulate study time for the book.
        mCalEndStudyTime = Calendar.getInstance();
        // Integer division truncates, so 2,999 ms is recorded as 2 s; mBookID is passed as given,
        // even if the intent lacked it.
        long nStudyTimeInS = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, nStudyTimeInS);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void initButtonHandlers(){
        // Back button
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null){
            // Use different button image for back button depending on the source activity.
            btnBack.setBackgroundResource(mIsFromCatalog? R.drawable.bt_contents : R.drawable.bt_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close this activity.
                    GrammarListActivity.this.finish();
                }
            });
        }

        // Book homepage button
        ImageButton btnHomePage = (ImageButton)findViewById(R.id.btn_homepage);
        if (btnHomePage != null){
            // The click handler checks the flag again, so the button does nothing when not
            // launched from the catalog.
            btnHomePage.setVisibility(mIsFromCatalog? View.VISIBLE : View.GONE);
            btnHomePage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go to the book home page.
                    if(!mIsFromCatalog) {
                        return;
                    }
                    // Show book home page.
                    Intent intent = new Intent(GrammarListActivity.this, BookHomeActivity.class);
                    // With CLEAR_TOP, if BookHomeActivity is already in the task, the activities
                    // above it, including this one, are finished instead of a new copy being
                    // stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Either early return leaves the name list null, which shows as an empty list.
     */
    private void loadGrammarItemNames(){
        if (mLessonID == null){
            return;
        }
        GlobalSydBook book = GlobalSydBook.getSharedInstance();
        if (book == null){
            return;
        }

        // Check the language selection.
        boolean isTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(this);
        // Load grammar item names of selected language.
        mArrayOfGrammarItemNames = book.getArrayOfGrammarItemNames(mLessonID, isTraditionalChinese);
    }

    /**
     * Receives the row position, which is used directly as the index into the name list.
     */
    private void showGrammarContent(int iItemIndex){
        if(mLessonID == null){
            return;
        }

        Intent intent = new Intent(this, GrammarContentActivity.class);

        // Pass parameters.
        Bundle bundle = new Bundle();
        bundle.putString(BOOK_ID_KEY, mBookID);
        bundle.putBoolean(IS_FROM_CATALOG, mIsFromCatalog);
        bundle.putString(LESSON_TITLE, mLessonTitle);
        // ArrayList is Serializable, so the whole list travels in the extras together with the
        // index below.
        bundle.putSerializable("GrammarTitleArray", mArrayOfGrammarItemNames);
        bundle.putInt("GrammarIndex", iItemIndex);
        bundle.putString("LessonID", mLessonID);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // List Adapter
    ///////////////////////////////////////////////////////////////////////////////////////////

    public class GrammarListAdapter extends BaseAdapter {
        private final Context mContext;

        public GrammarListAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so getItem and getView are not called.
            return (mArrayOfGrammarItemNames != null)? mArrayOfGrammarItemNames.size() : 0;
        }

        @Override
        public String getItem(int position) {
            if (mArrayOfGrammarItemNames != null){
                return mArrayOfGrammarItemNames.get(position);
            }else{
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click listener only uses the position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String szTitle = getItem(position);
            // A recycled row view is reused; otherwise one is inflated with attachToRoot false
            // because the ListView adds it itself.
            if (view == null){
                final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                view = layoutInflater.inflate(R.layout.list_cell_grammar_item, viewGroup, false);
            }

            TextView tvTitle = (TextView) view.findViewById(R.id.textview_grammar_title);
            if (tvTitle != null){
                // Strip the leading part up to the closing brace if it exists.
                if (szTitle != null && szTitle.length() > 0){
                    // Everything up to and including the first "}" after a "{" is dropped, e.g.
                    // "{3}Verb" becomes "Verb". Text before the "{" is dropped too. A "{" without
                    // a later "}" leaves the title unchanged, and a trailing "}" leaves an empty
                    // string.
                    int nBracePos = szTitle.indexOf("{", 0);
                    if (nBracePos >= 0){
                        int nBracePos2 = szTitle.indexOf("}", nBracePos + 1);
                        if (nBracePos2 > nBracePos){
                            szTitle = szTitle.substring(nBracePos2 + 1);
                        }
                    }
                }

                tvTitle.setText(szTitle);
            }
            return view;
        }
    }
}
