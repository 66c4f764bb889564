/*
 * Finds the underlying rewarded ad object for a mediated session and picks the route by mediator
 * SDK. MAX, ADMOST and GRAVITE resolve an AdMob RewardedAd by reflection. LevelPlay goes through
 * the session's ad loader or the IronSource adapter maps, and other mediators use the session's ad
 * view. Every reflective route first checks that the needed class is present and returns null when
 * a step finds nothing. isMatchingAuction, also reachable through the companion, decides whether
 * an IronSource AdData belongs to this session.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

class RewardedAdNetwork(override val adNetworkParams: AdSession) :
    AdObjectCache<Any>() {

    /**
     * Find the rewarded adapter instance from the AdMob adapter wrapper of the given ad.
     * @param adView The ad to extract the adapter from.
     * @return The rewarded adapter instance, or null if not found.
     */
    fun findRewardedAdapter(adView: Any?): Any? {
        if (adView == null) {
            return null
        }
        val adapterDataExtractor = ReflectionUtils.wrapAdapter(adView, "AdMob", 0) ?: return null
        // Reads the wrapper's mAdUnitAdapters map, preferring the "rewardedVideo" string key and
        // falling back to the LevelPlay REWARDED enum key only when that enum class exists.
        return FieldReader.readField(
            adapterDataExtractor.getAdapterObject(), "mAdUnitAdapters",
            Map::class.java
        )
            ?.let { fieldValue ->
                (fieldValue as Map<Any?, Any?>).let { adUnitAdapters ->
                    adUnitAdapters["rewardedVideo"] ?: run {
                        // The template inserts a literal dollar sign, giving the binary name of
                        // the nested AdFormat class.
                        if (ClassChecker.isAvailable("com.unity3d.mediation.LevelPlay${"$"}AdFormat")) {
                            adUnitAdapters[LevelPlay.AdFormat.REWARDED]
                        } else {
                            null
                        }
                    }
                }
            }
    }

    override fun createHolder(): AdListener2<Any> {
        return AdUnitBuilder().build(adNetworkParams)
    }

    override fun createExtractor(): DataEnricher<Any>? {
        return null
    }

    override fun createAdView(): Any? {
        return when (adNetworkParams.getMediatorData().getMediatorSdk()) {
            AdSdk.MAX, AdSdk.ADMOST, AdSdk.GRAVITE -> {
                loadAdMobRewarded()
            }

            AdSdk.LEVELPLAY -> {
                resolveAdObject()
            }

            else -> adNetworkParams.getAdView()
        }
    }


    fun isMatchingAuction(identificationData: Any?): Boolean {
        if (!ClassChecker.isAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }
        // Anything that is not an IronSource AdData cannot match.
        val data = identificationData as? AdData ?: return false
        // Missing auction data yields an empty id, which turns off the auction-id test below.
        val currentAuctionId: String =
            adNetworkParams.getMediatorData().getAuctionData()?.optString("auctionId") ?: ""
        val configurationData = data.configuration
        val zoneId = configurationData?.get("zoneId") as? String
        val serverData = data.serverData
        // Either check is enough on its own. For example, zoneId "123" equal to the placement id
        // returns true; failing that, auction id "a1" matches when serverData contains "a1".
        return (zoneId == adNetworkParams.getMediatorData().getPlacementId() || zoneId == adNetworkParams.getMediatorData().getMediatorId())
                || (currentAuctionId.isNotEmpty() && serverData != null && serverData.contains(currentAuctionId)) // Check auction ID
    }

    fun resolveAdObject(): Any? {
        // With an unfinished loader and an ad reported ready, the bidding data is stored on the
        // session first, but the returned object still comes from findLevelPlayAd. Without a
        // loader the adapter maps are searched instead.
        return if (adNetworkParams.hasAdLoader()) {
            val loader = adNetworkParams.getAdLoader()
            if (loader != null) {
                if (!loader.isFinished()) {
                    if (AdInfoHelper.instance.isAdReady(adNetworkParams.getAdView())) {
                        submitBidding(
                            AdInfoHelper.instance.getBiddingData(
                                adNetworkParams.getAdView(), Per2(this)
                            )
                        )
                    }
                }
            }
            findLevelPlayAd()
        } else {
            findAdFromAdapter(AdInfoHelper.instance.getAdMap())
        }
    }


    private fun loadAdMobRewarded(): Any? {
        return if (ClassChecker.isAvailable("com.google.android.gms.ads.rewarded.RewardedAd")) {
            val sdk = AdSdk.ADMOB
            val format = AdFormat.REWARDED
            // The AdMob rewarded config's details are passed to the reflective lookup of a
            // RewardedAd inside the session's ad view.
            val config = AdSdkRegistry.getConfigs().getConfig(sdk, format) as AdMobRewardedConfig
            return ReflectionUtils.resolveView(
                ReflectionId.ADMOB_REWARDED_OBJECT,
                RewardedAd::class.java,
                adNetworkParams.getAdView(),
                config.getDetails()?.md
            )
        } else null
    }


    private fun findAdFromAdapter(adView: Any?): Any? {
        if (!ClassChecker.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.BaseAdAdapter")) {
            return null
        }
        // findRewardedAdapter runs twice: first on the ad map to get the outer adapter, then on
        // the BaseAdAdapter resolved from that adapter's first listener to reach the inner one.
        val rewardedAdapter: Any = findRewardedAdapter(adView) ?: return null
        val innerAdapter = findRewardedAdapter(
            ReflectionUtils.resolveObject(
                BaseAdAdapter::class.java,
                findAdFromListener(rewardedAdapter),
                requestType = 0
            )
        )
        return if (innerAdapter != null) {
            // Only the first value of mAdUnitIdToAd is returned, so with several ad units the
            // result follows the map's iteration order.
            FieldReader.readField(innerAdapter, "mAdUnitIdToAd", 0, Map::class.java)
                ?.let { adUnitIdToAdFieldValue ->
                    (adUnitIdToAdFieldValue as Map<*, *>).values.firstOrNull()
                }
        } else {
            null
        }
    }


    private fun findAdFromListener(rewardedAdapter: Any): Any? {
        val adListenerField = 2
        // An absent or empty listener map yields null; otherwise the first listener is unwrapped
        // through AdInfoHelper.
        return FieldReader.readField(
            rewardedAdapter,
            "mAdUnitIdToListener",
            adListenerField,
            Map::class.java
        )
            ?.let { adListenerFieldValue ->
                val firstListener = (adListenerFieldValue as Map<*, *>).values.firstOrNull()
                return if (firstListener != null) {
                    AdInfoHelper.instance.unwrapListener(firstListener)
                } else {
                    null
                }
            }
    }

    private fun submitBidding(biddingData: Any?): Any? {
        return JsonUtils.runCatching {
            // A non-null bidding object marks the session loaded and stores it; null clears both,
            // and the block itself yields null.
            if (biddingData != null) {
                adNetworkParams.setLoaded(true)
                adNetworkParams.setAdObject(biddingData)
            } else {
                adNetworkParams.setLoaded(false)
                adNetworkParams.setAdObject(null)
            }
            null
        }
    }

    fun findLevelPlayAd(): Any? {
        if(!ClassChecker.isAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")){
            return null
        }
        val loadedAdInfo = adNetworkParams.let { AdInfoHelper.instance.getLevelPlayInfo(it.getAdView()) }
        // Without a LevelPlay ad id there is nothing to match, so null is returned.
        val adId: String = loadedAdInfo?.adId ?: return null

        // Looks up the ad map entry for the id and keeps keys that contain both the id and
        // "rewardedVideo-UnityAds" and whose values pass isValidAdEntry. With id "abc", key
        // "rewardedVideo-UnityAds-abc" qualifies and "interstitial-abc" does not. The first match
        // is unwrapped.
        return DataExtractor.extractEntry(
            AdInfoHelper.instance.getAdMap(),
            adId,
            requestType = 0
        )?.getFieldValue()
            ?.let { adEntryFieldValue ->
                (adEntryFieldValue as Map<*, *>).entries
                    .asSequence()
                    .filter { entry ->
                        val adUnitId = entry.key.toString()
                        adUnitId.contains(adId) && adUnitId.contains(
                            "rewardedVideo-UnityAds"
                        ) && AdInfoHelper.instance.isValidAdEntry(entry.value)
                    }
                    .toList()
                    .firstOrNull()
                    ?.value.let { AdInfoHelper.instance.unwrapAd(it) }
            }
    }

    companion object {
        fun isMatchingAdData(adNetwork: RewardedAdNetwork, firstArg: Any?) =
            adNetwork.isMatchingAuction(firstArg)
    }

}
