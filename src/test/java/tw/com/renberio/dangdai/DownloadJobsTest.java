/*
 * Runs real downloads from a local ContentServer through the download mask on a shelf cell. It
 * then checks the unzipped files, the ready flag in BookCaseDAO, the mask's drawable and the
 * message dialogs. A default server is started before each test and stopped after it. serve
 * replaces it with one on port 18080 that serves a single file from a temporary folder. Downloads
 * run on AsyncTask pool threads, so the tests poll with waitFor instead of only idling the main
 * thread. The retail book ID, its SKU and restore come from StoreJobsTest; restore is given a
 * product ID before a retail book's mask is tapped.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.dangdai.StoreJobsTest.RETAIL;
import static tw.com.renberio.dangdai.StoreJobsTest.RETAIL_SKU;
import static tw.com.renberio.dangdai.StoreJobsTest.restore;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import contentserver.ContentServer;

/** Downloading a retail book from the content server stand-in (job 5) and the storage choice (job 6). */
public class DownloadJobsTest extends AppTestCase {
    /**
     * Zip archive kept with the test sources, resolved against the working directory. It is read
     * and served as the retail book's archive.
     */
    private static final Path SERVED_ZIP = Paths.get("stubs/server/www/MBLCECC002.zip");

    /**
     * A fresh temporary folder for each test, deleted afterwards, which gives serve its www
     * folder.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new ContentServer().start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Restarts the content server on a folder of its own that holds one file. */
    private void serve(String name, byte[] content) throws Exception {
        // The running server is stopped first. newFolder throws if "www" already exists, so serve
        // can be called only once in a test.
        mServer.stop();
        File www = mTemp.newFolder("www");
        Files.write(new File(www, name).toPath(), content);
        mServer = new ContentServer(18080, www).start();
    }

    private static View mask(MainActivity main, int position) {
        return shelfCell(main, position).findViewById(R.id.btn_download_cover);
    }

    /**
     * The shelf record's ready flag, which the waits below poll.
     */
    private static boolean isReady(String bookID) {
        return BookCaseDAO.getSharedInstance().getBookItem(bookID).isContentReady;
    }

    /** Taps the mask and waits for the message dialog the download ends with. */
    private static void downloadExpecting(MainActivity main, int position, int messageId) {
        // Polls until the latest dialog shows the expected message, then dismisses it before the
        // next tap.
        mask(main, position).performClick();
        String expected = main.getString(messageId);
        waitFor(expected, () -> latestDialog() != null && expected.equals(message()));
        latestDialog().dismiss();
    }

    @Test
    public void tappingTheMaskDownloadsUnzipsAndTheBookOpens() {
        MainActivity main = startMain();
        restore(main, "dangdai.book1_1");
        mask(main, 0).performClick();
        // While the download runs, the mask shows the stop drawable.
        assertEquals(R.drawable.mask_stopload, background(mask(main, 0)));
        waitFor("the download", () -> isReady(RETAIL));

        // The archive is unzipped into a folder named after the book and the zip is removed. The
        // mask is hidden once the book is ready.
        String storage = StorageHelper.getAppStoragePath(main);
        assertTrue(new File(storage, RETAIL + "/" + RETAIL_SKU + "-01-03.syd").isFile());
        assertFalse(new File(storage, RETAIL + ".zip").exists());
        assertEquals(View.INVISIBLE, mask(main, 0).getVisibility());

        shelfCell(main, 0).findViewById(R.id.btn_book_cover).performClick();
        follow(main, BookHomeActivity.class);
        idle();
        assertTrue(GlobalSydBook.getSharedInstance().isBookOpened());
        assertEquals(RETAIL, GlobalSydBook.getSharedInstance().getBookID());
    }

    @Test
    public void secondTapCancelsKeepingThePartialZipAndTheNextTapResumes() throws Exception {
        MainActivity main = startMain();
        restore(main, "dangdai.book1_1");
        byte[] book = Files.readAllBytes(SERVED_ZIP);
        // The served copy has 16 MB after the archive's end (unzipping stops before it), so that
        // the download is still running at the second tap.
        byte[] served = Arrays.copyOf(book, book.length + (16 << 20));
        serve(RETAIL + ".zip", served);
        File zip = new File(StorageHelper.getAppStoragePath(main), RETAIL + ".zip");
        // Seeds a partial download of the first 40000 bytes, so a resume must ask only for the
        // rest.
        Files.write(zip.toPath(), Arrays.copyOf(book, 40000));

        View mask = mask(main, 0);
        // The first tap starts the download and the second cancels it, putting the download
        // drawable back.
        mask.performClick();
        mask.performClick();
        assertEquals(R.drawable.mask_download, background(mask));
        // The cancelled task is finished only when no pool thread is still active. Reading the zip
        // length before that could catch a file still being written.
        waitFor("the cancelled download to stop",
                () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        long kept = zip.length();
        // Cancelling keeps everything written so far: at least the seeded 40000 bytes, and less
        // than the whole served copy.
        assertTrue("partial zip kept: " + kept, kept >= 40000 && kept < served.length);
        assertFalse(isReady(RETAIL));

        mask(main, 0).performClick();
        waitFor("the resumed download", () -> isReady(RETAIL));
        // The resumed request asks from the kept length onwards. For example, a kept length of
        // 40000 gives "bytes=40000-". After unzipping, the zip is deleted.
        assertEquals("bytes=" + kept + "-", mServer.getLastRange());
        assertFalse(zip.exists());
        assertTrue(new File(StorageHelper.getAppStoragePath(main), RETAIL + "/" + RETAIL_SKU + "-01-03.syd").isFile());
    }

    @Test
    public void downloadFailuresEachGiveTheirOwnMessage() throws Exception {
        MainActivity main = startMain();
        // the second retail book: the built-in book stays, and the server does not have it
        restore(main, "dangdai.book1_2");
        assertTrue(BookCaseDAO.getSharedInstance().isBookExisted(BUILT_IN));
        // The default server has no archive for this book, so the tap ends with URL not found and
        // the mask goes back to download.
        downloadExpecting(main, 1, R.string.msg_download_url_not_found);
        assertEquals(R.drawable.mask_download, background(mask(main, 1)));

        // a server whose copy of the book is cut short
        serve("MBLCECC003.zip", Arrays.copyOf(Files.readAllBytes(SERVED_ZIP), 50000));
        File zip = new File(StorageHelper.getAppStoragePath(main), "MBLCECC003.zip");
        // a partial zip longer than the file: the server refuses the range (416)
        Files.write(zip.toPath(), new byte[60000]);
        downloadExpecting(main, 1, R.string.msg_fail_to_connect);
        // With the partial zip removed, the cut-short file downloads in full but cannot be
        // unzipped, and the bad zip is deleted.
        assertTrue(zip.delete());
        downloadExpecting(main, 1, R.string.msg_fail_to_unzip_content_file);
        assertFalse(zip.exists());

        // With no server listening, the download fails to fetch the file, and the book stays not
        // ready.
        mServer.stop();
        downloadExpecting(main, 1, R.string.msg_fail_to_download_book_file);
        assertFalse(isReady("MBLCECC003"));
    }

    @Test
    @Config(shadows = ShadowSecondVolume.class)
    public void firstDownloadAsksWhichVolumeWhenASecondOneIsMounted() {
        // A second external directory is registered and marked mounted before the main screen
        // starts, so the first download sees two volumes.
        ShadowSecondVolume.sVolume = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(ShadowSecondVolume.sVolume, Environment.MEDIA_MOUNTED);
        MainActivity main = startMain();

        mask(main, 0).performClick();
        AlertDialog dialog = latestDialog();
        assertNotNull("no storage choice shown", dialog);
        assertEquals(main.getString(R.string.bookshelf_storage_option), message());
        // The choice can only be closed through a button.
        assertFalse(shadowOf(dialog).isCancelable());
        // The neutral button chooses the second volume. Option 1 is saved, and the built-in book
        // is unzipped on sdcard1 instead of in the app's external files folder.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the built-in book", () -> isReady(BUILT_IN));

        assertEquals(1, main.getSharedPreferences(StorageHelper.STORAGE_OPTIONS, Context.MODE_PRIVATE)
                .getInt(StorageHelper.STORAGE_OPTION_KEY, 0));
        assertTrue(new File(ShadowSecondVolume.sVolume, BUILT_IN + "/" + BUILT_IN_SKU + "-01-03.syd").isFile());
        assertFalse(new File(main.getExternalFilesDir(null), BUILT_IN).exists());
    }
}
