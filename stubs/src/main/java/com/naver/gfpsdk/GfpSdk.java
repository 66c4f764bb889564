/*
 * Stand-in for the GFP SDK's com.naver.gfpsdk.GfpSdk: its properties. The ad service itself is not
 * rebuilt.
 */
package com.naver.gfpsdk;

import com.naver.gfpsdk.properties.SdkProperties;

public final class GfpSdk {
    private static final SdkProperties PROPERTIES = new SdkProperties("7.4.0");

    private GfpSdk() {
    }

    public static SdkProperties getSdkProperties() {
        return PROPERTIES;
    }
}
