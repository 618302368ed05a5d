/*
 * Plain holder of four package-visible String fields; it declares no methods.
 */
package tw.com.renberio.dangdai;

public class BookMenuInfo {
    String menuID;
    String english;
    String zhHans;
    String zhHant;
}
