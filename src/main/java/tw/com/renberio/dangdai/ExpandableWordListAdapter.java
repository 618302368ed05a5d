/*
 * Feeds an expandable list in which each group is a lesson and each child is a word ID with a tick
 * box. Group titles are keys into the detail map, which ExpandableWordListData builds. Ticked IDs
 * are kept in a set held by the adapter, and every tick change is reported to the optional
 * WordCheckedListener. Callers read the selection through isAnyWordChecked and getCheckedWordList.
 * Word labels come from BookTableDatabaseHelper each time a row is bound.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class ExpandableWordListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ArrayList<String> mExpandableListTitle;
    private HashMap<String, ArrayList<String>> mExpandableListDetail;
    private WordCheckedListener mListener;
    /**
     * Ticks live here and not on the row views, so they survive view recycling and are restored
     * each time a row is bound.
     */
    private HashSet<String> mCheckedWords;

    public interface WordCheckedListener {
        void onWordChecked(String wordID);
    }

    public ExpandableWordListAdapter(Context context, ArrayList<String> expandableListTitle,
                                     HashMap<String, ArrayList<String>> expandableListDetail,
                                     WordCheckedListener listener) {
        super();
        mCheckedWords = new HashSet<String>();

        this.mContext = context;
        this.mExpandableListTitle = expandableListTitle;
        this.mExpandableListDetail = expandableListDetail;
        this.mListener = listener;
    }

    private boolean isWordChecked(String wordID) {
        return mCheckedWords.contains(wordID);
    }

    public boolean isAnyWordChecked() {
        return mCheckedWords.size() > 0;
    }

    public ArrayList<String> getCheckedWordList() {
        // Returns a copy, so callers cannot change the selection through it; the order follows
        // HashSet iteration, not the list's order.
        return new ArrayList<String>(mCheckedWords);
    }

    @Override
    public int getGroupCount() {
        return mExpandableListTitle == null ? 0 : this.mExpandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int listPosition) {
        if (mExpandableListTitle == null || mExpandableListDetail == null) {
            return 0;
        }
        // A title with no entry in the map shows as a group with no children.
        ArrayList<String> wordList = mExpandableListDetail.get(mExpandableListTitle.get(listPosition));
        return wordList == null ? 0 : wordList.size();
    }

    @Override
    public String getGroup(int listPosition) {
        return mExpandableListTitle == null ? null : this.mExpandableListTitle.get(listPosition);
    }

    @Override
    public String getChild(int listPosition, int expandedListPosition) {
        if (mExpandableListTitle == null || mExpandableListDetail == null) {
            return null;
        }
        ArrayList<String> wordList = mExpandableListDetail.get(mExpandableListTitle.get(listPosition));
        return wordList == null ? null : wordList.get(expandedListPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child IDs repeat across groups, which hasStableIds reports by returning false.
        return expandedListPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String listTitle = getGroup(listPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_word_group, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.textview_group_name);
        if (textView != null) {
            // Characters 4 and 5 of the title give the lesson number, e.g. "12" shows "Lesson 12";
            // no NumberFormatException is caught here, so these characters must be digits.
            int lessonIndex = Integer.valueOf(listTitle.substring(4, 6));
            textView.setText(String.format(Locale.getDefault(), "Lesson %d", lessonIndex));
        }
        ImageView imageView = convertView.findViewById(R.id.image_expandable);
        if (imageView != null) {
            imageView.setBackgroundResource(isExpanded ? R.drawable.bt_fold : R.drawable.bt_unfold);
        }
        return convertView;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Declared final so the click listener below captures this row's word ID.
        final String wordID = getChild(listPosition, expandedListPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_word_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.textview_word_item);
        if (textView != null) {
            // Looked up on every bind; if there is no info, the text keeps whatever the reused
            // view last showed.
            BookNewWordInfo wordInfo = BookTableDatabaseHelper.getSharedInstance().getNewWordInfo(wordID);
            if (wordInfo != null) {
                boolean showTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(mContext);
                textView.setText(showTraditionalChinese ? wordInfo.entryTC : wordInfo.entrySC);
            }
        }
        final ImageButton btnCheckbox = convertView.findViewById(R.id.btn_selection);
        if (btnCheckbox != null) {
            // Reset from the set because a recycled row may have shown another word's state.
            btnCheckbox.setBackgroundResource(isWordChecked(wordID) ? R.drawable.bt_chooseb : R.drawable.bt_choosea);
            // A new listener is set on every bind, so a recycled button always toggles the word it
            // now shows.
            btnCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isWordChecked(wordID)) {
                        mCheckedWords.remove(wordID);
                        btnCheckbox.setBackgroundResource(R.drawable.bt_choosea);
                    } else {
                        mCheckedWords.add(wordID);
                        btnCheckbox.setBackgroundResource(R.drawable.bt_chooseb);
                    }
                    // Called after the set is updated, so the listener can query isAnyWordChecked
                    // or getCheckedWordList for the new state.
                    if (mListener != null) {
                        mListener.onWordChecked(wordID);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
