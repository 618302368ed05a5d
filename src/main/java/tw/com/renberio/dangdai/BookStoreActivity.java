/*
 * Store screen that shows a horizontal row of retail book covers plus a trailing ComingSoon cell,
 * loads the selected book's description into a WebView, and sells books through in-app billing.
 * onCreate builds the cells, restores the last selected book from SharedPreferences and starts an
 * asynchronous product query that fills mMapOfProductItems. onClickBookItem changes the selection
 * held in mCrrBookID, and refreshPriceButton redraws the price button from that selection and the
 * product map. Pressing the price button starts a purchase flow; its result passes through
 * onActivityResult to the billing helper and then to mPurchaseFinishedListener, which records the
 * book in the bookcase and updates the map.
 */
package tw.com.renberio.dangdai;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class BookStoreActivity extends AppCompatActivity {

    //region Data Members
    private static final String TAG = "BookStoreActivity";
    /**
     * Shows either the local coming-soon page or the intro page of the selected book, chosen in
     * onClickBookItem.
     */
    private WebView mWebViewDescription;
    /**
     * Key under which the last selected book ID is saved in the SharedPreferences file named by
     * TAG, so the store reopens on that book.
     */
    private static final String BOOK_ID_KEY = "BookIndex";
    /**
     * Currently selected book ID, null until onClickBookItem first accepts a non-null ID; read by
     * the price button handler, refreshPriceButton and onClickBookItem.
     */
    private String mCrrBookID = null;
    /**
     * Maps each book ID, including ComingSoon, to its inflated cell so the gray mask can be
     * toggled when the selection changes.
     */
    private HashMap<String, RelativeLayout> mMapOfBookCell = new HashMap<String, RelativeLayout>();
    private TextView mTextViewPrice;
    private ImageButton mBtnPrice;
    /**
     * Shared billing helper, taken from MyIabHelper.getSharedInstance() in onCreate and used for
     * the inventory query, purchase flows and activity results.
     */
    private MyIabHelper mIabHelper = null;
    /**
     * Product ID to PurchaseItem; entries appear only when the inventory query returns details for
     * that product, so until then the price button stays hidden.
     */
    private HashMap<String, PurchaseItem> mMapOfProductItems = new HashMap<>();
    /**
     * Request code passed to launchPurchaseFlow and matched in onActivityResult to route the
     * billing result back to the helper.
     */
    private static final int REQUESTCODE_IN_PURCHASING = 1002;
    private LinearLayout mLayoutForBooks;
    //endregion

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs when a purchase flow ends: on failure it shows an error unless the code is -1005,
        // which the flow treats as a user cancel; on success it maps the SKU to a book, adds that
        // book to the bookcase, marks the product purchased and refreshes the price button.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                // user cancelled the purchase flow
                if (result.getResponse() == -1005) {
                    return;
                }

                // The IabResult is appended in its string form after the localized error text.
                String msg = getResources().getString(R.string.msg_purchasing_error_with_msg) + result;
                GlobalHelper.showMessageString(BookStoreActivity.this, msg);
                return;
            }

            String skuID = purchase.getSku();
            if (skuID != null) {

                // A SKU with no matching book ID skips the bookcase insert but still marks its
                // PurchaseItem as purchased below.
                String bookID = GlobalBookHelper.getSharedInstance().getBookIDFromProductID(skuID);
                if (bookID != null) {
                    GlobalBookInfo bookInfo = GlobalBookHelper.getSharedInstance().getBookInfoFromBookID(bookID);
                    if (bookInfo != null) {

                        // add the book into bookcase
                        BookCaseDAO bookCaseDAO = BookCaseDAO.getSharedInstance();
                        // The new bookcase entry takes its icon name from the book ID, for example
                        // "B01" gives "B01.png", and starts with isContentReady false.
                        BookItem bookItem = new BookItem();
                        bookItem.bookID = bookID;
                        bookItem.bookSku = bookInfo.bookSku;
                        bookItem.bookTitleName = bookInfo.bookTitle;
                        bookItem.bookIconName = String.format("%s.png", bookID);
                        // Purchase time and reading time are both set to the current time at
                        // insertion.
                        bookItem.purchaseTime = GlobalHelper.getNowDateTime();
                        bookItem.isContentReady = false;
                        bookItem.readingTime = GlobalHelper.getNowDateTime();
                        bookCaseDAO.insert(bookItem);

                        // move all the bookmarks & notes from BUILDIN to the book and remove BUILDIN
                        String retailBookID1 = GlobalBookHelper.getSharedInstance().getFirstRetailBookID();
                        if (retailBookID1 != null) {
                            // The built-in book is folded in only when the purchased book matches
                            // the first retail book, compared case-insensitively.
                            if (bookID.compareToIgnoreCase(retailBookID1) == 0) {
                                String buildinBookID = getString(R.string.buildin_book_bid);
                                // The built-in entry leaves the bookcase first, then its bookmarks
                                // and notes move to the retail book, and finally its directory
                                // under app storage is deleted.
                                bookCaseDAO.removeBook(buildinBookID);

                                ReadingBookmarkDAO readingBookmarkDAO = ReadingBookmarkDAO.getSharedInstance();
                                if (readingBookmarkDAO != null) {
                                    readingBookmarkDAO.transferBookmarks(buildinBookID, retailBookID1);
                                }

                                NoteDAO noteDAO = NoteDAO.getSharedInstance();
                                if (noteDAO != null) {
                                    noteDAO.transferNotes(buildinBookID, retailBookID1);
                                }

                                // Path is the app storage path followed by the built-in book ID as
                                // a subdirectory.
                                String buildinBookPath = String.format("%s/%s", StorageHelper.getAppStoragePath(BookStoreActivity.this), buildinBookID);
                                FileUtility.deleteDirectory(buildinBookPath);
                            }
                        }

                        String fmt = BookStoreActivity.this.getString(R.string.msg_purchase_successfully);
                        String msg = String.format(fmt, bookItem.bookTitleName);
                        GlobalHelper.showMessageString(BookStoreActivity.this, msg);
                    }
                }

                // Flagging the item makes refreshPriceButton show the purchased state and makes
                // the price button click return early.
                PurchaseItem pItem = mMapOfProductItems.get(skuID);
                if (pItem != null) {
                    pItem.isPurchased = true;
                }
            }

            // Reached only by successful purchases, since both failure branches return before this
            // point.
            BookStoreActivity.this.refreshPriceButton();
        }
    };

    /**
     * Builds the cover row, restores the selection, starts the product query and sets up the
     * button handlers; the query result arrives later and triggers its own price refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);

        // to lock the screen orientation to PORTRAIT only (if necessary)
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mLayoutForBooks = (LinearLayout) findViewById(R.id.ll_scrollview);

        mWebViewDescription = (WebView) findViewById(R.id.webview_content);

        // disable the WebView Caching
        WebSettings settings = mWebViewDescription.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mBtnPrice = (ImageButton)findViewById(R.id.btn_price);
        if (mBtnPrice != null) {
            // Stays disabled until refreshPriceButton finds loaded details for an unpurchased
            // product of the selected book.
            mBtnPrice.setEnabled(false);
            mBtnPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click returns silently when there is no selection, the book has no
                    // product ID, no details were loaded, or the item is already purchased.
                    if (mCrrBookID == null) {
                        return;
                    }

                    String productID = GlobalBookHelper.getSharedInstance().getProductIDFromBookID(mCrrBookID);
                    if (productID == null) {
                        return;
                    }

                    PurchaseItem pItem = mMapOfProductItems.get(productID);
                    if (pItem == null) {
                        return;
                    }

                    if (pItem.isPurchased) {
                        return;
                    }

                    onPressPurchaseButton(pItem.productID);
                }
            });
        }

        mTextViewPrice = (TextView)findViewById(R.id.textview_price);
        if (mTextViewPrice != null) {
            mTextViewPrice.setText("");
        }

        // The saved ID is preferred, falling back to the first retail book when nothing has been
        // saved yet.
        mCrrBookID = null;
        String bookID = null;
        SharedPreferences sharedPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            bookID = sharedPrefs.getString(BOOK_ID_KEY, null);
        }

        if (bookID == null) {
            bookID = GlobalBookHelper.getSharedInstance().getFirstRetailBookID();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        ArrayList<String> arrayOfRetailBookIDs = GlobalBookHelper.getSharedInstance().getArrayOfRetailBookIDs();
        // The extra ComingSoon cell has no product ID lookup of its own here and leads to the
        // local coming-soon page when clicked.
        arrayOfRetailBookIDs.add("ComingSoon");
        for (String bid : arrayOfRetailBookIDs) {
            // Inflated without attaching so the cell can be added explicitly and recorded in
            // mMapOfBookCell under the same ID.
            RelativeLayout bookCell = (RelativeLayout) inflater.inflate(R.layout.layout_store_book_item, mLayoutForBooks, false);
            if (bookCell == null) {
                // A failed inflate stops the loop, so later books get no cell.
                break;
            }

            ImageButton imageButton = (ImageButton) bookCell.findViewById(R.id.btn_book_cover);
            if (imageButton != null) {
                int imgResourceID = GlobalBookHelper.getSharedInstance().getBookCoverResourceID(bid);
                imageButton.setBackgroundResource(imgResourceID);
                // The book ID is stored as the tag so the shared click logic can read it back from
                // the view.
                imageButton.setTag(bid);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String bid = (String)view.getTag();
                        onClickBookItem(bid);
                    }
                });
            }

            RelativeLayout maskLayout = (RelativeLayout) bookCell.findViewById(R.id.layout_gray_mask);
            if (maskLayout != null) {
                // Every cell starts masked; onClickBookItem unmasks only the selected one.
                maskLayout.setVisibility(View.VISIBLE);
            }

            mLayoutForBooks.addView(bookCell);
            mMapOfBookCell.put(bid, bookCell);
        }

        // requery all the book product
        final ArrayList<String> arrayOfProductIDs = new ArrayList<String>();
        // One product ID is collected per retail book, in retail order.
        for (String bid : GlobalBookHelper.getSharedInstance().getArrayOfRetailBookIDs()) {
            String productID = GlobalBookHelper.getSharedInstance().getProductIDFromBookID(bid);
            arrayOfProductIDs.add(productID);
        }

        // Reset before the query so the map holds only results of this query.
        mMapOfProductItems = new HashMap<>();
        mIabHelper = MyIabHelper.getSharedInstance();
        if (mIabHelper != null) {
            try {
                // The listener skips products that returned no details, so only products with
                // details get an entry.
                mIabHelper.queryInventoryAsync(true, arrayOfProductIDs, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            String msg = String.format("Failed to query prices on Google Play : %s", result);
                            GlobalHelper.showMessageString(BookStoreActivity.this, msg);
                            return;
                        }

                        for (String pid : arrayOfProductIDs) {
                            SkuDetails skuDetails = inventory.getSkuDetails(pid);
                            if (skuDetails == null) {
                                continue;
                            }

                            // The inventory tells whether this product is already owned, which
                            // decides the initial purchased state.
                            boolean isPurchased = inventory.hasPurchase(pid);
                            PurchaseItem pItem
                                    = new PurchaseItem(pid, skuDetails, isPurchased);
                            mMapOfProductItems.put(pid, pItem);
                        }

                        // Needed because onClickBookItem below has usually set the selection
                        // before this callback runs, and its own refresh found an empty map.
                        BookStoreActivity.this.refreshPriceButton();
                    }
                });
            }
            catch (Exception ex) {
                // If starting the query throws, the map stays empty and the price button stays
                // hidden.
                ex.printStackTrace();
            }
        }

        // mCrrBookID is null at this point, so onClickBookItem cannot skip the restored ID as a
        // reselection.
        onClickBookItem(bookID);

        // to scroll the horizontal list to the corresponding bookID
        final int childPos = GlobalBookHelper.getSharedInstance().getIndexOfRetailBookID(bookID);
        if (childPos > 0) {
            final Handler handler = new Handler();
            // The 500 ms delay gives layout time to position the children, since getLeft is read
            // inside the runnable.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final HorizontalScrollView horiScrollView = (HorizontalScrollView)findViewById(R.id.horizontal_scrollview);
                    View childView = mLayoutForBooks.getChildAt(childPos);
                    if (horiScrollView != null && childView != null) {
                        // Scrolls from 0 to the target cell's left edge.
                        ValueAnimator animator = ValueAnimator.ofInt(0, childView.getLeft());
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        // Duration grows with distance, for example index 3 animates over 750 ms.
                        animator.setDuration(childPos * 250);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Integer animatedValue = (Integer)animation.getAnimatedValue();
                                horiScrollView.scrollTo(animatedValue, 0);
                            }
                        });
                        animator.start();
                    }
                }
            }, 500);
        }

        initButtonHandlers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data the billing helper is not consulted and the result goes straight to
        // the superclass.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUESTCODE_IN_PURCHASING:
            {
                // The helper consumes purchase results and then calls mPurchaseFinishedListener;
                // anything it does not handle goes to the superclass.
                if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The bookshelf button only finishes this activity, returning to whatever screen opened it.
     */
    private void initButtonHandlers() {

        ImageButton btn = (ImageButton) findViewById(R.id.btn_bookshelf);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * Chooses one of three states for the selected book: hidden when no PurchaseItem exists
     * (ComingSoon, no product ID, or details not yet loaded), disabled with the purchased label
     * when owned, or enabled with the store price when not owned.
     */
    private void refreshPriceButton()
    {
        if (mCrrBookID == null) {
            return;
        }

        PurchaseItem pItem = null;
        String productID = GlobalBookHelper.getSharedInstance().getProductIDFromBookID(mCrrBookID);
        if (productID != null) {
            pItem = mMapOfProductItems.get(productID);
        }

        if (pItem != null) {
            if (mBtnPrice != null) {
                mBtnPrice.setVisibility(View.VISIBLE);
            }

            if (pItem.isPurchased) {
                if (mTextViewPrice != null) {
                    mTextViewPrice.setText(R.string.purchased);
                    // Purchased label is drawn in a fixed dark blue so it stands apart from the
                    // white price text.
                    mTextViewPrice.setTextColor(Color.rgb(0x00, 0x46, 0x72));
                }
                if (mBtnPrice != null) {
                    mBtnPrice.setEnabled(false);
                    mBtnPrice.setBackgroundResource(R.drawable.bt_purchase2a);
                }
            }
            else {
                if (mTextViewPrice != null) {
                    // Price text comes from the loaded SKU details, already formatted by the
                    // store.
                    mTextViewPrice.setText(pItem.skuDetails.getPrice());
                    mTextViewPrice.setTextColor(Color.WHITE);
                }
                if (mBtnPrice != null) {
                    mBtnPrice.setEnabled(true);
                    mBtnPrice.setBackgroundResource(R.drawable.bt_purchase);
                }
            }
        }
        else {
            if (mBtnPrice != null) {
                mBtnPrice.setVisibility(View.GONE);
            }
            if (mTextViewPrice != null) {
                mTextViewPrice.setText("");
            }
        }
    }

    private void onClickBookItem(final String bid)
    {
        // A null ID is ignored, which covers a missing saved ID and a missing first retail book.
        if (bid == null) {
            return;
        }

        // Selecting the current book again, compared case-insensitively, does nothing, so the page
        // is not reloaded.
        if (mCrrBookID != null && mCrrBookID.compareToIgnoreCase(bid) == 0) {
            return;
        }

        // The previous cell is masked again before the selection moves, so only one cell is
        // unmasked at a time.
        if (mCrrBookID != null) {
            RelativeLayout bookCell = mMapOfBookCell.get(mCrrBookID);
            if (bookCell != null) {
                RelativeLayout rLayout = (RelativeLayout) bookCell.findViewById(R.id.layout_gray_mask);
                if (rLayout != null) {
                    rLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        mCrrBookID = bid;

        RelativeLayout bookCell = mMapOfBookCell.get(mCrrBookID);
        if (bookCell != null) {
            RelativeLayout rLayout = (RelativeLayout) bookCell.findViewById(R.id.layout_gray_mask);
            if (rLayout != null) {
                rLayout.setVisibility(View.INVISIBLE);
            }
        }

        // ComingSoon is not written to preferences, so the next visit reopens the last real book
        // instead.
        if (bid.compareToIgnoreCase("ComingSoon") == 0) {
            if (mWebViewDescription != null) {
                mWebViewDescription.loadUrl("file:///android_asset/comingsoon.html");
                mWebViewDescription.setBackgroundColor(Color.TRANSPARENT);
                mWebViewDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        else {
            // write the bid into shared preferences, so that we can continue
            // to the same page in next time showing
            {
                SharedPreferences sharedPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(BOOK_ID_KEY, mCrrBookID);
                    // apply writes asynchronously; the selection is available in memory
                    // immediately through mCrrBookID.
                    editor.apply();
                }
            }

            if (mWebViewDescription != null) {
                // Loading a blank page and reloading clears the previous intro before the new URL
                // is requested.
                mWebViewDescription.loadUrl("about:blank");
                mWebViewDescription.reload();

                String fmt = getString(R.string.url_book_intro);
                // The intro URL format takes the book ID as its single argument.
                String url = String.format(Locale.getDefault(), fmt, mCrrBookID);
                mWebViewDescription.loadUrl(url);
                // Transparent background with a software layer makes the WebView show the layout
                // behind it.
                mWebViewDescription.setBackgroundColor(Color.TRANSPARENT);
                mWebViewDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Refreshing here makes the price button follow each selection change.
        this.refreshPriceButton();
    }

    /**
     * Starts the billing purchase flow; if another asynchronous billing operation such as the
     * inventory query is still running, the helper throws and a short toast is shown instead.
     */
    private void onPressPurchaseButton(String productID) {
        try {
            mIabHelper.launchPurchaseFlow(this, productID, REQUESTCODE_IN_PURCHASING, mPurchaseFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException ex) {
            String msg = getResources().getString(R.string.msg_purchase_exception);
            Toast.makeText(BookStoreActivity.this, msg, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }
}
