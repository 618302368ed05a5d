/*
 * Robolectric tests that drive the lesson screen through its own views and check what it shows,
 * saves and starts. Clicks go through performClick, and taps on text are real down and up touch
 * events aimed at a computed character, so the screen's own hit-testing picks the sentence or
 * word. Results are read back from the single highlight span, the seek bar, shared preferences,
 * the reading and bookmark DAOs and the intents the screen starts. Started intents are taken from
 * a queue one at a time, so each test must consume them in the order the screen started them. The
 * sentence constants and the click, progress, highlighted and tapFullText helpers are static so
 * that LessonAudioJobsTest can import them.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Jobs of the lesson screen (BookLessonActivity) that show and move through the text: reading,
 * sentences, lessons, words, font, bookmarks, the other parts and leaving, the jump from outside,
 * study time. Native graphics, so that taps on the text find their characters.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LessonJobsTest extends AppTestCase {
    /**
     * The four sentences of the first lesson, in order; the full text is exactly their
     * concatenation (checked in readLessonWholeTextOrOneSentence), so indexOf on the full text
     * gives each sentence's first character.
     */
    static final String S0 = "你好！", S1 = "你好！你是老師嗎？", S2 = "不是，我是學生。", S3 = "我叫王小明，你呢？";

    /**
     * performClick runs the view's click listener directly, with no touch events and no layout
     * needed.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Raw seek bar progress, in whatever scale the screen sets; tests only compare it with other
     * readings or with fixed numbers.
     */
    static int progress(Activity a) {
        return ((SeekBar) a.findViewById(R.id.seekbar_play_time)).getProgress();
    }

    /** The sentence highlighted in the full text. */
    static String highlighted(Activity a) {
        // The full text must be a Spanned, because the highlight is a span and not a separate
        // view.
        Spanned text = (Spanned) ((TextView) a.findViewById(R.id.textview_whole_content)).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one background span is required, so a highlight left behind on an earlier
        // sentence fails the test instead of being ignored.
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    /** Taps a text view on the character at offset, or below its text with x when offset < 0. */
    static void tap(TextView view, int offset, int x) {
        // Width 0 means the view has never been laid out, and its Layout may not exist yet; it is
        // measured and laid out at exactly 320 by 400 px so that character positions exist. That
        // width also places the taps at x 10 and x 300 in moveBetweenSentences inside the left and
        // right thirds (boundaries near 107 and 213).
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 320, 400);
        }
        Layout layout = view.getLayout();
        // Default y is the last pixel row, below the text, which is the tap used when offset is
        // negative.
        int y = view.getHeight() - 1;
        if (offset >= 0) {
            // the views report the character left of the boundary nearest to the tap
            x = (int) (layout.getPrimaryHorizontal(offset) + view.getPaint().measureText("中") * 3 / 4)
                    + view.getTotalPaddingLeft() - view.getScrollX();
            int line = layout.getLineForOffset(offset);
            // Vertical middle of the line holding the offset, converted to view coordinates the
            // same way as x.
            y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + view.getTotalPaddingTop() - view.getScrollY();
        }
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a short tap, not a long press; both go
        // straight to the view's dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the first character of the given text in the full text. */
    static void tapFullText(Activity a, String what) {
        TextView view = a.findViewById(R.id.textview_whole_content);
        // If the text is absent, indexOf gives -1, which tap treats as a tap below the text at x
        // 0.
        tap(view, view.getText().toString().indexOf(what), 0);
    }

    static SharedPreferences prefs(String name) {
        // Same named preference file the screen writes, so assertions see the values it saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The first lesson, past its first-visit help screen. */
    BookLessonActivity lesson() {
        BookLessonActivity lesson = openLesson(0);
        // getNextStartedActivity removes the help-screen intent from the queue, so later
        // nextStarted calls see only intents the test itself causes.
        assertEquals(LessonSplashActivity.class.getName(),
                shadowOf(lesson).getNextStartedActivity().getComponent().getClassName());
        return lesson;
    }

    static Intent nextStarted(Activity a, Class<?> cls, int requestCode) {
        // Takes one started-for-result record off the queue and checks its target and request
        // code; tests pass -1 for screens opened without a result.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Job 24 and the first-visit lesson help. */
    @Test
    public void readLessonWholeTextOrOneSentence() {
        BookLessonActivity lesson = openLesson(0);
        // the first visit shows the lesson help, once
        follow(lesson, LessonSplashActivity.class);
        // The read defaults to true, so the assertion also fails if the flag was never written.
        assertFalse(prefs("BookLessonActivity").getBoolean("ShowHelp", true));

        assertEquals("Hello", text(lesson, R.id.textview_title));
        assertEquals(S0 + S1 + S2 + S3, text(lesson, R.id.textview_whole_content));
        assertEquals(S0, highlighted(lesson));
        // The stored sentence count is keyed by the lesson id, here four for the four constants.
        assertEquals(4, prefs("LessonInfos").getInt("SentenceNumberb01u01", 0));
        Spanned full = (Spanned) ((TextView) lesson.findViewById(R.id.textview_whole_content)).getText();
        // The word inside S2 carries exactly one foreground colour span, and that span must begin
        // at the word's first character.
        int red = full.toString().indexOf("學生");
        ForegroundColorSpan[] colours = full.getSpans(red, red + 2, ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0xffe71a10, colours[0].getForegroundColor());
        assertEquals(red, full.getSpanStart(colours[0]));

        // sentence 1 has a picture, shown while btn_pic is on
        ImageView picture = lesson.findViewById(R.id.image_picture_view);
        assertEquals(View.GONE, picture.getVisibility());
        // Tapping S1 moves the highlight there and shows its picture; btn_pic then hides it and
        // switches its own drawable.
        tapFullText(lesson, S1);
        assertEquals(S1, highlighted(lesson));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        click(lesson, R.id.btn_pic);
        assertEquals(View.GONE, picture.getVisibility());
        assertEquals(R.drawable.bt_picturea, background(lesson, R.id.btn_pic));

        // one sentence at a time, with pinyin and translation
        click(lesson, R.id.btn_read_mode);
        // The read mode is saved as IsFullText false, and the two layouts swap visibility.
        assertFalse(prefs("BookLessonActivity").getBoolean("IsFullText", true));
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.layout_single_sentence_mode).getVisibility());
        assertEquals(View.GONE, lesson.findViewById(R.id.layout_full_text_mode).getVisibility());
        String single = text(lesson, R.id.textview_single_sentence);
        // The single-sentence text is the current sentence followed by its pinyin and translation;
        // btn_english then removes the translation.
        assertTrue(single, single.startsWith(S1) && single.contains("Nǐ hǎo! Nǐ shì lǎoshī ma?")
                && single.contains("Hello! Are you a teacher?"));
        click(lesson, R.id.btn_english);
        assertFalse(text(lesson, R.id.textview_single_sentence).contains("Hello!"));

        // the sentences shown are kept as read
        pause(lesson);
        // Sentence 0, highlighted on opening, and sentence 1, tapped, are the ones recorded as
        // read once the screen pauses.
        assertEquals("{0, 1}", ReadingFlagDAO.getSharedInstance().getReadingSentenceSet("b01u01"));
    }

    /** Job 26. */
    @Test
    public void moveBetweenSentences() {
        BookLessonActivity lesson = lesson();
        tapFullText(lesson, S2);
        assertEquals(S2, highlighted(lesson));
        // S2 starts at four seconds into the lesson audio, so tapping it also moves the current
        // time.
        assertEquals("0:00:04", text(lesson, R.id.textview_current_time));

        // the single-sentence view's right and left thirds
        click(lesson, R.id.btn_read_mode);
        TextView single = lesson.findViewById(R.id.textview_single_sentence);
        // Offset -1 taps below the text: x 300 is in the right third and moves on to S3, x 10 in
        // the left third moves back to S2.
        tap(single, -1, 300);
        assertTrue(single.getText().toString().startsWith(S3));
        tap(single, -1, 10);
        assertTrue(single.getText().toString().startsWith(S2));

        // dragging the seek bar pauses, moves to the sentence there and plays on
        click(lesson, R.id.btn_play);
        SeekBar bar = lesson.findViewById(R.id.seekbar_play_time);
        // The listener is called directly to stand in for a drag: start of tracking pauses
        // playback, and stop of tracking at progress 80 jumps to the sentence there, S3, and plays
        // again.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        assertEquals(R.drawable.bt_play, background(lesson, R.id.btn_play));
        bar.setProgress(80);
        drag.onStopTrackingTouch(bar);
        assertTrue(single.getText().toString().startsWith(S3));
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));
    }

    /** Job 27. */
    @Test
    public void previousAndNextLesson() {
        BookLessonActivity lesson = lesson();
        // The first lesson has no previous lesson, so only the next button is enabled.
        assertFalse(lesson.findViewById(R.id.btn_prev_lesson).isEnabled());
        assertTrue(lesson.findViewById(R.id.btn_next_lesson).isEnabled());
        // Setting an A point and playing before moving on lets the test check that the move clears
        // the A-B panel but keeps playback going.
        click(lesson, R.id.btn_setab);
        click(lesson, R.id.btn_play);

        click(lesson, R.id.btn_next_lesson);
        idle();
        assertEquals("Tea or Coffee", text(lesson, R.id.textview_title));
        assertEquals("你要喝茶還是咖啡？", highlighted(lesson));
        assertTrue(lesson.findViewById(R.id.btn_prev_lesson).isEnabled());
        assertTrue(lesson.findViewById(R.id.btn_next_lesson).isEnabled());
        // Leaving the lesson records only sentence 0, the one shown before the move.
        assertEquals("{0}", ReadingFlagDAO.getSharedInstance().getReadingSentenceSet("b01u01"));
        assertEquals(View.GONE, lesson.findViewById(R.id.panel_ab).getVisibility());
        // it keeps playing
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));
        // Progress must grow over a second of idle time, proving playback really continues in the
        // new lesson.
        int at = progress(lesson);
        idle(1000);
        assertTrue(progress(lesson) > at);

        click(lesson, R.id.btn_next_lesson);
        idle();
        assertEquals("Goodbye", text(lesson, R.id.textview_title));
        // The third lesson is the last, so next is disabled until going back.
        assertFalse(lesson.findViewById(R.id.btn_next_lesson).isEnabled());
        click(lesson, R.id.btn_prev_lesson);
        idle();
        assertEquals("Tea or Coffee", text(lesson, R.id.textview_title));
        assertTrue(lesson.findViewById(R.id.btn_next_lesson).isEnabled());
    }

    /** Job 29. */
    @Test
    public void tapNewWordOpensWordCard() {
        BookLessonActivity lesson = lesson();
        click(lesson, R.id.btn_play);
        // The word's first character is also offset 0 of the full text; tapping it pauses playback
        // and opens the word card.
        tapFullText(lesson, "你好");
        assertEquals(R.drawable.bt_play, background(lesson, R.id.btn_play));
        Intent card = nextStarted(lesson, VocabularyContentActivity.class, -1);
        assertEquals(BUILT_IN, card.getStringExtra("BookID"));
        assertEquals(0, card.getIntExtra("WordIDIndex", -1));
        assertFalse(card.getBooleanExtra("IsFromCatalog", true));
        assertFalse(card.getBooleanExtra("ShowToReading", true));
        assertEquals(Collections.singletonList("b01u01_d1_01"), card.getSerializableExtra("WordIDArray"));
        // The captured intent is used to start the card, which must show the tapped word.
        assertEquals("你好", text(start(VocabularyContentActivity.class, card), R.id.textview_new_word));

        // in the single-sentence view
        tapFullText(lesson, S3);
        click(lesson, R.id.btn_read_mode);
        TextView single = lesson.findViewById(R.id.textview_single_sentence);
        // The single-sentence text starts with S3, so an offset into S3 is also an offset into the
        // view's text.
        tap(single, S3.indexOf("小"), 0);
        card = nextStarted(lesson, VocabularyContentActivity.class, -1);
        assertEquals(Collections.singletonList("b01u01_d2_01"), card.getSerializableExtra("WordIDArray"));
    }

    /** Job 30. */
    @Test
    public void fontSize() {
        BookLessonActivity lesson = lesson();
        click(lesson, R.id.btn_font);
        AlertDialog dialog = latestDialog();
        ListView sizes = dialog.getListView();
        assertEquals("11", sizes.getAdapter().getItem(0));
        // The list's first entry is 11, and the checked position 3 is the current size before any
        // change.
        assertEquals(3, sizes.getCheckedItemPosition());
        sizes.performItemClick(null, 5, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, prefs("BookLessonActivity").getInt("FontIndex", -1));
        // The expected text size in pixels is 21 sp times scaledDensity, compared with a 0.01
        // tolerance because of float rounding.
        float px = 21 * lesson.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(px, ((TextView) lesson.findViewById(R.id.textview_whole_content)).getTextSize(), 0.01);
        assertEquals(px, ((TextView) lesson.findViewById(R.id.textview_single_sentence)).getTextSize(), 0.01);
    }

    /** Job 31. */
    @Test
    public void bookmarkSentences() {
        BookLessonActivity lesson = lesson();
        ReadingBookmarkDAO bookmarks = ReadingBookmarkDAO.getSharedInstance();
        click(lesson, R.id.btn_bookmark);
        // bt_markoff shows that the current sentence is bookmarked and the button would remove it;
        // bt_markadd that it is not.
        assertEquals(R.drawable.bt_markoff, background(lesson, R.id.btn_bookmark));
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.image_bookmark).getVisibility());
        assertEquals("{0}", bookmarks.getBookmark(BUILT_IN, "b01u01"));

        tapFullText(lesson, S2);
        assertEquals(R.drawable.bt_markadd, background(lesson, R.id.btn_bookmark));
        assertEquals(View.INVISIBLE, lesson.findViewById(R.id.image_bookmark).getVisibility());
        click(lesson, R.id.btn_bookmark);
        assertEquals("{0, 2}", bookmarks.getBookmark(BUILT_IN, "b01u01"));

        // Any character of a sentence selects it, so the punctuation at offset 2 still selects
        // sentence 0.
        tap(lesson.findViewById(R.id.textview_whole_content), 2, 0); // the "！" of sentence 0
        assertEquals(R.drawable.bt_markoff, background(lesson, R.id.btn_bookmark));
        click(lesson, R.id.btn_bookmark);
        assertEquals("{2}", bookmarks.getBookmark(BUILT_IN, "b01u01"));
        tapFullText(lesson, S2);
        click(lesson, R.id.btn_bookmark);
        // Removing the last bookmark leaves no entry at all, not an empty set.
        assertNull(bookmarks.getBookmark(BUILT_IN, "b01u01"));
    }

    /** Job 32. */
    @Test
    public void otherPartsNoteSettingsAndLeaving() {
        BookLessonActivity lesson = lesson();
        // Part classes in the order of the dialog's list, so list position i must open parts[i].
        Class<?>[] parts = {VocabularyListBActivity.class, HanziListActivity.class, GrammarListActivity.class,
                CultureActivity.class, PracticeListActivity.class, BookmarkListBActivity.class};
        for (int i = 0; i < parts.length; i++) {
            click(lesson, R.id.btn_others);
            AlertDialog dialog = latestDialog();
            dialog.getListView().performItemClick(null, i, i);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Only the bookmark list, at position 5, is started for a result, with request code
            // 1004.
            Intent part = nextStarted(lesson, parts[i], i == 5 ? 1004 : -1);
            assertEquals("b01u01", part.getStringExtra("LessonID"));
            assertFalse(part.getBooleanExtra("IsFromCatalog", true));
            if (i > 0) {
                assertEquals("Hello", part.getStringExtra("LessonTitle"));
            }
            if (i == 5) {
                // No bookmarks exist in this test, so the set string is empty braces.
                assertEquals("{}", part.getStringExtra("BookmarkSetString"));
                // a bookmark picked in the list jumps to its sentence
                shadowOf(lesson).receiveResult(part, Activity.RESULT_OK, new Intent().putExtra("ResultBookmarkIndex", 2));
                assertEquals(S2, highlighted(lesson));
            }
        }

        click(lesson, R.id.btn_note);
        Intent note = nextStarted(lesson, NoteActivity.class, -1);
        assertEquals("b01u01", note.getStringExtra("LessonID"));
        assertEquals(BUILT_IN, note.getStringExtra("BookID"));

        // the settings stop playback, which goes on when they close
        click(lesson, R.id.btn_play);
        click(lesson, R.id.btn_setting);
        assertEquals(R.drawable.bt_play, background(lesson, R.id.btn_play));
        // Settings are started with request code 1003, and even a cancelled result resumes
        // playback.
        Intent settings = nextStarted(lesson, ReadingSettingActivity.class, 1003);
        shadowOf(lesson).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.bt_pause, background(lesson, R.id.btn_play));

        // The four ways of leaving, with 0 standing for the hardware back key sent to onKeyDown.
        int[] ways = {R.id.btn_back, R.id.btn_homepage, R.id.btn_bookshelf, 0};
        Class<?>[] targets = {BookCatalogActivity.class, BookHomeActivity.class, MainActivity.class, BookCatalogActivity.class};
        for (int i = 0; i < ways.length; i++) {
            if (ways[i] != 0) {
                click(lesson, ways[i]);
            } else {
                lesson.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            // Equality with FLAG_ACTIVITY_CLEAR_TOP alone also checks that no other flag is set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(lesson, targets[i], -1).getFlags());
        }
    }

    /** Job 17. */
    @Test
    public void launchIntentOpensLessonAtSentence() {
        MainActivity main = startMain();
        installBuiltInBook(main);
        // The launch extras name the book, the second lesson and sentence index 1, so opening the
        // chain through home and catalog must land on that lesson's second sentence.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.LAUNCH_BOOK_INTENT, true)
                .putExtra("BookID", BUILT_IN).putExtra("LessonID", "b01u02").putExtra("BookSentenceIndex", 1));
        BookHomeActivity home = follow(main, BookHomeActivity.class);
        BookCatalogActivity catalog = follow(home, BookCatalogActivity.class);
        BookLessonActivity lesson = follow(catalog, BookLessonActivity.class);
        assertEquals("Tea or Coffee", text(lesson, R.id.textview_title));
        assertEquals("我要喝咖啡，謝謝。", highlighted(lesson));
    }

    /** Job 64. */
    @Test
    public void studyTimeCountedForLesson() throws InterruptedException {
        BookLessonActivity lesson = lesson();
        // A real sleep rather than idle time, so at least one unit of study time passes before
        // pause saves it.
        Thread.sleep(1100);
        pause(lesson);
        // the built-in book counts under the first retail book
        assertTrue(prefs("LearningRecords").getLong("StudyTimeMBLCECC002", 0) >= 1);
        assertFalse(prefs("LearningRecords").contains("StudyTime" + BUILT_IN));
    }
}
