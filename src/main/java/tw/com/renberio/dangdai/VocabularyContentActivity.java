/*
 * Shows one vocabulary entry at a time from a list of word IDs passed in the launching intent,
 * with its characters, zhuyin, pinyin and explanation, and plays its mp3 recording. onCreate reads
 * the extras, clamps the start index, wires the buttons, loads the entry through the book database
 * helper and prepares the audio. Prev and next change mCurrentWordIndex, then reload the content,
 * the audio and the button states, in that order. The index and mArrayOfWordIDs are the shared
 * state that the navigation, word book and reading handlers read through getCurrentWordID. Time
 * between onResume and onPause is saved as study time for the book, and the media player is
 * released in onDestroy.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class VocabularyContentActivity extends AppCompatActivity {
	/**
	 * IS_FROM_CATALOG and IS_FROM_WORDBOOK decide which shortcut buttons are visible and where
	 * they lead; showHanziList also passes IS_FROM_CATALOG on to the next activity.
	 */
	public static final String IS_FROM_CATALOG = "IsFromCatalog";
	public static final String IS_FROM_WORDBOOK = "IsFromWordbook";
    public static final String WORDID_ARRAY_KEY = "WordIDArray";
    public static final String WORDID_INDEX_KEY = "WordIDIndex";
    public static final String BOOK_ID_KEY = "BookID";
    public static final String SHOW_TOREADING = "ShowToReading";

    private boolean mIsFromCatalog = false; // 表示從課本目錄頁面執行
    private boolean mIsFromWordbook = false; // 表示是從生字簿執行
    private boolean mShowToReading = false; // 是否要顯示跳至課文的按鈕

    /**
     * Ordered IDs to page through; onCreate replaces a missing extra with an empty list, so later
     * size() calls need no null check.
     */
    private ArrayList<String> mArrayOfWordIDs = new ArrayList<>();
    /**
     * Kept within 0..size-1 by onCreate and the prev and next methods; with an empty list it stays
     * 0 and getCurrentWordID returns null.
     */
    private int mCurrentWordIndex = 0;

    private String mBookID = null;
    /**
     * Set in onResume and read in onPause to work out the elapsed study seconds.
     */
    private Calendar mCalBeginStudyTime;

    /**
     * Entry currently on screen; showHanziList reads its characterIDs.
     */
    private BookNewWordInfo mCrrNewWordInfo = null;

    private BookTableDatabaseHelper mBookDBHelper;
    private NewWordDAO mSharedNewWordDAO = null;

    private TextView mTextViewNewWord;
    private TextView mTextViewZhuyin;
    private TextView mTextViewPinyin;
    private TextView mTextViewExplain;
    private Calendar mCalEndStudyTime;

    private ImageButton mBtnAddRemoveNewWord;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;

    /**
     * mp3 name loaded into mMediaPlayer; initAudioPlayer compares against it, ignoring case, so it
     * can rewind instead of reloading the same file.
     */
    private String mCurrentAudioFilename = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * mAudioInitialized becomes true only in the prepared callback, and onPlayStop will not start
     * until then; mIsPlayingAudio is the play state that onPlayStop toggles and the completion
     * callback clears.
     */
    private boolean mAudioInitialized = false;
    private boolean mIsPlayingAudio = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vocabulary_content);
		
		// 判別螢幕是否需要固定在直式
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 取得傳進來的參數
		Bundle extras = getIntent().getExtras();
        String currentWordID = null;
		if (extras != null) {
			mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);
            mIsFromWordbook = extras.getBoolean(IS_FROM_WORDBOOK, false);
            mShowToReading = extras.getBoolean(SHOW_TOREADING, false);

            // The extra must be an ArrayList of String; a null value falls back to an empty list.
            mArrayOfWordIDs = (ArrayList<String>)extras.getSerializable(WORDID_ARRAY_KEY);
            if (mArrayOfWordIDs == null) {
                mArrayOfWordIDs = new ArrayList<>();
            }

            mCurrentWordIndex = extras.getInt(WORDID_INDEX_KEY, 0);
            // An out-of-range index falls back to the first word, e.g. index 5 with 3 IDs shows
            // index 0.
            if (mCurrentWordIndex < 0 || mCurrentWordIndex >= mArrayOfWordIDs.size()) {
                mCurrentWordIndex = 0;
            }
            mBookID = extras.getString(BOOK_ID_KEY, null);
		}

		// Fails when there are no extras or the list is empty, leaving currentWordID null, so no
		// content or audio is loaded.
		if (mCurrentWordIndex >= 0 && mCurrentWordIndex < mArrayOfWordIDs.size()) {
            currentWordID = mArrayOfWordIDs.get(mCurrentWordIndex);
        }

        // 初始化變數
        mSharedNewWordDAO = NewWordDAO.getSharedInstance();
        mTextViewNewWord = (TextView)findViewById(R.id.textview_new_word);
        mTextViewZhuyin = (TextView)findViewById(R.id.textview_zhuyin);
        mTextViewPinyin = (TextView)findViewById(R.id.textview_pinyin);
        mTextViewExplain = (TextView)findViewById(R.id.textview_explain);

        // Must run after the flags are read from the extras, because it sets button visibility
        // from them, and after mSharedNewWordDAO is set, because the add/remove icon is chosen
        // from it.
        initButtonHandlers();

        mBookDBHelper = BookTableDatabaseHelper.getSharedInstance();
        if (mBookDBHelper != null) { // 從生字id取得生字內容，並顯示
            if (currentWordID != null) {
                mCrrNewWordInfo = mBookDBHelper.getNewWordInfo(currentWordID);
                showContent(mCrrNewWordInfo);
            }
        }

        // Runs after initButtonHandlers because it needs mBtnPrev, mBtnNext and
        // mBtnAddRemoveNewWord assigned.
        refreshButtons();

        if (currentWordID != null) {
            // The audio file is named after the word ID; initAudioPlayer resolves it under the
            // current book's folder.
            String audioFilename = String.format(Locale.getDefault(), "%s.mp3", currentWordID);
            initAudioPlayer(audioFilename);
        }
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback before releasing and clears the field so the player is not used after
        // release.
        if (mMediaPlayer != null)  {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 開始計算學習時間
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 儲存學習時間
        mCalEndStudyTime = Calendar.getInstance();
        // Integer division truncates to whole seconds, e.g. 90500 ms gives 90; the begin time is
        // always set, because onResume runs before onPause.
        long secondDiff = ((mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000);
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, secondDiff);
    }

    /**
     * Fills the views from one entry, choosing the traditional or simplified form from the global
     * language setting, and records the word as read; a null entry leaves the screen unchanged.
     */
    private void showContent(BookNewWordInfo newWordInfo) {
        if (newWordInfo == null) {
            return;
        }

        // 取得目前設定的語言
        GlobalSetting gs = GlobalSetting.getSharedInstance();
        boolean isTraditionalChinese = gs.isTraditionalChinese(this);

        // 顯示生字
        if (mTextViewNewWord != null) {
            mTextViewNewWord.setText(isTraditionalChinese ? newWordInfo.displayTC : newWordInfo.displaySC);
        }

        // 顯示注音
        if (mTextViewZhuyin != null) {
            mTextViewZhuyin.setText(newWordInfo.zhuyin);
        }

        // 顯示拼音
        if (mTextViewPinyin != null) {
            mTextViewPinyin.setText(newWordInfo.pinyin);
        }

        // 顯示生字解釋
        if (mTextViewExplain != null) {
            // Joins part of speech and explanation with a newline only when both are present, e.g.
            // "n." and "book" give "n.\nbook", while an explanation alone has no leading newline.
            String explainText = "";
            if (newWordInfo.partofspeech != null) {
                explainText += newWordInfo.partofspeech;
            }
            if (newWordInfo.explanation != null) {
                explainText += String.format("%s%s", explainText.length() > 0 ? "\n" : "", newWordInfo.explanation);
            }

            mTextViewExplain.setText(explainText);
        }

        // Mark the word as read
        if (mSharedNewWordDAO != null) {
            // Checking first keeps the same word from being inserted into the read list twice.
            if (!mSharedNewWordDAO.isWordRead(newWordInfo.id)) {
                mSharedNewWordDAO.insertReadWord(newWordInfo.id);
            }
        }
    }

	private void initButtonHandlers() {
		// 「回上頁」按鈕
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		// 「回目錄」按鈕
		ImageButton btnBackToCatalog = (ImageButton)findViewById(R.id.btn_back_to_catalog);
		if (btnBackToCatalog != null) {
			// Hidden unless opened from the catalog or the word book; it returns to the word book
			// in the first case and to the catalog otherwise.
			btnBackToCatalog.setVisibility(mIsFromCatalog || mIsFromWordbook? View.VISIBLE : View.GONE);
			btnBackToCatalog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    Intent intent;
                    if (mIsFromWordbook) {
                        intent = new Intent(VocabularyContentActivity.this, NewWordBookActivity.class);
                    } else {
                        intent = new Intent(VocabularyContentActivity.this, BookCatalogActivity.class);
                    }
					// With CLEAR_TOP, if the target is already in the back stack, the activities
					// above it, this one included, are finished.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}

		// 「回首頁」按鈕
		ImageButton btnHomepage = (ImageButton)findViewById(R.id.btn_homepage);
		if (btnHomepage != null) {
			btnHomepage.setVisibility(mIsFromCatalog || mIsFromWordbook? View.VISIBLE : View.GONE);
            // Opened from the word book, this button shows the bookshelf image and goes to
            // MainActivity; otherwise it goes to BookHomeActivity.
            btnHomepage.setBackgroundResource(mIsFromWordbook ? R.drawable.bt_bookshelf : R.drawable.bt_homepage);
			btnHomepage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    Intent intent;
                    if (mIsFromWordbook) {
                        intent = new Intent(VocabularyContentActivity.this, MainActivity.class);
                    } else {
                        intent = new Intent(VocabularyContentActivity.this, BookHomeActivity.class);
                    }
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		
		// 生詞解說
		ImageButton btnExplain = (ImageButton)findViewById(R.id.btn_voc_explain);
		if (btnExplain != null) {
			btnExplain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 跳至生詞解說
					Intent intent = new Intent(VocabularyContentActivity.this, VocabularyExplainActivity.class);
					startActivity(intent);
				}
			});
		}

        // 回到課文
        ImageButton btnToReading = (ImageButton)findViewById(R.id.btn_to_reading);
        if (btnToReading != null) {
            btnToReading.setVisibility(mShowToReading ? View.VISIBLE : View.GONE);
            btnToReading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is hidden when mShowToReading is false, and this check also
                    // ignores any click in that state.
                    if (!mShowToReading) {
                        return;
                    }
                    String currWordId = getCurrentWordID();
                    if (currWordId != null) {
                        // The lesson ID is the part of the word ID before the first "_d", e.g.
                        // "abc_d7" gives "abc"; an index of 0 or -1 means no usable prefix, so
                        // nothing happens.
                        final String suffix = "_d";
                        int indexOfSuffix = currWordId.indexOf(suffix);
                        if (indexOfSuffix > 0) {
                            String lessonId = currWordId.substring(0, indexOfSuffix);
                            // Stays at sentence 0 when the lesson text is missing or no parsed
                            // sentence contains the word's tag.
                            int bookSentenceIndex = 0;

                            GlobalSydBook gsb = GlobalSydBook.getSharedInstance();
                            String lessonContent = gsb.getLessonText(lessonId);

                            // 找出生字所在的句子
                            if (lessonContent != null) {
                                // The first parsed sentence whose original text contains
                                // "<newword=ID>" gives the sentence index passed on to the reading
                                // screen.
                                String newWordTag = String.format(Locale.getDefault(), "<newword=%s>", currWordId);
                                ArrayList<TagInfo> tagInfos = gsb.parsingContent(lessonContent);
                                if (tagInfos != null) {
                                    for (int i = 0; i < tagInfos.size(); i++) {
                                        TagInfo tagInfo = tagInfos.get(i);
                                        if (tagInfo.orgText != null && tagInfo.orgText.contains(newWordTag)) {
                                            bookSentenceIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }

                            // From the catalog, it returns to BookCatalogActivity with
                            // LaunchLessonIntent; otherwise it goes to MainActivity with
                            // LaunchBookIntent plus the current book ID, so that screen can open
                            // the book first.
                            if (mIsFromCatalog) {
                                Intent intent = new Intent(VocabularyContentActivity.this, BookCatalogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // 將課文id跟句子id傳給下一個activity
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("LaunchLessonIntent", true);
                                bundle.putString("LessonID", lessonId);
                                bundle.putInt("BookSentenceIndex", bookSentenceIndex);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(VocabularyContentActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // 將課文id跟句子id傳給下一個activity
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("LaunchBookIntent", true);
                                bundle.putString("BookID", gsb.getBookID());
                                bundle.putString("LessonID", lessonId);
                                bundle.putInt("BookSentenceIndex", bookSentenceIndex);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }

        // 讀音
        ImageButton btnSound = (ImageButton)findViewById(R.id.btn_sound);
        if (btnSound != null) {
            btnSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 播放聲音
                    onPlayStop();
                }
            });
        }

		// 漢字
		ImageButton btnHanzi = (ImageButton)findViewById(R.id.btn_hanzi);
		if (btnHanzi != null) {
			GlobalSetting gs = GlobalSetting.getSharedInstance();
			// INVISIBLE keeps the button's layout space, so the row does not shift when simplified
			// Chinese is set.
			btnHanzi.setVisibility(!gs.isTraditionalChinese(this)?View.INVISIBLE:View.VISIBLE);
			btnHanzi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 跳至漢字內容
					showHanziList();
				}
			});
		}

        // 「加入生字簿」按鈕
        mBtnAddRemoveNewWord = (ImageButton)findViewById(R.id.btn_addremove_word);
        if (mBtnAddRemoveNewWord != null) {
            if (mSharedNewWordDAO != null) {
                // The first icon shows whether the current word is already in the word book;
                // refreshButtons sets it again after each move.
                String currWordId = getCurrentWordID();
                mBtnAddRemoveNewWord.setBackgroundResource(
                        mSharedNewWordDAO.isWordExisted(currWordId) ? R.drawable.bt_removeword : R.drawable.bt_addword);
            }

            mBtnAddRemoveNewWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String currWordId = getCurrentWordID();

                    // Toggles membership for the current word, stamping new entries with the
                    // current date and time, and swaps the icon to match the new state.
                    if (mSharedNewWordDAO.isWordExisted(currWordId)) {
                        mSharedNewWordDAO.removeWord(currWordId); // Deleted the item

                        mBtnAddRemoveNewWord.setBackgroundResource(R.drawable.bt_addword);
                    } else {
                        mSharedNewWordDAO.insert(currWordId, GlobalHelper.getNowDateTime()); // Add new item

                        mBtnAddRemoveNewWord.setBackgroundResource(R.drawable.bt_removeword);
                    }
                }
            });
        }

        mBtnPrev = (ImageButton)findViewById(R.id.btn_prev);
        if (mBtnPrev != null) {
            mBtnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPrevWord();
                }
            });
        }

        mBtnNext = (ImageButton)findViewById(R.id.btn_next);
        if (mBtnNext != null) {
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextWord();
                }
            });
        }
	}

    /**
     * Enables prev above index 0 and next below the last index, e.g. at index 2 of 3 words prev is
     * on and next is off; with an empty list size-1 is -1, so both are off.
     */
    private void refreshButtons() {
        if (mBtnPrev != null) {
            mBtnPrev.setEnabled(mCurrentWordIndex > 0);
        }

        if (mBtnNext != null) {
            mBtnNext.setEnabled(mCurrentWordIndex >= 0 && mCurrentWordIndex < mArrayOfWordIDs.size() -1);
        }

        if (mBtnAddRemoveNewWord != null) {
            String currWordId = getCurrentWordID();
            if (mSharedNewWordDAO != null) {
                mBtnAddRemoveNewWord.setBackgroundResource(
                        mSharedNewWordDAO.isWordExisted(currWordId) ? R.drawable.bt_removeword : R.drawable.bt_addword);
            }
        }
    }

    /**
     * Returns null only when the index is out of range, which after onCreate means an empty list.
     */
    private String getCurrentWordID() {
        if (mCurrentWordIndex >= 0 && mCurrentWordIndex < mArrayOfWordIDs.size()) {
            return mArrayOfWordIDs.get(mCurrentWordIndex);
        }
        return null;
    }

    /**
     * Reloads and shows the entry at the current index and returns its ID so the caller can load
     * its audio; returns null for an empty list.
     */
    private String showCurrentWord() {
        String currWordId = getCurrentWordID();
        if (mBookDBHelper != null && currWordId != null) {
            mCrrNewWordInfo = mBookDBHelper.getNewWordInfo(currWordId);
            showContent(mCrrNewWordInfo);
        }

        return currWordId;
    }

    /**
     * Does nothing at the first word; otherwise it steps back, shows the entry, stops any playback
     * so mIsPlayingAudio is cleared, loads the new audio and refreshes the buttons.
     */
    private void showPrevWord() {
        if (mCurrentWordIndex > 0) {
            mCurrentWordIndex--;

            String currWordId = showCurrentWord();

            if (currWordId != null && currWordId.length() > 0) {
                // Load the audio file
                if (mIsPlayingAudio) {
                    onPlayStop(); // Stop any playing audio file before proceeding to previous part
                }

                String audioFilename = String.format(Locale.getDefault(), "%s.mp3", currWordId);
                initAudioPlayer(audioFilename);
            }

            // Set the status of buttons
            refreshButtons();
        }
    }

    /**
     * Mirror of showPrevWord that does nothing at the last word, including when the list is empty
     * because size-1 is then -1.
     */
    private void showNextWord() {
        if (mCurrentWordIndex < (mArrayOfWordIDs.size() - 1)) {
            mCurrentWordIndex++;

            String currWordId = showCurrentWord();

            if (currWordId != null && currWordId.length() > 0) {
                // Load the audio file
                if (mIsPlayingAudio) {
                    onPlayStop(); // Stop any playing audio file before proceeding to next part
                }

                String audioFilename = String.format(Locale.getDefault(), "%s.mp3", currWordId);
                initAudioPlayer(audioFilename);
            }

            // Set the status of buttons
            refreshButtons();
        }
    }

    /**
     * Splits the comma-separated characterIDs into a list and opens the character screen at the
     * first one, e.g. "a,b" gives ["a","b"] at index 0; it does nothing when there is no entry or
     * no IDs.
     */
    private void showHanziList() {
        if (mCrrNewWordInfo == null) {
            return;
        }
        if (mCrrNewWordInfo.characterIDs == null) {
            return;
        }

        String[] hanziIDs = mCrrNewWordInfo.characterIDs.split(",");
        ArrayList<String> arrayHanziIDs =  new ArrayList<>(Arrays.asList(hanziIDs));

        Intent intent = new Intent(VocabularyContentActivity.this, HanziContentActivity.class);

        // 將漢字id列表傳給下一個activity
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_FROM_CATALOG, false);
        bundle.putSerializable("HanziIDArray", arrayHanziIDs);
        bundle.putInt("HanziIDIndex", 0);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * For the same file name, ignoring case, it only rewinds. Otherwise it reuses or creates the
     * player, points it at storage/bookID/file and prepares it asynchronously. Errors are printed
     * and mAudioInitialized stays false, so playback never starts. Returns false only for a null
     * name.
     */
    private boolean initAudioPlayer(String audioFilename) {
        if (audioFilename == null) return false;

        if (mCurrentAudioFilename != null && mCurrentAudioFilename.compareToIgnoreCase(audioFilename) == 0) {
            // See if we already set the audio dataSource
            mMediaPlayer.seekTo(0);
            return true;
        }

        mCurrentAudioFilename = audioFilename;
        // Cleared so onPlayStop cannot start playback until onPrepared runs for the new file.
        mAudioInitialized = false;

        GlobalSydBook gsb = GlobalSydBook.getSharedInstance();
        String path = String.format("%s/%s/%s", StorageHelper.getAppStoragePath(this), gsb.getBookID(), audioFilename);

        if (mMediaPlayer != null) {
            // reset returns the player to the idle state, which setDataSource needs before a new
            // file can be loaded.
            mMediaPlayer.reset();
        } else {
            mMediaPlayer = new MediaPlayer();
        }
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(path);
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
                // Clears mIsPlayingAudio so the next tap on the sound button plays from the start
                // again.
                mMediaPlayer.start();
                mMediaPlayer.pause();

                mIsPlayingAudio = false;
            }
        });

        return true;
    }

    /**
     * A toggle for the sound button: while playing it pauses; otherwise, once preparation has
     * finished, it rewinds to 0 and starts. A tap before preparation finishes does nothing.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } else {
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        }
    }
}
