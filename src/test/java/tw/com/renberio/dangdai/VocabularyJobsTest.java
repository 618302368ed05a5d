/*
 * Drives the built-in book's vocabulary screens through Robolectric, from the lesson list to the
 * word card and onward. Each test opens the main screen, the built-in book, the vocabulary
 * catalogue and the list of lesson b01u01, then clicks rows and card buttons. It checks the text
 * shown, which buttons are enabled, the audio data source, the read and word-book records in
 * NewWordDAO, and the intents started. Navigation and lookups go through inherited helpers;
 * mCatalog keeps the catalogue so that the last test can hand it the "to reading" intent.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.dangdai.LessonJobsTest.highlighted;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 34-39: a lesson's vocabulary list, the word card, its audio, word book, characters, "to reading". */
public class VocabularyJobsTest extends AppTestCase {
    /**
     * Set on every openVocabulary call; the reading test later delivers an intent to it by hand.
     */
    private BookCatalogActivity mCatalog;

    /** Main screen, built-in book (Simplified when sc), vocabulary catalogue, list of lesson b01u01. */
    private VocabularyListBActivity openVocabulary(boolean sc) {
        BookHomeActivity home = openBuiltInBook(startMain());
        // The Simplified checkbox is clicked before the catalogue opens, so the list and its cards
        // show Simplified forms.
        if (sc) {
            home.findViewById(R.id.checkbox_s_chinese).performClick();
        }
        mCatalog = openCatalog(home, R.id.btn_voc);
        // Catalogue row 0 is lesson b01u01.
        return openRow(mCatalog, 0, VocabularyListBActivity.class);
    }

    /** The word card of row position of the list of b01u01 in Traditional Chinese (2 = 你好). */
    private VocabularyContentActivity openWord(int position) {
        // Rows 0 and 1 are the lesson and category headers, so 2 is the first word, 3 is 老師 and 6
        // is 王小明.
        return openRow(openVocabulary(false), position, VocabularyContentActivity.class);
    }

    /** The rows as the user sees them: "#" marks a lesson header, "*" a category header. */
    private static List<String> rows(VocabularyListBActivity screen) {
        ListView list = screen.findViewById(R.id.listview1);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view. A row counts as a header when it has
            // textview_heading.
            View row = adapter.getView(i, null, list);
            TextView heading = row.findViewById(R.id.textview_heading);
            TextView word = row.findViewById(R.id.textview_voc);
            // View type 1 is marked "#" as a lesson header, and any other header type is marked
            // "*". A word row gets no mark.
            String mark = heading == null ? "" : (adapter.getItemViewType(i) == 1 ? "#" : "*");
            rows.add(mark + (heading != null ? heading : word).getText());
        }
        return rows;
    }

    @Test
    public void vocabularyListHasLessonAndCategoryHeaders() {
        // The second lesson's headers sit between 老師 and 王小明, so the card's next button must step
        // over them.
        assertEquals(Arrays.asList("#Lesson 1: Vocabulary 1", "*Vocabulary", "你好", "老師",
                "#Lesson 1: Vocabulary 2", "*Names", "王小明"), rows(openVocabulary(false)));
    }

    @Test
    public void simplifiedListOpensSimplifiedCard() {
        VocabularyListBActivity list = openVocabulary(true);
        assertEquals("老师", rows(list).get(3));
        VocabularyContentActivity card = openRow(list, 3, VocabularyContentActivity.class);
        assertEquals("老师", text(card, R.id.textview_new_word));
        // Simplified cards hide the characters button.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_hanzi).getVisibility());

        // a header row opens nothing
        Intent last = shadowOf(list).peekNextStartedActivity();
        ((ListView) list.findViewById(R.id.listview1)).performItemClick(null, 1, 1);
        // The same intent is still next after the click on header position 1, so the click started
        // nothing.
        assertSame(last, shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void wordCardShowsWordAndMarksItRead() {
        VocabularyContentActivity card = openWord(2);
        NewWordDAO dao = NewWordDAO.getSharedInstance();
        assertEquals("你好", text(card, R.id.textview_new_word));
        assertEquals("ㄋㄧˇ ㄏㄠˇ", text(card, R.id.textview_zhuyin));
        assertEquals("nǐ hǎo", text(card, R.id.textview_pinyin));
        assertEquals("Phrase\nhello", text(card, R.id.textview_explain));
        // Opening a card marks only its own word read.
        assertTrue(dao.isWordRead("b01u01_d1_01"));
        assertFalse(dao.isWordRead("b01u01_d1_02"));
        // At the first word, prev is disabled; at the last word, next is disabled.
        assertFalse(card.findViewById(R.id.btn_prev).isEnabled());

        card.findViewById(R.id.btn_next).performClick();
        assertEquals("老師", text(card, R.id.textview_new_word));
        assertTrue(dao.isWordRead("b01u01_d1_02"));
        card.findViewById(R.id.btn_next).performClick();
        assertEquals("王小明", text(card, R.id.textview_new_word));
        assertFalse(card.findViewById(R.id.btn_next).isEnabled());
        card.findViewById(R.id.btn_prev).performClick();
        assertEquals("老師", text(card, R.id.textview_new_word));
        // All three words are read once each card has been shown.
        assertEquals(3, dao.getNumberOfReadWordsInLesson("b01u01"));
    }

    @Test
    public void soundButtonPlaysTheWordsAudio() {
        VocabularyContentActivity card = openWord(2);
        ShadowMediaPlayer player = shadowOf(player(card));
        // The data source is set when the card opens, before any click.
        assertEquals(DataSource.toDataSource(media("b01u01_d1_01.mp3")), player.getDataSource());
        card.findViewById(R.id.btn_sound).performClick();
        // The sound button toggles between playing and paused.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        card.findViewById(R.id.btn_sound).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        card.findViewById(R.id.btn_next).performClick();
        // The card is idled after moving so it sets up a new player, and the player is fetched
        // again.
        idle();
        player = shadowOf(player(card));
        assertEquals(DataSource.toDataSource(media("b01u01_d1_02.mp3")), player.getDataSource());
        card.findViewById(R.id.btn_sound).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The new word plays from the start.
        assertEquals(0, player.getCurrentPositionRaw());
    }

    @Test
    public void addAndRemoveWordInWordBook() {
        VocabularyContentActivity card = openWord(2);
        NewWordDAO dao = NewWordDAO.getSharedInstance();
        View button = card.findViewById(R.id.btn_addremove_word);
        button.performClick();
        // Words are stored under the word-book ID b01v01, not the lesson ID.
        assertEquals(Arrays.asList("b01u01_d1_01"), dao.getArrayOfWordIDs("b01v01"));
        assertEquals(R.drawable.bt_removeword, background(button));

        card.findViewById(R.id.btn_next).performClick();
        // The button's background follows the word now shown: after next, 老師 is not in the book.
        assertEquals(R.drawable.bt_addword, background(button));
        card.findViewById(R.id.btn_prev).performClick();
        // Back on 你好, a second click removes the word again.
        button.performClick();
        assertFalse(dao.isWordExisted("b01u01_d1_01"));
        assertEquals(R.drawable.bt_addword, background(button));
    }

    @Test
    public void charactersAndExplanationPages() {
        VocabularyContentActivity card = openWord(2);
        VocabularyExplainActivity explain = open(card, R.id.btn_voc_explain, VocabularyExplainActivity.class);
        explain.findViewById(R.id.btn_back).performClick();
        assertTrue(explain.isFinishing());

        card.findViewById(R.id.btn_hanzi).performClick();
        Intent intent = shadowOf(card).peekNextStartedActivity();
        // 你好 passes its two character IDs as a serializable list.
        assertEquals(Arrays.asList("h0001", "h0002"), intent.getSerializableExtra("HanziIDArray"));
        HanziContentActivity hanzi = follow(card, HanziContentActivity.class);
        assertEquals("ㄋㄧˇ", text(hanzi, R.id.textview_zhuyin));
        hanzi.findViewById(R.id.btn_next).performClick();
        assertEquals("ㄏㄠˇ", text(hanzi, R.id.textview_zhuyin));

        // a word without characters opens nothing
        card.findViewById(R.id.btn_next).performClick();
        // Now on 老師, which has no characters.
        Intent last = shadowOf(card).peekNextStartedActivity();
        card.findViewById(R.id.btn_hanzi).performClick();
        assertSame(last, shadowOf(card).peekNextStartedActivity());
    }

    @Test
    public void toReadingOpensTheLessonAtTheWordsSentence() {
        VocabularyContentActivity card = openWord(6);
        assertEquals("王小明", text(card, R.id.textview_new_word));
        card.findViewById(R.id.btn_to_reading).performClick();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP brings back the existing catalogue instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("b01u01", intent.getStringExtra("LessonID"));
        // 王小明 is tagged at sentence index 3 of the lesson.
        assertEquals(3, intent.getIntExtra("BookSentenceIndex", -1));
        // a word no sentence tags goes to the first sentence
        card.findViewById(R.id.btn_prev).performClick();
        card.findViewById(R.id.btn_to_reading).performClick();
        // 老師 is not tagged, so it sends index 0.
        assertEquals(0, shadowOf(card).getNextStartedActivity().getIntExtra("BookSentenceIndex", -1));

        // the catalogue is re-entered (single top) and opens the lesson
        mCatalog.onNewIntent(intent);
        BookLessonActivity lesson = follow(mCatalog, BookLessonActivity.class);
        idle();
        // The sentence at index 3 is the one highlighted.
        assertTrue(highlighted(lesson).startsWith("我叫王小明"));
    }
}
