/*
 * Base view for a movable decoration: subclasses supply the content size and drawing, and this
 * class places, draws and transforms it through the view matrix in DecorateData. A touch-down
 * picks one mode (remove handle, scale handle, content drag or none) and moves apply it. A drag or
 * scale reports the data to the touch-up listener when the finger lifts. New decorations get their
 * first place in onSizeChanged, and setMatrix only takes effect once the data is placed.
 */
package com.fennolor.art.studio.decorate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A decoration over the photo, filling its container and drawing its content through its data's
 * view matrix. A touch on the content selects and drags it; when selected, the remove handle (top
 * left) removes it and the scale handle (bottom right) scales and turns it about its centre.
 */
public abstract class DecorateView extends View {
    /**
     * Touch modes chosen on ACTION_DOWN and cleared on ACTION_UP.
     */
    private static final int NONE = 0, DRAG = 1, SCALE = 2, REMOVE = 3;
    /**
     * Told when a drag or scale ends, and when a new decoration gets its first place.
     */
    protected OnTouchUpListener touchUpListener;
    private SelectionListener selectionListener;
    private final DecorateData data;
    private final Bitmap removeIcon;
    private final Bitmap scaleIcon;
    private int mode = NONE;
    /**
     * Last touch in view pixels, for move deltas and the scale angle.
     */
    private float lastX, lastY;

    public DecorateView(Context context, DecorateData data, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context);
        this.data = data;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
    }

    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setTextAndStickerSelectedListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public DecorateData getData() {
        return data;
    }

    /** Moves the decoration on the view; ignored until it has its place on the photo. */
    public void setMatrix(DecorateMatrix matrix) {
        if (data.isPlaced()) {
            data.getViewMatrix().set(matrix);
            invalidate();
        }
    }

    protected abstract float contentWidth();

    protected abstract float contentHeight();

    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every size change until placed, so a resize before placing centres the
        // decoration again.
        if (!data.isPlaced()) {
            // A new decoration is centred, at most half the view's smaller side, and selected.
            float scale = Math.min(1f, Math.min(w, h) / 2f / Math.max(contentWidth(), contentHeight()));
            Matrix m = data.getViewMatrix();
            m.setScale(scale, scale);
            // E.g. content 800×200 in a 1080×1920 view: scale = min(1, 540 / 800) = 0.675, so
            // 540×135 at (270, 892.5); content under half the side stays at scale 1.
            m.postTranslate((w - contentWidth() * scale) / 2f, (h - contentHeight() * scale) / 2f);
            // Reports the initial place to the touch-up listener, just as the end of a drag would.
            touchUp();
            select();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Content is drawn in its own units through the matrix; save and restore keep the handles
        // below out of the scale and rotation.
        canvas.concat(data.getViewMatrix());
        drawContent(canvas);
        canvas.restore();
        if (isSelected()) {
            drawHandle(canvas, removeIcon, corner(0, 0));
            // The handles sit on the mapped top-left and bottom-right content corners, so they
            // follow rotation.
            drawHandle(canvas, scaleIcon, corner(contentWidth(), contentHeight()));
        }
    }

    private void drawHandle(Canvas canvas, Bitmap icon, PointF at) {
        if (icon != null) {
            canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight() / 2f, null);
        }
    }

    private PointF corner(float x, float y) {
        float[] p = {x, y};
        data.getViewMatrix().mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    private boolean near(Bitmap icon, PointF at, float x, float y) {
        // The hit radius is half the icon's larger side, 0 for a null icon; handles only count
        // when the view is selected.
        float r = icon == null ? 0 : Math.max(icon.getWidth(), icon.getHeight()) / 2f;
        return isSelected() && Math.hypot(x - at.x, y - at.y) <= r;
    }

    private boolean onContent(float x, float y) {
        Matrix inverse = new Matrix();
        float[] p = {x, y};
        // A non-invertible matrix, such as one scaled to zero, gets no content hits.
        if (!data.getViewMatrix().invert(inverse)) {
            return false;
        }
        // Mapping the touch back into content units makes this a plain box test however the
        // decoration is rotated or scaled.
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= contentWidth() && p[1] <= contentHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Remove is tested first, then scale, then the content, so a handle over the
                // content wins; handles need selection, so the first touch on an unselected
                // decoration drags and selects it.
                if (near(removeIcon, corner(0, 0), x, y)) {
                    mode = REMOVE;
                } else if (near(scaleIcon, corner(contentWidth(), contentHeight()), x, y)) {
                    mode = SCALE;
                } else if (onContent(x, y)) {
                    mode = DRAG;
                    select();
                } else {
                    mode = NONE;
                    // Returning false lets the parent offer the gesture to a sibling decoration
                    // underneath.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    data.getViewMatrix().postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE) {
                    // Works about the content centre as it shows now: the ratio of distances gives
                    // the scale and the change of angle the turn, e.g. going from 100 to 150 px
                    // away while sweeping 90° scales by 1.5 and rotates 90°.
                    PointF c = corner(contentWidth() / 2f, contentHeight() / 2f);
                    float before = (float) Math.hypot(lastX - c.x, lastY - c.y);
                    float after = (float) Math.hypot(x - c.x, y - c.y);
                    double turn = Math.atan2(y - c.y, x - c.x) - Math.atan2(lastY - c.y, lastX - c.x);
                    // At zero distance the ratio would divide by zero and the angle is undefined,
                    // so that step is skipped.
                    if (before > 0 && after > 0) {
                        data.getViewMatrix().postScale(after / before, after / before, c.x, c.y);
                        data.getViewMatrix().postRotate((float) Math.toDegrees(turn), c.x, c.y);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Removal needs both the down and the up on the remove handle; lifting elsewhere
                // cancels it.
                if (mode == REMOVE && near(removeIcon, corner(0, 0), x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                } else if (mode == DRAG || mode == SCALE) {
                    touchUp();
                }
                mode = NONE;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void touchUp() {
        if (touchUpListener != null) {
            touchUpListener.onTouchUp(data);
        }
    }

    private void select() {
        // The listener runs before setSelected(true), so a listener that clears the container's
        // selection still leaves this view selected.
        if (selectionListener != null) {
            selectionListener.onSelected(this);
        }
        setSelected(true);
    }

    public interface OnTouchUpListener {
        void onTouchUp(DecorateData data);
    }

    public interface SelectionListener {
        void onSelected(DecorateView view);
    }
}
