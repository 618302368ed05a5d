/*
 * Groups word IDs into lists keyed by their first six characters, which gives the title-to-words
 * map that ExpandableWordListAdapter shows.
 */
package tw.com.renberio.dangdai;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableWordListData {

    private HashMap<String, ArrayList<String>> mMapOfWordList;

    public ExpandableWordListData(ArrayList<String> wordArrayList) {
        mMapOfWordList = new HashMap<String, ArrayList<String>>();
        if (wordArrayList != null && wordArrayList.size() != 0) {
            for (String wordID : wordArrayList) {
                // Every ID needs at least six characters. IDs sharing a prefix stay in input
                // order, and the key order of the HashMap is unspecified.
                String mapKey = wordID.substring(0, 6);
                ArrayList<String> valueList = mMapOfWordList.get(mapKey);
                if (valueList == null) {
                    valueList = new ArrayList<String>();
                    mMapOfWordList.put(mapKey, valueList);
                }
                valueList.add(wordID);
            }
        }
    }

    public HashMap<String, ArrayList<String>> getData() {
        return mMapOfWordList;
    }
}
