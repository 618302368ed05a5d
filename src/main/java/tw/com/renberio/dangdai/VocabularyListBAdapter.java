/*
 * Backs a ListView with one flat list of strings in which some positions are marked as first- or
 * second-level headers and the rest are words. Rows are appended in display order; each header add
 * records the new row's index in the matching set, and every add notifies the list.
 * getItemViewType reads those sets, and getView inflates one of three layouts by type, reusing a
 * recycled row only when its holder was made for the same type.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class VocabularyListBAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER1 = 1;
    private static final int TYPE_HEADER2 = 2;

    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Positions of first-level headers; each add records only the index it just appended, so no
     * position lands in both sets.
     */
    private TreeSet<Integer> sectionHeader1 = new TreeSet<Integer>();
    private TreeSet<Integer> sectionHeader2 = new TreeSet<Integer>();

    private Context mContext;
    private LayoutInflater mInflater;

    public VocabularyListBAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeader1Item(final String item) {
        mData.add(item);
        // The new row is the last one, so its index is size minus one: the fifth row appended is
        // index 4.
        sectionHeader1.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    public void addSectionHeader2Item(final String item) {
        mData.add(item);
        sectionHeader2.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * True for any row in neither header set.
     */
    public boolean isVocabularyItem(int position) {
        int rowType = getItemViewType(position);
        if (rowType == TYPE_ITEM) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions in neither set default to TYPE_ITEM.
        if (sectionHeader1.contains(position)) {
            return TYPE_HEADER1;
        } else if (sectionHeader2.contains(position)) {
            return TYPE_HEADER2;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three type constants 0 to 2, because ListView keeps a separate recycle
        // pool per view type.
        return 3;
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
        // The position doubles as the ID, so IDs change whenever rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        boolean isCellReadyToReuse = false;

        // check if it is ready to reuse
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if (holder.cellType == type) {
                isCellReadyToReuse = true;
            }
        }
        if (isCellReadyToReuse == true) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.layout_vocabulary_item, parent, false);
                    holder.textView = (TextView) convertView.findViewById(R.id.textview_voc);
                    holder.cellType = type;
                    break;
                case TYPE_HEADER1:
                    convertView = mInflater.inflate(R.layout.layout_vocabulary_header1, parent, false);
                    holder.textView = (TextView) convertView.findViewById(R.id.textview_heading);
                    holder.cellType = type;
                    break;
                case TYPE_HEADER2:
                    convertView = mInflater.inflate(R.layout.layout_vocabulary_header2, parent, false);
                    holder.textView = (TextView) convertView.findViewById(R.id.textview_heading);
                    holder.cellType = type;
                    break;
            }

            // save the holder in the convertView
            convertView.setTag(holder);
        }

        // draw
        holder.textView.setText(mData.get(position));
        // Every type shows its text in a single TextView, so drawing is the same for all three.
        return convertView;
    }

    /**
     * Caches a row's TextView together with the type it was inflated for.
     */
    public static class ViewHolder {
        public TextView textView;
        public int cellType;
    }
}
