/*
 * Shows the distinct Hanzi characters of one lesson as a single-choice list and opens a detail
 * screen at the tapped character. onCreate reads the lesson, book and origin values from the
 * intent, sets the header and buttons, then loadHanziIDs fills mArrayOfHanziIDs. The inner adapter
 * reads that list for both its row count and each row's text. A tap passes the whole ID list plus
 * the tapped index to HanziContentActivity, so adapter positions and list indices must stay
 * aligned. onResume and onPause bracket each visible session and add its length in seconds to the
 * book's study time.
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
import java.util.HashSet;
import java.util.Locale;

public class HanziListActivity extends AppCompatActivity
{
    public static final String IS_FROM_CATALOG = "IsFromCatalog";
    public static final String BOOK_ID_KEY = "BookID";
    public static final String LESSON_TITLE = "LessonTitle";

    /**
     * Picks the Back button's image and whether the Home button is shown, and is forwarded to the
     * content screen.
     */
    private boolean mIsFromCatalog = false;       // False: from Lesson page, True: from Catalog

    private String mLessonID = null;
    private String mBookID = null;
    private String mLessonTitle = null;

    /**
     * Distinct character IDs in first-seen order; stays null when there is no lesson ID or no
     * database helper, which the adapter treats as an empty list.
     */
    private ArrayList<String> mArrayOfHanziIDs = null;

    // Statistics
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    private HanziListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hanzi_list);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get parameters from intent
        Bundle extras = this.getIntent().getExtras();
        if(extras!= null){
            mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);
            mLessonTitle = extras.getString(LESSON_TITLE, null);
            // The lesson ID drives both the header fallback below and which words loadHanziIDs
            // loads.
            mLessonID = extras.getString("LessonID", null);
            mBookID = extras.getString(BOOK_ID_KEY, null);
        }

        TextView lessonTV = findViewById(R.id.textview_lesson);
        if(lessonTV!=null){
            if (mLessonTitle!=null) {
                lessonTV.setText(mLessonTitle);
            } else if (mLessonID!=null){

                // Extract lesson number
                int nLessonNo = 0;
                // Takes the two characters at positions 4 and 5 as the lesson number, e.g. an ID
                // "abcu07" gives "07" and the title "Lesson 7"; if they are not digits the error
                // is logged and "Lesson 0" is shown.
                String strLessonNo = mLessonID.substring(4, 6);
                try {
                    nLessonNo = Integer.parseInt(strLessonNo);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String strTitle = String.format(Locale.getDefault(), "Lesson %d", nLessonNo);
                lessonTV.setText(strTitle);
            }
        }

        // Buttons are set up after the intent is read because mIsFromCatalog chooses their images
        // and visibility.
        this.initButtonHandlers();

        // Must fill mArrayOfHanziIDs before any row is drawn, since the adapter reads that list
        // directly and keeps no copy of its own.
        this.loadHanziIDs();

        mListAdapter = new HanziListAdapter(this);

        ListView listView = findViewById(R.id.listview1);
        if (listView!=null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // The row position is also the index into mArrayOfHanziIDs because the adapter
                   // serves that list in order.
                   showHanziContent(position);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Record study time
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Record study time
        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds since the matching onResume, truncated by integer division (e.g. 90,900 ms
        // gives 90); each pause adds one such stretch to the book's running total under mBookID.
        long diffInSeconds = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        LearningRecordsHelper learningRecordsHelper = LearningRecordsHelper.getSharedInstance();
        learningRecordsHelper.addBookStudyTime(this, mBookID, diffInSeconds);
    }

    private void initButtonHandlers() {
        // Setup "Back" button
        ImageButton btn = findViewById(R.id.btn_back);
        if(btn!=null) {

            // If from catalog, "Catalog"; else "Back"
            int nResId = (mIsFromCatalog)? R.drawable.bt_contents : R.drawable.bt_back;
            btn.setBackgroundResource(nResId);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();   // Close Activity
                }
            });
        }

        // Set "Home" button
        btn = findViewById(R.id.btn_homepage);
        if(btn!=null) {

            // If from catalog, show it; else hide it.
            int nViibility = (mIsFromCatalog)? View.VISIBLE : View.GONE;
            btn.setVisibility(nViibility);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Repeats the visibility rule, so a click does nothing unless this screen was
                    // opened from the catalog.
                    if (!mIsFromCatalog)
                        return;

                    Intent intent = new Intent(HanziListActivity.this, BookHomeActivity.class);

                    // Clear activity stack and start the Main activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    // Internal
    private void loadHanziIDs()
    {
        // Without a lesson ID the list stays null and the screen shows no rows.
        if (mLessonID==null) return;

        BookTableDatabaseHelper bookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if (bookDBHelper==null) return;

        ArrayList<BookNewWordInfo> arrayOfItems = bookDBHelper.loadNewWordsOfLesson(mLessonID);
        mArrayOfHanziIDs = new ArrayList<>();
        HashSet<String> hanziIDSet = new HashSet<>();   // Same character only store once

        for (int i = 0; i < arrayOfItems.size (); ++i)
        {
            BookNewWordInfo info = arrayOfItems.get(i);
            if (info.characterIDs==null)
                continue;

            // Each word lists its character IDs comma-separated; the set keeps only the first
            // occurrence across all words, so words "a,b" and "b,c" yield a, b, c in that order.
            String[] hanziIDArray = info.characterIDs.split(",");

            // Remove duplicated characters
            for (int j=0; j<hanziIDArray.length; ++j)
            {
                String hanziID = hanziIDArray[j];

                if (hanziIDSet.contains(hanziID))
                    continue;

                hanziIDSet.add(hanziID);
                mArrayOfHanziIDs.add(hanziID);
            }
        }
    }

    private void showHanziContent(int position)
    {
        Intent intent = new Intent(HanziListActivity.this, HanziContentActivity.class);
        Bundle extras = new Bundle();
        // Same key as IS_FROM_CATALOG; the full list and the tapped index let the next screen
        // start at that character.
        extras.putBoolean("IsFromCatalog", mIsFromCatalog);
        extras.putSerializable("HanziIDArray", mArrayOfHanziIDs);
        extras.putInt("HanziIDIndex", position);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Reads the enclosing activity's mArrayOfHanziIDs directly, so it holds no data of its own and
     * reflects whatever that list contains when the list view asks.
     */
    public class HanziListAdapter extends BaseAdapter {
        private final Context mContext;

        public HanziListAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return (mArrayOfHanziIDs == null) ? 0 : mArrayOfHanziIDs.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public String getItem(int position) {
            // Expects a non-null list; the list view only asks for positions below getCount, which
            // is 0 when the list is null.
            return mArrayOfHanziIDs.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // References to our views
            TextView tv;

            // Reuses a recycled row when one is offered and inflates a new one otherwise, without
            // attaching it to parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.list_cell_hanzi, parent, false);
            }

            // Set the name
            tv = convertView.findViewById(R.id.textview_hanzi_char);
            if (tv!=null) {
                BookTableDatabaseHelper bookDBHelper = BookTableDatabaseHelper.getSharedInstance();
                if (bookDBHelper != null) {
                    // Queries the database on every bind. When no info is found, the cell is
                    // cleared, so a recycled cell does not keep another row's character.
                    BookHanziInfo info = bookDBHelper.getHanziInfo(getItem(position));
                    if (info != null) {
                        tv.setText(info.entryTC);
                    } else {
                        tv.setText("");
                    }
                }
            }
            return convertView;
        }
    }
}
