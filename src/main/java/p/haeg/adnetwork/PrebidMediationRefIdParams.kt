/*
 * Holds one AdNetworkType each for WebView, Android dialog and ExoPlayer lookups, each defaulting
 * to UNCACHEABLE.
 */
package p.haeg.adnetwork

internal data class PrebidMediationRefIdParams(
    val webView: AdNetworkType = AdNetworkType.UNCACHEABLE,
    val androidDialog: AdNetworkType = AdNetworkType.UNCACHEABLE,
    val exoPlayer: AdNetworkType = AdNetworkType.UNCACHEABLE,
)
