/*
 * Shows one row for each bookmarked volume returned by the bookmark DAO and opens
 * BookmarkListAActivity for the tapped volume. The list is read in onCreate. The inner adapter
 * reads the activity's volume list directly and labels each row with a book number and a volume
 * number cut from the volume ID.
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
import java.util.Locale;

public class BookmarksActivity extends AppCompatActivity {

    /**
     * Starts empty so the adapter has rows to count when the DAO is missing; otherwise the DAO's
     * list replaces it.
     */
    private ArrayList<BookVolumeInfo> mArrayOfVolumeInfos = new ArrayList<BookVolumeInfo>();

    private BookListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView textView = findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(R.string.bookmarks_title);
        }

        // Setup the button handlers.
        initButtonHandlers();

        // Get a list of all bookmarks.
        ReadingBookmarkDAO bookmarkDAO = ReadingBookmarkDAO.getSharedInstance();
        if (bookmarkDAO != null) {
            // Loaded only here; nothing in this activity reloads the list later.
            mArrayOfVolumeInfos = bookmarkDAO.getArrayOfVolumeIDs();
        }
        // Create an instance of BookListAdapter class to use the views.
        mListAdapter = new BookListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Specify the empty view to display when the ListView is empty.
            listView.setEmptyView(findViewById(R.id.emptyElement));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookVolumeInfo volumeInfo = mListAdapter.getItem(position);
                    if (volumeInfo == null) {
                        return;
                    }
                    // Rows whose info is null are ignored; the volume ID and book ID are passed on
                    // to the next screen.
                    launchBookmarkListA(volumeInfo.volumeID, volumeInfo.bookID);
                }
            });
        }
    }

    private void initButtonHandlers() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null) {
            // The back button shows a bookshelf image and only finishes this screen.
            btnBack.setBackgroundResource(R.drawable.bt_bookshelf);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void launchBookmarkListA(String volumeId, String bookId) {
        // A null volume ID opens nothing, while a null book ID is still passed on.
        if (volumeId == null) {
            return;
        }
        Intent intent = new Intent(this, BookmarkListAActivity.class);
        Bundle bundle = new Bundle();
        // These keys are string literals, so they have to match the keys BookmarkListAActivity
        // looks up.
        bundle.putString("VolumeID", volumeId);
        bundle.putString("BookID", bookId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * As a non-static inner class, it reads the activity's current mArrayOfVolumeInfos, which may
     * be null if the DAO returned null.
     */
    public class BookListAdapter extends BaseAdapter {

        private final Context mContext;

        public BookListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            if (mArrayOfVolumeInfos != null) {
                return mArrayOfVolumeInfos.size();
            } else {
                return 0;
            }
        }

        @Override
        public BookVolumeInfo getItem(int position) {
            if (mArrayOfVolumeInfos != null) {
                return mArrayOfVolumeInfos.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Reuses the recycled cell when there is one, since every row uses the same layout.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_book_name, parent, false);
            } else {
                view = convertView;
            }

            final TextView textView = view.findViewById(R.id.textview_book_name);
            if (textView != null) {
                BookVolumeInfo volumeInfo = getItem(position);
                if (volumeInfo != null && volumeInfo.volumeID != null) {
                    // Characters 1–2 give the book number and characters 4–5 give the volume
                    // number. Integer.valueOf drops leading zeros, so "03" and "12" in those
                    // places make the label read Book 3-12.
                    String strBookNo = volumeInfo.volumeID.substring(1, 3);
                    String strVolumeNo = volumeInfo.volumeID.substring(4, 6);
                    textView.setText(String.format(Locale.getDefault(), "Book %d-%d", Integer.valueOf(strBookNo), Integer.valueOf(strVolumeNo)));
                }
            }

            return view;
        }

    }
}
