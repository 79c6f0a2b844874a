/*
 * Interactive crop selector: the bitmap is drawn scaled to the measured size, while the crop
 * rectangle is held in bitmap pixels and converted with scale for drawing and touch. setMode
 * resets the rectangle to the largest centred one for a ratio. onTouchEvent moves it or hands
 * corner drags to resize, and the get...Pos methods give the rounded edges to cut the bitmap with.
 * scale is set in onMeasure, so drawing and touch rely on a measure pass having run first.
 */
package com.fennolor.art.studio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the bitmap fitted into the given size with a crop rectangle over it (the rest dimmed).
 * Mode 0 is free, modes 1 to 10 keep the ratio of the fragment's buttons 2 to 11. A drag inside
 * moves the rectangle, a drag near a corner resizes it; it always stays inside the bitmap. The
 * rectangle is kept in the bitmap's own pixels.
 */
public class CropView extends View {
    /** Width and height of each mode's ratio; mode 0 (free) has none. */
    private static final float[][] RATIOS = {null, {1, 1}, {2, 1}, {1, 2}, {3, 2}, {2, 3},
            {4, 3}, {3, 4}, {4, 5}, {16, 9}, {9, 16}};
    private final Bitmap bitmap;
    private final int maxWidth;
    private final int maxHeight;
    private final RectF rect = new RectF();
    private final RectF shown = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float touchSlop;
    /**
     * View pixels per bitmap pixel, set in onMeasure; 1 until then.
     */
    private float scale = 1f;
    /**
     * Width over height of the current mode, 0 in free mode.
     */
    private float ratio;
    /** The grabbed corner as -1/1 per axis (0, 0 for a move), and the last touch in bitmap pixels. */
    private int cornerX;
    private int cornerY;
    private float lastX;
    private float lastY;

    public CropView(Context context, String path, int width, int height, Bitmap bitmap, int unused) {
        super(context);
        this.bitmap = bitmap;
        this.maxWidth = width;
        this.maxHeight = height;
        // Paint for the strips outside the rectangle.
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // Used both as the corner grab distance and as the minimum side in resize; it is in view
        // pixels and is divided by scale wherever it is compared with bitmap pixels.
        touchSlop = 24 * getResources().getDisplayMetrics().density;
        // Starts free, with the rectangle covering the whole bitmap.
        setMode(0);
    }

    /** Selects the mode and fits the largest centred rectangle of its ratio. */
    public void setMode(int mode) {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // E.g. mode 9 gives 16 / 9 ≈ 1.78, and mode 0 gives 0 and skips the fit below; a mode
        // outside 0 to 10 throws ArrayIndexOutOfBoundsException.
        ratio = RATIOS[mode] == null ? 0 : RATIOS[mode][0] / RATIOS[mode][1];
        float w = bw;
        float h = bh;
        if (ratio > 0) {
            // The width is capped by the bitmap's width or by what its height allows: a 1000×500
            // bitmap in mode 1 gets w = min(1000, 500) = 500 and h = 500, centred at left 250, top
            // 0.
            w = Math.min(bw, bh * ratio);
            h = w / ratio;
        }
        rect.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller fit factor keeps the aspect: a 2000×1000 bitmap limited to 1000×1000 gets
        // scale 0.5 and measures 1000×500. The factor is not capped at 1, so a small bitmap is
        // enlarged.
        scale = Math.min(limit(maxWidth, widthMeasureSpec) / (float) bitmap.getWidth(),
                limit(maxHeight, heightMeasureSpec) / (float) bitmap.getHeight());
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    private static int limit(int max, int spec) {
        // An unspecified spec sets no limit, so only the constructor's maximum applies; otherwise
        // the smaller of the two is used.
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(spec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stretched to the view, which onMeasure already sized to the bitmap's aspect.
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, getWidth(), getHeight()), bitmapPaint);
        shown.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        // Four strips dim the outside: full-width bands above and below, then the left and right
        // pieces between them, so no pixel is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), shown.top, dimPaint);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, dimPaint);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, dimPaint);
        canvas.drawRect(shown, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converted to bitmap pixels so they compare directly with rect.
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float slop = touchSlop / scale;
            // Left and top are tested first, so they win when the rectangle is narrower than the
            // slop.
            cornerX = Math.abs(x - rect.left) < slop ? -1 : Math.abs(x - rect.right) < slop ? 1 : 0;
            cornerY = Math.abs(y - rect.top) < slop ? -1 : Math.abs(y - rect.bottom) < slop ? 1 : 0;
            // Near one edge but not a corner counts as a move; a down outside the rectangle
            // returns false, so the rest of that gesture is not delivered here.
            if (cornerX == 0 || cornerY == 0) {
                cornerX = 0;
                cornerY = 0;
                if (!rect.contains(x, y)) {
                    return false;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (cornerX == 0) {
                // The step is clamped so the rectangle stops at the bitmap's edges without
                // changing size: with left at 5, a step of -20 becomes -5.
                float dx = Math.max(-rect.left, Math.min(bitmap.getWidth() - rect.right, x - lastX));
                float dy = Math.max(-rect.top, Math.min(bitmap.getHeight() - rect.bottom, y - lastY));
                rect.offset(dx, dy);
            } else {
                resize(x, y);
            }
            invalidate();
        }
        // Stored on every event, including down, so the first move measures from the touch-down
        // point.
        lastX = x;
        lastY = y;
        return true;
    }

    /** Moves the grabbed corner to (x, y) with the opposite corner fixed, keeping the mode's ratio. */
    private void resize(float x, float y) {
        // The anchor is the corner opposite the grabbed one; cornerX -1 means the left edge moves
        // and the right edge stays.
        float anchorX = cornerX < 0 ? rect.right : rect.left;
        float anchorY = cornerY < 0 ? rect.bottom : rect.top;
        // The room from the anchor to the bitmap edge on the grabbed side caps the size.
        float maxW = cornerX < 0 ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = cornerY < 0 ? anchorY : bitmap.getHeight() - anchorY;
        // The minimum is the touch slop in bitmap pixels, but never more than the room available,
        // so the minimum itself cannot push the rectangle past an edge.
        float min = Math.min(touchSlop / scale, Math.min(maxW, maxH));
        // Multiplying by the corner sign turns the drag into a length; dragging past the anchor
        // clamps to min instead of flipping the rectangle.
        float w = Math.max(min, Math.min(maxW, (x - anchorX) * cornerX));
        float h = Math.max(min, Math.min(maxH, (y - anchorY) * cornerY));
        if (ratio > 0) {
            // Height follows the width and is capped at maxH, then the width is taken back from
            // it, so both fit and the ratio holds: ratio 2, w 400, maxH 150 gives h 150 and w 300.
            h = Math.min(w / ratio, maxH);
            w = h * ratio;
        }
        // The min and max of the anchor and the moved edge keep left below right and top below
        // bottom whichever corner was grabbed.
        rect.set(Math.min(anchorX, anchorX + w * cornerX), Math.min(anchorY, anchorY + h * cornerY),
                Math.max(anchorX, anchorX + w * cornerX), Math.max(anchorY, anchorY + h * cornerY));
    }

    /**
     * Edges are in bitmap pixels, rounded to the nearest; the crop width is getRightPos() -
     * getLeftPos().
     */
    public int getLeftPos() {
        return Math.round(rect.left);
    }

    public int getTopPos() {
        return Math.round(rect.top);
    }

    public int getRightPos() {
        return Math.round(rect.right);
    }

    public int getBottomPos() {
        return Math.round(rect.bottom);
    }
}
