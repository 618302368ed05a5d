/*
 * Checks the section screens of lesson b01u01 of the built-in book: the character list, the
 * character card with its image, stroke and handwriting tabs, the grammar list and grammar page,
 * and the culture page. Each test goes from the main screen through the book home and a section
 * catalogue to lesson row 0. It then inspects views and the Robolectric shadows of MediaPlayer,
 * VideoView, WebView and Canvas. Images and sounds are compared with the files that media
 * resolves, by pixel equality or by data source. Timed audio is checked by advancing the clock
 * with idle.
 */
package tw.com.renberio.dangdai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 40-46 and 48: characters, stroke order, handwriting, grammar list and page, culture page. */
public class HanziGrammarJobsTest extends AppTestCase {

    /** Main screen, built-in book, the catalogue of the section button, the screen of lesson b01u01. */
    private <T extends Activity> T openSection(int sectionButtonId, Class<T> cls) {
        return openRow(openCatalog(openBuiltInBook(startMain()), sectionButtonId), 0, cls);
    }

    /**
     * Row 0 of the character list is 你 and row 1 is 好.
     */
    private HanziContentActivity openCharacter(int position) {
        return openRow(openSection(R.id.btn_chword, HanziListActivity.class), position, HanziContentActivity.class);
    }

    /**
     * Decodes the media file again and compares its pixels with the ImageView's bitmap. The cast
     * fails if the view holds any drawable other than a BitmapDrawable.
     */
    private static boolean shows(Activity screen, int imageId, String file) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen.findViewById(imageId)).getDrawable();
        return drawable.getBitmap().sameAs(BitmapFactory.decodeFile(media(file)));
    }

    /** The texts of the list's rows, as the rows show them. */
    private static List<String> rows(Activity screen, int textId) {
        // Builds each row view fresh from the adapter, so rows not yet laid out are included.
        ListView view = screen.findViewById(R.id.listview1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add(text(view.getAdapter().getView(i, null, view), textId));
        }
        return rows;
    }

    /**
     * Only the last HTML given through loadDataWithBaseURL is returned, so each call sees the page
     * after the latest change.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void characterListShowsTheLessonsCharacters() {
        HanziListActivity list = openSection(R.id.btn_chword, HanziListActivity.class);
        assertEquals("Hello", text(list, R.id.textview_lesson));
        assertEquals(List.of("你", "好"), rows(list, R.id.textview_hanzi_char));
        HanziContentActivity card = openRow(list, 1, HanziContentActivity.class);
        assertEquals("hǎo", text(card, R.id.textview_pinyin));
    }

    @Test
    public void characterCardShowsImageReadingsAndPlaysSound() {
        HanziContentActivity card = openCharacter(0);
        assertTrue(shows(card, R.id.image_hanzi_character, "h0001.png"));
        assertEquals("ㄋㄧˇ", text(card, R.id.textview_zhuyin));
        assertEquals("nǐ", text(card, R.id.textview_pinyin));
        assertEquals("Radical:人", text(card, R.id.textview_radical));
        assertEquals("Total strokes:7", text(card, R.id.textview_strokeno));
        // The first character has no previous one.
        assertFalse(card.findViewById(R.id.btn_prev).isEnabled());
        // The sound is loaded into the player when the card opens, before any tap.
        assertEquals(DataSource.toDataSource(media("h0001.mp3")), shadowOf(player(card)).getDataSource());
        card.findViewById(R.id.btn_play_sound).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(card)).getState());
        // leaving the app releases the player; back on the card the sound plays again
        pause(card);
        // onResume is called directly, without onStart. idle lets the card set up its player
        // again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
        idle();
        card.findViewById(R.id.btn_play_sound).performClick();
        assertEquals(DataSource.toDataSource(media("h0001.mp3")), shadowOf(player(card)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(card)).getState());

        // the next character's mp3 column has no extension
        card.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(shows(card, R.id.image_hanzi_character, "h0002.png"));
        assertEquals("Radical:女", text(card, R.id.textview_radical));
        assertEquals(DataSource.toDataSource(media("h0002.mp3")), shadowOf(player(card)).getDataSource());
        // The lesson has two characters, so next is disabled on the second.
        assertFalse(card.findViewById(R.id.btn_next).isEnabled());
        // paging while the sound plays stops the old sound; one tap plays the new one
        card.findViewById(R.id.btn_play_sound).performClick();
        // Keeps the player that is playing, since paging may replace player(card). Its END state
        // shows it was released.
        MediaPlayer old = player(card);
        card.findViewById(R.id.btn_prev).performClick();
        idle();
        assertEquals("ㄋㄧˇ", text(card, R.id.textview_zhuyin));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        card.findViewById(R.id.btn_play_sound).performClick();
        assertEquals(DataSource.toDataSource(media("h0001.mp3")), shadowOf(player(card)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(card)).getState());
    }

    @Test
    public void strokeTabPlaysAndPausesTheVideo() {
        HanziContentActivity card = openCharacter(0);
        card.findViewById(R.id.tab_stroke).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_hanzi_stroke).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.layout_hanzi_character).getVisibility());
        ShadowVideoView video = shadowOf((VideoView) card.findViewById(R.id.videoview_hanzi_stroke));
        assertEquals(media("h0001.mp4"), video.getVideoPath());
        // The video starts by itself when the tab opens.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // One button toggles: pausing shows the play image and starting shows the pause image.
        card.findViewById(R.id.btn_play_video).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(R.drawable.bt_videoplay, background(card, R.id.btn_play_video));
        card.findViewById(R.id.btn_play_video).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(R.drawable.bt_videopause, background(card, R.id.btn_play_video));

        // at the end it rewinds and shows the play button
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.bt_videoplay, background(card, R.id.btn_play_video));
        assertEquals(0, card.<VideoView>findViewById(R.id.videoview_hanzi_stroke).getCurrentPosition());
        // Paging loads the next character's video into the same VideoView.
        card.findViewById(R.id.btn_next).performClick();
        assertEquals(media("h0002.mp4"), video.getVideoPath());
    }

    @Test
    public void handwritingDrawsOnTheTracingImageAndErases() {
        HanziContentActivity card = openCharacter(0);
        card.findViewById(R.id.tab_handwriting).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_hanzi_writing).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_erase_strokes).getVisibility());
        assertTrue(shows(card, R.id.image_hanzi_writing, "h0001_t.png"));

        StrokeView strokes = card.findViewById(R.id.stroke_view);
        // A down, a move and an up at times 0, 10 and 20 ms make one path of three points, which
        // ink reads back.
        strokes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        strokes.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        strokes.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 180, 120, 0));
        assertEquals("[(20.0,100.0), (100.0,100.0), (180.0,120.0)]", ink(strokes));

        card.findViewById(R.id.btn_erase_strokes).performClick();
        assertEquals("[]", ink(strokes));
        // Even a stroke only just begun is dropped when paging, and the tracing image changes to
        // the next character's.
        strokes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0));
        card.findViewById(R.id.btn_next).performClick();
        assertEquals("[]", ink(strokes));
        assertTrue(shows(card, R.id.image_hanzi_writing, "h0002_t.png"));
    }

    /** The points of the path the view draws (legacy graphics record what a canvas is given). */
    private static String ink(View view) {
        // Draws into a fresh Canvas and reads the first path drawn. The "[]" results show that the
        // view still draws a path when it has no points.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<String> points = new ArrayList<>();
        for (ShadowPath.Point p : shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints()) {
            points.add("(" + p.getX() + "," + p.getY() + ")");
        }
        return points.toString();
    }

    @Test
    public void grammarListShowsTitlesAfterTheTestID() {
        GrammarListActivity list = openSection(R.id.btn_grammar, GrammarListActivity.class);
        // Grammar titles in list order. The page heading is "Lesson 1" followed by the title.
        assertEquals(List.of("是", "嗎"), rows(list, R.id.textview_grammar_title));
        GrammarContentActivity page = openRow(list, 1, GrammarContentActivity.class);
        assertEquals("Lesson 1 嗎", text(page, R.id.textview_lesson));
    }

    private GrammarContentActivity openGrammar(int position) {
        return openRow(openSection(R.id.btn_grammar, GrammarListActivity.class), position, GrammarContentActivity.class);
    }

    @Test
    public void grammarPageShowsStyledHtmlWithSpeakerLinks() {
        GrammarContentActivity page = openGrammar(0);
        assertEquals("Lesson 1 是", text(page, R.id.textview_lesson));
        ShadowWebView.LoadDataWithBaseURL html = page(page);
        // Relative image sources in the HTML resolve against the media folder.
        assertEquals("file://" + media(""), html.baseUrl);
        assertTrue(html.data.startsWith("<html><head><style type=\"text/css\">"));
        assertTrue(html.data.contains("ol.grammar_eg li"));
        // Each example sentence gets a speaker link whose voctime URL holds a start and an end in
        // milliseconds: ?400#1600 plays from 400 to 1600.
        assertTrue(html.data.contains("我是學生。 <a href=\"voctime://renberio/?400#1600\"><img "));
        assertTrue(html.data.contains("src=\"speaker.png\""));
        assertTrue(html.data.contains("<img class=\"grammarpic\" src=\"g1.png\">"));
        assertFalse(html.data.contains("wavetime"));
        // The speaker image exists as a file in the media folder, so the img in each link can load
        // it.
        assertTrue(new File(media("speaker.png")).isFile());
        assertFalse(page.findViewById(R.id.btn_prev).isEnabled());

        page.findViewById(R.id.btn_next).performClick();
        assertEquals("Lesson 1 嗎", text(page, R.id.textview_lesson));
        assertTrue(page(page).data.contains("你是老師嗎？"));
        assertFalse(page.findViewById(R.id.btn_next).isEnabled());
        page.findViewById(R.id.btn_prev).performClick();
        assertTrue(page(page).data.contains("我是學生。"));
    }

    @Test
    public void speakerLinkPlaysItsRangeOfTheGrammarAudio() {
        GrammarContentActivity page = openGrammar(0);
        WebView web = page.findViewById(R.id.webview_content);
        ShadowMediaPlayer player = shadowOf(player(page));
        // The player holds the grammar audio as soon as the page opens.
        assertEquals(DataSource.toDataSource(media("grammar.mp3")), player.getDataSource());
        // Returning true means the app handles the link itself: the player seeks to 400 and
        // starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "voctime://renberio/?400#1600"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(400, player.getCurrentPositionRaw());

        // After 1000 ms the position is about 1400, still short of 1600. After 300 ms more it has
        // passed 1600, and the player has paused at a position from 1600 up to, but not including,
        // 1700.
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        idle(300);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        int stop = player.getCurrentPositionRaw();
        assertTrue("stopped at " + stop, stop >= 1600 && stop < 1700);
        // other links are left to the WebView
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/?1#2"));
    }

    @Test
    public void culturePageSwitchesBetweenChineseAndEnglish() {
        CultureActivity page = openSection(R.id.btn_culture, CultureActivity.class);
        assertEquals("Hello", text(page, R.id.textview_lesson));
        ShadowWebView.LoadDataWithBaseURL html = page(page);
        assertEquals("file://" + media(""), html.baseUrl);
        assertTrue(html.data.contains("ol.grammar_eg li"));
        assertTrue(html.data.contains("在臺灣"));
        assertTrue(html.data.contains("<img class=\"culturepic\" src=\"c1.png\">"));

        // The first tap shows the English page and sets the button's image to the Chinese one. A
        // second tap brings the Chinese page back.
        page.findViewById(R.id.btn_language).performClick();
        assertTrue(page(page).data.contains("In Taiwan"));
        assertEquals(R.drawable.bt_chinese, background(page, R.id.btn_language));
        page.findViewById(R.id.btn_language).performClick();
        assertTrue(page(page).data.contains("在臺灣"));
    }

    @Test
    public void simplifiedGrammarAndCultureUseTheSimplifiedLeaves() {
        BookHomeActivity home = openBuiltInBook(startMain());
        // Choosing simplified on the home screen applies to the grammar list, the grammar page and
        // the Chinese culture page. The English culture page is unchanged.
        home.findViewById(R.id.checkbox_s_chinese).performClick();
        GrammarListActivity list = openRow(openCatalog(home, R.id.btn_grammar), 0, GrammarListActivity.class);
        assertEquals(List.of("是", "吗"), rows(list, R.id.textview_grammar_title));
        assertTrue(page(openRow(list, 0, GrammarContentActivity.class)).data.contains("我是学生。 <a href="));

        CultureActivity culture = openRow(openCatalog(home, R.id.btn_culture), 0, CultureActivity.class);
        assertTrue(page(culture).data.contains("在台湾"));
        culture.findViewById(R.id.btn_language).performClick();
        assertTrue(page(culture).data.contains("In Taiwan"));
    }
}
