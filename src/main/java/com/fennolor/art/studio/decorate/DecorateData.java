/*
 * Holds a decoration's two transforms and whether it has been placed on the photo, and writes them
 * to and reads them from a Bundle. updateImageMatrix is what places it; only after that does
 * DecorateView.setMatrix move it. save and restore use the keys view, image and placed, which
 * subclass data must not reuse.
 */
package com.fennolor.art.studio.decorate;

import android.graphics.Matrix;
import android.os.Bundle;

/**
 * Where a decoration sits: the view matrix maps its content onto the view, the image matrix onto
 * the photo (the view matrix followed by the inverse of the photo's matrix).
 */
public class DecorateData {
    private final DecorateMatrix viewMatrix = new DecorateMatrix();
    private final DecorateMatrix imageMatrix = new DecorateMatrix();
    /**
     * False until updateImageMatrix succeeds; restore can also set it from saved state.
     */
    private boolean placed;

    public DecorateMatrix getViewMatrix() {
        return viewMatrix;
    }

    public DecorateMatrix getImageMatrix() {
        return imageMatrix;
    }

    /** True once the image matrix has been taken from the view matrix. */
    public boolean isPlaced() {
        return placed;
    }

    public void updateImageMatrix(Matrix photoMatrix) {
        Matrix inverse = new Matrix();
        // A null or non-invertible photo matrix leaves the image matrix and the flag unchanged.
        // postConcat applies the inverse after the view matrix, so a point goes content to view to
        // photo.
        if (photoMatrix != null && photoMatrix.invert(inverse)) {
            imageMatrix.set(viewMatrix);
            imageMatrix.postConcat(inverse);
            placed = true;
        }
    }

    public void save(Bundle out) {
        float[] values = new float[9];
        viewMatrix.getValues(values);
        out.putFloatArray("view", values);
        values = new float[9];
        imageMatrix.getValues(values);
        out.putFloatArray("image", values);
        out.putBoolean("placed", placed);
    }

    public void restore(Bundle in) {
        // Expects a bundle written by save, with nine values in each array.
        viewMatrix.setValues(in.getFloatArray("view"));
        imageMatrix.setValues(in.getFloatArray("image"));
        placed = in.getBoolean("placed");
    }
}
