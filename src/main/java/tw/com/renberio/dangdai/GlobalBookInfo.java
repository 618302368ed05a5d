package tw.com.renberio.dangdai;

/**
 * Plain holder for one catalogue entry. Its fields are package-private and set directly.
 */
public class GlobalBookInfo {
    String productID;
    String volumeID; // To indicate which volume ID this book belongs to
    String bookTitle;
    String bookDescription;
    String bookSku;
    int numberOfLessons; // Total number of lessons in this book
    int beginLessonNo; // Indicate which lesson no begins
}
