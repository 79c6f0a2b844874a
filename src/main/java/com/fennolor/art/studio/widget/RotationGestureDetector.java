/*
 * Tracks the first two pointers of a touch stream by id and turns the change in the angle of the
 * line between them into a rotation, calling the listener on every move while both are down. The
 * gesture starts when a second finger lands, which fixes the start angle, and lifting either
 * finger ends it. Every event of the view's stream must be fed in order, since the ids are set
 * only on down events.
 */
package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Reports the angle two fingers have turned since the two-finger gesture began, in degrees from
 * -180 to 180, positive when they turn counter-clockwise on screen.
 */
public class RotationGestureDetector {
    private static final int NONE = MotionEvent.INVALID_POINTER_ID;
    private final OnRotationListener listener;
    private float angle;
    private float startAngle;
    private int firstId = NONE;
    private int secondId = NONE;

    public RotationGestureDetector(OnRotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored: only the first pointer-down after ACTION_DOWN sets
                // the second id and resets angle to 0.
                if (firstId != NONE && secondId == NONE) {
                    secondId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    angle = 0f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstId != NONE && secondId != NONE) {
                    // Screen y points down, so a counter-clockwise turn lowers the line's angle.
                    float turned = startAngle - lineAngle(event);
                    // Wraps into [-180, 180): turned 350 gives (350+540)%360-180 = -10, and turned
                    // -190 gives (-190+540)%360-180 = 170.
                    angle = ((turned % 360f) + 540f) % 360f - 180f;
                    listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Either finger lifting ends the gesture; the one left down may start the next.
                int upId = event.getPointerId(event.getActionIndex());
                if (upId == firstId) {
                    firstId = secondId;
                    secondId = NONE;
                } else if (upId == secondId) {
                    secondId = NONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstId = NONE;
                secondId = NONE;
                break;
        }
        // Always true, so the caller keeps receiving the rest of the stream.
        return true;
    }

    private float lineAngle(MotionEvent event) {
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        // atan2 gives the direction from the first pointer to the second in degrees, between -180
        // and 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
    }

    public float getAngle() {
        return angle;
    }

    public interface OnRotationListener {
        void onRotation(RotationGestureDetector detector);
    }
}
