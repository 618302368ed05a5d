package tw.com.renberio.dangdai;

/**
 * Plain holder with package-private fields, filled and read directly within this package.
 */
public class PracticeCatalogInfo {
    String     menuID;         // content ID
    String     menuName;       // category name
    int     contentFlag;    // content type flag
}
