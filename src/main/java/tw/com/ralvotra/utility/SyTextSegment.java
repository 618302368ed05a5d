/*
 * Holds one sentence's text and picks out its marked words. The constructor walks the sentence's
 * URLSpans and keeps only those whose URL host is "renberio". For each one it stores the URL query
 * as the word ID and the span's character range. The two lists share indices, and the getters
 * return 0 or null when a sentence has no such words or the index is out of range.
 */
package tw.com.ralvotra.utility;

import android.net.Uri;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Range;

import java.util.ArrayList;

//	SyTextSegment
//	A Text segment contains a single sentence and chunks of words that is described through renberio article.
//	Additional info includes:
//		range of word indexes within the sentence
//

public class SyTextSegment
{
    /**
     * These keep the constructor's arguments unchanged; nothing in this class reads them.
     */
    public int		sentenceIndex;
    public int		startIndex;
    public int		endIndex;
    public String	sentenceText = null;

    /**
     * Entry i of this list pairs with entry i of mArrayOfWordRanges; both stay null when no spans
     * are given.
     */
    private ArrayList<String>	mArrayOfWordIDs = null;
    private ArrayList<Range<Integer>>	mArrayOfWordRanges = null;

    public SyTextSegment(int index, int startIndex, int endIndex, SpannableString spannable, URLSpan[] urlSpans )
    {
        super();

        this.startIndex = startIndex;
        this.endIndex = endIndex;
        sentenceIndex = index;

        sentenceText = spannable.toString();

        if ( urlSpans != null )
        {
            // The lists are created only for a non-empty array; an empty or null array leaves them
            // null, so getNumberOfNewWords returns 0.
            if ( urlSpans.length > 0 )
            {
                mArrayOfWordRanges = new ArrayList<>();
                mArrayOfWordIDs = new ArrayList<>();
            }
            for ( URLSpan span : urlSpans )
            {
                String url = span.getURL();
                String host = Uri.parse(url).getHost();
                String queryString = Uri.parse(url).getQuery();

                // Spans with another host or no host are skipped, so list indices count matching
                // spans only, not positions in urlSpans.
                if ( host != null )
                if ( host.equals("renberio"))
                {
                    mArrayOfWordIDs.add(queryString);

                    int spanStart=spannable.getSpanStart(span);
                    int spanEnd=spannable.getSpanEnd(span);
                    // Stores the end inclusively: a span over characters 4 to 8 has getSpanEnd 9,
                    // so it is stored as Range(4, 8).
                    mArrayOfWordRanges.add( new Range<Integer>(spanStart, spanEnd-1 ));
                }
            }
        }

    }

    public int getNumberOfNewWords()
    {
        if ( mArrayOfWordRanges != null )
            return mArrayOfWordRanges.size();
        return 0;
    }

    /**
     * Returns null both for a bad index and when the sentence has no words, so callers must check
     * for null.
     */
    public Range<Integer> getWordRange( int i )
    {
        if ( mArrayOfWordRanges != null )
            if ( i >= 0 && i < mArrayOfWordRanges.size() )
            {
                return mArrayOfWordRanges.get(i);
            }

        return null;
    }

    public String getWordID( int i )
    {
        if ( mArrayOfWordIDs != null )
            if ( i >= 0 && i < mArrayOfWordIDs.size() )
            {
                return mArrayOfWordIDs.get(i);
            }

        return null;
    }


}
