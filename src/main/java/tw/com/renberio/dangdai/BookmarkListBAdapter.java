/*
 * Supplies the bookmark list view with a header row and bookmark rows, each bookmark row carrying
 * a checkbox button. Row text and bookmark index are held in two lists kept in step by position,
 * and header positions are recorded separately so getView picks the right layout. Ticked rows are
 * tracked by sentence index in a set that the activity reads through isAnyBookmarkChecked and
 * getUncheckedBookmarks, and each toggle is reported through BookmarkCheckedListener.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.TreeSet;

public class BookmarkListBAdapter extends BaseAdapter  {

    /**
     * Called after each checkbox toggle with the sentence index of the toggled row.
     */
    public interface BookmarkCheckedListener {
        public void onBookmarkChecked(int bookmarkIndex);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * mData and mArrayOfBookmarks always have the same size: each add goes to both and clearItems
     * empties both, so position i means the same row in each.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    private ArrayList<Integer> mArrayOfBookmarks = new ArrayList<Integer>();
    /**
     * Positions in mData that are headers; getItemViewType looks them up.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private BookmarkCheckedListener mListener = null;
    private String mLessonID = null;
    /**
     * Holds sentence indexes, not positions, and clearItems leaves it as it is; callers reset it
     * with UncheckAllBookmarks.
     */
    private HashSet<Integer> mCheckedBookmarks = new HashSet<Integer>();

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public BookmarkListBAdapter(Context context, String lessonID, BookmarkCheckedListener listener) {
        mContext = context;
        mLessonID = lessonID;
        mListener = listener;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clearItems() {
        mData.clear();
        mArrayOfBookmarks.clear();
        sectionHeader.clear();
    }

    public void addItem(final String item, int bookmarkIndex) {
        mData.add(item);
        mArrayOfBookmarks.add(bookmarkIndex);
        notifyDataSetChanged();
    }

    public void addSectionHeader1Item(final String item) {
        mData.add(item);
        // Headers store -1, which getUncheckedBookmarks and the checkbox handler skip.
        mArrayOfBookmarks.add(-1);
        sectionHeader.add(mData.size()-1);
        notifyDataSetChanged();
    }

    public int getItemBookmarkIndex(int position) {
        return mArrayOfBookmarks.get(position);
    }

    private boolean isBookmarkChecked(int bookmarkIndex) {
        return mCheckedBookmarks.contains(Integer.valueOf(bookmarkIndex));
    }

    public boolean isAnyBookmarkChecked() {
        return !mCheckedBookmarks.isEmpty();
    }

    public void UncheckAllBookmarks() {
        mCheckedBookmarks.clear();
    }

    /**
     * Sets a bit for every non-header index, clears the ticked ones and returns the toString form.
     * For example, rows 0 and 4 with 4 ticked return {0}, and an empty result returns {}.
     */
    public String getUncheckedBookmarks() {
        // Create an empty bitset.
        BitSet bitset = new BitSet();
        // Put all the bookmarks into the bitset.
        for (Integer idx : mArrayOfBookmarks) {
            if (idx < 0) {
                continue;
            }
            bitset.set(idx.intValue());
        }
        // Remove all the checked items from the bitset.
        for (Integer idx : mCheckedBookmarks) {
            // A ticked index that has no row in the list leaves the set unchanged.
            if (bitset.get(idx.intValue())) {
                bitset.clear(idx.intValue());
            }
        }
        // Convert the bitset into a string and return it.
        return bitset.toString();
    }


    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Covers TYPE_ITEM and TYPE_HEADER; ListView needs each view type to be below this count
        // when it recycles views.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        final int bookmarkIndex = getItemBookmarkIndex(position);

        // A recycled view is reused only when its holder was built for the same row type;
        // otherwise the matching layout is inflated fresh.
        if (convertView != null && ((ViewHolder)convertView.getTag()).cellType == type) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.layout_bookmark_item, parent, false);
                    holder.textView = (TextView) convertView.findViewById(R.id.textview_bookmark);
                    holder.cellType = TYPE_ITEM;
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.layout_bookmark_header, parent, false);
                    holder.textView = (TextView) convertView.findViewById(R.id.textview_heading);
                    holder.cellType = TYPE_HEADER;
                    break;
            }
            convertView.setTag(holder);
        }

        holder.textView.setText(mData.get(position));

        // Initialize the small checkbox.
        if (type != TYPE_ITEM) {
            return convertView;
        }

        ImageButton btnCheckbox = convertView.findViewById(R.id.btn_selection);
        if (btnCheckbox != null) {
            // The image is set on every bind because a recycled row may still show the state of
            // the row it displayed before.
            int resID = (bookmarkIndex >= 0 && isBookmarkChecked(bookmarkIndex)) ? R.drawable.bt_chooseb : R.drawable.bt_choosea;
            btnCheckbox.setBackgroundResource(resID);

            // A new listener is attached on each bind and captures this row's sentence index.
            btnCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bookmarkIndex < 0) {
                        // Cannot find a valid bookmark index.
                        return;
                    }
                    // The set and the image are toggled in place, without refreshing the whole
                    // list.
                    if (isBookmarkChecked(bookmarkIndex)) {
                        mCheckedBookmarks.remove(bookmarkIndex);
                        v.setBackgroundResource(R.drawable.bt_choosea);
                    } else {
                        mCheckedBookmarks.add(bookmarkIndex);
                        v.setBackgroundResource(R.drawable.bt_chooseb);
                    }

                    if (mListener != null) {
                        mListener.onBookmarkChecked(bookmarkIndex);
                    }
                }
            });
        }

        return convertView;
    }


    public static class ViewHolder {
        public TextView textView;
        public int cellType;
    }
}
