/*
 * Shows one volume's bookmarks in an expandable list grouped by lesson. The user can open a
 * bookmarked sentence, delete checked or all bookmarks, and switch between traditional and
 * simplified Chinese. onCreate resolves the book ID and sku from the intent. onPostCreate then
 * opens the book file in the shared GlobalSydBook and builds the adapter by matching stored
 * sentence indices against the parsed lesson text. The shared book stays open while this screen is
 * used and is closed before MainActivity is launched or on destroy, with mIsBookOpen tracking
 * whether a close is owed.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the adapter's checked listener so every checkbox change can re-enable or disable the
 * delete button.
 */
public class BookmarkListAActivity
	extends
		AppCompatActivity
	implements
		BookmarkExpandableListAdapter.BookmarkCheckedListener {
	/**
	 * Keys of the extras read in onCreate; a missing extra leaves the matching field null.
	 */
	public static final String BOOK_ID_KEY = "BookID";
	public static final String VOLUME_ID_KEY = "VolumeID";

	/**
	 * Volume whose bookmarks are listed; it is also parsed for the header text and passed to the
	 * bookmark DAO for loading and clearing.
	 */
	private String mVolumeID = null;
	/**
	 * mBookSku is set only when a book with ready content was found, so a null sku makes
	 * onPostCreate show the failure dialog.
	 */
	private String mBookID = null, mBookSku = null;
	/**
	 * Start and end of the current visible period, used by onPause to add study time.
	 */
	private Calendar mCalBeginStudyTime;
	private Calendar mCalEndStudyTime;
	/**
	 * True only after openBook succeeds; closeBook checks it so the shared book is closed at most
	 * once per open, whether from the bookshelf button, a bookmark click or onDestroy.
	 */
	private boolean mIsBookOpen = false;
	private ExpandableListView mListView = null;
	private BookmarkExpandableListAdapter mExpandableListAdapter = null;
	/**
	 * Group expanded when the list first shows; with its initial 0 the first lesson opens when at
	 * least one lesson exists.
	 */
	private int mInitialGroupNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_list_a);

		// Set portrait orientation.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Get the volume ID and book ID from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mVolumeID = extras.getString(VOLUME_ID_KEY, null);
			mBookID = extras.getString(BOOK_ID_KEY, null);

			// Find book sku.
			BookCaseDAO bcd = BookCaseDAO.getSharedInstance();
			if (bcd != null) {
				boolean validBook = false;
				// The requested book must exist with content ready. Otherwise, only when its ID
				// equals the first retail book ID (ignoring case) is the built-in book used
				// instead, and only if that one is ready too.
				if (mBookID != null) {
					BookItem item = bcd.getBookItem(mBookID);
					if (item != null && item.isContentReady) {
						validBook = true;
					} else {
						String firstLevelRetailBookID =
							GlobalBookHelper.getSharedInstance().
								getFirstRetailBookID();
						if (mBookID
							.compareToIgnoreCase(firstLevelRetailBookID) == 0) {
							// Fall back to the built-in book if it is ready.
							String buildinBookID =
								getString(R.string.buildin_book_bid);
							item = bcd.getBookItem(buildinBookID);
							if (item != null && item.isContentReady) {
								mBookID = buildinBookID;
								validBook = true;
							}
						}
					}

					if (validBook) {
						// item here is always the book that passed the ready check, so the sku
						// matches the final mBookID.
						mBookSku = item.bookSku;
					}
				}
			}
		}

		// Set the book name and volume name over the page list area.
		TextView textView = (TextView)findViewById(R.id.textview_book_name);
		if (textView != null && mVolumeID != null) {
			// The volume ID must have at least six characters, with digits at positions 1–2 and
			// 4–5, or substring or Integer.valueOf throws. For example, an ID with "01" and "02"
			// there shows "Book 1-2", since %d drops leading zeros.
			String bookNoString = mVolumeID.substring(1, 3);
			String volumeNoString = mVolumeID.substring(4, 6);
			textView.setText(String.format(Locale.getDefault(),
										   "Book %d-%d",
										   Integer.valueOf(bookNoString),
										   Integer.valueOf(volumeNoString)));
		}

		// Runs before onPostCreate creates the adapter, so the delete button starts disabled while
		// the adapter is still null.
		initButtonHandlers();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Both failure paths show a dialog whose OK button finishes the activity, and the list is
		// never set up.
		if (mBookID == null || mBookSku == null) {
			String msg =
				getResources().getString(R.string.msg_fail_to_open_content);
			showExitMessage(msg);
			return;
		}

		// Open the book.
		mIsBookOpen = false;
		if (!openBook()) {
			String msg =
				getResources().getString(R.string.msg_fail_to_open_content);
			showExitMessage(msg);
			return;
		} else {
			mIsBookOpen = true;
		}

		// Allocate the bookmark list adapter.
		mExpandableListAdapter = createBookmarkAdapter();

		// Allocate the list view.
		mListView =
			(ExpandableListView)findViewById(R.id.expandableListView);
		if (mListView != null) {
			mListView.setAdapter(mExpandableListAdapter);
			mListView.setEmptyView(findViewById(R.id.emptyElement));
			// Range check keeps an empty bookmark list from expanding a group that does not exist.
			if (mInitialGroupNo >= 0 &&
				mInitialGroupNo < mExpandableListAdapter.getGroupCount()) {
				mListView.expandGroup(mInitialGroupNo);
			}

			// Set the item selection listener.
			mListView.setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
												View v, int groupPosition,
												int childPosition, long id) {
						// Group position gives the lesson ID and child position gives the
						// bookmark; returning true marks the click as handled.
						if (mExpandableListAdapter != null) {
							String lessonID =
								mExpandableListAdapter.
									getGroup(groupPosition);
							BookmarkInfo bookmarkInfo =
								mExpandableListAdapter.
									getChild(groupPosition, childPosition);

							// When clicked, we launch MainActivity with the
							// specified book and lesson to show this bookmark.
							launchLessonActivity(lessonID, bookmarkInfo);
						}

						return true;
					}
				});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starts a study period each time the screen becomes visible; onPause ends it.
		mCalBeginStudyTime = Calendar.getInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mCalEndStudyTime = Calendar.getInstance();

		// Store the total study time.
		long secondsToStudy =
			(mCalEndStudyTime.getTimeInMillis() -
				mCalBeginStudyTime.getTimeInMillis()) / DateUtils.SECOND_IN_MILLIS;
		LearningRecordsHelper rh = LearningRecordsHelper.getSharedInstance();
		rh.addBookStudyTime(this, mBookID, secondsToStudy);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		closeBook();
	}

	private boolean openBook() {
		if (mBookID == null || mBookSku == null) {
			return false;
		}

		// Path is the app storage root, then a folder named by the book ID, then a file named by
		// the sku with a fixed suffix.
		String path = String.format("%s/%s/%s-01-03.syd",
									StorageHelper.getAppStoragePath(this),
									mBookID, mBookSku);
		boolean succeeded = false;
		// Returns the result of openSydFile directly; the shared book then holds this file until
		// closeSydFile.
		GlobalSydBook glbBook = GlobalSydBook.getSharedInstance();
		if (glbBook.openSydFile(path, mBookID, mBookSku)) {
			succeeded = true;
		}

		return succeeded;
	}

	private void closeBook() {
		if (mIsBookOpen) {
			GlobalSydBook glbBook = GlobalSydBook.getSharedInstance();
			glbBook.closeSydFile();
			mIsBookOpen = false;
		}
	}

    /**
     * Group order follows the TreeMap's ascending key order, and the lesson ID list lines up with
     * the map. A null volume or a failed load gives an empty map, so the empty view is shown.
     */
    private BookmarkExpandableListAdapter createBookmarkAdapter() {
		TreeMap<String, ArrayList<BookmarkInfo>> bookmarkList = null;
		if (mVolumeID != null) {
			bookmarkList = loadBookmarksOfVolume(mVolumeID);
		}

		if (bookmarkList == null) {
			bookmarkList = new TreeMap<>();
		}

		ArrayList<String> lessonIDList =
			new ArrayList<>(bookmarkList.keySet());

		return new BookmarkExpandableListAdapter(this,
												 lessonIDList, bookmarkList,
												 this);
	}

	/**
	 * Returns null only when volumeID or the shared book is missing; otherwise it returns a map,
	 * possibly empty, from lesson ID to bookmark infos built from the parsed lesson text.
	 */
	private TreeMap<String, ArrayList<BookmarkInfo>>
	loadBookmarksOfVolume(String volumeID) {
		if (volumeID == null) {
			return null;
		}

		GlobalSydBook glbBook = GlobalSydBook.getSharedInstance();
		if (glbBook == null) {
			return null;
		}

		TreeMap<String, ArrayList<BookmarkInfo>> bookmarksList =
			new TreeMap<>();
		ReadingBookmarkDAO bookmarkDAO =
			ReadingBookmarkDAO.getSharedInstance();
		if (bookmarkDAO != null) {
			TreeMap<String, String> lessonMap =
				bookmarkDAO.getBookmarksOfVolumeID(volumeID);
			if (lessonMap != null) {
				for (Map.Entry<String, String> lb : lessonMap.entrySet()) {
					String lessonID = lb.getKey();
					String bookmarkListString = lb.getValue();
					// Lessons with an empty stored string, or whose text the shared book cannot
					// supply, are left out of the map entirely.
					if (bookmarkListString == null ||
						bookmarkListString.length() <= 0) {
						continue;
					}

					// Get the lesson text first.
					String lessonText = glbBook.getLessonText(lessonID);
					if (lessonText == null) {
						continue;
					}

					ArrayList<BookmarkInfo> bookmarks = new ArrayList<>();

					// Add every bookmarked sentence.
					ArrayList<TagInfo> tagList =
						glbBook.parsingContent(lessonText);
					// The stored string has one wrapping character on each side. For example, "[2,
					// 5]" becomes "2, 5" and splits into "2" and " 5", which trim to 2 and 5. An
					// empty "[]" yields one empty piece that fails to parse, so the lesson stays
					// with an empty list.
					String bookmarkList =
						bookmarkListString.substring(1,
													 bookmarkListString.length() - 1);
					for (String s : bookmarkList.split(",")) {
						int sentenceIndex;
						try {
							sentenceIndex = Integer.valueOf(s.trim());
						} catch (NumberFormatException e) {
							continue;
						}

						// Copy sentence texts.
						if (0 <= sentenceIndex &&
							sentenceIndex < tagList.size()) {
							TagInfo ti = tagList.get(sentenceIndex);
							BookmarkInfo bi = new BookmarkInfo();
							bi.sentenceIndex = sentenceIndex;
							bi.orgText = ti.orgText;
							bi.org2Text = ti.org2Text;
							bi.trlText = ti.trlText;

							bookmarks.add(bi);
						}
					}

					bookmarksList.put(lessonID, bookmarks);
				}
			}
		}

		return bookmarksList;
	}

    /**
     * The only button finishes the activity after dismissing, so this is used where the screen
     * cannot continue.
     */
    private void showExitMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initButtonHandlers() {
        ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ImageButton btnBookShelf =
			(ImageButton)findViewById(R.id.btn_bookshelf);
        if (btnBookShelf != null) {
            btnBookShelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the shared book before going back. CLEAR_TOP brings an existing
                    // MainActivity forward and removes activities above it. mIsBookOpen is then
                    // false, so the later onDestroy close does nothing.
                    closeBook();

                    Intent intent = new Intent(BookmarkListAActivity.this,
                            MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        ImageButton btnClear = (ImageButton)findViewById(R.id.btn_clear);
        if (btnClear != null) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAllBookmarks();
                }
            });
        }

        ImageButton btnDelete = (ImageButton)findViewById(R.id.btn_delete);
        if (btnDelete != null) {
			// Reflects the adapter at the time of the call; refreshDeleteButton updates it later.
			boolean hasAnyBookmarkChecked =
				mExpandableListAdapter != null &&
					mExpandableListAdapter.isAnyBookmarkChecked();
			btnDelete.setEnabled(hasAnyBookmarkChecked);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					removeCheckedBookmarks();
                }
            });
        }

		ImageButton btnLanguage = (ImageButton)findViewById(R.id.btn_language);
		if (btnLanguage != null) {
			// The button shows bt_cn while traditional is active and bt_tw otherwise;
			// toggleBookmarkLanguage keeps the same pairing.
			int id = GlobalSetting.getSharedInstance().isTraditionalChinese(this) ?
						R.drawable.bt_cn : R.drawable.bt_tw;
			btnLanguage.setBackgroundResource(id);

			btnLanguage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBookmarkLanguage(btnLanguage);
				}
			});
		}
    }

	private void toggleBookmarkLanguage(ImageButton ib) {
		if (ib == null) {
			return;
		}

		GlobalSetting glbSetting = GlobalSetting.getSharedInstance();
		boolean isTraditionalChinese = glbSetting.isTraditionalChinese(this);
		// Flips the current setting; the new value is stored and then drives the button image.
		isTraditionalChinese = !isTraditionalChinese;

		// Set the language code in the global strings helper object
		// (0 for traditional Chinese, 1 otherwise).
		glbSetting.setLanguageCode(this, isTraditionalChinese ? GlobalSetting.CHINESE_TRADITIONAL : GlobalSetting.CHINESE_SIMPLIFIED);

		// Set the button image.
		ib.setBackgroundResource(isTraditionalChinese ?
				R.drawable.bt_cn : R.drawable.bt_tw);

		// Notify the bookmark adapter to update the listview.
		if (mExpandableListAdapter != null) {
			// The bookmark data is unchanged; this only asks the list to redraw its rows after the
			// setting flips.
			mExpandableListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * After confirmation, removes every lesson record of the volume, disables delete and replaces
	 * the adapter with one rebuilt from storage instead of editing the old one.
	 */
	private void clearAllBookmarks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_confirm_clear_all_bookmarks);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.delete_all,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// Clear all the bookmarks of the current volume.
					if (mVolumeID == null) {
						return;
					}
					removeBookmarksOfVolume(mVolumeID);

					// Disable the delete button.
					disableDeleteButton();

					// Create a new adapter and set it to the list view.
					mExpandableListAdapter = createBookmarkAdapter();
					if (mListView != null && mExpandableListAdapter != null) {
						mListView.setAdapter(mExpandableListAdapter);
					}
				}
			});
		builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Removes one DAO record per lesson key returned for the volume, keyed by mBookID and lesson
     * ID. It then unchecks all bookmarks on the current adapter, which clearAllBookmarks replaces
     * right after.
     */
    private void removeBookmarksOfVolume(String volumeID) {
		if (mBookID == null) {
			return;
		}
		if (volumeID == null) {
			return;
		}

        ReadingBookmarkDAO bookmarkDAO =
			ReadingBookmarkDAO.getSharedInstance();
        if (bookmarkDAO != null) {
			TreeMap<String, String> lessonMap =
				bookmarkDAO.getBookmarksOfVolumeID(volumeID);
			if (lessonMap != null) {
				for (Map.Entry<String, String> lb : lessonMap.entrySet()) {
					String lessonID = lb.getKey();
					bookmarkDAO.removBookmark(mBookID, lessonID);
				}
			}
        }

		if (mExpandableListAdapter != null) {
			mExpandableListAdapter.UncheckAllBookmarks();
		}
    }

	/**
	 * The adapter reports, per lesson, the list string of bookmarks to keep. Each record is
	 * rewritten or removed and that lesson's checks are cleared. The list is then reloaded from
	 * storage and swapped into the same adapter.
	 */
	private void removeCheckedBookmarks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_confirm_clear_selected_bookmarks);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.delete,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// Check the expandable list adapter.
					if (mExpandableListAdapter == null) {
						return;
					}

					// Check the book ID.
					if (mBookID == null) {
						return;
					}

					// Check the volume ID.
					if (mVolumeID == null) {
						return;
					}

					// Get the reading bookmark DAO object.
					ReadingBookmarkDAO bdao =
						ReadingBookmarkDAO.getSharedInstance();
					if (bdao == null) {
						return;
					}

					// Get a map of lessonID and bookmark list string.
					Map<String, String> uncheckedBookmarks =
						mExpandableListAdapter.getUncheckedBookmarks();
					if (uncheckedBookmarks != null &&
						uncheckedBookmarks.size() > 0) {
						for (Map.Entry<String, String> me :
							uncheckedBookmarks.entrySet()) {
							String lessonID = me.getKey();
							String uncheckedBookmarkListString = me.getValue();

							// Note.
							// The string will always be wrapped by a pair of
							// square brackets even when it is an empty string
							// for a lesson. So if the length of a new
							// bookmark list string is less than or equal to 2,
							// we must remove the corresponding bookmark record
							// from the database.

							// Updated the bookmark list string.
							if (uncheckedBookmarkListString.length() <= 2) {
								// Remove
								bdao.removBookmark(mBookID, lessonID);
							} else {
								// Update
								bdao.updateBookmark(mBookID, lessonID,
													uncheckedBookmarkListString);
							}

							mExpandableListAdapter.
								UncheckBookmarksOfLesson(lessonID);
						}
						// Reload the new bookmark list.
						TreeMap<String, ArrayList<BookmarkInfo>> bookmarkList =
							loadBookmarksOfVolume(mVolumeID);
						if (bookmarkList == null) {
							bookmarkList = new TreeMap<>();
						}

						// Change the lesson ID list and the new bookmark
						// list.
						ArrayList<String> lessonIDList =
							new ArrayList<>(bookmarkList.keySet());
						mExpandableListAdapter.
							changeExpandableBookmarkList(lessonIDList,
														 bookmarkList);
						mExpandableListAdapter.notifyDataSetChanged();
					}

					// Refresh the delete button.
					refreshDeleteButton();
				}
			});
		builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void launchLessonActivity(String lessonID,
									   BookmarkInfo bookmarkInfo) {
		// Ignores clicks once the book is closed, for example after the bookshelf button.
		if (!mIsBookOpen) {
			return;
		}

		// Get the current book ID and close the book.
		String bookID = GlobalSydBook.getSharedInstance().getBookID();
		closeBook();

		// Create an intent to launch MainActivity.
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity and removes activities above it, including
		// this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Put additional data in the bundle object.
		Bundle bundle = new Bundle();

		// Put data fields.
		bundle.putBoolean("LaunchBookIntent", true);
		// Extras carry the launch flag, book ID, lesson ID and the sentence index of the chosen
		// bookmark.
		bundle.putString("BookID", bookID);
		bundle.putString("LessonID", lessonID);
		bundle.putInt("BookSentenceIndex",
					  bookmarkInfo.sentenceIndex);

		// Attach the bundle to the intent.
		intent.putExtras(bundle);

		// Start the MainActivity.
		startActivity(intent);
	}

	private void disableDeleteButton() {
		ImageButton btnDelete = (ImageButton)findViewById(R.id.btn_delete);
		if (btnDelete != null) {
			btnDelete.setEnabled(false);
		}
	}

	/**
	 * Enables delete only when an adapter exists and reports at least one checked bookmark.
	 */
	private void refreshDeleteButton() {
		ImageButton btnDelete = (ImageButton)findViewById(R.id.btn_delete);
		if (btnDelete == null) {
			return;
		}

		boolean hasAnyBookmarkChecked =
			mExpandableListAdapter != null &&
				mExpandableListAdapter.isAnyBookmarkChecked();
		btnDelete.setEnabled(hasAnyBookmarkChecked);
	}

	@Override
	public void onBookmarkChecked(int bookMarkIndex) {
		refreshDeleteButton();
	}
}
