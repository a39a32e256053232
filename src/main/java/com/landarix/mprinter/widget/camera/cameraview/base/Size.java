/*
 * Holds a width and height fixed at construction and read back through getters; toString prints
 * them as width, "x" and height, e.g. 1920x1080.
 */
package com.landarix.mprinter.widget.camera.cameraview.base;

/**
 * Immutable width and height in pixels, such as the camera's preview size.
 */
public class Size {

    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
