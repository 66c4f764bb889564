/*
 * Stand-in for com.ads.fsnforunity.fsnlib.WindowCutoutHelper, an outside Unity plug-in library: sets
 * the display-cutout mode on the given window attributes.
 */
package com.ads.fsnforunity.fsnlib;

import android.view.WindowManager;

public final class WindowCutoutHelper {
    private WindowCutoutHelper() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
