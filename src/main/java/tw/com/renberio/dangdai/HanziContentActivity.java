/*
 * Shows one character from a lesson's character list on a screen with three tabs: the stroke-order
 * video, the character picture with its sound, and a handwriting pad. onCreate reads the ID list
 * and starting index from the intent extras, restores the tab and index after recreation, and
 * wires the tab and button listeners. It then calls showContent, which toggles the tab layouts and
 * buttons and calls loadHanziMediaData to fill images, text, video and audio from the book's
 * storage folder. mTabMode and mCurrentHanziIndex are the state every handler reads; a tab switch
 * reloads media but keeps the audio player, while a previous/next move prepares a new one. The
 * single MediaPlayer is released in onPause and rebuilt in onResume, and the time between those
 * two calls is added to the open book's study time.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class HanziContentActivity extends AppCompatActivity {
    public static final String IS_FROM_CATALOG = "IsFromCatalog";       ///< 用來記錄目前是否由教材目錄首頁切換進入
    public static final String HANZIID_ARRAY_KEY = "HanziIDArray";      ///< 用來記錄本課完整生字 ID 清單
    public static final String HANZIID_INDEX_KEY = "HanziIDIndex";      ///< 用來記錄目前使用者點選的目前準備要顯示內容的生字索引位置

    private static final String SAVE_TAB_STATE =  "TabState";           ///< 用來儲存目前使用者選定的三大類標籤
    /**
     * Bundle key for the current character index, written in onSaveInstanceState and read back in
     * onCreate so a recreated screen stays on the same character.
     */
    private static final String SAVE_HANZI_INDEX = "HanziIndex";

    private static final int TAB_STROKE = 0;                            ///< 代表生字筆順標籤被選定
    private static final int TAB_CHARACTER = 1;                         ///< 代表生字內容標籤被選定
    private static final int TAB_WRITING = 2;                           ///< 代表生字學習區塊被選定

    //--- Views ---
    private ImageButton mBtnNext;                                       ///< 顯示下一個生字
    private ImageButton mBtnPrev;                                       ///< 顯示上一個生字
    private ImageButton mBtnPlayHanziVideo;                             ///< 用來控制播放/停止影片動畫
    private ImageButton mBtnPlayHanziSound;                             ///< 用來控制播放/停止生字發音
    private ImageButton mBtnEraseHanziStrokes;                          ///< 用來清除生字手寫區中的所有書寫筆順線條

    //--- Others ---
    private boolean mIsFromCatalog = false;                             ///< 用來標示是否由單課教材內容首頁切換進入
    private ArrayList<String> mArrayOfHanziIDs = new ArrayList<String>();   ///< 用來儲存目前完整的生字 (字彙) 編號群
    private int mCurrentHanziIndex = 0;                                 //<! 用來儲存目前選定準備要呈現內容的生字索引位置
    /**
     * Current tab, one of TAB_STROKE, TAB_CHARACTER or TAB_WRITING; showContent uses it to pick
     * the visible layout and action button, and loadHanziMediaData autostarts the video only when
     * it equals TAB_STROKE.
     */
    private int mTabMode = TAB_CHARACTER;
    /**
     * Looked up in onCreate before the first showContent; loadHanziMediaData skips the video while
     * it is null, and onDestroy sets it back to null after stopping playback.
     */
    private VideoView mVideoView = null;

    // Audio control variables
    private String mCurrentAudioFilename = null;                    ///< 這是目前正在使用的音訊檔
    /**
     * The one player for the current character's sound; initAudioPlayer replaces it, onPause
     * releases and nulls it, and onResume rebuilds it from mCurrentAudioFilename.
     */
    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;                      ///< 記錄音訊是否已經完成 preparing，以便確認是否可進行 start 的動作
    private boolean mIsPlayingAudio = false;                        ///< 用來記錄目前是否正在播放音訊

    /**
     * Set in each onResume and read in onPause to measure how long the screen stayed in the
     * foreground.
     */
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, including those inside the
        // init methods and showContent.
        setContentView(R.layout.activity_hanzi_content);

        Resources resources = getResources();
        // A boolean resource decides whether the screen is locked to portrait, so the lock can
        // differ between resource configurations.
        boolean isPortraitOnly = resources.getBoolean(R.bool.portrait_only);
        if(isPortraitOnly) {
            // 鎖定為直立式顯示
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mIsFromCatalog = bundle.getBoolean(IS_FROM_CATALOG, false);
            // The list arrives as a Serializable extra; a missing extra is replaced by an empty
            // list so the size checks below stay valid.
            mArrayOfHanziIDs = (ArrayList<String>)bundle.getSerializable(HANZIID_ARRAY_KEY);
            if(null == mArrayOfHanziIDs)
                mArrayOfHanziIDs = new ArrayList<String>();
            mCurrentHanziIndex = bundle.getInt(HANZIID_INDEX_KEY, 0);
            // An index outside the list falls back to the first character; for example, index 7
            // with a 5-entry list becomes 0.
            if(mCurrentHanziIndex < 0 || mCurrentHanziIndex >= mArrayOfHanziIDs.size())
                mCurrentHanziIndex = 0;
            // A recreated screen goes on with the character shown before.
            if(savedInstanceState != null)
                mCurrentHanziIndex = savedInstanceState.getInt(SAVE_HANZI_INDEX, mCurrentHanziIndex);
        }

        String curHanziID = null;
        // With an empty list or an out-of-range index, curHanziID stays null and
        // loadHanziMediaData returns before loading anything.
        if(mCurrentHanziIndex >= 0 && mCurrentHanziIndex < mArrayOfHanziIDs.size())
            curHanziID = mArrayOfHanziIDs.get(mCurrentHanziIndex);

        // The selected tab and, above, the character index survive recreation.
        if(savedInstanceState != null) {
            mTabMode = savedInstanceState.getInt(SAVE_TAB_STATE, TAB_CHARACTER);
        }
        else
            mTabMode = TAB_CHARACTER;

        // The button handlers must run before showContent, because showContent and
        // loadHanziMediaData change the visibility and icons of the button fields that
        // initButtonHandlers assigns.
        initTabHandlers();
        initButtonHandlers();

        // mVideoView must be assigned before showContent, since loadHanziMediaData sets the video
        // path only when it is non-null.
        mVideoView = (VideoView)findViewById(R.id.videoview_hanzi_stroke);
        if(mVideoView != null) {
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After the video ends it is rewound and the button goes back to the play
                    // icon, so the next tap plays from the beginning.
                    mVideoView.seekTo(0);
                    if(mBtnPlayHanziVideo != null)
                        mBtnPlayHanziVideo.setBackgroundResource(R.drawable.bt_videoplay);
                }
            });
        }

        //--- 顯示生字的相關資料內容 ---
        showContent(curHanziID, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate; the index is restored only when the launching
        // intent still carries extras.
        outState.putInt(SAVE_TAB_STATE, mTabMode);
        outState.putInt(SAVE_HANZI_INDEX, mCurrentHanziIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the foreground period that onPause turns into study time.
        mCalBeginStudyTime = Calendar.getInstance();

        // onPause released the player; prepare the current sound again
        if(mMediaPlayer == null && mCurrentAudioFilename != null) {
            // Because mMediaPlayer is null, the same-file shortcut in initAudioPlayer does not
            // apply, so a new player is prepared for the remembered file; it is only prepared, not
            // started.
            mIsPlayingAudio = false;
            initAudioPlayer(mCurrentAudioFilename);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 關掉影片
        if(mVideoView != null)
            mVideoView.pause();

        // 關閉所有音訊的播放。
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            // Releasing and nulling the player is what makes onResume rebuild it;
            // mCurrentAudioFilename is kept so that onResume knows which file to load.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mCalEndStudyTime = Calendar.getInstance();
        // Elapsed time in whole seconds by integer division, for example 95,800 ms becomes 95;
        // mCalBeginStudyTime comes from onResume, which runs before every onPause.
        long timeDifference = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        GlobalSydBook sydbook = GlobalSydBook.getSharedInstance();
        // The seconds are credited to the book only while a book is open; otherwise this period is
        // not recorded.
        if(sydbook.isBookOpened()) {
            LearningRecordsHelper learningRecordsHelper = LearningRecordsHelper.getSharedInstance();
            learningRecordsHelper.addBookStudyTime(this, sydbook.getBookID(), timeDifference);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mVideoView != null) {
            // Stops the video and drops the reference, so the null checks on mVideoView elsewhere
            // skip the video afterwards.
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    //region -- Support for using tabs --

    /**
     * 用來初始化使用者點選本課生字不同學習模式（筆順、看圖識生字、生字朗讀跟著學）的標籤
     */
    private void initTabHandlers() {
        final ImageButton btnStroke = (ImageButton) findViewById(R.id.tab_stroke);
        if (btnStroke != null) {
            // For the tab matching the restored mTabMode, all three tabs are first set to their
            // off look and then this one gets its on look.
            if( mTabMode == TAB_STROKE) {
                resetTabBackground();
                highlightStrokeTab(btnStroke);
            }
            btnStroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing, so the video and
                    // images are not reloaded.
                    if(mTabMode == TAB_STROKE)
                        return;

                    mTabMode = TAB_STROKE;
                    resetTabBackground();
                    highlightStrokeTab(btnStroke);
                    // autoPlayAudio is false, so a tab switch keeps the current audio player and
                    // only redraws layouts, images, text and video.
                    showContent(getCurrentHanziID(), false);
                }
            });
        }

        final ImageButton btnCharacter = (ImageButton) findViewById(R.id.tab_character);
        if (btnCharacter != null) {
            if( TAB_CHARACTER == mTabMode) {
                resetTabBackground();
                highlightCharacterTab(btnCharacter);
            }

            btnCharacter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TAB_CHARACTER == mTabMode)   // if current mode as the same as the selected one, don't do anything.
                        return;

                    mTabMode = TAB_CHARACTER;
                    resetTabBackground();
                    highlightCharacterTab(btnCharacter);
                    showContent(getCurrentHanziID(), false);
                }
            });
        }

        final ImageButton btnWriting = (ImageButton) findViewById(R.id.tab_handwriting);
        if (btnWriting != null) {
            if( TAB_WRITING == mTabMode) {
                resetTabBackground();
                highlightWritingTab(btnWriting);
            }

            btnWriting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TAB_WRITING == mTabMode)   // if current mode as the same as the selected one, don't do anything.
                        return;

                    mTabMode = TAB_WRITING;
                    resetTabBackground();
                    highlightWritingTab(btnWriting);
                    showContent(getCurrentHanziID(), false);
                }
            });
        }
    }

    /**
     * 還原各模式標籤按鈕的物件背景Drawable物件為 off 的狀態
     */
    private void resetTabBackground() {
        // Gives every tab the off background and its off-state icon; one highlight method then
        // marks the selected tab.
        final ImageButton btnStroke = (ImageButton) findViewById(R.id.tab_stroke);
        if (btnStroke != null) {
            btnStroke.setBackgroundResource(R.drawable.hanzi_mode_button_off);
            btnStroke.setImageResource(R.drawable.bt_mode_strokea);
        }

        final ImageButton btnCharacter = (ImageButton) findViewById(R.id.tab_character);
        if (btnCharacter != null) {
            btnCharacter.setBackgroundResource(R.drawable.hanzi_mode_button_off);
            btnCharacter.setImageResource(R.drawable.bt_mode_cha);
        }

        final ImageButton btnWriting = (ImageButton) findViewById(R.id.tab_handwriting);
        if(btnWriting != null) {
            btnWriting.setBackgroundResource(R.drawable.hanzi_mode_button_off);
            btnWriting.setImageResource(R.drawable.bt_mode_writea);
        }
    }

    /**
     * 標示選定的是筆順學習模式
     * @param target 被選定的按鈕物件
     */
    private void highlightStrokeTab(ImageButton target) {
        if(target != null) {
            // Pairs the on background with the selected stroke icon; resetTabBackground undoes
            // both.
            target.setBackgroundResource(R.drawable.hanzi_mode_button_on);
            target.setImageResource(R.drawable.bt_mode_strokeb);
        }
    }

    /**
     * 標示選定的是圖文認識模式
     *
     * @param target 被選定的按鈕物件
     */
    private void highlightCharacterTab(ImageButton target) {
        if(target != null) {
            target.setBackgroundResource(R.drawable.hanzi_mode_button_on);
            target.setImageResource(R.drawable.bt_mode_chb);
        }
    }

    /**
     * 標示選定的是寫字練習模式
     *
     * @param target 被選定的按鈕物件
     */
    private void highlightWritingTab(ImageButton target) {
        if(target != null) {
            target.setBackgroundResource(R.drawable.hanzi_mode_button_on);
            target.setImageResource(R.drawable.bt_mode_writeb);
        }
    }

    /**
     * 用來設定各按鈕的事件處理方式
     */
    private void initButtonHandlers() {
        final ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back just finishes this screen and returns to whatever lies below it in the
                    // back stack.
                    finish();
                }
            });
        }

        final ImageButton btnBackToCatalog = (ImageButton) findViewById(R.id.btn_back_to_catalog);
        if(btnBackToCatalog != null) {
            // 若是非由目錄來的話，便將回到目錄的按鈕隱藏
            btnBackToCatalog.setVisibility(mIsFromCatalog ? View.VISIBLE : View.GONE);

            btnBackToCatalog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HanziContentActivity.this, BookCatalogActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing catalog screen in the task to the
                    // top and finishes the screens above it, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        final ImageButton btnHomepage = (ImageButton) findViewById(R.id.btn_homepage);
        if(btnHomepage != null) {
            // 若是由目錄來的話，便將回到首頁的按鈕隱藏
            btnHomepage.setVisibility(mIsFromCatalog ? View.GONE : View.VISIBLE);

            btnHomepage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HanziContentActivity.this, BookHomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        mBtnPlayHanziVideo = (ImageButton) findViewById(R.id.btn_play_video);
        if( mBtnPlayHanziVideo != null) {
            mBtnPlayHanziVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mVideoView == null)
                        return;
                    // Toggles the video: while it plays, the tap pauses it and shows the play
                    // icon; otherwise the tap resumes or restarts it and shows the pause icon.
                    if(mVideoView.isPlaying()) {
                        mVideoView.pause();
                        if(mBtnPlayHanziVideo != null)
                            mBtnPlayHanziVideo.setBackgroundResource(R.drawable.bt_videoplay);
                    }
                    else {
                        // A position above zero means the video was paused, so it resumes where it
                        // stopped; at zero it is rewound first and started from the beginning.
                        if(mVideoView.getCurrentPosition() > 0)
                            mVideoView.start();
                        else {
                            mVideoView.seekTo(0);
                            mVideoView.start();
                        }

                        if(mBtnPlayHanziVideo != null)
                            mBtnPlayHanziVideo.setBackgroundResource(R.drawable.bt_videopause);
                    }
                }
            });
        }

        mBtnPlayHanziSound = (ImageButton) findViewById(R.id.btn_play_sound);
        if( mBtnPlayHanziSound != null) {
            mBtnPlayHanziSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onPlayStop reads mIsPlayingAudio to decide between starting and pausing.
                    onPlayStop();
                }
            });
        }

        mBtnEraseHanziStrokes = (ImageButton) findViewById(R.id.btn_erase_strokes);
        if(mBtnEraseHanziStrokes != null) {
            mBtnEraseHanziStrokes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the handwriting pad without changing the tab or the character.
                    clearStrokeView();
                }
            });
        }

        // 新增"上下個"的生字切換功能
        mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
        if(mBtnPrev != null) {
            mBtnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrevHanzi();
                }
            });
        }

        mBtnNext = (ImageButton) findViewById(R.id.btn_next);
        if(mBtnNext != null) {
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextHanzi();
                }
            });
        }
    }

    /**
     * 取得目前準備要顯示標準筆順舉例的 Hanzi ID 字串
     *
     * @return 目前準備要顯示標準筆順舉例的 Hanzi ID 字串
     */
    private String getCurrentHanziID() {
        // Returns null for an empty list or an out-of-range index, which loadHanziMediaData treats
        // as nothing to show.
        String curHanziID = null;
        if(mCurrentHanziIndex >= 0 && mCurrentHanziIndex < mArrayOfHanziIDs.size())
            curHanziID = mArrayOfHanziIDs.get(mCurrentHanziIndex);
        return curHanziID;
    }

    /**
     * 用來根據目前顯示的生字編號刷新《前一個》與《下一個》按鈕的啟用與禁用狀態
     */
    private void refreshPrevNextButtons() {
        // Previous is enabled from index 1 up and Next only below the last index: with 5 IDs,
        // index 0 disables Previous and index 4 disables Next; an empty list gives size − 1 = −1,
        // so Next stays disabled.
        if(mBtnPrev != null)
            mBtnPrev.setEnabled(mCurrentHanziIndex > 0);
        if(mBtnNext != null)
            mBtnNext.setEnabled(mCurrentHanziIndex >= 0 && mCurrentHanziIndex < mArrayOfHanziIDs.size() - 1);
    }

    /**
     * 讓《前一個》按鈕啟用時，會切換到目前生字的前一個生字內容
     */
    private void showPrevHanzi() {
        // The bound check keeps the index at 0 or above whatever state the button is in.
        if(mCurrentHanziIndex > 0) {
            mCurrentHanziIndex--;
            // autoPlayAudio is true, so the new character's sound gets a freshly prepared player;
            // the pad is cleared afterwards so the old strokes do not stay over the new character.
            showContent(getCurrentHanziID(), true);
            clearStrokeView();
        }
    }

    /**
     * 讓《下一個》按鈕啟用時，會切換到目前生字的下一個生字內容
     */
    private void showNextHanzi() {
        // With 5 IDs the index stops at 4; an empty list makes the limit −1, so nothing happens.
        if(mCurrentHanziIndex < mArrayOfHanziIDs.size() - 1) {
            mCurrentHanziIndex++;
            showContent(getCurrentHanziID(), true);
            clearStrokeView();
        }
    }

    /**
     * 用來清除生字手寫區的筆畫內容
     */
    private void clearStrokeView() {
        // The pad is looked up on each call, so clearing works whichever tab is showing.
        StrokeView strokeView = (StrokeView) findViewById(R.id.stroke_view);
        if(strokeView != null)
            strokeView.clearStrokes();
    }

    //endregion

    //region -- Support for accessing/showing book content

    /**
     * 用來顯示生字的動畫內容與相關資料
     */
    private void showContent(String hanziID, boolean autoPlayAudio) {
        // Exactly one of the three tab layouts becomes visible, the one matching mTabMode.
        RelativeLayout layout_hanzi_stroke = (RelativeLayout) findViewById(R.id.layout_hanzi_stroke);
        if(layout_hanzi_stroke != null)
            layout_hanzi_stroke.setVisibility((mTabMode == TAB_STROKE) ? View.VISIBLE : View.GONE);

        RelativeLayout layout_hanzi_character = (RelativeLayout) findViewById(R.id.layout_hanzi_character);
        if(layout_hanzi_character != null)
            layout_hanzi_character.setVisibility((TAB_CHARACTER == mTabMode) ? View.VISIBLE : View.GONE);

        RelativeLayout layout_hanzi_writing = (RelativeLayout) findViewById(R.id.layout_hanzi_writing);
        if(layout_hanzi_writing != null)
            layout_hanzi_writing.setVisibility((TAB_WRITING == mTabMode) ? View.VISIBLE : View.GONE);

        // Each action button appears only on its own tab: video on the stroke tab, sound on the
        // character tab, erase on the writing tab.
        if( mBtnPlayHanziVideo != null)
            mBtnPlayHanziVideo.setVisibility((mTabMode == TAB_STROKE) ? View.VISIBLE : View.GONE);

        if( mBtnPlayHanziSound != null)
            mBtnPlayHanziSound.setVisibility((TAB_CHARACTER == mTabMode) ? View.VISIBLE : View.GONE);

        if( mBtnEraseHanziStrokes != null)
            mBtnEraseHanziStrokes.setVisibility((TAB_WRITING == mTabMode) ? View.VISIBLE : View.GONE);

        // 刷新前一個與下一個按鈕的啟用/禁用狀態
        refreshPrevNextButtons();

        // Media loading comes last, after visibility and the previous/next states are set.
        loadHanziMediaData(hanziID, autoPlayAudio);
    }

    /**
     * 用來根據目前要顯示的生字編號來載入相關的生字內容
     */
    private void loadHanziMediaData(String hanziID, boolean autoPlayAudio) {
        // Any missing piece (ID, book, book ID, helper or database row) ends loading early,
        // leaving the views with whatever the previous character put in them.
        if (hanziID == null)
            return;

        //--- 取得目前所選定的目前書籍 ID ---
        GlobalSydBook sydbook = GlobalSydBook.getSharedInstance();
        if (sydbook == null)
            return;
        String bookID = sydbook.getBookID();
        if (bookID == null)
            return;

        // 從目前的書籍資料庫中取得指定編號生字的詳細資料
        BookTableDatabaseHelper bookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if(bookDBHelper == null)
            return;
        BookHanziInfo hanziInfo = bookDBHelper.getHanziInfo(hanziID);
        if(hanziInfo == null)
            return;

        ImageView image_hanzi_chacater = (ImageView)findViewById(R.id.image_hanzi_character);
        if(image_hanzi_chacater != null) {
            // Three PNGs share the character's mediaID: the plain name for the character tab, "_t"
            // for the writing tab and "_s" for the stroke illustration; a mediaID of A12 gives
            // A12.png, A12_t.png and A12_s.png.
            String imgPathname = String.format(Locale.getDefault(), "%s.png", hanziInfo.mediaID);
            image_hanzi_chacater.setImageBitmap( getSubsampledBitmapFromBook(bookID, imgPathname));
        }

        ImageView image_hanzi_writing = (ImageView)findViewById(R.id.image_hanzi_writing);
        if(image_hanzi_writing != null) {
            String imgPathname = String.format(Locale.getDefault(), "%s_t.png", hanziInfo.mediaID);
            image_hanzi_writing.setImageBitmap( getSubsampledBitmapFromBook(bookID, imgPathname));
        }

        ImageView image_strokes_illustration = (ImageView)findViewById(R.id.image_strokes_illustration);
        if(image_strokes_illustration != null) {
            String imgPathname = String.format(Locale.getDefault(), "%s_s.png", hanziInfo.mediaID);
            image_strokes_illustration.setImageBitmap( getSubsampledBitmapFromBook(bookID, imgPathname));
        }

        TextView textview_zhuyin = (TextView) findViewById(R.id.textview_zhuyin);
        if( textview_zhuyin != null)
            textview_zhuyin.setText(hanziInfo.zhuyin);

        TextView textview_pinyin = (TextView) findViewById(R.id.textview_pinyin);
        if( textview_pinyin != null)
            textview_pinyin.setText(hanziInfo.pinyin);

        TextView textview_radical = (TextView) findViewById(R.id.textview_radical);
        if(textview_radical != null){       // fill the specified content here
            textview_radical.setText(String.format(Locale.getDefault(), "Radical:%s",hanziInfo.radical));
        }
        TextView textview_strokeno = (TextView) findViewById(R.id.textview_strokeno);
        if(textview_strokeno != null){
            textview_strokeno.setText(String.format(Locale.getDefault(), "Total strokes:%d",hanziInfo.strokeNo));
        }

        if(mVideoView != null) {
            // The video sits at <storage>/<bookID>/<mediaID>.mp4, in the same folder as the
            // images.
            String videoPathname = String.format("%s/%s/%s.mp4",
                    StorageHelper.getAppStoragePath(this), bookID, hanziInfo.mediaID);
            mVideoView.setVideoPath(videoPathname);
            // Each load sets the path and rewinds, so switching back to the stroke tab restarts
            // the video; it autoplays only on that tab and then shows the pause icon.
            mVideoView.seekTo(0);
            if(mTabMode == TAB_STROKE) {
                mVideoView.start();
                if(mBtnPlayHanziVideo != null) {
                    mBtnPlayHanziVideo.setBackgroundResource(R.drawable.bt_videopause);
                }
            }
        }

        // Only the first display and character changes prepare audio; playback itself waits for
        // the sound button.
        if(autoPlayAudio)
            initAudioPlayer(hanziInfo.mp3);
    }

    /**
     * 透過此函式來從教材目錄中取得影像檔
     *
     * @param bookID 目前教材的 ID 字串
     * @param pathname 影像檔的路徑檔名
     */
    private Bitmap getSubsampledBitmapFromBook(String bookID, String pathname) {
        // 設定影像檔的完整路徑檔名
        String imgFilePathname = String.format("%s/%s/%s",
                StorageHelper.getAppStoragePath(this), bookID, pathname);
        // 在這裡我們限定所有影像不得大於 1024x1024
        // 故若有影像大於前述規格時，需使用 subsampling 方式來縮小影像
        // 1. First decode with inJustDecodeBounds=true to check dimensions
        if(FileUtility.isFileExist(imgFilePathname)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFilePathname, options);
            // Halves both sides until neither exceeds 1024 and counts the steps: 3000x2000 →
            // 1500x1000 → 750x500 gives 2 halvings and inSampleSize 4. An image that already fits
            // keeps inSampleSize 1.
            int halvingCount = 0;
            while(true) {
                if(options.outWidth > 1024 || options.outHeight > 1024) {
                    options.outWidth >>= 1;
                    options.outHeight >>= 1;
                    halvingCount++;
                }
                else
                    break;
            }

            //Calculate inSampleSize
            options.inSampleSize = (int)Math.pow(2, halvingCount);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels at the reduced size set by inSampleSize.
            return BitmapFactory.decodeFile(imgFilePathname, options);
        }
        else {
            // A missing file yields null, and setImageBitmap(null) then leaves the view empty.
            return null;
        }
    }

    /**
     * 初始化要播放的音訊
     *
     * @param audioPath 指定要播放的音訊之路徑檔名
     */
    private boolean initAudioPlayer(String audioPath) {
        // A null path returns false and leaves the current player and file unchanged.
        if(audioPath == null)
            return false;

        // When a live player already holds the same file (compared case-insensitively), it is only
        // rewound, which keeps its prepared state instead of building a new player.
        if(mCurrentAudioFilename != null && mMediaPlayer != null &&
                mCurrentAudioFilename.compareToIgnoreCase(audioPath) == 0) {
            mMediaPlayer.seekTo(0);
            return true;
        }

        // 進行音訊初始化的動作
        mCurrentAudioFilename = audioPath;
        // The new player is not usable until onPrepared fires; onPlayStop ignores taps until then.
        mAudioInitialized = false;

        boolean isMp3ExtensionMissing = false;
        // A path without ".mp3" gets the extension appended: "a01" becomes
        // <storage>/<bookID>/a01.mp3, while "a01.mp3" is used as it is.
        if(!audioPath.contains(".mp3"))
            isMp3ExtensionMissing = true;

        GlobalSydBook sydbook = GlobalSydBook.getSharedInstance();
        String pathname = String.format("%s/%s/%s%s",
                StorageHelper.getAppStoragePath(this), sydbook.getBookID(), audioPath, (isMp3ExtensionMissing) ? ".mp3" : "");
        // The previous character's player is stopped and released before the next one is made.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        // The playing flag is cleared because the replacement player starts idle.
        mIsPlayingAudio = false;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(pathname);
            // Preparation runs asynchronously. If setting the source fails, the exception is only
            // printed, the method still returns true and mAudioInitialized stays false, so the
            // sound button does nothing for this file.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mAudioInitialized = true;
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the player is started and paused again and the flag is cleared, so
                // the next tap takes the start branch of onPlayStop, rewinds and plays from the
                // beginning.
                mMediaPlayer.start();
                mMediaPlayer.pause();
                mIsPlayingAudio = false;
            }
        });
        return true;
    }

    /**
     * 用來播放/停止目前的生字正確發音
     */
    private void onPlayStop() {
        // mIsPlayingAudio drives the toggle: when true the tap pauses; when false it restarts from
        // zero.
        if(mIsPlayingAudio) {
            mIsPlayingAudio = false;
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
        else {
            // Playback starts only once the player exists and has been prepared; a tap before that
            // leaves mIsPlayingAudio false.
            if(mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                // Stop audio first
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        }
    }

    //endregion

}
