package tw.com.renberio.dangdai;

public class BookmarkInfo {
    /**
     * orgText is shown for traditional Chinese, org2Text otherwise.
     */
    String orgText;
    String org2Text;
    String trlText;
    /**
     * Sentence index within the lesson
     */
    int sentenceIndex;
}
