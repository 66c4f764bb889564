/*
 * Stand-in for Amazon Publisher Services' com.amazon.aps.ads.Aps: its SDK version string, which
 * carries the "aps-android-" prefix. The ad service itself is not rebuilt.
 */
package com.amazon.aps.ads;

public final class Aps {
    private Aps() {
    }

    public static String getSdkVersion() {
        return "aps-android-9.10.2";
    }
}
