/*
 * Shows the saved words of one volume as an expandable list grouped by category, and lets the user
 * open, delete or clear them. onCreate resolves the volume ID from the intent to the first book of
 * that volume whose content is ready. onPostCreate then opens that book's word database, builds
 * the adapter from the saved word IDs and, 100 ms later, opens the book's .syd file. The adapter
 * reports checkbox changes back through onWordChecked, which keeps the delete button in step, and
 * the list is rebuilt after deletions and on return from a word card. Time between onResume and
 * onPause is added to the book's study time.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Passes itself to the adapter as the WordCheckedListener, so checkbox changes reach
 * onWordChecked.
 */
public class VocabularyListAActivity extends AppCompatActivity implements ExpandableWordListAdapter.WordCheckedListener {

    /**
     * Intent extra key for the volume ID; without it no book is chosen and onPostCreate shows the
     * exit dialog.
     */
    public static final String VOLUME_ID_KEY = "VolumeID";

    private String mVolumeID = null;                                // VolumeID in the form B01-01 or T01-02
    private String mBookID = null;                                  // first content-ready book of the volume
    /**
     * Together with mBookID this builds both file names, "<sku>-01-03.sqlite" for the word
     * database and "<storage>/<bookID>/<sku>-01-03.syd" for the book; both stay null when no ready
     * book is found.
     */
    private String mBookSku = null;
    private ExpandableListView mListView = null;
    private ExpandableWordListAdapter mExpandableListAdapter = null;
    /**
     * Group expanded when the list is first shown; it is checked against the group count, so an
     * empty list expands nothing.
     */
    private int mInitialGroupNo = 0;
    private BookTableDatabaseHelper mBookDBHelper = null;
    /**
     * True only after openBook succeeds; closeBook relies on it to close the shared .syd file at
     * most once, and showVocabulary passes it on as ShowToReading.
     */
    private boolean mIsBookOpen = false;

    private Calendar mCalBeginStudyTime;                            // 計算當前單元開始學習的時間 (mCalBeginStudyTime < now)
    private Calendar mCalEndStudyTime;                              // 計算當前單元結束學習的時間 (mCalEndStudyTime = now)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_list_a);

        // only portrait mode
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // check volume id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mVolumeID = extras.getString(VOLUME_ID_KEY, null);

            // get the book id from volume id
            ArrayList<String> bookIdArray = GlobalBookHelper.getSharedInstance().getBookIDsOfVolumeID(mVolumeID);
            BookCaseDAO db = BookCaseDAO.getSharedInstance();
            if (db != null) {
                // Books are tried in the order the helper returns them, and the loop stops at the
                // first one flagged isContentReady, so later ready books are ignored.
                for (String bookId : bookIdArray) {
                    BookItem bookItem = db.getBookItem(bookId);
                    if (bookItem != null && bookItem.isContentReady) {
                        // use the first book whose content is ready
                        mBookID = bookId;
                        mBookSku = bookItem.bookSku;
                        break;
                    }
                }
            }
        }

        TextView textTitle = findViewById(R.id.textview_book_name);
        if (textTitle != null && mVolumeID != null) {
            // The volume ID is read by fixed position: characters 1-2 give the book number and 4-5
            // the volume number, so "T01-02" becomes "Book 1-2". The ID must follow that pattern,
            // since substring and parseInt throw otherwise.
            String bookNumber = mVolumeID.substring(1, 3);
            String volumeNumber = mVolumeID.substring(4, 6);
            String title = String.format(Locale.getDefault(),"Book %d-%d", Integer.parseInt(bookNumber), Integer.parseInt(volumeNumber));
            textTitle.setText(title);
        }

        // Runs before onPostCreate builds the adapter, so the delete button starts out disabled.
        initButtonHandlers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Both values come from the lookup in onCreate; without them there is nothing to open and
        // the activity offers only an exit dialog.
        if (mBookID != null && mBookSku != null) {
            String fileName = String.format("%s-01-03.sqlite", mBookSku);
            mBookDBHelper  = new BookTableDatabaseHelper(this, fileName, mBookID);
        } else {
            showExitMessage(getResources().getString(R.string.msg_fail_to_open_wordbook_database));
            return;
        }
        // open must come before loadBookTables; a failed load also ends in the exit dialog and
        // returns before any adapter or .syd book is set up.
        mBookDBHelper.open();
        if (!mBookDBHelper.loadBookTables()) {
            showExitMessage(getResources().getString(R.string.msg_fail_to_open_wordbook_database));
            return;
        }

        // Null when the new-word store is unavailable; the checks below then leave the list
        // without an adapter.
        mExpandableListAdapter = createNewWordAdapter();

        mListView = findViewById(R.id.expandableListView);
        if (mListView != null && mExpandableListAdapter != null) {
            mListView.setAdapter(mExpandableListAdapter);
            mListView.setEmptyView(findViewById(R.id.emptyElement));
            // mInitialGroupNo is 0, so the first category opens unless there are no groups.
            if (mInitialGroupNo >= 0 && mInitialGroupNo < mExpandableListAdapter.getGroupCount()) {
                mListView.expandGroup(mInitialGroupNo);
            }
            // Tapping a word opens its card; returning true marks the click as handled.
            mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    if (mExpandableListAdapter != null) {
                        String wordId = mExpandableListAdapter.getChild(groupPosition, childPosition);
                        showVocabulary(wordId);
                    }
                    return true;
                }
            });
        }

        mIsBookOpen = false;
        // Opening the .syd file is deferred 100 ms through a Handler, so the list appears first;
        // until it succeeds mIsBookOpen stays false and word cards get ShowToReading false.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (openBook()) {
                    mIsBookOpen = true;
                }
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The database helper exists only if onPostCreate got far enough to create it; closeBook
        // checks its own flag.
        if (mBookDBHelper != null) {
            mBookDBHelper.close();
        }
        closeBook();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the word card, which may have added or removed words.
        rebuildWordList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // calculate the study time, while studying this unit
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // calculate the study time, while studying this unit
        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds, truncated: a visit of 59,999 ms adds 59 s. onResume always runs before
        // onPause, so the begin time is set.
        long duration = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis())/1000;           // convert to seconds
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, duration);
    }

    private boolean openBook() {
        // Returns true only if the shared book object opens "<app
        // storage>/<bookID>/<sku>-01-03.syd"; with no book chosen it returns false without trying.
        if (mBookID != null && mBookSku != null) {
            final String path = String.format("%s/%s/%s-01-03.syd",
                    StorageHelper.getAppStoragePath(this), mBookID, mBookSku);
            if (GlobalSydBook.getSharedInstance().openSydFile(path, mBookID, mBookSku)) {
                return true;
            }
        }
        return false;
    }

    private void closeBook() {
        // The flag keeps a second call, for example the bookshelf button followed by onDestroy,
        // from closing the shared file again.
        if (mIsBookOpen) {
            GlobalSydBook.getSharedInstance().closeSydFile();
            mIsBookOpen = false;
        }
    }

    /**
     * Builds a fresh adapter from the saved word IDs of this volume: the IDs are grouped into a
     * map of category to word IDs, the categories are sorted ignoring case, e.g. "adj", "Noun",
     * "verb", and the adapter receives this activity as its listener. Returns null when the store
     * or the map is missing.
     */
    private ExpandableWordListAdapter createNewWordAdapter() {
        NewWordDAO db = NewWordDAO.getSharedInstance();
        if (db == null) {
            return null;
        }
        ArrayList<String> dbWordIdArray = db.getArrayOfWordIDs(mVolumeID);
        ExpandableWordListData data = new ExpandableWordListData(dbWordIdArray);
        HashMap<String, ArrayList<String>> categoryList = data.getData();

        if (categoryList == null) {
            return null;
        }

        // get and sort all category
        ArrayList<String> categoryArray = new ArrayList<String>(categoryList.keySet());
        if (categoryArray.size() > 0) {
            Collections.sort(categoryArray, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }

        return new ExpandableWordListAdapter(this, categoryArray, categoryList, this);
    }

    /**
     * Shows a dialog whose only button also finishes the activity; used when the word database
     * cannot be opened.
     */
    private void showExitMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }

    private void initButtonHandlers() {
        // back
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // main activity (bookshelf)
        ImageButton btnBookshelf = (ImageButton) findViewById(R.id.btn_bookshelf);
        if (btnBookshelf != null) {
            btnBookshelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The book is closed before leaving for the bookshelf; CLEAR_TOP removes the
                    // activities above an existing bookshelf activity in the back stack.
                    closeBook();

                    Intent intent = new Intent(VocabularyListAActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // delete all words
        ImageButton btnClear = (ImageButton) findViewById(R.id.btn_clear);
        if (btnClear != null) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAllVocabularies();
                }
            });
        }

        // delete selected words
        ImageButton btnDel = (ImageButton) findViewById(R.id.btn_delete);
        if (btnDel != null) {
            // the state of the delete button is updated whenever a word is checked
            if (mExpandableListAdapter != null) {
                // onPostCreate has not run yet, so the adapter is still null here and the button
                // is disabled; onWordChecked enables it later.
                btnDel.setEnabled(mExpandableListAdapter.isAnyWordChecked());
            } else {
                btnDel.setEnabled(false);
            }

            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCheckedVocabulaies();
                }
            });
        }

        final ImageButton btnLanguage = (ImageButton) findViewById(R.id.btn_language);
        if (btnLanguage != null) {
            // The button shows the script the user can switch to: bt_cn while Traditional Chinese
            // is active, bt_tw otherwise.
            if (GlobalSetting.getSharedInstance().isTraditionalChinese(this)) {
                btnLanguage.setBackgroundResource(R.drawable.bt_cn);
            } else {
                btnLanguage.setBackgroundResource(R.drawable.bt_tw);
            }
            btnLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVocabularyLanguage(btnLanguage);
                }
            });
        }
    }

    private void toggleVocabularyLanguage(ImageButton button) {
        if (button == null) {
            return;
        }

        // toggle the vocabulary languages
        GlobalSetting settings = GlobalSetting.getSharedInstance();
        // The new setting is the opposite of the stored one and is saved first; then the button
        // icon and all list rows are refreshed.
        boolean isTraditionalChinese = !settings.isTraditionalChinese(this);
        settings.setLanguageCode(this, isTraditionalChinese ? GlobalSetting.CHINESE_TRADITIONAL : GlobalSetting.CHINESE_SIMPLIFIED);

        // change the language button
        if (isTraditionalChinese) {
            button.setBackgroundResource(R.drawable.bt_cn);
        } else {
            button.setBackgroundResource(R.drawable.bt_tw);
        }

        // update all categories
        if (mExpandableListAdapter != null) {
            mExpandableListAdapter.notifyDataSetChanged();
        }
    }

    private void showVocabulary(String wordId) {
        if (wordId == null) {
            return;
        }
        NewWordDAO db = NewWordDAO.getSharedInstance();
        if (db == null) {
            return;
        }

        // retrieve array of word ids without category
        ArrayList<String> dbWordIdArray = db.getArrayOfWordIDs(mVolumeID);

        // find current index
        int wordIdIndex = 0;
        for (int i = 0; i < dbWordIdArray.size(); i++) {
            String s = dbWordIdArray.get(i);
            if (wordId.compareToIgnoreCase(s) == 0) {
                wordIdIndex = i;
                break;
            }
        }

        // start the content activity
        Intent intent = new Intent(this, VocabularyContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", mBookID);
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putBoolean("IsFromWordbook", true);
        // Passes whether the .syd book has opened.
        bundle.putBoolean("ShowToReading", mIsBookOpen);
        bundle.putSerializable("WordIDArray", dbWordIdArray);
        bundle.putInt("WordIDIndex", wordIdIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void clearAllVocabularies() {
        // confirm again
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_clear_all_vocabularies);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mVolumeID != null) {
                    // Deletes every saved word of the volume, then replaces the adapter with one
                    // built from the emptied store; the list's empty view shows when it has no
                    // groups.
                    NewWordDAO.getSharedInstance().clearWordsOfVolume(mVolumeID);
                    mExpandableListAdapter = createNewWordAdapter();
                    if (mListView != null && mExpandableListAdapter != null) {
                        mListView.setAdapter(mExpandableListAdapter);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog msgDlg = builder.create();
        msgDlg.show();
    }

    private void removeCheckedVocabulaies() {
        // confirm again
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_clear_selected_vocabularies);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mExpandableListAdapter != null) {
                    ArrayList<String> selectedList = mExpandableListAdapter.getCheckedWordList();
                    // Each checked word is removed one at a time; rebuildWordList then recreates
                    // the adapter, which clears all checks and disables the delete button.
                    if (selectedList != null && selectedList.size() > 0) {
                        NewWordDAO db = NewWordDAO.getSharedInstance();
                        for (String wordId : selectedList) {
                            db.removeWord(wordId);
                        }
                        rebuildWordList();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog msgDlg = builder.create();
        msgDlg.show();
    }

    /**
     * Used after deletions and from onRestart; only the first group is expanded, so groups the
     * user had opened close again.
     */
    private void rebuildWordList() {
        mExpandableListAdapter = createNewWordAdapter();
        if (mListView != null && mExpandableListAdapter != null) {
            mListView.setAdapter(mExpandableListAdapter);
            if (mExpandableListAdapter.getGroupCount() > 0) {
                mListView.expandGroup(0);
            }
        }
        // The new adapter has nothing checked, so the delete button follows it.
        onWordChecked(null);
    }

    /**
     * Implement WordCheckedListener interface
     */
    @Override
    public void onWordChecked(String wordId) {
        // The wordId argument is not used; the button state is recomputed from the whole adapter,
        // and the button is disabled when there is no adapter.
        ImageButton btnDel = (ImageButton) findViewById(R.id.btn_delete);
        if (btnDel != null) {
            if (mExpandableListAdapter != null) {
                btnDel.setEnabled(mExpandableListAdapter.isAnyWordChecked());
            } else {
                btnDel.setEnabled(false);
            }
        }
    }
}
