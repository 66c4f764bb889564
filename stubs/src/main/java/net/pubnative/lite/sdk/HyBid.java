/*
 * Stand-in for Verve's HyBid SDK class net.pubnative.lite.sdk.HyBid: its version. The ad service
 * itself is not rebuilt.
 */
package net.pubnative.lite.sdk;

public final class HyBid {
    private HyBid() {
    }

    public static String getHyBidVersion() {
        return "3.1.0";
    }
}
