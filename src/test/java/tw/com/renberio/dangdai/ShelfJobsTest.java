/*
 * Robolectric tests that drive the main screen by clicks and check the shelf grid, the bookcase
 * table, book folders on app storage, dialogs and started activities. Each test launches through
 * startMain, and most rely on the single built-in book row that the first launch adds in its
 * not-ready state. The helpers drawer, book and bookFolder open a side-menu entry, build a
 * bookcase row and locate the built-in book's folder. assertHelpPages checks a help screen against
 * a string array. Clicks that start work are followed by idle or waitFor, so the assertions see
 * the finished result.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Jobs 1-4, 8-10, 13-16: the shelf, its drawer and the main screen's dialogs. */
public class ShelfJobsTest extends AppTestCase {

    /**
     * Clicks the menu button before the entry, then runs idle so work queued by the entry's click
     * has run before the caller checks dialogs or started activities.
     */
    static void drawer(MainActivity main, int buttonId) {
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Builds a row from the id alone, e.g. book("MBLCECC003", true) gives sku "SMBLCECC003", title
     * "MBLCECC003" and icon "MBLCECC003.png"; ready becomes isContentReady, which decides whether
     * the shelf hides the download mask.
     */
    static BookItem book(String bid, boolean ready) {
        BookItem item = new BookItem();
        item.bookID = bid;
        item.bookSku = "S" + bid;
        item.bookTitleName = bid;
        item.bookIconName = bid + ".png";
        // Both times share one fixed 14-digit value, the same shape the first-launch test requires
        // of purchaseTime.
        item.purchaseTime = item.readingTime = "20240101000000";
        item.isContentReady = ready;
        return item;
    }

    /**
     * The folder is named by BUILT_IN inside the current storage path, so it moves with the
     * storage setting; tests check its presence after install and its absence after delete.
     */
    static File bookFolder(Context context) {
        return new File(StorageHelper.getAppStoragePath(context), BUILT_IN);
    }

    /**
     * The first launch must add exactly one not-ready row for the built-in book, shown with the
     * trial cover under the download mask.
     */
    @Test
    public void builtInBookIsShelvedAtFirstLaunchUnderTheDownloadMask() {
        MainActivity main = startMain();
        BookItem row = BookCaseDAO.getSharedInstance().getBookItem(BUILT_IN);
        assertEquals(BUILT_IN_SKU, row.bookSku);
        assertEquals("MBLCECC001.png", row.bookIconName);
        assertFalse(row.isContentReady);
        assertTrue(row.purchaseTime.matches("\\d{14}"));

        View cell = shelfCell(main, 0);
        assertEquals(R.drawable.book_trial, background(cell.findViewById(R.id.image_book_cover)));
        View mask = cell.findViewById(R.id.btn_download_cover);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(R.drawable.mask_download, background(mask));

        // A second launch must not insert the built-in row again, so the count stays at 1.
        startMain();
        assertEquals(1, BookCaseDAO.getSharedInstance().getBookCount());
    }

    /**
     * The first launch is expected to start HelpActivity; on the second launch nothing is started,
     * so getNextStartedActivity returns null.
     */
    @Test
    public void quickGuideOpensOnTheFirstLaunchOnly() {
        MainActivity first = startMain();
        follow(first, HelpActivity.class);
        MainActivity second = startMain();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void shelfShowsTheBooksOfTheBookcaseInIdOrder() {
        // Rows are written before launch through a separately opened DAO on "bookcase.sqlite"; the
        // grid count of 3 shows the main screen reads them next to the built-in row.
        BookCaseDAO dao = new BookCaseDAO(RuntimeEnvironment.getApplication(), "bookcase.sqlite");
        dao.open();
        // 003 goes in before 002, so the expected positions test sorting by id rather than insert
        // order.
        dao.insert(book("MBLCECC003", true));
        dao.insert(book("MBLCECC002", false));
        dao.close();

        MainActivity main = startMain();
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // Position 0 is the built-in book, 1 is MBLCECC002 (not ready, mask shown) and 2 is
        // MBLCECC003 (ready, mask hidden).
        int[] covers = {R.drawable.book_trial, R.drawable.book1_1, R.drawable.book1_2};
        int[] masks = {View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < 3; i++) {
            View cell = shelfCell(main, i);
            assertEquals(covers[i], background(cell.findViewById(R.id.image_book_cover)));
            assertEquals(masks[i], cell.findViewById(R.id.btn_download_cover).getVisibility());
        }
    }

    @Test
    public void tappingTheMaskInstallsTheBuiltInBook() throws IOException {
        MainActivity main = startMain();
        View cell = shelfCell(main, 0);
        cell.findViewById(R.id.btn_download_cover).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.progress_downloading).getVisibility());
        // The copy finishes after the click returns, so the row is polled with waitFor until
        // isContentReady turns true.
        waitFor("the copy", () -> BookCaseDAO.getSharedInstance().getBookItem(BUILT_IN).isContentReady);

        File folder = bookFolder(main);
        int files = 0;
        // Each entry is decompressed with readAllBytes and its length compared to the copied file,
        // so the check holds even when the archive declares no sizes.
        try (ZipInputStream zip = new ZipInputStream(main.getAssets().open(BUILT_IN + ".zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; files++) {
                assertEquals(entry.getName(), zip.readAllBytes().length, new File(folder, entry.getName()).length());
            }
        }
        // More than five entries proves the loop compared real files rather than passing on an
        // empty archive.
        assertTrue(files > 5);
        // No zip copy may be left in the storage directory after installing.
        assertFalse(new File(folder.getParent(), BUILT_IN + ".zip").exists());
        assertEquals(View.INVISIBLE, shelfCell(main, 0).findViewById(R.id.btn_download_cover).getVisibility());
    }

    /**
     * Delete mode switches the button to bt_deleteoff; a not-ready book gets no delete control,
     * and opening or downloading it is refused with a message and creates no folder.
     */
    @Test
    public void deleteModeTurnsOnAndOffAndIsRefusedOnAnEmptyShelf() {
        MainActivity main = startMain();
        View button = main.findViewById(R.id.btn_delete);
        button.performClick();
        assertEquals(R.drawable.bt_deleteoff, background(button));
        View cell = shelfCell(main, 0);
        assertEquals(View.GONE, cell.findViewById(R.id.btn_delete_book).getVisibility());
        cell.findViewById(R.id.btn_book_cover).performClick();
        assertEquals(main.getString(R.string.msg_end_delete_mode_before_open), message());
        cell.findViewById(R.id.btn_download_cover).performClick();
        assertEquals(main.getString(R.string.msg_end_delete_mode_before_download), message());
        assertFalse(new File(StorageHelper.getAppStoragePath(main), BUILT_IN).exists());
        button.performClick();
        assertEquals(R.drawable.bt_delete, background(button));

        // Removing the only row and relaunching gives an empty shelf, where delete mode is refused
        // and the button keeps bt_delete.
        BookCaseDAO.getSharedInstance().removeBook(BUILT_IN);
        MainActivity empty = startMain();
        View emptyButton = empty.findViewById(R.id.btn_delete);
        emptyButton.performClick();
        assertEquals(empty.getString(R.string.msg_bookshelf_no_book_to_delete), message());
        assertEquals(R.drawable.bt_delete, background(emptyButton));
    }

    @Test
    public void deletingContentRemovesTheBuiltInRowAndResetsARetailBook() {
        // Deleting the built-in book drops its row and folder, empties the grid and ends delete
        // mode.
        MainActivity main = startMain();
        installBuiltInBook(main);
        View button = main.findViewById(R.id.btn_delete);
        button.performClick();
        View delete = shelfCell(main, 0).findViewById(R.id.btn_delete_book);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(main.getString(R.string.msg_confirm_delete_buildin_book), message());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(BookCaseDAO.getSharedInstance().isBookExisted(BUILT_IN));
        assertFalse(bookFolder(main).exists());
        assertEquals(0, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals(R.drawable.bt_delete, background(button));

        // a retail book keeps its row and gets its mask back; the deleted built-in book stays away
        File retail = new File(StorageHelper.getAppStoragePath(main), "MBLCECC002");
        // Creating "x" inside makes the retail folder non-empty, so the later exists check
        // requires the whole tree to be removed.
        assertTrue(new File(retail, "x").mkdirs());
        BookCaseDAO.getSharedInstance().insert(book("MBLCECC002", true));
        MainActivity again = startMain();
        // After relaunch only the retail row is present, showing the deleted built-in book is not
        // re-added at launch.
        assertEquals(1, BookCaseDAO.getSharedInstance().getBookCount());
        again.findViewById(R.id.btn_delete).performClick();
        shelfCell(again, 0).findViewById(R.id.btn_delete_book).performClick();
        assertEquals(again.getString(R.string.msg_confirm_delete_retail_book), message());
        confirm(AlertDialog.BUTTON_POSITIVE);
        // A retail book keeps its row with isContentReady false, loses its folder and shows the
        // download mask again.
        assertFalse(BookCaseDAO.getSharedInstance().getBookItem("MBLCECC002").isContentReady);
        assertFalse(retail.exists());
        assertEquals(View.VISIBLE, shelfCell(again, 0).findViewById(R.id.btn_download_cover).getVisibility());
    }

    @Test
    @Config(shadows = ShadowSecondVolume.class)
    public void storageSettingSwitchesVolumeAndRechecksEachBook() {
        // sVolume is static and shared across tests, so it is cleared first and again in the
        // finally block.
        ShadowSecondVolume.sVolume = null;
        MainActivity main = startMain();
        installBuiltInBook(main);
        drawer(main, R.id.btn_storage_setting);
        AlertDialog dialog = latestDialog();
        // With no second volume the SD option is disabled and device storage stays checked; the
        // dialog is closed with its negative button.
        assertFalse(dialog.findViewById(R.id.radio_sd_card).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_device_storage)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        File card = new File(main.getCacheDir(), "card");
        assertTrue(card.mkdirs());
        // Marks the new directory as mounted so it can serve as the second volume.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowSecondVolume.sVolume = card;
        try {
            drawer(main, R.id.btn_storage_setting);
            dialog = latestDialog();
            dialog.findViewById(R.id.radio_sd_card).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Index 1 means the SD volume; the built-in files stay on device storage, so the row
            // is rechecked to not ready and the mask returns.
            assertEquals(1, StorageHelper.getAppStorageIndex(main));
            assertFalse(BookCaseDAO.getSharedInstance().getBookItem(BUILT_IN).isContentReady);
            assertEquals(View.VISIBLE, shelfCell(main, 0).findViewById(R.id.btn_download_cover).getVisibility());

            drawer(main, R.id.btn_storage_setting);
            dialog = latestDialog();
            assertTrue(((RadioButton) dialog.findViewById(R.id.radio_sd_card)).isChecked());
            dialog.findViewById(R.id.radio_device_storage).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Switching back to index 0 finds the files again, so the row is ready and the mask is
            // hidden.
            assertEquals(0, StorageHelper.getAppStorageIndex(main));
            assertTrue(BookCaseDAO.getSharedInstance().getBookItem(BUILT_IN).isContentReady);
            assertEquals(View.INVISIBLE, shelfCell(main, 0).findViewById(R.id.btn_download_cover).getVisibility());
        } finally {
            ShadowSecondVolume.sVolume = null;
        }
    }

    /**
     * Checks that the pager has one page per array entry, that each page's "Arg1" argument equals
     * the entry at the same index, that the first page shows a bitmap, and that the close button
     * finishes the screen.
     */
    static void assertHelpPages(HelpActivity help, int pagesArrayId) {
        String[] pages = help.getResources().getStringArray(pagesArrayId);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) ((ViewPager) help.findViewById(R.id.viewpager)).getAdapter();
        assertEquals(pages.length, adapter.getCount());
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], adapter.getItem(i).getArguments().getString("Arg1"));
        }
        ImageView image = adapter.getItem(0).getView().findViewById(R.id.image_help_page);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        help.findViewById(R.id.btn_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpShowsTheMainPagesAndALessonShowsTheLessonPages() {
        MainActivity main = startMain();
        assertHelpPages(follow(main, HelpActivity.class), R.array.array_main_help_pages);
        drawer(main, R.id.btn_help);
        assertHelpPages(follow(main, HelpActivity.class), R.array.array_main_help_pages);

        BookLessonActivity lesson = openLesson(0);
        assertHelpPages(follow(lesson, LessonSplashActivity.class), R.array.array_lesson_help_pages);
        assertHelpPages(open(lesson, R.id.btn_help, HelpActivity.class), R.array.array_lesson_help_pages);
    }

    @Test
    public void aboutShowsItsPageAndTheVersion() throws Exception {
        MainActivity main = startMain();
        drawer(main, R.id.btn_about);
        AboutActivity about = follow(main, AboutActivity.class);
        // The page loads from the about.html asset; opening that asset fails with an exception if
        // the file is absent from the assets.
        assertEquals("file:///android_asset/about.html",
                shadowOf((WebView) about.findViewById(R.id.webview_about_app)).getLastLoadedUrl());
        about.getAssets().open("about.html").close();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The version text is "Version " plus the package's versionName, read from the package
        // manager.
        assertEquals("Version " + version, text(about, R.id.textview_version_name));
        assertEquals(main.getString(R.string.app_about), text(about, R.id.textview_title));
    }

    @Test
    public void officialWebOpensInTheBrowser() {
        MainActivity main = startMain();
        // The drawer entry starts an ACTION_VIEW intent for the official site.
        drawer(main, R.id.btn_official_web);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.official-site.example", intent.getDataString());
    }

    @Test
    public void rateButtonShowsTheDialogWithoutTheNotNowRow() {
        MainActivity main = startMain();
        main.findViewById(R.id.btn_rate).performClick();
        AlertDialog dialog = latestDialog();
        // Opened from the button, the dialog hides the not-now row and labels the opt-out button
        // "cancel"; tapping it closes the dialog without storing the NoRatingDialog preference.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_not_now).getVisibility());
        Button cancel = dialog.findViewById(R.id.btn_no_rating_alert);
        assertEquals(main.getString(R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.getSharedPreferences("MainActivity", 0).contains("NoRatingDialog"));

        main.findViewById(R.id.btn_rate).performClick();
        latestDialog().findViewById(R.id.btn_goto_rating).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rating button starts an ACTION_VIEW intent for the market page of this package.
        assertEquals("market://details?id=" + main.getPackageName(), intent.getDataString());
    }

    @Test
    public void ratingPromptOnLaterLaunchesUntilTheUserOptsOut() {
        startMain();
        MainActivity second = startMain();
        AlertDialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.layout_not_now).getVisibility());
        prompt.findViewById(R.id.btn_rating_not_now).performClick();
        assertFalse(prompt.isShowing());
        // a rotation recreates the screen: no new launch, no prompt
        controller(second).recreate();
        idle();
        assertSame(prompt, latestDialog());

        // The third launch shows a new prompt whose opt-out button uses msg_no_rating_alert; after
        // it is tapped, a fourth launch shows no new dialog.
        MainActivity third = startMain();
        AlertDialog again = latestDialog();
        assertNotSame(prompt, again);
        Button optOut = again.findViewById(R.id.btn_no_rating_alert);
        assertEquals(third.getString(R.string.msg_no_rating_alert), optOut.getText().toString());
        optOut.performClick();
        assertFalse(again.isShowing());

        startMain();
        assertSame(again, latestDialog());
    }
}
