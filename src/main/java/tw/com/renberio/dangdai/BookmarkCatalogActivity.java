/*
 * Lists a book's lessons so the user can pick one and browse its bookmarks. Lesson IDs come from
 * the shared BookTableDatabaseHelper's cached list, titles from its lesson lookup, and bookmarks
 * from the shared ReadingBookmarkDAO. Tapping a row stores the lesson in mSelectedLessonID and
 * starts BookmarkListBActivity for a result. A returned bookmark index then reopens
 * BookHomeActivity on that lesson and sentence, which depends on mSelectedLessonID having been set
 * by the earlier tap.
 */
package tw.com.renberio.dangdai;

import android.app.Activity;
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

public class BookmarkCatalogActivity extends AppCompatActivity {

    public static final String BOOK_ID_KEY = "BookID";
    /**
     * Matches the request code checked in onActivityResult, so only results from the bookmark list
     * launched here are acted on.
     */
    private static final int REQUESTCODE_BOOKMARK_LISTB = 1004;

    private CatalogListAdapter mListAdapter;

    private BookTableDatabaseHelper mBookDBHelper;
    private String mBookID = null;
    /**
     * Starts empty so the adapter shows no rows when the helper is absent or its lessons were
     * never loaded; otherwise onCreate replaces it with the helper's own list object, not a copy.
     */
    private ArrayList<String> mArrayOfLessonIDs = new ArrayList<String>();
    private String mSelectedLessonID = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_catalog);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Load portrait view
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Stays null without extras; it is passed on as the book key for the bookmark lookup
            // and to the next screen.
            this.mBookID = extras.getString(BOOK_ID_KEY, null);
        }

        mBookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if (mBookDBHelper != null) {
            ArrayList<String> arrayOfLessonIDs = mBookDBHelper.getArrayOfLessonIDs();
            if (arrayOfLessonIDs != null) {
                mArrayOfLessonIDs = arrayOfLessonIDs;
            }
        }


        mListAdapter = new CatalogListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The row position indexes mArrayOfLessonIDs directly, matching the adapter's
                    // row order.
                    launchBookmarkList(position);
                }
            });
        }

        initButtonHandler();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_BOOKMARK_LISTB
                && Activity.RESULT_OK == resultCode && data != null) {
            // The default of -1 makes a result without an index behave like a cancelled pick.
            int sentenceIndex = data.getIntExtra("ResultBookmarkIndex", -1);
            if (sentenceIndex >= 0) {
                launchLessonActivity(sentenceIndex);
            }
        }
    }

    private void initButtonHandler() {
        ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookmarkCatalogActivity.this.finish();
                }
            });
        }

        btn = (ImageButton) findViewById(R.id.btn_homepage);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear all the activities, and jump directly to the home.
                    Intent intent = new Intent(BookmarkCatalogActivity.this, BookHomeActivity.class);
                    // CLEAR_TOP reuses an existing BookHomeActivity in the task and finishes the
                    // activities above it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    private void launchBookmarkList(int position) {
        if (mArrayOfLessonIDs == null) {
            return;
        }

        String lessonID = mArrayOfLessonIDs.get(position);
        if (lessonID == null) {
            return;
        }

        this.mSelectedLessonID = lessonID;

        // Stays null when no DAO is shared; it is still sent, so the list screen receives a null
        // bookmark string.
        String bookmarkSetStr = null;
        ReadingBookmarkDAO dao = ReadingBookmarkDAO.getSharedInstance();
        if (dao != null) {
            bookmarkSetStr = dao.getBookmark(this.mBookID, this.mSelectedLessonID);
        }

        Intent intent = new Intent(this, BookmarkListBActivity.class);
        Bundle extras = new Bundle();
        // LessonTitle carries the English title from getLessonTitleText, which is null when the
        // lesson is not in the helper's cache.
        extras.putBoolean("IsFromCatalog", true);
        extras.putString("BookID", this.mBookID);
        extras.putString("LessonID", this.mSelectedLessonID);
        extras.putString("LessonTitle", getLessonTitleText(mSelectedLessonID));
        extras.putString("BookmarkSetString", bookmarkSetStr);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUESTCODE_BOOKMARK_LISTB);

    }

    private void launchLessonActivity(int selectedIndex) {

        if (mSelectedLessonID == null) {
            return;
        }

        Intent intent = new Intent(this, BookHomeActivity.class);
        // Returns to the home screen carrying LaunchLessonIntent, the lesson ID and the sentence
        // index chosen in the bookmark list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("LaunchLessonIntent", true);
        extras.putString("LessonID", mSelectedLessonID);
        extras.putInt("BookSentenceIndex", selectedIndex);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Returns the English title passed to the bookmark list, or null when the ID, the helper or
     * the cached lesson entry is missing.
     */
    private String getLessonTitleText(String menuID) {

        if (menuID == null) {
            return null;
        }

        BookMenuInfo info = (mBookDBHelper != null) ? mBookDBHelper.getLessonInfo(menuID) : null;
        if (info == null) {
            return null;
        }

        return info.english;
    }

    /**
     * Reads the enclosing activity's mArrayOfLessonIDs and mBookDBHelper, so its row count follows
     * the list assigned in onCreate.
     */
    public class CatalogListAdapter extends BaseAdapter {

        private final Context mContext;

        public CatalogListAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mArrayOfLessonIDs.size();
        }

        @Override
        public BookMenuInfo getItem(int position) {
            String menuID = mArrayOfLessonIDs.get(position);
            // Uses mBookDBHelper without a null check; rows exist only when the helper was
            // present, because without it the list stays empty.
            return mBookDBHelper.getLessonInfo(menuID);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click handler relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and inflates a new one otherwise; the text
            // views are overwritten on each call, but a row whose lesson lookup returns null keeps
            // the previous row's text.
            View rowView = convertView;
            BookMenuInfo info = null;

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                rowView = inflater.inflate(R.layout.list_cell_book_catalog, parent, false);
            }

            info = getItem(position);
            if (info != null) {

                // Fill Chinese title
                TextView textView = (TextView) rowView.findViewById(R.id.textview_chn_title);
                if (textView != null) {
                    // Is Traditional Chinese
                    GlobalSetting settingInstance = GlobalSetting.getSharedInstance();
                    // Checked for each row, so a changed script setting shows on the next redraw.
                    boolean isTraditionalChinese = settingInstance.isTraditionalChinese(mContext);

                    // set text
                    String titleText = isTraditionalChinese ? info.zhHant : info.zhHans;
                    textView.setText(titleText);
                }

                // Fill English title
                textView = (TextView) rowView.findViewById(R.id.textview_eng_title);
                if (textView != null) {
                    // set text
                    textView.setText(info.english);
                }
            }

            return rowView;
        }
    }

}
