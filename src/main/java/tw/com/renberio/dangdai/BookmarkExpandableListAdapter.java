/*
 * Adapter that feeds an expandable list, with one group row per lesson key from the title list and
 * one child row per bookmarked sentence stored under that key in the TreeMap. Tapping a child
 * row's selection button toggles that sentence index in a per-lesson set held in mCheckedBookmarks
 * and notifies the listener. The sets are created in the constructor, one for each lesson key
 * present then, so checks in lessons added later through changeExpandableBookmarkList are not
 * recorded. getUncheckedBookmarks then reports, per lesson with checks, which bookmarked sentence
 * indexes remain unchecked.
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
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 *  This class builds view on demand for the expandable bookmark list,
 *  and records the bookmarks being checked by user for deleting.
 */
public class BookmarkExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private BookmarkCheckedListener mListener = null;

    private ArrayList<String> mExpandableListTitle;
    private TreeMap<String, ArrayList<BookmarkInfo>> mExpandableListDetail;
    /**
     * Lesson ID mapped to the sentence indexes the user has checked in that lesson; a lesson
     * without an entry cannot hold checks.
     */
    private Map<String, HashSet<Integer>> mCheckedBookmarks;

    public BookmarkExpandableListAdapter(Context context, ArrayList<String> listTitle,
                                         TreeMap<String, ArrayList<BookmarkInfo>> listDetail,
                                         BookmarkCheckedListener listener) {
        mContext = context;
        mExpandableListTitle = listTitle;
        mExpandableListDetail = listDetail;
        mListener = listener;
        /*
         * Initialize the HashSet for each section.
         */
        mCheckedBookmarks = new TreeMap<>();
        if(listDetail != null) {
            // Each lesson key present at construction gets an empty set, which is what lets
            // checkBookmark record anything for that lesson.
            for (String key : new ArrayList<>(listDetail.keySet()))
                mCheckedBookmarks.put(key, new HashSet<Integer>());
        }
    }

    /**
     * Only the displayed data is swapped; mCheckedBookmarks keeps its old keys and checked
     * indexes, so callers should clear checks themselves if the indexes no longer apply.
     */
    public void changeExpandableBookmarkList(ArrayList<String> listTitle,
                                             TreeMap<String, ArrayList<BookmarkInfo>> listDetail) {
        mExpandableListTitle = listTitle;
        mExpandableListDetail = listDetail;
    }

    /**
     * Returns true as soon as one lesson has a non-empty set, so the result does not depend on
     * iteration order.
     */
    public boolean isAnyBookmarkChecked() {
        if(mCheckedBookmarks.isEmpty()) return false;

        for (Map.Entry<String, HashSet<Integer>> entry : mCheckedBookmarks.entrySet()) {
            HashSet<Integer> bookmarks = entry.getValue();
            if(bookmarks != null && bookmarks.size() > 0)
                return true;
        }
        return false;
    }

    private boolean isBookmarkChecked(String lessonID, int sentenceIndex) {
        if(lessonID == null) return false;
        HashSet<Integer> bookmarks = mCheckedBookmarks.get(lessonID);
        if(bookmarks == null) return false;
        return bookmarks.contains(sentenceIndex);
    }

    /**
     * Returns whether the index was actually present; the listener fires only on a real change.
     */
    private boolean uncheckBookmark(String lessonID, int sentenceIndex) {
        if(lessonID == null) return false;
        HashSet<Integer> bookmarks = mCheckedBookmarks.get(lessonID);
        if(bookmarks == null) return false;
        boolean isRemoved = bookmarks.remove(sentenceIndex);
        if(isRemoved && mListener != null)
            mListener.onBookmarkChecked(sentenceIndex);
        return isRemoved;
    }

    /**
     * Returns false when the lesson has no set or the index was already checked, and the listener
     * is skipped in both cases.
     */
    private boolean checkBookmark(String lessonID, int sentenceIndex) {
        if(lessonID == null) return false;
        HashSet<Integer> bookmarks = mCheckedBookmarks.get(lessonID);
        if(bookmarks == null) return false;
        /*
         * Since this is HashSet, if sentence index is already there,
         * we won't get double entries.
         */
        boolean isAdded = bookmarks.add(sentenceIndex);
        if(isAdded && mListener != null)
            mListener.onBookmarkChecked(sentenceIndex);
        return isAdded;
    }

    /**
     * Sets are emptied but kept in the map so later checks are still recorded; the listener is not
     * called here.
     */
    public void UncheckAllBookmarks() {
        for (Map.Entry<String, HashSet<Integer>> entry : mCheckedBookmarks.entrySet()) {
            HashSet<Integer> bookmarks = entry.getValue();
            if(bookmarks != null && bookmarks.size() > 0)
                bookmarks.clear();
        }
    }

    public void UncheckBookmarksOfLesson(String lessonID) {
        if(mCheckedBookmarks.size() == 0) return;
        HashSet<Integer> bookmarks = mCheckedBookmarks.get(lessonID);
        if(bookmarks != null && bookmarks.size() > 0)
            bookmarks.clear();
    }

    /**
     *  @return Bookmarks that are leaved unchecked by user.
     */
    public Map<String, String> getUncheckedBookmarks() {
        // Returns null only when no lesson sets exist, which happens when listDetail was null at
        // construction; if no lesson has checks, the result is an empty map instead.
        if(mCheckedBookmarks.isEmpty()) return null;

        Map<String, String> updatedBookmarks = new HashMap<>();
        /*
         * Find intact bookmark indexes.
         */
        for (Map.Entry<String, HashSet<Integer>> entry : mCheckedBookmarks.entrySet()) {
            String lessonID = entry.getKey();
            HashSet<Integer> bookmarks = entry.getValue();
            if(bookmarks.isEmpty()) continue;
            /*
             * Do these steps for each entry.
             */
            boolean  hasUnchecked = false;
            // Worked example: a lesson with bookmarks at sentences 0, 3 and 5 and checked set {3}
            // yields bits {0, 3, 5}, then {0, 5}, stored as "{0, 5}" by BitSet.toString; if every
            // bookmark is checked, the string is "{}".
            BitSet   bits = new BitSet();
            ArrayList<BookmarkInfo> bookmarkInfoArray = mExpandableListDetail.get(lessonID);
            if(bookmarkInfoArray != null && bookmarkInfoArray.size() > 0) {
                /*
                 * set intact bookmark indexes
                 */
                for (BookmarkInfo bookmarkInfo : bookmarkInfoArray) {
                    // Negative indexes are skipped because BitSet.set throws
                    // IndexOutOfBoundsException for them.
                    if(bookmarkInfo.sentenceIndex < 0) continue;
                    bits.set(bookmarkInfo.sentenceIndex);
                }
                /*
                 * unset checked indexes
                 */
                for (Integer bookmark : bookmarks) {
                    // A checked index that matches no current bookmark is ignored, so a lesson
                    // whose checks all point to vanished sentences is left out of the result.
                    if(bits.get(bookmark)) {
                        bits.clear(bookmark);
                        hasUnchecked = true;
                    }
                }
                /*
                 * insert entry if at least one checked bookmark was removed
                 */
                if(hasUnchecked)
                    updatedBookmarks.put(lessonID, bits.toString());
            }
        }
        return updatedBookmarks;
    }

    /**
     * Called with the sentence index after both a check and an uncheck; the lesson ID is not
     * passed, so receivers should re-query state such as isAnyBookmarkChecked.
     */
    public interface BookmarkCheckedListener {
        void onBookmarkChecked(int bookMarkIndex);
    }

    @Override
    public int getGroupCount() {
        if(mExpandableListTitle == null) return 0;
        return mExpandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int listPosition) {
        if(mExpandableListTitle == null || mExpandableListDetail == null) return 0;
        // A group position is resolved through the title list to its key; a title with no map
        // entry shows zero children.
        ArrayList<BookmarkInfo> bookmarkInfos = mExpandableListDetail.get(mExpandableListTitle.get(listPosition));
        if(bookmarkInfos == null) return 0;
        return bookmarkInfos.size();
    }

    @Override
    public String getGroup(int listPosition) {
        if(mExpandableListTitle == null) return null;
        return mExpandableListTitle.get(listPosition);
    }

    @Override
    public BookmarkInfo getChild(int listPosition, int expandedListPosition) {
        if(mExpandableListTitle == null || mExpandableListDetail == null) return null;
        ArrayList<BookmarkInfo> bookmarkInfos = mExpandableListDetail.get(mExpandableListTitle.get(listPosition));
        if(bookmarkInfos == null) return null;
        return bookmarkInfos.get(expandedListPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return listPosition;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        return expandedListPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String lessonGroup = getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.list_word_group, parent, false);
        } // end of if

        // The group key must be at least six characters with digits at positions 4 and 5,
        // otherwise substring or Integer.valueOf throws; for example, digits "07" there give
        // "Lesson 7".
        TextView tv = (TextView) convertView.findViewById(R.id.textview_group_name);
        if(tv != null) {
            /* lesson number is taken from characters 4..5 of the group key */
            int lessonNumber = Integer.valueOf(lessonGroup.substring(4, 6));
            tv.setText(String.format(Locale.getDefault(), "Lesson %d", lessonNumber));
        }

        ImageView image_expandable = (ImageView) convertView.findViewById(R.id.image_expandable);
        // The arrow drawable is set on every bind because a recycled view may carry the other
        // group's fold state.
        if(image_expandable != null)
            image_expandable.setBackgroundResource(isExpanded ? R.drawable.bt_fold : R.drawable.bt_unfold);

        return convertView;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String lessonID              = getGroup(listPosition);
        final BookmarkInfo bookmarkInfo    = getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.list_word_item, parent, false);
        } // end of if

        TextView tv = (TextView) convertView.findViewById(R.id.textview_word_item);
        if(tv != null) {
            // The text variant is chosen from the global setting on each bind, so a setting change
            // shows up when rows are redrawn.
            String orgText = GlobalSetting.getSharedInstance().isTraditionalChinese(mContext) ? bookmarkInfo.orgText : bookmarkInfo.org2Text;
            tv.setText(GlobalHelper.stripBracketContent(orgText));
        }

        final ImageButton btnCheckbox = (ImageButton) convertView.findViewById(R.id.btn_selection);
        if(btnCheckbox != null) {
            // Recycled child views keep the previous row's button image and listener, so both are
            // reset here for this row's lesson and index.
            btnCheckbox.setBackgroundResource(isBookmarkChecked(lessonID, bookmarkInfo.sentenceIndex) ? R.drawable.bt_chooseb : R.drawable.bt_choosea);
            btnCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is re-read at click time rather than captured at bind time, since
                    // UncheckAllBookmarks or UncheckBookmarksOfLesson may have cleared it in
                    // between without refreshing this button.
                    if(isBookmarkChecked(lessonID, bookmarkInfo.sentenceIndex)) {
                        uncheckBookmark(lessonID, bookmarkInfo.sentenceIndex);
                        btnCheckbox.setBackgroundResource(R.drawable.bt_choosea);
                    } else {
                        // If this lesson had no set at construction, checkBookmark records
                        // nothing, yet the button still switches to the checked image.
                        checkBookmark(lessonID, bookmarkInfo.sentenceIndex);
                        btnCheckbox.setBackgroundResource(R.drawable.bt_chooseb);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Children report selectable so that row clicks reach any child-click listener the list
        // has registered.
        return true;
    }
}
