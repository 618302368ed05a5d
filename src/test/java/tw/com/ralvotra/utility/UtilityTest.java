/*
 * Plain JUnit tests of FileUtility and Util: recursive deletion of a nested book folder, splitting
 * a path into folder and bare name, and replaceAll when the replacement contains the searched
 * text.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class UtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deleteDirectoryRemovesNestedBookFolder() throws Exception {
        File book = tmp.newFolder("B1");
        assertTrue(new File(book, "sub/deeper").mkdirs());
        assertTrue(new File(book, "S1-01-03.syd").createNewFile());
        assertTrue(new File(book, "sub/deeper/a.png").createNewFile());

        FileUtility.deleteDirectory(book.getPath());
        assertFalse(book.exists());
        // Only the book folder goes; its parent stays.
        assertTrue(tmp.getRoot().exists());

        // A second call on the deleted folder returns false and must not throw.
        FileUtility.deleteDirectory(book.getPath());   // missing folder: quiet
    }

    @Test
    public void splitsZipPath() {
        assertEquals("a/b", FileUtility.getPath("a/b/c.zip"));
        assertEquals("c", FileUtility.getPureFilename("a/b/c.zip"));
    }

    @Test(timeout = 5000)   // a search that restarts inside the inserted text never ends
    public void replaceAllResumesAfterInsertedText() {
        StringBuilder sb = new StringBuilder("\r\na\r\n\nb");
        Util.replaceAll(sb, "\r", "");
        // Each \n becomes <br>\n; resuming after the inserted text keeps the new \n from being
        // replaced again.
        Util.replaceAll(sb, "\n", "<br>\n");
        assertEquals("<br>\na<br>\n<br>\nb", sb.toString());
    }
}
