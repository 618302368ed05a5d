/*
 * Runs a practice quiz or grammar test for one book lesson: it reads an ordered question sequence
 * from a per-book SQLite database, shows each question in one of several layouts, and records the
 * user's answers. onCreate loads the sequence, the menu names and the per-table query helpers, and
 * opens the position and history stores. onPostCreate picks the starting index and calls
 * raiseInitialQuestion. raiseQuestion fills the views for one sequence row; audio types then
 * prepare a file through initAudioPlayer, whose prepared callback calls enterQuestion, while other
 * types call enterQuestion directly, which shows a remind dialog or starts playback. During
 * playback MyHandler polls the player every 50 ms, stops it at the end of the current time
 * interval, and for integrated listening chains the passage audio into the question audio.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

/**
 * Holds the current-question state that raiseQuestion replaces and that the click listeners,
 * MediaPlayer callbacks and MyHandler messages then read; each per-type mCrr...Info field is only
 * meaningful while mCrrQuizType names that type.
 */
public class PracticeQuizActivity extends AppCompatActivity {

	/**
	 * Keys of the launching Intent's extras, read once in onCreate; the lesson ID is read with the
	 * literal key "LessonID" rather than with one of these constants.
	 */
	public static final String MENU_ID = "menu_id";
	public static final String IS_GRAMMAR_TEST = "IsGrammarTest";
	public static final String IS_FROM_CATALOG = "IsFromCatalog";
	public static final String RESUME_PROGRESS = "ResumeProgress";
	public static final String BOOK_ID_KEY = "BookID";
	public static final String BOOK_SKU_KEY = "BookSku";

	/**
	 * One row of the sequence table as read by loadQuestionSet: lessonID holds menu1_id, subMenuID
	 * holds menu2_id, set is the title shown for the question, table names the question table that
	 * decides the layout, and qid keys both that table and the answer history.
	 */
	public class SequenceInfo {
		String subMenuID;
		String lessonID;
		/**
		 * Remind text shown before the question; loadQuestionSet may copy it here from a preceding
		 * row that carries only remind text.
		 */
		String remind;
		String set;
		String table;
		String qid;
		String remindAudioFile;
		String remindAudioTime;
	}

	/**
	 * True when launched as a grammar test: the sequence is then loaded by mMenuID, the position
	 * is stored under mMenuID, mMenuID is not changed while moving, and no answer history is kept.
	 */
	private boolean mIsGrammarTest = false;
	private String mMenuID;
	/**
	 * When true the catalog and home buttons are shown, and clearing results returns to the book
	 * home screen instead of the lesson screen.
	 */
	private boolean mIsFromCatalog = false;
	private String mBookID, mBookSku;

	/**
	 * Lesson whose sequence a practice quiz loads; it also names the per-lesson history database
	 * and keys the saved position of a practice quiz.
	 */
	private String mLessonID;
	/**
	 * When true a practice quiz starts at the position last saved in QuizStateDAO instead of at
	 * the first question of the requested menu.
	 */
	private boolean mResumeProgress = false;
	/**
	 * Remind text of the current question, set by raiseQuestion; enterQuestion blanks it after
	 * showing it so the dialog appears once per raise.
	 */
	private String mRemindText = "";

	/**
	 * Index into mArrayOfSequenceInfo; it is written to QuizStateDAO after each successful raise
	 * and into the instance state bundle on save.
	 */
	private int mCrrQuestionIndex = 0; // current question index under current mMenuID
	/**
	 * Passage ID of the last integrated listening question raised; a different passage makes
	 * raiseQuestion set mShouldPlayPassage. Starting empty means any question with a non-empty
	 * passage ID counts as new.
	 */
	private String mLastPassageID = "";
	/**
	 * Questions of the loaded set in test_order, without the rows that carry only remind text;
	 * loadQuestionSet replaces it with a new list before anything else, so it is non-null once
	 * that method has run.
	 */
	private ArrayList<SequenceInfo> mArrayOfSequenceInfo;
	/**
	 * Both counts are subtracted from the total wherever a score or scored total is computed,
	 * because those question kinds are not checked against an answer.
	 */
	private int mFillinQuestionNo = 0; // total number of fill-in questions in all questions of current menu lesson
	private int mWritingQuestionNo = 0; // total number of writing questions in all questions of current menu lesson
	/**
	 * SCOPE_EXCLUDE_CORRECT makes previous/next navigation and button enabling skip questions the
	 * history DAO reports as answered correctly; SCOPE_ALL steps through every index in order.
	 */
	private enum QUIZ_SCOPE {
		SCOPE_ALL,
		SCOPE_EXCLUDE_CORRECT
	}
	private QUIZ_SCOPE mCrrQuizScope = QUIZ_SCOPE.SCOPE_ALL;

	/**
	 * Layout and behavior selected by raiseQuestion from the table name of the sequence row;
	 * READING_REARRANGE is chosen for the table named reading_reorganization.
	 */
	private enum QUIZ_TYPE {
		LISTENING_INDEPENDENT,
		LISTENING_INTEGRATED,
		READING_INTEGRATED,
		READING_INDEPENDENT,
		READING_FILLIN,
		LISTENING_FILLIN,
		WRITING_SINGLESENTENCE,
		READING_REARRANGE
	}

	/**
	 * Per-table query helpers created in onCreate from the practice database; raiseQuestion calls
	 * them with the sequence qid, or with a passage ID for the passage tables.
	 */
	private ListeningIndependent mTableListeningIndependent;
	private ListeningIntegrated mTableListeningIntegrated;
	private ListeningPassage mTableListeningPassage;
	private ReadingIndependent mTableReadingIndependent;
	private ReadingIntegrated mTableReadingIntegrated;
	private ReadingPassage mTableReadingPassage;
	private ReadingFillIn mTableReadingFillIn;
	private WritingSingleSentence mTableWritingSingleSentence;
	private ReadingRearrange mTableReadingRearrange;

	/**
	 * Name of the audio file last prepared successfully; initAudioPlayer and
	 * initQuestionAudioPlayer skip preparing again when asked for the same name, compared without
	 * case.
	 */
	private String mCurrentAudioFilename = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set once the player has finished preparing any file; onPlayQuestionAudio does nothing before
	 * that.
	 */
	boolean mAudioInitialized = false;
	/**
	 * True from onPlayQuestionAudio until playback is paused by the interval end, completion,
	 * navigation, a choice or the lifecycle; while true, pressing play again only seeks back to
	 * the interval start.
	 */
	boolean mIsPlayingAudio = false;
	/**
	 * Playback interval in milliseconds from retrieveAudioTimeInterval; an end of 0 is replaced by
	 * the file duration in onAudioTime, so the whole rest of the file plays.
	 */
	private int mAudioBeginTime = 0;
	private int mAudioEndTime = 0;
	/**
	 * Duration in milliseconds of the prepared file, read in the prepared callback and used by
	 * onAudioTime.
	 */
	private int mAudioFileDuration = 0;

	/**
	 * For integrated listening: when true the passage audio and interval are used first, and the
	 * end of that playback clears this flag and switches to the question audio and interval.
	 */
	boolean mShouldPlayPassage = true;

	private TextView mTextViewTitle;
	/**
	 * Digits last typed for a rearrange question; after Done the box shows the rearranged item
	 * text, and these digits come back when the box regains focus.
	 */
	private String mLastInputText;
	/**
	 * Row loaded for the current question; raiseQuestion refreshes only the field for the type it
	 * raises, so the fields for other types can still hold rows of earlier questions.
	 */
	private ListeningIndependent.ListeningIndependentInfo mCrrListeningIndependentInfo;
	private ListeningIntegrated.ListeningIntegratedInfo mCrrListeningIntegratedInfo;
	private ReadingIndependent.ReadingIndependentInfo mCrrReadingIndependentInfo;
	private ReadingIntegrated.ReadingIntegratedInfo mCrrReadingIntegratedInfo;
	private ReadingPassage.ReadingPassageInfo mCrrReadingPassageInfo;
	private ReadingFillIn.ReadingFillInInfo mCrrReadingFillInfo;
	private ReadingRearrange.ReadingRearrangeInfo mCrrReadingRearrangeInfo;
	private ListeningPassage.ListeningPassageInfo mCrrListeningPassageInfo;
	private WritingSingleSentence.WritingSingleSentenceInfo mCrrWritingSingleSentenceInfo;
	private QUIZ_TYPE mCrrQuizType;
	/**
	 * qid of the current sequence row; answers are saved to the history under this key.
	 */
	private String mCrrQuestionID;
	/**
	 * Adapter whose rows are built from the current question's options; it is refreshed whenever
	 * an option question is raised or an option is chosen.
	 */
	private OptionListAdapter mListAdapter;
	/**
	 * Zero-based position of the chosen option, or -1 before any choice; raiseQuestion resets it
	 * to -1.
	 */
	private int mChoosedAnswer = -1;
	private HashMap<String,String> mMapOfMenuNames; // K: menu_id, V: menu name
	private ImageButton mBtnPrevQuestion, mBtnNextQuestion;
	/**
	 * Font size as a percentage written into the CSS of the question and answer pages, so 120
	 * gives font-size:120%.
	 */
	private int mQuestionFontSize = 120;
	/**
	 * Toggle state of the show-answer button; reset to false when a question is raised or an
	 * option is chosen.
	 */
	private boolean mIsCorrectAnswerShown = false;

	private ImageButton mBtnShowAnswer;

	private ImageButton mBtnShowQuizResult, mBtnClearQuizResult;
	private LinearLayout mLayoutQuizResult;
	/**
	 * Whether the result report is shown in place of the quiz; it is saved and restored across
	 * recreation.
	 */
	private boolean mShowQuizResultLayout = false;

	/**
	 * Set in onResume; onPause adds the time since then to the book's study time.
	 */
	private Calendar mCalBeginStudyTime;
	private Calendar mCalEndStudyTime;

	/**
	 * Opened in onCreate and closed in onDestroy; stores the current index per lesson, or per menu
	 * for a grammar test.
	 */
	private QuizStateDAO mQuizStateDAO = null;
	/**
	 * A practice quiz's history database is named by appending this to the lesson ID.
	 */
	public static final String QUIZ_HISTORY_FILE_TRAILER = "-quizhistory.sqlite";
	/**
	 * Answer history of a practice quiz; left null for a grammar test, so the history calls in
	 * this class check for null first.
	 */
	private PracticeQuizResultDAO mQuizResultDAO = null;

	/**
	 * Set in onPostCreate when a saved state exists; enterQuestion consumes it so the remind
	 * dialog is not shown again on recreation.
	 */
	private boolean mIsRestoringInstanceState = false;
	private static final String SAVE_QUESTION_INDEX = "SaveQuestionIndex";
	private static final String SAVE_SHOW_PRACTICE_RESULT = "SaveShowPracticeResult";

	/**
	 * Polls the playback position; it is created with the activity, so its messages run on the
	 * main thread's looper alongside the UI callbacks.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Message code for one position poll; TIME_QUERY_INTERVAL is the delay between polls while
	 * audio plays.
	 */
	private static final int PLAYER_TIME_QUERY = 201;
	private static final long TIME_QUERY_INTERVAL = 50; // ms, intervals to query player status.

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_practice_quiz);

		// Orientation is locked to portrait only when the boolean resource says so.
		boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
		if (portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mTextViewTitle = findViewById(R.id.textview_title);
		if (mTextViewTitle != null) {
			mTextViewTitle.setText("");
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, the flags keep their false defaults and the IDs stay null.
		if (bundle != null) {
			mIsGrammarTest = bundle.getBoolean(IS_GRAMMAR_TEST, false);
			mIsFromCatalog = bundle.getBoolean(IS_FROM_CATALOG, false);
			mLessonID = bundle.getString("LessonID",null);
			mMenuID = bundle.getString(MENU_ID, null);
			mResumeProgress = bundle.getBoolean(RESUME_PROGRESS, false);
			mBookID = bundle.getString(BOOK_ID_KEY, null);
			mBookSku = bundle.getString(BOOK_SKU_KEY, null);
		}

		// Initialize practice database
		String databasePath;
		// The practice database file is the book SKU followed by one suffix when the Traditional
		// Chinese setting is active and another otherwise.
		if (GlobalSetting.getSharedInstance().isTraditionalChinese(this)) {
			databasePath = String.format("%s-02-01.sqlite", mBookSku);
		} else {
			databasePath = String.format("%s-02-02.sqlite", mBookSku);
		}
		PracticeDatabaseHelper practiceHelper = new PracticeDatabaseHelper(this, databasePath, mBookID);
		practiceHelper.open();
		// The sequence, the menu names and the table helpers are loaded only when the database
		// opened.
		if (practiceHelper.isDatabaseOpen()) {
			SQLiteDatabase theDatabase = practiceHelper.getDatabase();
			// A grammar test loads the rows whose menu1_id equals the menu ID; a practice quiz
			// loads those of the lesson ID.
			if (mIsGrammarTest) {
				loadQuestionSet(theDatabase, mMenuID);
			} else {
				loadQuestionSet(theDatabase, mLessonID);
			}
			loadMenuNames(theDatabase); // Map menu IDs to menu names; the names are shown as the remind dialog title.

			mTableListeningIndependent = new ListeningIndependent(this, theDatabase); // database table operation object
			mTableListeningIntegrated = new ListeningIntegrated(this, theDatabase);
			mTableListeningPassage = new ListeningPassage(this, theDatabase);
			mTableReadingIndependent = new ReadingIndependent(this, theDatabase);
			mTableReadingIntegrated = new ReadingIntegrated(this, theDatabase);
			mTableReadingPassage = new ReadingPassage(this, theDatabase);
			mTableReadingFillIn = new ReadingFillIn(this, theDatabase);
			mTableWritingSingleSentence = new WritingSingleSentence(this, theDatabase);
			mTableReadingRearrange = new ReadingRearrange(this, theDatabase);

			practiceHelper.close();
		}

		mListAdapter = new OptionListAdapter(this);

		ListView listView = findViewById(R.id.listview1);
		if (listView != null) {
			listView.setAdapter(mListAdapter);

			// The selected dot is drawn by the adapter from mChoosedAnswer, not from the list's
			// checked state.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Only multiple-choice types react to taps; fill-in, rearrange and writing
					// layouts hide this list.
					boolean isOptionQuestion = (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
							|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
							|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
							|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
					) ;
					if (isOptionQuestion) {
						mChoosedAnswer = position;
						// Redraws the rows so only the tapped option shows the selected dot.
						mListAdapter.notifyDataSetChanged();
						
						// Pauses any playing audio and shows the right/wrong bar without the
						// correct-answer text.
						showOptionAnswerPanel(false);

						// A new choice hides a revealed answer, so the show-answer button returns
						// to its off image and toggle state.
						if (mBtnShowAnswer != null) {
							mBtnShowAnswer.setBackgroundResource(R.drawable.bt_answeron);
							mIsCorrectAnswerShown = false;
						}

						// Save the choosed answer to history DB if it's NOT a grammar test.
						if (!mIsGrammarTest) {
							if (mQuizResultDAO != null) {
								// Answers are stored as letters: a tap on position 2 becomes "C",
								// and a stored answer of 3, counted from 1, also becomes "C", so
								// the two strings are equal exactly when the choice is right.
								String userAnswer = String.format("%c", mChoosedAnswer + 'A');
								if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
									String correctAnswer = String.format("%c", 'A' + mCrrListeningIndependentInfo.answer - 1);
									mQuizResultDAO.setAnswer(mCrrQuestionID, mMenuID, userAnswer, correctAnswer);
								} else if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
									String correctAnswer = String.format("%c", 'A' + mCrrListeningIntegratedInfo.answer - 1);
									mQuizResultDAO.setAnswer(mCrrQuestionID, mMenuID, userAnswer, correctAnswer);
								} else if (QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType) {
									String correctAnswer = String.format("%c", 'A' + mCrrReadingIndependentInfo.answer - 1);
									mQuizResultDAO.setAnswer(mCrrQuestionID, mMenuID, userAnswer, correctAnswer);
								} else if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType) {
									String correctAnswer = String.format("%c", 'A' + mCrrReadingIntegratedInfo.answer - 1);
									mQuizResultDAO.setAnswer(mCrrQuestionID, mMenuID, userAnswer, correctAnswer);
								}
							}
						}

					}
				}
			});
		}

		// Initialize button event handlers
		initButtonHandlers(savedInstanceState);

		// Quiz state (current question index) DAO for both grammar test and practice quiz
		mQuizStateDAO = new QuizStateDAO(this, "quizstate.sqlite");
		// The position store is opened for both modes and closed in onDestroy.
		mQuizStateDAO.open();

		// Quiz history (user reponses to question) DAO for practice quiz ONLY
		if (!mIsGrammarTest) {
			// Each lesson keeps its own history file, named by the lesson ID plus
			// QUIZ_HISTORY_FILE_TRAILER.
			String historyDatabaseName = mLessonID + QUIZ_HISTORY_FILE_TRAILER;
			mQuizResultDAO = new PracticeQuizResultDAO(this, historyDatabaseName);
			mQuizResultDAO.open();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		// Restore one state variable: current question index
		if (savedInstanceState != null) {
			mIsRestoringInstanceState = true;
			mCrrQuestionIndex = savedInstanceState.getInt(SAVE_QUESTION_INDEX, 0);
		} else {
			mIsRestoringInstanceState = false;

			// Without saved state a grammar test resumes at its stored position; a practice quiz
			// resumes only when asked, otherwise starting at the first question of mMenuID, or at
			// 0 when no menu was given.
			if (mIsGrammarTest) {
				mCrrQuestionIndex = mQuizStateDAO.getLessonPos(mMenuID);
			} else {
				if (mResumeProgress) {
					mCrrQuestionIndex = mQuizStateDAO.getLessonPos(mLessonID);
				} else {
					if (mMenuID != null) {
						mCrrQuestionIndex = findQuestionIndexOfMenu(mMenuID);
					} else {
						mCrrQuestionIndex = 0;
					}
				}
			}
		}

		// Recreation and fresh starts both return to the all-questions scope, even if retest-wrong
		// was active before.
		mCrrQuizScope = QUIZ_SCOPE.SCOPE_ALL;

		raiseInitialQuestion(mCrrQuestionIndex); // raise current mMenuID and current mCrrQuestionIndex

		// Restore the show-practice-reult state in case the activity was killed by system after entering background.
		if (savedInstanceState != null) {
			// After the question is raised, the report panel is reopened and refilled if it was
			// open when the state was saved.
			boolean showPracticeResult = savedInstanceState.getBoolean(SAVE_SHOW_PRACTICE_RESULT, false);
			if (showPracticeResult) {
				mShowQuizResultLayout = true;
				mLayoutQuizResult.setVisibility(View.VISIBLE);
				mBtnShowQuizResult.setBackgroundResource(R.drawable.bt_back2test);
				mBtnClearQuizResult.setVisibility(View.VISIBLE);
				refreshQuizResult();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save one state variable: current question index
		outState.putInt(SAVE_QUESTION_INDEX, mCrrQuestionIndex);
		// Save the show-practice-reult state, otherwise this panel will be lost if up and down the app in background
		outState.putBoolean(SAVE_SHOW_PRACTICE_RESULT, mShowQuizResultLayout);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// A playing player is stopped and its poll messages removed before release; the field is
		// nulled so later checks see no player.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// Close the quiz status DAO
		if (mQuizStateDAO != null) {
			mQuizStateDAO.close();
		}

		// Close the quiz result DAO for practice quiz ONLY
		if (!mIsGrammarTest) {
			if (mQuizResultDAO != null) {
				mQuizResultDAO.close();
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Start of the study-time span that onPause closes.
		mCalBeginStudyTime = Calendar.getInstance();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Leaving the foreground pauses playback and clears the play flag, so the next play seeks
		// back to the interval start.
		if (mIsPlayingAudio) {
			mIsPlayingAudio = false;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		}

		mCalEndStudyTime = Calendar.getInstance();
		// Elapsed time is truncated to whole seconds: 125400 ms adds 125 s to the book's study
		// record.
		long milliseconds = mCalEndStudyTime.getTimeInMillis() - mCalBeginStudyTime.getTimeInMillis();
		long seconds = milliseconds / 1000;
		LearningRecordsHelper.getSharedInstance().addBookStudyTime(this, mBookID, seconds);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back asks for confirmation instead of closing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitConfirmationDialog(0);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a message whose only button closes the activity; used when a question cannot be
	 * raised.
	 */
	private void showExitMessage(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);

		builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				finish();
			}
		});

		AlertDialog theDialog = builder.create();

		theDialog.show();
	}

	private void backToBookHomeActivity() {

		// Go back to BookHomeActivity

		Intent intent = new Intent(this, BookHomeActivity.class);

		// CLEAR_TOP removes the activities above an existing instance of the target in the task,
		// so going back does not stack another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	private void backToBookLessonActivity() {

		// Go back to BookLessonActivity

		Intent intent = new Intent(this, BookLessonActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	private void backToBookCatalogActivity() {

		// Go back to BookCatalogActivity

		Intent intent = new Intent(this, BookCatalogActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * A grammar test ignores exitType and uses its own dialog, which can only finish the activity.
	 */
	private void showExitConfirmationDialog(final int exitType) {

		// exitType:
		// 0 - quit this activity
		// 1 - back to book catalog activity
		// 2 - back to book home activity

		if (mIsGrammarTest) {
			showExitConfirmationForGrammarTest();
			return;
		}

		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
		msgBox.setMessage(R.string.msg_confirm_quiz);
		// Not cancelable, so only the two buttons dismiss the dialog.
		msgBox.setCancelable(false);

		msgBox.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (0 == exitType) {
					finish();
				}
				else if (1 == exitType) {
					backToBookCatalogActivity();
				}
				else if (2 == exitType) {
					backToBookHomeActivity();
				}
			}
		});

		msgBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog theDialog = msgBox.create();
		theDialog.show();
	}

	/**
	 * Grammar-test variant with its own message; quitting always just finishes the activity.
	 */
	private void showExitConfirmationForGrammarTest() {

		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
		msgBox.setMessage(R.string.msg_confirm_grammar_quiz);
		msgBox.setCancelable(false);

		msgBox.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				finish();
			}
		});

		msgBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog theDialog = msgBox.create();
		theDialog.show();
	}

	/**
	 * Asks before wiping the whole history; on confirm it closes the report, returns to the
	 * all-questions scope and raises the first question.
	 */
	private void confirmToRetestAllQuestions() {

		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
		msgBox.setMessage(R.string.msg_confirm_retest_all_questions);
		msgBox.setCancelable(false);

		msgBox.setPositiveButton(R.string.quiz_clear_and_restart, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				// Clear all test results
				if (mQuizResultDAO != null) {
					mQuizResultDAO.clearAll();
				}

				// Hide test results panel
				mShowQuizResultLayout = false;
				mLayoutQuizResult.setVisibility(View.GONE);
				mBtnClearQuizResult.setVisibility(View.GONE);
				ImageButton imgBtnShowReport = findViewById(R.id.btn_show_report);
				if (imgBtnShowReport != null) {
					imgBtnShowReport.setBackgroundResource(R.drawable.bt_report);
				}

				// Reset to start the quiz
				mCrrQuizScope = QUIZ_SCOPE.SCOPE_ALL;
				mCrrQuestionIndex = 0;
				raiseInitialQuestion(mCrrQuestionIndex); // raise current mMenuID and current mCrrQuestionIndex
			}
		});

		msgBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog theDialog = msgBox.create();
		theDialog.show();
	}
	
	/**
	 * Closes the report and restarts in the exclude-correct scope at the first question the
	 * history does not mark as correct.
	 */
	private void retestWrongQuestions() {

		// Exit from test result panel
		mShowQuizResultLayout = false;
		mLayoutQuizResult.setVisibility(View.GONE);
		mBtnClearQuizResult.setVisibility(View.GONE);
		ImageButton imgBtnShowReport = findViewById(R.id.btn_show_report);
		if (imgBtnShowReport != null) {
			imgBtnShowReport.setBackgroundResource(R.drawable.bt_report);
		}

		// Calculate the first wrong answer index.
		int firstWrongQuestionIndex = -1;
		for (int index = 0; index < mArrayOfSequenceInfo.size(); index++) {
			SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(index);
			if (null == sequenceInfo) {
				firstWrongQuestionIndex = -1;
				break;
			}
			if (mQuizResultDAO != null) {
				if (!mQuizResultDAO.isQidAnsweredCorrectly(sequenceInfo.qid)) {
					firstWrongQuestionIndex = index;
					break;
				}
			}
		}
		
		if (firstWrongQuestionIndex >= 0 && firstWrongQuestionIndex < mArrayOfSequenceInfo.size()) {
			mCrrQuestionIndex = firstWrongQuestionIndex;
		} else {
			mCrrQuestionIndex = 0;
		}
		// The scope must change before raiseInitialQuestion, because the prev/next enabling
		// computed there depends on it.
		mCrrQuizScope = QUIZ_SCOPE.SCOPE_EXCLUDE_CORRECT;
		raiseInitialQuestion(mCrrQuestionIndex); // raise current mMenuID and current mCrrQuestionIndex
	}
	
	/**
	 * Looks up the toolbar and quiz controls and wires their listeners, and resets the report
	 * panel to hidden. The prev and next buttons are used without a null check, so the layout has
	 * to contain them.
	 */
	private void initButtonHandlers(Bundle savedInstanceState) {

		// Back button

		ImageButton imgBtn = findViewById(R.id.btn_back);

		if (imgBtn != null) {

			imgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showExitConfirmationDialog(0);
				}
			});
		}


		// Back to catalog button
		imgBtn = findViewById(R.id.btn_back_to_catalog);
		if (imgBtn != null) {
			// The catalog and home shortcuts appear only when the quiz was launched from the
			// catalog.
			if (mIsFromCatalog) {
				imgBtn.setVisibility(View.VISIBLE);
			} else {
				imgBtn.setVisibility(View.GONE);
			}
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showExitConfirmationDialog(1);
				}
			});
		}

		// Homepage button
		imgBtn = findViewById(R.id.btn_homepage); // back to book home
		if (imgBtn != null) {
			if (mIsFromCatalog) {
				imgBtn.setVisibility(View.VISIBLE);
			} else {
				imgBtn.setVisibility(View.GONE);
			}
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showExitConfirmationDialog(2);
				}
			});
		}

		// Clear button: for practice quiz ONLY
		mBtnClearQuizResult = findViewById(R.id.btn_clear);
		if (mBtnClearQuizResult != null) {
			// The clear button starts hidden and is shown only while the report is open.
			mBtnClearQuizResult.setVisibility(View.GONE);
			mBtnClearQuizResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmToClearQuizResult();
				}
			});
		}

		// Quiz result button
		mShowQuizResultLayout = false;
		mLayoutQuizResult = findViewById(R.id.layout_quiz_result);
		if (mLayoutQuizResult != null) {
			mLayoutQuizResult.setVisibility(View.GONE);
		}
		mBtnShowQuizResult = findViewById(R.id.btn_show_report);
		if (mBtnShowQuizResult != null) {
			// The report toggle is hidden for grammar tests, which keep no history.
			mBtnShowQuizResult.setVisibility(mIsGrammarTest ? View.GONE : View.VISIBLE);
			mBtnShowQuizResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles between the report and the quiz; opening the report also pauses
					// audio, hides the keyboard and rebuilds the counts and rows.
					mShowQuizResultLayout = !mShowQuizResultLayout; // toggle value of mShowQuizResultLayout

					mLayoutQuizResult.setVisibility(mShowQuizResultLayout ? View.VISIBLE : View.GONE);

					mBtnShowQuizResult.setBackgroundResource(
							mShowQuizResultLayout ? R.drawable.bt_back2test : R.drawable.bt_report);

					mBtnClearQuizResult.setVisibility(mShowQuizResultLayout ? View.VISIBLE : View.GONE);

					if (mShowQuizResultLayout) {
						// Stop audio playing
						if (mIsPlayingAudio) {
							mIsPlayingAudio = false;
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.pause();
								mHandler.removeMessages(PLAYER_TIME_QUERY);
							}
						}

						// Hide keyboard
						hideKeyboard();

						// Refresh quiz result information
						refreshQuizResult();
					}
				}
			});
		}

		// Retest all questions from the first question.
		imgBtn = findViewById(R.id.btn_retest_all_questions);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmToRetestAllQuestions();
				}
			});
		}

		// Retest only the wrong answered questions from the first wrong answered question.
		imgBtn = findViewById(R.id.btn_retest_wrong_questions);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					retestWrongQuestions();
				}
			});
		}

		// Prev question button
		mBtnPrevQuestion = findViewById(R.id.quiz_btn_prev);
		mBtnPrevQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A false result from the navigation helpers means the target question could not
				// be raised, so the only way on is to close the activity.
				if (!onClickPrevQuestion()) {
					showExitMessage(getResources().getString(R.string.msg_fail_to_open_quiz_content));
				}
			}
		});

		// Next question button
		mBtnNextQuestion = findViewById(R.id.quiz_btn_next);
		mBtnNextQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!onClickNextQuestion()) {
					showExitMessage(getResources().getString(R.string.msg_fail_to_open_quiz_content));
				}
			}
		});

		// Repeat button
		imgBtn = findViewById(R.id.quiz_btn_repeat);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For integrated listening, repeat pauses playback and replays from the
					// passage when one is loaded, otherwise from the question audio;
					// initAudioPlayer reuses an already prepared file and goes straight to
					// enterQuestion, which starts playback.
					if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
						// Stop playing if needed
						if (mIsPlayingAudio) {
							mIsPlayingAudio = false;
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.pause();
								mHandler.removeMessages(PLAYER_TIME_QUERY);
							}

							if (mShouldPlayPassage) {
								mShouldPlayPassage = false;
							}
						}

						// Init and play
						boolean shouldPlayPassageAgain = false;
						if (mCrrListeningPassageInfo != null) {
							shouldPlayPassageAgain = true;
							// The passage flag is set again so the passage interval is used and
							// the question audio follows it once it ends.
							mShouldPlayPassage = true;
							retrieveAudioTimeInterval(mCrrListeningPassageInfo.audioTime);
						}
						String mp3FileName;
						if (shouldPlayPassageAgain && mCrrListeningPassageInfo != null) {
							mp3FileName = addMP3FileExtension(mCrrListeningPassageInfo.audioFilename);
						} else {
							mp3FileName = addMP3FileExtension(mCrrListeningIntegratedInfo.audioFilename);
						}
						if (mp3FileName != null) {
							initAudioPlayer(mp3FileName);
						}
					} else if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType || QUIZ_TYPE.LISTENING_FILLIN == mCrrQuizType) {

						// Other listening types replay their current interval from the start.
						onPlayQuestionAudio();

					} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
						// Writing questions replay only when they have an audio file.
						if (mCrrWritingSingleSentenceInfo != null && mCrrWritingSingleSentenceInfo.audioFilename != null) {
							onPlayQuestionAudio();
						}
					}
				}
			});
		}

		// Show-answer button
		mBtnShowAnswer = findViewById(R.id.quiz_btn_show_answer);
		if (mBtnShowAnswer != null) {
			mBtnShowAnswer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// One button reveals or hides the answer or reference for the current type;
					// its images differ between types with a checkable answer and reference-only
					// types.
					mIsCorrectAnswerShown = !mIsCorrectAnswerShown; // toggle the flag

					if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
							|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
							|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
							|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType) {

						mBtnShowAnswer.setBackgroundResource(mIsCorrectAnswerShown ? R.drawable.bt_answeroff : R.drawable.bt_answeron);

						if (mIsCorrectAnswerShown) {
							showOptionAnswerPanel(true);
						} else {
							hideOptionAnswerPanel();
						}
					} else if (QUIZ_TYPE.READING_FILLIN == mCrrQuizType) {

						mBtnShowAnswer.setBackgroundResource(mIsCorrectAnswerShown ? R.drawable.bt_referoff : R.drawable.bt_referon);

						// Fill-in shows the stored reference with the blanks filled in, and the
						// keyboard is hidden so the reference is visible.
						showHideFillinAnswer(mIsCorrectAnswerShown);

						hideKeyboard();
					} else if (QUIZ_TYPE.READING_REARRANGE == mCrrQuizType) {

						mBtnShowAnswer.setBackgroundResource(mIsCorrectAnswerShown ? R.drawable.bt_answeroff : R.drawable.bt_answeron);

						// Rearrange shows the ordered items in the answer web view and the first
						// accepted digit string in the response bar.
						showHideWritingAnswer(mIsCorrectAnswerShown);

						showHideRearrangeAnswerInResponsePanel(mIsCorrectAnswerShown);

						hideKeyboard();
					} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {

						mBtnShowAnswer.setBackgroundResource(mIsCorrectAnswerShown ? R.drawable.bt_referoff : R.drawable.bt_referon);

						showHideWritingAnswer(mIsCorrectAnswerShown);

						hideKeyboard();
					}
				}
			});
		}

		// Show-help button
		imgBtn = findViewById(R.id.quiz_btn_show_help);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showQuestionRemindText();
				}
			});
		}
	}

	/**
	 * Clearing the history also leaves the quiz, returning to book home when launched from the
	 * catalog and to the lesson screen otherwise.
	 */
	private void confirmToClearQuizResult() {
		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
		msgBox.setMessage(R.string.msg_clear_quiz_result);
		msgBox.setCancelable(false);

		msgBox.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				if (mQuizResultDAO != null) {
					mQuizResultDAO.clearAll();
				}

				// Go back to BookHomeActivity or BookLessonActivity
				if (mIsFromCatalog) {
					backToBookHomeActivity();
				} else {
					backToBookLessonActivity();
				}
			}
		});

		msgBox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog theDialog = msgBox.create();

		theDialog.show();
	}

	/**
	 * Rebuilds the report from the history: totals, score and one row per question with the stored
	 * and correct answers.
	 */
	private void refreshQuizResult() {
		// Total Questions
		int countOfTotalQuestions = mArrayOfSequenceInfo.size();

		// Correct Answers Count
		int countOfCorrectAnswers = 0;
		if (mQuizResultDAO != null) {
			countOfCorrectAnswers = mQuizResultDAO.getCorrectCount();
		}

		// Wrong Answers Count
		int countOfWrongAnswers = countOfTotalQuestions - countOfCorrectAnswers - mFillinQuestionNo - mWritingQuestionNo;
		if (countOfWrongAnswers < 0) {
			countOfWrongAnswers = 0;
		}

		// Scored questions (excluding fill-in and writing questions)
		int countOfScoringQuestions = countOfTotalQuestions - mFillinQuestionNo - mWritingQuestionNo;

		TextView textView = findViewById(R.id.textview_total_questions);
		if (textView != null) {
			textView.setText(String.format(Locale.getDefault(), " %d", countOfTotalQuestions));
		}

		textView = findViewById(R.id.textview_correct_answers);
		if (textView != null) {
			textView.setText(String.format(Locale.getDefault(), " %d", countOfCorrectAnswers));
		}

		textView = findViewById(R.id.textview_wrong_answers);
		if (textView != null) {
			textView.setText(String.format(Locale.getDefault(), " %d", countOfWrongAnswers));
		}

		textView = findViewById(R.id.textview_quiz_with_scoring);
		if (textView != null) {
			// This field shows how many questions carry no score: the fill-in count plus the
			// writing count.
			textView.setText(String.format(Locale.getDefault(), " %d", mFillinQuestionNo + mWritingQuestionNo));
		}

		textView = findViewById(R.id.textview_quiz_score);
		if (textView != null && countOfScoringQuestions > 0) {
			// Rounded percentage of scored questions: 10 correct of 15 gives 66.67 + 0.5,
			// truncated to 67. The text is left unchanged when no question is scored, so there is
			// no division by zero.
			int percentOfCorrectAnswers = (int)((countOfCorrectAnswers * 100.0f / countOfScoringQuestions) + 0.5);
			textView.setText(String.format(Locale.getDefault(), " %d%%", percentOfCorrectAnswers));
		}

		// Add all questions' results to scrollview

		LinearLayout layoutOfScrollView = findViewById(R.id.ll_scrollview);
		if (layoutOfScrollView != null) {

			LinearLayout layoutOfResultRow;
			LayoutInflater inflater = LayoutInflater.from(this);
			if (layoutOfScrollView.getChildCount() > 0) {
				// Old rows are removed so repeated openings do not append duplicates.
				layoutOfScrollView.removeAllViews();
			}
			for (int i = 0; i < countOfTotalQuestions; i++) {
				layoutOfResultRow = (LinearLayout)inflater.inflate(R.layout.layout_quiz_result_row, layoutOfScrollView, false);

				if (layoutOfResultRow == null) {
					break;
				}

				textView = layoutOfResultRow.findViewById(R.id.textview_quiz_number);
				if (textView != null) {
					textView.setText(String.format(Locale.getDefault(), "%d", i + 1));
				}

				SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);

				if (sequenceInfo != null && mQuizResultDAO != null) {
					PracticeQuizResultEntry dbErntry = mQuizResultDAO.getRecord(sequenceInfo.qid);
					if (dbErntry != null && dbErntry.correctAnswer != null && dbErntry.userAnswer != null) {
						// A row is correct when the stored user and correct answers are identical
						// strings; the user answer is then drawn in one color, and in another when
						// they differ.
						boolean answeredCorrectly = (dbErntry.correctAnswer.compareTo(dbErntry.userAnswer) == 0);
						textView = layoutOfResultRow.findViewById(R.id.textview_quiz_correct_answer);
						if (textView != null) {
							textView.setText(dbErntry.correctAnswer);
						}
						textView = layoutOfResultRow.findViewById(R.id.textview_quiz_your_answer);
						if (textView != null) {
							int r = 210, g = 35, b = 43;
							if (answeredCorrectly) {
								r = 86;
								g = 121;
								b = 62;
							}
							textView.setTextColor(Color.rgb(r,g,b));
							textView.setText(dbErntry.userAnswer);
						}
					} else {
						// Without a complete record, fill-in and writing rows say they carry no
						// score, while other rows read as unanswered.
						if (sequenceInfo.table.compareToIgnoreCase("reading_fillin") == 0
								|| sequenceInfo.table.compareToIgnoreCase("writing_singlesentence") == 0
						) {
							textView = layoutOfResultRow.findViewById(R.id.textview_quiz_correct_answer);
							if (textView != null) {
								textView.setText("N/A");
							}
							textView = layoutOfResultRow.findViewById(R.id.textview_quiz_your_answer);
							if (textView != null) {
								textView.setText("No score");
							}
						} else {
							textView = layoutOfResultRow.findViewById(R.id.textview_quiz_correct_answer);
							if (textView != null) {
								textView.setText("");
							}
							textView = layoutOfResultRow.findViewById(R.id.textview_quiz_your_answer);
							if (textView != null) {
								textView.setText("No answer");
							}
						}
					}
				}

				layoutOfScrollView.addView(layoutOfResultRow);
			}
		}
	}

	/**
	 * Counts underscore-separated parts: null or empty gives 0, "A" gives 1 and "A_B_C" gives 3.
	 */
	private int getMenuLevel(String menuID) {

		if (menuID == null || menuID.length() == 0) {
			return 0;
		}

		int level = 1;

		int index = menuID.indexOf("_",0);

		while (index >= 0) {

			level++;

			index = menuID.indexOf("_",index + 1);
		}

		return level;
	}

	/**
	 * Returns the first index whose sub-menu ID equals menuID ignoring case, or 0 when none
	 * matches or menuID is null or empty.
	 */
	private int findQuestionIndexOfMenu(String menuID) {
		int index = 0;

		if (menuID == null || menuID.length() == 0) {
			return index;
		}

		for (int i = 0; i < mArrayOfSequenceInfo.size(); i++) {
			SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);
			if (sequenceInfo.subMenuID.compareToIgnoreCase(menuID) == 0) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Reads the sequence rows of one menu1_id in test_order into mArrayOfSequenceInfo and counts
	 * its fill-in and writing questions. Rows without a table or qid only carry remind text for a
	 * later question.
	 */
	private void loadQuestionSet(SQLiteDatabase theDatabase, String menuID) {

		// A fresh list is made before any early return, so callers see an empty list when the
		// database or ID is missing.
		mArrayOfSequenceInfo = new ArrayList<>();

		if (theDatabase == null) {
			return;
		}

		if (menuID == null || menuID.length() == 0) {
			return;
		}

		mFillinQuestionNo = 0;
		mWritingQuestionNo = 0;

		// The column order here fixes the getString indexes used below.
		String sqlQuery = "SELECT menu1_id, menu2_id, remind, [set], [table], [qid], [mp3], [mp3_time] FROM sequence WHERE [menu1_id] = ? ORDER BY test_order";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = menuID;
		Cursor menuCursor = null;

		try {

			menuCursor = theDatabase.rawQuery(sqlQuery, selectionArgs);

			if (menuCursor.moveToFirst()) {
				String prevRemind = null;
				do {
					SequenceInfo sequenceInfo = new SequenceInfo();

					sequenceInfo.lessonID = menuCursor.getString(0);
					sequenceInfo.subMenuID = menuCursor.getString(1);
					sequenceInfo.remind = menuCursor.getString(2);
					sequenceInfo.set = menuCursor.getString(3);
					sequenceInfo.table = menuCursor.getString(4);
					sequenceInfo.qid = menuCursor.getString(5);
					sequenceInfo.remindAudioFile = menuCursor.getString(6);
					sequenceInfo.remindAudioTime = menuCursor.getString(7);

					// A real question needs a non-blank table name and qid; anything else is
					// treated as a remind-only row.
					if (sequenceInfo.table != null && sequenceInfo.table.trim().length() > 0 && sequenceInfo.qid != null && sequenceInfo.qid.trim().length() > 0) {
						// A remind-only row attaches its text to the next real question
						if ((sequenceInfo.remind == null || sequenceInfo.remind.length() == 0) && prevRemind != null) {
							// A question with its own remind keeps it and leaves the pending text
							// for a later question that has none.
							sequenceInfo.remind = prevRemind;
							prevRemind = null;
						}
						mArrayOfSequenceInfo.add(sequenceInfo);
						// Fill-in and writing questions are counted so the scored total can leave
						// them out; the trimmed name is compared ignoring case.
						String table = sequenceInfo.table.trim();
						if (table.compareToIgnoreCase("writing_singlesentence") == 0) {
							mWritingQuestionNo++;
						} else if (table.compareToIgnoreCase("reading_fillin") == 0) {
							mFillinQuestionNo++;
						}
					} else if (sequenceInfo.remind != null) {
						if (sequenceInfo.remind.length() > 0) {
							prevRemind = sequenceInfo.remind;
						}
					}
				} while (menuCursor.moveToNext());
			}
		}
		catch (Exception ex) {
			// A query failure is only logged; rows read before it stay in the list.
			ex.printStackTrace();
		}
		finally {
			if (menuCursor != null) {
				menuCursor.close();
			}
		}

		// Publishes the scored count for this menu: with 20 rows, 3 fill-in and 2 writing, 15 is
		// stored.
		GlobalBookHelper.getSharedInstance().setTotalNumberOfPracticeQuestions(this, menuID, mArrayOfSequenceInfo.size() - mWritingQuestionNo - mFillinQuestionNo);
	}

	/**
	 * Fills mMapOfMenuNames with the names of menu rows whose content_yn is non-zero; rows with a
	 * null ID or name are skipped, and query errors are only logged.
	 */
	private void loadMenuNames(SQLiteDatabase theDatabase) {
		if (theDatabase == null) {
			return;
		}

		mMapOfMenuNames = new HashMap<>();

		Cursor menuCursor = null;

		try {
			menuCursor = theDatabase.rawQuery("SELECT menu_id, menu_name, content_yn FROM menu ORDER BY menu_id", null);

			if (menuCursor.moveToFirst()) {
				do {
					String menuID = menuCursor.getString(0);
					String menuName = menuCursor.getString(1);
					int isContent = menuCursor.getInt(2);
					if (isContent != 0 && menuID != null && menuName != null) {
						mMapOfMenuNames.put(menuID, menuName);
					}
				}
				while (menuCursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (menuCursor != null) {
				menuCursor.close();
			}
		}
	}

	/**
	 * Returns null when the map was never loaded or when the ID is null or not in it.
	 */
	private String getMenuName(String menuID) {
		String menuName = null;
		if (mMapOfMenuNames != null && menuID != null) {
			menuName = mMapOfMenuNames.get(menuID);
		}
		return menuName;
	}

	/**
	 * Each input area has its own toggle helper; raiseQuestion shows exactly one of the three per
	 * question type and hides the other two.
	 */
	private void showHideListeningReadingLayout(boolean shouldShow) {

		LinearLayout layout = findViewById(R.id.layout_listening_reading);

		if (layout != null) {

			layout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}
	}

	private void showHideFillinLayout(boolean shouldShow) {

		LinearLayout layout = findViewById(R.id.layout_fillin_quiz);

		if (layout != null) {

			layout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}

	}

	private void showHideWritingLayout(boolean shouldShow) {

		LinearLayout layout = findViewById(R.id.layout_writing_quiz);

		if (layout != null) {

			layout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Appends ".mp3" when the name has no extension after its first character: "q01" becomes
	 * "q01.mp3", "q01.wav" is kept, and ".a" becomes ".a.mp3" because a dot at position 0 does not
	 * count.
	 */
	private String addMP3FileExtension(String mp3FileName) {

		if (mp3FileName == null) {
			return null;
		}

		int index = mp3FileName.lastIndexOf(".");

		String extensionName = "";

		if (index > 0) {

			extensionName = mp3FileName.substring(index);
		}

		if (extensionName.length() == 0) {

			return mp3FileName + ".mp3";
		}

		return mp3FileName;
	}

	/**
	 * Raises a question, stores the position, sets the navigation buttons from the current scope,
	 * then prepares audio or enters the question directly. A failed raise leaves only the
	 * close-the-activity message.
	 */
	private void raiseInitialQuestion(int questionIndex) {

		// Raise the specified question in current menu lesson
		boolean result = raiseQuestion(questionIndex); // raise current mMenuID and current mCrrQuestionIndex
		if (result) {
			if(mQuizStateDAO != null) {
				// Set current mCrrQuestionIndex to DB
				if(mIsGrammarTest) {
					// The position is stored under the grammar menu or the lesson, matching how
					// onPostCreate reads it back.
					mQuizStateDAO.setLessonPos(mMenuID, questionIndex);
				} else {
					mQuizStateDAO.setLessonPos(mLessonID, questionIndex);
				}
			}

			// In the exclude-correct scope prev is disabled when no earlier question is still
			// unanswered or wrong, and next likewise for later ones.
			mBtnPrevQuestion.setEnabled(!isFirstQuestionIndex(questionIndex));
			mBtnNextQuestion.setEnabled(!isLastQuestionIndex(questionIndex));

			// initAudioPlayer
			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
				if (mCrrListeningIndependentInfo != null) {
					String mp3FileName = addMP3FileExtension(mCrrListeningIndependentInfo.audioFilename);
					if (mp3FileName != null) {
						initAudioPlayer(mp3FileName);
					}
				}
			} else if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
				if (mCrrListeningIntegratedInfo != null) {
					String mp3FileName;
					// Integrated listening prepares the passage file first while the passage is
					// due to play, otherwise the question's own file.
					if (mShouldPlayPassage && mCrrListeningPassageInfo != null) {
						mp3FileName = addMP3FileExtension(mCrrListeningPassageInfo.audioFilename);
					} else {
						mp3FileName = addMP3FileExtension(mCrrListeningIntegratedInfo.audioFilename);
					}
					if (mp3FileName != null) {
						initAudioPlayer(mp3FileName);
					}
				}
			} else if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.READING_FILLIN == mCrrQuizType
					|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
			) {
				enterQuestion();
			} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
				if (mCrrWritingSingleSentenceInfo != null) {
					String mp3FileName = addMP3FileExtension(mCrrWritingSingleSentenceInfo.audioFilename);
					if (mp3FileName != null) {
						initAudioPlayer(mp3FileName);
					} else {
						// A writing question without audio is entered at once.
						enterQuestion();
					}
				}
			}
		} else {
			showExitMessage(getResources().getString(R.string.msg_fail_to_open_quiz_content));
		}
	}

	/**
	 * Fills the views for the sequence row at index and sets mCrrQuizType and the matching
	 * mCrr...Info, but starts no audio. An out-of-range index falls back to 0; an empty list, a
	 * null row or an unknown table name returns false.
	 */
	private boolean raiseQuestion(int index) { // raise current mMenuID under specified mCrrQuestionIndex

		if (mArrayOfSequenceInfo.size() == 0) {

			return false;
		}
		if (index < 0 || index >= mArrayOfSequenceInfo.size()) {

			index = 0;
		}
		SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(index);

		if (null == sequenceInfo) {

			return false;
		}
		// A practice quiz follows the sub-menu of each question, so mMenuID changes as the user
		// moves; a grammar test keeps the menu it was opened with.
		if (!mIsGrammarTest) {
			mMenuID = sequenceInfo.subMenuID;
		}
		mCrrQuestionID = sequenceInfo.qid;

		// Update quiz title text
		String theText;

		// Without a set title, the title uses the characters at positions 4 and 5 of the lesson
		// ID: if they are "07" and the index is 2, the title is "Lesson 7 - 3". A non-numeric pair
		// leaves the lesson number at 0.
		if (sequenceInfo.set == null) {
			int lessonNo = 0;
			if (mLessonID != null) {
				String strLessonNo = mLessonID.substring(4,6);
				try {
					lessonNo = Integer.parseInt(strLessonNo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			theText = String.format(Locale.getDefault(), "Lesson %d - %d", lessonNo, index + 1);
		} else {
			theText = sequenceInfo.set;
		}

		if (mTextViewTitle != null) {

			mTextViewTitle.setText(theText);
		}

		// Picked up by enterQuestion, which shows it once.
		mRemindText = sequenceInfo.remind;

		// Clears the rearrange digits so the new question does not show the previous input.
		mLastInputText = "";
		if (sequenceInfo.table.compareToIgnoreCase("listening_independent") == 0) {
			mCrrQuizType = QUIZ_TYPE.LISTENING_INDEPENDENT;

			showHideListeningReadingLayout(true);

			showHideFillinLayout(false);

			showHideWritingLayout(false);

			// Hide image-view for listening icon

			ImageView imgView = findViewById(R.id.image_listening_icon);
			if (imgView != null) {
				imgView.setVisibility(View.INVISIBLE);
			}

			RelativeLayout relLayout = findViewById(R.id.layout_sub_question);
			if (relLayout != null) {
				relLayout.setVisibility(View.GONE);
			}

			// Show web-view for question text and set zoom-control
			WebView webView = findViewById(R.id.webview_question);
			if (webView != null) {

				webView.setVisibility(View.VISIBLE);

				// Pinch zoom is enabled while the on-screen zoom buttons are hidden.
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDisplayZoomControls(false);
			}

			// Show list-view for options
			ListView listView = findViewById(R.id.listview1);
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			// Get question information
			mCrrListeningIndependentInfo = mTableListeningIndependent.getQuestion(sequenceInfo.qid);
			if (mCrrListeningIndependentInfo != null) {
				if (webView != null) {
					if (mCrrListeningIndependentInfo.question != null) {
						theText = formulateListeningReadingQuestionWebText(mCrrListeningIndependentInfo.question, mQuestionFontSize);
						// The base URL is the book's folder in app storage, so relative image
						// paths in the HTML resolve to the book's files.
						webView.loadDataWithBaseURL(
								String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
								, theText
								, "text/html"
								, "utf-8"
								, "");
						// A transparent background lets the layout background show through.
						webView.setBackgroundColor(Color.TRANSPARENT);
					} else {
						// A listening question without text shows the listening icon in place of
						// the web view.
						webView.setVisibility(View.INVISIBLE); // hide web-view

						if (imgView != null) { // show image-view
							imgView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Retrieve audio time duration
				retrieveAudioTimeInterval(mCrrListeningIndependentInfo.audioTime);
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("listening_integrated") == 0) {
			mCrrQuizType = QUIZ_TYPE.LISTENING_INTEGRATED;

			showHideListeningReadingLayout(true);

			showHideFillinLayout(false);

			showHideWritingLayout(false);

			// Show-image view for listening passage

			ImageView imgView = findViewById(R.id.image_listening_icon);
			if (imgView != null) {
				imgView.setVisibility(View.VISIBLE);
			}

			// Hide web-view for question text

			WebView webView = findViewById(R.id.webview_question);
			if (webView != null) {

				webView.setVisibility(View.INVISIBLE);

				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDisplayZoomControls(false);
			}

			// Show list-view for option list
			ListView listView = findViewById(R.id.listview1);
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			mCrrListeningIntegratedInfo = mTableListeningIntegrated.getQuestion(sequenceInfo.qid);
			if (mCrrListeningIntegratedInfo != null) {
				RelativeLayout relLayout = findViewById(R.id.layout_sub_question);
				if (relLayout != null) {
					relLayout.setVisibility(View.VISIBLE);

					TextView textView = findViewById(R.id.textview_sub_question);
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
						if (mCrrListeningIntegratedInfo.question != null && mCrrListeningIntegratedInfo.question.length() > 0) {
							textView.setText(Html.fromHtml(mCrrListeningIntegratedInfo.question));
						} else {
							textView.setText("");
						}
					}
				}

				// A new passage (or the first question of a group) plays the passage audio first
				if (mLastPassageID.compareTo(mCrrListeningIntegratedInfo.to_pid) != 0 || mTableListeningIntegrated.isFirstQuestionOfGroup(sequenceInfo.qid)) {
					mShouldPlayPassage = true;
				}

				mLastPassageID = mCrrListeningIntegratedInfo.to_pid;

				// Passage text, when present, replaces the listening icon in the web view; without
				// it the icon stays and the web view stays hidden.
				mCrrListeningPassageInfo = mTableListeningPassage.getPassageInfo(mCrrListeningIntegratedInfo.to_pid);
				if (mCrrListeningPassageInfo != null) {
					if (mCrrListeningPassageInfo.content != null && mCrrListeningPassageInfo.content.length() > 0) {
						if (imgView != null) {
							imgView.setVisibility(View.INVISIBLE); // hide image-view for listening passage
						}
						if (webView != null) {
							webView.setVisibility(View.VISIBLE); // show web-view for listening passage

							theText = formulateListeningReadingQuestionWebText(mCrrListeningPassageInfo.content, mQuestionFontSize);
							webView.loadDataWithBaseURL(
									String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
									, theText
									, "text/html"
									, "utf-8"
									, "");
							webView.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					// Chooses which interval the prepared audio will play: the passage's while it
					// is due, otherwise the question's own.
					if (mShouldPlayPassage) {
						retrieveAudioTimeInterval(mCrrListeningPassageInfo.audioTime);
					} else {
						retrieveAudioTimeInterval(mCrrListeningIntegratedInfo.audioTime);
					}
				}
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("reading_independent") == 0) {
			mCrrQuizType = QUIZ_TYPE.READING_INDEPENDENT;

			showHideListeningReadingLayout(true);

			showHideFillinLayout(false);

			showHideWritingLayout(false);

			// Hide image-view for listening icon

			ImageView imgView = findViewById(R.id.image_listening_icon);
			if (imgView != null) {
				imgView.setVisibility(View.INVISIBLE);
			}

			RelativeLayout relLayout = findViewById(R.id.layout_sub_question);
			if (relLayout != null) {
				relLayout.setVisibility(View.GONE);
			}

			// Show web-view for question text and set zoom-control
			WebView webView = findViewById(R.id.webview_question);
			if (webView != null) {

				webView.setVisibility(View.VISIBLE);

				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDisplayZoomControls(false);
			}

			// Show list-view for options
			ListView listView = findViewById(R.id.listview1);
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			mCrrReadingIndependentInfo = mTableReadingIndependent.getQuestion(sequenceInfo.qid);
			if (mCrrReadingIndependentInfo != null) {
				if (webView != null) {
					if (mCrrReadingIndependentInfo.question != null) {
						theText = formulateListeningReadingQuestionWebText(mCrrReadingIndependentInfo.question, mQuestionFontSize);
					} else {
						// A question without text loads an empty page.
						theText = "";
					}
					webView.loadDataWithBaseURL(
							String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
							, theText
							, "text/html"
							, "utf-8"
							, "");
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("reading_integrated") == 0) {
			mCrrQuizType = QUIZ_TYPE.READING_INTEGRATED;

			showHideListeningReadingLayout(true);

			showHideFillinLayout(false);

			showHideWritingLayout(false);

			// Hide image-view for listening icon
			ImageView imgView = findViewById(R.id.image_listening_icon);
			if (imgView != null) {
				imgView.setVisibility(View.INVISIBLE);
			}

			WebView webViewQestion = findViewById(R.id.webview_question);
			if (webViewQestion != null) {
				webViewQestion.setVisibility(View.VISIBLE);

				webViewQestion.getSettings().setBuiltInZoomControls(true);
                webViewQestion.getSettings().setSupportZoom(true);
                webViewQestion.getSettings().setDisplayZoomControls(false);
			}

			ListView listView = findViewById(R.id.listview1);
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			mCrrReadingIntegratedInfo = mTableReadingIntegrated.getQuestion(sequenceInfo.qid);
			if (mCrrReadingIntegratedInfo != null) {
				RelativeLayout relLayout = findViewById(R.id.layout_sub_question);
				if (relLayout != null) {
					relLayout.setVisibility(View.VISIBLE);

					TextView textView = findViewById(R.id.textview_sub_question);
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
						if (mCrrReadingIntegratedInfo.question != null) {
							textView.setText(Html.fromHtml(mCrrReadingIntegratedInfo.question));
						} else {
							// The sub-question text view is hidden when there is no question text.
							textView.setVisibility(View.GONE);
						}
					}
				}

				// The passage fills the main web view, while the question text sits in the
				// sub-question view above the options.
				mCrrReadingPassageInfo = mTableReadingPassage.getPassageInfo(mCrrReadingIntegratedInfo.to_pid);
				if (mCrrReadingPassageInfo != null) {
					theText = "";
					if (mCrrReadingPassageInfo.content != null && mCrrReadingPassageInfo.content.length() > 0) {
						theText += mCrrReadingPassageInfo.content;
					}

					if (webViewQestion != null) {
						theText = formulateListeningReadingQuestionWebText(theText, mQuestionFontSize);
						webViewQestion.loadDataWithBaseURL(
								String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
								, theText
								, "text/html"
								, "utf-8"
								, "");

						webViewQestion.setBackgroundColor(Color.TRANSPARENT);
					}
					// The scroll reset is requested only for the first question of a passage
					// group, 100 ms after the page load is started; later questions of the group
					// get no reset.
					if (mTableReadingIntegrated.isFirstQuestionOfGroup(sequenceInfo.qid)) {
						webViewQestion.postDelayed(new Runnable() {
							@Override
							public void run() {
								webViewQestion.scrollTo(0, 0);
							}
						}, 100);
					}
				}
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("reading_fillin") == 0) {
			mCrrQuizType = QUIZ_TYPE.READING_FILLIN;

			showHideListeningReadingLayout(false);

			showHideFillinLayout(true);

			showHideWritingLayout(false);

			WebView webViewQuestion = findViewById(R.id.webview_fillin_question);
			if (webViewQuestion != null) {
				webViewQuestion.setVisibility(View.VISIBLE);

				webViewQuestion.getSettings().setBuiltInZoomControls(true);
				webViewQuestion.getSettings().setSupportZoom(true);
				webViewQuestion.getSettings().setDisplayZoomControls(false);
			}

			WebView webViewAnswer = findViewById(R.id.webview_fillin_answer);
			if (webViewAnswer != null) {
				webViewAnswer.setVisibility(View.GONE);
				// The reference view is hidden and emptied for the new question.
				webViewAnswer.loadUrl("about:blank");
			}

			mCrrReadingFillInfo = mTableReadingFillIn.getQuestion(sequenceInfo.qid);
			if (mCrrReadingFillInfo != null && webViewQuestion != null) {
				theText = "";
				if (mCrrReadingFillInfo.question != null) {
					theText = formulateOtherQuestionWebText(mCrrReadingFillInfo.question, mQuestionFontSize);
				}
				webViewQuestion.loadDataWithBaseURL(
						String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
						,theText
						,"text/html"
						,"utf-8"
						,"");
				webViewQuestion.setBackgroundColor(Color.TRANSPARENT);
			}

			final EditText editText = findViewById(R.id.edittext_fillin);
			if (editText != null) {
				editText.setVisibility(View.VISIBLE);
				editText.setText("");
				editText.requestFocus();
				// Opens the soft keyboard for the box 50 ms after focus is requested.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 50);

				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						if (EditorInfo.IME_ACTION_DONE == actionId) {
							// The typed words, split at single spaces, fill the blanks in order
							// and are underlined; the preview is rebuilt from the original
							// question each time, so repeated Done presses do not pile up.
							String answerText = editText.getText().toString().trim();
							if (answerText.length() > 0) {

								String[] answerArray = answerText.split(" ");

								WebView webViewQuestion = findViewById(R.id.webview_fillin_question);
								if (webViewQuestion != null) {

									String text = "";
									if (mCrrReadingFillInfo.question != null) {
										text = formulateOtherQuestionWebText(replaceFillinPattern(mCrrReadingFillInfo.question, answerArray, true), mQuestionFontSize);
									}
									webViewQuestion.loadDataWithBaseURL
											(String.format("file://%s/%s/", StorageHelper.getAppStoragePath(PracticeQuizActivity.this), mBookID)
													, text
													, "text/html"
													, "utf-8"
													, "");

									webViewQuestion.setBackgroundColor(Color.TRANSPARENT);
								}
							}
						}

						// Returning false lets TextView's default Done handling run as well.
						return false;
					}
				});
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("reading_reorganization") == 0) {
			mCrrQuizType = QUIZ_TYPE.READING_REARRANGE;

			showHideListeningReadingLayout(false);

			showHideFillinLayout(false);

			showHideWritingLayout(true);

			WebView webViewQuestion = findViewById(R.id.webview_writing_question);
			if (webViewQuestion != null) {

				webViewQuestion.setVisibility(View.VISIBLE);

				webViewQuestion.getSettings().setBuiltInZoomControls(true);
				webViewQuestion.getSettings().setSupportZoom(true);
				webViewQuestion.getSettings().setDisplayZoomControls(false);
			}

			WebView webViewAnswer = findViewById(R.id.webview_writing_answer);
			if (webViewAnswer != null) {
				webViewAnswer.setVisibility(View.GONE);
				webViewAnswer.loadUrl("about:blank");
			}

			mCrrReadingRearrangeInfo = mTableReadingRearrange.getQuestion(sequenceInfo.qid);
			if (mCrrReadingRearrangeInfo != null && webViewQuestion != null) {
				StringBuilder sbText = new StringBuilder();
				theText = "";
				if (mCrrReadingRearrangeInfo.question != null) {
					theText = mCrrReadingRearrangeInfo.question;

					// Items are separated by '|' and numbered from 1: "I|am|here" shows as "1.I
					// 2.am   3.here   ".
					String[] items = theText.split("\\|");

					for (int i = 0; i < items.length; i++) {
						sbText.append(String.format(Locale.getDefault(), "%d.%s   ", i + 1, items[i]));
					}

					theText = sbText.toString();

					theText = formulateOtherQuestionWebText(theText, mQuestionFontSize);
				}
				webViewQuestion.loadDataWithBaseURL(
						String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
						, theText
						,"text/html"
						,"utf-8"
						,"");
				webViewQuestion.setBackgroundColor(Color.TRANSPARENT);
			}

			final EditText editText = findViewById(R.id.edittext_writing);
			if (editText != null) {
				// Rearrange answers are typed as digits, one per item.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				editText.setVisibility(View.VISIBLE);
				editText.setText("");
				editText.requestFocus();
				mLastInputText = "";

				// Restore the last input text after a short delay
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						editText.setText(mLastInputText);
					}
				}, 100);

				// Regaining focus puts back the raw digits last entered, replacing the rearranged
				// text shown after Done.
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean gotFocus) {
						if (gotFocus) {
                            if (mLastInputText != null) {
                                editText.setText(mLastInputText);
                            } else {
                                editText.setText("");
                            }
						}
					}
				});

				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						if (EditorInfo.IME_ACTION_DONE == actionId) {
							String answerText = editText.getText().toString().trim();
							int length = answerText.length();
							// After Done the box shows the chosen items in typed order: items
							// "I|am|here" and input "213" give "amIhere"; digits that select
							// nothing are dropped.
							if (length > 0 && mCrrReadingRearrangeInfo.question != null) {
								String[] itemArray = mCrrReadingRearrangeInfo.question.split("\\|");
								String rearrangedItemsText = getRearrangeAnswerText(itemArray, answerText);
								if (null == rearrangedItemsText) {
									rearrangedItemsText = "";
                                }
								editText.setText(rearrangedItemsText);
							} else {
								editText.setText("");
							}
							// The raw digits are kept before focus is cleared, so the focus
							// listener can restore them.
							mLastInputText = answerText;
							editText.clearFocus();

							boolean answerCorrectly = false;
							String correctAnswer = "";
							if (mCrrReadingRearrangeInfo != null
									&& mCrrReadingRearrangeInfo.answer != null
							) {
								// Several orders may be accepted, separated by '|', and the typed
								// digits must equal one of them exactly. When none matches, the
								// first accepted order is stored as the correct answer.
								String[] answerArray = mCrrReadingRearrangeInfo.answer.split("\\|");
								if (answerArray.length > 0) {
									correctAnswer = answerArray[0];
								}
								for (String item : answerArray) {
									if (item.compareTo(answerText) == 0) {
										correctAnswer = item;
										answerCorrectly = true;
										break;
									}
								}
							}

							showRearrangeReponsePanel(answerCorrectly);

							// Save the choosed answer to history DB if it's NOT a grammar test.
							if (!mIsGrammarTest) {
								if (mQuizResultDAO != null) {
									// The raw digits are stored, so the report compares digit
									// strings.
									mQuizResultDAO.setAnswer(mCrrQuestionID, mMenuID, answerText, correctAnswer);
								}
							}
						}

						return false;
					}
				});
			}
		}
		else if (sequenceInfo.table.compareToIgnoreCase("writing_singlesentence") == 0) {
			mCrrQuizType = QUIZ_TYPE.WRITING_SINGLESENTENCE;

			showHideListeningReadingLayout(false);

			showHideFillinLayout(false);

			showHideWritingLayout(true);

			WebView webViewQuestion = findViewById(R.id.webview_writing_question);
			if (webViewQuestion != null) {

				webViewQuestion.setVisibility(View.VISIBLE);

				webViewQuestion.getSettings().setBuiltInZoomControls(true);
				webViewQuestion.getSettings().setSupportZoom(true);
				webViewQuestion.getSettings().setDisplayZoomControls(false);
			}

			WebView webViewAnswer = findViewById(R.id.webview_writing_answer);
			if (webViewAnswer != null) {
				webViewAnswer.setVisibility(View.GONE);
				webViewAnswer.loadUrl("about:blank");
			}

			mCrrWritingSingleSentenceInfo = mTableWritingSingleSentence.getQuestion(sequenceInfo.qid);
			if (mCrrWritingSingleSentenceInfo != null) {
				if (webViewQuestion != null) {
					theText = "";
					if (mCrrWritingSingleSentenceInfo.question != null) {
						theText = formulateOtherQuestionWebText(mCrrWritingSingleSentenceInfo.question, mQuestionFontSize);
					}
					webViewQuestion.loadDataWithBaseURL(
							String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
							,theText
							,"text/html"
							,"utf-8"
							,"");
					webViewQuestion.setBackgroundColor(Color.TRANSPARENT);
				}

				// Retrieve audio time duration
				if (mCrrWritingSingleSentenceInfo.audioFilename != null) {
					retrieveAudioTimeInterval(mCrrWritingSingleSentenceInfo.audioTime);
				}
			}

			final EditText editText = findViewById(R.id.edittext_writing);
			if (editText != null) {
				// Writing answers are free multi-line text.
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				// The box is shared with rearrange questions, whose focus listener would put back their digits.
				editText.setOnFocusChangeListener(null);
				editText.setVisibility(View.VISIBLE);
				editText.setText("");
				editText.requestFocus();
			}
		} else {
			// An unrecognized table name fails the raise, leaving the layout of the previous
			// question on screen.
			return false;
		}

		// Common reset for the new question: no option chosen, the repeat button only for types
		// with audio, the answer toggle off, and the response bar hidden and emptied.
		mChoosedAnswer = -1;
		ImageButton imgBtn = findViewById(R.id.quiz_btn_repeat);
		if (imgBtn != null) {
			if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType || QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType || QUIZ_TYPE.LISTENING_FILLIN == mCrrQuizType) {
				imgBtn.setVisibility(View.VISIBLE);
			} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
				if (mCrrWritingSingleSentenceInfo != null && mCrrWritingSingleSentenceInfo.audioFilename != null) {
					imgBtn.setVisibility(View.VISIBLE);
				} else {
					imgBtn.setVisibility(View.GONE);
				}
			} else {
				imgBtn.setVisibility(View.GONE);
			}
		}
		mIsCorrectAnswerShown = false;
		if (mBtnShowAnswer != null) {
			mBtnShowAnswer.setVisibility(View.VISIBLE);
			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
			) {
				// Multiple-choice and rearrange types have a checkable answer; fill-in and writing
				// show a reference instead.
				mBtnShowAnswer.setBackgroundResource(R.drawable.bt_answeron);
			} else {
				mBtnShowAnswer.setBackgroundResource(R.drawable.bt_referon);
			}
		}

		// Reset the color of correct answer panel
		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout != null) {
			relLayout.setBackgroundResource(R.drawable.bar_correct);
			relLayout.setVisibility(View.GONE);
			ImageView imgView = relLayout.findViewById(R.id.image_correctornot);
			if (imgView != null) {
				imgView.setVisibility(View.INVISIBLE);
			}
			TextView textView = relLayout.findViewById(R.id.textview_correct_answer);
			if (textView != null) {
				textView.setText("");
			}
		}

		// update quiz list
		if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
				|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
				|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
		) {

			// Rows are rebuilt from the new question's options.
			mListAdapter.notifyDataSetChanged();
		}

		return true;
	}

	/**
	 * Called once the question is ready, after audio preparation for audio types: it shows the
	 * pending remind dialog, whose OK button starts the audio, or otherwise starts the audio
	 * directly.
	 */
	private void enterQuestion() {

		// The remind dialog is skipped once while restoring the saved state
		boolean isRestoring = mIsRestoringInstanceState;
		if (isRestoring) {
			mIsRestoringInstanceState = false;
		}

		if (!isRestoring && mRemindText != null && mRemindText.length() > 0) {

			showRemindDialog(mRemindText);

			// Clearing the text makes the dialog appear once per raise; the help button can still
			// show it from the sequence.
			mRemindText = "";
		} else {
			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType || QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType || QUIZ_TYPE.LISTENING_FILLIN == mCrrQuizType) {
				onPlayQuestionAudio();
			} else if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.READING_FILLIN == mCrrQuizType
					|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
			) {
				// No audio for reading questions
			} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
				if (mCrrWritingSingleSentenceInfo != null && mCrrWritingSingleSentenceInfo.audioFilename != null) {
					onPlayQuestionAudio();
				}
			}
		}
	}

	/**
	 * Help button: finds the nearest remind text at or before the current question and shows it
	 * only when it belongs to the same menu, so text from an earlier menu is not reused. The menu
	 * compared is lessonID for a grammar test and subMenuID otherwise.
	 */
	private void showQuestionRemindText() {

		// Get information of current mMenuID
		int index = mCrrQuestionIndex;

		SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(index);

		if (null == sequenceInfo) {
			return;
		}

		String menuID = null;
		if (mIsGrammarTest) {
			menuID = sequenceInfo.lessonID;
		} else {
			menuID = sequenceInfo.subMenuID;
		}
		if (null == menuID) {
			return;
		}

		String remindText = sequenceInfo.remind;
		// Walks backward while rows have no remind; past index 0 the loop ends with remindText
		// still null and nothing is shown.
		while (remindText == null) {
			index--;
			if (index < 0) {
				break;
			}

			sequenceInfo = mArrayOfSequenceInfo.get(index);
			remindText = sequenceInfo.remind;
		}

		if (remindText != null) {
			String remindMenuID = null;
			if (mIsGrammarTest) {
				remindMenuID = sequenceInfo.lessonID;
			} else {
				remindMenuID = sequenceInfo.subMenuID;
			}
			if (remindMenuID != null
					&& remindMenuID.compareToIgnoreCase(menuID) == 0
			) {
				showRemindDialog(remindText);
			}
		}
	}

	/**
	 * Shows remind HTML in a non-cancelable dialog titled with the current menu's name; OK
	 * dismisses it and starts question audio for the two option listening types and for writing
	 * questions that have audio.
	 */
	private void showRemindDialog(String remindText) {

		if (null == remindText) {
			return;
		}

		// Get dialog layout view

		RelativeLayout relLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_remind_dialog, null);
		if (null == relLayout) {
			return;
		}

		// Create the dialog

		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
		msgBox.setView(relLayout);
		msgBox.setCancelable(false);

		final AlertDialog theDialog = msgBox.create();
		// The dialog is shown before its views are filled; they belong to the inflated layout, so
		// they can still be set afterwards.
		theDialog.show();

		// Update dialog title

		TextView textView = relLayout.findViewById(R.id.textview_title);
		if (textView != null) {
			String menuName = getMenuName(mMenuID);
			if (menuName != null) {
				textView.setText(menuName);
			}
		}

		// Update remind text

		WebView webView = relLayout.findViewById(R.id.webview_content);
		if (webView != null) {
			String theText = GlobalHelper.formulateQuizWebText(remindText, 120);

			webView.loadDataWithBaseURL
					(String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
							,theText
							,"text/html"
							,"utf-8"
							,"");
			webView.setBackgroundColor(Color.TRANSPARENT);
		}

		// OK button
		Button theButton = relLayout.findViewById(R.id.btn_ok);
		if (theButton != null) {

			theButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View view)
				{

					theDialog.dismiss();

					if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType || QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
						onPlayQuestionAudio();
					} else if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
							|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
							|| QUIZ_TYPE.READING_FILLIN == mCrrQuizType
							|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
					) {
                        // No audio for reading questions
					} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
						if (mCrrWritingSingleSentenceInfo != null && mCrrWritingSingleSentenceInfo.audioFilename != null) {
							onPlayQuestionAudio();
						}
					}
				}
			});
		}
	}

	/**
	 * Hides the soft keyboard of whichever input box is on screen, checking the fill-in layout
	 * before the writing layout; nothing happens when neither is visible.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText editText = null;
		LinearLayout layout = findViewById(R.id.layout_fillin_quiz);
		if (layout != null && layout.getVisibility() == View.VISIBLE) {
			editText = findViewById(R.id.edittext_fillin);
		} else {
			layout = findViewById(R.id.layout_writing_quiz);
			if (layout != null && layout.getVisibility() == View.VISIBLE) {
				editText = findViewById(R.id.edittext_writing);
			}
		}
		if (editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	// Whether no question before the given index is available in the current scope
	private boolean isFirstQuestionIndex(int index) {
		// In the exclude-correct scope the result is true when no earlier question is unanswered
		// or wrong; a null row or a missing history DAO stops the search. Example: with questions
		// 0 and 1 marked correct, index 2 counts as first.
		if (QUIZ_SCOPE.SCOPE_EXCLUDE_CORRECT == mCrrQuizScope) {
			for (int i = index - 1; i >= 0; i--) {
				SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);
				if (null == sequenceInfo) {
					break;
				}
				if (mQuizResultDAO != null) {
					if (!mQuizResultDAO.isQidAnsweredCorrectly(sequenceInfo.qid)) {
						return false;
					}
				}
			}
			return true;
		}
		return (index == 0);
	}

	// Whether no question after the given index is available in the current scope
	private boolean isLastQuestionIndex(int index) {
		// Same rule looking forward: true when no later question in the exclude-correct scope is
		// still unanswered or wrong.
		if (QUIZ_SCOPE.SCOPE_EXCLUDE_CORRECT == mCrrQuizScope) {
			for (int i = index + 1; i < mArrayOfSequenceInfo.size(); i++) {
				SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);
				if (null == sequenceInfo) {
					break;
				}
				if (mQuizResultDAO != null) {
					if (!mQuizResultDAO.isQidAnsweredCorrectly(sequenceInfo.qid)) {
						return false;
					}
				}
			}
			return true;
		}

		return (mArrayOfSequenceInfo.size() - 1 == index);
	}

	// Retrieve the index of previous question in current menu whose index < current mCrrQuestionIndex
	private int getPrevQuestionIndex(int crrQuestionIndex) {
		// Returns the nearest earlier index not marked correct, or -1; in the all-questions scope
		// it is simply the index minus 1, or -1 at index 0.
		if (QUIZ_SCOPE.SCOPE_EXCLUDE_CORRECT == mCrrQuizScope) {
			for (int i = crrQuestionIndex - 1; i >= 0; i--) {
				SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);
				if (null == sequenceInfo) {
					break;
				}
				if (mQuizResultDAO != null) {
					if (!mQuizResultDAO.isQidAnsweredCorrectly(sequenceInfo.qid)) {
						return i;
					}
				}
			}
			return -1;
		}

		if (crrQuestionIndex > 0) {
			return crrQuestionIndex - 1;
		}
		return -1;
	}

	// Retrieve the index of next question in current menu whose index > current mCrrQuestionIndex
	private int getNextQuestionIndex(int crrQuestionIndex) {
		// Returns the nearest later index not marked correct, or -1; in the all-questions scope it
		// is the index plus 1, or -1 at the last index.
		if (QUIZ_SCOPE.SCOPE_EXCLUDE_CORRECT == mCrrQuizScope) {
			for (int i = crrQuestionIndex + 1; i < mArrayOfSequenceInfo.size(); i++) {
				SequenceInfo sequenceInfo = mArrayOfSequenceInfo.get(i);
				if (null == sequenceInfo) {
					break;
				}
				if (mQuizResultDAO != null) {
					if (!mQuizResultDAO.isQidAnsweredCorrectly(sequenceInfo.qid)) {
						return i;
					}
				}
			}
			return -1;
		}

		if (crrQuestionIndex + 1 < mArrayOfSequenceInfo.size()) {
			return crrQuestionIndex + 1;
		}
		return -1;
	}

	/**
	 * Pauses audio, moves to the previous question in scope and enters it like
	 * raiseInitialQuestion, but disables prev only when the new index is first and always enables
	 * next. Returns true when nothing is earlier, and false only when the raise fails.
	 */
	private boolean onClickPrevQuestion() {

		// Stop audio playing
		if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
				|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.LISTENING_FILLIN == mCrrQuizType
				|| QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType
		) {
			if (mIsPlayingAudio) {
				mIsPlayingAudio = false;
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}
				// Clearing the flag matters for the next raise: a following question of the same
				// passage then plays its own audio instead of the passage.
				if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
					if (mShouldPlayPassage) {
						mShouldPlayPassage = false;
						if (mCrrListeningIntegratedInfo != null) {
							retrieveAudioTimeInterval(mCrrListeningIntegratedInfo.audioTime);
						}
					}
				}
			}
		}

		// Kept to decide whether the keyboard opened by an input type must be hidden.
		QUIZ_TYPE prevQuizType = mCrrQuizType;

		int prevQuestionIndex = getPrevQuestionIndex(mCrrQuestionIndex);
		if (prevQuestionIndex >= 0) {
			mCrrQuestionIndex = prevQuestionIndex;
		} else {
			return true;
		}

		// Raise previous question
		boolean result = raiseQuestion(mCrrQuestionIndex);

		if (result) {
			if (mQuizStateDAO != null) {
				// Set current mCrrQuestionIndex to DB
				if(mIsGrammarTest) {
					mQuizStateDAO.setLessonPos(mMenuID,mCrrQuestionIndex);
				} else {
					mQuizStateDAO.setLessonPos(mLessonID,mCrrQuestionIndex);
				}
			}

			if (isFirstQuestionIndex(mCrrQuestionIndex)) {
				mBtnPrevQuestion.setEnabled(false);
			}

			mBtnNextQuestion.setEnabled(true);

			// initAudioPlayer
			if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
					) {
				// Leaving a typed-input question for an option question hides the keyboard it may
				// have opened.
				if (QUIZ_TYPE.READING_FILLIN == prevQuizType
						|| QUIZ_TYPE.LISTENING_FILLIN == prevQuizType
						|| QUIZ_TYPE.WRITING_SINGLESENTENCE == prevQuizType
						|| QUIZ_TYPE.READING_REARRANGE == prevQuizType
				) {
					hideKeyboard();
				}
				enterQuestion();
			} else if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
			) {
				if (QUIZ_TYPE.READING_FILLIN == prevQuizType
						|| QUIZ_TYPE.LISTENING_FILLIN == prevQuizType
						|| QUIZ_TYPE.WRITING_SINGLESENTENCE == prevQuizType
						|| QUIZ_TYPE.READING_REARRANGE == prevQuizType
				) {
					hideKeyboard();
				}
				if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
					if (mCrrListeningIndependentInfo != null) {
						String mp3FileName = addMP3FileExtension(mCrrListeningIndependentInfo.audioFilename);
						if (mp3FileName != null) {
							initAudioPlayer(mp3FileName);
						}
					}
				} else if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
					if (mCrrListeningIntegratedInfo != null) {
						String mp3FileName;
						if (mShouldPlayPassage && mCrrListeningPassageInfo != null) {
							mp3FileName = addMP3FileExtension(mCrrListeningPassageInfo.audioFilename);
						} else {
							mp3FileName = addMP3FileExtension(mCrrListeningIntegratedInfo.audioFilename);
						}
						if (mp3FileName != null) {
							initAudioPlayer(mp3FileName);
						}
					}
				}
			} else if (QUIZ_TYPE.READING_FILLIN == mCrrQuizType
					|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
			) {
				// Fill-in and rearrange have no audio and are entered at once.
				enterQuestion();
			} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
				if (mCrrWritingSingleSentenceInfo != null) {
					String mp3FileName = addMP3FileExtension(mCrrWritingSingleSentenceInfo.audioFilename);
					if (mp3FileName != null) {
						initAudioPlayer(mp3FileName);
					} else {
						enterQuestion();
					}
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Mirror of onClickPrevQuestion for the next question in scope: next is disabled only when
	 * nothing follows, and prev is always enabled.
	 */
	private boolean onClickNextQuestion() {
		if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
				|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
                || QUIZ_TYPE.LISTENING_FILLIN == mCrrQuizType
                || QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType
        ) {
			if (mIsPlayingAudio) {
				mIsPlayingAudio = false;
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}
				if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
					if (mShouldPlayPassage) {
						mShouldPlayPassage = false;
						if (mCrrListeningIntegratedInfo != null) {
							retrieveAudioTimeInterval(mCrrListeningIntegratedInfo.audioTime);
						}
					}
				}
			}
		}

		QUIZ_TYPE prevQuizType = mCrrQuizType;

		int nextQuestionIndex = getNextQuestionIndex(mCrrQuestionIndex);
		// No later question in scope makes the click do nothing while still reporting success.
		if (nextQuestionIndex >= 0 && nextQuestionIndex < mArrayOfSequenceInfo.size()) {
			mCrrQuestionIndex = nextQuestionIndex;
		} else {
			return true;
		}

		boolean result = raiseQuestion(mCrrQuestionIndex); // raise next mCrrQuestionIndex for current mMenuID

		if (result) {
			if(mQuizStateDAO != null) {
				// Set current mCrrQuestionIndex to DB
				if(mIsGrammarTest) {
					mQuizStateDAO.setLessonPos(mMenuID,mCrrQuestionIndex);
				} else {
					mQuizStateDAO.setLessonPos(mLessonID,mCrrQuestionIndex);
				}
			}

			mBtnPrevQuestion.setEnabled(true);

			if (isLastQuestionIndex(mCrrQuestionIndex)) {

				mBtnNextQuestion.setEnabled(false);
			}

			// initAudioPlayer
			if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
					|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
			) {
				if (QUIZ_TYPE.READING_FILLIN == prevQuizType
						|| QUIZ_TYPE.LISTENING_FILLIN == prevQuizType
						|| QUIZ_TYPE.WRITING_SINGLESENTENCE == prevQuizType
						|| QUIZ_TYPE.READING_REARRANGE == prevQuizType
				) {
					hideKeyboard();
				}
				enterQuestion();
			} else if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
			) {
				if (QUIZ_TYPE.READING_FILLIN == prevQuizType
						|| QUIZ_TYPE.LISTENING_FILLIN == prevQuizType
						|| QUIZ_TYPE.WRITING_SINGLESENTENCE == prevQuizType
						|| QUIZ_TYPE.READING_REARRANGE == prevQuizType
				) {
					hideKeyboard();
				}
				if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
					if (mCrrListeningIndependentInfo != null) {
						String mp3FileName = addMP3FileExtension(mCrrListeningIndependentInfo.audioFilename);
						if (mp3FileName != null) {
							initAudioPlayer(mp3FileName);
						}
					}
				} else if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
					if (mCrrListeningIntegratedInfo != null) {
						String mp3FileName;
						if (mShouldPlayPassage && mCrrListeningPassageInfo != null) {
							mp3FileName = addMP3FileExtension(mCrrListeningPassageInfo.audioFilename);
						} else {
							mp3FileName = addMP3FileExtension(mCrrListeningIntegratedInfo.audioFilename);
						}
						if (mp3FileName != null) {
							initAudioPlayer(mp3FileName);
						}
					}
				}
			} else if (QUIZ_TYPE.READING_FILLIN == mCrrQuizType
					|| QUIZ_TYPE.READING_REARRANGE == mCrrQuizType
			) {
				enterQuestion();
			} else if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
				if (mCrrWritingSingleSentenceInfo != null) {
					String mp3FileName = addMP3FileExtension(mCrrWritingSingleSentenceInfo.audioFilename);
					if (mp3FileName != null) {
						initAudioPlayer(mp3FileName);
					} else {
						enterQuestion();
					}
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Parses an interval "m:s:t-m:s:t" into milliseconds, t being tenths. Example: "1:05:3-1:10:0"
	 * gives 65.3 s and 70.0 s, about 65300 and 70000 ms. Null or empty sets both to 0, meaning the
	 * whole file; a string missing a separator leaves the previous values.
	 */
	private void retrieveAudioTimeInterval(String audioTime) {

		if (audioTime == null || audioTime.length() == 0) {

			mAudioBeginTime = 0;

			mAudioEndTime = 0;

			return;
		}

		// Format: "m:s:t-m:s:t" (t = tenths of a second); values change only if fully parsed
		int index = audioTime.indexOf(":",0);

		// A non-numeric field makes Integer.valueOf throw NumberFormatException, which this method
		// does not catch.
		if (index > 0) {
			int minutes = Integer.valueOf(audioTime.substring(0,index));
			int fieldStart = index + 1;
			index = audioTime.indexOf(":",fieldStart);
			if (index > 0) {
				int seconds = Integer.valueOf(audioTime.substring(fieldStart,index));
				fieldStart = index + 1;
				index = audioTime.indexOf("-",fieldStart);
				if (index > 0) {
					float beginTime = minutes * 60.0f + seconds + Integer.valueOf(audioTime.substring(fieldStart,index)) * 0.1f;
					fieldStart = index + 1;
					index = audioTime.indexOf(":",fieldStart);
					if (index > 0) {
						int endMinutes = Integer.valueOf(audioTime.substring(fieldStart,index));
						fieldStart = index + 1;
						index = audioTime.indexOf(":",fieldStart);
						if (index > 0) {
							int endSeconds = Integer.valueOf(audioTime.substring(fieldStart,index));
							// The last field runs from after the final colon to the end of the
							// string.
							index += 1;
							float endTime = endMinutes * 60.0f + endSeconds + Integer.valueOf(audioTime.substring(index)) * 0.1f;
							mAudioBeginTime = (int)(beginTime * 1000.0f);
							mAudioEndTime = (int)(endTime * 1000.0f);
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses playback before showing the response bar; an interrupted integrated passage switches
	 * to the question interval, as navigation does.
	 */
	private void showOptionAnswerPanel(boolean shouldShow) {

		// Stop listening
		if (mIsPlayingAudio) {
			mIsPlayingAudio = false;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}

			if (mShouldPlayPassage) {
				mShouldPlayPassage = false;
				if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
					if (mCrrListeningIntegratedInfo != null) {
						retrieveAudioTimeInterval(mCrrListeningIntegratedInfo.audioTime);
					}
				}
			}
		}

		// Open the response panel regardless of the correct answer chosen or not

		if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
				|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
		) {

			showOptionReponsePanel(shouldShow);
		}
	}

	/**
	 * Shows the response bar; with a chosen option it marks right or wrong by comparing the
	 * zero-based choice with the one-based stored answer, and with shouldShow it adds the correct
	 * letter.
	 */
	private void showOptionReponsePanel(boolean shouldShow) {
		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout == null) {
			return;
		}

		relLayout.setBackgroundResource(R.drawable.bar_correct);

		relLayout.setVisibility(View.VISIBLE);

		ImageView imgView = relLayout.findViewById(R.id.image_correctornot);
		if (imgView != null) {
			// Revealing the answer before choosing shows no right/wrong icon, only the letter.
			if (mChoosedAnswer < 0) {
				imgView.setVisibility(View.INVISIBLE);
			} else {
				imgView.setVisibility(View.VISIBLE);
				if ((QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
						&& mChoosedAnswer == mCrrListeningIndependentInfo.answer - 1)
						|| (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
						&& mChoosedAnswer == mCrrListeningIntegratedInfo.answer - 1)
						|| (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
						&& mChoosedAnswer == mCrrReadingIntegratedInfo.answer - 1)
						|| (QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
						&& mChoosedAnswer == mCrrReadingIndependentInfo.answer - 1)) {
					imgView.setBackgroundResource(R.drawable.test_bingo);
					relLayout.setBackgroundResource(R.drawable.bar_correct);
				} else {
					imgView.setBackgroundResource(R.drawable.test_wrong);
					relLayout.setBackgroundResource(R.drawable.bar_wrong);
				}
			}
		}

		String theText = "";

		String answerFormat;
		if (shouldShow) {
			answerFormat = getResources().getString(R.string.quiz_correct_answer);
			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
				// A stored answer of 2 is shown as letter B through the resource format string.
				theText = String.format(answerFormat, (char) ('A' + mCrrListeningIndependentInfo.answer - 1));
			} else if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
				theText = String.format(answerFormat, (char) ('A' + mCrrListeningIntegratedInfo.answer - 1));
			} else if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType) {
				theText = String.format(answerFormat, (char) ('A' + mCrrReadingIntegratedInfo.answer - 1));
			} else if (QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType) {
				theText = String.format(answerFormat, (char) ('A' + mCrrReadingIndependentInfo.answer - 1));
			}
		}

		TextView txtView = relLayout.findViewById(R.id.textview_correct_answer);
		if (txtView != null) {

			txtView.setText(theText);
		}
	}

	private void hideOptionAnswerPanel() {

		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout == null) {
			return;
		}

		relLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the reference for a fill-in question: the stored answer split at '+' fills the blanks
	 * without underlining, and "N/A" is shown when the answer or question is missing.
	 */
	private void showHideFillinAnswer(boolean shouldShow) {

		if (QUIZ_TYPE.READING_FILLIN == mCrrQuizType) {
			if (shouldShow) {
				WebView webView = findViewById(R.id.webview_fillin_answer);
				if (webView != null) {
					webView.setVisibility(View.VISIBLE);

					String theText = null;
					if (mCrrReadingFillInfo.answer != null) {

						String[] itemArray = mCrrReadingFillInfo.answer.split("\\+");
						if (mCrrReadingFillInfo.question != null) {
							theText = formulateFillinAnswerWebText(replaceFillinPattern(mCrrReadingFillInfo.question, itemArray, false), mQuestionFontSize);
						}
					}

					if (null == theText) {
						theText = formulateFillinAnswerWebText("N/A", mQuestionFontSize);
					}

					int index;

					if (theText != null && theText.length() > 0) {
						// Remove the first image tag (and a directly following line break)

						index = theText.indexOf("<img src=");

						if (index >= 0) {

							// Removes the first image tag and a "<br>" right after it, so a tag
							// followed by "<br>Text" leaves "Text"; the search for '>' starts 9
							// characters in, past the "<img src=" prefix.
							int tagEnd = theText.indexOf(">", index + 9);

							if (tagEnd > 0) {
								String textBeforeTag = theText.substring(0, index);
								String textAfterTag = theText.substring(tagEnd + 1);
								if (textAfterTag.indexOf("<br>") == 0) {
									textAfterTag = textAfterTag.substring(4);
								}
								theText = textBeforeTag + textAfterTag;
							}
						}
					}

					webView.loadDataWithBaseURL(
							String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
							, theText
							,"text/html"
							,"utf-8"
							,"");
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				WebView webView = findViewById(R.id.webview_fillin_answer);
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}

				EditText editText = findViewById(R.id.edittext_fillin);
				// Hiding the reference shows the input box again.
				if (editText != null) {
					editText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Writing questions show the stored reference or "N/A"; rearrange questions show the first
	 * accepted order converted to item text, falling back to the raw answer string when the
	 * conversion returns null.
	 */
	private void showHideWritingAnswer(boolean shouldShow) {

		if (QUIZ_TYPE.WRITING_SINGLESENTENCE == mCrrQuizType) {
			if (shouldShow) {
				WebView webView = findViewById(R.id.webview_writing_answer);
				if (webView != null) {
					webView.setVisibility(View.VISIBLE);

					String theText;
					if (mCrrWritingSingleSentenceInfo.answer != null) {
						theText = formulateWritingAnswerWebText(mCrrWritingSingleSentenceInfo.answer, mQuestionFontSize);
					} else {
						theText = formulateWritingAnswerWebText("N/A", mQuestionFontSize);
					}

					webView.loadDataWithBaseURL(
							String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
							, theText
							,"text/html"
							,"utf-8"
							,"");
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				WebView webView = findViewById(R.id.webview_writing_answer);
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}
		} else if (QUIZ_TYPE.READING_REARRANGE == mCrrQuizType) {
			if (shouldShow) {
				if (mCrrReadingRearrangeInfo.answer != null) {
					WebView webView = findViewById(R.id.webview_writing_answer);
					if (webView != null) {
						webView.setVisibility(View.VISIBLE);

						String theText;
						if (mCrrReadingRearrangeInfo.question != null) {
							String[] itemArray = mCrrReadingRearrangeInfo.question.split("\\|");
							// Only the first accepted order is shown: "213|231" uses "213"; an
							// answer starting with '|' is used whole.
							int indexOffset = mCrrReadingRearrangeInfo.answer.indexOf('|');
							String theAnswer = indexOffset > 0 ? mCrrReadingRearrangeInfo.answer.substring(0, indexOffset) : mCrrReadingRearrangeInfo.answer;
							theText = getRearrangeAnswerText(itemArray, theAnswer);
							if (null == theText) {
								theText = mCrrReadingRearrangeInfo.answer;
							}
							theText = formulateRearrangeAnswerWebText(theText, mQuestionFontSize);
						} else {
							theText = "";
						}

						webView.loadDataWithBaseURL(
								String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mBookID)
								, theText
								,"text/html"
								,"utf-8"
								,"");
						webView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} else {
				WebView webView = findViewById(R.id.webview_writing_answer);
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Colors the response bar and icon for a right or wrong rearrange answer.
	 */
	private void showRearrangeReponsePanel(boolean correctAnswer) {
		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout == null) {
			return;
		}

		relLayout.setVisibility(View.VISIBLE);

		relLayout.setBackgroundResource(correctAnswer ? R.drawable.bar_correct : R.drawable.bar_wrong);

		ImageView imgView = relLayout.findViewById(R.id.image_correctornot);
		if (imgView != null) {
			imgView.setVisibility(View.VISIBLE);
			imgView.setBackgroundResource(correctAnswer ? R.drawable.test_bingo : R.drawable.test_wrong);
		}
	}

	/**
	 * Adds the first accepted digit string to the response bar, opening it if needed; hiding
	 * closes the whole bar, including any right/wrong result.
	 */
	private void showHideRearrangeAnswerInResponsePanel(boolean shouldShow) {
		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout != null) {
			if (shouldShow) {
				if (relLayout.getVisibility() != View.VISIBLE) {
					relLayout.setVisibility(View.VISIBLE);
				}
				if (mCrrReadingRearrangeInfo != null && mCrrReadingRearrangeInfo.answer != null) {
				    TextView textView = relLayout.findViewById(R.id.textview_correct_answer);
				    if (textView != null) {
				        String[] answers = mCrrReadingRearrangeInfo.answer.split("\\|");
				        if (answers.length > 0) {
                            textView.setText(String.format("Correct answer: %s", answers[0]));
                        }
                    }
                }
			} else {
				relLayout.setVisibility(View.GONE);
			}
		}
	}

	private void hideRearrangeReponsePanel() {
		RelativeLayout relLayout = findViewById(R.id.layout_response);
		if (relLayout == null) {
			return;
		}

		relLayout.setVisibility(View.GONE);
	}

	/**
	 * Lists the options of the current multiple-choice question, reading the info field chosen by
	 * mCrrQuizType on every call, so notifyDataSetChanged after a raise is enough to refresh it.
	 */
	public class OptionListAdapter extends BaseAdapter {

		private final Context mContext;

		OptionListAdapter(Context context) {

			mContext = context;
		}

		/**
		 * Options come from choose1 split at '|' when that yields more than one part; otherwise
		 * choose1 to choose4 are taken in order up to the first null. Example: "A1|A2|A3" gives
		 * three options.
		 */
		private String[] getArrayOfOptions() {

			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
				if (mCrrListeningIndependentInfo == null) {
					return null;
				}

				if (mCrrListeningIndependentInfo.choose1 == null) {
					return null;
				}

				String[] itemArray = mCrrListeningIndependentInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray;
				}

				ArrayList<String> alistOptions = new ArrayList<>();
				alistOptions.add(mCrrListeningIndependentInfo.choose1);
				if (mCrrListeningIndependentInfo.choose2 != null) {
					alistOptions.add(mCrrListeningIndependentInfo.choose2);

					if (mCrrListeningIndependentInfo.choose3 != null) {
						alistOptions.add(mCrrListeningIndependentInfo.choose3);

						if (mCrrListeningIndependentInfo.choose4 != null) {
							alistOptions.add(mCrrListeningIndependentInfo.choose4);
						}
					}
				}
				return alistOptions.toArray(new String[0]);
			}

			if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
				if (mCrrListeningIntegratedInfo == null) {
					return null;
				}

				if (mCrrListeningIntegratedInfo.choose1 == null) {
					return null;
				}

				String[] itemArray = mCrrListeningIntegratedInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray;
				}

				ArrayList<String> alistOptions = new ArrayList<>();
				alistOptions.add(mCrrListeningIntegratedInfo.choose1);
				if (mCrrListeningIntegratedInfo.choose2 != null) {
					alistOptions.add(mCrrListeningIntegratedInfo.choose2);

					if (mCrrListeningIntegratedInfo.choose3 != null) {
						alistOptions.add(mCrrListeningIntegratedInfo.choose3);

						if (mCrrListeningIntegratedInfo.choose4 != null) {
							alistOptions.add(mCrrListeningIntegratedInfo.choose4);
						}
					}
				}
				return alistOptions.toArray(new String[0]);
			}

			if (QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType) {
				if (mCrrReadingIndependentInfo == null) {
					return null;
				}

				if (mCrrReadingIndependentInfo.choose1 == null) {
					return null;
				}

				String[] itemArray = mCrrReadingIndependentInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray;
				}

				ArrayList<String> alistOptions = new ArrayList<>();
				alistOptions.add(mCrrReadingIndependentInfo.choose1);
				if (mCrrReadingIndependentInfo.choose2 != null) {
					alistOptions.add(mCrrReadingIndependentInfo.choose2);

					if (mCrrReadingIndependentInfo.choose3 != null) {
						alistOptions.add(mCrrReadingIndependentInfo.choose3);

						if (mCrrReadingIndependentInfo.choose4 != null) {
							alistOptions.add(mCrrReadingIndependentInfo.choose4);
						}
					}
				}
				return alistOptions.toArray(new String[0]);
			}

			if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType) {
				if (mCrrReadingIntegratedInfo == null) {
					return null;
				}

				if (mCrrReadingIntegratedInfo.choose1 == null) {
					return null;
				}

				String[] itemArray = mCrrReadingIntegratedInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray;
				}

				ArrayList<String> alistOptions = new ArrayList<>();
				alistOptions.add(mCrrReadingIntegratedInfo.choose1);
				if (mCrrReadingIntegratedInfo.choose2 != null) {
					alistOptions.add(mCrrReadingIntegratedInfo.choose2);

					if (mCrrReadingIntegratedInfo.choose3 != null) {
						alistOptions.add(mCrrReadingIntegratedInfo.choose3);

						if (mCrrReadingIntegratedInfo.choose4 != null) {
							alistOptions.add(mCrrReadingIntegratedInfo.choose4);
						}
					}
				}
				return alistOptions.toArray(new String[0]);
			}

			return null;
		}

		/**
		 * Counts with the same rules as getArrayOfOptions, so positions line up with getItem;
		 * other types have no rows.
		 */
		@Override
		public int getCount() {

			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType) {
				if (mCrrListeningIndependentInfo == null) {
					return 0;
				}

				if (mCrrListeningIndependentInfo.choose1 == null) {
					return 0;
				}

				String[] itemArray = mCrrListeningIndependentInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray.length;
				}

				if (mCrrListeningIndependentInfo.choose2 == null) {
					return 1;
				}

				if (mCrrListeningIndependentInfo.choose3 == null) {
					return 2;
				}

				if (mCrrListeningIndependentInfo.choose4 == null) {
					return 3;
				}

				return 4;
			}

			if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
				if (mCrrListeningIntegratedInfo == null) {
					return 0;
				}

				if (mCrrListeningIntegratedInfo.choose1 == null) {
					return 0;
				}

				String[] itemArray = mCrrListeningIntegratedInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray.length;
				}

				if (mCrrListeningIntegratedInfo.choose2 == null) {
					return 1;
				}

				if (mCrrListeningIntegratedInfo.choose3 == null) {
					return 2;
				}

				if (mCrrListeningIntegratedInfo.choose4 == null) {
					return 3;
				}

				return 4;
			}

			if (QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType) {
				if (mCrrReadingIndependentInfo == null) {
					return 0;
				}

				if (mCrrReadingIndependentInfo.choose1 == null) {
					return 0;
				}

				String[] itemArray = mCrrReadingIndependentInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray.length;
				}

				if (mCrrReadingIndependentInfo.choose2 == null) {
					return 1;
				}

				if (mCrrReadingIndependentInfo.choose3 == null) {
					return 2;
				}

				if (mCrrReadingIndependentInfo.choose4 == null) {
					return 3;
				}

				return 4;
			}

			if (QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType) {
				if (mCrrReadingIntegratedInfo == null) {
					return 0;
				}

				if (mCrrReadingIntegratedInfo.choose1 == null) {
					return 0;
				}

				String[] itemArray = mCrrReadingIntegratedInfo.choose1.split("\\|");
				if (itemArray.length > 1) {
					return itemArray.length;
				}

				if (mCrrReadingIntegratedInfo.choose2 == null) {
					return 1;
				}

				if (mCrrReadingIntegratedInfo.choose3 == null) {
					return 2;
				}

				if (mCrrReadingIntegratedInfo.choose4 == null) {
					return 3;
				}

				return 4;
			}

			return 0;
		}

		@Override
		public String getItem(int index) {

			String[] itemArray = getArrayOfOptions();
			if (itemArray == null) {
				return null;
			}

			if (index < 0 || index >= itemArray.length) {
				return null;
			}

			return itemArray[index];
		}

		@Override
		public long getItemId(int index) {

			return index;
		}

		/**
		 * Builds a row with the letter "(A)", "(B)" and so on, a selected dot for mChoosedAnswer,
		 * and either the option text or an image; non-option types return null.
		 */
		@Override
		public View getView(int index, View view, ViewGroup viewGroup) {

			if (QUIZ_TYPE.LISTENING_INDEPENDENT == mCrrQuizType
					|| QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.READING_INTEGRATED == mCrrQuizType
				|| QUIZ_TYPE.READING_INDEPENDENT == mCrrQuizType
			) {

				if (view == null) {

					view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_quiz_option, viewGroup, false);
				}

				ImageView imgView = view.findViewById(R.id.image_radio_dot);
				if (imgView != null) {
					if (index == mChoosedAnswer) {
						imgView.setBackgroundResource(R.drawable.bt_selectb);
					} else {
						imgView.setBackgroundResource(R.drawable.bt_selecta);
					}
				}
				TextView txtView = view.findViewById(R.id.textview_answer);
				if (txtView != null) {
					txtView.setText(String.format("(%c)", 'A' + index));
				}
				String strOption = getItem(index);
				imgView = view.findViewById(R.id.image_answer);
				txtView = view.findViewById(R.id.textview_optiontext);

				// An option given as an image tag is shown as a bitmap from the book folder
				int pos = strOption.indexOf("<img src=\"");
				if (pos >= 0) {
					// Skips the 10 characters of the image-tag prefix, so a tag naming q1.png
					// yields "q1.png"; without a closing quote and bracket the name stays empty
					// and the image is cleared.
					pos += 10;
					int endPos = strOption.indexOf("\">", pos);
					String imgName = "";
					if (endPos > pos) {
						imgName = strOption.substring(pos, endPos);
					}
					if (txtView != null) {
						txtView.setVisibility(View.INVISIBLE);
					}
					if (imgView != null) {
						imgView.setVisibility(View.VISIBLE);
						if (imgName.length() > 0) {
							// Loads the bitmap from the book folder; a missing file gives null and
							// so an empty image.
							imgView.setImageBitmap(getBitmapFromBook(mBookID, imgName));
						} else {
							imgView.setImageDrawable(null);
						}
					}
				} else {
					if (txtView != null) {
						txtView.setVisibility(View.VISIBLE);
						txtView.setText(String.format("%s", strOption));
					}
					if (imgView != null) {
						imgView.setVisibility(View.INVISIBLE);
					}
				}
				return view;
			}

			return null;
		}
	}

	/**
	 * Wraps question HTML in a page with the given percent font size and a transparent background;
	 * images are centered and limited to the viewport, and CRLF line breaks become <br>.
	 */
	private String formulateListeningReadingQuestionWebText(String theText, int textSize) {
		String styleText = String.format(Locale.getDefault(), "<style type=\"text/css\">"
						+ "body{" + "color:#542343;" + "font-size:%d%%;" + "line-height:150%%;" + "background-color:transparent;" + "}"
						+ "body,html{"+"margin:0;"+"padding:0;"+"}"
						+ "img{"+"display:block;"+"margin:0 auto;"+"padding:0;"+"max-height:100vh;"+"max-width:100vw;}"
						+ "</style>"
				, textSize);
		String bodyText = theText.replace("\r\n", "<br>");
		return String.format("<html><head>%s</head><body>", styleText) + bodyText + "</body></html>";
	}

	/**
	 * Page for fill-in, rearrange and writing questions, with images drawn at half width.
	 */
	private String formulateOtherQuestionWebText(String theText, int textSize) {
		String styleText = String.format(Locale.getDefault(),
				"<style type=\"text/css\">"
						+ "body{" + "color:#542343;" + "font-size:%d%%;" + "line-height:150%%;" + "background-color:transparent;" + "}"
						+ "img{" + "width:50%%;" + "}"
						+ "</style>"
				, textSize);
		String bodyText = theText.replace("\r\n", "<br>");
		return String.format("<html><head>%s</head><body>", styleText) + bodyText + "</body></html>";
	}

	/**
	 * Reference page: a "Reference:" heading in the question color above the body in a second
	 * color.
	 */
	private String formulateFillinAnswerWebText(String theText, int textSize) {
		String styleText = String.format(Locale.getDefault(),
				"<style type=\"text/css\">"
						+ "body{" + "color:#0e789a;" + "font-size:%d%%;" + "line-height:150%%;" + "background-color:transparent;" + "}"
						+ "img{" + "max-width:100%%;" + "}"
						+ "</style>"
				, textSize);
		String bodyText = theText.replace("\r\n", "<br>");
		return String.format("<html><head>%s</head><body>", styleText)
				+ "<font color='#542343'>" + "Reference:" + "</font><br>"
		+ bodyText + "</body></html>";
	}

	/**
	 * Writing references use the same page as fill-in references.
	 */
	private String formulateWritingAnswerWebText(String theText, int textSize) {
		return formulateFillinAnswerWebText(theText, textSize);
	}

	/**
	 * Same as the fill-in reference page but headed "Correct Answer:".
	 */
	private String formulateRearrangeAnswerWebText(String theText, int textSize) {
		String styleText = String.format(Locale.getDefault(),
				"<style type=\"text/css\">"
						+ "body{" + "color:#0e789a;" + "font-size:%d%%;" + "line-height:150%%;" + "background-color:transparent;" + "}"
						+ "img{" + "max-width:100%%;" + "}"
						+ "</style>"
				, textSize);
		String bodyText = theText.replace("\r\n", "<br>");
		return String.format("<html><head>%s</head><body>", styleText)
				+ "<font color='#542343'>" + "Correct Answer:" + "</font><br>"
				+ bodyText + "</body></html>";
	}

	private String replaceFillinPattern(String theText, String[] items, boolean shouldUnderline) {

		if (items == null || items.length == 0) {

			return theText;
		}

		StringBuilder sbText = new StringBuilder(theText);

		int index = 0, itemIndex = 0;

		String theSubText = "";

		// Replace each blank "______" with the next non-empty item
		while (true) {

			index = sbText.indexOf("______", index);

			if (index < 0) {

				break;
			}

			while (itemIndex < items.length && items[itemIndex].length() == 0) {
				itemIndex++;
			}
			if (itemIndex >= items.length) {
				// No more answer
				break;
			}
			if (shouldUnderline) {
				theSubText = String.format("<u><font color='#003CF0'>%s</font></u>", items[itemIndex]);
			} else {
				theSubText = items[itemIndex];
			}

			sbText.replace(index, index + "______".length(), theSubText);

			// The search resumes one character past the start of the replacement.
			index += 1;
			itemIndex += 1;
		}

		return sbText.toString();
	}

	/**
	 * Returns null when the file is absent under the book folder.
	 */
	private Bitmap getBitmapFromBook(String bookID, String imageName) {

		Bitmap theBitmap = null;

		String strPath = String.format("%s/%s/%s", StorageHelper.getAppStoragePath(this), bookID, imageName);

		boolean isFileExist = FileUtility.isFileExist(strPath);
		if (isFileExist) {

			theBitmap = SystemUtility.loadBitmap(strPath);
		}

		return theBitmap;
	}

	/**
	 * Prepares an audio file from the book folder and calls enterQuestion when ready; a name equal
	 * to the last prepared one skips preparation and enters at once. Its completion handler chains
	 * integrated listening from the passage to the question audio.
	 */
	private boolean initAudioPlayer(final String mp3FileName) {

		if (mp3FileName == null || mp3FileName.length() == 0) {

			return false;
		}

		if (mCurrentAudioFilename != null && mCurrentAudioFilename.compareToIgnoreCase(mp3FileName) == 0) {

			enterQuestion();

			return true;
		}

		String mp3FilePath = String.format("%s/%s/%s", StorageHelper.getAppStoragePath(this),mBookID,mp3FileName);

		if (mMediaPlayer != null) {

			// The single player is reset and reused rather than replaced for each question.
			mMediaPlayer.reset();
		} else {

			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mMediaPlayer.setDataSource(mp3FilePath);
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
			// Errors are only logged; preparation then does not run, so the prepared callback does
			// not fire and the question is not entered.
			e.printStackTrace();
		}
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The name is recorded only once preparation succeeds.
				mCurrentAudioFilename = mp3FileName;

				mAudioInitialized = true;

				mAudioFileDuration = mMediaPlayer.getDuration();

				enterQuestion();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// Stop the player
				mMediaPlayer.start();
				mMediaPlayer.pause();

				mIsPlayingAudio = false;

				mHandler.removeMessages(PLAYER_TIME_QUERY);

				// Passage finished: switch to the question interval and replay it from the same
				// file, or prepare the question's own file, whose prepared callback enters and
				// plays it.
				if (mShouldPlayPassage) {

					mShouldPlayPassage = false;

					// Play again
					if (QUIZ_TYPE.LISTENING_INTEGRATED == mCrrQuizType) {
						if (mCrrListeningIntegratedInfo != null) {
							retrieveAudioTimeInterval(mCrrListeningIntegratedInfo.audioTime);
							if (mCrrListeningIntegratedInfo.audioFilename != null) {
								if (mCrrListeningPassageInfo != null && mCrrListeningPassageInfo.audioFilename.compareToIgnoreCase(mCrrListeningIntegratedInfo.audioFilename) == 0) {
									onPlayQuestionAudio();
								} else {
									if (mCrrListeningIntegratedInfo != null) {
										String questionMp3FileName = addMP3FileExtension(mCrrListeningIntegratedInfo.audioFilename);
										if (questionMp3FileName != null) {
											initQuestionAudioPlayer(questionMp3FileName);
										}
									}
								}
							}
						}
					}
				}
			}
		});

		return true;
	}

	/**
	 * Same preparation as initAudioPlayer, but completion only stops playback and chains no
	 * further audio.
	 */
	private boolean initQuestionAudioPlayer(final String mp3FileName) {

		if (mp3FileName == null || mp3FileName.length() == 0) {

			return false;
		}

		if (mCurrentAudioFilename != null && mCurrentAudioFilename.compareToIgnoreCase(mp3FileName) == 0) {

			enterQuestion();

			return true;
		}

		String mp3FilePath = String.format("%s/%s/%s", StorageHelper.getAppStoragePath(this),mBookID,mp3FileName);

		if (mMediaPlayer != null) {

			mMediaPlayer.reset();
		} else {

			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mMediaPlayer.setDataSource(mp3FilePath);
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
			e.printStackTrace();
		}
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mCurrentAudioFilename = mp3FileName;

				mAudioInitialized = true;

				mAudioFileDuration = mMediaPlayer.getDuration();

				enterQuestion();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stop the player
				mMediaPlayer.start();
				mMediaPlayer.pause();

				mIsPlayingAudio = false;

				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		});

		return true;
	}

	/**
	 * Decides whether polling continues: an end of 0 takes the file duration once known, and
	 * playback continues while the position is before the end. Example: an end of 70000 ms stops
	 * at the first poll at or past 70000, within about one poll interval.
	 */
	private boolean onAudioTime(int currentTime) {

		if (mAudioEndTime == 0 && mAudioFileDuration > 0) {
			mAudioEndTime = mAudioFileDuration;
		}

		boolean shouldContinue = (mAudioEndTime <= 0) || (currentTime < mAudioEndTime);

		return shouldContinue;
	}

	/**
	 * Plays the current interval from its start. While already playing it only seeks back;
	 * otherwise it needs a prepared player, starts it and sends the first poll message.
	 */
	private void onPlayQuestionAudio() {

		if (mIsPlayingAudio) { // restart from the beginning of the interval

			mMediaPlayer.seekTo(mAudioBeginTime);
		} else {

			if (mMediaPlayer == null || !mAudioInitialized) {

				return;
			}

			mIsPlayingAudio = true;

			if (mMediaPlayer.isPlaying()) {

				mMediaPlayer.pause();

				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}

			// Start playing
			mMediaPlayer.seekTo(mAudioBeginTime);

			mMediaPlayer.start();

			// Each poll reschedules itself until onAudioTime says the interval has ended.
			mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
		}
	}

	/**
	 * Concatenates items picked by the 1-based digits of answer: items "a", "b", "c" and answer
	 * "312" give "cab". Non-digits, 0 and digits beyond the item count are skipped; null is
	 * returned only for no items or an empty answer.
	 */
	private String getRearrangeAnswerText(String[] itemArray, String answer) {
		if (itemArray == null || itemArray.length == 0) {
			return null;
		}

		if (answer == null || answer.length() == 0) {
			return null;
		}

		StringBuilder sbText = new StringBuilder();

		// Each digit 1-9 of the answer selects an item
		for (int i = 0; i < answer.length(); i++) {
			int index = answer.charAt(i) - '0';
			if (index < 1 || index > 9) {
				continue;
			}

			index--;

			if (index < itemArray.length) {
				sbText.append(itemArray[index]);
			}
		}

		return sbText.toString();
	}

	// Query time when audio is playing
	private static class MyHandler extends Handler {
		/**
		 * The weak reference lets a pending message run after the activity is gone without keeping
		 * it alive; a collected activity ends the polling.
		 */
		private final WeakReference<PracticeQuizActivity> mActivity;

		MyHandler(PracticeQuizActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PracticeQuizActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			if (msg.what == PLAYER_TIME_QUERY) {
				// Reads the position of the activity's player; the other code paths that pause
				// playback remove these messages at the same time.
				int currentTime = activity.mMediaPlayer.getCurrentPosition();

				if (activity.onAudioTime(currentTime)) {
					// Not yet at the end: poll again after TIME_QUERY_INTERVAL.
					sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
				} else {
					// finished
					activity.mMediaPlayer.pause();

					if (activity.mIsPlayingAudio) {
						activity.mIsPlayingAudio = false;
					}

					// At the end of the passage interval the integrated question's own interval
					// follows: the same file replays from the new interval, otherwise the question
					// file is prepared, with ".mp3" appended when it has no extension, as
					// addMP3FileExtension does.
					if (activity.mShouldPlayPassage) {
						activity.mShouldPlayPassage = false;

						// Play again
						if (QUIZ_TYPE.LISTENING_INTEGRATED == activity.mCrrQuizType) {
							if (activity.mCrrListeningIntegratedInfo != null) {
								activity.retrieveAudioTimeInterval(activity.mCrrListeningIntegratedInfo.audioTime);
								if (activity.mCrrListeningPassageInfo != null && activity.mCrrListeningPassageInfo.audioFilename.compareToIgnoreCase(activity.mCrrListeningIntegratedInfo.audioFilename) == 0) {
									activity.onPlayQuestionAudio();
								} else {
									if (activity.mCrrListeningIntegratedInfo != null) {
										String questionMp3FileName = activity.mCrrListeningIntegratedInfo.audioFilename;
										if (questionMp3FileName != null) {
											int index = questionMp3FileName.lastIndexOf(".");

											String extensionName = "";

											if (index > 0) {

												extensionName = questionMp3FileName.substring(index);
											}

											if (extensionName.length() == 0) {

												questionMp3FileName = questionMp3FileName + ".mp3";
											}
											activity.initQuestionAudioPlayer(questionMp3FileName);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
