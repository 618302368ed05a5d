package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The item tree of an open .syd file. load reads only the item headers (through
 * SyItemInputStream.readSyItem); leaf data is read later with getLeafData, still encoded with
 * mEncMode.
 */
public abstract class SyWordBook<T extends SyItem> {

    int mEncMode;
    private SyTreeNode<T> mRootNode = null;

    public SyWordBook(int encMode) {
        mEncMode = encMode;
    }

    /** A new, empty item for each header that load reads. */
    public abstract T getT();

    /**
     * Builds the tree from the root node item at dataPos of in's file, which is opened a second
     * time as a SyItemInputStream so that readSyItem does the reading. Returns false when an item
     * is invalid or the file ends before all counted children are read.
     */
    public boolean load(SyInputStream in, long dataPos, int flag) throws FileNotFoundException {
        SyItemInputStream items = new SyItemInputStream(in.getPath());
        try {
            items.seek(dataPos);
            SyTreeNode<T> root = readNode(items, flag);
            if (root == null || !SyItem.isNode(root.getData())) {
                return false;
            }
            mRootNode = root;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                items.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // reads one item and, for a node, its mItem children; null when anything is missing
    private SyTreeNode<T> readNode(SyItemInputStream items, int flag) throws IOException {
        T item = getT();
        if (!items.readSyItem(item, flag)) {
            return null;
        }
        SyTreeNode<T> node = new SyTreeNode<T>(item);
        if (SyItem.isNode(item)) {
            for (item.mItemCount = 0; item.mItemCount < item.mItem; item.mItemCount++) {
                SyTreeNode<T> child = readNode(items, flag);
                if (child == null) {
                    return null;
                }
                node.getChildren().add(child);
            }
        }
        return node;
    }

    public SyTreeNode<T> getRootNode() {
        return mRootNode;
    }

    public SyTreeNode<T> findNode(String id, int flag) {
        return findNode(mRootNode, id, flag);
    }

    /**
     * First item in pre-order from base (base included) whose id equals id, ignoring case, and
     * whose type fits flag &amp; 15: 1 (head only) nodes, 2 (data only) leaves, anything else both.
     */
    public SyTreeNode<T> findNode(SyTreeNode<T> base, String id, int flag) {
        if (base == null || id == null) {
            return null;
        }
        T item = base.getData();
        int filter = flag & SydWrapper.RWF_TYPE_MASK;
        boolean typeFits = filter == SydWrapper.RWF_TYPE_HEAD_ONLY ? SyItem.isNode(item)
                : filter == SydWrapper.RWF_TYPE_DATA_ONLY ? !SyItem.isNode(item) : true;
        if (typeFits && item.mID.compareToIgnoreCase(id) == 0) {
            return base;
        }
        for (SyTreeNode<T> child : base.getChildren()) {
            SyTreeNode<T> found = findNode(child, id, flag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A new array of the leaf's still-encoded bytes, read from in; null on an I/O error. */
    public byte[] getLeafData(T item, SyInputStream in) {
        byte[] b = new byte[item.mSize];
        try {
            in.seek(item.mPosition);
            in.read(b);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return b;
    }
}
