/*
 * Robolectric tests of billing at launch, restoring purchases from the drawer, the store list and
 * its intro pages, the price button and buying. PaidBilling's static state is set with own or
 * payPurchases before each action so the app sees those products as owned or paid. When an owned
 * book arrives, assertMigrated checks the expected result: the built-in row and folder are gone
 * and its bookmark and note now sit under RETAIL. markBuiltInBook must run before the purchase or
 * restore so there is data to move.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.PaidBilling;

import org.junit.Test;

import java.io.File;

/** Billing set-up, restore, the store, prices and buying (jobs 11, 12, 18, 19, 20). */
public class StoreJobsTest extends AppTestCase {
    /**
     * Id and sku the shelf row must have once the product "dangdai.book1_1" is owned.
     */
    static final String RETAIL = "MBLCECC002";
    static final String RETAIL_SKU = "4719180217738";

    /** Sets the billing stand-in to own the products and taps the drawer's restore button. */
    static void restore(MainActivity main, String... productIDs) {
        PaidBilling.own(productIDs);
        main.findViewById(R.id.btn_restore).performClick();
        idle();
    }

    private static void markBuiltInBook() {
        // Writes one bookmark and one note for lesson "b01u01" under the built-in book, so
        // assertMigrated can find them under RETAIL later.
        ReadingBookmarkDAO.getSharedInstance().updateBookmark(BUILT_IN, "b01u01", "{1, 3}");
        NoteDAO.getSharedInstance().updateNote(BUILT_IN, "b01u01", "my note");
    }

    /** The built-in book is gone and its bookmarks and notes are under the first retail book. */
    private static void assertMigrated(MainActivity main) {
        BookCaseDAO shelf = BookCaseDAO.getSharedInstance();
        assertFalse(shelf.isBookExisted(BUILT_IN));
        BookItem retail = shelf.getBookItem(RETAIL);
        assertEquals(RETAIL_SKU, retail.bookSku);
        assertFalse(retail.isContentReady);
        assertNull(ReadingBookmarkDAO.getSharedInstance().getBookmark(BUILT_IN, "b01u01"));
        assertEquals("{1, 3}", ReadingBookmarkDAO.getSharedInstance().getBookmark(RETAIL, "b01u01"));
        assertNull(NoteDAO.getSharedInstance().getNote(BUILT_IN, "b01u01"));
        assertEquals("my note", NoteDAO.getSharedInstance().getNote(RETAIL, "b01u01"));
        assertFalse(new File(StorageHelper.getAppStoragePath(main), BUILT_IN).exists());
    }

    private BookStoreActivity openStore(MainActivity main) {
        return open(main, R.id.btn_store, BookStoreActivity.class);
    }

    private static void tapStoreBook(BookStoreActivity store, int position) {
        // The scroll list holds one child per store book in list order; a position picks the child
        // whose cover is clicked.
        ViewGroup books = store.findViewById(R.id.ll_scrollview);
        books.getChildAt(position).findViewById(R.id.btn_book_cover).performClick();
        idle();
    }

    @Test
    public void billingIsSetUpAtLaunch() {
        startMain();
        // The billing helper must report the store service as available at launch, with no failure
        // dialog shown.
        assertTrue(MyIabHelper.getSharedInstance().isGooglePlayAvailable());
        assertNull("no billing failure message", latestDialog());
    }

    @Test
    public void restoreWithNothingOwnedSaysSoAndOwnedBookReplacesTheBuiltInOne() {
        MainActivity main = startMain();
        installBuiltInBook(main);
        markBuiltInBook();

        // With nothing owned, restore shows msg_restore_no_item and leaves the built-in book in
        // place.
        restore(main);
        assertEquals(main.getString(R.string.msg_restore_no_item), message());
        assertTrue(BookCaseDAO.getSharedInstance().isBookExisted(BUILT_IN));

        // Owning book1_1 migrates the built-in book, leaving one cell with the book1_1 cover still
        // under the download mask.
        restore(main, "dangdai.book1_1");
        assertEquals(main.getString(R.string.msg_restore_inapp_purchases_successfully), message());
        assertMigrated(main);
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = shelfCell(main, 0);
        assertEquals(R.drawable.book1_1, background(cell.findViewById(R.id.image_book_cover)));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.btn_download_cover).getVisibility());

        // a second restore finds the book on the shelf and adds nothing
        restore(main, "dangdai.book1_1");
        assertEquals(1, BookCaseDAO.getSharedInstance().getAllBooksOrderByBookID().size());
    }

    @Test
    public void storeListsTheRetailBooksAndLoadsTheirIntroPages() {
        MainActivity main = startMain();
        BookStoreActivity store = openStore(main);
        ViewGroup books = store.findViewById(R.id.ll_scrollview);
        // Ten books are listed; at opening the first is selected, so only it lacks the gray mask
        // and its intro page is loaded.
        assertEquals(10, books.getChildCount());
        WebView intro = store.findViewById(R.id.webview_content);
        assertEquals("http://127.0.0.1:18080/MBLCECC002.html", shadowOf(intro).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, books.getChildAt(0).findViewById(R.id.layout_gray_mask).getVisibility());
        assertEquals(View.VISIBLE, books.getChildAt(1).findViewById(R.id.layout_gray_mask).getVisibility());

        // Position 2 selects MBLCECC004 and moves the gray mask off it; position 9 has no intro
        // page and shows the coming-soon asset instead.
        tapStoreBook(store, 2);
        assertEquals("http://127.0.0.1:18080/MBLCECC004.html", shadowOf(intro).getLastLoadedUrl());
        assertEquals(View.VISIBLE, books.getChildAt(0).findViewById(R.id.layout_gray_mask).getVisibility());
        assertEquals(View.INVISIBLE, books.getChildAt(2).findViewById(R.id.layout_gray_mask).getVisibility());
        tapStoreBook(store, 9);
        assertEquals("file:///android_asset/comingsoon.html", shadowOf(intro).getLastLoadedUrl());

        store.findViewById(R.id.btn_bookshelf).performClick();
        assertTrue(store.isFinishing());
        // the store opens again at the last book chosen
        WebView again = openStore(main).findViewById(R.id.webview_content);
        assertEquals("http://127.0.0.1:18080/MBLCECC004.html", shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void priceButtonShowsThePriceOrPurchased() {
        // book1_2 is owned before launch, so the book at position 1 shows "purchased" with a
        // disabled button.
        PaidBilling.own("dangdai.book1_2");
        BookStoreActivity store = openStore(startMain());
        TextView price = store.findViewById(R.id.textview_price);
        View button = store.findViewById(R.id.btn_price);
        assertEquals("US$4.99", price.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(R.drawable.bt_purchase, background(button));

        tapStoreBook(store, 1);
        assertEquals(store.getString(R.string.purchased), price.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(R.drawable.bt_purchase2a, background(button));

        // Position 9 hides the price button and clears the price text.
        tapStoreBook(store, 9);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("", price.getText().toString());
    }

    @Test
    public void buyingUnpaidFailsAndPaidPutsTheBookOnTheShelf() {
        MainActivity main = startMain();
        installBuiltInBook(main);
        markBuiltInBook();
        BookStoreActivity store = openStore(main);
        View button = store.findViewById(R.id.btn_price);

        // Before payPurchases the purchase fails; only the message prefix is compared, and neither
        // shelf row changes.
        button.performClick();
        idle();
        assertTrue(message().startsWith(store.getString(R.string.msg_purchasing_error_with_msg)));
        assertFalse(BookCaseDAO.getSharedInstance().isBookExisted(RETAIL));
        assertTrue(BookCaseDAO.getSharedInstance().isBookExisted(BUILT_IN));

        // After payPurchases the purchase succeeds, the message names the book's title, the
        // built-in book is migrated and the price button turns to purchased and disabled.
        PaidBilling.payPurchases();
        button.performClick();
        idle();
        assertEquals(String.format(store.getString(R.string.msg_purchase_successfully), "DangDai Book1-1"), message());
        assertMigrated(main);
        assertEquals(store.getString(R.string.purchased), text(store, R.id.textview_price));
        assertFalse(button.isEnabled());
    }
}
