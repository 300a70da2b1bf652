/*
 * Turns a down/up touch pair into a swipe in one of four directions, or into a plain tap, and
 * calls the matching hook method for subclasses to override. The default hooks do nothing, and
 * their return values are ignored.
 */
package zenrolor.com.zenrolor;

import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private float mnDownX = 0f, mnDownY = 0f;
    private float mnUpX = 0f, mnUpY = 0f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN and UP are consumed so the view keeps delivering the gesture; every other action,
        // including MOVE and CANCEL, returns false.
        boolean bConsumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mnDownX = event.getX();
                mnDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mnUpX = event.getX();
                mnUpY = event.getY();

                // Deltas are down minus up, so a positive deltaX means the finger moved left. A
                // press at x=300 and release at x=150 gives 150; if that beats |deltaY| and the
                // threshold of 100, onSwipeLeft runs.
                float deltaX = mnDownX - mnUpX;
                float deltaY = mnDownY - mnUpY;

                // horizontal swipe
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > SWIPE_THRESHOLD) {
                        // left or right
                        if (deltaX > 0) {
                            this.onSwipeLeft();
                        }

                        if (deltaX < 0) {
                            this.onSwipeRight();
                        }
                    }
                    else
                    {
                        this.onTouch();
                    }
                } else {
                    // Equal horizontal and vertical distances land in this branch; a negative
                    // deltaY means the finger moved down, hence onSwipeBottom.
                    if (Math.abs(deltaY) > SWIPE_THRESHOLD) {
                        if (deltaY < 0) {
                            this.onSwipeBottom();
                        }
                        if (deltaY > 0) {
                            this.onSwipeTop();
                        }
                    }
                    else
                    {
                        this.onTouch();
                    }
                }

                break;
            default:
                bConsumed = false;
                break;
        }
        return bConsumed;
    }

    public boolean onSwipeRight() {
        return false;
    }
    
    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    public boolean onTouch() {
        return false;
    }
}
