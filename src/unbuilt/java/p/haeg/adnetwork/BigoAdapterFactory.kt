/*
 * Picks a Bigo rewarded data extractor by load state, stores it on the params, and chooses the
 * adapter class from the extractor's data type.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class BigoAdapterFactory : AdapterFactory2 {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdListener2 {
        val adSdkRegistry = AdSdkRegistry.instance()
        // This is a hard cast, so a missing config or one that is not RewardedParams throws here.
        val config = adSdkRegistry.getConfig(
            adNetwork = AdSdk.BIGO_ADS,
            adFormat = AdFormat.REWARDED
        ) as RewardedParams
        val dataExtractor = if (adNetworkParams.isLoaded) BigoWebDataExtractor(AdFormat.REWARDED, config).apply {
            bindAdView(WeakReference(adNetworkParams.adObject))
        } else BigoAdInfo(AdFormat.REWARDED, config, BigoRefIdParams(ReflectionId.BIGO_REWARDED_DATA)).apply {
            bindAdView(WeakReference(adNetworkParams.adView))
        }
        // The extractor is set before any adapter is built from these params. JSON and VAST get
        // their own adapters, and any other data type falls back to BigoRewardedAdapter.
        adNetworkParams.adInstance = dataExtractor
        return when (dataExtractor.dataType) {
            AdDataType.JSON -> BigoRewardedAdNetwork(adNetworkParams)
            AdDataType.VAST -> BigoVastAdapter(adNetworkParams)
            else -> BigoRewardedAdapter(adNetworkParams)
        }
    }
}
