/*
 * Shows one lesson's culture text in a WebView, lets the reader switch it between Chinese and
 * English, and records how long the screen stayed in front as study time for the current book.
 * onCreate reads the Intent extras, labels the screen, loads both language texts from
 * GlobalSydBook and wires the buttons. onPostCreate then renders the text. The language button
 * flips mShowChinese and renders again. onResume and onPause bracket each foreground interval and
 * hand its length to LearningRecordsHelper.
 */
package tw.com.renberio.dangdai;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CultureActivity extends AppCompatActivity {

    /**
     * Keys the caller puts in the launching Intent; the lesson ID extra is read with the literal
     * key "LessonID" instead.
     */
    public static final String IS_FROM_CATALOG = "IsFromCatalog";
    public static final String LESSON_TITLE = "LessonTitle";

    /**
     * Set in onResume and read in onPause to time a single foreground interval.
     */
    private Calendar mCalBeginStudyTime;
    private Calendar mCalEndStudyTime;

    private boolean mIsFromCatalog = false;
    private String mLessonTitle = null;
    private String mLessonID = null;
    private String mBookID = null;
    /**
     * Chinese is shown first; only the language button changes this flag.
     */
    private boolean mShowChinese = true;
    /**
     * Filled in onCreate from entries 0 and 1 of the culture data; either can stay null if the
     * data is missing or too short.
     */
    private String mChineseContent = null;
    private String mEnglishContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_culture);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsFromCatalog = bundle.getBoolean(IS_FROM_CATALOG, false);
            mLessonTitle = bundle.getString(LESSON_TITLE, null);
            mLessonID = bundle.getString("LessonID", null);
        }

        TextView textView = findViewById(R.id.textview_lesson);
        if (textView != null) {
            // A title passed in takes priority; otherwise a "Lesson N" label is built from the
            // lesson ID, which must have at least six characters for substring(4, 6).
            if (mLessonTitle != null) {
                textView.setText(mLessonTitle);
            } else if (mLessonID != null) {
                int lessonIndex = 0;
                // The characters at indexes 4 and 5 are shown as the lesson number, e.g. "07"
                // parses to 7 and shows "Lesson 7"; non-digits keep the default and show "Lesson
                // 0".
                String lessonString = mLessonID.substring(4, 6);
                try {
                    lessonIndex = Integer.parseInt(lessonString);
                } catch (NumberFormatException exception) {
                    // default: 0
                }
                textView.setText(String.format(Locale.getDefault(), "Lesson %d", lessonIndex));
            }
        }

        GlobalSydBook sydBook = GlobalSydBook.getSharedInstance();
        if (sydBook != null) {
            // Taken whenever the shared book exists, even with no lesson ID, because onPause and
            // the WebView base URL both use it.
            mBookID = sydBook.getBookID();
            if (mLessonID != null) {
                boolean showTraditionalChinese = GlobalSetting.getSharedInstance().isTraditionalChinese(this);
                // The script follows the global traditional/simplified setting; entry 0 is the
                // Chinese text and entry 1, when present, the English text.
                ArrayList<String> cultureTexts = sydBook.getCultureItemData(mLessonID, showTraditionalChinese);
                if (cultureTexts != null && cultureTexts.size() > 0) {
                    mChineseContent = cultureTexts.get(0);
                    if (cultureTexts.size() > 1) {
                        mEnglishContent = cultureTexts.get(1);
                    }
                }
            }
        }

        initButtonHandlers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Rendering waits until after onCreate has filled both content fields.
        showContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, so each time the screen returns to the front is timed on its own.
        mCalBeginStudyTime = Calendar.getInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mCalEndStudyTime = Calendar.getInstance();
        // Whole seconds, truncated by integer division: 2,500 ms elapsed gives 2. Android calls
        // onResume before onPause, so the begin time is already set.
        long duration = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, duration);
    }

    private void initButtonHandlers() {
        ImageButton imageButton = findViewById(R.id.btn_back);
        if (imageButton != null) {
            // From the catalog the button shows the contents icon; in both cases a tap only
            // finishes this activity.
            imageButton.setBackgroundResource(mIsFromCatalog ? R.drawable.bt_contents : R.drawable.bt_back);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        imageButton = findViewById(R.id.btn_homepage);
        if (imageButton != null) {
            // The home button appears only when opened from the catalog, and the click handler
            // checks the same flag again.
            imageButton.setVisibility(mIsFromCatalog ? View.VISIBLE : View.GONE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mIsFromCatalog) {
                        return;
                    }
                    Intent intent = new Intent(CultureActivity.this, BookHomeActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP: if BookHomeActivity is already in this task, the
                    // activities above it are closed and no second copy is stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        final ImageButton btnLanguage = findViewById(R.id.btn_language);
        if (btnLanguage != null) {
            // The icon shows the language a tap would switch to, so bt_english appears while
            // Chinese is on screen.
            btnLanguage.setBackgroundResource(mShowChinese ? R.drawable.bt_english : R.drawable.bt_chinese);
            btnLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowChinese = !mShowChinese;
                    btnLanguage.setBackgroundResource(mShowChinese ? R.drawable.bt_english : R.drawable.bt_chinese);
                    showContent();
                }
            });
        }
    }

    private void showContent() {
        String webText = mShowChinese ? mChineseContent : mEnglishContent;
        refreshWebContent(webText);
    }

    private void refreshWebContent(String html) {
        // A null text returns early, so switching to a language with no content leaves the last
        // page visible.
        if (html == null) {
            return;
        }

        WebView webView = findViewById(R.id.webview_content);
        if (webView != null) {
            html = GlobalHelper.formulateGrammarWebText(html);
            // The base URL is the book's folder in app storage, so relative image and link paths
            // in the HTML resolve inside that folder.
            webView.loadDataWithBaseURL(String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID),
                    html, "text/html", "utf-8", "");
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
