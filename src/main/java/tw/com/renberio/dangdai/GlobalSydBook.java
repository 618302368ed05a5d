/*
 * Keeps one shared, process-wide view of the open book: which book and SKU are open, the chosen
 * Chinese script, and a tree of TitleInfo records built from the SydWrapper chapter list.
 * openSydFile must succeed before the lookups work, because every grammar, culture, lesson-text
 * and lesson-navigation method searches mArrayOfChapterInfo by chapter name, ignoring case. Those
 * lookups read leaf bytes through SydWrapper's shared instance and decode them as UTF-16LE.
 * parsingContent turns decoded lesson text into timed sentence records, one per wavetime tag.
 */
package tw.com.renberio.dangdai;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.ChapterHolder;
import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class GlobalSydBook {
	
	/**
	 * closeSydFile replaces this reference, so later getSharedInstance calls get a fresh object
	 * with an empty chapter list and mode 0, while references fetched earlier keep the old object.
	 */
	private static GlobalSydBook _sharedInstance = new GlobalSydBook();
	
	private boolean 	mIsOpen = false;
	private String		mBookID  = null;
	private String		mBookSku = null;
	
	/**
	 * One entry per chapter holder, in the order SydWrapper returns them; folder entries carry
	 * their nested titles in arrayOfTitles.
	 */
	private ArrayList<TitleInfo> mArrayOfChapterInfo = new ArrayList<TitleInfo>();

	private int mChineseMode = 0;		// '0' for Traditional Chinese, '1' for Simplified Chinese
	
    private static final String TAG_LESSON_TEXT = "DIALTASC";

    private static final String TAG_GRAMMAR_HTML = "GRAM_HTML";
    private static final String TAG_GRAMMAR_TC = "LANG_ZH-HANT";
    private static final String TAG_GRAMMAR_SC = "LANG_ZH-HANS";

    private static final String TAG_CULTURE_HTML = "CLT_HTML";
    /**
     * Each English culture tag is chosen by the same script flag as the Chinese one: LANG_EN goes
     * with traditional and LANG_EN_ZH-HANS with simplified.
     */
    private static final String TAG_CULTURE_EN_TC = "LANG_EN";
    private static final String TAG_CULTURE_EN_SC = "LANG_EN_ZH-HANS";
    private static final String TAG_CULTURE_TC = "LANG_ZH-HANT";
    private static final String TAG_CULTURE_SC = "LANG_ZH-HANS";

    public static GlobalSydBook getSharedInstance()
	{
		return _sharedInstance;
	}
	
	/**
	 * Rebuilds the chapter list from scratch on every successful open; returns false and clears
	 * the open state when the file is missing or SydWrapper cannot open it, leaving the previous
	 * chapter list untouched.
	 */
	public boolean openSydFile(String path, String bookID, String bookSku)
	{
		SydWrapper syd = SydWrapper.getSharedInstance();

		boolean res = false;
		if (FileUtility.isFileExist(path) && syd.openSydFile(path, bookSku)) {
            ArrayList<ChapterHolder> items = syd.getArrayOfChapterHolders();
            mArrayOfChapterInfo.clear();
            for (int i = 0; i < items.size(); ++i) {
                ChapterHolder chapter = items.get(i);
                TitleInfo title = new TitleInfo();
                title.titleName = chapter.chapterName;
                title.isFolder = chapter.isFolder;
                title.isOpen = false;
                // Top-level chapters are level 0, so their children built below start at level 1.
                title.level = 0;
                if (chapter.isFolder) {
                    // find the section node:
                    SyTreeNode<SyItem> sectionNode = syd.findChapterNode(chapter.chapterName);
                    if (sectionNode != null) {
                        title.titleNode = sectionNode;
                        syd.loadAllDataUnderNode(sectionNode);
                        // Data under the section is loaded before its titles are walked, so the
                        // whole subtree is read once at open time.
                        title.arrayOfTitles = getArrayOfTitleInfos(sectionNode, 0);
                    }
                }
                else {
                    SyTreeNode<SyItem> leaf = syd.findChapterLeaf(chapter.chapterName);
                    if (leaf != null) {
                        title.titleNode = leaf;
                        syd.loadLeafData(leaf);
                    }
                }
                mArrayOfChapterInfo.add(title);
            }
			res = true;
		} 
		
		// The ID and SKU are only replaced on success; on failure the previous values stay but
		// isBookOpened reports false.
		mIsOpen = res;
		if (mIsOpen) {
			mBookID  = bookID;
			mBookSku = bookSku;
		}
		
		return res;
	}
	
	public void closeSydFile()
	{
		SydWrapper.getSharedInstance().closeSydFile();
		mIsOpen = false;
		mBookID = null;
		mBookSku = null;
		
		// Replacing the singleton also drops the chapter list and resets the Chinese mode for
		// later callers.
		_sharedInstance = new GlobalSydBook();
	}
	
	/**
	 * Any value other than 1 is stored as 0, so mode is always 0 or 1.
	 */
	public void setChineseMode(int iMode)
	{
		if (1 == iMode) {
			mChineseMode = 1;
		}
		else {
			mChineseMode = 0;
		}
	}

	public int getChineseMode()
	{
		return mChineseMode;
	}
	
	public boolean isBookOpened()
	{
		return mIsOpen;
	}
	
	public String getBookID()
	{
		return mBookID;
	}
	
	public String getBookSku()
	{
		return mBookSku;
	}
	
	/**
	 * Returns null unless a book is open with both an ID and a SKU; for example appPath "/a", ID
	 * "B1", SKU "S2" gives "/a/B1/S2-01-04.mp3".
	 */
	public String getCorrespondingMP3FullPath(Context context)
	{
		String path = null;
		if (isBookOpened()) {
			String bookId  = getBookID();
			String bookSku = getBookSku();
			if (bookId != null && bookSku != null) {
				String appPath = StorageHelper.getAppStoragePath(context);
				path = String.format("%s/%s/%s-01-04.mp3", appPath, bookId, bookSku);
			}
		}
		return path;
	}

	/**
	 * Returns null, not an empty list, when the node has no children, so callers must treat a null
	 * arrayOfTitles as a folder without titles.
	 */
	private ArrayList<TitleInfo> getArrayOfTitleInfos(SyTreeNode<SyItem> sectionNode, int level)
	{
		if (sectionNode == null) {
			return null;
		}

		ArrayList<TitleInfo> items = null;
		ArrayList<SyTreeNode<SyItem>> children = sectionNode.getChildren();
		if (children != null && children.size() != 0) {
			items = new ArrayList<TitleInfo>();
			for (int i = 0; i < children.size(); ++i) {
				SyTreeNode<SyItem> node = children.get(i);
				if (node != null) {
					SyItem item = node.getData();
					// Children whose ID equals TINFO in any case are left out of the title tree;
					// null children are skipped too.
					if (item.mID.compareToIgnoreCase("TINFO") != 0) {
						TitleInfo titleInfo = new TitleInfo();
						titleInfo.titleName  = item.mID;
						titleInfo.titleNode  = node;
						titleInfo.parentNode = sectionNode;
						titleInfo.isFolder   = SyItem.isNode(item);
						// Levels grow by one per depth, so a grandchild of a top-level chapter is
						// level 2.
						titleInfo.level      = level + 1;
						if (titleInfo.isFolder) {
							titleInfo.isOpen = false;
							titleInfo.arrayOfTitles = getArrayOfTitleInfos(node, titleInfo.level);
						}
						items.add(titleInfo);
					}
				}
			}
		}

		return items;
	}
	
	/**
	 * Matches by node identity (==), not by name, searching the chapters in order and descending
	 * depth-first into folders; the first match wins.
	 */
	public TitleInfo getTitleInfoOfSyTitleNode(SyTreeNode<SyItem> node)
	{
		if (node == null) {
			return null;
		}

		TitleInfo titleInfo = null;
		for (int i = 0; i < mArrayOfChapterInfo.size(); ++i) {
			TitleInfo chapter = mArrayOfChapterInfo.get(i);
			if (chapter.titleNode == node) {
				titleInfo = chapter;
				break;
			}
			else if (chapter.isFolder) {
				titleInfo = getTitleInfoOfSyTitleNodeUnderTitle(chapter, node);
				if (titleInfo != null) {
					break;
				}
			}
		}

		return titleInfo;
	}
	
	/**
	 * Same identity search as getTitleInfoOfSyTitleNode, limited to the subtree below superTitle.
	 */
	public TitleInfo getTitleInfoOfSyTitleNodeUnderTitle(TitleInfo superTitle, SyTreeNode<SyItem> node)
	{
		// A folder without children, or whose node was not found, has no title list.
		if (node == null || superTitle.arrayOfTitles == null) {
			return null;
		}

		TitleInfo titleInfo = null;
		for (int i = 0; i < superTitle.arrayOfTitles.size(); ++i) {
			TitleInfo title = superTitle.arrayOfTitles.get(i);
			if (title.titleNode == node) {
				titleInfo = title;
				break;
			}
			else if (title.isFolder) {
				titleInfo = getTitleInfoOfSyTitleNodeUnderTitle(title, node);
				if (titleInfo != null) {
					break;
				}
			}
		}

		return titleInfo;
	}

    /**
     * Lists the IDs of the leaf items under the GRAM_HTML node's language child, in child order;
     * sub-nodes are skipped. Returns null when the chapter, grammar node or language node is
     * missing, and an empty list when the language node holds no leaves.
     */
    public ArrayList<String> getArrayOfGrammarItemNames(String chapter, boolean bTraditional)
    {
        SydWrapper syd = SydWrapper.getSharedInstance();

		ArrayList<String> arrayOfNames = null;
        for(int i = 0; i < mArrayOfChapterInfo.size(); i++) {
            TitleInfo ti = mArrayOfChapterInfo.get(i);
            if (ti.isFolder && ti.titleName.compareToIgnoreCase(chapter) == 0) {

                SyTreeNode<SyItem> gramNode = syd.findChildNode(TAG_GRAMMAR_HTML, ti.titleNode);
                if (gramNode != null) {
                    String langNodeName = (bTraditional == true) ? TAG_GRAMMAR_TC : TAG_GRAMMAR_SC;
                    SyTreeNode<SyItem> langNode = syd.findChildNode(langNodeName, gramNode);
                    if (langNode != null) {
                    	arrayOfNames = new ArrayList<String>();
                    	ArrayList<SyTreeNode<SyItem>> children = langNode.getChildren();
                    	for(SyTreeNode<SyItem> child : children) {
                    		SyItem childItem = child.getData();
                    		if (!SyItem.isNode(childItem)) {
                        		arrayOfNames.add(childItem.mID);
							}
						}
                    }
                }
                // The search stops at the first matching folder chapter even if it has no grammar
                // node, so later chapters with the same name are never tried.
                break;
            }
        }

        return arrayOfNames;
    }

	/**
	 * Returns null when the chapter, grammar or language node, or the named leaf is missing; when
	 * the leaf exists but its bytes are null or cannot be decoded, an empty string is returned
	 * instead.
	 */
	public String getGrammarItemData(String chapter, String name, boolean bTraditional)
	{
		SydWrapper syd = SydWrapper.getSharedInstance();

		String content = null;
		for(int i = 0; i < mArrayOfChapterInfo.size(); i++) {
			TitleInfo ti = mArrayOfChapterInfo.get(i);
			if (ti.isFolder && ti.titleName.compareToIgnoreCase(chapter) == 0) {
				SyTreeNode<SyItem> gramNode = syd.findChildNode(TAG_GRAMMAR_HTML, ti.titleNode);
				if (gramNode != null) {
					String langNodeName = (bTraditional == true) ? TAG_GRAMMAR_TC : TAG_GRAMMAR_SC;
					SyTreeNode<SyItem> langNode = syd.findChildNode(langNodeName, gramNode);
					if (langNode != null) {
						SyTreeNode<SyItem> titleLeaf = null;
						ArrayList<SyTreeNode<SyItem>> children = langNode.getChildren();
						for(SyTreeNode<SyItem> child : children) {
							SyItem childItem = child.getData();
							if (!SyItem.isNode(childItem)) {
								// The item name is compared case-sensitively, unlike the chapter
								// name.
								if (name.compareTo(childItem.mID) == 0) {
									titleLeaf = child;
									break;
								}
							}
						}
						if (titleLeaf != null) {
							byte[] postBuffer = syd.getLeafData(titleLeaf);
							if (postBuffer != null) {
								try {
									content = new String(postBuffer, "UTF-16LE");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							// Distinguishes a found but empty or unreadable leaf ("") from a
							// missing one (null).
							if (content == null) {
								content = "";
							}
						}
					}
				}
				break;
			}
		}

		return content;
	}

	/**
	 * Returns the Chinese culture text followed by the English one, each added only when its leaf
	 * exists. The list may hold zero, one or two strings, so with only the English leaf present,
	 * index 0 is English; null means the chapter or culture node was not found.
	 */
	public ArrayList<String> getCultureItemData(String chapter, boolean bTraditional)
	{
		SydWrapper syd = SydWrapper.getSharedInstance();

		String enText = null;
		String zhText = null;
		ArrayList<String> arrayOfTexts = null;
		for(int i = 0; i < mArrayOfChapterInfo.size(); i++) {
			TitleInfo ti = mArrayOfChapterInfo.get(i);
			if (ti.isFolder && ti.titleName.compareToIgnoreCase(chapter) == 0) {
				SyTreeNode<SyItem> cultureNode = syd.findChildNode(TAG_CULTURE_HTML, ti.titleNode);
				if (cultureNode != null) {
					arrayOfTexts = new ArrayList<String>();
					String node_name = (bTraditional == true) ? TAG_CULTURE_TC : TAG_CULTURE_SC;
					SyTreeNode<SyItem> titleLeaf = syd.findChildLeaf(node_name, cultureNode);
					if (titleLeaf != null) {
						byte[] postBuffer = syd.getLeafData(titleLeaf);
						if (postBuffer != null) {
							try {
								zhText = new String(postBuffer, "UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						if (zhText == null) {
							zhText = "";
						}
						arrayOfTexts.add(zhText);
					}

					node_name = (bTraditional == true) ? TAG_CULTURE_EN_TC : TAG_CULTURE_EN_SC;
					titleLeaf = syd.findChildLeaf(node_name, cultureNode);
					if (titleLeaf != null) {
						byte[] postBuffer = syd.getLeafData(titleLeaf);
						if (postBuffer != null) {
							try {
								enText = new String(postBuffer, "UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						if (enText == null) {
							enText = "";
						}
						arrayOfTexts.add(enText);
					}
				}
				break;
			}
		}

		return arrayOfTexts;
	}

	/**
	 * Unlike the other lookups, a matching chapter whose lesson-text bytes are null does not end
	 * the search; later chapters with the same name are still tried.
	 */
	public String getLessonText(String lessonID)
	{
		SydWrapper syd = SydWrapper.getSharedInstance();
		String lessonTxt = null;
		for(int i = 0; i < mArrayOfChapterInfo.size(); i++) {
			TitleInfo ti = mArrayOfChapterInfo.get(i);
			if (ti.isFolder && ti.titleName.compareToIgnoreCase(lessonID) == 0) {
				SyTreeNode<SyItem> lessonTx = syd.findChildLeaf(TAG_LESSON_TEXT, ti.titleNode);
				byte[] postBuffer = syd.getLeafData(lessonTx);
				if (postBuffer != null) {
					try {
						lessonTxt = new String(postBuffer, "UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Only a chapter whose buffer was read ends the loop; if decoding failed, the
					// result is still null.
					break;
				}
			}
		}

		return lessonTxt;
	}

	/**
	 * Compares with the first entry's name whether or not that entry is a folder; a null or empty
	 * ID and an empty book give false.
	 */
	public boolean isFirstLesson(String lessonID)
	{
		boolean res = false;
		if (lessonID != null && lessonID.length() != 0) {
			if (mArrayOfChapterInfo.size() == 0) return res;
			String firstLesson = mArrayOfChapterInfo.get(0).titleName;
			if (lessonID.compareToIgnoreCase(firstLesson) == 0) {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Same rule as isFirstLesson, checked against the last entry.
	 */
	public boolean isLastLesson(String lessonID)
	{
		boolean res = false;
		if (lessonID != null && lessonID.length() != 0) {
			if (mArrayOfChapterInfo.size() == 0) return res;
			String lastLesson = mArrayOfChapterInfo.get(mArrayOfChapterInfo.size() - 1).titleName;
			if (lessonID.compareToIgnoreCase(lastLesson) == 0) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Only folder entries match the given ID, but the following entry's name is returned whatever
	 * its type; null when the ID is last or not found.
	 */
	public String getNextLessonID(String lessonID)
	{
		String nextLessonID = null;
		for (int i = 0; i < mArrayOfChapterInfo.size(); ++i) {
			TitleInfo ti = mArrayOfChapterInfo.get(i);
			if (ti.isFolder && ti.titleName.compareToIgnoreCase(lessonID) == 0) {
				if (i + 1 < mArrayOfChapterInfo.size()) {
					TitleInfo nextLesson = mArrayOfChapterInfo.get(i + 1);
					nextLessonID = nextLesson.titleName;
				}
				break;
			}
		}

		return nextLessonID;
	}

	/**
	 * Mirror of getNextLessonID: null when the matching folder is the first entry or no folder
	 * matches.
	 */
	public String getPrevLessonID(String lessonID)
	{
		String prevLessonID = null;
		for (int i = 0; i < mArrayOfChapterInfo.size(); ++i) {
			TitleInfo ti = mArrayOfChapterInfo.get(i);
			if (ti.isFolder && ti.titleName.compareToIgnoreCase(lessonID) == 0) {
				if (i > 0) {
					TitleInfo prevLesson = mArrayOfChapterInfo.get(i - 1);
					prevLessonID = prevLesson.titleName;
				}
				break;
			}
		}

		return prevLessonID;
	}

	/**
	 * Scans for each '<' and acts on the tag there. Each wavetime tag starts a new TagInfo and
	 * flushes the previous one. The org, trl, org2, pinyin, pic and picchn tags fill fields of the
	 * current TagInfo; a repeated tag overwrites the earlier value, and such tags before the first
	 * wavetime are dropped because no TagInfo exists yet.
	 */
	protected ArrayList<TagInfo> parsingContent(String content)
	{
		if (content == null) return null;

		ArrayList<TagInfo> tagInfos = new ArrayList<TagInfo>();

		TagInfo tInfo = null;
		int position = 0;
		while (true) {
			position = content.indexOf("<", position);
			if (position < 0) {
				break;
			}
			else if (content.startsWith("<wavetime=", position)) {
				float startTime = 0.0f;
				position += 10;
				int timeStart = position;
				int minutes, seconds, tenths;
				minutes = seconds = tenths = 0;
				int timeEndFront = content.indexOf(":", timeStart);
				if (timeEndFront > 0) {
					minutes = Integer.valueOf(content.substring(timeStart, timeEndFront)).intValue();
					timeEndFront++;
					int timeEndEnd = content.indexOf(":", timeEndFront);
					if (timeEndEnd > 0) {
						// When the seconds field is longer than two characters, a '.' inside it
						// ends it, so "1:05.5:3" reads 5 seconds and the tenths text starts after
						// the dot.
						if (timeEndEnd > timeEndFront + 2) { // <wavetime=84:001:014> // <wavetime=132:0230-0264>
							// a '.' before the second ':' ends the seconds field
							int dotPos = content.indexOf(".", timeEndFront);
							if (dotPos > 0 && dotPos < timeEndEnd) {
								timeEndEnd = dotPos;
							}
						}
					}
					if (timeEndEnd > 0) {
						seconds = Integer.valueOf(content.substring(timeEndFront, timeEndEnd));
						timeStart = timeEndEnd;
						timeStart++;
						int timeEnd = content.indexOf(">", timeStart);
						if (timeEnd > 0) {
							String timeStr = content.substring(timeStart, timeEnd);
							String endTimeStr = null;
							// With a range, the text after '-' is kept for the end time and only
							// the part before it is the start tenths.
							if (timeStr.contains("-")) {
								endTimeStr = timeStr.substring(timeStr.indexOf("-") + 1);
								timeStr = timeStr.substring(0, timeStr.indexOf("-"));
							}
							try {
								timeStart = Integer.valueOf(timeStr);
								timeEnd++;
								tenths = timeStart;
								position = timeEnd;
							}
							catch (NumberFormatException e) {
								tenths = 0;
								position = timeEnd;
								for (int k = 0; k < timeStr.length(); ++k) {
									char cc = timeStr.charAt(k);
									if (cc >= '0' && cc <= '9') {
										cc -= '0';
										tenths = tenths * 10 + cc;
									}
									else {
										position -= (timeStr.length() - k);
										break;
									}
								}
							}
							// The third field is always scaled by 0.1 whatever its width, so "014"
							// adds 1.4 seconds.
							startTime = minutes * 60 + seconds + tenths * 0.1f;

							if (tInfo != null) {
								tagInfos.add(tInfo);
							}
							tInfo = new TagInfo();
							tInfo.sentenceBeginTime = startTime;

							// The end time is set only when the range text has two colons;
							// otherwise sentenceEndTime keeps its default.
							if (endTimeStr != null && endTimeStr.length() > 0) {
								int idx = endTimeStr.indexOf(":", 0);
								if (idx > 0) {
									minutes = Integer.valueOf(endTimeStr.substring(0, idx));
									int subPos = idx + 1;
									idx = endTimeStr.indexOf(":", subPos);
									if (idx > 0) {
										seconds  = Integer.valueOf(endTimeStr.substring(subPos, idx));
										tenths   = 0;
										subPos = idx + 1;
										String tenthsStr = endTimeStr.substring(subPos);
										try {
											tenths = Integer.valueOf(tenthsStr);
										}
										catch (NumberFormatException e) {
											e.printStackTrace();
										}
										startTime = minutes * 60 + seconds + tenths * 0.1f;
										tInfo.sentenceEndTime = startTime;
									}
								}
							}
						}
					}
				}

				// Jumps past the next closing wavetime tag (11 characters), so any tags between
				// the opening and closing wavetime tags are not parsed.
				int nEndPos = content.indexOf("</wavetime>", position);
				if (nEndPos > 0) {
					position = nEndPos += 11;
				}
			}
			else {
				// An opening tag without its closing tag only advances past the opening text, and
				// scanning continues from there.
				if (content.startsWith("<org>", position)) {
					position += 5;
					int endPos = content.indexOf("</org>", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.orgText = content.substring(position, endPos);
						position = endPos += 6;
					}
				}
				else if (content.startsWith("<trl>", position)) {
					position += 5;
					int endPos = content.indexOf("</trl>", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.trlText = content.substring(position, endPos);
						position = endPos += 6;
					}
				}
				else if (content.startsWith("<org2>", position)) {
					position += 6;
					int endPos = content.indexOf("</org2>", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.org2Text = content.substring(position, endPos);
						position = endPos += 7;
					}
				}
				else if (content.startsWith("<pinyin>", position)) {
					position += 8;
					int endPos = content.indexOf("</pinyin>", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.pinyinText = content.substring(position, endPos);
						position = endPos += 8;
					}
				}
				else if (content.startsWith("<pic=", position)) {
					position += 5;
					int endPos = content.indexOf(">", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.picNameT = content.substring(position, endPos);
						position = endPos += 1;
					}
				}
				else if (content.startsWith("<picchn=", position)) {
					position += 8;
					int endPos = content.indexOf(">", position);
					if (endPos > 0) {
						if (tInfo != null) tInfo.picNameS = content.substring(position, endPos);
						position = endPos += 1;
					}
				}
				else {
					// Unknown tags are skipped up to the next '>'; if none follows, only one
					// character is skipped, which still guarantees progress.
					position += 1;
					int endPos = content.indexOf(">", position);
					if (endPos > 0) {
						position = endPos += 1;
					}
				}

			}
		}

		// The last sentence is never followed by another wavetime tag, so it is added here.
		if (tInfo != null) {
			tagInfos.add(tInfo);
		}

		return tagInfos;
	}

}
