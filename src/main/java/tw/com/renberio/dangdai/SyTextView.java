/*
 * Maps a tap on the text to the segment that holds the tapped character, then reports that segment
 * and the character's position inside it to a delegate. A press counts as a tap only when the up
 * point stays within the allowance of the down point. The class can also scroll a character's line
 * to the top and check whether a character's line is fully visible. Automatic scrolling through
 * bringPointIntoView is turned off.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyTextSegment;

public class SyTextView extends AppCompatTextView {
    private int mTouchBeginX, mTouchBeginY;
    private final int mMoveAllowance = 15;

    private ArrayList<SyTextSegment> mArrayOfTextSegments = null;

    public interface ClickTextSegment {
        public void onClickTextSegment(SyTextSegment textSegment, int index);
    }
    private ClickTextSegment mClickTextSegmentDelegate = null;

    public SyTextView(Context context) {
        super(context);
    }

    public SyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextSegments(ArrayList<SyTextSegment> textSegments) {
        mArrayOfTextSegments = textSegments;
    }

    public void setClickTextSegmentDelegate(ClickTextSegment clickTextSegment) {
        mClickTextSegmentDelegate = clickTextSegment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if(action == MotionEvent.ACTION_DOWN) {
            mTouchBeginX = (int)event.getX();
            mTouchBeginY = (int)event.getY();
        } else if(action == MotionEvent.ACTION_UP) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            if(Math.abs(x - mTouchBeginX) < mMoveAllowance && Math.abs(y - mTouchBeginY) < mMoveAllowance) {
                // Shifts into layout coordinates by removing padding and adding the scroll offset.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                if(layout == null) {
                    return true;
                }
                int line = layout.getLineForVertical(y);
                // Takes the character just before the offset reported for x.
                int offset = layout.getOffsetForHorizontal(line, x) - 1;
                if(mClickTextSegmentDelegate != null && mArrayOfTextSegments != null) {
                    SyTextSegment textSegment;
                    // Segments are scanned in order, and only the first one whose half-open range
                    // [startIndex, endIndex) holds the offset is reported. For example, offset 12
                    // in a segment starting at 10 reports index 2.
                    for(int i = 0; i < mArrayOfTextSegments.size(); i++) {
                        textSegment = mArrayOfTextSegments.get(i);
                        if(offset >= textSegment.startIndex && offset < textSegment.endIndex) {
                            mClickTextSegmentDelegate.onClickTextSegment(textSegment, offset - textSegment.startIndex);
                            break;
                        }
                    }
                }
            }
        }

        // The event still goes on to TextView after the segment check, so normal text handling
        // keeps working.
        return super.onTouchEvent(event);
    }

    public boolean bringPointIntoTopOfView(int offset) {
        Layout layout = getLayout();
        if(layout == null) {
            return false;
        }

        int line = layout.getLineForOffset(offset);
        int y = line * getLineHeight();
        if(y < 0) {
            y = 0;
        }

        scrollTo(0, y);

        return true;
    }

    public boolean isPointRangeInView(int pointStart, int pointEnd) {
        // Checks both ends separately, so the lines of the first and last characters must both be
        // fully visible.
        return isPointInView(pointStart) && isPointInView(pointEnd);
    }

    public boolean isPointInView(int point) {
        Layout layout = getLayout();
        if(layout == null) {
            return false;
        }

        // The point is in view if its whole line lies within the visible area
        int line = layout.getLineForOffset(point);
        int top = layout.getLineTop(line);
        int bottom = layout.getLineBottom(line);
        int height = getHeight();

        int nOffsetY = getScrollY();

        // Both edges must fall in [scrollY, scrollY + height). With scroll 200 and height 400, a
        // line from 580 to 620 is not in view.
        if(top >= nOffsetY && top < nOffsetY + height) {
            if(bottom >= nOffsetY && bottom < (nOffsetY + height)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports success without scrolling, so scroll changes come from explicit calls such as
     * bringPointIntoTopOfView.
     */
    @Override
    public boolean bringPointIntoView(int offset) {
        // Disables automatic scrolling to the given offset.

        return true;
    }

}
