/*
 * Shows the practice menu of one lesson as an indented list and opens the quiz screen from it.
 * onCreate reads the lesson and entry-point extras and takes the book id and SKU from the opened
 * shared book. loadPracticeList then fills the catalog list and the quiz-type map from a practice
 * SQLite database chosen by language, and the adapter reads both fields when it draws rows.
 * Tapping a row that has content starts the quiz for that menu, while the continue button starts
 * it in resume mode with no menu id. onResume and onPause mark when the screen is visible, and
 * onPause adds that time to the book's study time.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tw.com.ralvotra.utility.SystemUtility;

public class PracticeListActivity extends AppCompatActivity {

	/**
	 * When true, the back button shows the contents icon and the home button is visible and
	 * active; the value is passed on to the quiz screen.
	 */
	public static final String IS_FROM_CATALOG = "IsFromCatalog";	//from book home or book catalog
	public static final String LESSON_TITLE = "LessonTitle";

	private String mLessonID = null;
	private String mLessonTitle = null;
	private boolean mIsFromCatalog = false;
	private String mBookID = null;
	private String mBookSku = null;
	/**
	 * Catalog rows in menu_id text order; loadPracticeList replaces this list, and the adapter
	 * reads it by position through the outer instance.
	 */
	private ArrayList<PracticeCatalogInfo> mArrayOfCatalogInfo = new ArrayList<PracticeCatalogInfo>();
	/**
	 * Maps a menu id to the first quiz table listed for it in the sequence table, in test_order;
	 * this decides a row's icon.
	 */
	private HashMap<String, String> mMapQuizType = new HashMap<String, String>();

	//學習時間
	private Calendar mCalBeginStudyTime;
	/**
	 * The begin time is set in onResume and the end time in onPause; their difference is the study
	 * time recorded.
	 */
	private Calendar mCalEndStudyTime;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_practice_list);

		//portrait only or AUTO rotation
		if(this.getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		//取得參數
		Bundle extras = getIntent().getExtras();

		if(null != extras) {
			mIsFromCatalog = extras.getBoolean(IS_FROM_CATALOG, false);	//from book home or book catalog
			mLessonTitle = extras.getString(LESSON_TITLE, null);
			mLessonID = extras.getString("LessonID", null);		//e.g. D1_L01
		}

		//取得GlobalSydBook
		GlobalSydBook book = GlobalSydBook.getSharedInstance();

		if(null != book && book.isBookOpened()) {
			mBookID = book.getBookID();
			mBookSku = book.getBookSku();
		}

		//label
		TextView textview = (TextView)findViewById(R.id.textview_lesson);
		if(null != textview) {
			if(null != mLessonTitle) {
				textview.setText(mLessonTitle);
			}
			else if(null != mLessonID) {
				// Characters 4 and 5 of the lesson id are the lesson number, e.g. "D1_L01" gives
				// "01", shown as "Lesson 1"; a non-numeric pair leaves 0.
				String lesson = mLessonID.substring(4, 6);
				int iLesson = 0;

				try {
					iLesson = Integer.parseInt(lesson);
				} catch (NumberFormatException e) {}

				textview.setText(String.format(Locale.getDefault(), "Lesson %d", iLesson));
			}
		}

		initButtonHandlers();
		// Must run after mBookID and mBookSku are set above, because loading stops when either is
		// null, and before the adapter is attached so the first draw has rows.
		loadPracticeList(mLessonID);

		//Catalog list
		final PracticeCatalogAdapter catalogListAdapter = new PracticeCatalogAdapter(this);
		ListView listview = (ListView) findViewById(R.id.listview1);

		if(listview != null) {
			listview.setAdapter(catalogListAdapter);
			listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PracticeCatalogInfo info = catalogListAdapter.getItem(position);
					if(null == info) {
						return;
					}

					//only items with content open a quiz
					if(1 != info.contentFlag) {
						return;
					}

					Intent intent = new Intent(PracticeListActivity.this, PracticeQuizActivity.class);

					//arguments
					Bundle bundle = new Bundle();

					bundle.putBoolean(IS_FROM_CATALOG, mIsFromCatalog);
					bundle.putString("LessonID", mLessonID);
					bundle.putString("menu_id", info.menuID);
					// A tapped row starts that menu fresh, unlike the continue button, which
					// resumes without a menu id.
					bundle.putBoolean("ResumeProgress", false);
					bundle.putString("BookID", mBookID);
					bundle.putString("BookSku", mBookSku);

					intent.putExtras(bundle);

					//start
					startActivity(intent);
				}
			});
		}
	}

	/*
	 * Catalog list view adapter
	 */
	public class PracticeCatalogAdapter extends BaseAdapter {

		private final Context mContext;

		public PracticeCatalogAdapter(Context context) {
			mContext = context;
		}

		/*
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return mArrayOfCatalogInfo.size();
		}

		/*
		 * @see android.widget.Adapter#getItem(int)
		 */
		public PracticeCatalogInfo getItem(int position) {
			// The position comes from the list view and stays below getCount, so get never goes
			// out of range here.
			return mArrayOfCatalogInfo.get(position);
		}

		/*
		 * @see android.widget.Adapter#getItemId(int)
		 */
		//返回 position
		public long getItemId(int position) {
			return position;
		}

		/*
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			// Inflates a cell only when the list view has no recycled view to reuse.
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.list_cell_practice_catalog, parent, false);
			}

			PracticeCatalogInfo info = getItem(position);

			//icon
			ImageView imageView = (ImageView) view.findViewById(R.id.image_icon);
			if(imageView != null) {
				// Rows with content get a listening or writing icon from their quiz type; every
				// other row keeps the icon hidden but still takes up its space.
				if(1 == info.contentFlag) {
					if(isListeningMenuID(info.menuID)) {
						imageView.setBackgroundResource(R.drawable.bt_test_la);
						imageView.setVisibility(View.VISIBLE);
					}
					else if(isWritingingMenuID(info.menuID)) {
						imageView.setBackgroundResource(R.drawable.bt_test_wa);
						imageView.setVisibility(View.VISIBLE);
					}
					else {
						imageView.setVisibility(View.INVISIBLE);
					}

				}
				else {
					imageView.setVisibility(View.INVISIBLE);
				}
			}

			//1.1_exercise/1.1.1_listenning/1.1.1.1_A/1.1.1.1.1_vocab: 縮排
			int dashcount = 0;

			// Each underscore in the menu id adds one indent level of 18dp, so an id with three
			// underscores is indented 54dp.
			for(int i = 0; i < info.menuID.length(); i++) {
				if('_' == info.menuID.charAt(i)) {
					dashcount++;
				}
			}

			// textview title
			TextView textview = (TextView) view.findViewById(R.id.textview_practice_title);
			if(null != textview){
				textview.setText(info.menuName);

				// New layout params are set on every bind, so a recycled view never keeps the
				// margin of the row it showed before.
				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				relParams.addRule(RelativeLayout.CENTER_VERTICAL);
				relParams.setMargins(SystemUtility.convertDpToPx(mContext ,dashcount*18), 0, 0 ,0);

				textview.setLayoutParams(relParams);
			}

			return view;
		}

	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//紀錄開始時間
		mCalBeginStudyTime = Calendar.getInstance();
	}

    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        //紀錄結束時間
        mCalEndStudyTime = Calendar.getInstance();

        //記錄學習時間
        long diffsecond = (mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis()) / 1000;
        LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, diffsecond);
    }

	/*
	 * initButtonHandlers
	 */
	private void initButtonHandlers() {
		//back: from book home or book catalog
		ImageButton buttonBack = (ImageButton)findViewById(R.id.btn_back);
		if(null != buttonBack) {
			//設定按鈕的背景圖片
			buttonBack.setBackgroundResource(mIsFromCatalog ? R.drawable.bt_contents : R.drawable.bt_back);
			buttonBack.setOnClickListener(//增加 onClick 的事件監聽者
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					}
			);
		}

		//home(主頁)
		ImageButton buttonHomepage = (ImageButton)findViewById(R.id.btn_homepage);
		if(null != buttonHomepage) {
			buttonHomepage.setVisibility(mIsFromCatalog ? View.VISIBLE : View.GONE);
			buttonHomepage.setOnClickListener(//增加 onClick 的事件監聽者
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							//from book catalog
							if(mIsFromCatalog) {
								Intent intent = new Intent(PracticeListActivity.this, BookHomeActivity.class);
								// CLEAR_TOP returns to an existing book home screen in the task
								// and finishes the screens above it, so the back stack does not
								// grow.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}
			);
		}

		//繼續
		ImageButton buttonContinue = (ImageButton)findViewById(R.id.btn_continue);
		if(null != buttonContinue) {
			buttonContinue.setOnClickListener(//增加 onClick 的事件監聽者
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							PracticeCatalogInfo catalogInfo = null;

							// Continue does nothing when no menu rows were loaded; the first row
							// is only checked and is not passed on.
							if(mArrayOfCatalogInfo.isEmpty()) {
								return;
							}

							//0: default
							catalogInfo = mArrayOfCatalogInfo.get(0);
							if(null == catalogInfo) {
								return;
							}

							Intent intent = new Intent(PracticeListActivity.this, PracticeQuizActivity.class);

							//arguments
							Bundle bundle = new Bundle();

							bundle.putBoolean(IS_FROM_CATALOG, mIsFromCatalog);
							bundle.putString("LessonID", mLessonID);
							// With no menu id and ResumeProgress true, the quiz screen chooses
							// where to resume.
							bundle.putString("menu_id", null);
							bundle.putBoolean("ResumeProgress", true);
							bundle.putString("BookID", mBookID);
							bundle.putString("BookSku", mBookSku);

							intent.putExtras(bundle);

							//start
							startActivity(intent);
						}
					}
			);

		}
	}

	/*
	 * load practice list and quiz type map from practice database
	 */
	private void loadPracticeList(String strLessonID){
		SQLiteDatabase database;
		PracticeDatabaseHelper practiceDBHelper;
		String practiceDatabaseName;
		GlobalSetting setting;
		Cursor cursor = null;

		//initialize
		mArrayOfCatalogInfo = new ArrayList<PracticeCatalogInfo>();
		mMapQuizType = new HashMap<String, String>();

		if(null == mBookID) {
			return;
		}

		if(null == mBookSku) {
			return;
		}

		if(null == strLessonID || strLessonID.length() == 0) {
			return;
		}

		//取得目前語系
		setting = GlobalSetting.getSharedInstance();
		// The database file follows the language: for SKU "X" it is "X-02-01.sqlite" in
		// traditional Chinese and "X-02-02.sqlite" otherwise.
		practiceDatabaseName = setting.isTraditionalChinese(this) ? String.format("%s-02-01.sqlite", mBookSku) : String.format("%s-02-02.sqlite", mBookSku);

		//open application database(internal storage)
		practiceDBHelper = new PracticeDatabaseHelper(this, practiceDatabaseName, mBookID);
		practiceDBHelper.open();

		if(!practiceDBHelper.isDatabaseOpen()) {
			return;
		}

		//get database
		database = practiceDBHelper.getDatabase();

		if(null == database) {
			practiceDBHelper.close();
			return;
		}

		cursor = null;

		try {
			//取得章節
			//1.1_exercise/1.1.1_listenning/1.1.1.1_A/1.1.1.1.1_vocab: 縮排
			//content_yn 1: 有內容
			String strQuery = "SELECT menu_id, menu_name, content_yn FROM menu WHERE menu_id LIKE ? ORDER BY menu_id";

			// Selects every menu row whose id begins with the lesson id, sorted as text, which
			// keeps each parent row before its children.
			cursor = database.rawQuery(strQuery, new String[] { strLessonID + "%" });

			if(cursor.moveToFirst()) {
				do {
					PracticeCatalogInfo info = new PracticeCatalogInfo();

					info.menuID = cursor.getString(0);
					info.menuName = cursor.getString(1);
					info.contentFlag = cursor.getInt(2);

					//add to array
					mArrayOfCatalogInfo.add(info);
				} while(cursor.moveToNext());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		//取得題型
		try {
			// Only sequence rows with a table name are read, in test order, so the first quiz type
			// found for a menu id is the earliest in the test.
			String strQuery = "SELECT [table], menu1_id, menu2_id, menu3_id FROM sequence WHERE [table] IS NOT NULL ORDER BY test_order";

			cursor = database.rawQuery(strQuery, null);

			if(cursor.moveToFirst()) {
				do {
					String strTable = cursor.getString(0);

					if(null == strTable || strTable.length() <= 0) {
						continue;
					}

					//map each of menu1_id..menu3_id to its quiz type
					for(int i=1; i<=3; i++) {
						String strMenuID = cursor.getString(i);

						if(null == strMenuID || strMenuID.length() <= 0) {
							continue;
						}

						// A menu id keeps the first table seen; later rows that name the same menu
						// id do not change it.
						if(null == mMapQuizType.get(strMenuID)) {	//not exist(first one)
							mMapQuizType.put(strMenuID, strTable);
						}
					}

				} while(cursor.moveToNext());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		// Closed only after both queries have run, because both use the same database handle; each
		// cursor is already closed in its finally block.
		practiceDBHelper.close();
	}

	/*
	 * is listening menu id: "listening_independent", "listening_integrated"
	 */
	private boolean isListeningMenuID(String strMenuID) {
		// Returns false before the map is loaded or when it is empty, so rows then get no icon.
		if(null == mMapQuizType || mMapQuizType.size() == 0) {
			return false;
		}

		String quiz = mMapQuizType.get(strMenuID);

		if(null == quiz) {	//not found
			return false;
		}

		// The match ignores case, so "Listening_Integrated" also counts as listening.
		return (quiz.compareToIgnoreCase("listening_independent") == 0 || quiz.compareToIgnoreCase("listening_integrated") == 0) ? true : false;
	}

	/*
	 * is writing menu id: "writing_singlesentence", "reading_fillin", "listening_fillin"
	 */
	private boolean isWritingingMenuID(String strMenuID) {
		if(null == mMapQuizType || mMapQuizType.size() == 0) {
			return false;
		}

		String quiz = mMapQuizType.get(strMenuID);

		if(null == quiz) {
			return false;
		}

		return (quiz.compareToIgnoreCase("writing_singlesentence") == 0 || quiz.compareToIgnoreCase("reading_fillin") == 0 || quiz.compareToIgnoreCase("listening_fillin") == 0) ? true : false;
	}

}
