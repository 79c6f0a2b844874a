/*
 * A plain Matrix subtype with empty and copy constructors, used for decoration transforms.
 */
package com.fennolor.art.studio.decorate;

import android.graphics.Matrix;

/**
 * A decoration's matrix.
 */
public class DecorateMatrix extends Matrix {
    public DecorateMatrix() {
    }

    public DecorateMatrix(Matrix src) {
        super(src);
    }
}
