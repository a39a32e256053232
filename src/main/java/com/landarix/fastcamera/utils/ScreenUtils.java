/*
 * Reads the display metrics of the context's resources; the width follows the current orientation,
 * so it changes on rotation.
 */
package com.landarix.fastcamera.utils;

import android.content.Context;

/**
 * Screen measures used to size previews and images.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

}
