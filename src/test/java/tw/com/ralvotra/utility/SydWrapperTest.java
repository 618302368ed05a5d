/*
 * Robolectric tests that write small .syd books with SydWriter into a temporary folder and read
 * them back through GlobalSydBook and SydWrapper. The first test opens an XOR-encoded book and
 * checks the chapter list, case-insensitive lookups, lesson and grammar text, a CSS entry and
 * pictures. The second spoils files in several ways and expects openSydFile to give false. The
 * shared book is closed after each test because the same instance serves every test.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import tw.com.renberio.dangdai.GlobalSydBook;

import static tw.com.ralvotra.utility.SydWriter.bytes;
import static tw.com.ralvotra.utility.SydWriter.node;
import static tw.com.ralvotra.utility.SydWriter.text;

@RunWith(RobolectricTestRunner.class)
public class SydWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lesson text whose pic tag names p2.png, a picture the book holds under NDIMG.
     */
    private static final String LESSON = "<wavetime=0:00:5></wavetime><org>你好</org><trl>Hello</trl><pic=p2.png>";
    private static final String GRAMMAR = "<p>是…的</p>";

    @After
    public void tearDown() {
        GlobalSydBook.getSharedInstance().closeSydFile();
    }

    /**
     * A real PNG of w by h pixels, so that decoded pictures can be checked by their size.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static SydWriter.Item[] book() {
        return new SydWriter.Item[]{
                text("STYLES", ".text0{x}.text1{color:#C00000;}"),
                node("NDIMG", bytes("p1.png", SydWriter.TYPE_JPG, png(2, 2)),
                        bytes("p2.png", SydWriter.TYPE_JPG, png(5, 3))),
                node("D1_L01", text("DIALTASC", LESSON),
                        node("GRAM_HTML", node("LANG_ZH-HANT", text("G1", "x"), text("G2", GRAMMAR)))),
                node("D1_L02", text("DIALTASC", "two")),
        };
    }

    private String write(int encodeMode, SydWriter.Item... items) throws Exception {
        File f = tmp.newFile();
        SydWriter.write(f, encodeMode, items);
        return f.getPath();
    }

    @Test
    public void opensEncodedBookAndReadsItsContent() throws Exception {
        // Mode 1 XORs every leaf payload, so the text and picture reads below also prove decoding.
        String path = write(1, book());

        GlobalSydBook book = GlobalSydBook.getSharedInstance();
        assertTrue(book.openSydFile(path, "B1", "S1"));
        SydWrapper syd = SydWrapper.getSharedInstance();

        ArrayList<ChapterHolder> chapters = syd.getArrayOfChapterHolders();
        // Only the two D1_ lesson nodes are listed as chapters; STYLES and NDIMG are not.
        assertEquals(2, chapters.size());
        assertEquals("D1_L01", chapters.get(0).chapterName);
        assertTrue(chapters.get(1).isFolder);
        // Chapter ids match ignoring case: d1_l02 finds D1_L02 at index 1.
        assertEquals(1, syd.getChapterIndex("d1_l02"));

        assertEquals(LESSON, book.getLessonText("d1_l01"));
        assertEquals("two", book.getLessonText("D1_L02"));
        assertEquals(GRAMMAR, book.getGrammarItemData("D1_L01", "G2", true));
        // The body of text1 in the STYLES leaf, without its braces.
        assertEquals("color:#C00000;", syd.getCssStyleEntry("text1"));

        assertEquals(2, syd.getPictureCount());
        for (int i = 0; i < 2; i++) {   // read again: leaf data is not cached
            Bitmap bmp = syd.getPictureImage("P2.PNG");
            assertNotNull(bmp);
            assertEquals(5, bmp.getWidth());
            assertEquals(3, bmp.getHeight());
        }
        // A tag that is not a picture gives null.
        assertNull(syd.getPictureImage("DIALTASC"));

        // opened again, the shared reader is the one that holds the file
        assertTrue(syd.openSydFile(path, "S1"));
        assertSame(syd, SydWrapper.getSharedInstance());
        assertTrue(SydWrapper.getSharedInstance().isSydOpened());
    }

    @Test
    public void badFilesGiveFalse() throws Exception {
        // A file that does not exist.
        assertFalse(new SydWrapper().openSydFile(new File(tmp.getRoot(), "none.syd").getPath(), "S1"));

        SydWriter.Item[] items = book();
        // items[3] is D1_L02; its DIALTASC leaf gets item header size 100 instead of 148.
        items[3].children.get(0).hdSize = 100;
        assertFalse(new SydWrapper().openSydFile(write(0, items), "S1"));

        String path = write(0, book());
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            // Drops the last payload byte, so the final leaf runs past the end of the file.
            f.setLength(f.length() - 1);
        }
        assertFalse(new SydWrapper().openSydFile(path, "S1"));

        path = write(0, book());
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            // Offset 128 is the file header size field; writing its low byte as 100 turns 148 into
            // 100.
            f.seek(128);
            f.write(100);   // file header size
        }
        assertFalse(new SydWrapper().openSydFile(path, "S1"));

        path = write(0, book());
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            // Cuts the file inside the 148-byte file header.
            f.setLength(100);
        }
        assertFalse(new SydWrapper().openSydFile(path, "S1"));
    }
}
