/*
 * Plain holder of twelve package-visible String fields and one int, vocOrder; it declares no
 * methods.
 */
package tw.com.renberio.dangdai;

public class BookNewWordInfo {
    String id;
    String entrySC;
    String entryTC;
    String displaySC;
    String displayTC;
    String pinyin;
    String zhuyin;
    String explanation;
    String partofspeech;
    String characterIDs;
    String notes;
    String category;
    int vocOrder;
}
