/*
 * Stand-in for the Mintegral SDK's com.mbridge.msdk.out.MBConfiguration: its SDK_VERSION field,
 * a prefix and the version joined by "_". The ad service itself is not rebuilt.
 */
package com.mbridge.msdk.out;

public final class MBConfiguration {
    public static final String SDK_VERSION = "MB_16.8.61";

    private MBConfiguration() {
    }
}
