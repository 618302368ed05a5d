/*
 * Holds three strings for one grammar item: name, content, test ID.
 */
package tw.com.renberio.dangdai;

public class GrammarItemInfo {
    String itemName;
    String itemContent;
    String testID;
}
