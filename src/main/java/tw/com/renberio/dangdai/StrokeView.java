/*
 * Collects finger strokes in one Path and draws it with a rounded, anti-aliased stroke. Each
 * touch-down starts a new subpath, and later move and up events extend it with straight segments.
 * Strokes therefore build up until clearStrokes resets the path, and every touch event triggers a
 * redraw.
 */
package tw.com.renberio.dangdai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StrokeView extends View {

	private Paint paint;
	/**
	 * This is only a starting value: init replaces it with 8 density-independent pixels, for
	 * example 16 px at density 2.0.
	 */
	private float mStrokeWidth = 8 * 2;
	private Path mDrawPath;

	public StrokeView(Context context) {
		super(context);
		paint = new Paint();
		mDrawPath = new Path();
		init(context);
	}

	public StrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		mDrawPath = new Path();
		init(context);
	}

	public StrokeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint();
		mDrawPath = new Path();
		init(context);
	}

	public void clearStrokes() {
		mDrawPath.reset();
		invalidate();
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mStrokeWidth = density * 8;

		paint.setARGB(255, 166, 21, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStrokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events other than down, move and up leave the path unchanged but still cause a redraw.
		int action = event.getAction();
		float xc = event.getX();
		float yc = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			mDrawPath.moveTo(xc, yc);
		} else if (action == MotionEvent.ACTION_MOVE) {
			mDrawPath.lineTo(xc, yc);
		} else if (action == MotionEvent.ACTION_UP) {
			mDrawPath.lineTo(xc, yc);
		}

		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawPath(mDrawPath, paint);
	}
}
