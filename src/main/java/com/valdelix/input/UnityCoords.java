/*
 * Turns Unity's screen coordinates (pixels, origin at the bottom-left of the activity's content
 * view, y growing upward) into Android screen coordinates (origin at the top-left, y growing
 * downward), for buildOverlayLayoutParams. The content view of the bound activity is kept until
 * reset, which a rebind to a new activity calls.
 */
package com.valdelix.input;

import android.app.Activity;
import android.view.View;

final class UnityCoords {
    private static Activity boundActivity;
    private static View contentView;
    private static final int[] locationBuf = new int[2];

    private UnityCoords() {
    }

    static int toScreenX(Activity activity, float unityX) {
        View content = contentView(activity);
        content.getLocationOnScreen(locationBuf);
        return locationBuf[0] + Math.round(unityX);
    }

    static int toScreenY(Activity activity, float unityY) {
        View content = contentView(activity);
        content.getLocationOnScreen(locationBuf);
        return locationBuf[1] + content.getHeight() - Math.round(unityY);
    }

    static void reset() {
        boundActivity = null;
        contentView = null;
    }

    private static View contentView(Activity activity) {
        if (activity != boundActivity || contentView == null) {
            contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            boundActivity = activity;
        }
        return contentView;
    }
}
