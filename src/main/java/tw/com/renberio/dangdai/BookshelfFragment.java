/*
 * Shows the user's books in a grid, fetches each book's content on demand, opens ready books and
 * deletes their content. Book records come from BookCaseDAO into mArrayOfBooks, which
 * BookshelfAdapter reads directly on every redraw, so each reload swaps the list and then calls
 * notifyDataSetChanged. Content arrives either by copying a bundled zip from assets on a worker
 * thread or by a resumable HTTP download in DownloadContentFileAsyncTask. Both paths unzip into a
 * folder beside the zip in app storage, delete the zip and then mark the book ready in the DAO and
 * the list. Running downloads are tracked in mDownloadContentTasks, so a second tap stops one, and
 * opening a book, entering delete mode or destroying the view cancels them all.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import tw.com.ralvotra.utility.FileUtility;

/**
 * 書架
 */
public class BookshelfFragment extends Fragment {
    /**
     * Request code for BookHomeActivity; onActivityResult matches it to clear mIsBookOpening.
     */
    private static final int REQUESTCODE_OPEN_BOOK = 1001;
    /**
     * Preference flag set on the first download tap, so the storage choice dialog is offered at
     * most once.
     */
    private static final String CHECK_SD_KEY = "CheckSD";
    /**
     * Also used as the SharedPreferences file name for both flags this fragment keeps.
     */
    public static final String BOOKSHELF_TAG = "BookshelfFragment";
    /**
     * Preference flag written before the built-in book is inserted. The built-in record is
     * therefore added once, and is not recreated after deleteBook removes it.
     */
    public static final String BUILDIN_CREATED = "BuildInCreated";

    /**
     * Callbacks to the host: delete mode being left after the last deletable book goes, and each
     * completed deletion.
     */
    public interface BookshelfListener {
        void onDeleteModeChanged(boolean isInDeleteMode);
        void onBookDeleted();
    }

    private View mRootView;
    /**
     * Replaced wholesale by reloadBookItems; the adapter reads this field on every call, so no
     * second copy needs syncing.
     */
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<>();
    private BookshelfAdapter mBookshelfAdapter;
    /**
     * Blocks a second launch of BookHomeActivity until onActivityResult reports that it closed.
     */
    private boolean mIsBookOpening = false;
    private BookshelfListener mListener = null;
    private boolean mIsInDeleteMode = false;
    /**
     * Shared by all built-in copies, so only one asset copy runs at a time; it is set on the UI
     * thread and cleared on the copy thread.
     */
    private boolean mIsCopyingBuildinBook = false;
    /**
     * Running downloads, at most one per book ID. Entries are removed in the task's onCancelled or
     * onPostExecute, or by downloadContentFile on a second tap, but not by
     * cancelAllDownloadingTasks.
     */
    private ArrayList<DownloadContentFileAsyncTask> mDownloadContentTasks = new ArrayList<DownloadContentFileAsyncTask>();

    public BookshelfFragment() {
    }

    /**
     * Factory that wires the listener; the empty constructor leaves it null, so every listener
     * call is null-checked.
     */
    public static BookshelfFragment newInstance(BookshelfListener l) {
        BookshelfFragment fragment = new BookshelfFragment();
        fragment.setListener(l);
        return fragment;
    }

    public void setListener(BookshelfListener l) {
        mListener = l;
    }

    /**
     * Returns false, and stays out of delete mode, only when asked to enter it with an empty
     * shelf; leaving is always allowed. Entering cancels every download so no book gains content
     * while deletions are shown.
     */
    public boolean toggleDeleteMode() {
        if (!mIsInDeleteMode && mArrayOfBooks.size() == 0) {
            GlobalHelper.showMessage(getActivity(), R.string.msg_bookshelf_no_book_to_delete);
            return false;
        }

        mIsInDeleteMode = !mIsInDeleteMode;
        if (mIsInDeleteMode)
            cancelAllDownloadingTasks();
        // Redraw so every grid cell reapplies delete button visibility for the new mode.
        if (mBookshelfAdapter != null)
            mBookshelfAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Pulls the current records from the DAO and redraws, for callers outside the fragment that
     * changed the book case.
     */
    public void reloadBookshelf() {
        reloadBookItems();
        if (mBookshelfAdapter != null)
            mBookshelfAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);

        // Same preferences file the download button uses for CHECK_SD_KEY.
        SharedPreferences prefs = getActivity().getSharedPreferences(BOOKSHELF_TAG, Context.MODE_PRIVATE);

        GridView gridview = (GridView) mRootView.findViewById(R.id.gridview);
        if (gridview != null) {
            mBookshelfAdapter = new BookshelfAdapter(getActivity());
            gridview.setAdapter(mBookshelfAdapter);
        }

        // 檢查是否需要加入build-in book
        BookCaseDAO bookCaseDAO = BookCaseDAO.getSharedInstance();
        // First run only: mark the flag, then add the built-in book record if the DAO lacks it.
        // The record starts with isContentReady false, so the grid shows its download mask and a
        // tap copies content from assets rather than the network.
        if (!prefs.getBoolean(BUILDIN_CREATED, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(BUILDIN_CREATED, true);
            editor.apply();

            final String buildinBookID = getString(R.string.buildin_book_bid);
            if (!bookCaseDAO.isBookExisted(buildinBookID)) {
                String nowDateTime = GlobalHelper.getNowDateTime();
                BookItem buildinBook = new BookItem();
                buildinBook.bookID = buildinBookID;
                buildinBook.bookSku = getString(R.string.buildin_book_sku);
                buildinBook.bookTitleName = getString(R.string.buildin_book_name);
                buildinBook.bookIconName = getString(R.string.buildin_book_icon);
                buildinBook.purchaseTime = nowDateTime;
                // Content is not on disk yet; obtainBookContent copies it on request.
                buildinBook.isContentReady = false;
                buildinBook.readingTime = GlobalHelper.getNowDateTime();
                bookCaseDAO.insert(buildinBook);
            }
        }

        return mRootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A restored view gets fresh records here; onResume, which runs afterwards, reloads again
        // in every case.
        if (savedInstanceState != null)
            reloadBookItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Downloads hold ProgressBar views of this layout, so they are stopped along with it.
        cancelAllDownloadingTasks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload on each resume so changes made while BookHomeActivity or another screen was on
        // top appear in the grid.
        reloadBookItems();
        if (mBookshelfAdapter != null)
            mBookshelfAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for this request, including a cancel, re-enables opening.
        if (requestCode == REQUESTCODE_OPEN_BOOK)
            mIsBookOpening = false;
    }

    /**
     * Leaves the current list in place if the DAO returns null; the adapter shows the new list
     * only after a notifyDataSetChanged.
     */
    private void reloadBookItems() {
        BookCaseDAO bookCaseDAO = BookCaseDAO.getSharedInstance();
        ArrayList<BookItem> bookItems = bookCaseDAO.getAllBooksOrderByBookID();
        if (bookItems != null)
            mArrayOfBooks = bookItems;
    }

    /**
     * Updates the persisted record first, then the in-memory copy, so the grid reflects it on the
     * next redraw without a reload. Null IDs are ignored.
     */
    private void setReadyStateOfBook(String book_id, boolean isContentReady) {
        if (book_id == null)
            return;

        BookCaseDAO bookCaseDAO = BookCaseDAO.getSharedInstance();
        bookCaseDAO.setBookReadyState(book_id, isContentReady);
        setReadyStateOfBookInArray(book_id, isContentReady, mArrayOfBooks);
    }

    /**
     * Case-sensitive exact match on bookID, and only the first match is changed. Returns false for
     * a null ID, a null or empty list, or no match.
     */
    private boolean setReadyStateOfBookInArray(String book_id, boolean isReady, ArrayList<BookItem> items) {
        if (book_id == null)
            return false;

        if (items == null || items.size() == 0)
            return false;

        for (BookItem item : items) {
            if (book_id.compareTo(item.bookID) == 0) {
                item.isContentReady = isReady;
                return true;
            }
        }

        return false;
    }

    private interface DialogDissmissListener {
        void onDialogDismiss();
    }

    /**
     * Asks where book content should live. The dialog is not cancelable, so the user must pick one
     * of the two buttons, and the listener runs after either choice.
     */
    private void showBookshelfStorageOption(final DialogDissmissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.bookshelf_set_storage_path);
        builder.setMessage(R.string.bookshelf_storage_option);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.bookshelf_device_storage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is device storage as StorageHelper counts it.
                StorageHelper.setAppStorageIndex(getActivity(), 0);
                dialog.dismiss();
                if (listener != null)
                    listener.onDialogDismiss();
            }
        });

        builder.setNeutralButton(R.string.bookshelf_sd_storage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Falls back to index 0 if secondary storage is gone between the check in the
                // click handler and this tap.
                int nextStorageIndex = (StorageHelper.isSecondaryStorageAvailable(getActivity())? 1 : 0);
                StorageHelper.setAppStorageIndex(getActivity(), nextStorageIndex);
                dialog.dismiss();
                if (listener != null)
                    listener.onDialogDismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 開啟輔助學習本
     */
    public void openBook(String book_id, String lesson_id, int nSentenceIdx) {
        // Opens a given book at a lesson and sentence, matching book_id case-insensitively and
        // opening only a ready book. No match, a book without content, an empty shelf or a launch
        // already in progress all do nothing. Unlike the grid variant, it neither cancels
        // downloads nor shows the wait toast.
        if (mIsBookOpening) return;

        if (mArrayOfBooks == null || mArrayOfBooks.size() == 0)
            return;

        if (book_id == null || book_id.length() == 0)
            return;

        for (BookItem item : mArrayOfBooks) {
            if (item.bookID.compareToIgnoreCase(book_id) == 0 && item.isContentReady) {
                // Set before the launch; onActivityResult clears it.
                mIsBookOpening = true;
                Intent bookHomeIntent = new Intent(getActivity(), BookHomeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("BookID", item.bookID);
                bundle.putString("BookSku", item.bookSku);
                bundle.putString("LessonID", lesson_id);
                bundle.putInt("BookSentenceIndex", nSentenceIdx);
                bookHomeIntent.putExtras(bundle);
                startActivityForResult(bookHomeIntent, REQUESTCODE_OPEN_BOOK);
                break;
            }
        }
    }

    /**
     * 開啟輔助學習本
     */
    private void openBook(int nIndex) {
        // Grid tap variant. It bounds-checks the position against the current list, e.g. position
        // 5 on a 5-book shelf returns without doing anything.
        if (mIsBookOpening) return;

        if (mArrayOfBooks == null || mArrayOfBooks.size() == 0)
            return;
        if (nIndex < 0 || nIndex >= mArrayOfBooks.size())
            return;

        BookItem book_item = mArrayOfBooks.get(nIndex);
        if (book_item == null)
            return;

        Toast toast = Toast.makeText(getActivity(), R.string.msg_please_wait, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // 停止下載內容檔案
        cancelAllDownloadingTasks();
        // Redraw so the masks switch from stop back to download icons. The cancelled tasks stay in
        // the list until onCancelled, but the mask check treats a cancelled task as stopped.
        if (mBookshelfAdapter != null)
            mBookshelfAdapter.notifyDataSetChanged();

        mIsBookOpening = true;
        Intent bookHomeIntent = new Intent(getActivity(), BookHomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", book_item.bookID);
        bundle.putString("BookSku", book_item.bookSku);
        bookHomeIntent.putExtras(bundle);
        startActivityForResult(bookHomeIntent, REQUESTCODE_OPEN_BOOK);
    }

    /**
     * The confirmation wording depends on whether the ID is the built-in book, since deleting that
     * removes its shelf entry while deleting a retail book only drops its content.
     */
    private void confirmToDeleteBook(final String book_id) {
        if (book_id == null || book_id.length() == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Final so the click listener can read it.
        final boolean bIsBuildinBook = GlobalBookHelper.isBuildInBook(getActivity(), book_id);

        if (bIsBuildinBook)
            builder.setMessage(R.string.msg_confirm_delete_buildin_book);
        else
            builder.setMessage(R.string.msg_confirm_delete_retail_book);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 刪除書籍與書櫥記錄
                deleteBook(book_id, bIsBuildinBook);

                // 當沒有可刪除的書籍時, 離開刪除模式
                if (mListener != null && !isAnyBookAvailableForDeletion()) {
                    // Delete mode is left only when a listener exists to be told; without one the
                    // mode stays on.
                    mIsInDeleteMode = false;
                    mListener.onDeleteModeChanged(mIsInDeleteMode);
                }

                // 更新書櫥的畫面
                if (mBookshelfAdapter != null)
                    mBookshelfAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True if any book in the list is marked content-ready; a null list counts as none.
     */
    private boolean isAnyBookAvailableForDeletion() {

        if (mArrayOfBooks == null)
            return false;

        // Only a book with content shows a delete button.
        for (BookItem item : mArrayOfBooks) {
            if (item.isContentReady)
                return true;
        }
        return false;
    }

    /**
     * Removes the book's zip, if any, and its unzipped folder under the current storage path. It
     * then either drops the built-in book's record and list entry or marks a retail book not
     * ready. Returns false only for a null or empty ID.
     */
    private boolean deleteBook(String book_id, boolean bIsBuildinBook) {

        if (book_id == null || book_id.length() == 0)
            return false;

        // Paths follow "<storage>/<id>.zip" and "<storage>/<id>", the layout downloads and asset
        // copies write; with storage "/s" and ID "B7" this removes "/s/B7.zip" and "/s/B7".
        String zipFilePath = String.format("%s/%s.zip", StorageHelper.getAppStoragePath(getActivity()), book_id);
        if (FileUtility.isFileExist(zipFilePath))
            FileUtility.deleteFile(zipFilePath);
        String contentPath = String.format("%s/%s", StorageHelper.getAppStoragePath(getActivity()), book_id);
        FileUtility.deleteDirectory(contentPath);

        if (bIsBuildinBook) {
            // 內建書籍則移除書櫥記錄
            BookCaseDAO bookCaseDAO = BookCaseDAO.getSharedInstance();
            bookCaseDAO.removeBook(book_id);
            removeBookFromShelf(book_id);
        } else {
            // 若是下載版本則只需要更新書的狀態為內容未就緒
            setReadyStateOfBook(book_id, false);
        }

        // Called on both branches, after the record or state change.
        if (mListener != null)
            mListener.onBookDeleted();

        return true;
    }

    private boolean removeBookFromShelf(String book_id) {
        if (book_id == null)
            return false;

        return removeBookFromArray(book_id, mArrayOfBooks);
    }

    /**
     * Removes by exact, case-sensitive ID and stops at the first match. Returns false for a null
     * ID, a null or empty list, or no match.
     */
    private boolean removeBookFromArray(String book_id, ArrayList<BookItem> items) {
        if (book_id == null)
            return false;

        if (items == null || items.size() == 0)
            return false;

        for (int idx=0;idx<items.size();idx++) {
            if (book_id.compareTo(items.get(idx).bookID) == 0) {
                items.remove(idx);
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps downloadContentFile with a listener that only redraws the given adapter. True means a
     * download started; false means an existing one for the book was stopped, or the ID was null.
     */
    private boolean toggleDownloadTask(final String bookID, final ProgressBar progressBar, final BookshelfAdapter bookshelfAdapter) {
        if (bookID == null)
            return false;

        DownloadContentFileListener listener = new DownloadContentFileListener() {
            @Override
            public void onDownloadContentFileCompleted() {
                bookshelfAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDownloadContentFileFailure() {
                bookshelfAdapter.notifyDataSetChanged();
            }
        };

        return downloadContentFile(bookID, progressBar, listener);
    }


    /**
     * Case-insensitive ID match, unlike the array helpers; returns null when no task for the book
     * is tracked.
     */
    private DownloadContentFileAsyncTask getContentDownloadingTask(String bookID) {
        for(DownloadContentFileAsyncTask task : mDownloadContentTasks) {
            if(task.getBookID().equalsIgnoreCase(bookID))
                return task;
        }

        return null;
    }



    private interface DownloadContentFileListener {
        void onDownloadContentFileCompleted();
        void onDownloadContentFileFailure();
    }
    /**
     * Acts as a toggle. A tracked task for the book is cancelled and untracked, returning false;
     * otherwise a new task starts and is tracked, returning true.
     */
    private boolean downloadContentFile(String bookID, ProgressBar progressBar, DownloadContentFileListener listener) {
        if (bookID == null)
            return false;

        DownloadContentFileAsyncTask task = getContentDownloadingTask(bookID);
        if (task != null) {
            task.cancel(true); // 若已經有個task在執行, 使用者更換者要停止下載
            // Removed here at once so the next tap starts a new download instead of finding the
            // cancelled one; the later remove in onCancelled then finds nothing.
            mDownloadContentTasks.remove(task);
            return false;
        }

        // The URL string resource takes the book ID as its format argument.
        String content_url = String.format(Locale.getDefault(), this.getResources().getString(R.string.url_download_content_file), bookID);
        // The zip lands beside the folder unzipping will create. A zip left by an interrupted
        // download is resumed from its current length.
        String zipFilePath = String.format(Locale.getDefault(), "%s/%s.zip", StorageHelper.getAppStoragePath(getActivity()), bookID);

        // 下載內容壓縮檔
        task = new DownloadContentFileAsyncTask(getActivity(), bookID, progressBar, listener);
        // The thread pool executor lets downloads of several books run in parallel instead of
        // queuing on AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content_url, zipFilePath);
        mDownloadContentTasks.add(task);

        return true;
    }

    /**
     * Runs on a worker thread. It copies assets "<id>.zip" into the storage folder, unzips it
     * there and deletes the zip, reporting progress through handler. The one ProgressBar goes from
     * 0 to 100 twice, first for copying and then for unzipping. Returns false if the copy or the
     * unzip fails.
     */
    private boolean copyBuildinBookToStorage(String zipFileToImport, ProgressBar progressBar, Handler handler) {
        AssetManager assetManager = getActivity().getAssets();
        String outDir = StorageHelper.getAppStoragePath(getActivity());
        boolean retValue = false;

        String zipFileName = String.format("%s.zip", zipFileToImport);

        progressBar.setMax(100);

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(zipFileName);
            File outFile = new File(outDir, zipFileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out, progressBar, handler);
            // Streams are nulled after closing so the finally block skips them.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            retValue = true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (retValue) {
            // 解壓縮內容檔
            String zippedContentFile = String.format("%s/%s", outDir, zipFileName);
            // The zip is deleted whether or not unzip succeeds, so a failed attempt copies again
            // from assets on the next tap.
            if (!unzipZippedFile(zippedContentFile, progressBar, handler))
                retValue = false;

            // 刪除壓縮檔
            FileUtility.deleteFile(zippedContentFile);
        }

        return retValue;
    }

    /**
     * Copies in 1 KB chunks and posts a percentage to the UI thread after each one. The total is
     * in.available(), read before the loop; e.g. 250,000 bytes with 50,000 copied posts 20. If
     * available() gives 0 or handler is null, no progress is posted.
     */
    private void copyFile(InputStream in, OutputStream out, ProgressBar progressBar, Handler handler) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        int totalCopiedBytes = 0;

        int nTotal = in.available();

        while((read = in.read(buffer)) != -1){
            totalCopiedBytes += read;
            out.write(buffer, 0, read);

            if (nTotal > 0 && handler != null) {
                // Multiplying as a long keeps totalCopiedBytes * 100 from overflowing int for
                // files over about 21 MB.
                final int nProgress = (int) (totalCopiedBytes * 100L / nTotal);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(nProgress);
                    }
                });
            }
        }
    }


    /**
     * Unzip from zipped file
     * @param strZippedFile : zipped file path is with format e.g. "path/to/zippedfilename.zip"
     */
    public boolean unzipZippedFile(final String strZippedFile, final ProgressBar progressBar, final Handler handler) {
        // Unzips "<dir>/<name>.zip" into "<dir>/<name>/", built from FileUtility.getPath and
        // getPureFilename, and posts a percentage per finished entry through handler. Returns
        // false if the zip is missing, the folder can't be made, the zip can't be opened for
        // counting, or any entry fails.
        if (!FileUtility.isFileExist(strZippedFile))
            return false;

        final String strUnzippedFilePath = FileUtility.getPath(strZippedFile);
        final String strUnzippedFileName = FileUtility.getPureFilename(strZippedFile);
        final String strUnzippedFiles = String.format("%s/%s/", strUnzippedFilePath, strUnzippedFileName);

        if (!FileUtility.isDirectoryExist(strUnzippedFiles)) {
            if (!(new File(strUnzippedFiles)).mkdirs())
                return false;
        }

        ZipInputStream in = null;
        BufferedOutputStream out = null;
        boolean result = false;
        final int BUFFER_SIZE = 4096;

        // ZipFile is opened only to count entries for the percentage, and try-with-resources
        // closes it before the stream pass.
        int nTotalEntries = 0;
        try {
            try (ZipFile zipFile = new ZipFile(strZippedFile)) {
                nTotalEntries = zipFile.size();
            }
        } catch (IOException e) {
            return false;
        }

        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(strZippedFile)));
            ZipEntry entry;
            int nCount = 0;

            // Entries are read in order; each gets a fresh output stream, closed before the next
            // entry.
            while ((entry = in.getNextEntry()) != null) {
                String entryName = entry.getName();
                int count;
                byte[] data = new byte[BUFFER_SIZE];

                // Write the files to the disk
                out = new BufferedOutputStream(new FileOutputStream(resolveZipEntryFile(strUnzippedFiles, entryName)), BUFFER_SIZE);
                // read returns -1 at the end of the current entry, not of the whole archive.
                while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                out.flush();
                out.close();

                nCount++;

                if (nTotalEntries > 0) {
                    // Progress counts entries, not bytes; e.g. 3 of 12 entries gives 25 whatever
                    // their sizes.
                    final int nProgress = nCount * 100 / nTotalEntries;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(nProgress);
                        }
                    });
                }
            }

            // Completed
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Same extraction as the three-argument overload but without progress; the download task calls
     * it from its background thread.
     */
    public boolean unzipZippedFile(final String strZippedFile) {
        if (!FileUtility.isFileExist(strZippedFile))
            return false;

        final String strUnzippedFilePath = FileUtility.getPath(strZippedFile);
        final String strUnzippedFileName = FileUtility.getPureFilename(strZippedFile);
        final String strUnzippedFiles = String.format("%s/%s/", strUnzippedFilePath, strUnzippedFileName);

        if (!FileUtility.isDirectoryExist(strUnzippedFiles)) {
            if (!(new File(strUnzippedFiles)).mkdirs())
                return false;
        }

        ZipInputStream in = null;
        BufferedOutputStream out = null;
        boolean result = false;
        final int BUFFER_SIZE = 4096;

        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(strZippedFile)));
            ZipEntry entry;

            while ((entry = in.getNextEntry()) != null) {
                String entryName = entry.getName();
                int count;
                byte[] data = new byte[BUFFER_SIZE];

                // Write the files to the disk
                out = new BufferedOutputStream(new FileOutputStream(resolveZipEntryFile(strUnzippedFiles, entryName)), BUFFER_SIZE);
                while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                out.flush();
                out.close();
            }

            // Completed
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Canonicalizes both the base folder and the entry's target, then throws if the target is not
     * strictly inside the base. E.g. base "/s/B7" with entry "../x" resolves to "/s/x", which
     * lacks the prefix "/s/B7/" and is rejected; an entry resolving to "/s/B7" itself is rejected
     * too. Adding the separator to the prefix stops "/s/B70" from counting as inside "/s/B7".
     */
    private static File resolveZipEntryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Zip entry outside target directory: " + entryName);
        return target;
    }

    /**
     * Requests cancellation of each tracked task without removing it; each one removes itself
     * later in onCancelled on the UI thread, after this loop ends. Returns whether any task was
     * tracked.
     */
    private boolean cancelAllDownloadingTasks() {
        boolean bCancelled = (mDownloadContentTasks.size() > 0);
        for(DownloadContentFileAsyncTask task : mDownloadContentTasks) {
            task.cancel(true);
        }

        return bCancelled;
    }

    /**
     * Downloads one book's zip from params[0] to params[1], resuming from the bytes already there,
     * and unzips it in the background. It returns one of the result codes below, and the UI side
     * then shows an error dialog or marks the book ready.
     */
    public class DownloadContentFileAsyncTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Result codes returned by doInBackground and turned into messages in onPostExecute.
         */
        private static final int DOWNLOAD_OK = 0;
        private static final int DOWNLOAD_CANCELLED = 1;
        private static final int DOWNLOAD_ERROR_URL = 2;
        private static final int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
        private static final int DOWNLOAD_HTTP_URL_NOT_FOUND = 4;
        private static final int DOWNLOAD_ERROR_EXCEPTION = 5;
        private static final int DOWNLOAD_BAD_ZIPPED_FILE = 6;
        private Context mContext;
        private ProgressBar mProgressBar;
        private String mBookID;
        private DownloadContentFileListener mListener;



        public DownloadContentFileAsyncTask(Context context, String bookID, ProgressBar progressBar, DownloadContentFileListener listener) {
            super();
            mContext = context;
            mBookID = bookID;
            mProgressBar = progressBar;
            mListener = listener;
        }

        public void changeProgressBar(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        public String getBookID() {
            return mBookID;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts; a null bar only means no progress
            // is shown.
            if (mProgressBar == null)
                return;

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
            mProgressBar.setProgress(0);
            mProgressBar.setMax(100);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String remoteUrl = params[0];
            String localPath = params[1];

            HttpURLConnection conn  = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                File file = new File(localPath);
                // Bytes already on disk from an earlier attempt; 0 when the file doesn't exist, so
                // the Range header then asks for the whole file.
                final long StartPos = file.length();

                URL url = new URL(remoteUrl);

                conn = (HttpURLConnection) url.openConnection();
                // E.g. 4000 bytes on disk sends "Range: bytes=4000-".
                conn.setRequestProperty("Range", "bytes=" + String.valueOf(StartPos) + "-");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                int nResponseCode = conn.getResponseCode();

                // Both 200 and 206 are accepted. A 206 body is appended to the local file, while
                // a 200 body is the whole file and replaces it.
                if (HttpURLConnection.HTTP_OK == nResponseCode
                        || HttpURLConnection.HTTP_PARTIAL == nResponseCode) {
                    boolean bResumed = HttpURLConnection.HTTP_PARTIAL == nResponseCode;

                    // Get File input stream
                    is = conn.getInputStream();

                    InputStream bis = new BufferedInputStream(is);

                    // Create output file
                    fos = new FileOutputStream(localPath, bResumed);

                    // Copy file
                    byte buf[] = new byte[1024];
                    // Counting starts from the bytes on disk only when resuming.
                    long nDownload = bResumed ? StartPos : 0;
                    long nDownloadPercentage = nDownload;
                    int numread;
                    boolean bCompleted = true;

                    // A 206 length counts only the bytes after those already on disk; -1 is unknown.
                    int nInitialDownloadContentSize = conn.getContentLength();
                    // With 4000 bytes on disk and a 206 length of 6000, the total is 10000; after
                    // 1000 more bytes nDownload is 5000 and 50 is published. When the length is
                    // unknown (-1), no progress is published.
                    long nTotalSize = nDownload + nInitialDownloadContentSize;

                    while ((numread = bis.read(buf)) != -1) {
                        nDownload += numread;
                        if (nInitialDownloadContentSize > 0) {
                            nDownloadPercentage = (nDownload * 100) / nTotalSize;
                            publishProgress((int)nDownloadPercentage);
                        }

                        // Cancellation is checked after a read and before the write, so the chunk
                        // just read is dropped. The partial zip stays on disk for a later resume,
                        // and onCancelled runs instead of onPostExecute.
                        if (isCancelled()) {
                            bCompleted = false;
                            break;
                        }

                        fos.write(buf, 0, numread);
                    }
                    fos.flush();
                    fos.close();
                    bis.close();

                    // Unzips on this background thread. The zip is deleted whether unzip succeeds
                    // or fails, so a bad archive is downloaded from the start next time.
                    if (bCompleted) {
                        // 解壓縮內容檔
                        if (unzipZippedFile(localPath))
                            FileUtility.deleteFile(localPath);
                        else {
                            FileUtility.deleteFile(localPath);
                            return DOWNLOAD_BAD_ZIPPED_FILE;
                        }
                        return DOWNLOAD_OK;
                    }

                    return DOWNLOAD_CANCELLED;
                }
                else {
                    // Any other status besides 200, 206 and 404 maps to a connection failure.
                    if (HttpURLConnection.HTTP_NOT_FOUND == nResponseCode)
                        return DOWNLOAD_HTTP_URL_NOT_FOUND;
                    return DOWNLOAD_HTTP_CONNECTION_FAILURE;
                }

            } catch (final MalformedURLException e) {
                e.printStackTrace();
                return DOWNLOAD_ERROR_URL;
            } catch (final Exception e) {
                e.printStackTrace();
            }
            finally {
                // Cleanup runs on every exit path, including the returns above.
                if (conn != null)
                    conn.disconnect();

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return DOWNLOAD_ERROR_EXCEPTION;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the bar again in case a rebind of its grid cell hid it.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            mDownloadContentTasks.remove(this);

            // 結束進度條
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mDownloadContentTasks.remove(this);

            // 結束進度條
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.INVISIBLE);

            String message = null;

            if (DOWNLOAD_HTTP_CONNECTION_FAILURE == result)
                message = getResources().getString(R.string.msg_fail_to_connect);
            else if (DOWNLOAD_HTTP_URL_NOT_FOUND == result)
                message = mContext.getString(R.string.msg_download_url_not_found);
            else if (DOWNLOAD_BAD_ZIPPED_FILE == result)
                message = getResources().getString(R.string.msg_fail_to_unzip_content_file);
            else if (DOWNLOAD_OK != result && DOWNLOAD_CANCELLED != result)
                message = getResources().getString(R.string.msg_fail_to_download_book_file);

            if (message != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                if (mListener != null)
                    mListener.onDownloadContentFileFailure();

            } else if (DOWNLOAD_OK == result) {
                // 更新書櫥資料
                setReadyStateOfBook(mBookID, true);

                if (mListener != null)
                    mListener.onDownloadContentFileCompleted();
            }
        }
    }

    /**
     * Grid adapter over the fragment's mArrayOfBooks. Each cell shows the cover, an open button, a
     * delete button in delete mode, a progress bar and a download or stop mask.
     */
    public class BookshelfAdapter extends BaseAdapter {
        private Context mContext;


        public BookshelfAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Reads the field live, so a list swapped in by reloadBookItems is used after the next
            // notifyDataSetChanged.
            return mArrayOfBooks.size();
        }

        @Override
        public BookItem getItem(int position) {
            return mArrayOfBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells are rebound fully: every listener and visibility is set on each call,
            // because convertView may have shown another book.
            BookItem bookItem = getItem(position);
            if (bookItem == null)
                return null;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_bookshelf_grid_item, parent, false);
            }

            // 繪製封面
            ImageView bookCoverImageView = (ImageView) convertView.findViewById(R.id.image_book_cover);
            if (bookCoverImageView != null)
                refreshBookCover(bookCoverImageView, bookItem.bookID);

            // 讀取書本輔助學習內容
            ImageButton btnOpen = (ImageButton) convertView.findViewById(R.id.btn_book_cover);
            if (btnOpen != null) {
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIsInDeleteMode) {
                            GlobalHelper.showMessage(getActivity(), R.string.msg_end_delete_mode_before_open);
                            return;
                        }

                        openBook(position);
                    }
                });
            }

            // 刪除書籍按鈕
            ImageButton btnDeleteBook = (ImageButton) convertView.findViewById(R.id.btn_delete_book);
            if (btnDeleteBook != null) {
                // A book not marked ready but with a zip on disk, such as a paused download, still
                // gets a delete button so the file can be removed.
                boolean bIsContentAvailable = bookItem.isContentReady;
                if (!bIsContentAvailable) {
                    // 再檢查書本零件是否存在(壓縮檔)
                    String zipFilePath = String.format("%s/%s.zip", StorageHelper.getAppStoragePath(getActivity()), bookItem.bookID);
                    bIsContentAvailable = FileUtility.isFileExist(zipFilePath);
                }
                btnDeleteBook.setVisibility(bIsContentAvailable && mIsInDeleteMode ? View.VISIBLE : View.GONE);
                // The ID is kept on the view's tag, so the click handler deletes the book the cell
                // shows now.
                btnDeleteBook.setTag(bookItem.bookID);
                btnDeleteBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String book_id = (String)view.getTag();
                        if (book_id == null)
                            return;
                        confirmToDeleteBook(book_id);
                    }
                });
            }

            // 下載進度條
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_downloading);
            // Hidden on each bind; a running download sets its own bar visible again on its next
            // progress update.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            // 下載遮罩
            ImageButton btnDownload = (ImageButton) convertView.findViewById(R.id.btn_download_cover);
            if (btnDownload != null) {
                btnDownload.setVisibility(bookItem.isContentReady ? View.INVISIBLE : View.VISIBLE);

                if (!bookItem.isContentReady) {
                    // Stop icon only when a tracked task for this book is not yet cancelled; a
                    // cancelled task waiting for onCancelled counts as stopped.
                    DownloadContentFileAsyncTask asyncTask = getContentDownloadingTask(bookItem.bookID);
                    btnDownload.setBackgroundResource((asyncTask != null && !asyncTask.isCancelled())
                            ? R.drawable.mask_stopload : R.drawable.mask_download);
                }

                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIsInDeleteMode) {
                            GlobalHelper.showMessage(getActivity(), R.string.msg_end_delete_mode_before_download);
                            return;
                        }

                        SharedPreferences prefs = getActivity().getSharedPreferences(BOOKSHELF_TAG, Context.MODE_PRIVATE);
                        boolean bCheckSD = prefs.getBoolean(CHECK_SD_KEY, false);

                        // First download tap only: the flag is set so this branch doesn't run
                        // again. If secondary storage exists, the user picks a location and the
                        // download starts only after that choice.
                        if (!bCheckSD) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(CHECK_SD_KEY, true);
                            editor.apply();

                            if (StorageHelper.isSecondaryStorageAvailable(getActivity())) {
                                // 有SD卡, 可供使用者自行選擇存放路徑
                                showBookshelfStorageOption(new DialogDissmissListener() {
                                    @Override
                                    public void onDialogDismiss() {
                                        // 開始下載
                                        obtainBookContent(bookItem.bookID, progressBar, btnDownload);
                                    }
                                });
                                return;
                            }
                        }

                        // 開始下載
                        obtainBookContent(bookItem.bookID, progressBar, btnDownload);
                    }
                });
            }

            return convertView;
        }

        /**
         * Sets the background from GlobalBookHelper's cover lookup by book ID; a null ID or view
         * is skipped.
         */
        private void refreshBookCover(ImageView imageHolder, String bookID) {
            if (bookID == null)
                return;
            if (imageHolder == null)
                return;

            int coverResourceID = GlobalBookHelper.getSharedInstance().getBookCoverResourceID(bookID);
            imageHolder.setBackgroundResource(coverResourceID);
        }

        // 啟動下載書本進度
        private void obtainBookContent(final String bookID, final ProgressBar progressBar, final ImageButton btnDownload) {
            // The built-in book is copied from assets on a new thread, one copy at a time. Other
            // books toggle a network download, and the mask shows stop when one started or
            // download when one was stopped.
            if (GlobalBookHelper.isBuildInBook(getActivity(), bookID)) {
                if (mIsCopyingBuildinBook)
                    return;

                mIsCopyingBuildinBook = true;
                progressBar.setVisibility(View.VISIBLE);

                // Created on the UI thread from the click handler, so posts from the copy thread
                // run on the UI thread.
                final Handler handler = new Handler();
                Thread copyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (copyBuildinBookToStorage(bookID, progressBar, handler)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);

                                    // 更新準備狀態
                                    setReadyStateOfBook(bookID, true);

                                    // 重繪書架
                                    if (mBookshelfAdapter != null)
                                        mBookshelfAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    GlobalHelper.showMessage(getActivity(), R.string.msg_fail_to_download_book_file);
                                }
                            });
                        }

                        // Cleared on the copy thread after the result is posted, so taps are
                        // refused until both the copy and the unzip end.
                        mIsCopyingBuildinBook = false;
                    }
                });
                copyThread.start();
            } else {
                // 開始從網路下載內容檔案
                if (toggleDownloadTask(bookID, progressBar, this))
                    btnDownload.setBackgroundResource(R.drawable.mask_stopload);
                else
                    btnDownload.setBackgroundResource(R.drawable.mask_download);
            }
        }
    }

}
