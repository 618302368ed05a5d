/*
 * Turns taps on a sentence into listener callbacks. A tap on a new word inside the original-text
 * segment reports that word and its ID. A tap elsewhere reports whether it landed in the left or
 * right third of the view. The down position is stored and compared with the up position, so a
 * press counts as a tap only when it moves less than the allowance on both axes. With no listener
 * set, touches go to the normal TextView handling.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Range;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import tw.com.ralvotra.utility.SyTextSegment;

public class SySentenceTextView extends AppCompatTextView {
    private int mTouchBeginX, mTouchBeginY;
    /**
     * Tap tolerance in pixels: down at (100, 50) and up at (110, 60) is a tap, but up at (115, 50)
     * is not, since 15 is not below 15.
     */
    private final int mMoveAllowance = 15;

    private SyTextSegment mOrgTextSegment = null;

    private TouchEventListener mTouchListener = null;

    public SySentenceTextView(Context context) {
        super(context);
    }

    public SySentenceTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SySentenceTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchEventListener(TouchEventListener listener) {
        mTouchListener = listener;
    }

    public void setOrgTextSegment(SyTextSegment orgTextSegment) {
        mOrgTextSegment = orgTextSegment;
    }

    public static interface TouchEventListener {
        public void onTouchLeftOneThird();
        public void onTouchRightOneThird();
        public void onClickNewWord(String newWord, String wordID);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mTouchListener != null) {
            int action = event.getAction();

            if(action == MotionEvent.ACTION_DOWN) {
                mTouchBeginX = (int)event.getX();
                mTouchBeginY = (int)event.getY();
            } else if(action == MotionEvent.ACTION_UP) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                if(Math.abs(x - mTouchBeginX) < mMoveAllowance && Math.abs(y - mTouchBeginY) < mMoveAllowance) {
                    // Converts view coordinates to layout coordinates by removing padding and
                    // adding the scroll offset.
                    x -= getTotalPaddingLeft();
                    y -= getTotalPaddingTop();

                    x += getScrollX();
                    y += getScrollY();

                    Layout layout = getLayout();
                    if(layout == null) {
                        // Without a layout there is nothing to hit-test, so the tap is consumed.
                        return true;
                    }
                    int line = layout.getLineForVertical(y);
                    // Uses the character just before the offset that Layout reports for x.
                    int offset = layout.getOffsetForHorizontal(line, x) - 1;
                    if(mOrgTextSegment != null && offset >= mOrgTextSegment.startIndex
                            && offset < mOrgTextSegment.endIndex) {
                        int nNumberNewWords = mOrgTextSegment.getNumberOfNewWords();
                        if(nNumberNewWords > 0) {
                            Range<Integer> range;
                            for(int i = 0; i < nNumberNewWords; i++) {
                                range = mOrgTextSegment.getWordRange(i);
                                if(range.contains(offset)) {
                                    // The range's upper bound is inclusive, hence the +1: range
                                    // [3, 4] gives substring(3, 5), which is two characters.
                                    String newWord = mOrgTextSegment.sentenceText.substring(range.getLower().intValue(), range.getUpper().intValue() + 1);
                                    mTouchListener.onClickNewWord(newWord, mOrgTextSegment.getWordID(i));
                                    return true;
                                }
                            }
                        }
                        // Taps inside the segment never reach the thirds check, even when no word
                        // matched.
                        return true;
                    }

                    int width = getWidth();
                    // Compares the adjusted x. For width 300, x below 100 is left, x above 200 is
                    // right, and the middle third does nothing.
                    if(x < width / 3) {
                        mTouchListener.onTouchLeftOneThird();
                    } else if(x > width * 2 / 3) {
                        mTouchListener.onTouchRightOneThird();
                    }
                }
            }
            // Every event is consumed while a listener is set.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

}
