/*
 * Creates a floating button with a call icon and puts it in the bottom-right of the activity's
 * content frame with a 16dp margin. The button handles its own touches. A press records the finger
 * and the offset from the finger to the button, and each move keeps that offset while clamping the
 * button inside its parent. A release close to the press point counts as a click. addView can be
 * called again, because it first detaches any earlier placement.
 */
package com.talsadex.therapist.ui.customview;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating button that the user can drag around the activity's content. A touch that moves less
 * than the touch slop counts as a click and goes to the {@link OnClickListener}.
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    private final AppCompatActivity activity;
    private OnClickListener onClickListener;
    /**
     * Raw screen coordinates of the press, plus the offset from finger to button, so the button
     * does not jump under the finger when dragging starts.
     */
    private float downRawX, downRawY, dX, dY;

    public interface OnClickListener {
        void onClick();
    }

    public MovableFloatingActionButton(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
        setImageResource(android.R.drawable.ic_menu_call);
        setOnTouchListener(this);
    }

    /**
     * Adds the button at the bottom right of the activity's content view.
     */
    public void addView(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        // Detaching first lets addView run again without adding a view that already has a parent,
        // which ViewGroup.addView rejects with an exception.
        removeView();
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, params);
    }

    public void removeView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View parent = (View) getParent();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Example: a button at x=300 pressed at rawX=340 gives dX=-40, so moving the
                // finger to rawX=400 places the button at x=360.
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The button stays inside its parent.
                setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + dX)));
                setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + dY)));
                return true;
            case MotionEvent.ACTION_UP:
                // Distance is measured from the press point, so a drag that comes back to where it
                // started still counts as a click.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getRawX() - downRawX) < slop && Math.abs(event.getRawY() - downRawY) < slop && onClickListener != null) {
                    onClickListener.onClick();
                }
                return true;
        }
        return false;
    }
}
