/*
 * Field holder for one book's IDs, names, times and content-ready flag; the copy constructor
 * copies every field, sharing the same String references.
 */
package tw.com.renberio.dangdai;

public class BookItem {
    String bookID;
    String bookSku;
    String bookTitleName;
    String bookIconName;
    String purchaseTime;
    boolean isContentReady;
    String readingTime;

    public BookItem() {
    }

    public BookItem(BookItem src) {
        bookID = src.bookID;
        bookSku = src.bookSku;
        bookTitleName = src.bookTitleName;
        bookIconName = src.bookIconName;
        purchaseTime = src.purchaseTime;
        isContentReady = src.isContentReady;
        readingTime = src.readingTime;
    }
}
