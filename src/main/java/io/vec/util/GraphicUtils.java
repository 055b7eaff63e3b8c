/*
 * Builds rotation matrices with android.opengl.Matrix. Each call allocates a new array, so callers
 * may keep or change the result.
 */
package io.vec.util;

import android.opengl.Matrix;

/**
 * Matrices for GL drawing.
 */
public final class GraphicUtils {

    private GraphicUtils() {
    }

    /**
     * A new 4x4 column-major matrix (float[16]) rotating by the angle, in degrees, about the Z
     * axis.
     */
    public static float[] getRotationMatrix(float degrees) {
        float[] matrix = new float[16];
        Matrix.setRotateM(matrix, 0, degrees, 0, 0, 1);
        return matrix;
    }
}
