/*
 * Turns raw touch events into one downward-swipe callback. onTouch hands every event to a
 * GestureDetector. The inner listener claims each gesture on its down event. On a fling, it checks
 * the travel's direction, distance and vertical speed before calling onSwipeBottom, which
 * subclasses override. Other gestures return false.
 */
package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a downward fling through onSwipeBottom.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * The minimum downward travel in pixels between the fling's first and last events. The check
     * is strictly greater, so a travel of exactly 100 does not count.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * The minimum vertical fling speed as GestureDetector reports it, in pixels per second. It is
     * compared as an absolute value, so the sign does not matter here.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Called on a downward fling; subclasses override it.
     */
    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the gesture so that the fling is delivered.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the detector no longer holds the gesture's down
            // event. There is then no start point to measure from.
            if (e1 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Example: y goes from 200 to 350 while x moves 40. diffY is 150, which is above 100
            // and above 40, so a vertical speed over 100 makes it a swipe. An upward fling gives a
            // negative diffY and is never reported.
            if (diffY > SWIPE_THRESHOLD && diffY > Math.abs(diffX)
                    && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                onSwipeBottom();
                return true;
            }
            return false;
        }
    }
}
