/*
 * Resolves the ad object for one ad session according to its mediator SDK, and records in the
 * session whether an ad was found and what its data is. For MAX it extracts a string from the ad
 * view. For IronSource and LevelPlay it finds the matching entry in the adapter wrapper's static
 * map by ad id and stores that entry's AdData server data. The listener holder comes from a
 * provider, which release() drops.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class LevelPlayAdapter(private val adNetworkParams: AdSession) :
    AdObjectCache<Void?, AdListener2?, AdSession>() {

    override fun createParams(): AdSession {
        return adNetworkParams
    }

    private var sdkResolver: AdNetworkProvider? = DefaultAdNetworkProvider()

    init {
        initialize()
    }

    private fun resolveIronSourceAd(): Any? {
        var adObject: Any? = null

        if (AdInfoHelper.isLevelPlayAd(adNetworkParams.adView)) {
            adNetworkParams.loaded = true
            adObject = findLevelPlayAd()
            adNetworkParams.adObject = extractServerData(adObject)
        } else {
            adNetworkParams.loaded = false
        }
        return adObject
    }

    /**
     * Returns null when the IronSource wrapper class is absent. Otherwise it keeps map entries
     * whose key contains both the ad id and "rewardedVideo-UnityAds" and that isValidEntry
     * accepts, then extracts the ad object from the first one.
     */
    private fun findLevelPlayAd(): Any? {
        if (!AdUtils.isClassPresent("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper"))
            return null

        return AdInfoHelper.getLevelPlayAdInfo(adNetworkParams.adView)?.adId?.let { adId ->
            (DataExtractor.extractStaticValue(
                AdInfoHelper.getAdapterBaseWrapperClass(),
                adId,
                0
            )?.value as Map<*, *>?)?.asSequence()?.filter {
                it.key.toString()
                    .contains(adId) && it.key.toString().contains("rewardedVideo-UnityAds") && AdInfoHelper.isValidEntry(
                    it.value
                )
            }?.toList()?.firstOrNull()?.value?.let {
                AdInfoHelper.extractAdObject(it)
            }
        }
    }

    private fun extractServerData(adObject: Any?): String? {
        return if (!AdUtils.isClassPresent("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            null
        } else {
            // Takes the first AdData-typed field of the ad object by reflection. Its serverData
            // becomes the session's adObject.
            val adData = ReflectionUtils.getFieldOfType(AdData::class.java, adObject, 0)
            adData?.serverData
        }
    }

    /**
     * Once the provider is cleared, later createHolder calls return null.
     */
    override fun release() {
        sdkResolver = null
        super.release()
    }

    override fun createHolder(): AdListener2? {
        return sdkResolver?.resolveListener(adNetworkParams)
    }

    override fun createListener(): Void? {
        return null
    }

    /**
     * For MAX the ad view itself is returned even when nothing was extracted. IronSource and
     * LevelPlay return the resolved ad object, which can be null.
     */
    override fun getAdView(): Any? {
        return when (adNetworkParams.mediatorExtraData.mediatorSdk) {

            AdSdk.MAX -> {
                AdStringExtractor.extract(adNetworkParams.adView)
                    ?.let {
                        adNetworkParams.loaded = true
                        adNetworkParams.adObject = it
                    } ?: run {
                    adNetworkParams.loaded = false
                    adNetworkParams.adObject = null
                }
                adNetworkParams.adView
            }

            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> resolveIronSourceAd()

            else -> {
                adNetworkParams.adView
            }
        }
    }

}
