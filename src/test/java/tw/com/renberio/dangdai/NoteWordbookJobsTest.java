/*
 * These tests drive the app's screens with clicks, key events and dialog buttons, then check both
 * what is shown and what is stored, through NoteDAO, NewWordDAO, GlobalSetting and
 * SharedPreferences. The helpers shown, highlighted and returnResult come from BookmarkJobsTest,
 * so these tests read rows, the lesson highlight and activity results the same way as the bookmark
 * tests. The reading-settings test checks the stored values and also the timing of the lesson's
 * playback. The notification test works only through the NotificationManager and its Robolectric
 * shadow, without opening a screen.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.dangdai.BookmarkJobsTest.highlighted;
import static tw.com.renberio.dangdai.BookmarkJobsTest.returnResult;
import static tw.com.renberio.dangdai.BookmarkJobsTest.shown;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 58, 59, 62, 63, 65: notes, the word book, reading settings, the notification. */
public class NoteWordbookJobsTest extends AppTestCase {

    /** A raised database version keeps the notes and the quiz positions openable. */
    @Test
    public void notesAndQuizStateDatabasesUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        // The test has no assertions, so it passes as long as opening each database and upgrading
        // it from version 1 to 2 does not throw. Closing each helper releases its file.
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[] {new NoteDatabaseHelper(context, "notes.sqlite"),
                new QuizStateDatabaseHelper(context, "quizstate.sqlite")}) {
            helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
            helper.close();
        }
    }

    @Test
    public void notesByLessonFromTheRecords() {
        MainActivity main = startMain();
        // The note is written straight into the DAO for lesson b01u02 before any book screen
        // opens, so the catalogue and the note screen must read it back from storage.
        NoteDAO.getSharedInstance().updateNote(BUILT_IN, "b01u02", "喝咖啡");
        BookHomeActivity home = openBuiltInBook(main);
        LearningRecordsActivity records = open(home, R.id.btn_records, LearningRecordsActivity.class);
        NoteCatalogActivity catalog = open(records, R.id.btn_note, NoteCatalogActivity.class);
        // containsAll checks membership only, not the order of the rows.
        assertTrue(shown(catalog).containsAll(List.of("你好", "Hello", "Tea or Coffee")));
        // Catalogue row 1 must open the note stored above, so its text box is filled from the DAO.
        NoteActivity note = openRow(catalog, 1, NoteActivity.class);
        assertEquals("喝咖啡", text(note, R.id.edittext_note));
    }

    @Test
    public void writeALessonNoteAndClearIt() {
        BookLessonActivity lesson = openLesson(0);
        NoteDAO dao = NoteDAO.getSharedInstance();
        NoteActivity note = open(lesson, R.id.btn_note, NoteActivity.class);
        EditText text = note.findViewById(R.id.edittext_note);
        // A lesson with no stored note starts with an empty box.
        assertEquals("", text.getText().toString());
        // The spaces around the text check that leaving by the back button stores the trimmed
        // text, as the next assertion shows.
        text.setText("  第一課：你好  ");
        note.findViewById(R.id.btn_back).performClick();
        assertTrue(note.isFinishing());
        assertEquals("第一課：你好", dao.getNote(BUILT_IN, "b01u01"));

        // Reopening the screen must read the saved note back into the box.
        note = open(lesson, R.id.btn_note, NoteActivity.class);
        text = note.findViewById(R.id.edittext_note);
        assertEquals("第一課：你好", text.getText().toString());
        note.findViewById(R.id.btn_clear).performClick();
        assertEquals(note.getString(R.string.msg_clear_note_confirmation), shadowOf(latestDialog()).getMessage());
        // The negative button keeps the note. Only the positive button deletes it, leaving getNote
        // null and the box empty.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("第一課：你好", dao.getNote(BUILT_IN, "b01u01"));
        note.findViewById(R.id.btn_clear).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertNull(dao.getNote(BUILT_IN, "b01u01"));
        assertEquals("", text.getText().toString());
        // The back key with an empty box closes the screen and stores nothing, so the note stays
        // null rather than becoming an empty string.
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(note.isFinishing());
        assertNull(dao.getNote(BUILT_IN, "b01u01"));
    }

    @Test
    public void wordBookFromTheMainScreen() {
        MainActivity main = startMain();
        NewWordDAO dao = NewWordDAO.getSharedInstance();
        // Two of the words have IDs beginning b01u01 and one begins b01u02, so the list must show
        // two lesson headers under one volume.
        for (String word : new String[] {"b01u01_d1_01", "b01u01_d1_02", "b01u02_d1_01"}) {
            dao.insert(word, "2024-01-01 10:00:00");
        }
        // The book is installed here. wordBookWithoutAReadyBook shows that without it the volume
        // list shows an error and closes.
        installBuiltInBook(main);
        NewWordBookActivity volumes = open(main, R.id.btn_wordbook, NewWordBookActivity.class);
        assertTrue(shown(volumes).contains("Book 1-1"));
        VocabularyListAActivity list = openRow(volumes, 0, VocabularyListAActivity.class);
        idle(100);
        List<String> rows = shown(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Book 1-1", "Lesson 1", "你好", "老師", "Lesson 2")));
        // 咖啡 was never stored, so only stored words appear, grouped under their lesson headers.
        assertFalse(rows.contains("咖啡"));
        // The language button switches the words to simplified characters (老師 to 老师) and stores
        // language code 1 in GlobalSetting.
        list.findViewById(R.id.btn_language).performClick();
        assertTrue(shown(list).contains("老师"));
        assertEquals(1, GlobalSetting.getSharedInstance().getLanguageCode(list));

        ExpandableListView groups = list.findViewById(R.id.expandableListView);
        // Flat position 2 is the second word row. The started card gets all three stored IDs in
        // list order, index 1 and ShowToReading true.
        groups.performItemClick(groups.getChildAt(2), 2, 0);
        Intent card = shadowOf(list).peekNextStartedActivity();
        assertEquals(List.of("b01u01_d1_01", "b01u01_d1_02", "b01u02_d1_01"), card.getSerializableExtra("WordIDArray"));
        assertEquals(1, card.getIntExtra("WordIDIndex", -1));
        assertTrue(card.getBooleanExtra("ShowToReading", false));
        VocabularyContentActivity word = follow(list, VocabularyContentActivity.class);
        assertTrue(shown(word).contains("老师"));
        // removed on its card, the word is gone from the list on return
        word.findViewById(R.id.btn_addremove_word).performClick();
        word.findViewById(R.id.btn_back).performClick();
        // Pause, stop, restart and resume the list as happens on return from the card; the list
        // must drop the word removed there.
        controller(list).pause().stop().restart().resume();
        idle();
        assertFalse(shown(list).contains("老师"));

        // Delete stays disabled until a row is ticked. Child 1 is the first word row (你好), so only
        // b01u01_d1_01 is deleted and b01u02_d1_01 stays.
        assertFalse(list.findViewById(R.id.btn_delete).isEnabled());
        groups.getChildAt(1).findViewById(R.id.btn_selection).performClick();
        assertTrue(list.findViewById(R.id.btn_delete).isEnabled());
        list.findViewById(R.id.btn_delete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dao.isWordExisted("b01u01_d1_01"));
        assertTrue(dao.isWordExisted("b01u02_d1_01"));
        assertFalse(shown(list).contains("你好"));
        assertFalse(list.findViewById(R.id.btn_delete).isEnabled());

        // After confirmation, Clear empties the whole word book: no volume IDs remain and the list
        // shows its empty text.
        list.findViewById(R.id.btn_clear).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dao.getArrayOfVolumeIDs().isEmpty());
        assertTrue(shown(list).contains("No words."));
    }

    @Test
    public void wordBookWithoutAReadyBook() {
        MainActivity main = startMain();
        // A word is stored but no book is installed, so opening the volume fails with the database
        // message.
        NewWordDAO.getSharedInstance().insert("b01u01_d1_01", "2024-01-01 10:00:00");
        VocabularyListAActivity list = openRow(open(main, R.id.btn_wordbook, NewWordBookActivity.class), 0,
                VocabularyListAActivity.class);
        assertEquals(list.getString(R.string.msg_fail_to_open_wordbook_database), shadowOf(latestDialog()).getMessage());
        // The neutral button of that dialog closes the list screen.
        confirm(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(list.isFinishing());
    }

    @Test
    public void readingSettingsAreKeptAndReadByTheLesson() {
        BookLessonActivity lesson = openLesson(0);
        ReadingSettingActivity settings = open(lesson, R.id.btn_setting, ReadingSettingActivity.class);
        // The defaults are 0 repeats, a 0 s pause and looping on.
        assertTrue(shown(settings).containsAll(List.of("Repeat 0 times", "Pause 0 s", "Yes")));
        // Row 0, item 1 with positive sets 1 repeat. Row 0, item 4 with negative is dropped, so
        // repeat stays 1. Row 1, item 1 sets a 1 s pause, and row 2, item 1 turns looping off.
        choose(settings, 0, 1, DialogInterface.BUTTON_POSITIVE);
        choose(settings, 0, 4, DialogInterface.BUTTON_NEGATIVE);
        choose(settings, 1, 1, DialogInterface.BUTTON_POSITIVE);
        choose(settings, 2, 1, DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = settings.getSharedPreferences("ReadingSettings", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("reading_play_repeat_times", -1));
        assertEquals(1, prefs.getInt("reading_play_interval", -1));
        assertFalse(prefs.getBoolean("reading_auto_looping", true));
        assertTrue(shown(settings).containsAll(List.of("Repeat 1 times", "Pause 1 s", "No")));
        settings.findViewById(R.id.btn_back).performClick();
        // The settings result goes back to the lesson, which must play with the new values.
        returnResult(lesson, settings);

        // sentence 0 plays, pauses 1 s, plays again, pauses 1 s, then sentence 1 follows
        List<TagInfo> tags = GlobalSydBook.getSharedInstance().parsingContent(GlobalSydBook.getSharedInstance().getLessonText("b01u01"));
        // Sentence 0's length in ms, from its tag times in seconds. For example, 0.5 s to 1.7 s
        // gives 1200. Each wait adds 1300 ms, which is the 1 s pause plus a margin.
        long first = (long) ((tags.get(0).sentenceEndTime - tags.get(0).sentenceBeginTime) * 1000);
        lesson.findViewById(R.id.btn_play).performClick();
        // After one play and pause, repeat 1 keeps sentence 0. After the second play and pause,
        // the highlight covers sentences 0 and 1.
        idle(first + 1300);
        assertEquals("你好！", highlighted(lesson));
        idle(first + 1300);
        assertEquals("你好！你是老師嗎？", highlighted(lesson));

        settings = open(lesson, R.id.btn_setting, ReadingSettingActivity.class);
        // The default button writes all three defaults at once, with no dialog to confirm.
        settings.findViewById(R.id.btn_default).performClick();
        assertEquals(0, prefs.getInt("reading_play_repeat_times", -1));
        assertEquals(0, prefs.getInt("reading_play_interval", -1));
        assertTrue(prefs.getBoolean("reading_auto_looping", false));
        assertTrue(shown(settings).containsAll(List.of("Repeat 0 times", "Pause 0 s", "Yes")));
    }

    /**
     * Opens the dialog of a settings row, picks an item and presses the given button. A negative
     * button leaves the stored value unchanged.
     */
    private static void choose(ReadingSettingActivity settings, int row, int item, int button) {
        ListView list = settings.findViewById(R.id.listview_setting);
        list.performItemClick(null, row, 0);
        shadowOf(latestDialog()).clickOnItem(item);
        confirm(button);
    }

    @Test
    public void notificationOpensTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The notification is read back from the manager's shadow under ID 1, on the "default"
        // channel whose name is the alarm_notification string.
        MyNotificationManager.getSharedInstance(context).displayNotification("Time to read", "Lesson 1 is waiting.");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.alarm_notification), manager.getNotificationChannel("default").getName());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("default", notification.getChannelId());
        assertEquals("Time to read", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lesson 1 is waiting.", notification.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL makes a tap dismiss the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap intent must be an activity PendingIntent aimed at MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivity());
    }
}
