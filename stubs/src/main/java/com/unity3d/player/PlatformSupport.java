/*
 * Stand-in for Unity's engine class com.unity3d.player.PlatformSupport: which Android versions the
 * device runs at least, read from Build.VERSION.SDK_INT.
 */
package com.unity3d.player;

import android.os.Build;

public final class PlatformSupport {
    public static final boolean PIE_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean RED_VELVET_CAKE_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final boolean VANILLA_ICE_CREAM_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;

    private PlatformSupport() {
    }
}
