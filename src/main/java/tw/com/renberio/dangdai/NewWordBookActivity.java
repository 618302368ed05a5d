/*
 * Lists the volumes that hold saved new words and opens a volume's word list when one is tapped.
 * onCreate reads the volume IDs once from the shared NewWordDAO into mArrayOfVolumeIDs. The inner
 * adapter reads that field directly for its row count, its items and its row labels. A tap passes
 * the row's ID to VocabularyListAActivity in the "VolumeID" extra. The list is loaded only in
 * onCreate, so later changes appear only when this activity is created again.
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

public class NewWordBookActivity extends AppCompatActivity {

    /**
     * Starts as an empty list so the adapter has rows to count even when no shared DAO exists. It
     * is replaced by the DAO's list, which is null when the database is not open; getCount and
     * getItem treat null as no rows.
     */
    private ArrayList<String> mArrayOfVolumeIDs = new ArrayList<>();
    private BookListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_word_book);

        // Orientation
        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Title text
        TextView title = (TextView)findViewById(R.id.textview_title);
        if(title != null) {
            title.setText(R.string.wordbook_title);
        }

        initButtonHandlers();

        // Volume IDs
        NewWordDAO dao = NewWordDAO.getSharedInstance();

        // getSharedInstance returns null until a NewWordDAO has been constructed, and then the
        // field keeps its empty list.
        if(dao != null) {
            mArrayOfVolumeIDs = dao.getArrayOfVolumeIDs();
        }

        // ListView
        mListAdapter = new BookListAdapter(this);

        ListView listView = (ListView)findViewById(R.id.listview1);
        if(listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The emptyElement view is shown whenever getCount returns 0, which covers a null
            // list, an empty list and a missing DAO.
            listView.setEmptyView(findViewById(R.id.emptyElement));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Looks the item up by position rather than by id, because getItemId gives 0
                    // for every row.
                    String volumeID = mListAdapter.getItem(position);
                    // getItem returns null only when the backing list is null.
                    if(volumeID == null) return;

                    launchVocabularyListA(volumeID);
                }
            });
        }
    }

    private void initButtonHandlers() {
        ImageButton backButton = (ImageButton)findViewById(R.id.btn_back);
        if(backButton != null) {
            // The bookshelf image is set on the back button, and tapping it finishes this activity
            // to return to the previous screen.
            backButton.setBackgroundResource(R.drawable.bt_bookshelf);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void launchVocabularyListA(String volumeID) {
        if(volumeID == null) return;

        Intent intent = new Intent(this, VocabularyListAActivity.class);
        Bundle data = new Bundle();
        // The volume ID travels under the "VolumeID" key, so the receiving screen has to read that
        // exact key.
        data.putString("VolumeID", volumeID);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Inner, non-static adapter, so it reads the outer activity's mArrayOfVolumeIDs directly
     * instead of holding its own copy.
     */
    public class BookListAdapter extends BaseAdapter {

        private final Context mContext;

        public BookListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            if(mArrayOfVolumeIDs != null) {
                return mArrayOfVolumeIDs.size();
            }

            return 0;
        }

        @Override
        public String getItem(int position) {
            if(mArrayOfVolumeIDs != null) {
                return mArrayOfVolumeIDs.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the row ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its label text is set again below.
            if(convertView == null) {
                // Use layout at res/layout/list_cell_book_name.xml to inflate the view.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_book_name, parent, false);
            }

            TextView bookNameView = (TextView)convertView.findViewById(R.id.textview_book_name);

            if(bookNameView != null) {
                String volumeID = getItem(position);

                if(volumeID != null) {
                    // A volume ID needs at least 6 characters. Characters 1–2 hold the book and
                    // 4–5 the volume, read as integers. For example "02" and "07" there show "Book
                    // 2-7". Shorter IDs throw StringIndexOutOfBoundsException, and non-digits
                    // throw NumberFormatException.
                    String bookNumber = volumeID.substring(1, 3);
                    String volumeNumber = volumeID.substring(4, 6);
                    String name = String.format(Locale.getDefault(), "Book %d-%d", Integer.valueOf(bookNumber), Integer.valueOf(volumeNumber));
                    bookNameView.setText(name);
                }
            }

            return convertView;
        }
    }
}
