/*
 * Finds the ad object for Fyber rewarded ads. Under LevelPlay or ironSource mediation, it looks
 * the Fyber adapter up in the LevelPlay adapter registry by ad id; under any other mediator, it
 * uses the given object. Events come through the rewarded listener factory's holder, so no
 * listener is made.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk

class FyberRewardedAdNetwork(
    override val adParams: AdNetworkParams
) : AdNetworkTypeBase() {
    override fun createAdView(): Any? =
        when (adParams.mediatorExtraData.mediatorSdk) {
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> findAdObject()
            else -> adParams.adObject
        }

    override fun createHolder(): AdNetworkHandler =
        FyberRewardedListenerFactory().create(adParams)

    override fun createListener(): Nothing? = null

    // Finds the Fyber rewarded adapter registered under the LevelPlay ad id and returns its ad object
    fun findAdObject(): Any? {
        if (!ReflectionHelper.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) return null

        val levelplayAdInfo = LevelPlayAdLocator.getAdInfo(adParams.adObject)
        levelplayAdInfo?.adId?.let { adId ->
            val filterSingleAdapter = FieldSearch.findByKey(LevelPlayAdLocator.adapterRoot(), adId, 0)
            // Takes the first entry that passes the filter. It tries the entry itself as the ad
            // source, then the entry's value; if neither yields an ad, the result is null.
            return (filterSingleAdapter?.value() as Map<Any, Any>?)?.asSequence()?.filter(AdIdEntryFilter(adId))?.toList()?.firstOrNull()?.let { fyberAdapter ->
                LevelPlayAdLocator.extractAd(fyberAdapter) ?: LevelPlayAdLocator.extractAd(fyberAdapter.value)
            }
        }
        return null
    }
}
