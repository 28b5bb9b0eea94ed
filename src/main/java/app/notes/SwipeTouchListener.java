/*
 * Turns horizontal flings on a view into onSwipeRight or onSwipeLeft calls by passing every touch
 * event through a GestureDetector with an inner listener.
 */
package app.notes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public SwipeTouchListener(Context ctx) {
		detector = new GestureDetector(ctx, new GestureListener());
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return detector.onTouchEvent(motionEvent);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false here makes onTouch return false for the down event. Later events of
			// the gesture then reach this listener only if the view itself takes the down.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// A fling counts only when horizontal movement dominates and both distance and
				// speed exceed 100. For example, diffX -150, diffY 40 and velocityX -300 call
				// onSwipeLeft.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
						if (diffX > 0.0F) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
					// vertical swipes are ignored
				}
				// Every fling, matched or not, is reported as handled; only an exception returns
				// false.
				result = true;
			} catch (Exception exception) {
				exception.printStackTrace();
				result = false;
			}
			return result;
		}
	}

	public void onSwipeRight() {
		throw null;
	}

	public void onSwipeLeft() {
		throw null;
	}
}
