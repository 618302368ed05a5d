/*
 * Opens one renberio file at a time and answers lookups on its tree through a shared singleton.
 * openSydFile reads the header, builds the word book from the header's data position, decrypts the
 * STYLES leaf and parses it into a class-to-style map, and remembers the NDIMG and FRMTBL nodes.
 * The input stream stays open after opening because leaf payloads are read lazily later. Chapter,
 * topic and unit methods walk child lists, compare IDs case-insensitively and skip the reserved
 * tags. loadLeafData reads, decrypts and caches each leaf's bytes on its SyItem,
 * freeAllDataUnderNode drops them again, and callers must open a file before any query.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//
//  renberio(*.syd) wrapper
//
	
public class SydWrapper {
	/**
	 * Created eagerly. closeSydFile swaps in a fresh empty instance, so a caller still holding the
	 * old reference after a plain close keeps a closed wrapper.
	 */
	private static SydWrapper _sharedInstance = new SydWrapper();
	
	public static SydWrapper getSharedInstance() {
        return _sharedInstance;
	}
	
	//-----

	private boolean mIsSydOpened = false;  // a renberio(*.syd) file is opened ?
	/**
	 * Set only after a successful open; getCorrespondingMP3Filename derives the audio path from
	 * it.
	 */
	private String mSydFilename = null;
	/**
	 * The encSku passed to openSydFile, used as the prefix of the audio file name.
	 */
	private String mSku = null;
	
	/**
	 * Kept open for the whole session because leaf data is read on demand through
	 * mWordBook.getLeafData.
	 */
	private SyInputStream mInputStream = null;
	private SyWordBook<SyItem> mWordBook = null;
	
	/**
	 * STYLES leaf whose decrypted bytes are cached on its SyItem during open and decoded by
	 * getCssStyleData.
	 */
	private SyTreeNode<SyItem> mCssStylesNode = null;
	/**
	 * Filled by parseCssStyleData; keys are class names without the leading dot, values are the
	 * text between the braces.
	 */
	private Map<String, String> mCssStyleMap = new HashMap<String, String>();
	/**
	 * NDIMG node found with RWF_TYPE_HEAD_ONLY; getPictureImage searches under it and
	 * getPictureCount reads its mItem.
	 */
	private SyTreeNode<SyItem> mImageNode = null;
	private SyTreeNode<SyItem> mFrameTableNode = null;
	private int[] mFrameTableArray = null;
	
	//-----

	public static final int RWF_TYPE_ALL = 0;
	public static final int RWF_TYPE_HEAD_ONLY = 1;
	public static final int RWF_TYPE_DATA_ONLY = 2;
	public static final int RWF_TYPE_MASK = 15;

	/**
	 * Reserved root-level IDs that the chapter listings leave out.
	 */
	public static final String TAG_STYLES = "STYLES";
	public static final String TAG_FRMTBL = "FRMTBL";
	public static final String TAG_NDIMG = "NDIMG";
	public static final String TAG_TINFO = "TINFO";
	
	//-----

	public boolean isSydOpened() {
		return mIsSydOpened;
	}
	
    public SyWordBook<SyItem> getWordBook() {
        return mWordBook;
    }
	
	/**
	 * Returns false for a null filename, a missing file or a failed header or word book load. An
	 * already open file is closed first, so at most one file is open per wrapper.
	 */
	public boolean openSydFile(String filename, String encSku) {
		if (filename == null) {
			return false;
		}
		
		if (mIsSydOpened) {
			closeSydFile();
			// closeSydFile replaced the shared instance; this one opens the new file and is shared again.
			_sharedInstance = this;
		}
		
		boolean isOK = true;
		
		try {
            // A missing file throws FileNotFoundException, caught at the outer level, which makes
            // the method return false.
            mInputStream = new SyInputStream(filename);
			
			RenberioHeader renberioHeader = new RenberioHeader();
			
			try {
				// The header at offset 0 supplies the encode mode for the word book and the
				// position where the tree data starts.
				renberioHeader.load(mInputStream, 0);
				
				// The anonymous subclass supplies getT, the factory the word book uses to create a
				// SyItem for each entry it loads.
				SyWordBook<SyItem> wordBook = new SyWordBook<SyItem>(renberioHeader.mEncodeMode) {
					@Override
					public SyItem getT() {
						return new SyItem();
					}
				};
				
				// On failure closeSydFile clears all state before returning, so no half-built tree
				// is kept.
				isOK = wordBook.load(mInputStream, renberioHeader.mDataPosition, 0);
				
				if (!isOK) {
					closeSydFile();
					return false;
				}
				
				mWordBook = wordBook;
				
				mCssStylesNode = mWordBook.findNode(TAG_STYLES, RWF_TYPE_DATA_ONLY);
				if (mCssStylesNode != null) {
					SyItem cssStyleItem = mCssStylesNode.getData();
					// The raw leaf bytes are read from the stream and then decrypted in place with
					// the word book's encryption mode.
					byte[] styleData = mWordBook.getLeafData(cssStyleItem, mInputStream);
					SyDecrypt.decrypt(mWordBook.mEncMode, styleData);
					// A final NUL character (two zero bytes) is turned into a space before the
					// data is kept. No other byte changes, and the cached copy is what
					// getCssStyleData later decodes as UTF-16LE.
					if (styleData.length >= 2 && styleData[styleData.length - 2] == 0 && styleData[styleData.length - 1] == 0) {
						styleData[styleData.length - 2] = ' ';
					}
					cssStyleItem.mLeafData = styleData;
					
					// parse mCssStyleData...
					String cssStyleData = getCssStyleData();
					if (cssStyleData != null) {
						parseCssStyleData(cssStyleData);
					}
				}
				
				mImageNode = mWordBook.findNode(TAG_NDIMG, RWF_TYPE_HEAD_ONLY);
				
				// Stored for frame table access; only the node is kept here.
				mFrameTableNode = mWordBook.findNode(TAG_FRMTBL, RWF_TYPE_DATA_ONLY);
			} catch (RenberioException e1) {
				e1.printStackTrace();
				closeSydFile();
				return false;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isOK = false;
		}
		
		// The open flag and names are set only on success, so the query methods keep returning
		// null until a load has completed.
		if (isOK) {
			mIsSydOpened = true;
			mSydFilename = filename;
			mSku = encSku;
		}
		
		return isOK;
	}
	
	/**
	 * Resets every field, closes the stream (an IOException is only printed) and replaces the
	 * shared instance with a new empty one.
	 */
	public void closeSydFile() {
		mIsSydOpened = false;
		mSydFilename = null;
		mSku = null;
		
		if (mWordBook != null) {
			mWordBook = null;
		}
		
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mInputStream = null;
		}
		
		// re-init singleton
		_sharedInstance = new SydWrapper();
	}
	
    public String getSydFilename() {
		return mSydFilename;
	}
    
    public String getCorrespondingMP3Filename() {
        if (mSydFilename == null) {
            return null;
        }
        
        if (mSku == null) {
            return null;
        }
        
        // Example: filename "/a/b/book.syd" with SKU "X1" keeps "/a/b/book", the part before the
        // last dot, and appends "X1-01-04.mp3", giving "/a/b/bookX1-01-04.mp3".
        String mp3Name = String.format(Locale.getDefault(), "%s-01-04.mp3", mSku);
        int index = mSydFilename.lastIndexOf(".");
        String mp3Filename = mSydFilename.substring(0, index) + mp3Name;
        
        return mp3Filename;
    }
	
	//-----
	
	public int[] getFrameTableArray() {
		if (!mIsSydOpened) {
			return null;
		}
		
		return mFrameTableArray;
	}
	
	/**
	 * Decodes the STYLES bytes cached during open as UTF-16LE. It returns null when there is no
	 * STYLES node or when decoding throws.
	 */
	public String getCssStyleData() {
		if (mCssStylesNode == null) {
			return null;
		}
		
		String cssData = null;
		try {
			SyItem cssStyleItem = mCssStylesNode.getData();
			cssData = new String(cssStyleItem.mLeafData, "UTF-16LE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cssData;
	}
	
	/**
	 * Example: ".a{color:red}.b{x}" yields a→"color:red" and b→"x". After each entry the scan
	 * resumes past its closing brace, and a repeated name overwrites the earlier value.
	 */
	private void parseCssStyleData(String cssData) {
		if (cssData == null) {
			return;
		}
		
		mCssStyleMap.clear();
		
		int nParsePos = 0;
		
		// entries look like ".name{value}"
		while (true) {
			// Every pass moves nParsePos at least one character past a dot, so the loop ends when
			// no dot remains.
			nParsePos = cssData.indexOf(".", nParsePos);
			if (nParsePos < 0) {
				break;
			}
			
			nParsePos += 1;
			int posL1 = cssData.indexOf("{", nParsePos);
			// An empty name, as in ".{", or a dot with no later brace is skipped; the scan just
			// looks for the next dot.
			if (posL1 > nParsePos) {
				String key = cssData.substring(nParsePos, posL1);
				
				int posR1 = cssData.indexOf("}", posL1 + 1);
				// When the closing brace is missing, nParsePos stays just after the dot and the
				// next pass starts from there.
				if (posR1 > posL1) {
					String val = cssData.substring(posL1 + 1, posR1);
					mCssStyleMap.put(key, val);
					nParsePos = posR1 + 1;
				}
			}
		}
	}
	
	/**
	 * Returns null both when no styles were parsed and when the key is unknown.
	 */
	public String getCssStyleEntry(String key) {
		if (mCssStyleMap.size() == 0) {
			return null;
		}
		
		return mCssStyleMap.get(key);
	}
	
    public int getPictureCount() {
    	if (mImageNode == null) {
    		return 0;
    	}
    	
    	SyItem imageNodeItem = mImageNode.getData();
        if (imageNodeItem == null) {
        	return 0;
        }
        
        return imageNodeItem.mItem;
    }
	
	/**
	 * Finds the named leaf under NDIMG. When the item holds no cached bytes, it reads and decrypts
	 * them and decodes the first mSize bytes with BitmapFactory, which returns null for data it
	 * cannot decode.
	 */
	public Bitmap getPictureImage(String imageName) {
		if (mImageNode == null) {
			return null;
		}
		
		SyTreeNode<SyItem> imageLeaf = mWordBook.findNode(mImageNode, imageName, RWF_TYPE_DATA_ONLY);
		
		if (imageLeaf != null) {
			SyItem item = imageLeaf.getData();
			
			byte[] b = null;
			if (item.mLeafData == null) {
				b = mWordBook.getLeafData(item, mInputStream);
			}
			
			if (b != null) {
				SyDecrypt.decrypt(mWordBook.mEncMode, b);
				
				return BitmapFactory.decodeByteArray(b, 0, item.mSize);
			}
		}
		
		return null;
	}
	
    /**
     * Lists every root child, node or leaf, except the four reserved tags, and returns null
     * instead of an empty list.
     */
    public ArrayList<String> getArrayOfChapterNames() {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	
        SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
        if (rootNode == null) {
            return null;
        }
        
        ArrayList<String> chapterNames = new ArrayList<String>();
        
    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (item.mID.compareToIgnoreCase(TAG_STYLES) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_FRMTBL) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
        		continue;  // skip "TINFO" which is chapter info at root level
        	}
        	
        	chapterNames.add(item.mID);
		}
        
        if (chapterNames.size() == 0) {
        	chapterNames = null;
        }
        
        return chapterNames;
    }
    
    /**
     * Applies the same filter as getArrayOfChapterNames and also records whether each entry is a
     * node, so callers can tell folders from leaves.
     */
    public ArrayList<ChapterHolder> getArrayOfChapterHolders() {
    	// NOTE: Please check if chapterHolders != null
    	
        SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
        if (rootNode == null) {
            return null;
        }
        
        ArrayList<ChapterHolder> chapterHolders = new ArrayList<ChapterHolder>();
        
    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (item.mID.compareToIgnoreCase(TAG_STYLES) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_FRMTBL) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
        		continue;
        	}
        	if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
        		continue;  // skip "TINFO" which is chapter info at root level
        	}
        	
        	ChapterHolder ch = new ChapterHolder();
        	ch.chapterName = item.mID;
        	ch.isFolder = SyItem.isNode(item);
        	
        	chapterHolders.add(ch);
		}
        
        if (chapterHolders.size() == 0) {
        	chapterHolders = null;
        }
        
        return chapterHolders;
    }
    
    /**
     * chapterIndex is counted as findChapterNodeWithIndex counts it. The chapter's TINFO leaf is
     * loaded and cached if needed, then decoded as UTF-16LE.
     */
    public String getChapterInfoData(int chapterIndex) {   	
        if (!mIsSydOpened) {
            return null;
        }
    	
    	SyTreeNode<SyItem> chapterNode = findChapterNodeWithIndex(chapterIndex);
    	if (chapterNode == null) {
    		return null;
    	}

 	   	SyTreeNode<SyItem> tInfoLeaf = findChildLeaf(TAG_TINFO, chapterNode);
 	   	if (tInfoLeaf == null) {
 	   		return null;
 	   	}

 	   	boolean loaded = loadLeafData(tInfoLeaf);
		if (!loaded) {
			return null;
		}
    	
    	byte[] chapterData = getLeafData(tInfoLeaf);
    	
    	String leafData = null;
    	try {
    		leafData = new String(chapterData, "UTF-16LE");
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return leafData;
    }
    
    /**
     * Returns the first child that is a node and whose ID matches case-insensitively; leaves with
     * the same ID are ignored.
     */
    public SyTreeNode<SyItem> findChildNode(String nodeID, SyTreeNode<SyItem> baseNode) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	if (baseNode == null) {
    		return null;
    	}
    	
        ArrayList<SyTreeNode<SyItem>> children = baseNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(nodeID) == 0) {
        			return treeNode;
        		}
        	}
		}
        
        return null;
    }
    
    /**
     * Mirror of findChildNode that matches only leaf children.
     */
    public SyTreeNode<SyItem> findChildLeaf(String leafID, SyTreeNode<SyItem> baseNode) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	if (baseNode == null) {
    		return null;
    	}
    	
        ArrayList<SyTreeNode<SyItem>> children = baseNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (!SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(leafID) == 0) {
        			return treeNode;
        		}
        	}
		}
        
        return null;
    }
    
    /**
     * Same search as findChildNode, starting from the root of the word book.
     */
    public SyTreeNode<SyItem> findChapterNode(String chapterID) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	
        SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
        if (rootNode == null) {
            return null;
        }
        
    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(chapterID) == 0) {
        			return treeNode;
        		}
        	}
		}
        
        return null;
    }
    
    /**
     * Same search as findChildLeaf, starting from the root of the word book.
     */
    public SyTreeNode<SyItem> findChapterLeaf(String chapterID) {   	
        if (!mIsSydOpened) {
            return null;
        }
    	
    	SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
    	if (rootNode == null) {
    		return null;
    	}
    	
    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (!SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(chapterID) == 0) {
        			return treeNode;
        		}
        	}
		}
        
        return null;
    }
    
    /**
     * Counts only root children that are nodes, skipping NDIMG and TINFO. Example: root children
     * [STYLES leaf, A node, NDIMG node, B node] give index 0 for A and 1 for B. Root leaves are
     * not counted here, though they appear in getArrayOfChapterNames.
     */
    public SyTreeNode<SyItem> findChapterNodeWithIndex(int chapterIndex) {  	
        if (!mIsSydOpened) {
            return null;
        }
    	
    	SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
    	if (rootNode == null) {
    		return null;
    	}
    	
    	int count = 0;
    	ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
            		continue;
            	}
            	if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
            		continue;
            	}
        		
        		if (count == chapterIndex) {
        			return treeNode;
        		}
        		count += 1;
        	}
		}
        
        return null;
    }
    
    /**
     * Inverse of findChapterNodeWithIndex with the same counting; it returns -1 when the file is
     * not open or no node matches.
     */
    public int getChapterIndex(String chapterID) {    	
        if (!mIsSydOpened) {
            return -1;
        }
    	
    	SyTreeNode<SyItem> rootNode = mWordBook.getRootNode();
    	if (rootNode == null) {
    		return -1;
    	}
    	
    	int count = 0;
        ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
            		continue;
            	}
            	if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
            		continue;
            	}
            	
        		if (item.mID.compareToIgnoreCase(chapterID) == 0) {
        			return count;
        		}
        		count += 1;
        	}
		}
        
        return -1;
    }
    
    public boolean loadChapterData(SyTreeNode<SyItem> chapterNode) {
    	if (!mIsSydOpened) {
    		return false;
    	}
    	if (chapterNode == null) {
    		return false;
    	}
    	
    	return loadAllDataUnderNode(chapterNode);
    }
    
    /**
     * Recurses into child nodes and loads every leaf. It returns true for any non-null node
     * whatever the individual loads return.
     */
    public boolean loadAllDataUnderNode(SyTreeNode<SyItem> parentNode) {
    	if (parentNode == null) {
    		return false;
    	}
    	
    	ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
    	for (SyTreeNode<SyItem> treeNode : children) {
			if (SyItem.isNode(treeNode.getData())) {
				loadAllDataUnderNode(treeNode);
			} else {
				loadLeafData(treeNode);
			}
		}
    	
    	return true;
    }
    
    /**
     * Reads and decrypts the leaf only when nothing is cached, so repeated calls touch the stream
     * once. It returns false for a node item.
     */
    public boolean loadLeafData(SyTreeNode<SyItem> leafNode) {
    	if (leafNode == null) {
    		return false;
    	}
    	
    	SyItem treeNodeItem = leafNode.getData();
    	if (SyItem.isNode(treeNodeItem)) {
    		return false;
    	}
    	
    	if (treeNodeItem.mLeafData == null) {
    		byte[] b = mWordBook.getLeafData(treeNodeItem, mInputStream);
    		SyDecrypt.decrypt(mWordBook.mEncMode, b);
    		treeNodeItem.mLeafData = b;
    	}
    	
    	return true;
    }
    
    /**
     * Never reads from the stream; it returns null until loadLeafData has cached the bytes.
     */
    public byte[] getLeafData(SyTreeNode<SyItem> leafNode) {
    	if (leafNode == null) {
    		return null;
    	}
    	
    	SyItem treeNodeItem = leafNode.getData();
    	
    	if (SyItem.isNode(treeNodeItem)) {
    		return null;
    	}
    	
    	return treeNodeItem.mLeafData;
    }
    
    public boolean freeChapterData(SyTreeNode<SyItem> chapterNode) {
    	if (!mIsSydOpened) {
    		return false;
    	}
    	if (chapterNode == null) {
    		return false;
    	}
    	
    	return freeAllDataUnderNode(chapterNode);
    }
    
    /**
     * Drops cached leaf bytes throughout the subtree, leaving the tree shape intact; a later
     * loadLeafData reads them from the stream again.
     */
    public boolean freeAllDataUnderNode(SyTreeNode<SyItem> parentNode) {
    	if (parentNode == null) {
    		return false;
    	}
    	
    	ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
    	for (SyTreeNode<SyItem> treeNode : children) {
    		SyItem item = treeNode.getData();
			if (SyItem.isNode(item)) {
				freeAllDataUnderNode(treeNode);
			} else {
				item.mLeafData = null;
			}
		}
    	
    	return true;
    }
    
    public boolean loadTopicData(SyTreeNode<SyItem> topicNode) {
    	if (!mIsSydOpened) {
    		return false;
    	}
    	if (topicNode == null) {
    		return false;
    	}
    	
    	return loadAllDataUnderNode(topicNode);
    }

    /**
     * Loads the leaf on demand if it is not cached, then decodes it as UTF-16LE; a node yields
     * null.
     */
    public String getTopicData(SyTreeNode<SyItem> topicNode) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	if (topicNode == null) {
    		return null;
    	}
        
        SyItem topicNodeItem = topicNode.getData();
        
        if (SyItem.isNode(topicNodeItem)) {
        	// topicNode cannot be node type...
        	return null;
        }
        
        if (topicNodeItem.mLeafData == null) {
        	// topic node data not loaded yet...
        	boolean succeed = loadLeafData(topicNode);
        	if (!succeed) {
        		return null;
        	}
        }
        
        String leafData = null;
    	try {
    		leafData = new String(topicNodeItem.mLeafData, "UTF-16LE");
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return leafData;
    }
    
    /**
     * Collects the IDs of the leaf children except TINFO, in tree order, and returns null instead
     * of an empty list.
     */
    public ArrayList<String> getArrayOfUnitWords(SyTreeNode<SyItem> topicNode) {   	
        if (!mIsSydOpened) {
            return null;
        }
    	
    	if (topicNode == null) {
    		return null;
    	}
    	
    	ArrayList<String> unitWords = new ArrayList<String>();
        
    	ArrayList<SyTreeNode<SyItem>> children = topicNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (SyItem.isNode(item)) {
        		continue;
        	}
        	
        	if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
        		continue;
        	}
        	
        	unitWords.add(item.mID);
		}
        
        if (unitWords.size() == 0) {
        	unitWords = null;
        }
        
        return unitWords;
    }
    
    /**
     * Returns the first leaf child whose ID matches case-insensitively; child nodes are never
     * returned.
     */
    public SyTreeNode<SyItem> findUnitWord(String unitID, SyTreeNode<SyItem> topicNode) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	if (topicNode == null) {
    		return null;
    	}
    	
        ArrayList<SyTreeNode<SyItem>> children = topicNode.getChildren();
        for (SyTreeNode<SyItem> treeNode : children) {
        	SyItem item = treeNode.getData();
        	
        	if (!SyItem.isNode(item)) {
        		if (item.mID.compareToIgnoreCase(unitID) == 0) {
        			return treeNode;
        		}
        	}
		}
        
        return null;
    }
    
    public String getUnitName(SyTreeNode<SyItem> unitNode) {
    	if (!mIsSydOpened) {
    		return null;
    	}
    	if (unitNode == null) {
    		return null;
    	}
        
        SyItem unitNodeItem = unitNode.getData();
        
        return unitNodeItem.mID;
    }
    
    /**
     * Same steps as getChapterInfoData, applied to a given unit node instead of a chapter index.
     */
    public String getTInfoOfUnit(SyTreeNode<SyItem> unitNode) {   	
        if (!mIsSydOpened) {
            return null;
        }
    	
    	if (unitNode == null) {
    		return null;
    	}
 	   	
 	   	SyTreeNode<SyItem> tInfoLeaf = findChildLeaf(TAG_TINFO, unitNode);
 	   	if (tInfoLeaf == null) {
 	   		return null;
 	   	}

 	   	boolean loaded = loadLeafData(tInfoLeaf);
		if (!loaded) {
			return null;
		}
    	
    	byte[] leafData = getLeafData(tInfoLeaf);
    	
    	String tInfo = null;
    	try {
    		tInfo = new String(leafData, "UTF-16LE");
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return tInfo;
    }
}
