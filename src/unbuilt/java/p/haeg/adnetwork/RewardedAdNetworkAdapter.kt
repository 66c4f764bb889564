package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import io.bidmachine.BidMachineAd

/**
 * Adapter for the rewarded ads and contains logic to load rewarded ad from BidMachine if specific conditions are met.
 * For Levelplay/Iron source, it attempts to load rewarded
 * content via BidMachine if the Iron Source adapter wrapper and BidMachine are present.
 *
 * @param adNetworkParams The parameters required for initializing the adapter.
 */
class RewardedAdNetworkAdapter(
    private val adNetworkParams: AdNetworkParams
) : AdObjectCache() {

    override fun createHolder(): AdListener = BidMachineRewardedLoaderFactory().createAdLoader (createParams())

    override fun createAdView(): Any? {
        // Chooses the source by mediator. Any other mediator gets the raw adView unchanged.
        return when (createParams().mediatorExtraData.mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.MAX -> {
                AdLoaderRegistry.load(AdFormat.REWARDED, createParams().adView)
            }

            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> {
                getRewardedAdFromBidMachine()
            }

            else -> createParams().adView
        }
    }

    override fun createParams() = adNetworkParams

    override fun createListener(): Nothing? {
        return null
    }

    private fun getRewardedAdFromBidMachine(): Any? {
        // Both class checks run before BidMachineAd is used, returning null when either SDK is
        // missing.
        if (!AdUtils.isClassPresent("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) return null
        if (!AdUtils.isClassPresent("io.bidmachine.BidMachineAd")) return null
        val levelPlayAdInfo = AdInfoHelper.findLevelPlayInfo(createParams().adView)
        // When the ad id is null, the key filter below matches nothing, so bidMachineEntry is null.
        val levelPlayUnitId = levelPlayAdInfo?.adId
        //if ironsource
        val adUnits =
            DataExtractor.findField(AdInfoHelper.getMediationKey(), levelPlayUnitId, 0)?.value as Map<*, *>?
        // filter for underlying ad adapter
        val bidMachineEntry = adUnits
            ?.filterKeys { levelPlayUnitId != null && it.toString().contains(levelPlayUnitId) }
            ?.filterKeys { it.toString().contains("rewardedVideo-BidMachine") }
            ?.filterValues { AdInfoHelper.isBidMachineValue(it) }
            ?.values
            ?.firstOrNull()

        // Searches up to depth 9 and gets a null source when no matching BidMachine entry was
        // found.
        return ReflectionUtils.find( BidMachineAd::class.java, bidMachineEntry?.let { AdInfoHelper.extractBidMachineAd(it) } , 9)
    }
}
