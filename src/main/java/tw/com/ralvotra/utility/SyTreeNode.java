package tw.com.ralvotra.utility;

import java.util.ArrayList;

/**
 * One item of a .syd tree and its children in file order (empty for a leaf).
 */
public class SyTreeNode<T> {

    private final T mData;
    private final ArrayList<SyTreeNode<T>> mChildren = new ArrayList<SyTreeNode<T>>();

    public SyTreeNode(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    public ArrayList<SyTreeNode<T>> getChildren() {
        return mChildren;
    }
}
