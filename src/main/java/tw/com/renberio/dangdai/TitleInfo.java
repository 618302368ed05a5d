/*
 * Mutable node in a title tree, holding its name, child titles, open and folder flags, depth,
 * tree-node links and a sentence index.
 */
package tw.com.renberio.dangdai;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;

public class TitleInfo {
    public String titleName;
    public ArrayList<TitleInfo> arrayOfTitles;
    public boolean isOpen;
    public boolean isFolder;
    public int level;
    public SyTreeNode<SyItem> titleNode;
    public SyTreeNode<SyItem> parentNode;

    public int sentenceIndex;
}
