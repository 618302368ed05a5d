/*
 * Image view that the user zooms with a pinch: every touch event is fed to a ScaleGestureDetector,
 * whose listener multiplies a running scale factor, clamps it between 1 and 3, and applies it to
 * the view's own X and Y scale.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class ScalableImageView extends AppCompatImageView {

    /**
     * Cumulative zoom; 1 means no zoom.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleGestureDetector;

    public ScalableImageView(Context context) {
        super(context);
        initialize(context);
    }

    public ScalableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    private void initialize(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mScaleGestureDetector.onTouchEvent(motionEvent);
        // Returning true keeps the rest of each touch sequence coming, which the detector needs;
        // the superclass handler is never called.
        return true;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Each callback gives the change since the previous event, so factors multiply: 1.5
            // then 1.5 gives 2.25, and another 1.5 gives 3.375, which the clamp cuts to 3.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 3.f));

            // Scales the whole view around its pivot rather than changing the image matrix.
            setScaleX(mScaleFactor);
            setScaleY(mScaleFactor);
            return true;
        }
    }
}
