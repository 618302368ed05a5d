/*
 * Feeds an expandable list with one group per lesson, built from a sorted map of lesson ID to
 * LearningRecordInfo. Each group header shows the lesson number and overall percentage. Its single
 * child shows the four detailed figures from the same record. Group positions index a list of the
 * map's keys copied in the constructor, so keys added to the map later do not appear as groups.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/***
 *  Learning Record Adapter
 */
public class LearningRecordExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private TreeMap<String, LearningRecordInfo> mExpandableListDetail;
    private ArrayList<String> mExpandableListTitle;

    public LearningRecordExpandableListAdapter(Context context, TreeMap<String, LearningRecordInfo> expandableListDetail) {
        mContext = context;
        mExpandableListDetail = expandableListDetail;
        // Copies the keys once; a TreeMap yields them in ascending string order, so zero-padded
        // IDs such as "abcu02" sort before "abcu10". The map must be non-null here.
        mExpandableListTitle = new ArrayList<>(expandableListDetail.keySet());
    }

    //---------------------------------------------
    // Override Methods
    //---------------------------------------------
    @Override
    public int getGroupCount() {
        return (mExpandableListTitle == null) ? 0 : mExpandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every lesson has exactly one child row, holding that lesson's breakdown.
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return (mExpandableListTitle == null) ? null : mExpandableListTitle.get(groupPosition);
    }

    @Override
    public LearningRecordInfo getChild(int groupPosition, int childPosition) {
        // childPosition is ignored: the child of any group is that group's whole record, looked up
        // by its lesson ID key.
        return (mExpandableListTitle == null || mExpandableListDetail == null) ? null : mExpandableListDetail.get(mExpandableListTitle.get(groupPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = getGroup(groupPosition);
        // Child 0 is fetched here too because the header shows the record's overall percentage.
        LearningRecordInfo progress = getChild(groupPosition, 0);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_learning_record_group, parent, false);
        }

        // Set group name
        TextView tv = convertView.findViewById(R.id.textview_group_name);
        if (tv != null) {

            // Extract lesson number
            int nLessonNo = 0;
            // Characters 4 and 5 of the key are the lesson number, so "abcu07" gives 7;
            // non-numeric text is logged and shown as lesson 0.
            String strLessonNo = groupName.substring(4, 6);
            try {
                nLessonNo = Integer.valueOf(strLessonNo).intValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String strTitle = String.format(Locale.getDefault(), "Lesson %d Progress: ", nLessonNo);
            tv.setText(strTitle);
        }

        // Set level in percentage
        tv = convertView.findViewById(R.id.textview_group_percentage);
        if (tv != null) {
            // A missing record shows 0%; the doubled percent sign prints one literal "%".
            int level = (progress != null) ? progress.lessonProgress : 0;

            tv.setText(String.format(Locale.getDefault(), "%d%%", level));
        }

        // Set expand/collapse icon
        ImageView image = convertView.findViewById(R.id.image_expandable);
        if (image != null) {
            // The icon follows isExpanded, which the list passes on every rebind, so a recycled
            // header shows the current state.
            int imageId = isExpanded ? R.drawable.bt_fold2 : R.drawable.bt_unfold2;
            image.setBackgroundResource(imageId);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,View convertView, ViewGroup parent) {
        LearningRecordInfo progress = getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_learning_record_item, parent, false);
        }

        if (progress != null) {

            // Set progress
            TextView tv = convertView.findViewById(R.id.textview_record_item1);
            if (tv != null) {
                // Each line puts one integer from the record into a format string from resources,
                // using the default locale.
                tv.setText(String.format(mContext.getString(R.string.dialog_progress), progress.dialogProgress));
            }

            tv = convertView.findViewById(R.id.textview_record_item2);
            if (tv != null) {
                tv.setText(String.format(mContext.getString(R.string.vocabulary_progress), progress.vocProgress));
            }

            tv = convertView.findViewById(R.id.textview_record_item3);
            if (tv != null) {
                tv.setText(String.format(mContext.getString(R.string.practice_progress), progress.practiceProgress));
            }

            tv = convertView.findViewById(R.id.textview_record_item4);
            if (tv != null) {
                tv.setText(String.format(mContext.getString(R.string.practice_score), progress.practiceScore));
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
