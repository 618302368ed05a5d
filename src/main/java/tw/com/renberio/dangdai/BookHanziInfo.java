/*
 * Package-private field holder for one Hanzi entry, with no methods.
 */
package tw.com.renberio.dangdai;

public class BookHanziInfo {
    String id;
    String mediaID;
    String radical;
    int strokeNo;
    String entryTC;
    String pinyin;
    String zhuyin;
    String mp3;
}
