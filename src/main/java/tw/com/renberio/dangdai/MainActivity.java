/*
 * Hosts the bookshelf screen: it opens five SQLite-backed DAOs in onCreate and closes them in
 * onDestroy, places a BookshelfFragment under a fixed tag, and routes its buttons and slide-in
 * drawer menu to other activities, dialogs and fragment calls. Billing setup runs asynchronously
 * at creation, and only a successful result marks Google Play as usable, which the restore action
 * checks before querying owned products. Restored purchases are written into the bookcase
 * database; a purchase matching the first retail book moves bookmarks and notes off the built-in
 * book and deletes its files. Flags in SharedPreferences under the activity's tag decide whether
 * the quick guide or the rating prompt appears on launch.
 */
package tw.com.renberio.dangdai;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;

import java.util.List;

import tw.com.ralvotra.utility.FileUtility;

public class MainActivity extends AppCompatActivity
    implements BookshelfFragment.BookshelfListener {

    /**
     * Extra key checked by onNewIntent; a book is opened only when this boolean is true and both
     * the BookID and LessonID strings are present.
     */
    public static final String LAUNCH_BOOK_INTENT = "LaunchBookIntent";

    /**
     * Also used as the SharedPreferences file name for the quick-guide and rating flags, so
     * changing it makes previously stored flags unreachable.
     */
    private static final String TAG = "MainActivity";
    
    /**
     * Tag given to the bookshelf fragment when it is added; onNewIntent, reloadBookshelf and
     * toggleBookshelfDeleteMode find the fragment again by this same tag.
     */
    private static final String BOOKSHELF_NAME = "Bookshelf";

    /**
     * True from the moment the drawer starts sliding in until its closing animation ends.
     */
    private boolean mIsDrawerIn = false;

    /**
     * Drawer menu panel; it is parked one screen width to the left and slid in or out by animating
     * translationX.
     */
    private LinearLayout mLayoutDrawer;

    private BookCaseDAO mBookCaseDAO = null;
    private NewWordDAO mNewWordDAO = null;
    private ReadingBookmarkDAO mBookmarkDAO = null;
    private ReadingFlagDAO mReadingFlagDAO = null;
    private NoteDAO mNoteDAO = null;

    /**
     * Preference key, defaulting to true, that opens the help screen on the first onPostCreate and
     * is then stored as false.
     */
    private static final String SHOW_QUICK_GUIDE = "ShowQuickGuide";

    /**
     * Preference key set when the user declines further automatic rating prompts; the manual
     * prompt from the rate button ignores it.
     */
    private static final String NO_RATING_DIALOG = "NoRatingDialog";

    // in-app billing
    private MyIabHelper mIabHelper;

    /**
     * Mirrors the bookshelf fragment's delete mode so the delete button can show the matching
     * drawable; updated both by local toggles and by onDeleteModeChanged callbacks.
     */
    private boolean mIsBookshelfInDeleteMode = false;
    private ImageButton mBtnBookshelfDelete;
    
    // Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The portrait lock comes from a boolean resource, so it can differ per device
        // configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initMenuItemHandlers();
        initButtonHandlers();
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Captured by the menu button listener, so the open animation uses the width measured at
        // creation, while closeDrawer measures the width again on each close.
        final int nScreenWidth = size.x;
        
        mLayoutDrawer = (LinearLayout) findViewById(R.id.layout_drawer_menu);
        
        ImageButton btnMenu = (ImageButton) findViewById(R.id.btn_menu);
        if (btnMenu != null) {
            if (mLayoutDrawer != null) {
                // The drawer starts off-screen to the left and hidden until the menu button is
                // pressed.
                mLayoutDrawer.setTranslationX(-nScreenWidth);
                mLayoutDrawer.setVisibility(View.GONE);
            }
            
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutDrawer == null)
                        return;

                    // Reset to one screen width left before showing, so the slide always starts
                    // off-screen; on a 1080-pixel-wide screen it animates from -1080 to 0.
                    mLayoutDrawer.setTranslationX(-nScreenWidth);
                    mLayoutDrawer.setVisibility(View.VISIBLE);
                    mLayoutDrawer.animate().translationX(0);
                    mIsDrawerIn = true;
                }
            });
        }

        ImageButton btnHideMenu = (ImageButton) findViewById(R.id.btn_hide_menu_drawer);
        if (btnHideMenu != null) {
            btnHideMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutDrawer == null)
                        return;

                    closeDrawer();
                }
            });
        }
        
        // Each DAO gets its own database file and stays open for the activity's lifetime;
        // onDestroy closes every one that is non-null.
        mBookCaseDAO = new BookCaseDAO(this, "bookcase.sqlite");
        mBookCaseDAO.open();

        mNewWordDAO = new NewWordDAO(this, "newwords.sqlite");
        mNewWordDAO.open();

        mBookmarkDAO = new ReadingBookmarkDAO(this, "readingbookmark.sqlite");
        mBookmarkDAO.open();

        mReadingFlagDAO = new ReadingFlagDAO(this, "readingflag.sqlite");
        mReadingFlagDAO.open();

        mNoteDAO = new NoteDAO(this, "notes.sqlite");
        mNoteDAO.open();
        
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // bookshelf fragment, which is kept rather than replaced.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            
            BookshelfFragment bookshelfFragment = BookshelfFragment.newInstance(this);
            if (bookshelfFragment != null)
                ft.replace(R.id.layout_content, bookshelfFragment, BOOKSHELF_NAME).commit();
        }

        // Billing setup is asynchronous; until its callback reports success, isGooglePlayAvailable
        // stays false and restoreInAppPurchases does nothing.
        String base64EncodedPublicKey = getString(R.string.app_public_key);
        mIabHelper = new MyIabHelper(this, base64EncodedPublicKey);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the user is told purchases need a Google account, and the
                // availability flag stays false.
                if (!result.isSuccess()) { // Google Play cannot be used.
                    String errMsg = getString(R.string.msg_no_google_account_to_purchase);
                    GlobalHelper.showMessageString(MainActivity.this, errMsg);
                    return;
                }

                mIabHelper.setGooglePlayAvailable();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles intents delivered to the already running activity; missing extras or a missing
        // BookID or LessonID leave the screen unchanged, and BookSentenceIndex defaults to 0.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            boolean isLaunchBookIntent = bundle.getBoolean(LAUNCH_BOOK_INTENT, false);
            String bookID = bundle.getString("BookID", null);
            String lessonID = bundle.getString("LessonID", null);
            int bookSentenceIndex = bundle.getInt("BookSentenceIndex", 0);
            if (isLaunchBookIntent && bookID != null && lessonID != null) {
                // If no fragment is attached under the bookshelf tag, the open request is dropped.
                BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager().findFragmentByTag(BOOKSHELF_NAME);
                if (bookshelfFragment != null) {
                    bookshelfFragment.openBook(bookID, lessonID, bookSentenceIndex);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The quick-guide flag defaults to true and is stored as false before the guide opens, so
        // the guide shows once; on that first launch the rating prompt is skipped.
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean showQuickGuide = settings.getBoolean(SHOW_QUICK_GUIDE, true);
        if (showQuickGuide) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SHOW_QUICK_GUIDE, false);
            editor.apply();

            showUserGuide();
        }
        // A screen recreated from saved state (e.g. a rotation) is no new launch: no prompt.
        else if (savedInstanceState == null && !settings.getBoolean(NO_RATING_DIALOG, false)) {
            showRatingDialog(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Setting the field to null afterwards makes any later restore tap a no-op, since
        // restoreInAppPurchases checks for null first.
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }

        if (mBookCaseDAO != null)
            mBookCaseDAO.close();

        if (mNewWordDAO != null)
            mNewWordDAO.close();

        if (mBookmarkDAO != null)
            mBookmarkDAO.close();

        if (mReadingFlagDAO != null)
            mReadingFlagDAO.close();

        if (mNoteDAO != null)
            mNoteDAO.close();

    }

    // init handlers
    private void initMenuItemHandlers() {
        // Tapping the logo or the area outside the drawer only closes the drawer.
        ImageButton btnLogo = (ImageButton) findViewById(R.id.btn_logo);
        if (btnLogo != null) {
            btnLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
        }

        ImageButton btnOtherArea = (ImageButton) findViewById(R.id.btn_other_area);
        if (btnOtherArea != null) {
            btnOtherArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
        }

        ImageButton btnRestore = (ImageButton) findViewById(R.id.btn_restore);
        if (btnRestore != null) {
            btnRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each drawer item closes the drawer before carrying out its own action.
                    closeDrawer();
                    restoreInAppPurchases();
                }
            });
        }

        ImageButton btnHelp = (ImageButton) findViewById(R.id.btn_help);
        if (btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                    showUserGuide();
                }
            });
        }

        ImageButton btnAbout = (ImageButton) findViewById(R.id.btn_about);
        if (btnAbout != null) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();

                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageButton btnOfficialWeb = (ImageButton) findViewById(R.id.btn_official_web);
        if (btnOfficialWeb != null) {
            btnOfficialWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                    showOfficialWeb();
                }
            });
        }

        ImageButton btnStorageSetting = (ImageButton) findViewById(R.id.btn_storage_setting);
        if (btnStorageSetting != null) {
            btnStorageSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                    showStorageSettingDialog();
                }
            });
        }
    }

    /**
     * Used both for the first-launch quick guide and for the Help drawer item.
     */
    private void showUserGuide() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Runs only after billing setup succeeded. If an inventory query is already running, the
     * helper throws IabAsyncInProgressException, which is only logged, and nothing is restored.
     */
    private void restoreInAppPurchases() {

        if (mIabHelper != null && mIabHelper.isGooglePlayAvailable()) {
            try {
                mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // Each owned SKU is mapped to a book ID; unknown products, books
                            // already on the shelf and books without catalogue info are skipped,
                            // so running restore twice inserts nothing new.
                            List<String> bookSkuList = inv.getAllOwnedSkus();

                            if (bookSkuList == null || bookSkuList.size() == 0) {
                                String errMsg = getResources().getString(R.string.msg_restore_no_item);
                                GlobalHelper.showMessageString(MainActivity.this, errMsg);

                                return;
                            }

                            // ID of the retail edition that replaces the built-in book; when it is
                            // null, no migration happens.
                            String buildInBookID = GlobalBookHelper.getSharedInstance().getFirstRetailBookID();

                            for (String bookProductID : bookSkuList) {
                                String bookIDOwned = GlobalBookHelper.getSharedInstance().getBookIDFromProductID(bookProductID);
                                if (bookIDOwned == null)
                                    continue;

                                if (mBookCaseDAO.isBookExisted(bookIDOwned))
                                    continue;

                                GlobalBookInfo globalBookInfoOwned = GlobalBookHelper.getSharedInstance().getBookInfoFromBookID(bookIDOwned);
                                if (globalBookInfoOwned == null)
                                    continue;

                                // A new shelf entry starts with isContentReady false;
                                // changeAppStoragePath later sets it true once the content file is
                                // found. The icon name comes from the book ID, so ID "B01" gives
                                // "B01.png".
                                BookItem bookItem = new BookItem();
                                bookItem.bookID = bookIDOwned;
                                bookItem.bookSku = globalBookInfoOwned.bookSku;
                                bookItem.bookTitleName = globalBookInfoOwned.bookTitle;
                                bookItem.bookIconName = String.format("%s.png", bookIDOwned);
                                bookItem.purchaseTime = GlobalHelper.getNowDateTime();
                                bookItem.isContentReady = false;
                                bookItem.readingTime = GlobalHelper.getNowDateTime();
                                mBookCaseDAO.insert(bookItem);

                                // perform buildin to retail book
                                if (buildInBookID != null && bookIDOwned.compareToIgnoreCase(buildInBookID) == 0) {
                                    // The built-in book's ID comes from a string resource. Its
                                    // shelf entry is removed, and its bookmarks and notes are
                                    // re-keyed to the retail ID before its content directory under
                                    // the app storage path is deleted, so the retail book keeps
                                    // the user's data; the ID match is case-insensitive.
                                    String buildinBookID = getString(R.string.buildin_book_bid);
                                    // delete buildin book item
                                    mBookCaseDAO.removeBook(buildinBookID);

                                    // migrate bookmarks
                                    if (mBookmarkDAO != null)
                                        mBookmarkDAO.transferBookmarks(buildinBookID, buildInBookID);

                                    // migrate notes
                                    if (mNoteDAO != null)
                                        mNoteDAO.transferNotes(buildinBookID, buildInBookID);

                                    // remove buildin book contents
                                    String buildinBookContentPath = String.format("%s/%s", StorageHelper.getAppStoragePath(MainActivity.this), buildinBookID);
                                    FileUtility.deleteDirectory(buildinBookContentPath);
                                }
                                // end of perform buildin to retail book
                            }

                            // The shelf reload and the success message happen even when every
                            // owned SKU was skipped.
                            reloadBookshelf();

                            String infoMsg = getString(R.string.msg_restore_inapp_purchases_successfully);
                            GlobalHelper.showMessageString(MainActivity.this, infoMsg);
                    } // end of onQueryInventoryFinished
                });
            }
            catch(IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } // end of if IabHelper.isGooglePlayAvailable

    }

    // BookshelfFragment.BookshelfListener
    @Override
    public void onBookDeleted() {
    }

    /**
     * Asks the tagged bookshelf fragment to reload; does nothing if the fragment is not attached.
     */
    private void reloadBookshelf() {
        FragmentManager fm = getSupportFragmentManager();
        BookshelfFragment bookshelfFragment = (BookshelfFragment) fm.findFragmentByTag(BOOKSHELF_NAME);
        if (bookshelfFragment != null)
            bookshelfFragment.reloadBookshelf();
    }

    /**
     * Bottom-bar buttons; the rate button opens the rating dialog in manual mode.
     */
    private void initButtonHandlers() {
        ImageButton btnStore = (ImageButton) findViewById(R.id.btn_store);
        if (btnStore != null) {
            btnStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBookStoreActivity();
                }
            });
        }

        ImageButton btnWordbook = (ImageButton) findViewById(R.id.btn_wordbook);
        if (btnWordbook != null) {
            btnWordbook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchWordBookActivity();
                }
            });
        }

        ImageButton btnBookmarks = (ImageButton) findViewById(R.id.btn_bookmarks);
        if (btnBookmarks != null) {
            btnBookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBookmarksActivity();
                }
            });
        }

        ImageButton btnRate = (ImageButton) findViewById(R.id.btn_rate);
        if (btnRate != null) {
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRatingDialog(true);
                }
            });
        }

        // Kept as a field because delete-mode changes swap its background drawable.
        mBtnBookshelfDelete = (ImageButton) findViewById(R.id.btn_delete);
        if (mBtnBookshelfDelete != null) {
            mBtnBookshelfDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookshelfDeleteMode();
                }
            });
        }
    }

    private void launchBookStoreActivity() {
        Intent intent = new Intent(this, BookStoreActivity.class);
        startActivity(intent);
    }

    private void launchWordBookActivity() {
        Intent intent = new Intent(this, NewWordBookActivity.class);
        startActivity(intent);
    }

    private void launchBookmarksActivity() {
        Intent intent = new Intent(this, BookmarksActivity.class);
        startActivity(intent);
    }

    /**
     * Returns early when the drawer is missing or not visible. The slide-out only moves the drawer
     * off-screen and leaves it VISIBLE, so a later call animates again and the flag is cleared
     * when the animation ends.
     */
    private void closeDrawer() {
        if (mLayoutDrawer == null || mLayoutDrawer.getVisibility() != View.VISIBLE)
            return;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int nScreenWidth = size.x;

        // Only the end of the animation updates state; start, cancel and repeat events are
        // ignored.
        mLayoutDrawer.animate().translationX(-nScreenWidth).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsDrawerIn = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The local flag flips only when the fragment reports that the toggle took effect; the button
     * then shows bt_deleteoff while in delete mode and bt_delete otherwise.
     */
    private void toggleBookshelfDeleteMode() {
        FragmentManager fm = getSupportFragmentManager();
        BookshelfFragment bookshelfFragment = (BookshelfFragment) fm.findFragmentByTag(BOOKSHELF_NAME);
        if (bookshelfFragment == null)
            return;

        boolean isToggled = bookshelfFragment.toggleDeleteMode();
        if(isToggled) {
            mIsBookshelfInDeleteMode = !mIsBookshelfInDeleteMode;

            mBtnBookshelfDelete.setBackgroundResource(
                    mIsBookshelfInDeleteMode? R.drawable.bt_deleteoff : R.drawable.bt_delete);
        }
    }

    /**
     * Called when the fragment changes delete mode itself, so the flag and button icon follow the
     * fragment's state instead of being toggled.
     */
    @Override
    public void onDeleteModeChanged(boolean isDeleteMode) {
        mIsBookshelfInDeleteMode = isDeleteMode;

        mBtnBookshelfDelete.setBackgroundResource(
                mIsBookshelfInDeleteMode? R.drawable.bt_deleteoff : R.drawable.bt_delete);
    }

    /**
     * Opens the official site with a generic ACTION_VIEW intent, leaving the choice of app to the
     * system.
     */
    private void showOfficialWeb() {
        String netAddress = "http://www.official-site.example";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(netAddress));

        startActivity(intent);
    }

    /**
     * The dialog is shown first and the radio buttons are configured afterwards. Device storage is
     * always enabled, the SD card option is enabled only when secondary storage is available, and
     * the current index is checked, with any index above 0 checking the SD card.
     */
    private void showStorageSettingDialog() {
        LayoutInflater myInflater = getLayoutInflater();
        final ViewGroup nullParent = null;
        final RadioGroup radioGroup = (RadioGroup) myInflater.inflate(R.layout.layout_storage_setting, nullParent);
        if (radioGroup == null)
            return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.bookshelf_set_storage_path);
        dialogBuilder.setView(radioGroup);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                RadioButton radioSdCard = (RadioButton) radioGroup.findViewById(R.id.radio_sd_card);
                // A disabled SD card option counts as device storage even if checked. The
                // bookshelf reloads only when the chosen index differs from the current one.
                boolean useSdCard = (radioSdCard.isEnabled() && radioSdCard.isChecked()) ? true : false;
                // storage index: 1 = SD card, 0 = device storage
                boolean bChanged = useSdCard? changeAppStoragePath(1) :
                        changeAppStoragePath(0);
                if (bChanged) {
                    reloadBookshelf();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                return;
            }
        });

        // The inflated radio group is the dialog's view, so changes made to its buttons after
        // show() still appear in the open dialog.
        dialogBuilder.create().show();

        int appCurrentStorageIndex = StorageHelper.getAppStorageIndex(this);
        boolean isSecondaryStorageAvailable = StorageHelper.isSecondaryStorageAvailable(this);


        RadioButton radioDeviceStorage = (RadioButton) radioGroup.findViewById(R.id.radio_device_storage);
        if (radioDeviceStorage != null)
            radioDeviceStorage.setEnabled(true);

        RadioButton radioSdCard = (RadioButton) radioGroup.findViewById(R.id.radio_sd_card);
        if (radioSdCard != null)
            radioSdCard.setEnabled(isSecondaryStorageAvailable);

        if (appCurrentStorageIndex > 0) {
            if (radioSdCard != null)
                radioSdCard.setChecked(true);
        }
        else {
            if (radioDeviceStorage != null)
                radioDeviceStorage.setChecked(true);
        }
    }

    /**
     * Returns false when the index is unchanged. Otherwise it saves the new index and checks each
     * shelf book for its content file "<sku>-01-03.syd" under "<storage path>/<bookID>/", setting
     * the ready flag to match whether that file exists; for SKU "ABC" and book "B1" it checks
     * ".../B1/ABC-01-03.syd". No files are moved.
     */
    private boolean changeAppStoragePath(int storageIndex) {
        int appCurrentStorageIndex = StorageHelper.getAppStorageIndex(this);
        if (appCurrentStorageIndex == storageIndex)
            return false;

        StorageHelper.setAppStorageIndex(this, storageIndex);

        List<BookItem> bookItemList = mBookCaseDAO.getAllBooksOrderByBookID();
        for (BookItem bookItem : bookItemList) {
            String bookID = bookItem.bookID;
            String bookSku = bookItem.bookSku;

            String bookContentFileName = String.format("%s-01-03.syd", bookSku);
            String bookContentPath = String.format("%s/%s/%s", StorageHelper.getAppStoragePath(this), bookID, bookContentFileName);

            if (bookItem.isContentReady && !FileUtility.isFileExist(bookContentPath)) {
                mBookCaseDAO.setBookReadyState(bookID, false);
            }
            else if (!bookItem.isContentReady && FileUtility.isFileExist(bookContentPath)) {
                mBookCaseDAO.setBookReadyState(bookID, true);
            }
        }

        return true;
    }

    /**
     * With bManually true (rate button), the not-now row is hidden and the opt-out button is
     * relabelled as cancel, which only closes the dialog. With false (launch prompt), not-now is
     * shown and the opt-out button stores NO_RATING_DIALOG so later launches stop prompting.
     */
    private void showRatingDialog(final boolean bManually) {
        LayoutInflater myInflater = getLayoutInflater();
        final ViewGroup nullParent = null;
        final RelativeLayout dialogLayout = (RelativeLayout) myInflater.inflate(R.layout.layout_rating, nullParent);
        if (dialogLayout == null)
            return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);

        final AlertDialog dialogRating = dialogBuilder.create();
        dialogRating.show();

        Button btnGotoRating = (Button) dialogLayout.findViewById(R.id.btn_goto_rating);
        if (btnGotoRating != null) {
            btnGotoRating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();

                    // Tries the Play Store app through the market scheme first; if no activity
                    // handles it, falls back to the store's web page in a browser.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });
        }

        // The not-now row is shown only for the automatic prompt; its button just closes the
        // dialog without storing anything.
        Button btnRatingNotNow = (Button) dialogLayout.findViewById(R.id.btn_rating_not_now);
        if (btnRatingNotNow != null) {
            LinearLayout layoutNotNow = (LinearLayout) dialogLayout.findViewById(R.id.layout_not_now);
            if (layoutNotNow != null)
                layoutNotNow.setVisibility(bManually? View.GONE : View.VISIBLE);

            btnRatingNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();
                }
            });
        }

        Button btnNoRatingAlert = (Button) dialogLayout.findViewById(R.id.btn_no_rating_alert);
        if (btnNoRatingAlert != null) {
            btnNoRatingAlert.setText(bManually? getString(R.string.cancel) : getString(R.string.msg_no_rating_alert));
            btnNoRatingAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();

                    if (!bManually) {
                        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(NO_RATING_DIALOG, true);
                        editor.apply();
                    }
                }
            });
        }
    }
}
