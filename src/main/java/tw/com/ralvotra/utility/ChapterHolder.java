package tw.com.ralvotra.utility;

/**
 * A top-level entry of a .syd book: its tag, and whether it is a node (folder) or a leaf.
 */
public class ChapterHolder {
    public String chapterName;
    public boolean isFolder;
}
