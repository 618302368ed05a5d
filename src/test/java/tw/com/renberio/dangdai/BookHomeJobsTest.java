/*
 * Drives the app from the shelf on the main screen into the book's home screen and its six section
 * catalogues, and checks the intents, views and shared singletons that result. Each test starts
 * the main screen and gets the built-in book onto the shelf. It then follows each start by hand:
 * it reads the next started intent from the shadow and builds or starts the target itself. The
 * home screen, the book database helper and the opened-book singleton share state, so the tests
 * check them together when a book opens and again after the home screen is destroyed.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 7, 21, 22, 23: opening a book from the shelf, its home screen and its catalogues. */
public class BookHomeJobsTest extends AppTestCase {
    /**
     * Expected lesson rows of the built-in book, in list order: lesson ID, traditional title,
     * simplified title, English title. So MENU[2] is the row at position 2, lesson b01u03.
     */
    private static final String[][] MENU = {
            {"b01u01", "你好", "你好", "Hello"},
            {"b01u02", "喝茶還是咖啡", "喝茶还是咖啡", "Tea or Coffee"},
            {"b01u03", "再見", "再见", "Goodbye"}};

    /**
     * Clicks the cover of the first shelf cell and returns the next intent in the shadow's queue.
     * Robolectric removes each intent it returns, so successive calls see successive starts.
     */
    private static Intent tapCover(MainActivity main) {
        shelfCell(main, 0).findViewById(R.id.btn_book_cover).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void coverOpensTheBookHomeWithItsDatabaseAndContentFile() {
        MainActivity main = startMain();
        installBuiltInBook(main);
        Intent intent = tapCover(main);
        assertEquals(main.getString(R.string.msg_please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals(BookHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BUILT_IN_SKU, intent.getStringExtra("BookSku"));
        // a second tap while the book is opening starts nothing
        assertEquals(HelpActivity.class.getName(), tapCover(main).getComponent().getClassName());

        // The captured intent is replayed into a home activity that setup() brings to the resumed
        // state. idle() then runs the queued work before the database is checked.
        ActivityController<BookHomeActivity> controller = Robolectric.buildActivity(BookHomeActivity.class, intent).setup();
        idle();
        BookHomeActivity home = controller.get();
        BookTableDatabaseHelper db = BookTableDatabaseHelper.getSharedInstance();
        assertTrue(db.isDatabaseOpen());
        assertEquals(Arrays.asList("b01u01", "b01u02", "b01u03"), db.getArrayOfLessonIDs());
        // In the built-in book's database, lesson b01u01 has three vocabulary entries and b01u02
        // has one.
        assertEquals(3, GlobalBookHelper.getSharedInstance().getTotalNumberOfVocabularies(home, "b01u01"));
        assertEquals(1, GlobalBookHelper.getSharedInstance().getTotalNumberOfVocabularies(home, "b01u02"));
        assertTrue(GlobalSydBook.getSharedInstance().isBookOpened());
        assertEquals(BUILT_IN, GlobalSydBook.getSharedInstance().getBookID());
        assertEquals(GlobalBookHelper.getSharedInstance().getBookDescriptionFromBookID(BUILT_IN),
                text(home, R.id.textview_book_info));
        assertEquals(R.drawable.book_trial, background(home.findViewById(R.id.image_book_cover)));

        // The bookshelf button only finishes the home screen. The book and its database stay open
        // until the controller drives it through pause, stop and destroy.
        home.findViewById(R.id.btn_bookshelf).performClick();
        assertTrue(home.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(GlobalSydBook.getSharedInstance().isBookOpened());
        assertFalse(db.isDatabaseOpen());
        // Delivers a cancelled result for the home intent back to the main screen. After that a
        // cover tap starts the home screen again, unlike the second tap made while the book was
        // still opening.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(BookHomeActivity.class.getName(), tapCover(main).getComponent().getClassName());
    }

    @Test
    public void aBrokenBookShowsTheFailureAndCloses() {
        MainActivity main = startMain();
        installBuiltInBook(main);
        File folder = new File(StorageHelper.getAppStoragePath(main), BUILT_IN);
        // Takes the quick-guide intent off the queue, so the next intent read is the one the cover
        // starts.
        shadowOf(main).getNextStartedActivity(); // the quick guide
        Intent intent = tapCover(main);
        // first the content file is gone, then the database as well
        for (String broken : new String[] {"-01-03.syd", "-01-03.sqlite"}) {
            assertTrue(new File(folder, BUILT_IN_SKU + broken).delete());
            BookHomeActivity home = start(BookHomeActivity.class, intent);
            AlertDialog dialog = latestDialog();
            assertEquals(main.getString(R.string.msg_fail_to_open_content), message());
            assertFalse(GlobalSydBook.getSharedInstance().isBookOpened());
            // While the failure dialog is up, the read button starts nothing.
            home.findViewById(R.id.btn_readit).performClick();
            assertNull(shadowOf(home).getNextStartedActivity());
            // The dialog's neutral button is what closes the home screen.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertTrue(home.isFinishing());
        }
    }

    /**
     * Checks the two checkbox backgrounds, the switch background and whether the character button
     * is enabled (only in traditional mode, tc). It also checks the LanguageCode saved in
     * GlobalSettings: 0 for traditional, 1 for simplified. An unset code reads as 0.
     */
    private static void assertLanguage(BookHomeActivity home, int t, int s, int sw, boolean tc) {
        assertEquals(t, background(home.findViewById(R.id.checkbox_t_chinese)));
        assertEquals(s, background(home.findViewById(R.id.checkbox_s_chinese)));
        assertEquals(sw, background(home.findViewById(R.id.switch_chinese)));
        assertEquals(tc, home.findViewById(R.id.btn_chword).isEnabled());
        assertEquals(tc ? 0 : 1, home.getSharedPreferences("GlobalSettings", 0).getInt("LanguageCode", 0));
    }

    /**
     * Builds a fresh row view from the adapter, so the result does not depend on which rows the
     * ListView has laid out.
     */
    private static String rowTitle(Activity catalog, int position, int textId) {
        ListView list = catalog.findViewById(R.id.listview1);
        return text(list.getAdapter().getView(position, null, list), textId);
    }

    @Test
    public void traditionalOrSimplifiedIsChosenAndKept() {
        BookHomeActivity home = openBuiltInBook(startMain());
        assertLanguage(home, R.drawable.language_twb, R.drawable.language_cna, R.drawable.bt_switcha, true);
        // Choosing simplified swaps all three backgrounds, disables the character button and saves
        // code 1.
        home.findViewById(R.id.checkbox_s_chinese).performClick();
        assertLanguage(home, R.drawable.language_twa, R.drawable.language_cnb, R.drawable.bt_switchb, false);
        BookCatalogActivity catalog = openCatalog(home, R.id.btn_readit);
        // Once a catalogue has opened, the book singleton is in mode 1. The row shows the
        // simplified title MENU[1][2].
        assertEquals(1, GlobalSydBook.getSharedInstance().getChineseMode());
        assertEquals(MENU[1][2], rowTitle(catalog, 1, R.id.textview_chn_title));

        home.findViewById(R.id.switch_chinese).performClick();
        assertLanguage(home, R.drawable.language_twb, R.drawable.language_cna, R.drawable.bt_switcha, true);
        // Tapping the traditional box while traditional is already chosen changes nothing.
        home.findViewById(R.id.checkbox_t_chinese).performClick();
        assertLanguage(home, R.drawable.language_twb, R.drawable.language_cna, R.drawable.bt_switcha, true);
        openCatalog(home, R.id.btn_readit);
        assertEquals(0, GlobalSydBook.getSharedInstance().getChineseMode());
    }

    @Test
    public void eachSectionListsTheLessonsAndOpensTheChosenOne() {
        BookHomeActivity home = openBuiltInBook(startMain());
        // The three arrays are parallel: button i opens a catalogue titled titles[i], and its rows
        // open screens[i].
        int[] buttons = {R.id.btn_readit, R.id.btn_voc, R.id.btn_grammar, R.id.btn_practice, R.id.btn_chword, R.id.btn_culture};
        int[] titles = {R.string.catalog_dialog, R.string.catalog_vocabulary, R.string.catalog_grammar,
                R.string.catalog_practices, R.string.catalog_chinese_character, R.string.catalog_bits_of_chinese_culture};
        Class<?>[] screens = {BookLessonActivity.class, VocabularyListBActivity.class, GrammarListActivity.class,
                PracticeListActivity.class, HanziListActivity.class, CultureActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            BookCatalogActivity catalog = openCatalog(home, buttons[i]);
            assertEquals(home.getString(titles[i]), text(catalog, R.id.textview_title));
            ListAdapter rows = ((ListView) catalog.findViewById(R.id.listview1)).getAdapter();
            assertEquals(MENU.length, rows.getCount());
            for (int r = 0; r < MENU.length; r++) {
                assertEquals(MENU[r][1], rowTitle(catalog, r, R.id.textview_chn_title));
                assertEquals(MENU[r][3], rowTitle(catalog, r, R.id.textview_eng_title));
            }
            ListView list = catalog.findViewById(R.id.listview1);
            // Position 2 must pass the ID of the third lesson, b01u03, to the section screen.
            list.performItemClick(null, 2, 0);
            Intent intent = shadowOf(catalog).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("b01u03", intent.getStringExtra("LessonID"));
            // Back finishes the catalogue, so each pass of the loop opens a new catalogue from the
            // same home screen.
            catalog.findViewById(R.id.btn_back).performClick();
            assertTrue(catalog.isFinishing());
        }

        // Row 1 of the dialogue catalogue opens a lesson titled with MENU[1][3], Tea or Coffee.
        BookLessonActivity lesson = openRow(openCatalog(home, R.id.btn_readit), 1, BookLessonActivity.class);
        idle();
        assertEquals(MENU[1][3], text(lesson, R.id.textview_title));
    }
}
