package com.talsadex.therapist.ui.customview;

import android.view.MotionEvent;
import android.view.View;

/**
 * {@code SwipeDetector} is a class used to detect swipe action like right to left swipe or left to right swipe.
 * This class can be set as the touch listener of a view and then
 * swipe action can be checked using this class's methods.
 */
public class SwipeDetector implements View.OnTouchListener {
    private static final String logTag = "SwipeDetector";
    /**
     * Threshold in pixels, as reported by MotionEvent.getX and getY.
     */
    private static final int MIN_DISTANCE = 100;
    private Action mSwipeDetected = Action.None;
    private float downX;
    private float downY;
    private float upX;
    private float upY;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each new gesture starts from None, so the previous swipe's result is held until
                // the next touch.
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            case MotionEvent.ACTION_MOVE:
                upX = event.getX();
                upY = event.getY();

                // Start minus current position. Down at x=300 and now at x=150 gives 150, which is
                // past 100, so RL. Horizontal is tested first, so a diagonal past both thresholds
                // counts as horizontal.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        // Horizontal swipes consume the move. Vertical ones return false and leave
                        // the move to other handlers.
                        mSwipeDetected = Action.LR;
                        return true;
                    }
                    if (deltaX > 0) {
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                }
                // vertical swipe detection
                else if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) {
                        mSwipeDetected = Action.TB;
                        return false;
                    }
                    if (deltaY > 0) {
                        mSwipeDetected = Action.BT;
                        return false;
                    }
                }

                // Moves under the threshold on both axes are consumed too.
                return true;
        }
        // Up, cancel and other actions are not consumed, and they leave the detected action
        // unchanged.
        return false;
    }

    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }
}
