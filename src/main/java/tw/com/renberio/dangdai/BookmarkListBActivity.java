/*
 * Shows the bookmarked sentences of one lesson, lets the user tick and delete some or all of them,
 * and returns to the caller either the sentence index of a tapped row or only a result code. The
 * caller passes the book, lesson, title and bookmark set as intent extras. onCreate stores these
 * and builds the adapter, and onPostCreate fills it through populateAdapter, which each deletion
 * calls again with the new set string. The adapter reports every checkbox toggle through
 * onBookmarkChecked, so the delete button follows the checked state. The time between onResume and
 * onPause is added to the book's study time.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;

/**
 * Implements the adapter's checked listener so that checkbox taps inside the rows can enable or
 * disable the delete button of this screen.
 */
public class BookmarkListBActivity extends AppCompatActivity implements BookmarkListBAdapter.BookmarkCheckedListener {

    /**
     * Extra key of the result intent built in showBookmark; its value is the index stored for the
     * tapped row.
     */
    public static final String RESULT_BOOKMARK_INDEX = "ResultBookmarkIndex";

    /**
     * Extra keys the caller sets when starting this screen; onCreate reads them, and it reads the
     * lesson under the literal key "LessonID".
     */
    public static final String IS_FROM_BOOK_CATALOG = "IsFromCatalog";
    public static final String BOOK_ID_KEY = "BookID";
    public static final String LESSON_TITLE = "LessonTitle";
    /**
     * The set string is parsed in BitSet.toString form, such as {2, 9}: first and last character
     * dropped, the rest split on commas.
     */
    public static final String BOOKMARK_SET_STRING = "BookmarkSetString";

    private boolean mIsFromBookCatalog = false;
    private String mBookID = null;
    private String mLessonID = null;
    private String mLessonTitle = null;

    /**
     * Current bookmark set; it is replaced after each deletion so the list is rebuilt from what
     * remains.
     */
    private String mBookmarkSetString = null;

    private BookmarkListBAdapter mListAdapter = null;

    /**
     * Result sent when leaving by the back key or back button; it stays RESULT_CANCELED until a
     * delete in this screen reaches the DAO, then becomes RESULT_OK.
     */
    private int mResultCode = RESULT_CANCELED;

    /**
     * The begin time is set in onResume and read in onPause to measure one visible stretch of this
     * screen.
     */
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list_b);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get parameters from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsFromBookCatalog = extras.getBoolean(IS_FROM_BOOK_CATALOG, false);
            mBookID = extras.getString(BOOK_ID_KEY, null);
            // A null lesson leaves the list empty and makes both delete dialogs return without
            // deleting.
            mLessonID = extras.getString("LessonID", null);
            mLessonTitle = extras.getString(LESSON_TITLE, null);
            mBookmarkSetString = extras.getString(BOOKMARK_SET_STRING, null);
        }
        // Set up button handlers.
        initButtonHandlers();

        // The activity serves both as the adapter's context and as its checked listener.
        mListAdapter = new BookmarkListBAdapter(this, mLessonID, this);

        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Specify the empty view to display when the ListView is empty.
            listView.setEmptyView(findViewById(R.id.emptyElement));

            // A tap closes this screen and returns the index stored for that row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showBookmark(position);
                }
            });
        }
    }

    /**
     * The list is filled only when a set string came in; without one it stays empty and the empty
     * view shows.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Populate the listview with the bookmarks passed in.
        if (mBookmarkSetString != null) {
            populateAdapter(mBookmarkSetString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The timer restarts each time the screen comes to the front, so each pause adds only the
        // latest visible stretch.
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds are added; the division truncates, so 2,500 ms counts as 2 s and any
        // stretch under one second counts as 0.
        long diffInMillies = mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis();
        long studyTimeInSeconds = diffInMillies/1000;
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, studyTimeInSeconds);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that leaving this way goes through exit and reports
        // mResultCode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shared by the back key and the back button.
     */
    private void exit() {
        // Send result back to its parent.
        setResult(mResultCode);
        finish();
    }

    /**
     * Rebuilds the whole list from a set string: it clears the adapter, adds the lesson title as a
     * header, then adds one row per valid sentence index in the order the indexes appear. Each
     * index points into the tags parsed from the lesson text, and the row text comes from that
     * tag.
     */
    private void populateAdapter(String bookmarkSetString) {

        // Clear all the items first.
        mListAdapter.clearItems();

        // Both early returns still notify, so rows from an earlier fill disappear; a string of two
        // or fewer characters, such as {}, holds no index and gets no header either.
        if (mLessonID == null) {
            // No lesson is specified.
            mListAdapter.notifyDataSetChanged();
            return;
        } else if (bookmarkSetString == null || bookmarkSetString.length() <= 2) {
            // No bookmarks exist.
            mListAdapter.notifyDataSetChanged();
            return;
        }

        // Add a section header first.
        if (mLessonTitle != null) {
            mListAdapter.addSectionHeader1Item(mLessonTitle);
        }

        // Get a list of bookmarks of this lesson.
        ArrayList<BookmarkInfo> bookmarkList = new ArrayList<>();
        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        if (sydBook != null) {
            String lessonText = sydBook.getLessonText(mLessonID);
            // Skip parsing when there is no lesson markup data.
            if (lessonText != null) {
                // The bookmark indexes are positions in this parsed tag list.
                ArrayList<TagInfo> arrayOfAllTags = sydBook.parsingContent(lessonText);
                // Strip the surrounding braces and split the bookmark indexes.
                int length = bookmarkSetString.length();
                // Example: "{2, 9}" becomes "2, 9", which splits into "2" and " 9"; trim then
                // turns these into 2 and 9.
                String[] items = bookmarkSetString.substring(1, length-1).split(",");
                if (items.length > 0) {
                    // Group bookmark items together.
                    for (String item : items) {
                        Integer index = -1;
                        // An item that is not an integer is skipped instead of failing the whole
                        // list.
                        try {
                            index = Integer.valueOf(item.trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Indexes outside the parsed tags are dropped, such as 40 when the lesson
                        // has 30 tags.
                        if (index < 0 || index >= arrayOfAllTags.size()) {
                            continue;
                        }
                        TagInfo tag = arrayOfAllTags.get(index);
                        // The sentence index is kept with the copied texts so that a tap or a
                        // delete can refer back to it.
                        BookmarkInfo bookmarkInfo = new BookmarkInfo();
                        bookmarkInfo.sentenceIndex = index;
                        bookmarkInfo.orgText = tag.orgText;
                        bookmarkInfo.org2Text = tag.org2Text;
                        bookmarkInfo.trlText = tag.trlText;
                        bookmarkList.add(bookmarkInfo);
                    } // end of for loop
                }
            }
        }

        // Add data to the list adapter finally.
        boolean isTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(this);

        for (BookmarkInfo info : bookmarkList) {
            // Traditional Chinese shows orgText and any other setting shows org2Text, each passed
            // through stripBracketContent.
            String displayText = isTraditionalChinese ? info.orgText : info.org2Text;
            mListAdapter.addItem(GlobalHelper.stripBracketContent(displayText), info.sentenceIndex);
        }

        // Reload the table view.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up each toolbar button and skips any button the layout lacks.
     */
    private void initButtonHandlers() {
        // Set up the button to navigate to previous screen.
        ImageButton btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });
        }
        // Set up the button to navigate to book homepage.
        ImageButton btnHome = findViewById(R.id.btn_homepage);
        if (btnHome != null) {
            // The home button shows only when the screen was opened from the book catalog.
            btnHome.setVisibility(mIsFromBookCatalog ? View.VISIBLE : View.GONE);
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BookmarkListBActivity.this, BookHomeActivity.class);
                    // If a BookHomeActivity is already in the task, CLEAR_TOP closes the
                    // activities above it, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        // Set up the button to clear all bookmarks.
        ImageButton btnClear = findViewById(R.id.btn_clear);
        if (btnClear != null) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAllBookmarks();
                }
            });
        }
        // Set up the button to clear selected bookmarks.
        ImageButton btnDelete = findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            // Enabled only while some row is ticked; onBookmarkChecked and both delete dialogs
            // keep it up to date afterwards.
            btnDelete.setEnabled(mListAdapter != null && mListAdapter.isAnyBookmarkChecked());
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCheckedBookmarks();
                }
            });
        }
    }

    /**
     * Called after each delete, because the checked set has just been emptied.
     */
    private void disableDeleteButton() {
        ImageButton btnDelete = findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            btnDelete.setEnabled(false);
        }
    }

    private void showBookmark(int position) {
        // Send the result back to the reader activity.
        Intent intent = new Intent();
        // The stored index is the sentence index for a bookmark row and -1 for the header row.
        intent.putExtra(RESULT_BOOKMARK_INDEX, mListAdapter.getItemBookmarkIndex(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks for confirmation, then removes every bookmark of this book and lesson through the DAO
     * and empties the list.
     */
    private void clearAllBookmarks() {
        // Ask user first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_clear_all_bookmarks);
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clear bookmakrs immediately.
                ReadingBookmarkDAO bookmarkDAO = ReadingBookmarkDAO.getSharedInstance();
                // Without the DAO, the book or the lesson, nothing is deleted and the result code
                // stays as it was.
                if (bookmarkDAO == null) {
                    return;
                } else if (mBookID == null) {
                    return;
                } else if (mLessonID == null) {
                    return;
                }
                // Deletes all the bookmarks.
                bookmarkDAO.removBookmark(mBookID, mLessonID);
                // Update the result code to OK.
                mResultCode = RESULT_OK;
                // Refresh the listview.
                BitSet bookmarkSet = new BitSet();
                bookmarkSet.clear();
                // An empty BitSet prints as {}, which populateAdapter treats as no bookmarks, so
                // the list is shown empty and without a header.
                mBookmarkSetString = bookmarkSet.toString();
                populateAdapter(mBookmarkSetString);
                // Checked indexes survive clearItems, so they are dropped here too; otherwise
                // isAnyBookmarkChecked would stay true for rows that are gone.
                mListAdapter.UncheckAllBookmarks();
                mListAdapter.notifyDataSetChanged();
                // Disable the "Delete" button.
                disableDeleteButton();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Keeps the rows that are not ticked. Their indexes are written back as the new set, or the
     * lesson's bookmarks are removed when none remain.
     */
    private void removeCheckedBookmarks() {
        // Ask user first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_clear_selected_bookmarks);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clear bookmarks immediately.
                if (mBookID == null) {
                    return;
                } else if (mLessonID == null) {
                    return;
                }
                ReadingBookmarkDAO bookmarkDAO = ReadingBookmarkDAO.getSharedInstance();
                if (bookmarkDAO == null) {
                    return;
                }
                // Get all the unchecked bookmarks.
                String uncheckedBookmarks = mListAdapter.getUncheckedBookmarks();
                // Two or fewer characters means {}, so removBookmark is used instead of storing an
                // empty set.
                if (uncheckedBookmarks.length() <= 2) {
                    // Deletes all the bookmarks
                    bookmarkDAO.removBookmark(mBookID, mLessonID);
                } else {
                    // Update bookmarks.
                    bookmarkDAO.updateBookmark(mBookID, mLessonID, uncheckedBookmarks);
                }
                // Update the result code to OK.
                mResultCode = RESULT_OK;
                // Refresh the listview.
                mBookmarkSetString = uncheckedBookmarks;
                populateAdapter(mBookmarkSetString);
                mListAdapter.UncheckAllBookmarks();
                mListAdapter.notifyDataSetChanged();
                // Disable the "Delete" button.
                disableDeleteButton();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ignores the index and checks the adapter's whole checked set, so ticking and then unticking
     * the same row returns the button to where it began.
     */
    @Override
    public void onBookmarkChecked(int bookmarkIndex) {
        // Update the "delete" button according to the state of the checked bookmarks.
        ImageButton btnDelete = findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            btnDelete.setEnabled(mListAdapter != null && mListAdapter.isAnyBookmarkChecked());
        }
    }
}
