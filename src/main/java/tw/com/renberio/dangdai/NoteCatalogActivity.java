package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the lessons from the book table. A tap opens NoteActivity for that lesson and passes along
 * the book ID this screen was started with.
 */
public class NoteCatalogActivity extends AppCompatActivity {

    public static final String BOOK_ID_KEY = "BookID";
    private BookTableDatabaseHelper mBookDBHelper;
    private CatalogListAdapter mListAdapter;

    private String mBookID = null;
    /**
     * Starts empty so the adapter shows zero rows when the helper or its lesson list is
     * unavailable.
     */
    private ArrayList<String> mArrayOfLessonIDs = new ArrayList<String>();

    // create a method to be called when the activity is called the first time
    protected void onCreate(Bundle savedInstanceState) {
        // necessary for all Activities
        super.onCreate(savedInstanceState);

        // set the content view to activity_bookmark_catalog.xml
        setContentView(R.layout.activity_bookmark_catalog);

        // Orientation is locked only when the resource flag is true; otherwise the system decides.
        boolean bPortrait = getResources().getBoolean(R.bool.portrait_only);
        if (bPortrait) {
            //portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // get the books id in a bundle
        Intent previousIntent = getIntent();
        Bundle extras = previousIntent.getExtras();
        if (extras != null) {
            // Stays null when the extra is missing, and is then forwarded to NoteActivity as null.
            mBookID = extras.getString(BOOK_ID_KEY, null);
        }

        // get an instance of database helper
        mBookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if (mBookDBHelper != null) {
            ArrayList<String> arrayOfLessonIDs = mBookDBHelper.getArrayOfLessonIDs();
            if (arrayOfLessonIDs != null) {
                // A null result keeps the empty list, so getCount never sees null.
                mArrayOfLessonIDs = arrayOfLessonIDs;
            }
        }

        // get the list view
        mListAdapter = new CatalogListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            // assign the list adapter
            listView.setAdapter(mListAdapter);

            // make it clickable -- option 1: with Android built-in choice modes
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // select a text on the list to launch a view for its lesson
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row position is used directly as an index into mArrayOfLessonIDs,
                    // because the adapter rows follow that list's order.
                    launchNote(position);
                }
            });
        }

        // detect button clicks
        initButtonHandler();
    }

    /*
     * Inner class: list view adapter
     */
    public class CatalogListAdapter extends BaseAdapter {
        private final Context mContext;

        public CatalogListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {

            // One row per lesson ID; the lesson details are looked up per row in getItem.
            return mArrayOfLessonIDs.size();
        }

        @Override
        public BookMenuInfo getItem(int position) {
            String lessonID = mArrayOfLessonIDs.get(position);
            // The helper is queried again every time getView binds a row; getView skips filling
            // the cell when this returns null.
            return mBookDBHelper.getLessonInfo(lessonID);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // the key of list view implementation
        @Override
        public View getView(int position, View reuseView, ViewGroup viewGroup) {
            // A new cell is inflated only when none is handed in for reuse. A reused cell keeps
            // its earlier texts until they are overwritten below.
            if (reuseView == null) {
                // inflate this layout from /res/layout file to convert XML to view
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                reuseView = layoutInflater.inflate(R.layout.list_cell_book_catalog, viewGroup, false);
            }
            BookMenuInfo lesson = getItem(position);
            if (lesson != null) {
                // show the Chinese title
                TextView chineseTitleView = (TextView) reuseView.findViewById(R.id.textview_chn_title);
                if (chineseTitleView != null) {
                    // The script is checked per row, so a change in the setting shows on the next
                    // redraw.
                    boolean isTraditional = GlobalSetting.getSharedInstance().isTraditionalChinese(mContext);
                    chineseTitleView.setText(isTraditional ? lesson.zhHant : lesson.zhHans);
                }

                // show the English title
                TextView englishTitleView = (TextView) reuseView.findViewById(R.id.textview_eng_title);
                if (englishTitleView != null) {
                    englishTitleView.setText(lesson.english);
                }
            }

            return reuseView;
        }
    }

    //
    // detect button clicks
    //
    private void initButtonHandler() {
        // back button
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        //
        // home button
        //
        ImageButton homeButton = (ImageButton) findViewById(R.id.btn_homepage);
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NoteCatalogActivity.this, BookHomeActivity.class);
                    // With CLEAR_TOP, an existing BookHomeActivity in the task is brought forward
                    // and the activities above it, this one included, are closed instead of
                    // stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    //
    // launch a new view to show a selected lesson
    //
    private void launchNote(int index) {
        if (mArrayOfLessonIDs != null) {
            // get the lesson id first
            String lessonID = mArrayOfLessonIDs.get(index);
            // A null entry in the list makes the tap do nothing.
            if (lessonID == null) {
                return;
            }

            // pass the user's selection to a new view
            Intent intent = new Intent(NoteCatalogActivity.this, NoteActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(NoteCatalogActivity.BOOK_ID_KEY, mBookID);
            // Both IDs travel in one bundle: the book under BOOK_ID_KEY and the lesson under
            // "LessonID".
            bundle.putString("LessonID", lessonID);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }
}
