/*
 * Gets the interstitial ad object by a different route for each mediator SDK. For LevelPlay and
 * ironSource, it walks the ad view by reflection to a BidMachine interstitial and caches it in
 * Factory under the mediator id. GAM, AdMob and MAX go through AdLoaderRegistry, and any other SDK
 * gets the raw ad view back. The holder and params are both built from the AdNetworkParams passed
 * in, and no listener is created.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.unity3d.mediation.LevelPlay
import io.bidmachine.BidMachineAd

internal class BidMachineInterstitialAdapter(val adNetworkParams: AdNetworkParams) :
    BaseBannerAdapter() {

    override fun createHolder() =
        AdResultBuilder().build(adNetworkParams)

    override fun createAdView() = when (adNetworkParams.mediatorData.sdk) {
        AdSdk.LEVELPLAY,
        AdSdk.IRONSOURCE,
            -> {
            loadBidMachineAd()
        }

        AdSdk.GAM,
        AdSdk.ADMOB,
        AdSdk.MAX,
            -> {
            AdLoaderRegistry.load(
                adFormat = AdFormat.INTERSTITIAL,
                adView = adNetworkParams.adView
            )
        }

        else -> adNetworkParams.adView
    }

    override fun createParams() = adNetworkParams

    override fun createListener() = null

    // Digs the BidMachine interstitial out of the mediation adapter's per-format unit adapters.
    private fun loadBidMachineAd(): Any? {
        return adNetworkParams.adView?.let { adView ->
            val md = getBidMachineConfig()?.levelPlayAdapter?.md ?: 10
            ReflectionUtils.findFieldHolder(adView, "BidMachine", md)
                ?.let {
                    // If the map of unit adapters is missing, the result is null, whereas a
                    // missing ad further down returns the ad view instead.
                    val adAdapters =
                        FieldReader.readField(it.value, "mAdUnitAdapters", Map::class.java)
                            ?: return null
                    // Because the map is read untyped, the plain "interstitial" string key is
                    // tried first and then the LevelPlay format enum key.
                    val adUnitAdapter =
                        adAdapters["interstitial"] ?: adAdapters[LevelPlay.AdFormat.INTERSTITIAL]
                    ?: return null
                    val ad = FieldReader.readFieldAtDepth(
                        adUnitAdapter,
                        "mInterstitialAd",
                        0,
                        BidMachineAd::class.java
                    ) ?: return adNetworkParams.adView
                    // Caching happens only when the mediator supplies an id, and each success
                    // passes a fresh one-entry map to Factory.
                    adNetworkParams.mediatorData.id?.let { id ->
                        Factory.setCache(
                            mutableMapOf(
                                id to ad
                            )
                        )
                    }
                    ad
                }
        }
    }

    private fun getBidMachineConfig() = ConfigRegistry.get()
        .getAdapter(
            sdk = AdSdk.BID_MACHINE,
            adFormat = AdFormat.INTERSTITIAL
        ) as? BidMachineAdapterConfig

}
