/*
 * Chooses a display-cutout layout mode for an activity's window and hands it, together with the
 * window's attributes, to WindowCutoutHelper. It returns without doing anything for a null
 * activity or window, or when PlatformSupport.PIE_SUPPORT is false. Under
 * VANILLA_ICE_CREAM_SUPPORT the mode is always ALWAYS. Otherwise the manifest meta-data flag
 * "unity.render-outside-safearea" chooses between DEFAULT and a wider mode: ALWAYS under
 * RED_VELVET_CAKE_SUPPORT, and SHORT_EDGES otherwise.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.ads.fsnforunity.fsnlib.WindowCutoutHelper;

abstract class SafeAreaHelper
{
    public static void applySafeArea(Activity activity)
    {
        if (activity == null)
            return;
        if (activity.getWindow() == null)
            return;
        if (!PlatformSupport.PIE_SUPPORT)
            return;
        // Stays false whenever the meta-data lookup fails, which makes the mode fall back to
        // DEFAULT.
        boolean renderOutside = false;
        ApplicationInfo applicationInfo;
        int layoutInDisplayCutoutMode;
        if (PlatformSupport.VANILLA_ICE_CREAM_SUPPORT)
        {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        else
        {
            if (PlatformSupport.RED_VELVET_CAKE_SUPPORT)
            {
                try
                {
                    // Any exception here is swallowed, including a missing package or a null
                    // metaData bundle, and renderOutside keeps its false value; an absent key also
                    // reads as false.
                    applicationInfo = activity.getPackageManager().getApplicationInfo(
                        activity.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null)
                        renderOutside =
                            applicationInfo.metaData.getBoolean("unity.render-outside-safearea");
                }
                catch (Exception e)
                {
                }
                layoutInDisplayCutoutMode = renderOutside
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            else
            {
                try
                {
                    applicationInfo = activity.getPackageManager().getApplicationInfo(
                        activity.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null)
                        renderOutside =
                            applicationInfo.metaData.getBoolean("unity.render-outside-safearea");
                }
                catch (Exception e)
                {
                }
                layoutInDisplayCutoutMode = renderOutside
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
        }
        // Passes the attributes object returned by getAttributes along with the chosen mode.
        WindowCutoutHelper.setLayoutInDisplayCutoutMode(
            activity.getWindow().getAttributes(), layoutInDisplayCutoutMode);
    }
}
