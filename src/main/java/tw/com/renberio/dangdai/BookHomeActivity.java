/*
 * Opens one book and serves as its home screen. onCreate reads the book ID, SKU and an optional
 * lesson to jump to, then fills in the description, cover and buttons. onPostCreate opens the
 * book's SQLite tables, records each lesson's new-word count and posts initBook, which opens the
 * content file through GlobalSydBook; mIsBookOpen gates every catalog launch, and mCanExit gates
 * the back key while that open is pending. The traditional or simplified choice lives in
 * mIsTChinese, is saved to GlobalSetting, and is pushed to GlobalSydBook just before each catalog
 * starts. onDestroy closes both the database and the content file.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class BookHomeActivity extends AppCompatActivity {
    /**
     * Extras keys read in onCreate; the lesson extras use the literals LessonID and
     * BookSentenceIndex, which BookCatalogActivity also reads.
     */
    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_SKU_KEY = "BookSku";

    public static final String LAUNCH_LESSON_INTENT = "LaunchLessonIntent";

    private String mBookID = null;
    private String mBookSku = null;
    private String mLaunchLessonID = null;
    private int mSentenceIndex = 0;

    private BookTableDatabaseHelper mBookDBHelper;

    /**
     * Set false at the end of onPostCreate's database load and back to true once initBook runs;
     * while it is false the back key does nothing.
     */
    private boolean mCanExit = true;
    /**
     * True only after openBook succeeded; it guards catalog launches and tells onDestroy to close
     * the content file.
     */
    private boolean mIsBookOpen = false;

    /**
     * Mirrors the stored language code; the three language buttons and the Chinese-character
     * button read it.
     */
    private boolean mIsTChinese = true;

    private ImageButton mBtnTChinese;
    private ImageButton mBtnSChinese;
    private ImageButton mSwitchChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_home);

        boolean bPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (bPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mBookID = bundle.getString(BOOK_ID_KEY, null);
            mBookSku = bundle.getString(BOOK_SKU_KEY, null);
            mLaunchLessonID = bundle.getString("LessonID", null);
            mSentenceIndex = bundle.getInt("BookSentenceIndex", 0);
        }

        int languageCode = GlobalSetting.getSharedInstance().getLanguageCode(this);
        // Any language code other than CHINESE_TRADITIONAL counts as simplified.
        mIsTChinese = (languageCode == GlobalSetting.CHINESE_TRADITIONAL)? true : false;

        TextView infoTextView = (TextView)findViewById(R.id.textview_book_info);
        // No description is set when there is no book ID or when the helper returns none for it.
        if (infoTextView != null && mBookID != null) {
            GlobalBookHelper globalBookHelper = GlobalBookHelper.getSharedInstance();
            String strDesc = globalBookHelper.getBookDescriptionFromBookID(mBookID);
            if (strDesc != null)
                infoTextView.setText(strDesc);
        }

        refreshBookCover();

        initButtonHandlers();

        ImageButton btnReturn = (ImageButton)findViewById(R.id.btn_bookshelf);
        if (btnReturn != null) {
            btnReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            boolean bLaunchLesson = bundle.getBoolean(LAUNCH_LESSON_INTENT, false);
            String launchLessonID = bundle.getString("LessonID", null);
            int sentenceIndex = bundle.getInt("BookSentenceIndex", 0);
            // Acts only when the flag is set and a LessonID is present; if the book is not open
            // yet, launchCatalogAndLessonActivity drops the request.
            if (bLaunchLesson && launchLessonID != null)
                launchCatalogAndLessonActivity(launchLessonID, sentenceIndex);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The database file name is the SKU followed by a fixed suffix; with no SKU extra,
        // String.format writes "null" in its place.
        String dbFileName = String.format("%s-01-03.sqlite", mBookSku);
        mBookDBHelper = new BookTableDatabaseHelper(this, dbFileName, mBookID);
        mBookDBHelper.open();
        // On failure the dialog's OK finishes the activity, and mIsBookOpen stays false, so no
        // catalog can be started in the meantime.
        if (!mBookDBHelper.loadBookTables()) {
            showExitMessage(getResources().getString(R.string.msg_fail_to_open_content));
            return;
        }

        ArrayList<String> listLessonIDs = mBookDBHelper.getArrayOfLessonIDs();
        // Stores each lesson's new-word total in GlobalBookHelper before the content file is
        // opened.
        for (String lessonID : listLessonIDs) {
            int totalNumber = mBookDBHelper.getNewWordsNumberInLesson(lessonID);
            GlobalBookHelper.getSharedInstance().setTotalNumberOfVocabularies(this, lessonID, totalNumber);
        }

        mCanExit = false;
        mIsBookOpen = false;
        Handler handler = new Handler();
        // The runnable executes later on the main thread, after onPostCreate has returned, so the
        // content file is opened outside this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initBook()) {
                    // A lesson requested in the launch intent is opened only after the content
                    // file opened successfully, and not again when the screen is recreated.
                    if (mLaunchLessonID != null && savedInstanceState == null) {
                        launchCatalogAndLessonActivity(mLaunchLessonID, mSentenceIndex);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when openBook succeeded. In both cases mCanExit becomes true so the back
     * key works again; on failure the exit dialog is also shown.
     */
    private boolean initBook() {
        boolean result = false;
        if (openBook()) {
            result = true;
            mCanExit = true;
            mIsBookOpen = true;
        } else {
            mCanExit = true;
            showExitMessage(getResources().getString(R.string.msg_fail_to_open_content));
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // The database helper is closed whenever onPostCreate created it, even if loading failed;
        // the content file is closed only if initBook opened it.
        super.onDestroy();
        if (mBookDBHelper != null)
            mBookDBHelper.close();
        if (mIsBookOpen) {
            GlobalSydBook.getSharedInstance().closeSydFile();
            mIsBookOpen = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, and it finishes the activity only when mCanExit is true,
        // so it does nothing while the open is pending.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        if (mCanExit)
            finish();
    }

    private boolean openBook() {
        // The path is app storage, then the book ID folder, then the SKU plus the fixed .syd
        // suffix; for example, ID B and SKU S give <storage>/B/S-01-03.syd.
        String sydPath = String.format("%s/%s/%s-01-03.syd", StorageHelper.getAppStoragePath(this), mBookID, mBookSku);
        if (GlobalSydBook.getSharedInstance().openSydFile(sydPath, mBookID, mBookSku)) {
            return true;
        }
        return false;
    }

    private void showExitMessage(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        // The dialog's only button finishes the activity, so every failure path returns to the
        // previous screen.
        alert.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alert.create().show();
    }

    private void refreshBookCover() {
        if (mBookID == null)
            return;

        ImageView imageView = (ImageView)findViewById(R.id.image_book_cover);
        if (imageView == null)
            return;

        // Exact string match on the book ID; an ID not listed here leaves the layout's default
        // cover.
        if (mBookID.compareTo("MBLCECC001") == 0) {
            imageView.setBackgroundResource(R.drawable.book_trial);
        } else if (mBookID.compareTo("MBLCECC002") == 0) {
            imageView.setBackgroundResource(R.drawable.book1_1);
        } else if (mBookID.compareTo("MBLCECC003") == 0) {
            imageView.setBackgroundResource(R.drawable.book1_2);
        } else if (mBookID.compareTo("MBLCECC004") == 0) {
            imageView.setBackgroundResource(R.drawable.book1_3);
        } else if (mBookID.compareTo("MBLCECC005") == 0) {
            imageView.setBackgroundResource(R.drawable.book2_1);
        } else if (mBookID.compareTo("MBLCECC006") == 0) {
            imageView.setBackgroundResource(R.drawable.book2_2);
        } else if (mBookID.compareTo("MBLCECC007") == 0) {
            imageView.setBackgroundResource(R.drawable.book2_3);
        } else if (mBookID.compareTo("MBLCECC008") == 0) {
            imageView.setBackgroundResource(R.drawable.book3_1);
        } else if (mBookID.compareTo("MBLCECC009") == 0) {
            imageView.setBackgroundResource(R.drawable.book3_2);
        } else if (mBookID.compareTo("MBLCECC010") == 0) {
            imageView.setBackgroundResource(R.drawable.book3_3);
        }
    }

    private void initButtonHandlers() {
        mBtnTChinese = (ImageButton)findViewById(R.id.checkbox_t_chinese);
        if (mBtnTChinese != null) {
            // Each button's drawable pair shows whether its script is selected; refreshChineseMode
            // reapplies the same pairs.
            mBtnTChinese.setBackgroundResource(mIsTChinese? R.drawable.language_twb : R.drawable.language_twa);
            mBtnTChinese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the script that is already selected does nothing, so the language
                    // code is not written again.
                    if (mIsTChinese)
                        return;
                    mIsTChinese = true;
                    refreshChineseMode();
                }
            });
        }

        mBtnSChinese = (ImageButton)findViewById(R.id.checkbox_s_chinese);
        if (mBtnSChinese != null) {
            mBtnSChinese.setBackgroundResource(mIsTChinese? R.drawable.language_cna : R.drawable.language_cnb);
            mBtnSChinese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mIsTChinese)
                        return;
                    mIsTChinese = false;
                    refreshChineseMode();
                }
            });
        }

        mSwitchChinese = (ImageButton)findViewById(R.id.switch_chinese);
        if (mSwitchChinese != null) {
            mSwitchChinese.setBackgroundResource(mIsTChinese? R.drawable.bt_switcha : R.drawable.bt_switchb);
            mSwitchChinese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The switch toggles the choice regardless of its current state.
                    mIsTChinese = !mIsTChinese;
                    refreshChineseMode();
                }
            });
        }

        ImageButton btnReadIt = (ImageButton)findViewById(R.id.btn_readit);
        if (btnReadIt != null) {
            btnReadIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_CONTENT);
                }
            });
        }

        ImageButton btnVoc = (ImageButton)findViewById(R.id.btn_voc);
        if (btnVoc != null) {
            btnVoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_VOC);
                }
            });
        }

        ImageButton btnChWord = (ImageButton)findViewById(R.id.btn_chword);
        if (btnChWord != null) {
            // The Chinese-character catalog is enabled only in traditional mode;
            // refreshChineseMode updates this on every change.
            btnChWord.setEnabled(mIsTChinese);
            btnChWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_CHARACTER);
                }
            });
        }

        ImageButton btnGrammar = (ImageButton)findViewById(R.id.btn_grammar);
        if (btnGrammar != null) {
            btnGrammar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_GRAMMAR);
                }
            });
        }

        ImageButton btnCulture = (ImageButton)findViewById(R.id.btn_culture);
        if (btnCulture != null) {
            btnCulture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_CULTURE);
                }
            });
        }

        ImageButton btnPractices = (ImageButton)findViewById(R.id.btn_practice);
        if (btnPractices != null) {
            btnPractices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCatalogActivity(BookCatalogActivity.CATALOG_FOR_PRACTICES);
                }
            });
        }

        ImageButton btnRecords = (ImageButton)findViewById(R.id.btn_records);
        if (btnRecords != null) {
            btnRecords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens learning records without checking mIsBookOpen, unlike the catalog
                    // buttons.
                    launchLearningRecordsActivity(mBookID);
                }
            });
        }
    }

    /**
     * Called only from the three language button listeners after mIsTChinese changes; it updates
     * the button images and the character button, and stores the language code that
     * BookCatalogActivity's adapter reads when binding rows.
     */
    private void refreshChineseMode() {
        if (mIsTChinese) {
            mBtnTChinese.setBackgroundResource(R.drawable.language_twb);
            mBtnSChinese.setBackgroundResource(R.drawable.language_cna);
            mSwitchChinese.setBackgroundResource(R.drawable.bt_switcha);
        } else {
            mBtnTChinese.setBackgroundResource(R.drawable.language_twa);
            mBtnSChinese.setBackgroundResource(R.drawable.language_cnb);
            mSwitchChinese.setBackgroundResource(R.drawable.bt_switchb);
        }

        ImageButton btnChWord = (ImageButton)findViewById(R.id.btn_chword);
        if (btnChWord != null) {
            btnChWord.setEnabled(mIsTChinese);
        }

        int languageCode = (mIsTChinese)? GlobalSetting.CHINESE_TRADITIONAL : GlobalSetting.CHINESE_SIMPLIFIED;
        GlobalSetting.getSharedInstance().setLanguageCode(this, languageCode);
    }

    private void launchCatalogActivity(int catalogMode) {
        // Requests made before the content file is open are dropped without notice.
        if (!mIsBookOpen)
            return;

        // 0 = traditional Chinese, 1 = simplified Chinese
        int chineseMode = (mIsTChinese)? 0 : 1;
        // The mode is set on the shared content file before the catalog starts, so the catalog and
        // the screens it opens see the current choice.
        GlobalSydBook.getSharedInstance().setChineseMode(chineseMode);

        Intent intent = new Intent(this, BookCatalogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BookCatalogActivity.BOOK_ID_KEY, mBookID);
        bundle.putInt(BookCatalogActivity.CATALOG_MODE, catalogMode);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Always opens the catalog in content mode with the lesson extras, so the catalog's
     * onPostCreate starts that lesson on top of the list.
     */
    private void launchCatalogAndLessonActivity(String lessonID, int sentenceIndex) {
        if (!mIsBookOpen)
            return;

        // 0 = traditional Chinese, 1 = simplified Chinese
        int chineseMode = (mIsTChinese)? 0 : 1;
        GlobalSydBook.getSharedInstance().setChineseMode(chineseMode);

        Intent intent = new Intent(this, BookCatalogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BookCatalogActivity.BOOK_ID_KEY, mBookID);
        bundle.putInt(BookCatalogActivity.CATALOG_MODE, BookCatalogActivity.CATALOG_FOR_CONTENT);
        bundle.putString("LessonID", lessonID);
        bundle.putInt("BookSentenceIndex", sentenceIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void launchLearningRecordsActivity(String bookID) {
        // Passes the book ID as given, which is null if none was passed in.
        Intent intent = new Intent(this, LearningRecordsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookID);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
