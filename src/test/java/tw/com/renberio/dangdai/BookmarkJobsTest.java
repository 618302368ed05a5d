/*
 * Tests the three bookmark screens: lessons with bookmarks (reached through learning records),
 * bookmarks of one lesson (reached from the lesson screen), and bookmarks of a volume (reached
 * from the main screen). Bookmarks are written straight into the shared ReadingBookmarkDAO as sets
 * of sentence indexes in braces such as "{1, 3}". After each pick, delete or clear, the DAO is
 * read back. Results are passed by hand: the child screen finishes, returnResult gives its result
 * to the parent, and the parent's next started intent is followed. shown turns a screen into the
 * list of texts it shows, and the checks look in that list.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs 57, 60, 61: bookmarks by lesson, of a volume, of one lesson. */
public class BookmarkJobsTest extends AppTestCase {
    /**
     * Book ID under which all bookmarks in these tests are stored.
     */
    private static final String BID = BUILT_IN;

    /** Texts of the shown TextViews of the screen, laid out on a phone-sized window. */
    static List<String> shown(Activity screen) {
        // Measures and lays out the content root at a fixed 1080 by 1920 pixels before the walk. A
        // ListView adds its row views only during layout, so without this step the rows would be
        // missing.
        View root = screen.findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /**
     * Walks the views depth first, in child order, and skips any view that is not VISIBLE along
     * with everything under it. A TextView, which includes a Button, gives its text and its
     * children are not visited.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The sentence the lesson highlights in its full text. */
    static String highlighted(BookLessonActivity lesson) {
        // Takes the first BackgroundColorSpan over the whole text and returns the trimmed text it
        // covers. It throws if there is no such span or the text is not Spanned.
        Spanned text = (Spanned) ((TextView) lesson.findViewById(R.id.textview_whole_content)).getText();
        BackgroundColorSpan span = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
    }

    /** Hands the result the child screen finished with to the parent that started it for a result. */
    static void returnResult(Activity parent, Activity child) {
        // Fails unless the child has already finished itself.
        assertTrue(child.isFinishing());
        // The child's own starting intent is used as the request when the result code and data are
        // delivered. idle then runs whatever the parent posts in response.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void clickRow(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listview1);
        // Passes the adapter's item ID for the position, as a real click would. The clicked view
        // is null.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    @Test
    public void bookmarksByLessonFromRecordsJumpToTheLesson() {
        MainActivity main = startMain();
        // Sentences 1 and 3 of lesson b01u01 are bookmarked before the book opens.
        ReadingBookmarkDAO.getSharedInstance().updateBookmark(BID, "b01u01", "{1, 3}");
        BookHomeActivity home = openBuiltInBook(main);
        LearningRecordsActivity records = open(home, R.id.btn_records, LearningRecordsActivity.class);
        BookmarkCatalogActivity catalog = open(records, R.id.btn_bookmark, BookmarkCatalogActivity.class);
        assertTrue(shown(catalog).contains("你好"));

        BookmarkListBActivity list = openRow(catalog, 0, BookmarkListBActivity.class);
        List<String> rows = shown(list);
        assertTrue(rows.toString(), rows.contains("你好！你是老師嗎？"));
        assertTrue(rows.contains("我叫王小明，你呢？"));
        clickRow(list, 2);
        returnResult(catalog, list);

        // The catalogue goes back to the book's home with CLEAR_TOP. The test delivers that intent
        // through onNewIntent, and the home then starts the catalogue and the catalogue starts the
        // lesson, each followed in turn.
        Intent back = shadowOf(catalog).getNextStartedActivity();
        assertEquals(BookHomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        home.onNewIntent(back);
        BookCatalogActivity lessons = follow(home, BookCatalogActivity.class);
        BookLessonActivity lesson = follow(lessons, BookLessonActivity.class);
        idle();
        assertEquals("我叫王小明，你呢？", highlighted(lesson));
        // the catalogue, recreated (e.g. turned), stays on screen
        shadowOf(lesson).clearNextStartedActivities();
        controller(lessons).recreate();
        idle();
        // The queue checked is the catalogue's own. Recreating the catalogue must not send it into
        // the lesson again.
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }

    /**
     * Opens the lesson's other-actions dialog, picks item 5, confirms, and returns the bookmark
     * list the lesson then starts.
     */
    private BookmarkListBActivity lessonBookmarks(BookLessonActivity lesson) {
        lesson.findViewById(R.id.btn_others).performClick();
        shadowOf(latestDialog()).clickOnItem(5);
        confirm(DialogInterface.BUTTON_POSITIVE);
        return follow(lesson, BookmarkListBActivity.class);
    }

    @Test
    public void bookmarksOfOneLessonPickDeleteClear() {
        MainActivity main = startMain();
        ReadingBookmarkDAO dao = ReadingBookmarkDAO.getSharedInstance();
        dao.updateBookmark(BID, "b01u01", "{2}");
        BookLessonActivity lesson = openRow(openCatalog(openBuiltInBook(main), R.id.btn_readit), 0,
                BookLessonActivity.class);
        idle();
        // Right after opening, the current sentence is sentence 0. Bookmarking it adds 0 in sorted
        // order, so {2} becomes {0, 2}.
        lesson.findViewById(R.id.btn_bookmark).performClick();
        assertEquals("{0, 2}", dao.getBookmark(BID, "b01u01"));

        BookmarkListBActivity list = lessonBookmarks(lesson);
        List<String> rows = shown(list);
        // The lesson's English title is the third text from the end.
        assertEquals(rows.toString(), "Hello", rows.get(rows.size() - 3));
        assertTrue(rows.contains("你好！"));
        assertTrue(rows.contains("不是，我是學生。"));
        // Rows 1 and 2 are the first and second bookmarks, sentences 0 and 2, as the highlights
        // here and after the delete show.
        clickRow(list, 2);
        returnResult(lesson, list);
        assertEquals("不是，我是學生。", highlighted(lesson));
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.image_bookmark).getVisibility());

        // deleting the picked one and then picking another: the lesson keeps no deleted bookmark
        list = lessonBookmarks(lesson);
        View delete = list.findViewById(R.id.btn_delete);
        // Delete stays disabled until a row is selected.
        assertFalse(delete.isEnabled());
        ((ListView) list.findViewById(R.id.listview1)).getChildAt(2).findViewById(R.id.btn_selection).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Removing sentence 2 from {0, 2} leaves {0}.
        assertEquals("{0}", dao.getBookmark(BID, "b01u01"));
        assertFalse(shown(list).contains("不是，我是學生。"));
        clickRow(list, 1);
        returnResult(lesson, list);
        assertEquals("你好！", highlighted(lesson));
        // Tapping the bookmark button on sentence 0 removes the last bookmark. An empty set is
        // stored as no entry at all: the DAO returns null, not "{}".
        lesson.findViewById(R.id.btn_bookmark).performClick();
        assertNull(dao.getBookmark(BID, "b01u01"));

        // clearing, then Back: the lesson reloads its bookmarks
        lesson.findViewById(R.id.btn_bookmark).performClick();
        list = lessonBookmarks(lesson);
        list.findViewById(R.id.btn_clear).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(dao.getBookmark(BID, "b01u01"));
        assertTrue(shown(list).contains("No bookmarks."));
        list.findViewById(R.id.btn_back).performClick();
        returnResult(lesson, list);
        // Back also returns a result. The lesson then reloads and hides the bookmark image,
        // because no bookmarks remain.
        assertEquals(View.INVISIBLE, lesson.findViewById(R.id.image_bookmark).getVisibility());
    }

    @Test
    public void bookmarksOfAVolumeFromTheMainScreen() {
        MainActivity main = startMain();
        ReadingBookmarkDAO dao = ReadingBookmarkDAO.getSharedInstance();
        dao.updateBookmark(BID, "b01u01", "{1, 2}");
        dao.updateBookmark(BID, "b01u02", "{1}");
        installBuiltInBook(main);
        BookmarksActivity volumes = open(main, R.id.btn_bookmarks, BookmarksActivity.class);
        assertTrue(shown(volumes).contains("Book 1-1"));
        BookmarkListAActivity list = openRow(volumes, 0, BookmarkListAActivity.class);
        List<String> rows = shown(list);
        // Both lessons are listed as group headers, each followed by its bookmarked sentences.
        assertTrue(rows.toString(), rows.containsAll(List.of("Lesson 1", "你好！你是老師嗎？", "不是，我是學生。", "Lesson 2")));

        // The language button saves code 1 and the rows redraw in simplified characters.
        list.findViewById(R.id.btn_language).performClick();
        assertEquals(1, GlobalSetting.getSharedInstance().getLanguageCode(list));
        assertTrue(shown(list).contains("你好！你是老师吗？"));

        ExpandableListView groups = list.findViewById(R.id.expandableListView);
        // Visible child 2 is the second bookmark of lesson 1, sentence 2, so deleting it leaves
        // {1}.
        groups.getChildAt(2).findViewById(R.id.btn_selection).performClick();
        list.findViewById(R.id.btn_delete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{1}", dao.getBookmark(BID, "b01u01"));
        assertFalse(shown(list).contains("不是，我是学生。"));

        // Clicking child 1, the remaining sentence, starts the main screen. The test hands that
        // intent over through onNewIntent, and the main screen then opens home, catalogue and
        // lesson in turn.
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        Intent jump = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
        main.onNewIntent(jump);
        BookHomeActivity home = follow(main, BookHomeActivity.class);
        idle();
        BookLessonActivity lesson = follow(follow(home, BookCatalogActivity.class), BookLessonActivity.class);
        idle();
        assertEquals("你好！你是老师吗？", highlighted(lesson));

        // Clear removes the bookmarks of every lesson in the volume, not only those shown under
        // one group.
        list.findViewById(R.id.btn_clear).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(dao.getBookmark(BID, "b01u01"));
        assertNull(dao.getBookmark(BID, "b01u02"));
        assertTrue(shown(list).contains("No bookmarks."));

        // the book's home, recreated, does not open the lesson again
        shadowOf(lesson).clearNextStartedActivities();
        controller(home).recreate();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bookmarksOfAVolumeWhoseBookIsNotReady() {
        MainActivity main = startMain();
        // Only book MBLCECC002 has a bookmark. Its content is not ready, so opening its volume
        // shows the failure dialog, and the neutral button closes the list.
        ReadingBookmarkDAO.getSharedInstance().updateBookmark("MBLCECC002", "b01u01", "{0}");
        BookmarkListAActivity list = openRow(open(main, R.id.btn_bookmarks, BookmarksActivity.class), 0,
                BookmarkListAActivity.class);
        assertEquals(list.getString(R.string.msg_fail_to_open_content), shadowOf(latestDialog()).getMessage());
        confirm(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(list.isFinishing());
    }
}
