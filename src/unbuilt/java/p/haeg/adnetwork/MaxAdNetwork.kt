/*
 * Adapts an ad network for the base wrapper. The listener comes from a factory, and the ad view
 * goes through a resolver only when the mediator is MAX; otherwise it passes unchanged, and no
 * extra data is supplied.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk

class MaxAdNetwork(override val adNetworkParams: AdNetworkParams) : BaseAdNetworkWrapper() {

    override fun createHolder(): AdListener =
        AdListenerFactory().create(adNetworkParams)

    override fun createAdView(): Any? =
        when (adNetworkParams.mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> resolveMaxAdUnit()
            else -> adNetworkParams.adView
        }

    override fun getExtraData(): Void? = null

    // Replaces the ad view with the resolved value, or clears it when nothing could be resolved
    private fun resolveMaxAdUnit(): Any? {
        MaxAdUnitResolver.resolve(adNetworkParams.adView)?.let {
            // isAdViewResolved records which branch ran, so it always matches whether adView is
            // null afterwards.
            adNetworkParams.isAdViewResolved = true
            adNetworkParams.adView = it
        } ?: run {
            adNetworkParams.isAdViewResolved = false
            adNetworkParams.adView = null
        }
        return adNetworkParams.adView
    }
}
