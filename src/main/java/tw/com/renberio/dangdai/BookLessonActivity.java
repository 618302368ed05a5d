/*
 * Shows one lesson of a book sentence by sentence, either as the whole text with the current
 * sentence highlighted or as one sentence with its pinyin and translation, kept in step with a
 * MediaPlayer playing the lesson's MP3. The current sentence index is the shared state: the goto
 * methods change it, and showContent redraws from it and computes that sentence's begin, end and
 * next-begin times. QueryTimeHandler polls the player every 50 ms and, when a sentence ends,
 * decides whether to pause, replay, loop an A-B range, advance or stop. The player is prepared
 * asynchronously in initAudioPlayer, from onPostCreate and again on every lesson switch, and
 * content first appears when onPrepared calls showContent. Bookmarks and read sentences are
 * per-lesson BitSets, stored through their DAOs as BitSet.toString text. A recording panel records
 * the user and plays the recording back right after the lesson's own sentence.
 */
package tw.com.renberio.dangdai;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.Range;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvotra.utility.SyTextSegment;
import tw.com.ralvotra.utility.SydWrapper;
import tw.com.ralvotra.utility.Util;

/**
 * Receives taps from both text views through the two interfaces; each tap ends either in sentence
 * navigation with a player seek or in the new-word screen.
 */
public class BookLessonActivity extends AppCompatActivity implements SyTextView.ClickTextSegment, SySentenceTextView.TouchEventListener {

    /**
     * Intent extras read in onCreate: the lesson to open and the sentence to start at; after
     * recreation a saved sentence index takes precedence over the extra.
     */
    public static final String BOOK_LESSON_ID_KEY = "LessonID";
    public static final String BOOK_SENTENCE_INDEX_KEY = "BookSentenceIndex";

    private static final String TAG = "BookLessonActivity";

    /**
     * _fontSize holds sizes in tenths of sp; mCrrFontIndex picks one and is stored under FONTINDEX
     * in this activity's private preferences, so the default index 3 gives 170, shown at 17 sp.
     */
    private static final String FONTINDEX = "FontIndex";
    private static int[] _fontSize = {110, 130, 150, 170, 190, 210, 230, 250, 270, 290};
    private static int DEFAULT_FONT_INDEX = 3;
    private int mCrrFontIndex = DEFAULT_FONT_INDEX;
    /**
     * Choice made in the font dialog; held here and applied through changeFontIndex only when OK
     * is pressed, so Cancel keeps the current size.
     */
    private int mDialogFontIndex;

    /**
     * mLessonID changes only inside loadLesson and keys every DAO write for bookmarks and read
     * flags, so those writes must happen before loadLesson replaces it.
     */
    private String mBookID = null;
    private String mLessonID = null;

    private static final int REQUESTCODE_SETTINGS = 1003;
    private static final int REQUESTCODE_BOOKMARK_LISTB = 1004;

    /**
     * 0 selects traditional content (orgText, picNameT, the six-branch options mapping); 1 selects
     * simplified content (org2Text, picNameS with picNameT as fallback); any other value from
     * GlobalSydBook is reset to 0 in onCreate.
     */
    private int mChineseMode = 0;
    /**
     * Sentences of the current lesson in order; a sentence number is an index into this list and
     * is shared by the bookmark and read-flag bits, the full-text segments, the A-B markers and
     * mCrrTagIndex.
     */
    private ArrayList<TagInfo> mArrayOfTagInfos = new ArrayList<>();
    /**
     * Index of the current sentence; showContent derives the sentence's audio window from it, and
     * only loadLesson and the goto methods change it.
     */
    private int mCrrTagIndex = 0;

    // recording panel
    private LinearLayout mLayoutRecordingPanel;
    private TextView mTextViewRecordingMsg;
    /**
     * REC, STOP and PLAY are enabled and disabled so that only fitting recorder actions are
     * reachable: REC off while recording, STOP on only while recording, PLAY off while the
     * sentence-then-recording sequence runs.
     */
    private ImageButton mBtnRecordRec;
    private ImageButton mBtnRecordStop;
    private ImageButton mBtnRecordPlay;

    /**
     * Item last picked in the other-content dialog; it isn't reset when the dialog opens with
     * nothing checked, so OK without a tap repeats the previous choice, which starts as 0, the
     * vocabulary list.
     */
    private int mOtherContentOptionIndex = 0;

    // multiple sentence mode
    private RelativeLayout mLayoutFullText;
    private SyTextView mOrgView;

    // single sentence mode
    private RelativeLayout mLayoutSingleSentence;
    private RelativeLayout mLayoutPinYinButton;
    private SySentenceTextView mSingleSentenceView;

    // display mode
    private boolean mShowOrg = true;
    /**
     * mShowOrg, mShowPinYin and mShowTrl are read only when building the single-sentence layout,
     * and mShowPic only in the full-text layout; each toggle rebuilds through showContent.
     */
    private boolean mShowPinYin = true;
    private boolean mShowTrl = true;
    private boolean mShowPic = true;

    // bookmark
    private ImageButton mBtnBookmark;
    /**
     * Mirrors mBookmarkSet.get(mCrrTagIndex): showContent reloads it for each sentence, and the
     * bookmark button flips it after updating the set.
     */
    private boolean mIsBookmarked = false;
    private ImageView mImageBookmark;

    // full or single text mode
    private ImageButton mBtnFullText;
    private boolean mIsFullText = true;
    /**
     * The full text is installed into mOrgView once per lesson; loadLesson clears this flag after
     * rebuilding mSpannableOrgFullText, so the next showContent installs the new text and later
     * calls only move the highlight.
     */
    private boolean mIsAlreadySetFullText = false;
    private SpannableStringBuilder mSpannableOrgFullText;
    /**
     * One segment per sentence with that sentence's character range in the full text; showContent
     * looks up the current sentence's entry by index to highlight and scroll to it.
     */
    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    /**
     * A single span instance, so removeSpan drops the previous sentence's highlight before setSpan
     * places it on the new one; separate instances would leave earlier highlights in place.
     */
    private BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(Color.rgb(212, 226, 230));

    // audio
    private MediaPlayer mMediaPlayer = null;
    /**
     * False from the reset in initAudioPlayer until onPrepared; onPlayStop won't start playback
     * while it is false.
     */
    private boolean mAudioInitialized = false;
    /**
     * mIsPlayingAudio is the logical play state behind the play/pause icon; mIsPlayerIdling marks
     * the pause between replays while a PLAYER_IDLE message is pending, and onPlayStop and every
     * goto method end that pause first.
     */
    private boolean mIsPlayingAudio = false;
    private boolean mIsPlayerIdling = false;
    private ImageButton mBtnPlayStop;
    private TextView mTextOfAudioTime;
    private SeekBar mSeekBar;

    /**
     * Set when playback is stopped to open settings or switch lessons; consumed in
     * onActivityResult or onPrepared, which start playback again if it is still stopped.
     */
    private boolean mShouldResumeAudio = false;

    private boolean mIsRepeatOn = false;

    /**
     * Player positions in milliseconds of the MP3: begin and end of the current sentence and begin
     * of the next, all refreshed by showContent; an end of 0 means none is given, and onAudioTime
     * then skips that check.
     */
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private int mAudioNextBeginTime = 0;
    private static final int LAST_SENTENCE_OFFSET = 200; // 在最後一個句子, 有些 end time 是 0
    /**
     * Begin of the first sentence in ms; shown times and seek-bar progress are measured from it.
     * Example: a first sentence at 2.5 s gives 2500, so a player position of 7500 ms shows
     * 0:00:05.
     */
    private int mAudioBaseTime = 0;

    /**
     * The handler polls the player every 50 ms with PLAYER_TIME_QUERY; PLAYER_IDLE ends a pause
     * between replays.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    private static final int PLAYER_TIME_QUERY = 201;
    private static final int PLAYER_IDLE = 202;
    private final QueryTimeHandler mHandler = new QueryTimeHandler(this);
    /**
     * True only between the start and end of a seek-bar drag, so onProgressChanged reacts to the
     * user and not to setProgress calls made by the polling.
     */
    private boolean mIsUserSeek;

    /**
     * Records that a seek-bar drag paused playback, so autoResume restarts it only in that case.
     */
    private boolean mIsAutoPaused;

    /**
     * From settings: after the last sentence, playback returns to sentence 0 and continues instead
     * of stopping.
     */
    private boolean mShouldAutoLooping;

    /**
     * Set by playCurrentSentenceOnce; at the sentence end the handler clears it, pauses and calls
     * onFinishWithPlaySentenceOnce before any replay, interval or range rule is applied.
     */
    private boolean mPlayCurrentSentenceOnceOnly = false;

    // repeat times
    private int mPlayTimesValue;
    /**
     * mPlayTimesValue and mPlayIntervalSeconds come from settings; the counters hold what is left
     * for the current sentence and are reloaded from them when the sentence changes, playback
     * starts or settings return.
     */
    private int mPlayTimesCounter;
    private int mPlayIntervalSeconds;
    private int mPlayIntervalCounter;

    // mark AB range
    private ImageButton mBtnMarkAB;
    /**
     * A-B marking steps NONE, A, B and back to NONE on successive taps; the markers are sentence
     * indices, and mIsSentenceABMarked is true only in state B, when the handler loops inside the
     * range.
     */
    private static final int AB_TYPE_NONE = 0;
    private static final int AB_TYPE_A = 1;
    private static final int AB_TYPE_B = 2;
    private int mABType = AB_TYPE_NONE;
    private LinearLayout mLayoutPanelAB;
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;
    private boolean mIsSentenceABMarked = false;
    // indicator of play range
    private ImageView mPlayRangeIndicator;
    /**
     * RANGE_AB keeps the handler inside the marked sentences; RANGE_ALL plays through the lesson.
     */
    private enum RANGE_TYPE {
        RANGE_ALL,
        RANGE_AB
    }
    private RANGE_TYPE mPlayRange = RANGE_TYPE.RANGE_ALL;

    // recorder
    private AudioRecorder mAudioRecorder = null;
    /**
     * Request code matched in onRequestPermissionsResult, which opens the recording panel and
     * creates mAudioRecorder when RECORD_AUDIO is granted; the recorder exists only while that
     * panel is open.
     */
    private final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;


    // bookmark
    private ReadingBookmarkDAO mBookmarkDAO = null;
    /**
     * Bit i set means sentence i is bookmarked; stored through the DAO as BitSet.toString text
     * such as {1, 4} and parsed back by reloadBookmarkSet.
     */
    private BitSet mBookmarkSet = new BitSet();

    // 紀錄句子是否閱讀過
    private ReadingFlagDAO mReadingFlagDAO = null;
    /**
     * Bit i set means sentence i has been shown; showContent sets bits, and the set is written in
     * the same text form in onPause and before switching lessons.
     */
    private BitSet mReadingBitsSet = new BitSet();
    /**
     * onResume stamps the start and onPause the end of each visit, whose whole seconds are added
     * to the book's study time.
     */
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    /**
     * Instance-state keys; the sentence index is read back in onCreate, and the picture, A-B and
     * repeat values in initToolButtonHandlers.
     */
    private static final String SAVE_SENTENCE_INDEX = "SaveSentenceIndex";
    private static final String SAVE_PICTURE_STATE = "SavePictureState";
    private static final String SAVE_AB_STATE = "SaveABState";
    private static final String SAVE_A_SENTENCE_INDEX = "SaveASentenceIndex";
    private static final String SAVE_B_SENTENCE_INDEX = "SaveBSentenceIndex";
    private static final String SAVE_REPEAT_FLAG = "SaveRepeatFlag";
    private static final String SAVE_RECORD_VISIBILITY = "SaveRecordVisibility";

    /**
     * Preference flag that defaults to true and is written false the first time the help screen is
     * started.
     */
    private static final String SHOW_LESSON_HELP = "ShowHelp";

    /**
     * Preference holding the last chosen full-text or single-sentence mode, defaulting to full
     * text.
     */
    private static final String FULLTEXT_KEY = "IsFullText";


    /**
     * Restores preferences and play settings, loads the lesson from the intent extras, then wires
     * the tool buttons and views; nothing is drawn here, as content first appears when onPrepared
     * calls showContent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_lesson);
        // Orientation of small screen should be portrait
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (isPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Loaded first so the repeat, interval and looping values exist before any playback path
        // reads them.
        loadPlaySettings();

        mCrrFontIndex = settings.getInt(FONTINDEX, DEFAULT_FONT_INDEX);
        // A stored index outside the table falls back to 0, the smallest size.
        if (mCrrFontIndex < 0 || mCrrFontIndex >= _fontSize.length) {
            mCrrFontIndex = 0;
        }

        GlobalSydBook gsb = GlobalSydBook.getSharedInstance();
        if (gsb != null) {
            mBookID = gsb.getBookID();
            mChineseMode = gsb.getChineseMode();

            // check if mChineseMode is valid
            if (mChineseMode != 0 && mChineseMode != 1) {
                // mChineseMode is an invalid option value!
                mChineseMode = 0;
            }
        }

        mBookmarkDAO = ReadingBookmarkDAO.getSharedInstance();

        mReadingFlagDAO = ReadingFlagDAO.getSharedInstance();

        // Without extras no lesson is loaded and mLessonID stays null.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            int tagIndex = extras.getInt(BOOK_SENTENCE_INDEX_KEY, 0);
            String lessonID = extras.getString(BOOK_LESSON_ID_KEY, null);
            if (savedInstanceState != null) {
                // After a rotation the saved sentence wins over the one in the intent.
                tagIndex = savedInstanceState.getInt(SAVE_SENTENCE_INDEX, tagIndex);
            }
            loadLesson(lessonID, tagIndex);
        }

        // Must follow loadLesson: it enables the previous/next lesson buttons from mLessonID and
        // reapplies saved picture, repeat and A-B state.
        initToolButtonHandlers(savedInstanceState);
        mIsFullText = settings.getBoolean(FULLTEXT_KEY, true);

        // initialize single sentence mode layout
        mLayoutSingleSentence = findViewById(R.id.layout_single_sentence_mode);
        // Both layouts start from the saved mode; showContent sets their visibility again on every
        // refresh.
        if (mLayoutSingleSentence != null) {
            mLayoutSingleSentence.setVisibility(mIsFullText ? View.GONE : View.VISIBLE);
        }

        // initialize multiple sentence mode layout
        mLayoutFullText = findViewById(R.id.layout_full_text_mode);
        if (mLayoutFullText != null) {
            mLayoutFullText.setVisibility(mIsFullText ? View.VISIBLE : View.GONE);
        }
        mOrgView = findViewById(R.id.textview_whole_content);
        if (mOrgView != null) {
            // Taps on sentences and new words in full mode reach onClickTextSegment through the
            // delegate that showContent sets.
            mOrgView.setTextIsSelectable(true);
            // Integer division turns 170 into 17 sp.
            mOrgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);
        }

        // initialize single sentence view
        mSingleSentenceView = findViewById(R.id.textview_single_sentence);
        if (mSingleSentenceView != null) {
            // Taps on the left or right third step to the previous or next sentence, and taps on
            // new words open them, through the listener methods near the end of the class.
            mSingleSentenceView.setTouchEventListener(this);
            mSingleSentenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);
        }


        // setup toolbar
        ImageButton floatButton;
        floatButton = findViewById(R.id.btn_back);
        if (floatButton != null) {
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToCatalog();
                }
            });
        }
        floatButton = findViewById(R.id.btn_homepage);
        if (floatButton != null) {
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BookLessonActivity.this, BookHomeActivity.class);
                    // CLEAR_TOP finishes the activities above the target, this one included, when
                    // the target is already in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        floatButton = findViewById(R.id.btn_bookshelf);
        if (floatButton != null) {
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BookLessonActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        floatButton = findViewById(R.id.btn_others);
        if (floatButton != null) {
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOtherContentOptions();
                }
            });
        }
    }

    /**
     * Used by both the back button and the back key, so leaving this screen lands on the catalog
     * rather than on whatever started it.
     */
    private void backToCatalog() {
        Intent intent = new Intent(BookLessonActivity.this, BookCatalogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs once onCreate has built the views: shows the help screen on first use, then starts
     * preparing the audio.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showHelpMenuOnce(); // first install

        initAudioPlayer();
    }

    /**
     * Keeps the sentence, picture toggle, A-B markers, repeat flag and recording-panel visibility
     * across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SAVE_SENTENCE_INDEX, mCrrTagIndex);
        outState.putBoolean(SAVE_PICTURE_STATE, mShowPic);

        // squirrel away the markers A and B
        outState.putInt(SAVE_AB_STATE, mABType);
        outState.putInt(SAVE_A_SENTENCE_INDEX, mSentenceOfMarkerA);
        outState.putInt(SAVE_B_SENTENCE_INDEX, mSentenceOfMarkerB);

        outState.putBoolean(SAVE_REPEAT_FLAG, mIsRepeatOn);
        if (mLayoutRecordingPanel != null) {
            outState.putBoolean(SAVE_RECORD_VISIBILITY, mLayoutRecordingPanel.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds by integer division, so 125900 ms counts as 125 s.
        long deltaSeconds = (mCalEndStudyTime.getTimeInMillis()
                - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, deltaSeconds);

        if (mReadingFlagDAO != null) {
            // Persists the read flags, keyed by the current lesson, each time the activity leaves
            // the foreground.
            mReadingFlagDAO.updateSentenceSet(mLessonID, mReadingBitsSet.toString());
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Recording cleanup runs only when the panel is visible, which is when a recorder can
        // exist.
        if (mLayoutRecordingPanel != null && mLayoutRecordingPanel.getVisibility() == View.VISIBLE) {
            // 如果正在錄音中，按了回上頁，要停止錄音
            if (mAudioRecorder != null) {
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.stopRecording();
                }
                if (mAudioRecorder.isPlayingRecordedAudio()) {
                    mAudioRecorder.stopPlaying();
                }
                mAudioRecorder.clearRecordedFile();
                mAudioRecorder = null;
            }
        }

        // The polling message is removed only when the player was playing; the handler holds the
        // activity weakly. The resume after an interval pause must not reach the released player.
        mHandler.removeMessages(PLAYER_IDLE);
        // The field is nulled after release so the null checks in onPlayStop and getAudioDuration
        // see the player is gone.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and routed to the catalog instead of finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 要求跳回目錄頁面
            backToCatalog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // On return from settings the new repeat and interval values apply at once to the current
        // sentence, and playback restarts if it was stopped to open settings.
        if (requestCode == REQUESTCODE_SETTINGS) {
            loadPlaySettings();
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
            if (mShouldResumeAudio) {
                mShouldResumeAudio = false;
                if (!mIsPlayingAudio) {
                    onPlayStop();
                }
            }
        }
        else if (requestCode == REQUESTCODE_BOOKMARK_LISTB) {
            if (RESULT_OK == resultCode) {
                if (intent != null) {
                    // The list returns the chosen sentence index; -1 means none was chosen.
                    int sentenceNo = intent.getIntExtra("ResultBookmarkIndex", -1);
                    if (sentenceNo >= 0) {
                        // gotoSentence returns false when that sentence is already current, and
                        // the player is then left where it is.
                        if (gotoSentence(sentenceNo)) {
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
                            showCurrentTime(seconds);
                            refreshSeekBar();
                        }
                    }
                }
                // 從書籤列表彈回，可能有刪除書籤 (also when a bookmark was picked after deleting some)
                reloadBookmarkSet(mBookID, mLessonID);
                // showContent refreshes the bookmark icon from the reloaded set.
                showContent();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (MY_PERMISSIONS_REQUEST_RECORD_AUDIO == requestCode) {
            // Granted: sets up the recording panel just as the record button does when permission
            // is already present.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, yay! Do the record-related task you need to do.
                if (mLayoutRecordingPanel != null) {
                    mLayoutRecordingPanel.setVisibility(View.VISIBLE);
                    if (mTextViewRecordingMsg != null) {
                        mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                    }
                    if (mBtnRecordRec != null) {
                        mBtnRecordRec.setEnabled(true);
                    }
                    if (mBtnRecordStop != null) {
                        mBtnRecordStop.setEnabled(false);
                    }
                    if (mBtnRecordPlay != null) {
                        mBtnRecordPlay.setEnabled(true);
                    }
                    mAudioRecorder = new AudioRecorder(this);
                }
            }
            else {
                // permission denied, boo! Disable the functionality that depends on this permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Denied: explains and offers to open this app's system details page, where the
                // permission can be granted.
                builder.setTitle(R.string.no_permission_record_audio);
                builder.setMessage(R.string.msg_no_permission_to_start_recording);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.open_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", GlobalHelper.getAppPackageName(BookLessonActivity.this), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.create().show();

            }
        }
    }

    /**
     * The flag is written before the splash starts, so the help screen opens only the first time
     * on this install.
     */
    private void showHelpMenuOnce() {
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean needToShowHelp = settings.getBoolean(SHOW_LESSON_HELP, true);
        if (needToShowHelp) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SHOW_LESSON_HELP, false);
            editor.apply();

            // 顯示課文的說明畫面
            Intent intent = new Intent(this, LessonSplashActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reads repeat times, pause interval and auto looping from the shared settings; callers reload
     * the counters themselves.
     */
    private void loadPlaySettings() {
        GlobalSetting gs = GlobalSetting.getSharedInstance();
        mPlayTimesValue = gs.getReadingPlayRepeatTimes(BookLessonActivity.this);
        mPlayIntervalSeconds = gs.getReadingPlayInterval(BookLessonActivity.this);
        mShouldAutoLooping = gs.getReadingAutoLooping(BookLessonActivity.this);
    }

    /**
     * The branches map an index differently per mode: traditional runs vocabulary, hanzi, grammar,
     * culture, practices, bookmarks over 0 to 5, simplified runs vocabulary, grammar, culture,
     * practices, bookmarks over 0 to 4. Example: index 2 opens grammar in traditional mode and
     * culture in simplified mode.
     */
    private void showOtherContentOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int resourceID = R.array.other_content_tc_options;
        if (mChineseMode != 0) {
            resourceID = R.array.other_content_sc_options;
        }
        builder.setSingleChoiceItems(resourceID, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOtherContentOptionIndex = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // traditionalFlag is 1 in traditional mode (mChineseMode 0).
                int traditionalFlag = (mChineseMode == 0 ? 1 : 0);
                if (0 == mOtherContentOptionIndex) {
                    // vocabulary
                    showVocabularyListB();
                }
                else if (1 == mOtherContentOptionIndex) {
                    if (traditionalFlag != 0) // 台灣正體
                        showHanziList();
                    else // 中國簡體
                        showGrammarList();
                }
                else if (2 == mOtherContentOptionIndex) {
                    if (traditionalFlag != 0) // 台灣正體
                        showGrammarList();
                    else // 中國簡體
                        showCulture();
                }
                else if (3 == mOtherContentOptionIndex) {
                    if (traditionalFlag != 0) // 台灣正體
                        showCulture();
                    else // 中國簡體
                        showPracticesList();
                }
                else if (4 == mOtherContentOptionIndex) {
                    if (traditionalFlag != 0) // 台灣正體
                        showPracticesList();
                    else // 中國簡體
                        showBookmarkListB();
                }
                else if (5 == mOtherContentOptionIndex) {
                    if (traditionalFlag != 0) // 台灣正體
                        showBookmarkListB();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showVocabularyListB() {

        // Each screen launcher stops playback first, since this activity doesn't pause the player
        // when it leaves the foreground.
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, VocabularyListBActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonID", mLessonID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Started for a result: the list receives the bookmark set as BitSet text and the lesson
     * title, and its answer returns under REQUESTCODE_BOOKMARK_LISTB.
     */
    private void showBookmarkListB() {
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, BookmarkListBActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonID", mLessonID);
        bundle.putString("LessonTitle", getLessonTitleText(mLessonID));
        bundle.putString("BookmarkSetString", mBookmarkSet.toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUESTCODE_BOOKMARK_LISTB);
    }

    private void showHanziList() {

        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, HanziListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("LessonID", mLessonID);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonTitle", getLessonTitleText(mLessonID));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showGrammarList() {

        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, GrammarListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("LessonID", mLessonID);
        bundle.putString("BookID", mBookID);
        bundle.putString("LessonTitle", getLessonTitleText(mLessonID));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showCulture() {
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, CultureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("LessonID", mLessonID);
        bundle.putString("LessonTitle", getLessonTitleText(mLessonID));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showPracticesList() {
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        Intent intent = new Intent(BookLessonActivity.this, PracticeListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putString("LessonTitle", getLessonTitleText(mLessonID));
        bundle.putString("LessonID", mLessonID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Finds and wires every tool button and reapplies picture, repeat and A-B state from
     * savedInstanceState; it runs after loadLesson so lesson-dependent state is already known.
     */
    private void initToolButtonHandlers(Bundle savedInstanceState) {

        final ImageButton btnNextLesson = findViewById(R.id.btn_next_lesson);
        final ImageButton btnPrevLesson = findViewById(R.id.btn_prev_lesson);

        final GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();

        if (btnNextLesson != null) {
            // Enabled state is recomputed after each successful switch, so the first lesson
            // disables previous and the last disables next.
            btnNextLesson.setEnabled(!sydBook.isLastLesson(mLessonID));
            btnNextLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lessonID = sydBook.getNextLessonID(mLessonID);
                    if (lessonID == null)
                        return;

                    // Playback is stopped before the switch and flagged to resume; onPrepared of
                    // the reinitialised player restarts it.
                    if (mIsPlayingAudio || mIsPlayerIdling) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }

                    // The outgoing lesson's read flags are saved under its ID before loadLesson
                    // replaces mLessonID and reloads the set.
                    if (mReadingFlagDAO != null) {
                        mReadingFlagDAO.updateSentenceSet(mLessonID, mReadingBitsSet.toString());
                    }

                    // loadLesson returns false for the lesson already loaded or an empty ID,
                    // leaving buttons, markers and player untouched.
                    if (loadLesson(lessonID, 0)) {
                        btnPrevLesson.setEnabled(true);
                        btnNextLesson.setEnabled(!sydBook.isLastLesson(lessonID));

                        // A-B markers are sentence indices of the old lesson, so they are cleared
                        // before the new audio is prepared.
                        hidePanelAB();
                        initAudioPlayer();
                    }
                }
            });
        }

        if (btnPrevLesson != null) {
            btnPrevLesson.setEnabled(!sydBook.isFirstLesson(mLessonID));
            btnPrevLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String lessonID = sydBook.getPrevLessonID(mLessonID);
                    if (lessonID == null)
                        return;

                    if (mIsPlayingAudio || mIsPlayerIdling) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }

                    if (mReadingFlagDAO != null) {
                        mReadingFlagDAO.updateSentenceSet(mLessonID, mReadingBitsSet.toString());
                    }

                    if (loadLesson(lessonID, 0)) {
                        btnPrevLesson.setEnabled(!sydBook.isFirstLesson(lessonID));
                        btnNextLesson.setEnabled(true);

                        hidePanelAB();
                        initAudioPlayer();
                    }
                }
            });
        }

        // ==============================================================================================

        mBtnPlayStop = findViewById(R.id.btn_play);
        if (mBtnPlayStop != null) {
            mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayStop();
                }
            });
        }

        mTextOfAudioTime = findViewById(R.id.textview_current_time);
        mSeekBar = findViewById(R.id.seekbar_play_time);

        // Progress runs 0 to 100 as a percentage of getAudioDuration measured from mAudioBaseTime;
        // a drag snaps playback to the start of the sentence under that point.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mMediaPlayer == null)
                    return;

                if (mIsUserSeek) {
                    int duration = getAudioDuration();
                    // Example: duration 60000 ms and progress 25 give 15000 ms; with a base of
                    // 2500 ms the search looks for 17.5 s, then seeks to that sentence's begin
                    // rather than to 17.5 s itself. The long cast keeps progress times duration
                    // inside range.
                    int positionMilliSecond = (int)((long) mSeekBar.getProgress() * duration / 100);

                    int sentenceNo = findSentence((mAudioBaseTime + positionMilliSecond)/1000f);
                    // Nothing moves while the point stays in the current sentence, since
                    // gotoSentence then returns false.
                    if (gotoSentence(sentenceNo)) {
                        mMediaPlayer.seekTo(mAudioBeginTime);
                        float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
                        showCurrentTime(seconds);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused for the drag and restarted on release only if this drag
                // paused it.
                mIsUserSeek = true;
                autoPause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsUserSeek = false;
                autoResume();
            }
        });

        // picture button toggles the picture view
        ImageButton btnPicture = findViewById(R.id.btn_pic);
        if (btnPicture != null) {
            btnPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling shows or hides the picture view and swaps the button image;
                    // showContent then loads the current sentence's picture.
                    mShowPic = !mShowPic;
                    ImageView imageView = findViewById(R.id.image_picture_view);
                    if (mShowPic) {
                        ((ImageButton) v).setBackgroundResource(R.drawable.bt_pictureb);
                        if (imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                    } else {
                        ((ImageButton) v).setBackgroundResource(R.drawable.bt_picturea);
                        if (imageView != null)
                            imageView.setVisibility(View.GONE);
                    }
                    showContent();
                }
            });
        }

        // 第一次進來一定要判斷現在有沒有圖片, 有的話, 要設定程式一開始要顯示 / 隱藏 圖像
        mShowPic = setupPictureControls();
        // setupPictureControls turns pictures on whenever the book has any; a saved toggle
        // overrides that after recreation.
        if (savedInstanceState != null) {
            boolean showPicSave = savedInstanceState.getBoolean(SAVE_PICTURE_STATE);
            if (mShowPic != showPicSave) {
                mShowPic = showPicSave;
                ImageView imageView = findViewById(R.id.image_picture_view);
                if (mShowPic) {
                    if (btnPicture != null)
                        btnPicture.setBackgroundResource(R.drawable.bt_pictureb);
                    if (imageView != null)
                        imageView.setVisibility(View.VISIBLE);
                } else {
                    if (btnPicture != null)
                        btnPicture.setBackgroundResource(R.drawable.bt_picturea);
                    if (imageView != null)
                        imageView.setVisibility(View.GONE);
                }
            }
        }

        // Read or Learn mode
        mBtnFullText = findViewById(R.id.btn_read_mode);
        if (mBtnFullText != null) {
            mBtnFullText.setBackgroundResource(mIsFullText ? R.drawable.bt_tolearn : R.drawable.bt_toread);
            mBtnFullText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the mode, saves it under FULLTEXT_KEY so the next launch
                    // opens in the same mode, and rebuilds through showContent.
                    mIsFullText = !mIsFullText;
                    if (mIsFullText)
                        mBtnFullText.setBackgroundResource(R.drawable.bt_tolearn);
                    else mBtnFullText.setBackgroundResource(R.drawable.bt_toread);
                    SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(FULLTEXT_KEY, mIsFullText);
                    editor.apply();
                    showContent();
                }
            });
        }

        // setup bottom toolbar

        ImageButton imageButton;

        // Chinese button
        imageButton = findViewById(R.id.btn_chinese);
        if (imageButton != null) {
            final ImageButton btnChinese = imageButton;
            final ImageView imageChinese = findViewById(R.id.image_chinese);
            if (imageChinese != null) {
                imageChinese.setImageResource(mShowOrg ? R.drawable.bt_show_chna : R.drawable.bt_show_chnb);
            }
            // The Chinese, English and pinyin toggles share one pattern: flip the flag, update
            // background and icon, and rebuild through showContent.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowOrg = !mShowOrg;
                    btnChinese.setBackgroundResource(mShowOrg ? R.drawable.lesson_lang_button_on : R.drawable.lesson_lang_button_off);
                    if (imageChinese != null) {
                        imageChinese.setImageResource(mShowOrg ? R.drawable.bt_show_chna : R.drawable.bt_show_chnb);
                    }
                    showContent();
                }
            });
        }

        // English button
        imageButton = findViewById(R.id.btn_english);
        if (imageButton != null) {
            final ImageButton btnEnglish = imageButton;
            final ImageView imageEnglish = findViewById(R.id.image_english);
            if (imageEnglish != null) {
                imageEnglish.setImageResource(mShowTrl ? R.drawable.bt_show_enga : R.drawable.bt_show_engb);
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowTrl = !mShowTrl;
                    btnEnglish.setBackgroundResource(mShowTrl ? R.drawable.lesson_lang_button_on : R.drawable.lesson_lang_button_off);
                    if (imageEnglish != null) {
                        imageEnglish.setImageResource(mShowTrl ? R.drawable.bt_show_enga : R.drawable.bt_show_engb);
                    }
                    showContent();
                }
            });
        }

        // PinYin button
        mLayoutPinYinButton = findViewById(R.id.layout_pinyin_button);
        imageButton = findViewById(R.id.btn_pinyin);
        if (imageButton != null) {
            final ImageButton btnPinYin = imageButton;
            final ImageView imagePinyin = findViewById(R.id.image_pinyin);
            if (imagePinyin != null) {
                imagePinyin.setImageResource(mShowPinYin ? R.drawable.bt_show_pha : R.drawable.bt_show_phb);
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowPinYin = !mShowPinYin;
                    btnPinYin.setBackgroundResource(mShowPinYin ? R.drawable.lesson_lang_button_on : R.drawable.lesson_lang_button_off);
                    if (imagePinyin != null) {
                        imagePinyin.setImageResource(mShowPinYin ? R.drawable.bt_show_pha : R.drawable.bt_show_phb);
                    }
                    showContent();
                }
            });
        }

        // Note button
        imageButton = findViewById(R.id.btn_note);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mIsPlayingAudio || mIsPlayerIdling) {
                        onPlayStop();
                    }

                    Intent intent = new Intent(BookLessonActivity.this, NoteActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("BookID", mBookID);
                    bundle.putString("LessonID", mLessonID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // Repeat button
        imageButton = findViewById(R.id.btn_repeat);
        if (imageButton != null) {
            final ImageButton btnRepeat = imageButton;
            // The repeat flag is restored only after recreation; otherwise it starts off.
            if (savedInstanceState != null) {
                mIsRepeatOn = savedInstanceState.getBoolean(SAVE_REPEAT_FLAG, false);
                btnRepeat.setBackgroundResource(mIsRepeatOn ? R.drawable.bt_repeatoff : R.drawable.bt_repeat);
            }
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIsRepeatOn = !mIsRepeatOn;
                    btnRepeat.setBackgroundResource(mIsRepeatOn ? R.drawable.bt_repeatoff : R.drawable.bt_repeat);
                }
            });
        }

        // mark/bookmark button
        mImageBookmark = findViewById(R.id.image_bookmark);
        mBtnBookmark = findViewById(R.id.btn_bookmark);
        if (mBtnBookmark != null) {
            // Toggles the current sentence's bit and writes the whole set; an emptied set removes
            // the lesson's record instead of storing an empty one.
            mBtnBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsBookmarked) {
                        mBookmarkSet.clear(mCrrTagIndex);
                    }
                    else {
                        mBookmarkSet.set(mCrrTagIndex);
                    }
                    // 把這個值存進去 Database 裏面
                    if (mBookmarkDAO != null) {
                        if (mBookmarkSet.isEmpty())
                            mBookmarkDAO.removBookmark(mBookID, mLessonID);
                        else
                            mBookmarkDAO.updateBookmark(mBookID, mLessonID, mBookmarkSet.toString());
                    }

                    // The flag flips after persisting, so the branch above acted on the state
                    // before this tap.
                    mIsBookmarked = !mIsBookmarked;
                    if (mIsBookmarked) {
                        mBtnBookmark.setBackgroundResource(R.drawable.bt_markoff);
                        if (mImageBookmark != null)
                            mImageBookmark.setVisibility(View.VISIBLE);
                    }
                    else {
                        mBtnBookmark.setBackgroundResource(R.drawable.bt_markadd);
                        if (mImageBookmark != null)
                            mImageBookmark.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // Range Indicator
        mPlayRangeIndicator = findViewById(R.id.image_range_indicator);

        // panel A-B
        mLayoutPanelAB = findViewById(R.id.panel_ab);

        // 標記 AB
        mBtnMarkAB = findViewById(R.id.btn_setab);
        // First tap sets A at the current sentence and shows the panel but keeps the range ALL;
        // second tap sets B, orders the pair so A ≤ B and switches to RANGE_AB; third tap clears
        // both markers and hides the panel.
        mBtnMarkAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sentenceNo = getCrrSentenceIndex();
                if (mABType == AB_TYPE_NONE) {
                    mABType = AB_TYPE_A;

                    mBtnMarkAB.setBackgroundResource(R.drawable.bt_setb);

                    mSentenceOfMarkerA = sentenceNo;
                    refreshTimeOfMarkerAB();
                    mLayoutPanelAB.setVisibility(View.VISIBLE);

                }
                else if (mABType == AB_TYPE_A) {
                    mBtnMarkAB.setBackgroundResource(R.drawable.bt_setoff);
                    mABType = AB_TYPE_B;

                    mSentenceOfMarkerB = sentenceNo;
                    // 對調 A 和 B, 以免發生 B 的 time 在 A 的前面的情況
                    if (mSentenceOfMarkerB < mSentenceOfMarkerA) {
                        // Example: A marked at sentence 5, then B tapped at sentence 2, leaves A =
                        // 2 and B = 5.
                        sentenceNo = mSentenceOfMarkerA;
                        mSentenceOfMarkerA = mSentenceOfMarkerB;
                        mSentenceOfMarkerB = sentenceNo;
                    }
                    refreshTimeOfMarkerAB();
                    mPlayRange = RANGE_TYPE.RANGE_AB;
                    mPlayRangeIndicator.setBackgroundResource(R.drawable.range_a_b);
                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                    mIsSentenceABMarked = true;
                }
                else if (mABType == AB_TYPE_B) {
                    mABType = AB_TYPE_NONE;
                    mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);

                    mSentenceOfMarkerA = 0;
                    mSentenceOfMarkerB = 0;
                    refreshTimeOfMarkerAB();
                    mPlayRange = RANGE_TYPE.RANGE_ALL;
                    mPlayRangeIndicator.setBackgroundResource(R.drawable.range_all);
                    mLayoutPanelAB.setVisibility(View.GONE);
                    mIsSentenceABMarked = false;
                }
            }
        });

        // After recreation, state A restores only marker A with the range left ALL; state B
        // restores both markers and the A-B range.
        if (savedInstanceState != null) {
            int abMarker = savedInstanceState.getInt(SAVE_AB_STATE, AB_TYPE_NONE);
            if (mABType != abMarker) {
                mABType = abMarker;
                if (AB_TYPE_A == mABType) {
                    if (mBtnMarkAB != null)
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_setb);

                    mSentenceOfMarkerA = savedInstanceState.getInt(SAVE_A_SENTENCE_INDEX, 0);
                    refreshTimeOfMarkerAB();
                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                    mIsSentenceABMarked = false;
                } else if (AB_TYPE_B == mABType) {
                    if (mBtnMarkAB != null)
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_setoff);
                    mSentenceOfMarkerA = savedInstanceState.getInt(SAVE_A_SENTENCE_INDEX, 0);
                    mSentenceOfMarkerB = savedInstanceState.getInt(SAVE_B_SENTENCE_INDEX, 0);
                    refreshTimeOfMarkerAB();
                    mPlayRange = RANGE_TYPE.RANGE_AB;
                    mPlayRangeIndicator.setBackgroundResource(R.drawable.range_a_b);
                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                    mIsSentenceABMarked = true;
                }
            }
        }

        // Font Button
        imageButton = findViewById(R.id.btn_font);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFontSizeDialog();
                }
            });
        }

        // Setting Button
        imageButton = findViewById(R.id.btn_setting);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Playback is stopped and flagged to resume; onActivityResult restarts it once
                    // the settings screen returns.
                    if (mIsPlayingAudio || mIsPlayerIdling) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }

                    Intent intent = new Intent(BookLessonActivity.this, ReadingSettingActivity.class);
                    startActivityForResult(intent, REQUESTCODE_SETTINGS);
                }
            });
        }

        // Help Button
        imageButton = findViewById(R.id.btn_help);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BookLessonActivity.this, HelpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LessonHelp", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // self recording tool
        mLayoutRecordingPanel = findViewById(R.id.layout_recording_panel);
        if (mLayoutRecordingPanel != null) {
            // The panel starts hidden; it opens only through the record button or the permission
            // result.
            mLayoutRecordingPanel.setVisibility(View.GONE);
            mTextViewRecordingMsg = mLayoutRecordingPanel.findViewById(R.id.textview_recording_msg);
        }
        // record button
        ImageButton btnRecord = findViewById(R.id.btn_record);
        if (btnRecord != null && mLayoutRecordingPanel != null) {
            btnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 如果目前的 Activity 有正在播放音訊, 要先停住
                    if (mIsPlayingAudio || mIsPlayerIdling) {
                        onPlayStop();
                    }

                    // 檢查 Request Audio Permission
                    if (ActivityCompat.checkSelfPermission(BookLessonActivity.this,
                                Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                        mLayoutRecordingPanel.setVisibility(View.VISIBLE);
                        if (mTextViewRecordingMsg != null) {
                            mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                        }
                        if (mBtnRecordRec != null) {
                            mBtnRecordRec.setEnabled(true);
                        }
                        if (mBtnRecordStop != null) {
                            mBtnRecordStop.setEnabled(false);
                        }
                        if (mBtnRecordPlay != null) {
                            mBtnRecordPlay.setEnabled(true);
                        }
                        mAudioRecorder = new AudioRecorder(BookLessonActivity.this);
                    } else {
                        // Request the permission
                        ActivityCompat.requestPermissions(BookLessonActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                    }
                }
            });
        }
        // close recording panel
        ImageButton btnRecordClose = findViewById(R.id.btn_record_close);
        if (btnRecordClose != null) {
            btnRecordClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops whatever the recorder is doing and deletes the recording before
                    // dropping it, so reopening the panel creates a new recorder.
                    if (mAudioRecorder != null) {
                        if (mAudioRecorder.isRecording()) {
                            mAudioRecorder.stopRecording();
                        }
                        if (mAudioRecorder.isPlayingRecordedAudio()) {
                            mAudioRecorder.stopPlaying();
                        }
                        mAudioRecorder.clearRecordedFile();
                        mAudioRecorder = null;
                    }
                    if (mLayoutRecordingPanel != null) {
                        mLayoutRecordingPanel.setVisibility(View.GONE);
                    }
                }
            });
        }
        // REC button under recording panel
        mBtnRecordRec = findViewById(R.id.btn_record_rec);
        // These fields are assigned after the listeners above are created, which works because
        // those listeners read them only when clicked.
        if (mBtnRecordRec != null) {
            mBtnRecordRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelRecButton();
                }
            });
        }
        // STOP button under recording panel
        mBtnRecordStop = findViewById(R.id.btn_record_stop);
        if (mBtnRecordStop != null) {
            mBtnRecordStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelStopButton();
                }
            });
        }
        // PLAY button under recording panel
        mBtnRecordPlay = findViewById(R.id.btn_record_play);
        if (mBtnRecordPlay != null) {
            mBtnRecordPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelPlayButton();
                }
            });
        }

    }

    /**
     * The panel is visible in both A and B states, so this resets either one to NONE and restores
     * full-lesson playback; with the panel hidden nothing changes.
     */
    private void hidePanelAB() {

        // hide panel AB
        if (mLayoutPanelAB.getVisibility() == View.VISIBLE) {
            mABType = AB_TYPE_NONE;
            mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
            mSentenceOfMarkerA = 0;
            mSentenceOfMarkerB = 0;
            refreshTimeOfMarkerAB();
            mPlayRange = RANGE_TYPE.RANGE_ALL;
            mPlayRangeIndicator.setBackgroundResource(R.drawable.range_all);
            mLayoutPanelAB.setVisibility(View.GONE);
            mIsSentenceABMarked = false;
        }
    }


    /**
     * Labels are the sp sizes 11 to 29, with the current one checked.
     */
    private void showFontSizeDialog() {

        String[] choices = new String[_fontSize.length];
        for (int i = 0; i < _fontSize.length; ++i) {
            choices[i] = String.format("%d", _fontSize[i] / 10);
        }

        // start from the current size so that OK without a new choice keeps it
        mDialogFontIndex = mCrrFontIndex;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(choices, mCrrFontIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogFontIndex = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeFontIndex(mDialogFontIndex);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns at once when the size is unchanged; an index outside the table becomes
     * DEFAULT_FONT_INDEX before being saved and applied to both text views.
     */
    private void changeFontIndex(int fontIndex) {
        if (mCrrFontIndex == fontIndex)
            return;

        mCrrFontIndex = fontIndex;
        if (mCrrFontIndex < 0 || mCrrFontIndex >= _fontSize.length)
            mCrrFontIndex = DEFAULT_FONT_INDEX;

        // save font index
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(FONTINDEX, mCrrFontIndex);
        editor.apply();

        if (mOrgView != null) {
            mOrgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);
        }
        if (mSingleSentenceView != null) {
            mSingleSentenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);
        }
        // Posted as a Runnable on mHandler, which runs it 100 ms later directly rather than
        // through handleMessage, so the player message codes aren't involved.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                showContent();
            }
        }, 100);
    }

    /**
     * Ignored without a recorder or while already recording; lesson playback or recorded playback
     * is stopped first and the panel reset to ready.
     */
    private void onClickRecordPanelRecButton() {
        if (mAudioRecorder == null)
            return;

        if (mAudioRecorder.isRecording())
            return;

        if (mIsPlayingAudio || mIsPlayerIdling || mAudioRecorder.isPlayingRecordedAudio()) {
            if (mIsPlayingAudio || mIsPlayerIdling) {
                onPlayStop();
            } else {
                mAudioRecorder.stopPlaying();
            }
            if (mBtnRecordPlay != null) {
                mBtnRecordPlay.setEnabled(true);
            }
            if (mTextViewRecordingMsg != null) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
            }
        }

        // The max-duration callback runs the same stop path as the STOP button; buttons switch
        // only once recording has started, and a failure leaves them as they were.
        mAudioRecorder.startRecording(10000, new AudioRecorder.AudioRecorderRecordingListener() {
            @Override
            public void onRecordingReachMaxDuration() {
                onClickRecordPanelStopButton();
            }

            @Override
            public void onRecordingFailed() {
            }

            @Override
            public void onRecordingStarted() {
                if (mBtnRecordRec != null) {
                    mBtnRecordRec.setEnabled(false);
                }
                if (mBtnRecordStop != null) {
                    mBtnRecordStop.setEnabled(true);
                }
                if (mTextViewRecordingMsg != null) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_recording));
                }
            }
        });
    }

    /**
     * Stops recording and leaves REC enabled with STOP disabled.
     */
    private void onClickRecordPanelStopButton() {
        if (mAudioRecorder == null)
            return;

        mAudioRecorder.stopRecording();
        if (mBtnRecordStop != null) {
            mBtnRecordStop.setEnabled(false);
        }
        if (mBtnRecordRec != null) {
            mBtnRecordRec.setEnabled(true);
        }

        if (mTextViewRecordingMsg != null) {
            mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
        }
    }

    /**
     * Plays the lesson's current sentence once; when it ends the handler calls
     * onFinishWithPlaySentenceOnce, which plays the user's recording, and PLAY stays disabled
     * until that playback completes or fails.
     */
    private void onClickRecordPanelPlayButton() {
        if (mAudioRecorder == null)
            return;

        if (mAudioRecorder.isRecording()) {
            onClickRecordPanelStopButton();
        }
        if (mBtnRecordPlay != null) {
            mBtnRecordPlay.setEnabled(false);
        }

        playCurrentSentenceOnce();

        if (mTextViewRecordingMsg != null) {
            mTextViewRecordingMsg.setText(getString(R.string.msg_play_audio));
        }
    }

    /**
     * Relies on onPlayStop being a toggle: the first call stops any playback, the player is moved
     * to the sentence start, and the second call starts it with the once-only flag already set.
     */
    private void playCurrentSentenceOnce() {
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }

        mMediaPlayer.seekTo(mAudioBeginTime);
        float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
        showCurrentTime(seconds);
        refreshSeekBar();

        // 要設定播完本句就要停的旗標
        mPlayCurrentSentenceOnceOnly = true;

        onPlayStop();
    }

    private void onFinishWithPlaySentenceOnce() {

        // If the panel was closed meanwhile the recorder is gone and nothing is played.
        if (mAudioRecorder == null)
            return;

        // get ready to play the recorded audio
        if (mTextViewRecordingMsg != null) {
            mTextViewRecordingMsg.setText(getString(R.string.msg_play_your_recording));
        }

        mAudioRecorder.startPlaying(new AudioRecorder.AudioRecorderPlaybackListener() {
            @Override
            public void onPlayRecordedAudioStarted() {
            }

            @Override
            public void onPlayRecordedAudioCompleted() {
                if (mBtnRecordPlay != null) {
                    mBtnRecordPlay.setEnabled(true);
                }
                if (mTextViewRecordingMsg != null) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }

            @Override
            public void onPlayRecordedAudioFailed() {
                if (mBtnRecordPlay != null) {
                    mBtnRecordPlay.setEnabled(true);
                }
                if (mTextViewRecordingMsg != null) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }
        });
    }


    /**
     * Returns false and changes nothing for a null or empty ID or the lesson already loaded,
     * compared ignoring case; otherwise parses the sentences, reloads bookmarks and read flags,
     * clamps the start sentence, and rebuilds base time, full text and title.
     */
    private boolean loadLesson(String lessonID, int tagIndex) {

        if (lessonID == null || lessonID.length() == 0) {
            return false;
        }
        if (mLessonID != null && mLessonID.compareToIgnoreCase(lessonID) == 0) {
            return false;
        }
        mLessonID = lessonID;

        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        String content = sydBook.getLessonText(mLessonID);

        if (content != null) {
            mArrayOfTagInfos = sydBook.parsingContent(content);
            if (mArrayOfTagInfos == null) {
                mArrayOfTagInfos = new ArrayList<>();
            }
        }

        GlobalBookHelper.getSharedInstance().setTotalNumberOfSentences(this, mLessonID, mArrayOfTagInfos.size());

        // load bookmark
        if (mBookmarkDAO != null) {
            reloadBookmarkSet(mBookID, mLessonID);
        }

        // 重新載入讀過的句子的旗標
        if (mReadingFlagDAO != null) {
            reloadReadSetenceSet(mLessonID);
        }

        // An out-of-range start index, which includes any index when the lesson has no sentences,
        // falls back to 0.
        if (tagIndex < 0 || tagIndex >= mArrayOfTagInfos.size()) {
            mCrrTagIndex = 0;
        } else {
            mCrrTagIndex = tagIndex;
        }

        mAudioBaseTime = 0;
        // The base comes from the first sentence; without sentences it stays 0, so times count
        // from the start of the file.
        TagInfo ti = getFirstSentenceInfo();
        if (ti != null) {
            mAudioBaseTime = (int) (ti.sentenceBeginTime * 1000);
        }

        mIsAlreadySetFullText = false;
        createSpannableFullText();

        refreshTitleText(mLessonID);

        // 進入到 lesson 便把現在的 picture mode 寫到這個變數去
        mShowPic = setupPictureControls();

        return true;
    }

    private void refreshTitleText(String lessonID) {

        String lessonTitle = getLessonTitleText(lessonID);
        if (lessonTitle == null)
            return;

        TextView textView = findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(lessonTitle);
        }
    }

    private String getLessonTitleText(String lessonID) {

        if (lessonID == null)
            return null;

        BookMenuInfo bookMenuInfo = null;
        BookTableDatabaseHelper helper = BookTableDatabaseHelper.getSharedInstance();
        if (helper != null) {
            bookMenuInfo = helper.getLessonInfo(lessonID);
        }
        if (bookMenuInfo == null)
            return null;

        return bookMenuInfo.english;
    }

    /**
     * Central refresh for the current sentence: marks it read, updates the bookmark icon,
     * recomputes the sentence's audio window, then draws one of the two layouts. Returns without
     * change when the index points at no sentence.
     */
    private void showContent() {

        TagInfo ti = getCrrSentenceInfo();
        if (ti == null)
            return;

        // 歷史紀錄, 把讀過的句子的旗標設定起來
        mReadingBitsSet.set(mCrrTagIndex);

        // mark/bookmark
        mIsBookmarked = mBookmarkSet.get(mCrrTagIndex);
        if (mIsBookmarked) {
            mBtnBookmark.setBackgroundResource(R.drawable.bt_markoff);
            if (mImageBookmark != null)
                mImageBookmark.setVisibility(View.VISIBLE);
        } else {
            mBtnBookmark.setBackgroundResource(R.drawable.bt_markadd);
            if (mImageBookmark != null)
                mImageBookmark.setVisibility(View.INVISIBLE);
        }

        mAudioBeginTime = (int)(ti.sentenceBeginTime * 1000);
        mAudioEndTime = (int)(ti.sentenceEndTime * 1000);

        TagInfo tiNext = getNextSentenceInfo();
        if (tiNext != null) {
            mAudioNextBeginTime = (int)(tiNext.sentenceBeginTime * 1000);
        } else {
            // The last sentence has no next begin, so it is taken to end LAST_SENTENCE_OFFSET
            // before base plus duration. Example: base 2500 and duration 60000 give 62300 ms.
            mAudioNextBeginTime = mAudioBaseTime + getAudioDuration() - LAST_SENTENCE_OFFSET;
        }

        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        if (mIsFullText) {
            mLayoutFullText.setVisibility(View.VISIBLE);
            mLayoutSingleSentence.setVisibility(View.GONE);

            // full model
            if (!mIsAlreadySetFullText) {
                mIsAlreadySetFullText = true;

                mOrgView.setText(mSpannableOrgFullText);
                mOrgView.setTextSegments(mArrayOfOrgTextSegments);
                mOrgView.setClickTextSegmentDelegate(this);
            }

            // make this suitable sentence visible
            int sentenceNo = mCrrTagIndex;
            // The highlight moves to the current sentence's range, and the view scrolls that
            // sentence to the top only when its range isn't already visible.
            if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0) {
                if (sentenceNo < mArrayOfOrgTextSegments.size()) {
                    SyTextSegment sts = mArrayOfOrgTextSegments.get(sentenceNo);
                    int startPos = sts.startIndex;
                    int endPos = sts.endIndex;
                    Spannable spannable = (Spannable) mOrgView.getText();
                    spannable.removeSpan(mBackgroundColorSpan);
                    // highlight target sentence
                    spannable.setSpan(mBackgroundColorSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (!mOrgView.isPointRangeInView(startPos, endPos)) {
                        mOrgView.bringPointIntoTopOfView(startPos);
                    }
                }
            }

            ImageView imageView = findViewById(R.id.image_picture_view);
            if (mShowPic && imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                String picName;
                // Traditional mode uses picNameT; simplified prefers picNameS and falls back to
                // picNameT. A missing name or bitmap hides the picture view.
                if (isTChineseMode()) {
                    picName = ti.picNameT;
                } else {
                    if (ti.picNameS != null)
                        picName = ti.picNameS;
                    else
                        picName = ti.picNameT;
                }
                if (picName != null) {
                    Bitmap bitmap = sydWrapper.getPictureImage(picName);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            else if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }

        } else {

            // single model
            mLayoutFullText.setVisibility(View.GONE);
            // The single layout is rebuilt each time from original text with new-word links,
            // pinyin and translation, each gated by its toggle and followed by a blank line.
            mLayoutSingleSentence.setVisibility(View.VISIBLE);

            if (mLayoutPinYinButton != null) {
                // The pinyin toggle row is shown only when the sentence has pinyin.
                mLayoutPinYinButton.setVisibility((ti.pinyinText != null && ti.pinyinText.length() > 0) ? View.VISIBLE : View.GONE);
            }

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");

            SyTextSegment textSegment = null;

            // The original text follows the Chinese mode, as in the full text.
            String text = isTChineseMode() ? ti.orgText : ti.org2Text;
            if (text != null && mShowOrg) {
                // handling <newword=XXX> tag manually, should replace with WordIndexRange, please
                SpannableString spannableString = new SpannableString(Html.fromHtml(formatSingleOrgText(text)));
                URLSpan[] urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                if (urlSpans.length > 0) {
                    for (URLSpan span : urlSpans) {
                        int start = spannableString.getSpanStart(span);
                        int end = spannableString.getSpanEnd(span);
                        // Activity obtains text segment from SyTextSegment class and intercepts the click event.
                        spannableString.removeSpan(span);
                        // The replacement keeps the same URL, so the word ID survives; the spans
                        // are read again so the segment holds the replacements.
                        URLSpan noUnderLineSpan = new URLSpanNoUnderline(span.getURL());
                        spannableString.setSpan(noUnderLineSpan, start, end, 0);
                    }
                    urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                }

                spannableStringBuilder.append(spannableString);
                // The segment spans the whole original text and carries the sentence index; it
                // stays null when the original is hidden or missing, and then there are no word
                // taps.
                textSegment = new SyTextSegment(getCrrSentenceIndex(),
                        0,
                        spannableString.length(),
                        spannableString,
                        urlSpans);
            }

            if (ti.pinyinText != null && mShowPinYin) {
                SpannableString spannableString = new SpannableString(Html.fromHtml(formatSingleOtherText(ti.pinyinText)));
                spannableStringBuilder.append(spannableString);
            }
            if (ti.trlText != null && mShowTrl) {
                SpannableString spannableString = new SpannableString(Html.fromHtml(formatSingleOtherText(ti.trlText)));
                spannableStringBuilder.append(spannableString);
            }

            mSingleSentenceView.setText(spannableStringBuilder);
            mSingleSentenceView.setOrgTextSegment(textSegment);

        }
    }


    private void showCurrentTime(float seconds) {
        String timeText = convertTimeToText(seconds);
        if (mTextOfAudioTime != null) {
            mTextOfAudioTime.setText(timeText);
        }
    }

    private void showDurationTime(float seconds) {
        String timeText = convertTimeToText(seconds);
        TextView textView = findViewById(R.id.textview_duration_time);
        if (textView != null) {
            textView.setText(timeText);
        }
    }

    /**
     * Truncates to whole seconds and formats as H:MM:SS. Example: 3725.9 s gives 3725, that is 62
     * min 5 s, that is 1 h 2 min 5 s, shown as 1:02:05.
     */
    private String convertTimeToText(float seconds) {

        int hourOfTime = 0, minuteOfTime = 0, secondOfTime = 0;
        int value = (int) seconds;
        if (value >= 60) {
            minuteOfTime = value / 60;
            secondOfTime = value % 60;
            if (minuteOfTime >= 60) {
                hourOfTime = minuteOfTime / 60;
                minuteOfTime %= 60;
            }
        } else {
            secondOfTime = value;
        }

        return String.format(Locale.getDefault(), "%01d:%02d:%02d", hourOfTime, minuteOfTime, secondOfTime);
    }

    /**
     * Percentage of getAudioDuration reached past mAudioBaseTime. Example: position 17500, base
     * 2500 and duration 60000 give 15000 * 100 / 60000 = 25.
     */
    private void refreshSeekBar() {
        if (mSeekBar == null)
            return;

        int duration = getAudioDuration();
        int position = mMediaPlayer.getCurrentPosition() - mAudioBaseTime;
        int progress = (int)((double)position*100 / duration);

        mSeekBar.setProgress(progress);
    }

    /**
     * These labels show times in the file, not relative to the base. A shows marker A's begin,
     * else the initial text; B is filled only when B ≥ A, from B's end, or if that end is 0 the
     * next sentence's begin, or else the end of the audio.
     */
    private void refreshTimeOfMarkerAB() {
        String timeText = getResources().getString(R.string.initial_time);
        TextView textView = findViewById(R.id.textview_a_time);
        if (textView != null) {
            TagInfo ti = getSentenceInfo(mSentenceOfMarkerA);
            if (ti != null) {
                timeText = convertTimeToText(ti.sentenceBeginTime);
            }
            textView.setText(timeText);
        }

        textView = findViewById(R.id.textview_b_time);
        if (textView != null) {
            timeText = getResources().getString(R.string.initial_time);
            textView.setText(timeText);
            if (mSentenceOfMarkerB >= mSentenceOfMarkerA) {
                TagInfo ti = getSentenceInfo(mSentenceOfMarkerB);
                if (ti != null) {
                    if (ti.sentenceEndTime > 0f) {
                        timeText = convertTimeToText(ti.sentenceEndTime);
                    } else {
                        // markerB 這個是最後一個句子, 要用檔案最後一個 time + mAudioBaseTime
                        ti = getSentenceInfo(mSentenceOfMarkerB+1);
                        if (ti != null) {
                            timeText = convertTimeToText(ti.sentenceBeginTime);
                        } else {
                            timeText = convertTimeToText((mAudioBaseTime + getAudioDuration()) / 1000f);
                        }
                    }
                } else {
                    timeText = convertTimeToText((mAudioBaseTime + getAudioDuration()) / 1000f);
                }
                textView.setText(timeText);
            }
        }
    }


    // return whether Picture Mode is on
    private boolean setupPictureControls() {
        // Whenever the book has pictures the button is shown and the picture view turned on;
        // without pictures both are hidden. loadLesson calls this too, so picture mode is switched
        // back on at each lesson load.
        ImageButton btnPicture = findViewById(R.id.btn_pic);
        if (btnPicture == null)
            return false;

        boolean hasPicture = (SydWrapper.getSharedInstance().getPictureCount() > 0 ? true : false);
        if (hasPicture) {
            btnPicture.setVisibility(View.VISIBLE);
            setPictureVisibility(true);
        }
        else {
            btnPicture.setVisibility(View.GONE);
            setPictureVisibility(false);
        }

        return hasPicture;
    }

    private void setPictureVisibility(boolean bShowPic) {
        ImageView imageView = findViewById(R.id.image_picture_view);
        if (imageView != null) {
            imageView.setVisibility((bShowPic ? View.VISIBLE : View.GONE));
        }
    }

    private boolean isTChineseMode() {
        return (mChineseMode == 0 ? true : false);
    }


    /**
     * Static with a weak reference, so queued delayed messages don't keep a finished activity
     * reachable; once it is collected each message does nothing.
     */
    private static class QueryTimeHandler extends Handler {

        private final WeakReference<BookLessonActivity> mActivity;

        public QueryTimeHandler(BookLessonActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookLessonActivity activity = mActivity.get();
            if (activity == null)
                return;

            int audioTime;

            // Polling continues only while the player is playing; a message that finds it stopped
            // ends the chain, as nothing is rescheduled.
            if (msg.what == PLAYER_TIME_QUERY) {
                if (activity.mMediaPlayer.isPlaying()) {
                    int duration = activity.getAudioDuration();
                    int position = activity.mMediaPlayer.getCurrentPosition();

                    if (duration > 0) {
                        long pos = position - activity.mAudioBaseTime;
                        // Example: position 17500, base 2500, duration 60000 give 100 * 15000 /
                        // 60000 = 25; pos is a long so the product stays in range.
                        int progress = (int)(100 * pos / duration);
                        activity.mSeekBar.setProgress(progress);
                    }
                    activity.showCurrentTime((position - activity.mAudioBaseTime)/1000f);

                    // Still inside the current sentence: poll again in 50 ms. Otherwise the
                    // sentence has ended and the rules below run in order: once-only, interval
                    // pause, counted replays, endless repeat, A-B range, next sentence, end of
                    // lesson.
                    if (activity.onAudioTime(position)) {
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    } else {
                        // 目前的句子已經唸完

                        if (activity.mPlayCurrentSentenceOnceOnly) {
                            activity.mPlayCurrentSentenceOnceOnly = false;

                            activity.mMediaPlayer.pause();
                            if (activity.mIsPlayingAudio) {
                                activity.mIsPlayingAudio = false;
                                activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                            }

                            activity.onFinishWithPlaySentenceOnce();

                            return;
                        }

                        // Interval pause: the player pauses, PLAYER_IDLE resumes it after the
                        // counted seconds, and the counter is zeroed so the next end passes this
                        // step, which reloads it for the end after. Example with interval 2 and
                        // times 1: end, pause 2 s, resume past the end so the next poll ends again
                        // at once, counter reloaded, one replay, end, pause 2 s, resume, then
                        // advance.
                        if (activity.mPlayIntervalCounter > 0) {
                            if (activity.mIsPlayingAudio) {
                                // Only the flag changes during the pause; the button image keeps
                                // the pause icon.
                                activity.mIsPlayingAudio = false;
                            }
                            activity.mMediaPlayer.pause();

                            activity.mIsPlayerIdling = true;
                            sendMessageDelayed(obtainMessage(PLAYER_IDLE), activity.mPlayIntervalCounter * 1000);
                            activity.mPlayIntervalCounter = 0;
                            return;
                        } else {
                            if (activity.mPlayIntervalSeconds > 0) {
                                activity.mPlayIntervalCounter = activity.mPlayIntervalSeconds;
                            }
                        }

                        // Counted replays: each end uses one and seeks back to the sentence start,
                        // and the immediate poll restarts tracking.
                        if (activity.mPlayTimesCounter > 0) {
                            activity.mPlayTimesCounter--;
                            activity.mMediaPlayer.pause();
                            activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                            activity.mMediaPlayer.start();
                            activity.mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                            return;
                        }
                        // Endless repeat replays the sentence without counting, so only user
                        // action leaves it.
                        if (activity.mIsRepeatOn) {
                            activity.mMediaPlayer.pause();
                            activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                            activity.mMediaPlayer.start();
                            activity.mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                            return;
                        }

                        // In A-B mode, A's time is marker A's begin and B's time is marker B's
                        // end, falling back to the next sentence's begin or to 200 ms before the
                        // end of the audio.
                        if (activity.mPlayRange == RANGE_TYPE.RANGE_AB) {
                            if (activity.mIsSentenceABMarked && activity.mSentenceOfMarkerB >= activity.mSentenceOfMarkerA) {
                                int markerTimeA;
                                int markerTimeB;

                                TagInfo ti = activity.getSentenceInfo(activity.mSentenceOfMarkerA);
                                if (ti != null) {
                                    markerTimeA = (int) (ti.sentenceBeginTime * 1000);
                                } else {
                                    markerTimeA = 0;
                                }

                                ti = activity.getSentenceInfo(activity.mSentenceOfMarkerB);
                                if (ti != null) {
                                    if (ti.sentenceEndTime > 0f) {
                                        markerTimeB = (int) (ti.sentenceEndTime * 1000);
                                    } else {
                                        ti = activity.getSentenceInfo(activity.mSentenceOfMarkerB + 1);
                                        if (ti == null) {
                                            markerTimeB = activity.mAudioBaseTime + activity.getAudioDuration() - LAST_SENTENCE_OFFSET;
                                        } else {
                                            markerTimeB = (int) (ti.sentenceBeginTime * 1000);
                                        }
                                    }
                                } else {
                                    markerTimeB = activity.mAudioBaseTime + activity.getAudioDuration() - LAST_SENTENCE_OFFSET;
                                }

                                // 超出 A-B 範圍, 跳回 A. B itself just ended counts too: the last
                                // sentence ends LAST_SENTENCE_OFFSET before B's end.
                                if (position < markerTimeA || position >= markerTimeB
                                        || activity.getCrrSentenceIndex() == activity.mSentenceOfMarkerB) {
                                    // gotoSentence also reloads the replay counters; the seek
                                    // reads A's begin from the current sentence, which is A even
                                    // when gotoSentence found it already current.
                                    activity.gotoSentence(activity.mSentenceOfMarkerA);
                                    TagInfo tiA = activity.getCrrSentenceInfo();
                                    activity.mMediaPlayer.seekTo((int) (tiA.sentenceBeginTime * 1000));
                                    // The time shown is relative to the base: A at 12.5 s with a
                                    // base of 2500 ms shows 10 s.
                                    activity.showCurrentTime(tiA.sentenceBeginTime - activity.mAudioBaseTime / 1000f);
                                    activity.refreshSeekBar();
                                    sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                                    return;
                                }
                            }
                        }

                        // With an explicit end time the player seeks to the next sentence's begin,
                        // skipping any gap after the end; with end 0 it plays straight on.
                        // Example: end 10.2 s and next begin 11.0 s seek to 11000 ms.
                        if (activity.mAudioEndTime > 0) {
                            audioTime = activity.mAudioEndTime;
                        } else {
                            audioTime = 0;
                        }

                        boolean hasNextSentence = activity.gotoNextSentence();
                        if (hasNextSentence) {
                            if (audioTime > 0) {
                                TagInfo ti = activity.getCrrSentenceInfo();
                                activity.mMediaPlayer.seekTo((int) (ti.sentenceBeginTime * 1000));
                                activity.showCurrentTime(ti.sentenceBeginTime - activity.mAudioBaseTime / 1000f);
                                activity.refreshSeekBar();
                            }
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        } else {
                            // 最後一個句子已經唸完

                            // Q1: 是否要停下來 ?
                            // Q2: 如果有設定為重複 ?

                            if (!activity.isLastSentence(activity.getCrrSentenceIndex()) || !activity.mShouldAutoLooping) {

                                // 不是在最後一個句子(可能是中間有 pause)
                                // 或者沒有允許自動到開頭再播放

                                // stop here
                                activity.mMediaPlayer.pause();

                                // Stopping here clears the play state and icon, and polling ends
                                // as nothing is rescheduled; the other branch, taken at the last
                                // sentence with auto looping on, jumps to sentence 0 and keeps
                                // polling.
                                if (activity.mIsPlayingAudio) {
                                    activity.mIsPlayingAudio = false;
                                    activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                }
                            }
                            else {

                                // 重新自動播放
                                activity.gotoSentence(0);
                                TagInfo ti = activity.getCrrSentenceInfo();
                                activity.mMediaPlayer.seekTo((int)(ti.sentenceBeginTime * 1000));
                                activity.showCurrentTime(ti.sentenceBeginTime - activity.mAudioBaseTime / 1000f);
                                activity.refreshSeekBar();
                                sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                            }
                        }
                    }
                }
            }
            else if (msg.what == PLAYER_IDLE) {
                activity.mIsPlayerIdling = false;
                if (!activity.mIsPlayingAudio) {
                    activity.mIsPlayingAudio = true;
                    activity.mMediaPlayer.start();
                    sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                }
            }
        }
    }

    /**
     * Opens the word's entry as a one-element list of word IDs at index 0, stopping playback
     * first.
     */
    private void showNewWord(String term, String wordID) {
        // 這裏會開啟一個新的視窗, 要記得暫停播放聲音
        if (mIsPlayingAudio || mIsPlayerIdling) {
            onPlayStop();
        }
        ArrayList<String> terms = new ArrayList<>();
        terms.add(wordID);

        Intent intent = new Intent(BookLessonActivity.this, VocabularyContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", mBookID);
        bundle.putBoolean("IsFromCatalog", false);
        bundle.putBoolean("ShowToReading", false);
        bundle.putSerializable("WordIDArray", terms);
        bundle.putInt("WordIDIndex", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Parses BitSet.toString text: strips the braces, splits on commas, trims and sets each index.
     * Example: {2, 5} gives 2, 5 and sets bits 2 and 5. Null text or two characters or fewer, such
     * as {}, leave the set empty; entries that don't parse are printed and skipped.
     */
    private void reloadBookmarkSet(String bookID, String lessonID) {

        if (mBookmarkDAO == null)
            return;

        if (bookID == null)
            return;

        // A new set replaces the old one, so bits from the previous lesson don't carry over.
        mBookmarkSet = new BitSet(mArrayOfTagInfos.size());

        String bookmark = mBookmarkDAO.getBookmark(bookID, lessonID);
        if (bookmark != null && bookmark.length() > 2) {
            String subString = bookmark.substring(1, bookmark.length() - 1);
            String[] parts = subString.split(",");
            for (String strNo: parts) {
                strNo = strNo.trim();
                try {
                    int iNo = Integer.parseInt(strNo);
                    mBookmarkSet.set(iNo);
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * Same parsing as reloadBookmarkSet, applied to this lesson's read-sentence set.
     */
    private void reloadReadSetenceSet(String lessonID) {

        if (mReadingFlagDAO == null)
            return;

        if (lessonID == null)
            return;

        mReadingBitsSet = new BitSet(mArrayOfTagInfos.size());

        String readSetenceSet = mReadingFlagDAO.getReadingSentenceSet(lessonID);
        if (readSetenceSet != null && readSetenceSet.length() > 2) {
            String subString = readSetenceSet.substring(1, readSetenceSet.length() - 1);
            String[] parts = subString.split(",");
            for (String strNo: parts) {
                strNo = strNo.trim();
                try {
                    int iNo = Integer.parseInt(strNo);
                    mReadingBitsSet.set(iNo);
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * index is matched against each new word's inclusive range; a hit opens that word, with
     * substring fed upper + 1 as its exclusive end. A tap anywhere else jumps to the tapped
     * sentence and moves the player there.
     */
    @Override
    public void onClickTextSegment(SyTextSegment textSegment, int index) {
        if (textSegment == null)
            return;

        boolean bFound = false;

        int newWordCount = textSegment.getNumberOfNewWords();
        if (newWordCount > 0) {
            for (int i = 0; i < newWordCount; i++) {
                Range<Integer> wordRange = textSegment.getWordRange(i);
                if (wordRange.contains(index)) {
                    bFound = true;
                    int wordBegin = wordRange.getLower();
                    int wordEnd = wordRange.getUpper();
                    String term = textSegment.sentenceText.substring(wordBegin, wordEnd+1);
                    String wordID = textSegment.getWordID(i);
                    showNewWord(term, wordID);
                    break;
                }
            }
        }
        // 如果沒有找到, 再試著跳到其他句子去試試看
        if (!bFound) {
            int sentenceNo = textSegment.sentenceIndex;
            if (gotoSentence(sentenceNo)) {
                mMediaPlayer.seekTo(mAudioBeginTime);
                float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
                showCurrentTime(seconds);
                refreshSeekBar();
            }
        }
    }

    private int getCrrSentenceIndex() {
        return mCrrTagIndex;
    }
    private int getSentenceCount() {
        return mArrayOfTagInfos.size();
    }

    // return true if this is a last sentence
    private boolean isLastSentence(int sentenceNo) {
        // True only for the final index; an empty list makes the target -1.
        return (sentenceNo == mArrayOfTagInfos.size()-1);
    }

    private TagInfo getCrrSentenceInfo() {
        TagInfo ti = null;
        if (mCrrTagIndex >= 0 && mCrrTagIndex < mArrayOfTagInfos.size()) {
            ti = mArrayOfTagInfos.get(mCrrTagIndex);
        }
        return ti;
    }

    public TagInfo getNextSentenceInfo() {
        TagInfo ti = null;
        if (mCrrTagIndex+1 >= 0 && mCrrTagIndex+1 < mArrayOfTagInfos.size()) {
            ti = mArrayOfTagInfos.get(mCrrTagIndex+1);
        }
        return ti;
    }

    public TagInfo getFirstSentenceInfo() {
        TagInfo ti = null;
        if (mArrayOfTagInfos.size() > 0) {
            ti = mArrayOfTagInfos.get(0);
        }
        return ti;
    }

    public TagInfo getLastSentenceInfo() {
        TagInfo ti = null;
        if (mArrayOfTagInfos.size() > 0) {
            ti = mArrayOfTagInfos.get(mArrayOfTagInfos.size()-1);
        }
        return ti;
    }

    public TagInfo getSentenceInfo(int sentenceNo) {
        TagInfo ti = null;
        if (sentenceNo >= 0 && sentenceNo < mArrayOfTagInfos.size()) {
            ti = mArrayOfTagInfos.get(sentenceNo);
        }
        return ti;
    }

    /**
     * Binary search for the sentence whose begin is at or before seconds and whose next begin is
     * after it; it relies on begin times rising with the index. A time before the first sentence
     * or an empty lesson gives 0. Example: begins 0, 3.2 and 7.8 s with 5 s: middle 1 matches
     * since 3.2 ≤ 5 < 7.8.
     */
    public int findSentence(float seconds) {
        if (mArrayOfTagInfos.size() == 0)
            return 0;

        int left = 0;
        int right = mArrayOfTagInfos.size()-1;
        while (left <= right) {
            int middle = (left + right) / 2;
            TagInfo tiMiddle = mArrayOfTagInfos.get(middle);
            TagInfo tiMiddleNext = (middle == mArrayOfTagInfos.size()-1 ? null : mArrayOfTagInfos.get(middle + 1));
            if (seconds >= tiMiddle.sentenceBeginTime) {
                if (tiMiddleNext == null || (tiMiddleNext != null && seconds < tiMiddleNext.sentenceBeginTime)) {
                    return middle;
                }
                else {
                    left = middle + 1;
                }
            } else {
                right = middle - 1;
            }
        }
        return 0; // make first sentence default
    }

    // return whether current tag index is changed (change mCrrTagIndex)
    public boolean gotoSentence(int tagIndex) {

        // Any interval pause ends first: the pending PLAYER_IDLE is removed and playback and
        // polling resume.
        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        // Returns false without change for the current or an out-of-range index; otherwise shows
        // the sentence and reloads the replay counters. Callers then seek to mAudioBeginTime,
        // which showContent has just updated.
        if (tagIndex == mCrrTagIndex)
            return false;

        if (tagIndex < 0 || tagIndex >= mArrayOfTagInfos.size())
            return false;

        mCrrTagIndex = tagIndex;
        showContent();


        // 每次換句子, 會執行這個語句
        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) {
            mPlayTimesCounter = mPlayTimesValue;
        }
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) {
            mPlayIntervalCounter = mPlayIntervalSeconds;
        }

        return true;
    }


    /**
     * Same rules as gotoSentence for one step forward; false at the last sentence.
     */
    public boolean gotoNextSentence() {

        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        if (mCrrTagIndex+1 < mArrayOfTagInfos.size()) {
            mCrrTagIndex++;
            showContent();
            // 每次換句子, 會執行這個語句
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }

            return true;
        }

        return false;
    }

    /**
     * One step back under the same rules; false at sentence 0.
     */
    public boolean gotoPrevSentence() {

        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        if (mCrrTagIndex > 0) {
            mCrrTagIndex--;
            showContent();

            // 每次換句子, 會執行這個語句
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns false when no book is open. Reuses or creates the player, sets the lesson's MP3 and
     * prepares it asynchronously; if setting the source throws, the error is printed, preparation
     * never begins and mAudioInitialized stays false, so onPlayStop won't start playback.
     */
    private boolean initAudioPlayer() {
        GlobalSydBook gsb = GlobalSydBook.getSharedInstance();
        if (!gsb.isBookOpened())
            return false;

        String mp3Path = gsb.getCorrespondingMP3FullPath(this);

        // The player is reused across lessons; reset() returns it to the idle state so that a new
        // data source can be set, and it can't start until onPrepared.
        mAudioInitialized = false;
        if (mMediaPlayer != null)
            mMediaPlayer.reset();
        else
            mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(mp3Path);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // onPrepared performs the first content refresh, moves the player to the current sentence,
        // sets the seek bar and both time labels, and resumes playback if a stop was flagged to
        // resume.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                mAudioInitialized = true;

                showContent();

                mMediaPlayer.seekTo(mAudioBeginTime);
                int duration = getAudioDuration();
                int pos = mAudioBeginTime - mAudioBaseTime;
                if (duration > 0) {
                    // Example: sentence begin 17500, base 2500 and duration 60000 give 25.
                    int progress = (int)(100*(double)pos / duration);
                    mSeekBar.setProgress(progress);
                }

                float seconds = pos/1000f;
                showCurrentTime(seconds);

                seconds = duration/1000f;
                showDurationTime(seconds);

                if (mShouldResumeAudio) {
                    mShouldResumeAudio = false;
                    if (!mIsPlayingAudio) {
                        onPlayStop();
                    }
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // start then pause leaves the player paused instead of completed; playback then
                // returns to sentence 0 and restarts only with auto looping on.
                mMediaPlayer.start();
                mMediaPlayer.pause();
                mIsPlayingAudio = false;
                mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                mHandler.removeMessages(PLAYER_TIME_QUERY);

                if (gotoSentence(0)) {
                    mMediaPlayer.seekTo(mAudioBeginTime);
                    float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
                    showCurrentTime(seconds);
                    refreshSeekBar();
                }
                if (mShouldAutoLooping) {
                    mMediaPlayer.start();
                    mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                    mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
                }
            }
        });
        return true;
    }

    /**
     * Span from the first sentence's begin to the last sentence's end when that end is known,
     * otherwise the player's own duration. Example: first begin 2.5 s and last end 62.5 s give
     * 60000 ms. Without a player it returns 0.
     */
    private int getAudioDuration() {

        if (mMediaPlayer == null)
            return 0;

        int duration;

        TagInfo tiFirst = getFirstSentenceInfo();
        TagInfo tiLast = getLastSentenceInfo();

        // 有句子時間時, 用第一句開始到最後一句結束的長度
        if (tiFirst != null && tiLast != null && tiLast.sentenceEndTime > 0f) {
            duration = (int)((tiLast.sentenceEndTime - tiFirst.sentenceBeginTime) * 1000);
        }
        else {
            duration = mMediaPlayer.getDuration();
        }

        return duration;
    }

    /**
     * True while the position is before both the current end and the next begin; a zero value
     * skips its check. Example: end 10200 and next begin 11000 with position 10250 give false.
     */
    private boolean onAudioTime(int nCurrPosition) {

        if (mAudioEndTime > 0 && (nCurrPosition >= mAudioEndTime))
            return false;
        if (mAudioNextBeginTime > 0 && (nCurrPosition >= mAudioNextBeginTime))
            return false;

        return true;
    }

    /**
     * Toggles playback. An interval pause is first ended by resuming, so a tap during it then
     * pauses and the pending resume is cancelled. Starting needs a prepared player and reloads the
     * replay counters from settings.
     */
    private void onPlayStop() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);

            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
        }
    }

    /**
     * Pause and resume around a seek-bar drag; resume happens only when the pause came from here.
     */
    private void autoPause() {
        if (mIsPlayingAudio) {
            mIsAutoPaused = true;
            onPlayStop();
        }
    }

    private void autoResume() {
        if (mIsAutoPaused) {
            mIsAutoPaused = false;
            onPlayStop();
        }
    }

    /**
     * New-word tap from the single-sentence view.
     */
    @Override
    public void onClickNewWord(String text, String wordID) {
        showNewWord(text, wordID);
    }

    @Override
    public void onTouchLeftOneThird() {
        // 到上一句
        if (gotoPrevSentence()) {
            mMediaPlayer.seekTo(mAudioBeginTime);
            float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
            showCurrentTime(seconds);
            refreshSeekBar();
        }
    }

    @Override
    public void onTouchRightOneThird() {
        // At the last sentence gotoNextSentence returns false and the player isn't moved; the left
        // third behaves the same at sentence 0.
        if (gotoNextSentence()) {
            mMediaPlayer.seekTo(mAudioBeginTime);
            float seconds = (mAudioBeginTime - mAudioBaseTime)/1000f;
            showCurrentTime(seconds);
            refreshSeekBar();
        }
    }

    /**
     * Concatenates every sentence's original text into one spannable and records each one's
     * character range; a space follows a sentence ending in '.' or '?', and a sentence without
     * text adds a line break. Null entries are skipped.
     */
    private void createSpannableFullText() {

        mSpannableOrgFullText = new SpannableStringBuilder("");
        mArrayOfOrgTextSegments.clear();

        int count = mArrayOfTagInfos.size();
        for (int i = 0; i < count; i++) {

            if (mSpannableOrgFullText.length() > 0) {
                char crrChar = mSpannableOrgFullText.charAt(mSpannableOrgFullText.length() - 1);
                if ('.' == crrChar || '?' == crrChar)
                    mSpannableOrgFullText.append(" ");
            }

            TagInfo ti = mArrayOfTagInfos.get(i);
            if (ti == null)
                continue;

            // original text
            String text = null;
            SpannableString spannableString;
            SyTextSegment textSegment;

            if (isTChineseMode()) {
                text = ti.orgText;
            } else {
                text = ti.org2Text;
            }
            URLSpan[] urlSpans;
            if (text != null) {
                spannableString = new SpannableString(Html.fromHtml(formatOrgText(text, false, false)));
                urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                if (urlSpans.length > 0) {
                    for (URLSpan span : urlSpans) {
                        int start = spannableString.getSpanStart(span);
                        int end = spannableString.getSpanEnd(span);
                        // Activity obtains text segment from SyTextSegment class and intercepts the click event.
                        spannableString.removeSpan(span);
                        URLSpan noUnderLineSpan = new URLSpanNoUnderline(span.getURL());
                        spannableString.setSpan(noUnderLineSpan, start, end, 0);
                    }
                    urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                }
                mSpannableOrgFullText.append(spannableString);
            } else {
                spannableString = new SpannableString(Html.fromHtml("<br>"));
                mSpannableOrgFullText.append(spannableString);
                urlSpans = null;
            }
            // start and end are taken after appending, so each segment covers exactly its own
            // characters and excludes the separating space.
            int end = mSpannableOrgFullText.length();
            int start = end - spannableString.length();
            textSegment = new SyTextSegment(i, start, end, spannableString, urlSpans);
            mArrayOfOrgTextSegments.add(textSegment);
        }

    }

    /**
     * Empty text becomes a single line break; otherwise optional trimming and leading newline,
     * span and new-word conversion, then carriage returns removed and newlines turned into
     * line-break tags for Html.fromHtml. The full text passes false for both options.
     */
    private String formatOrgText(String strOrg, boolean addFront, boolean fixLine) {
        StringBuilder strTemp;

        if (strOrg == null || strOrg.length() == 0) {
            strTemp = new StringBuilder();
            strTemp.append(" <br>");
        } else {
            if (fixLine) {
                strOrg = strOrg.trim(); // remove the begin and end white spaces.
            }
            strOrg = replaceSpanTextColor(strOrg);
            strTemp = new StringBuilder(strOrg);

            if (addFront) {
                strTemp.insert(0, "\n");
            }
            Util.replaceAll(strTemp, "\r", "");
            Util.replaceAll(strTemp, "\n", "<br>");
        }
        return strTemp.toString();
    }

    /**
     * Trims and adds two line breaks so the next part starts after a blank line.
     */
    private String formatSingleOrgText(String strOrg) {
        StringBuilder strTemp;

        if (strOrg == null || strOrg.length() == 0) {
            strTemp = new StringBuilder();
            strTemp.append(" <br>");
        } else {
            strOrg = strOrg.trim(); // remove the begin and end white spaces.
            strOrg = replaceSpanTextColor(strOrg);
            strTemp = new StringBuilder(strOrg);
            strTemp.append("<br><br>");
            Util.replaceAll(strTemp, "\r", "");
            Util.replaceAll(strTemp, "\n", "<br>");
        }
        return strTemp.toString();
    }

    /**
     * Like formatSingleOrgText but without span or new-word conversion, for pinyin and
     * translation.
     */
    private String formatSingleOtherText(String strOther) {
        StringBuilder strTemp;

        if (strOther == null || strOther.length() == 0) {
            strTemp = new StringBuilder();
            strTemp.append(" <br>");
        } else {
            strOther = strOther.trim(); // remove the begin and end white spaces.
            strTemp = new StringBuilder(strOther);
            strTemp.append("<br><br>");
            Util.replaceAll(strTemp, "\r", "");
            Util.replaceAll(strTemp, "\n", "<br>");
        }
        return strTemp.toString();
    }

    /**
     * Rewrites tags for Html.fromHtml: span classes starting with text become a font colour from
     * the book's CSS entry, smallfont becomes grey, other span classes are dropped with their
     * content kept, new-word tags become a blue link carrying the word ID, and any other tag is
     * copied. Example: class text1 with entry color:red; becomes a red font tag around the
     * content.
     */
    private String replaceSpanTextColor(String strOrg)
    {
        if (strOrg == null)
            return null;

        StringBuilder strTemp = new StringBuilder();
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();

        int iStart = strOrg.indexOf("<", 0);
        if (iStart < 0)
            return strOrg;
        int iEnd;

        int pos = 0;
        while (iStart >= 0) {
            if (iStart > pos) { // keep text in between
                strTemp.append(strOrg.substring(pos, iStart));
            }
            boolean bInsFontTag = false;

            if (strOrg.startsWith("<span class=\"", iStart)) {
                // 13 is the length of the span prefix up to the quote that opens the class name.
                iStart += 13;

                iEnd = strOrg.indexOf("\"", iStart);
                if (iEnd > iStart) {
                    String cssClass = strOrg.substring(iStart, iEnd);
                    if (cssClass.startsWith("text")) {
                        String css = sydWrapper.getCssStyleEntry(cssClass);
                        if (css != null && css.startsWith("color:")) {
                            css = css.substring(6);
                            // Keeps the text between color: and the first semicolon, so color:red;
                            // gives red.
                            css = css.substring(0, css.indexOf(";"));
                            if (css != null) {
                                strTemp.append(String.format("<font color='%s'>", css));
                                bInsFontTag = true;
                            }
                        }
                    }
                    else if (cssClass.compareTo("smallfont") == 0){
                        strTemp.append(String.format("<font color='%s'>", "#787878"));
                        bInsFontTag = true;
                    }
                    // Scanning resumes after the opening tag's closing bracket.
                    iStart = strOrg.indexOf(">", iEnd);
                    if (iStart > iEnd) {
                        iStart += 1;
                    } else {
                        iStart = iEnd;
                    }
                }

                pos = iStart;
                // Without a closing span tag the inner text is left for the main loop to copy.
                iEnd = strOrg.indexOf("</span>", iStart);
                if (iEnd > iStart) {
                    strTemp.append(strOrg.substring(iStart, iEnd));

                    // close tag
                    if (bInsFontTag) {
                        strTemp.append("</font>");
                    }
                    pos = iEnd + 7;
                }
            } else if (strOrg.startsWith("<newword=", iStart)) {  // newword tag
                // 9 and 10 are the lengths of the new-word prefix and closing tag; an empty term
                // yields no link, a missing closing tag drops only the opening tag, and a missing
                // bracket drops only the prefix.
                iStart += 9;
                iEnd = strOrg.indexOf(">", iStart);
                if (iEnd > iStart) {
                    String wordID = strOrg.substring(iStart, iEnd);
                    iStart = iEnd + 1;
                    iEnd = strOrg.indexOf("</newword>", iStart);
                    if (iEnd > iStart) {
                        String term = strOrg.substring(iStart, iEnd);
                        if (term.length() > 0) {
                            String strHref = String.format(Locale.getDefault(),"<a href=\"dangdai://renberio/?%s\" style=\"text-decoration:none\">%s</a>", wordID, term);
                            String strFontTag = String.format("<font color='%s'>", "#0538f5");
                            String strLink = String.format("%s%s%s", strFontTag, strHref, "</font>");
                            strTemp.append(strLink);
                        }
                        pos = iEnd + 10;
                    } else {
                        pos = iStart;
                    }
                } else {                    // not found '>', then, drop it
                    pos = iStart;
                }
            } else {
                // Any other tag is copied unchanged; a lone '<' without '>' is copied and scanning
                // continues after it.
                iStart += 1;
                strTemp.append("<");

                iEnd = strOrg.indexOf(">", iStart);
                if (iEnd > 0) {
                    strTemp.append(strOrg.substring(iStart, iEnd));
                    strTemp.append(">");
                    pos = iEnd + 1;
                } else {
                    pos = iStart;
                }
            }

            iStart = strOrg.indexOf("<", pos);
            if (iStart < 0) {    // not found '<', and we will keep the rest of strOrg
                strTemp.append(strOrg.substring(pos));
            }
        }

        return strTemp.toString();
    }

}
