/*
 * Shows one grammar item of a lesson at a time in a WebView and plays matching clips of the book's
 * grammar audio. The caller passes the book, the lesson and an ordered list of item keys.
 * showContent looks up the current key's text, parsingWaveTimeText turns its wavetime tags into
 * speaker links plus an overall begin and end time, and refreshWebContent loads the result. A
 * tapped speaker link is caught by the WebViewClient and sent to playIntervalAudio, which seeks
 * the single MediaPlayer; MyHandler then polls every 50 ms and pauses at the clip's end time.
 * Prev/next buttons move the index and redraw text, title and button states, and onResume/onPause
 * add the time on screen to the book's study record.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

/**
 * GrammarContentActivity
 *
 * 全文法頁面
 * 上一題 下一題，傳入 grammar_title_array
 *
 */

public class GrammarContentActivity extends AppCompatActivity {
    /**
     * Intent extra key for the book folder name under app storage. Without it, no speaker icon is
     * copied and web content resolves relative paths against the asset folder instead.
     */
    public final static String BOOK_ID_KEY = "BookID";
    private String mBookID = null;

    /**
     * Intent extra key; when true, the back-to-catalog and home buttons are shown.
     */
    public final static String IS_FROM_CATALOG = "IsFromCatalog";
    private boolean mIsFromCatalog = false;

    public final static String LESSON_TITLE = "LessonTitle";
    /**
     * Read from the plain "LessonID" extra. Its characters at index 4 and 5 give the lesson number
     * in the title, and the whole ID is used for the data lookup and is passed to the quiz.
     */
    private String mLessonID = null;
    private String mLessonTitle = null;

    public final static String GRAMMAR_TITLE_ARRAY_KEY = "GrammarTitleArray";
    /**
     * Ordered item keys. A key may embed a test ID in braces, followed by the display title.
     * mCurrentGrammarIndex indexes this list.
     */
    private ArrayList<String> mArrayOfGrammarItemNames = new ArrayList<String>(); // grammar1_title... (key)


    public final static String GRAMMAR_INDEX_KEY = "GrammarIndex";
    /**
     * When the list is not empty, the clamp in onCreate and the prev/next guards keep this between
     * 0 and size-1.
     */
    private int mCurrentGrammarIndex = 0;

    /**
     * Set in onResume and read in onPause to measure one stretch of time on screen.
     */
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    /* ### 播放語音
     *
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only by onPrepared; play requests are ignored until the player is prepared.
     */
    boolean mAudioInitialized = false;
    /**
     * Set when a clip starts and cleared by the poll loop, the completion listener or onPlayStop.
     * playIntervalAudio checks it to decide whether to retarget the running clip or start a new
     * one.
     */
    boolean mIsPlayingAudio = false;
    /**
     * Millisecond begin and end of the whole current item's audio, taken from its first and last
     * wavetime tags and set by showContent.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    /**
     * Millisecond position at which the poll loop pauses the current clip. At zero or below there
     * is no stop point, so playback runs on to completion.
     */
    private int mAudioIntervalEndTime;

    /**
     * Polling handler that holds the activity only through a weak reference, so queued messages
     * don't keep a finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GrammarContentActivity> mActivity;

        public MyHandler(GrammarContentActivity activity) {
            mActivity = new WeakReference<GrammarContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GrammarContentActivity theActivity = mActivity.get();
            if (theActivity == null) return;


            // The loop continues only while the player is playing. Once it is paused or stopped,
            // no new message is queued and polling ends by itself.
            if (msg.what == PLAYER_TIME_QUERY && theActivity.mMediaPlayer.isPlaying()) {
                int currentTime = theActivity.mMediaPlayer.getCurrentPosition();
                // onAudioTime turns false once the position reaches the interval end. For a clip
                // of 65300–67000, a poll at 67020 pauses the player.
                if (theActivity.onAudioTime(currentTime)) {
                    // reschedule the handler every 50ms
                    sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                } else {
                    theActivity.mMediaPlayer.pause();
                    if (theActivity.mIsPlayingAudio)
                        theActivity.mIsPlayingAudio = false;
                }
            }
        }
    }

    /**
     * The only handler for this activity. Pending polls are removed wherever code stops or pauses
     * playback, so a stale poll cannot act on the player.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static final int PLAYER_TIME_QUERY = 201;
    private static final long TIME_QUERY_INTERVAL = 50; // 50ms

    /* ##################################################
     * UI members
     */
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;

    /* ##################################################
     * LifeCycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_content);
        // Locks the screen to portrait only when the resource flag asks for it.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 讀取參數
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBookID = extras.getString(BOOK_ID_KEY, null);
            mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);

            mLessonTitle = extras.getString(LESSON_TITLE, null);
            mLessonID = extras.getString("LessonID", null);

            // A missing list becomes an empty list, so the later size checks work.
            mArrayOfGrammarItemNames = (ArrayList<String>) extras.getSerializable(GRAMMAR_TITLE_ARRAY_KEY);
            if (mArrayOfGrammarItemNames == null)
                mArrayOfGrammarItemNames = new ArrayList<String>();

            mCurrentGrammarIndex = extras.getInt(GRAMMAR_INDEX_KEY, 0); // default to first
            // An out-of-range index falls back to the first item; for example, index 5 with three
            // keys shows item 0.
            if (mCurrentGrammarIndex < 0 || mCurrentGrammarIndex >= mArrayOfGrammarItemNames.size()) {
                mCurrentGrammarIndex = 0;
            }
        }

        // copy the speaker icon into the book folder for web display
        if (mBookID != null) {
            // The icon is copied into the book folder because the generated img tags name it by
            // bare filename, resolved against the base URL set in refreshWebContent.
            String storagePath = StorageHelper.getAppStoragePath(this);
            String path = String.format("%s/%s", storagePath, mBookID);

            String targetFileName = this.getString(R.string.app_web_speaker_icon);
            String targetFilePath = String.format("%s/%s", path, targetFileName);

            // Copies only once; an existing file is kept as it is.
            if (!FileUtility.isFileExist(targetFilePath)) {
                AssetManager assetManager = getAssets();
                try {
                    InputStream in = assetManager.open(targetFileName);
                    File f = new File(path, targetFileName);
                    OutputStream out = new FileOutputStream(f);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        refreshGrammarTitle();

        // 攔截 renberio 連結，播放對應的語音區段
        WebView webView = (WebView) findViewById(R.id.webview_content);
        // Intercepts links inside the loaded content.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideDone = true;
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host != null && host.equals("renberio")) {
                    String query = uri.getQuery();
                    String fragment = uri.getFragment();
                    int beginTimeMills = Integer.valueOf(query);
                    int endTimeMills = Integer.valueOf(fragment);
                    // do play voice
                    playIntervalAudio(beginTimeMills, endTimeMills);
                } else {
                    // Returning false lets the WebView load any other link itself.
                    overrideDone = false;
                }

                return overrideDone;
            }
        });

        initButtonHandlers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // showContent must run before initAudioPlayer so that mAudioBeginTime is already set when
        // onPrepared seeks to it. The buttons were found in onCreate, so refreshPrevNextButtons
        // can set their state here.
        showContent();
        initAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ### 資源釋放
        if (mMediaPlayer != null) {
            // Stops playback and cancels polling before releasing, so no queued poll touches a
            // released player.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the start of the stretch that onPause measures.
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCalEndStudyTime = Calendar.getInstance();
        // Truncated to whole seconds; 2500 ms adds 2 s. The time is recorded only while the shared
        // book is open, under that book's ID.
        long timeDiff = mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis();
        long durationSeconds = timeDiff / 1000;

        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        if (sydBook.isBookOpened()) {
            LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, sydBook.getBookID(), durationSeconds);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through exit so that audio stops before the activity finishes.
            exit();
            done = true;
        }

        if (!done) {
            done = super.onKeyDown(keyCode, event);
        }

        return done;
    }

    /* #################################################
     * 內部 helper 函式
     */
    private void exit() {
        // Stops audio and cancels polling before finishing, so the poll loop does not outlive the
        // page.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }
        this.finish();
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1. The caller closes the streams.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    private void initButtonHandlers() {
        // Back / Top Back
        ImageButton ibtn = (ImageButton) findViewById(R.id.btn_back);
        if (ibtn != null) {
            ibtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });
        }

        // BackToCatalog
        ibtn = (ImageButton) findViewById(R.id.btn_back_to_catalog);
        if (ibtn != null) {
            // Catalog and home buttons are visible only when the page was opened from the catalog.
            ibtn.setVisibility(mIsFromCatalog ? View.VISIBLE : View.GONE); // 從目錄進入才顯示
            ibtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GrammarContentActivity.this, BookCatalogActivity.class);
                    // CLEAR_TOP: if the catalog is already in the task, the activities above it
                    // are closed rather than a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // BackToHome
        ibtn = (ImageButton) findViewById(R.id.btn_homepage);
        if (ibtn != null) {
            ibtn.setVisibility(mIsFromCatalog ? View.VISIBLE : View.GONE); // 從目錄進入才顯示
            ibtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GrammarContentActivity.this, BookHomeActivity.class); // 一律回 BookHome
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // TestLink
        ibtn = (ImageButton) findViewById(R.id.btn_test);
        if (ibtn != null) {
            ibtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchQuizActivity();
                }
            });
        }

        // 上一頁 button
        mBtnPrev = (ImageButton)findViewById(R.id.btn_prev);
        if (mBtnPrev != null) {
            mBtnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrevGrammar();
                }
            });
        }

        mBtnNext = (ImageButton)findViewById(R.id.btn_next);
        if (mBtnNext != null) {
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextGrammar();
                }
            });
        }
    }

    /**
     * Shows the lesson title, then replaces it with "Lesson N title" when both a lesson ID and a
     * braced item title exist.
     */
    private void refreshGrammarTitle() {
        TextView tvLesson = (TextView)findViewById(R.id.textview_lesson);
        if (tvLesson == null)
            return;

        if (mLessonTitle != null)
            tvLesson.setText(mLessonTitle);

        if (mLessonID != null) {
            // If those two characters are "07", num becomes 7 and the text reads "Lesson 7 助詞「が」".
            // When they don't parse, num stays 0.
            String numericPart = mLessonID.substring(4, 6);
            int num = 0;
            try {
                num = Integer.parseInt(numericPart);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            String title = getCurrentGrammarTitle();
            if (title != null) {
                String lessonNumberTitle = String.format(Locale.getDefault(), "Lesson %d %s", num, title);
                tvLesson.setText(lessonNumberTitle);
            }
        }
    }

    private void showContent() {
        // Buttons are refreshed before the early returns, so their state matches the index even
        // when no content is shown.
        refreshPrevNextButtons();

        if (mLessonID == null)
            return;

        if (mArrayOfGrammarItemNames == null)
            return;

        String key = mArrayOfGrammarItemNames.get(mCurrentGrammarIndex);
        if (key == null)
            return;

        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        if (sydBook != null) {
            // 先顯示文字資訊
            GlobalSetting globalSetting = GlobalSetting.getSharedInstance();
            boolean isTW = globalSetting.isTraditionalChinese(this);

            // Item text is fetched in traditional or simplified script according to the global
            // setting.
            String itemData = sydBook.getGrammarItemData(mLessonID, key, isTW);
            ArrayList<String> textAndTimes = parsingWaveTimeText(itemData);

            // 重設音訊時間
            mAudioBeginTime = 0;
            mAudioEndTime = 0;

            if (textAndTimes != null && textAndTimes.size() > 0) {
                refreshWebContent(textAndTimes.get(0));

                // The parse result is [text, begin ms, end ms].
                if (textAndTimes.size() > 2) {
                    mAudioBeginTime = Integer.parseInt(textAndTimes.get(1));
                    mAudioEndTime = Integer.parseInt(textAndTimes.get(2));
                }
            }
        }
    }

    /**
     * Returns the text between the first "{" and the following "}"; the example key gives
     * "G_03-04_ans20". Returns null when there is no brace pair, and then the test button does
     * nothing.
     */
    private String getCurrentGrammarTestID() {
        if (mArrayOfGrammarItemNames == null)
            return null;

        if (mCurrentGrammarIndex < 0 || mCurrentGrammarIndex >= mArrayOfGrammarItemNames.size())
            return null;

        String key = mArrayOfGrammarItemNames.get(mCurrentGrammarIndex);
        if (key == null)
            return null;

        String testID = null;

        if (key != null && key.length() > 0) {

            // 16.grammar3_title_{G_03-04_ans20}助詞「が」

            // find first { and }

            int openCurlyBracketPosition = key.indexOf("{", 0);
            if (openCurlyBracketPosition >= 0) {
                int closeCurlyBracketPosition = key.indexOf("}", openCurlyBracketPosition + 1);
                if (closeCurlyBracketPosition > openCurlyBracketPosition) {
                    testID = key.substring(openCurlyBracketPosition + 1, closeCurlyBracketPosition);
                }
            }
        }

        return testID;
    }

    /**
     * Returns everything after the closing brace; the example key gives "助詞「が」". Returns null
     * without a brace pair.
     */
    private String getCurrentGrammarTitle() {
        if (mArrayOfGrammarItemNames == null)
            return null;

        if (mCurrentGrammarIndex < 0 || mCurrentGrammarIndex >= mArrayOfGrammarItemNames.size())
            return null;

        String key = mArrayOfGrammarItemNames.get(mCurrentGrammarIndex);
        if (key == null)
            return null;


        String title = null;

        if (key != null && key.length() > 0) {

            // 16.grammar3_title_{G_03-04_ans20}助詞「が」

            // find first { and }

            int openCurlyBracketPosition = key.indexOf("{", 0);
            if (openCurlyBracketPosition >= 0) {
                int closeCurlyBracketPosition = key.indexOf("}", openCurlyBracketPosition + 1);
                if (closeCurlyBracketPosition > openCurlyBracketPosition) {
                    title = key.substring(closeCurlyBracketPosition + 1);
                }
            }
        }

        return title;
    }

    private void refreshWebContent(String grammarItemText) {
        WebView webView = (WebView) findViewById(R.id.webview_content);

        if (webView != null && grammarItemText != null) {

            String formattedText = GlobalHelper.formulateGrammarWebText(grammarItemText);

            // base url for loading images
            String url = null;
            // The base URL is the book folder, so the copied speaker icon and book images load;
            // without a book ID it is the app's asset folder.
            if (mBookID != null) {
                url = String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID);
            } else {
                url = "file:///android_asset/";
            }
            webView.loadDataWithBaseURL(url, formattedText, "text/html", "utf-8", "");
            // A transparent background lets the layout behind the WebView show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void refreshPrevNextButtons() {
        if (mBtnPrev != null) {
            mBtnPrev.setEnabled(mCurrentGrammarIndex > 0);
        }

        if (mBtnNext != null) {
            // With an empty list, size-1 is -1, so next is disabled. With a single item, prev and
            // next are both disabled.
            mBtnNext.setEnabled(mCurrentGrammarIndex >= 0 && mCurrentGrammarIndex < (mArrayOfGrammarItemNames.size() - 1));
        }
    }
    /**
     * Content is redrawn before the title, after the index changes.
     */
    private void showPrevGrammar() {
        if (mCurrentGrammarIndex > 0) {
            mCurrentGrammarIndex--;
            showContent();
            refreshGrammarTitle();
        }
    }

    private void showNextGrammar() {
        if (mCurrentGrammarIndex < mArrayOfGrammarItemNames.size() - 1) {
            mCurrentGrammarIndex++;
            showContent();
            refreshGrammarTitle();
        }
    }

    /**
     * Starts the quiz only for a key with a test ID and only while a book is open. The book ID and
     * SKU come from the shared book, not from mBookID.
     */
    private void launchQuizActivity() {
        String menuID = getCurrentGrammarTestID();
        if (menuID != null) {
            GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
            if (sydBook == null || !sydBook.isBookOpened())
                return; //### Exit1

            String bookID = sydBook.getBookID();
            String bookSku = sydBook.getBookSku();

            Intent intent = new Intent(this, PracticeQuizActivity.class);

            // Bundle for passing parameters
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsGrammarTest", true);  // true: grammar test
            // The quiz is told this page was not the catalog, so it does not return straight to
            // the catalog.
            bundle.putBoolean("IsFromCatalog", false); // do not return to BookCatalog directly

            bundle.putString("LessonID", mLessonID);
            bundle.putString("menu_id", menuID);
            bundle.putBoolean("ResumeProgress", false);

            bundle.putString("BookID", bookID);
            bundle.putString("BookSku", bookSku);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    // 解析文法內容中的文字與聲音標籤，並輸出聲音時間，供播放
    private ArrayList<String> parsingWaveTimeText(String rawText) {
        // Returns null only for null input; any other input yields three entries.
        if (rawText == null) {
            return null; // 沒資料可解析
        }

        StringBuilder sb = new StringBuilder();
        ArrayList<String> textAndTimes = null;

        double firstBegin = 0.0;
        double lastEnd = 0.0;

        int idx = 0;
        int openTag;
        boolean isFirst = true;

        // Each pass copies the plain text up to the next "<" and then handles one tag.
        while((openTag = rawText.indexOf("<", idx)) >= 0) {

            // append filtered text
            sb.append(rawText.subSequence(idx, openTag));
            idx = openTag;


            // "<wavetime=" is 10 characters, so idx then points at the begin minutes.
            if (rawText.startsWith("<wavetime=", idx)) {
                //<wavetime=m:s:c-m:s:c>

                idx = idx + 10;
                int colonPosition = rawText.indexOf(":", idx);
                if (colonPosition > 0) {
                    int min = Integer.valueOf(rawText.substring(idx, colonPosition));
                    idx = colonPosition + 1;
                    colonPosition = rawText.indexOf(":", idx);
                    if (colonPosition > 0) {
                        int sec = Integer.valueOf(rawText.substring(idx, colonPosition));
                        idx = colonPosition + 1;
                        int centiEndPosition = rawText.indexOf("-", idx);
                        if (centiEndPosition > 0) {
                            String centi = rawText.substring(idx, centiEndPosition);
                            int cent = Integer.valueOf(centi);

                            // construct begin time
                            double begin = (min * 60.0f) + sec + (cent * 0.1f);

                            // keep the first begin time
                            if (isFirst) {
                                isFirst = false;
                                firstBegin = begin;
                            }

                            idx = centiEndPosition + 1;
                            // another part
                            colonPosition = rawText.indexOf(":", idx);
                            if (colonPosition > 0) {
                                min = Integer.valueOf(rawText.substring(idx, colonPosition));
                                idx = colonPosition + 1;
                                colonPosition = rawText.indexOf(":", idx);
                                if (colonPosition > 0) {
                                    sec = Integer.valueOf(rawText.substring(idx, colonPosition));
                                    idx = colonPosition + 1;
                                    centiEndPosition = rawText.indexOf(">", idx);
                                    if (centiEndPosition > 0) {
                                        centi = rawText.substring(idx, centiEndPosition);
                                        cent = Integer.valueOf(centi);
                                        idx = centiEndPosition + 1;

                                        // construct end time
                                        lastEnd = (min * 60.0f) + sec + (cent * 0.1f);

                                        // The speaker link carries the times in ms: 65.3 s and
                                        // 67.0 s become ?65300#67000, which
                                        // shouldOverrideUrlLoading turns back into a play range.
                                        sb.append(String.format(Locale.getDefault(),
                                                " <a href=\"voctime://renberio/?%d#%d\"><img " +
                                                        "style=\"vertical-align:text-bottom;\" " +
                                                        "src=\"%s\" width=\"40pt\" " +
                                                        "></a>",
                                                (int)(begin * 1000.0),
                                                (int)(lastEnd * 1000.0),
                                                this.getString(R.string.app_web_speaker_icon))
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                // consume this </wavetime>
                int closeWaveTimePos = rawText.indexOf("</wavetime>", idx);
                if (closeWaveTimePos > 0) {
                    idx = closeWaveTimePos + 11;
                }

            } else { // other tags
                // find '>'
                idx = idx + 1;
                int closeTagMarkPos = rawText.indexOf(">", openTag);
                if (closeTagMarkPos > 0) {
                    idx = closeTagMarkPos + 1;
                }

                String aTag = rawText.substring(openTag, idx);
                sb.append(aTag);
            }

        }

        String text = sb.toString();
        // When the text has no wavetime tags, both times come out as "0".
        textAndTimes = new ArrayList<String>();
        textAndTimes.add(text);

        String beginTime = String.format(Locale.getDefault(), "%d", (int)(firstBegin * 1000.0));
        String endTime = String.format(Locale.getDefault(), "%d", (int)(lastEnd * 1000.0));

        textAndTimes.add(beginTime);
        textAndTimes.add(endTime);

        return textAndTimes;
    }

    /**
     * Needs an open book, and plays <storage>/<bookID>/grammar.mp3. An existing player is reused
     * through reset. prepareAsync returns at once and mAudioInitialized is set later in
     * onPrepared. Errors are only logged, which leaves the player unprepared so play requests stay
     * ignored.
     */
    private boolean initAudioPlayer() {
        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        if (!sydBook.isBookOpened())
            return false; //### Exit1

        String bookID = sydBook.getBookID();
        if (bookID == null)
            return false; //### Exit1

        // <storage>/<BookID>/grammar.mp3
        String storagePath = StorageHelper.getAppStoragePath(this);
        String path = String.format("%s/%s/grammar.mp3", storagePath, bookID);

        if (mMediaPlayer != null) {
            // reset() puts the MediaPlayer back into the Idle state for reuse
            mMediaPlayer.reset();
        } else {
            mMediaPlayer = new MediaPlayer();
        }

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks the player ready and parks it at the current item's begin time.
                mAudioInitialized = true;

                // set to begin position
                mMediaPlayer.seekTo(mAudioBeginTime);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // move back to begin time, and pause
                mMediaPlayer.start();
                mMediaPlayer.pause();
                mMediaPlayer.seekTo(mAudioBeginTime);
                if (mIsPlayingAudio)
                    mIsPlayingAudio = false;
            }
        });

        return true;
    }

    /**
     * Returns true to keep polling and false once the interval end is reached. An end time of zero
     * or below never stops the loop.
     */
    private boolean onAudioTime(int currentTime) {
        boolean bConsume = true;

        if (mAudioIntervalEndTime > 0) {
            if (currentTime >= mAudioIntervalEndTime)
                bConsume = false; //### Exit1
        }

        return bConsume;
    }

    /**
     * Toggles playback of the whole item, from mAudioBeginTime to mAudioEndTime. When audio is
     * playing it pauses; otherwise it restarts from the beginning.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else {
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }
                mMediaPlayer.seekTo(mAudioBeginTime);

                // set interval end time
                mAudioIntervalEndTime = mAudioEndTime;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    public void playIntervalAudio(int beginTime, int endTime) {
        // While a clip is playing, this seeks and moves the stop point. The poll loop already
        // running picks up the new end time, so no second loop is queued.
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()) {
                // try to change interval directly
                mMediaPlayer.seekTo(beginTime);
            }

            // update interval end time
            mAudioIntervalEndTime = endTime;

        } else {
            // Nothing plays until the player is prepared. Any stale poll is cancelled before
            // seeking, and a fresh loop is started with the new stop point.
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;

                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }
                mMediaPlayer.seekTo(beginTime);

                // set interval end time
                mAudioIntervalEndTime = endTime;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }
}
