/*
 * Holds a fixed catalog of books keyed by book ID. It answers lookups between book IDs, product
 * IDs, volume IDs, descriptions and cover drawables, and keeps per-lesson counts in shared
 * preferences. The constructor fills a TreeMap using indexes into the retail ID array, plus one
 * trial entry under its own ID, so the array and the map must stay in step. Volume IDs of the form
 * bNNvNN link the two sides: static helpers build them from book and lesson numbers, and instance
 * methods scan the map for entries that carry them. Each count is stored under a key prefix plus
 * the lesson ID.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GlobalBookHelper {

    /**
     * Sentinel ID that is not in the catalog; getBookCoverResourceID matches it without regard to
     * case and gives it its own cover.
     */
    public final static String COMING_SOON_ID = "ComingSoon";

    /**
     * Created eagerly when the class loads, so the catalog is filled before the first
     * getSharedInstance call. The constructor stays public, though, and any other instance builds
     * its own separate map.
     */
    private static GlobalBookHelper _sharedInstance = new GlobalBookHelper();
    public static GlobalBookHelper getSharedInstance() {
        return _sharedInstance;
    }
    /**
     * Book ID to metadata. A TreeMap keeps keys in ascending order, which fixes which ID
     * getBookIDsOfVolumeID lists first.
     */
    private TreeMap<String, GlobalBookInfo> mMapBookIDToBookInfo = new TreeMap<>();
    
    /**
     * Order matters: index 0 is Book1-1 and index 8 is Book3-3, because the constructor keys each
     * entry by its position here. The trial ID is deliberately absent, so retail-only lookups
     * never return it.
     */
    private String [] mArrayOfRetailBookIDs = {"MBLCECC002", "MBLCECC003", "MBLCECC004", "MBLCECC005", "MBLCECC006", "MBLCECC007",
        "MBLCECC008",  "MBLCECC009", "MBLCECC010"};
    
    /**
     * Case-insensitive match against the ID held in string resources; bookID must be non-null.
     */
    public static boolean isBuildInBook(Context context, String bookID) {
        return bookID.compareToIgnoreCase(context.getString(R.string.buildin_book_bid)) == 0;
    }
    
    public static String getBuildInBookID(Context context) {
        return context.getString(R.string.buildin_book_bid);
    }
    
    /**
     * Each entry's beginLessonNo and numberOfLessons must agree with the grouping in
     * getVolumeIDFromBook. For example, Book3-2 starts at lesson 5 with 4 lessons, and (5-1)/4+1 =
     * 2 gives b03v02, its volumeID.
     */
    public GlobalBookHelper() {
        GlobalBookInfo bookInfo;
        bookInfo = new GlobalBookInfo();
        bookInfo.productID = null;
        bookInfo.volumeID = "b01v01";
        bookInfo.bookTitle = "DangDai Trial";
        bookInfo.bookDescription = "Trial: Lesson 1 to 3, Volume 1";
        bookInfo.bookSku = "4719180217721";
        bookInfo.numberOfLessons = 3;
        bookInfo.beginLessonNo = 1;
        // The trial entry has a null productID and shares volume b01v01 with the first retail
        // book.
        mMapBookIDToBookInfo.put("MBLCECC001", bookInfo);
        
        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book1_1";
        bookInfo.volumeID = "b01v01";
        bookInfo.bookTitle = "DangDai Book1-1";
        bookInfo.bookDescription = "Contents: Lesson 1 to 5, Volume 1";
        bookInfo.bookSku = "4719180217738";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 1;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[0], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book1_2";
        bookInfo.volumeID = "b01v02";
        bookInfo.bookTitle = "DangDai Book1-2";
        bookInfo.bookDescription = "Contents: Lesson 6 to 10, Volume 1";
        bookInfo.bookSku = "4719180217745";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 6;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[1], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book1_3";
        bookInfo.volumeID = "b01v03";
        bookInfo.bookTitle = "DangDai Book1-3";
        bookInfo.bookDescription = "Contents: Lesson 11 to 15, Volume 1";
        bookInfo.bookSku = "4719180217752";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 11;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[2], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book2_1";
        bookInfo.volumeID = "b02v01";
        bookInfo.bookTitle = "DangDai Book2-1";
        bookInfo.bookDescription = "Contents: Lesson 1 to 5, Volume 2";
        bookInfo.bookSku = "4719180227836";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 1;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[3], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book2_2";
        bookInfo.volumeID = "b02v02";
        bookInfo.bookTitle = "DangDai Book2-2";
        bookInfo.bookDescription = "Contents: Lesson 6 to 10, Volume 2";
        bookInfo.bookSku = "4719180227843";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 6;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[4], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book2_3";
        bookInfo.volumeID = "b02v03";
        bookInfo.bookTitle = "DangDai Book2-3";
        bookInfo.bookDescription = "Contents: Lesson 11 to 15, Volume 2";
        bookInfo.bookSku = "4719180227850";
        bookInfo.numberOfLessons = 5;
        bookInfo.beginLessonNo = 11;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[5], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book3_1";
        bookInfo.volumeID = "b03v01";
        bookInfo.bookTitle = "DangDai Book3-1";
        bookInfo.bookDescription = "Contents: Lesson 1 to 4, Volume 3";
        bookInfo.bookSku = "4719180234810";
        bookInfo.numberOfLessons = 4;
        bookInfo.beginLessonNo = 1;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[6], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book3_2";
        bookInfo.volumeID = "b03v02";
        bookInfo.bookTitle = "DangDai Book3-2";
        bookInfo.bookDescription = "Contents: Lesson 5 to 8, Volume 3";
        bookInfo.bookSku = "4719180234827";
        bookInfo.numberOfLessons = 4;
        bookInfo.beginLessonNo = 5;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[7], bookInfo);

        bookInfo = new GlobalBookInfo();
        bookInfo.productID = "dangdai.book3_3";
        bookInfo.volumeID = "b03v03";
        bookInfo.bookTitle = "DangDai Book3-3";
        bookInfo.bookDescription = "Contents: Lesson 9 to 12, Volume 3";
        bookInfo.bookSku = "4719180234834";
        bookInfo.numberOfLessons = 4;
        bookInfo.beginLessonNo = 9;
        mMapBookIDToBookInfo.put(mArrayOfRetailBookIDs[8], bookInfo);
    }

    /**
     * Books 1 and 2 group lessons in fives and every other book in fours, using integer division.
     * For example, (1, 7) gives (7-1)/5+1 = 2, which is "b01v02", and (3, 9) gives 8/4+1 = 3,
     * which is "b03v03". Locale.US keeps the digits ASCII.
     */
    public static String getVolumeIDFromBook(int bookNo, int lessonNo) {
        if (1 == bookNo || 2 == bookNo) {
            return String.format(Locale.US, "b%02dv%02d", bookNo, (lessonNo - 1) / 5 + 1);
        } else if (3 == bookNo) {
            return String.format(Locale.US, "b%02dv%02d", bookNo, (lessonNo - 1) / 4 + 1);
        } else {
            return String.format(Locale.US, "b%02dv%02d", bookNo, (lessonNo - 1) / 4 + 1);
        }
    }

    /**
     * Reads the book number from characters 1–2 and the lesson number from characters 4–5.
     * Characters 1–2 of "02" and 4–5 of "07" give b02v02. Non-digits there make Integer.valueOf
     * throw NumberFormatException, while a null or short ID returns null.
     */
    public static String getVolumeIDFromLessonID(String lessonId) {
        if (null != lessonId && lessonId.length() >= 6) {
            return getVolumeIDFromBook(Integer.valueOf(lessonId.substring(1, 3)), Integer.valueOf(lessonId.substring(4, 6)));
        }
        return null;
    }

    public String getFirstRetailBookID(){
        return mArrayOfRetailBookIDs[0];
    }
    
    /**
     * Returns a new list on each call, so callers can change it without touching the array.
     */
    public ArrayList<String> getArrayOfRetailBookIDs(){
        return new ArrayList<String>(Arrays.asList(mArrayOfRetailBookIDs));
    }
    
    /**
     * Case-insensitive linear search; returns -1 when the ID is not a retail book. bid must be
     * non-null.
     */
    public int getIndexOfRetailBookID(String bid) {
        for (int i=0; i<mArrayOfRetailBookIDs.length; i++) {
            if (bid.compareToIgnoreCase(mArrayOfRetailBookIDs[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for a null volumeID and an empty list when nothing matches. Several books can
     * share a volume: "b01v01" matches both MBLCECC001 and MBLCECC002, listed in that key order.
     */
    public ArrayList<String> getBookIDsOfVolumeID(String volumeID) {
        if (null == volumeID) {
            return null;
        }
        ArrayList<String> arrAllBid = new ArrayList<>();
        for (Map.Entry<String, GlobalBookInfo> entry : mMapBookIDToBookInfo.entrySet()) {
            if (volumeID.compareToIgnoreCase(entry.getValue().volumeID) == 0) {
                arrAllBid.add(entry.getKey());
            }
        }
        return arrAllBid;
    }

    /**
     * Because of the TreeMap ordering, "b01v01" returns the trial ID MBLCECC001 rather than the
     * first retail book.
     */
    public String getFirstBookIDOfVolumeID(String volumeID) {
        ArrayList<String> arrAllBid = getBookIDsOfVolumeID(volumeID);
        if (null != arrAllBid && arrAllBid.size() > 0) {
            return arrAllBid.get(0);
        }
        return null;
    }
    
    /**
     * Only retail IDs are searched, so the trial entry, whose productID is null, is never
     * compared. Matching ignores case.
     */
    public String getBookIDFromProductID(String productID) {
        for (String bid : mArrayOfRetailBookIDs) {
            GlobalBookInfo bookInfo = mMapBookIDToBookInfo.get(bid);
            if ( bookInfo != null && bookInfo.productID.compareToIgnoreCase(productID) == 0 ) {
                return bid;
            }
        }
        return null;
    }
    
    /**
     * Exact, case-sensitive map lookup, unlike the case-insensitive comparisons elsewhere. It
     * returns the stored instance itself, so changes to its fields change the catalog.
     */
    public GlobalBookInfo getBookInfoFromBookID(String bookID) {
        if ( bookID == null ) {
            return null;
        }
        return mMapBookIDToBookInfo.get(bookID);
    }
    
    public String getProductIDFromBookID(String bookID) {
        if ( bookID == null ) {
            return null;
        }
        GlobalBookInfo bookInfo = mMapBookIDToBookInfo.get(bookID);
        if ( bookInfo == null ) {
            return null;
        } else {
            return bookInfo.productID;
        }
    }
    
    public String getBookDescriptionFromBookID(String bookID) {
        if ( bookID == null ) {
            return null;
        }
        GlobalBookInfo bookInfo = mMapBookIDToBookInfo.get(bookID);
        if ( bookInfo == null ) {
            return null;
        } else {
            return bookInfo.bookDescription;
        }
    }

    /**
     * Book IDs must match exactly, including case, while the sentinel ignores case. Any other ID
     * falls back to the default cover. bid must be non-null.
     */
    public int getBookCoverResourceID(String bid) {
        if (bid.compareTo("MBLCECC001") == 0) {
            return R.drawable.book_trial;
        } else if (bid.compareTo("MBLCECC002") == 0) {
            return R.drawable.book1_1;
        } else if (bid.compareTo("MBLCECC003") == 0) {
            return R.drawable.book1_2;
        } else if (bid.compareTo("MBLCECC004") == 0) {
            return R.drawable.book1_3;
        } else if (bid.compareTo("MBLCECC005") == 0) {
            return R.drawable.book2_1;
        } else if (bid.compareTo("MBLCECC006") == 0) {
            return R.drawable.book2_2;
        } else if (bid.compareTo("MBLCECC007") == 0) {
            return R.drawable.book2_3;
        } else if (bid.compareTo("MBLCECC008") == 0) {
            return R.drawable.book3_1;
        } else if (bid.compareTo("MBLCECC009") == 0) {
            return R.drawable.book3_2;
        } else if (bid.compareTo("MBLCECC010") == 0) {
            return R.drawable.book3_3;
        } else if (bid.compareToIgnoreCase(COMING_SOON_ID) == 0) { // "ComingSoon"
            return R.drawable.storebook_coming;
        } else {
            return R.drawable.book_default;
        }
    }

    /**
     * Every lesson count lives in one preferences file, under these prefixes followed by the
     * lesson ID.
     */
    private static String LESSON_INFOS = "LessonInfos";
    private static String SENTENCE_NUMBER = "SentenceNumber";
    private static String PRACTICE_QUESTION_COUNT = "PracticeQCount";
    private static String VOCABULARY_NUMBER = "VocabularyNumber";

    /**
     * Returns 0 when no count has been stored for this lesson.
     */
    public int getTotalNumberOfSentences(Context context, String lessonID) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        return preferences.getInt(SENTENCE_NUMBER + lessonID, 0);
    }

    public void setTotalNumberOfSentences(Context context, String lessonID, int total) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        String key = SENTENCE_NUMBER + lessonID;
        // Writes only when the value differs from what is stored. Storing 0 for an unknown lesson
        // therefore writes nothing, and the getter still returns 0.
        if (total != preferences.getInt(key, 0)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, total);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    public int getTotalNumberOfPracticeQuestions(Context context, String lessonID) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        return preferences.getInt(PRACTICE_QUESTION_COUNT + lessonID, 0);
    }

    public void setTotalNumberOfPracticeQuestions(Context context, String lessonID, int total) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        String key = PRACTICE_QUESTION_COUNT + lessonID;
        if (total != preferences.getInt(key, 0)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, total);
            editor.apply();
        }
    }

    public int getTotalNumberOfVocabularies(Context context, String lessonID) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        return preferences.getInt(VOCABULARY_NUMBER + lessonID, 0);
    }

    public void setTotalNumberOfVocabularies(Context context, String lessonID, int total) {
        SharedPreferences preferences = context.getSharedPreferences(LESSON_INFOS, Context.MODE_PRIVATE);
        String key = VOCABULARY_NUMBER + lessonID;
        if (total != preferences.getInt(key, 0)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, total);
            editor.apply();
        }
    }

}
