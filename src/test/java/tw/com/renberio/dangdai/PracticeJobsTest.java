/*
 * These tests walk one lesson's practice from the list into PracticeQuizActivity, answer by
 * tapping options or typing into boxes, and check the screen against stored state. The screen
 * checks cover titles, backgrounds, visibility and the HTML loaded into WebViews. The stored state
 * is the answer history in "b01u01-quizhistory.sqlite" and resume positions in "quizstate.sqlite".
 * The media player's shadow tells which of the book's files plays and from what position. The last
 * test ties reading, word cards, practice answers and study time together through the learning
 * records screen, reached from the same book home held in mHome.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;

/**
 * Jobs 47, 49 to 56 and 64: practice list, quiz, question types, hints, report and retests, grammar test,
 * learning records and study time.
 */
public class PracticeJobsTest extends AppTestCase {

    /**
     * Set by openList and by the grammar test. It lets a test open other catalogues and the
     * records screen from the same book home it started the practice from.
     */
    private BookHomeActivity mHome;

    /** Main screen, built-in book, practice catalogue, lesson b01u01. */
    private PracticeListActivity openList() {
        // Each call starts a new main screen and book home and replaces mHome, so a test that
        // needs mHome later calls this once.
        mHome = openBuiltInBook(startMain());
        return openRow(openCatalog(mHome, R.id.btn_practice), 0, PracticeListActivity.class);
    }

    /** The quiz opened from row 1 (Listening), 2 (Reading) or 3 (Writing) of the list. */
    private PracticeQuizActivity openQuiz(int row) {
        // Row 0 is the lesson heading and opens nothing, so only rows 1 to 3 reach a quiz.
        return openRow(openList(), row, PracticeQuizActivity.class);
    }

    private static String title(Activity quiz) {
        return text(quiz, R.id.textview_title);
    }

    private static String page(Activity screen, int id) {
        // The quiz renders questions and answers as HTML through loadDataWithBaseURL, so the
        // WebView shadow's last such call holds the page text.
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Running the looper after the click lets work the click posted finish before the test
        // asserts.
        idle();
    }

    private static void tapOption(Activity quiz, int position) {
        ((ListView) quiz.findViewById(R.id.listview1)).performItemClick(null, position, position);
        idle();
    }

    /** Types into a text box of the quiz and presses Done. */
    private static void type(Activity quiz, int id, String words) {
        // The rearrange question puts the last digits back 100 ms after it is shown.
        idle(200);
        EditText box = quiz.findViewById(id);
        box.setText(words);
        // IME_ACTION_DONE runs the same handling as the keyboard's Done key. The typed answer is
        // checked there, as the rearrange tests show.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private static void remindOk() {
        // OK on the remind dialog closes it. In the listening section this is also what starts the
        // clip.
        latestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private static PracticeQuizResultEntry answer(Activity screen, String qid) {
        // A new DAO is opened and closed for each read, so it sees whatever the quiz has written
        // by then. It gives null when the question has no record.
        PracticeQuizResultDAO history = new PracticeQuizResultDAO(screen, "b01u01-quizhistory.sqlite");
        history.open();
        PracticeQuizResultEntry entry = history.getRecord(qid);
        history.close();
        return entry;
    }

    private static int position(Activity screen, String key) {
        // The positions are zero-based and keyed by lesson ID, or by a "G_" key for a grammar
        // page: the third question of b01u01 reads 2.
        QuizStateDAO states = new QuizStateDAO(screen, "quizstate.sqlite");
        states.open();
        int pos = states.getLessonPos(key);
        states.close();
        return pos;
    }

    /** The quiz plays the book's file from about begin ms. */
    private static void assertPlays(Activity quiz, String file, int begin) {
        // Playback must use the named book file, be running, and sit within 500 ms after begin.
        // For example, begin 400 accepts 400 to 899 ms.
        assertEquals(DataSource.toDataSource(media(file)), shadowOf(player(quiz)).getDataSource());
        assertTrue(file + " playing", player(quiz).isPlaying());
        int at = player(quiz).getCurrentPosition();
        assertTrue(file + " at " + at, at >= begin && at < begin + 500);
    }

    /** The option row at position: its letter, and its text or picture. */
    private static View option(Activity quiz, int position) {
        ListView options = quiz.findViewById(R.id.listview1);
        // The row is built fresh from the adapter, so it can be checked even if it is not laid out
        // on screen.
        return options.getAdapter().getView(position, null, options);
    }

    @Test
    public void practiceListIndentsRowsAndMarksListeningAndWriting() {
        PracticeListActivity list = openList();
        assertEquals("Hello", text(list, R.id.textview_lesson));
        ListView rows = list.findViewById(R.id.listview1);
        // The four rows are the lesson heading and the three sections.
        assertEquals(4, rows.getAdapter().getCount());
        String[] names = {"Lesson 1", "Listening", "Reading", "Writing"};
        int[] icons = {0, R.drawable.bt_test_la, 0, R.drawable.bt_test_wa};
        float density = list.getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            View cell = rows.getAdapter().getView(i, null, rows);
            TextView name = cell.findViewById(R.id.textview_practice_title);
            assertEquals(names[i], name.getText().toString());
            // The heading row has no indent. Section rows are indented 18 dp, turned into pixels
            // with the screen density: density 2 gives 36 px.
            assertEquals(Math.round((i == 0 ? 0 : 18) * density),
                    ((RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin);
            ImageView icon = cell.findViewById(R.id.image_icon);
            // A 0 in icons means no icon. Only Listening and Writing must show one, each with its
            // own background.
            assertEquals(icons[i] != 0, icon.getVisibility() == View.VISIBLE);
            if (icons[i] != 0) {
                assertEquals(icons[i], background(icon));
            }
        }
        // The lesson row has no content; the Reading row opens the quiz at its first question.
        Intent before = shadowOf(list).peekNextStartedActivity();
        rows.performItemClick(null, 0, 0);
        assertSame(before, shadowOf(list).peekNextStartedActivity());
        PracticeQuizActivity quiz = openRow(list, 2, PracticeQuizActivity.class);
        assertEquals("Reading 1", title(quiz));
    }

    @Test
    public void quizStartsAtRowMovesKeepsPositionAndAsksBeforeLeaving() {
        PracticeListActivity list = openList();
        PracticeQuizActivity quiz = openRow(list, 1, PracticeQuizActivity.class);
        // The listening section opens with its remind dialog, which is closed before moving.
        remindOk();
        assertEquals("Lesson 1 - 1", title(quiz));
        assertFalse(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        tap(quiz, R.id.quiz_btn_next);
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Lesson 1 - 3", title(quiz));
        // The position is stored on every move, back as well as forward. Question 3 stores 2, and
        // going back to question 2 stores 1.
        assertEquals(2, position(quiz, "b01u01"));
        tap(quiz, R.id.quiz_btn_prev);
        assertEquals("Lesson 1 - 2", title(quiz));
        assertEquals(1, position(quiz, "b01u01"));
        // Leaving asks first; Cancel stays, Quit closes.
        tap(quiz, R.id.btn_back);
        // The first back tap only asks. The quiz stays open until the positive button.
        assertEquals("Leave this practice?", message());
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(quiz.isFinishing());
        tap(quiz, R.id.btn_back);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(quiz.isFinishing());
        // Continue goes back to where the user left off.
        tap(list, R.id.btn_continue);
        PracticeQuizActivity again = follow(list, PracticeQuizActivity.class);
        assertEquals("Lesson 1 - 2", title(again));
        // The last question of the lesson has no next.
        for (int i = 0; i < 6; i++) {
            tap(again, R.id.quiz_btn_next);
        }
        assertEquals("Writing", title(again));
        assertFalse(again.findViewById(R.id.quiz_btn_next).isEnabled());
    }

    @Test
    public void multipleChoiceMarksAnswersKeepsHistoryAndPlaysRanges() {
        PracticeQuizActivity quiz = openQuiz(1);
        // li001: the remind dialog comes first; its OK plays the whole clip.
        assertEquals("Listening", ((TextView) latestDialog().findViewById(R.id.textview_title)).getText().toString());
        // The clip must not start while the remind dialog is open.
        assertFalse(player(quiz).isPlaying());
        remindOk();
        assertPlays(quiz, "li001.mp3", 0);
        assertTrue(page(quiz, R.id.webview_question).contains("你聽到了什麼？"));
        assertEquals("(B)", text(option(quiz, 1), R.id.textview_answer));
        assertEquals("我是學生。", text(option(quiz, 1), R.id.textview_optiontext));
        tapOption(quiz, 0);
        View response = quiz.findViewById(R.id.layout_response);
        assertEquals(View.VISIBLE, response.getVisibility());
        assertEquals(R.drawable.bar_wrong, background(response));
        assertEquals(R.drawable.test_wrong, background(quiz.findViewById(R.id.image_correctornot)));
        assertFalse(player(quiz).isPlaying());
        // After a wrong answer, the correct answer stays hidden until show-answer is tapped.
        assertEquals("", text(quiz, R.id.textview_correct_answer));
        tap(quiz, R.id.quiz_btn_show_answer);
        assertEquals("Correct answer: B", text(quiz, R.id.textview_correct_answer));
        // A second tap on the same question replaces the first. The history keeps the latest
        // answer, B, with the correct answer and menu ID b01u01_1.
        tapOption(quiz, 1);
        assertEquals(R.drawable.bar_correct, background(response));
        assertEquals(R.drawable.test_bingo, background(quiz.findViewById(R.id.image_correctornot)));
        PracticeQuizResultEntry entry = answer(quiz, "li001");
        assertEquals("B", entry.userAnswer);
        assertEquals("B", entry.correctAnswer);
        assertEquals("b01u01_1", entry.menuId);

        // lq001: the passage lp001 plays whole, then the question's range of lq.mp3.
        tap(quiz, R.id.quiz_btn_next);
        // Moving on hides the last question's response bar.
        assertEquals(View.GONE, response.getVisibility());
        assertEquals("他喝什麼？", text(quiz, R.id.textview_sub_question));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.image_listening_icon).getVisibility());
        assertPlays(quiz, "lp001.mp3", 0);
        // After 20.1 s the passage has ended and lq.mp3 plays from its range start, 400 to 899 ms.
        // A second later the range has ended and the player has stopped.
        idle(20100);
        assertPlays(quiz, "lq.mp3", 400);
        idle(1000);
        assertFalse(player(quiz).isPlaying());
        // lq002 shares the passage: only its own range plays.
        tap(quiz, R.id.quiz_btn_next);
        // No passage precedes lq002, so its range starts at once from 1600 ms.
        assertPlays(quiz, "lq.mp3", 1600);
        // This question has only two options, so the option count follows the question and is not
        // fixed.
        assertEquals(2, ((ListView) quiz.findViewById(R.id.listview1)).getAdapter().getCount());

        // ri001: option B is the book's picture opt1.png.
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Reading 1", title(quiz));
        assertTrue(page(quiz, R.id.webview_question).contains("哪一個是「茶」？"));
        View picture = option(quiz, 1);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.image_answer).getVisibility());
        // A picture option hides its text as INVISIBLE, which keeps the space, and shows a loaded
        // image instead.
        assertEquals(View.INVISIBLE, picture.findViewById(R.id.textview_optiontext).getVisibility());
        assertTrue(((ImageView) picture.findViewById(R.id.image_answer)).getDrawable() != null);
        tapOption(quiz, 1);
        assertEquals(R.drawable.bar_correct, background(response));

        // rg001: the passage rp001's paragraphs, the question, options from choose1 split on "|".
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Reading 2", title(quiz));
        String passage = page(quiz, R.id.webview_question);
        // The passage's paragraphs are joined with two line breaks.
        assertTrue(passage, passage.contains("王小明是學生，他喜歡喝茶。<br><br>李老師喜歡喝咖啡。"));
        assertEquals("誰喜歡喝咖啡？", text(quiz, R.id.textview_sub_question));
        assertEquals("李老師", text(option(quiz, 1), R.id.textview_optiontext));
        // Position 2 is option C while B is correct, so the bar shows wrong and the history stores
        // both letters.
        tapOption(quiz, 2);
        assertEquals(R.drawable.bar_wrong, background(response));
        assertEquals("C", answer(quiz, "rg001").userAnswer);
        assertEquals("B", answer(quiz, "rg001").correctAnswer);
    }

    @Test
    public void fillInAndWritingShowTypedWordsAndReference() {
        // The Writing row opens at "Lesson 1 - 6", which is the fill-in question rf001.
        PracticeQuizActivity quiz = openQuiz(3);
        // rf001: the typed words fill the blanks; the reference fills them with the answer.
        assertEquals("Lesson 1 - 6", title(quiz));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.layout_fillin_quiz).getVisibility());
        // Space-separated words fill the blanks in order, each one underlined and coloured blue.
        type(quiz, R.id.edittext_fillin, "叫 學生");
        assertTrue(page(quiz, R.id.webview_fillin_question).contains(
                "我<u><font color='#003CF0'>叫</font></u>王小明，我是<u><font color='#003CF0'>學生</font></u>。"));
        tap(quiz, R.id.quiz_btn_show_answer);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.webview_fillin_answer).getVisibility());
        assertTrue(page(quiz, R.id.webview_fillin_answer).contains("Reference:</font><br>我叫王小明，我是學生。"));
        // While the reference shows, the show-answer button takes the bt_referoff background.
        assertEquals(R.drawable.bt_referoff, background(quiz.findViewById(R.id.quiz_btn_show_answer)));
        // ws001: its audio plays, repeat is offered, the reference answer page on show-answer.
        tap(quiz, R.id.quiz_btn_next);
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Writing", title(quiz));
        assertTrue(page(quiz, R.id.webview_writing_question).contains("請寫出你聽到的句子。"));
        assertPlays(quiz, "ws001.mp3", 0);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_btn_repeat).getVisibility());
        tap(quiz, R.id.quiz_btn_show_answer);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.webview_writing_answer).getVisibility());
        assertTrue(page(quiz, R.id.webview_writing_answer).contains("Reference:</font><br>我要喝咖啡。"));
        // Neither is kept in the history.
        assertNull(answer(quiz, "rf001"));
        assertNull(answer(quiz, "ws001"));
    }

    @Test
    public void rearrangeChecksTypedOrderAgainstAcceptedOrders() {
        PracticeQuizActivity quiz = openQuiz(3);
        tap(quiz, R.id.quiz_btn_next);
        // The pieces are numbered from 1, each followed by three spaces.
        assertTrue(page(quiz, R.id.webview_writing_question).contains("1.喝茶   2.我   3.今天   "));
        View response = quiz.findViewById(R.id.layout_response);
        // The digits are replaced by the pieces in typed order, so 1, 2, 3 gives 喝茶我今天. The
        // history keeps the typed digits and the first accepted order, 231.
        type(quiz, R.id.edittext_writing, "123");
        assertEquals("喝茶我今天", text(quiz, R.id.edittext_writing));
        assertEquals(R.drawable.bar_wrong, background(response));
        assertEquals("123", answer(quiz, "rr001").userAnswer);
        assertEquals("231", answer(quiz, "rr001").correctAnswer);
        // The second accepted order counts as correct too.
        type(quiz, R.id.edittext_writing, "321");
        assertEquals("今天我喝茶", text(quiz, R.id.edittext_writing));
        assertEquals(R.drawable.bar_correct, background(response));
        assertEquals(R.drawable.test_bingo, background(quiz.findViewById(R.id.image_correctornot)));
        assertEquals("321", answer(quiz, "rr001").correctAnswer);
        tap(quiz, R.id.quiz_btn_show_answer);
        // Show-answer still gives the first accepted order: 231 as digits and 我今天喝茶 as a sentence.
        assertTrue(page(quiz, R.id.webview_writing_answer).contains("Correct Answer:</font><br>我今天喝茶"));
        assertEquals("Correct answer: 231", text(quiz, R.id.textview_correct_answer));
    }

    @Test
    public void writingAfterRearrangeKeepsTheTypedSentence() {
        PracticeQuizActivity quiz = openQuiz(3);
        tap(quiz, R.id.quiz_btn_next);
        // The rearrange question is answered first, so the writing question that follows reuses
        // the same edittext_writing box.
        type(quiz, R.id.edittext_writing, "231");
        tap(quiz, R.id.quiz_btn_next);
        // The user writes, taps the question page, and comes back to the text box.
        EditText box = quiz.findViewById(R.id.edittext_writing);
        box.setText("我要喝咖啡。");
        // Losing focus and gaining it again must leave the typed sentence in the box.
        box.clearFocus();
        assertFalse(box.isFocused());
        box.requestFocus();
        assertEquals("我要喝咖啡。", box.getText().toString());
    }

    @Test
    public void helpShowsTheRemindOfTheSameSection() {
        PracticeQuizActivity quiz = openQuiz(1);
        remindOk();
        tap(quiz, R.id.quiz_btn_next);
        // Help on lq001 shows the remind of its Listening section with the section's instruction
        // text.
        tap(quiz, R.id.quiz_btn_show_help);
        AlertDialog help = latestDialog();
        assertTrue(help.isShowing());
        assertEquals("Listening", ((TextView) help.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL().data
                .contains("Listen, then choose the right answer.<br>聽一聽，選出對的答案。"));
        remindOk();
        // ri001 (Reading) has no remind of its own section.
        tap(quiz, R.id.quiz_btn_next);
        tap(quiz, R.id.quiz_btn_next);
        tap(quiz, R.id.quiz_btn_show_help);
        // latestDialog is still the earlier help dialog, so tapping help on ri001 opened nothing
        // new.
        assertSame(help, latestDialog());
    }

    @Test
    public void reportCountsWrongAndEmptyAnswersRetestsAndClears() {
        PracticeQuizActivity quiz = openQuiz(1);
        remindOk();
        tapOption(quiz, 1);                     // li001 right
        tap(quiz, R.id.quiz_btn_next);
        tapOption(quiz, 0);                     // lq001 wrong
        tap(quiz, R.id.quiz_btn_next);
        tapOption(quiz, 1);                     // lq002 right
        tap(quiz, R.id.quiz_btn_next);
        tapOption(quiz, 1);                     // ri001 right
        tap(quiz, R.id.quiz_btn_next);          // rg001 not answered
        tap(quiz, R.id.quiz_btn_next);          // rf001 not scored
        tap(quiz, R.id.quiz_btn_next);
        type(quiz, R.id.edittext_writing, "");  // rr001 empty
        tap(quiz, R.id.btn_show_report);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.layout_quiz_result).getVisibility());
        // 8 questions. 3 right: li001, lq002 and ri001. 3 wrong: lq001, the unanswered rg001 and
        // the empty rr001. 2 unscored: rf001 and ws001. 3 of the 6 scored gives 50%. Each value
        // starts with a space.
        assertEquals(" 8", text(quiz, R.id.textview_total_questions));
        assertEquals(" 3", text(quiz, R.id.textview_correct_answers));
        assertEquals(" 3", text(quiz, R.id.textview_wrong_answers));
        assertEquals(" 2", text(quiz, R.id.textview_quiz_with_scoring));
        assertEquals(" 50%", text(quiz, R.id.textview_quiz_score));
        ViewGroup rows = quiz.findViewById(R.id.ll_scrollview);
        // Each pair is the correct answer, then the user's answer. Unscored rows read N/A and "No
        // score", the unanswered rg001 reads "No answer", and the empty rr001 shows an empty
        // answer.
        String[][] expected = {{"B", "B"}, {"B", "A"}, {"B", "B"}, {"B", "B"}, {"", "No answer"},
                {"N/A", "No score"}, {"231", ""}, {"N/A", "No score"}};
        assertEquals(8, rows.getChildCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf(i + 1), text(rows.getChildAt(i), R.id.textview_quiz_number));
            assertEquals(expected[i][0], text(rows.getChildAt(i), R.id.textview_quiz_correct_answer));
            assertEquals(expected[i][1], text(rows.getChildAt(i), R.id.textview_quiz_your_answer));
        }
        // Retest the wrong ones: lq001, then next skips the right ones to rg001.
        tap(quiz, R.id.btn_retest_wrong_questions);
        assertEquals(View.GONE, quiz.findViewById(R.id.layout_quiz_result).getVisibility());
        assertEquals("Lesson 1 - 2", title(quiz));
        assertFalse(quiz.findViewById(R.id.quiz_btn_prev).isEnabled());
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Reading 2", title(quiz));
        // Retest all: the history is cleared and the quiz starts again.
        tap(quiz, R.id.btn_show_report);
        // Retesting everything asks first. After the positive button the history is emptied and
        // the quiz starts again at question 1.
        tap(quiz, R.id.btn_retest_all_questions);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lesson 1 - 1", title(quiz));
        assertNull(answer(quiz, "li001"));
        // Clearing goes back to the book's home.
        remindOk();
        tapOption(quiz, 1);
        tap(quiz, R.id.btn_show_report);
        // Clear appears on the report. After confirmation it empties the history and returns to
        // the book home.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.btn_clear).getVisibility());
        tap(quiz, R.id.btn_clear);
        assertEquals("Clear the results of this practice?", message());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertNull(answer(quiz, "li001"));
        Intent home = shadowOf(quiz).getNextStartedActivity();
        assertEquals(BookHomeActivity.class.getName(), home.getComponent().getClassName());
        // The intent's flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, so the existing book home is
        // reused.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void grammarTestFromGrammarPageKeepsPositionWithoutHistory() {
        mHome = openBuiltInBook(startMain());
        GrammarListActivity grammars = openRow(openCatalog(mHome, R.id.btn_grammar), 0, GrammarListActivity.class);
        GrammarContentActivity grammar = openRow(grammars, 0, GrammarContentActivity.class);
        tap(grammar, R.id.btn_test);
        PracticeQuizActivity quiz = follow(grammar, PracticeQuizActivity.class);
        // A grammar test opens with its own remind title naming the grammar point.
        assertEquals("Grammar test: 是", ((TextView) latestDialog().findViewById(R.id.textview_title)).getText().toString());
        remindOk();
        assertEquals("Grammar 是", title(quiz));
        // Grammar tests offer no report.
        assertEquals(View.GONE, quiz.findViewById(R.id.btn_show_report).getVisibility());
        tapOption(quiz, 0);
        assertEquals(R.drawable.bar_correct, background(quiz.findViewById(R.id.layout_response)));
        tap(quiz, R.id.quiz_btn_next);
        assertEquals("Lesson 1 - 2", title(quiz));
        assertEquals("嗎", text(option(quiz, 2), R.id.textview_optiontext));
        // This grammar test has two questions, so next is disabled on the second. The position is
        // stored under key G_b01u01_1, but no history database is created for it.
        assertFalse(quiz.findViewById(R.id.quiz_btn_next).isEnabled());
        assertEquals(1, position(quiz, "G_b01u01_1"));
        assertFalse(quiz.getDatabasePath("G_b01u01_1-quizhistory.sqlite").exists());
        assertNull(answer(quiz, "gr001"));
        tap(quiz, R.id.btn_back);
        assertEquals("Leave this grammar practice?", message());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(quiz.isFinishing());
        // The next test of this page starts where the user left off.
        tap(grammar, R.id.btn_test);
        // A new test from the same grammar page resumes at the stored question 2.
        assertEquals("Lesson 1 - 2", title(follow(grammar, PracticeQuizActivity.class)));
    }

    @Test
    public void recordsShowLessonProgressStudyTimeAndOpenBookmarksAndNotes() throws Exception {
        // openList also sets mHome, which the next line uses to reach the reading catalogue.
        PracticeListActivity list = openList();
        // The lesson shows (and so reads) its first sentence; one word of the lesson was seen on its card.
        BookLessonActivity lesson = openRow(openCatalog(mHome, R.id.btn_readit), 0, BookLessonActivity.class);
        pause(lesson);
        NewWordDAO.getSharedInstance().insertReadWord("b01u01_d1_01");
        // Two questions answered, one right; the list and the quiz each count the seconds they were shown.
        PracticeQuizActivity quiz = openRow(list, 1, PracticeQuizActivity.class);
        remindOk();
        tapOption(quiz, 1);
        tap(quiz, R.id.quiz_btn_next);
        tapOption(quiz, 0);
        // Study time lives in the "LearningRecords" preferences under the key StudyTimeMBLCECC002.
        // The 1.1 s sleep ensures at least one whole second passes, so pausing the quiz must raise
        // the total, and pausing the list, shown longer, must raise it again.
        SharedPreferences times = quiz.getSharedPreferences("LearningRecords", 0);
        long before = times.getLong("StudyTimeMBLCECC002", 0);
        Thread.sleep(1100);
        pause(quiz);
        long afterQuiz = times.getLong("StudyTimeMBLCECC002", 0);
        assertTrue(afterQuiz > before);
        pause(list);
        long seconds = times.getLong("StudyTimeMBLCECC002", 0);
        assertTrue(seconds > afterQuiz);

        tap(mHome, R.id.btn_records);
        LearningRecordsActivity records = follow(mHome, LearningRecordsActivity.class);
        // The total is shown as h:mm:ss. For example, 3 seconds gives "0:00:03", and the test
        // expects well under a minute.
        assertEquals(String.format("0:00:%02d", seconds), text(records, R.id.textview_total_study_time));
        // 3 lessons, none completed, and 2 unread, because b01u01 was opened.
        assertEquals("3", text(records, R.id.textview_total_lessons));
        assertEquals("0", text(records, R.id.textview_completed_lesson));
        assertEquals("2", text(records, R.id.textview_unread_lesson));
        ExpandableListView lessons = records.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = lessons.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        View group = adapter.getGroupView(0, false, null, lessons);
        assertEquals("Lesson 1 Progress: ", text(group, R.id.textview_group_name));
        assertEquals("30%", text(group, R.id.textview_group_percentage));
        View detail = adapter.getChildView(0, 0, true, null, lessons);
        assertEquals("Dialogue: 25%", text(detail, R.id.textview_record_item1));
        assertEquals("Vocabulary: 33%", text(detail, R.id.textview_record_item2));
        assertEquals("Practices: 33%", text(detail, R.id.textview_record_item3));
        assertEquals("Score: 17", text(detail, R.id.textview_record_item4));
        assertEquals("0%", text(adapter.getGroupView(1, false, null, lessons), R.id.textview_group_percentage));

        tap(records, R.id.btn_bookmark);
        BookmarkCatalogActivity bookmarks = follow(records, BookmarkCatalogActivity.class);
        // Both catalogues list one row per lesson, three in all, whether or not a lesson has a
        // bookmark or note.
        assertEquals(3, ((ListView) bookmarks.findViewById(R.id.listview1)).getAdapter().getCount());
        tap(records, R.id.btn_note);
        NoteCatalogActivity notes = follow(records, NoteCatalogActivity.class);
        assertEquals(3, ((ListView) notes.findViewById(R.id.listview1)).getAdapter().getCount());
        assertEquals("b01u01", openRow(notes, 0, NoteActivity.class).getIntent().getStringExtra("LessonID"));

        // a locale that writes other digits finds the same lessons
        Locale locale = Locale.getDefault();
        // With the Arabic locale, String.format writes Arabic-Indic digits. The expected text is
        // built the same way, and lesson 1 must still be found with 30%.
        Locale.setDefault(new Locale("ar"));
        try {
            tap(mHome, R.id.btn_records);
            lessons = follow(mHome, LearningRecordsActivity.class).findViewById(R.id.expandableListView);
            group = lessons.getExpandableListAdapter().getGroupView(0, false, null, lessons);
            assertEquals(String.format("%d%%", 30), text(group, R.id.textview_group_percentage));
        } finally {
            // The default locale is restored even on failure, so later tests run with the usual
            // digits.
            Locale.setDefault(locale);
        }
    }
}
