package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Reports the angle two fingers have turned.
 */
public class RotationGestureDetector {
    private final OnRotationListener listener;
    private float angle;

    public RotationGestureDetector(OnRotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public float getAngle() {
        return angle;
    }

    public interface OnRotationListener {
        void onRotation(RotationGestureDetector detector);
    }
}
