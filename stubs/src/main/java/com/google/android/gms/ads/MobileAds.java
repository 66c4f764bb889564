/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds: the SDK's presence and its
 * version. The ad service itself is not rebuilt.
 */
package com.google.android.gms.ads;

public final class MobileAds {
    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(23, 6, 0);
    }
}
