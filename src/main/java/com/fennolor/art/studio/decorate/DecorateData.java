package com.fennolor.art.studio.decorate;

import android.graphics.Matrix;

/**
 * Where a decoration sits: on the view and on the image.
 */
public class DecorateData {
    private DecorateMatrix viewMatrix = new DecorateMatrix();
    private DecorateMatrix imageMatrix = new DecorateMatrix();

    public DecorateMatrix getViewMatrix() {
        return viewMatrix;
    }

    public DecorateMatrix getImageMatrix() {
        return imageMatrix;
    }

    public void updateImageMatrix(Matrix current) {
    }
}
