/*
 * Stand-in for the GFP SDK's com.naver.gfpsdk.properties.SdkProperties: the SDK's version.
 */
package com.naver.gfpsdk.properties;

public final class SdkProperties {
    private final String sdkVersion;

    public SdkProperties(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
