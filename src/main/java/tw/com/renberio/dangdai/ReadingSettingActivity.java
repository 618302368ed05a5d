/*
 * Shows a list of three reading-playback settings and lets the user change each one through a
 * single-choice dialog. Values are read from and written to the shared GlobalSetting instance. The
 * adapter reads them again every time it binds a row, so each change, and the restore-defaults
 * button, ends with notifyDataSetChanged to refresh the summaries. Each dialog keeps its pending
 * choice in an activity field. That field is seeded from the stored value when the dialog opens
 * and is committed only by OK, so Cancel discards it.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ReadingSettingActivity extends AppCompatActivity {

    /**
     * Row titles loaded in onCreate; row index 0, 1 or 2 decides both which setting the row
     * summarises and which dialog a tap opens.
     */
    private String[] mArrayOfSettingItems;
    private SettingListAdapter mSettingListAdapter = null;

    /**
     * Pending choice index for the open dialog, seeded from GlobalSetting when the dialog is built
     * and written back only by its OK button.
     */
    private int mSelectedPlayRepeatTimes = 0;
    private int mSelectedPlayInterval = 0;
    /**
     * Index into the auto-looping choices: 0 stands for true and 1 for false, matching the mapping
     * in showAutoLoopingDialog.
     */
    private int mSelectedAutoLooping = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_setting);

        // The lock depends on a boolean resource, so it can differ per resource qualifier such as
        // screen size.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Only portrait orientation is allowed
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mArrayOfSettingItems = getResources().getStringArray(R.array.array_reading_setting_items);
        ListView listView = findViewById(R.id.listview_setting);
        if (listView != null) {
            mSettingListAdapter = new SettingListAdapter(this);
            listView.setAdapter(mSettingListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position also indexes the title array, so the dialog title matches the
                    // tapped row; positions above 2 open nothing.
                    switch (position) {
                        case 0:
                            showRepeatTimesDialog(mArrayOfSettingItems[position]);
                            break;
                        case 1:
                            showPlayIntervalDialog(mArrayOfSettingItems[position]);
                            break;
                        case 2:
                            showAutoLoopingDialog(mArrayOfSettingItems[position]);
                            break;
                    }
                }
            });
        }

        Button defaultButton = findViewById(R.id.btn_default);
        if (defaultButton != null) {
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreDefaultSettings();
                }
            });
        }

        ImageButton backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Resets the stored values, then refreshes the rows, because getView reads the values straight
     * from GlobalSetting; relies on the adapter created in onCreate.
     */
    private void restoreDefaultSettings() {
        GlobalSetting.getSharedInstance().restoreReadingDefaultSettings(ReadingSettingActivity.this);
        mSettingListAdapter.notifyDataSetChanged();
    }

    private void showRepeatTimesDialog(String title) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReadingSettingActivity.this);
        dialogBuilder.setTitle(title);
        // The stored value is used directly as the checked index, so it has to fall within
        // array_play_repeats; e.g. a stored 2 checks the third entry.
        mSelectedPlayRepeatTimes = GlobalSetting.getSharedInstance().getReadingPlayRepeatTimes(ReadingSettingActivity.this);
        dialogBuilder.setSingleChoiceItems(R.array.array_play_repeats, mSelectedPlayRepeatTimes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Tapping an item only records it; nothing is saved until OK is pressed.
                mSelectedPlayRepeatTimes = which;
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The value saved is the item index, not the item's text.
                GlobalSetting.getSharedInstance().setReadingPlayRepeatTimes(ReadingSettingActivity.this, mSelectedPlayRepeatTimes);
                mSettingListAdapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showPlayIntervalDialog(String title) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReadingSettingActivity.this);
        dialogBuilder.setTitle(title);
        // Same pattern as the repeat dialog: the stored interval doubles as the checked index in
        // array_play_intervals.
        mSelectedPlayInterval = GlobalSetting.getSharedInstance().getReadingPlayInterval(ReadingSettingActivity.this);
        dialogBuilder.setSingleChoiceItems(R.array.array_play_intervals, mSelectedPlayInterval, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mSelectedPlayInterval = which;
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GlobalSetting.getSharedInstance().setReadingPlayInterval(ReadingSettingActivity.this, mSelectedPlayInterval);
                mSettingListAdapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showAutoLoopingDialog(String title) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReadingSettingActivity.this);
        dialogBuilder.setTitle(title);
        // Maps the boolean to an index: true checks item 0, false checks item 1.
        mSelectedAutoLooping = GlobalSetting.getSharedInstance().getReadingAutoLooping(ReadingSettingActivity.this) ? 0 : 1;
        dialogBuilder.setSingleChoiceItems(R.array.array_auto_looping, mSelectedAutoLooping, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mSelectedAutoLooping = which;
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Inverse mapping: index 0 saves true, any other index saves false.
                GlobalSetting.getSharedInstance().setReadingAutoLooping(ReadingSettingActivity.this, mSelectedAutoLooping == 0);
                mSettingListAdapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds one row per title and computes each subtitle fresh from GlobalSetting when the row is
     * bound, so the adapter holds no copy of the settings.
     */
    private class SettingListAdapter extends BaseAdapter {
        private final Context mContext;

        SettingListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mArrayOfSettingItems != null ? mArrayOfSettingItems.length : 0;
        }

        @Override
        public String getItem(int position) {
            return mArrayOfSettingItems != null ? mArrayOfSettingItems[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the list passes one in and inflates only when none
            // exists.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_reading_setting,
                        parent, false);
            }

            TextView mainTitle = convertView.findViewById(R.id.textview_main_title);
            if (mainTitle != null) {
                mainTitle.setText(getItem(position));
            }

            // Rows past position 2 keep this empty subtitle.
            String detail = "";
            switch (position) {
                case 0:
                    int repeatTimes = GlobalSetting.getSharedInstance().getReadingPlayRepeatTimes(mContext);
                    // Formats the stored value itself, the same number the dialog uses as its
                    // checked index, into the summary string using the default locale.
                    detail = String.format(Locale.getDefault(),
                            getString(R.string.reading_repeat_times_summary), repeatTimes);
                    break;
                case 1:
                    int playInterval = GlobalSetting.getSharedInstance().getReadingPlayInterval(mContext);
                    detail = String.format(Locale.getDefault(),
                            getString(R.string.reading_repeat_interval_summary), playInterval);
                    break;
                case 2:
                    boolean autoLooping = GlobalSetting.getSharedInstance().getReadingAutoLooping(mContext);
                    // This row shows a yes or no string rather than a formatted number.
                    detail = getString(autoLooping ? R.string.yes : R.string.no);
                    break;
            }

            TextView subTitle = convertView.findViewById(R.id.textview_sub_title);
            if (subTitle != null) {
                subTitle.setText(detail);
            }

            return convertView;
        }
    }
}
