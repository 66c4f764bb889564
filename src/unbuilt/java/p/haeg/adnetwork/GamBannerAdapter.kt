/*
 * Controls Google Ad Manager banner ads, with SDK type `GFP`. The companion builds the
 * `FeatureManager` from the session's event bus, resource handle and mediator data, and that
 * object is handed to the base constructor. `init` then binds the ad view. `attachAd` wraps a
 * non-null view into a banner `AdContext`, and `onAdLoaded` starts web view extraction tagged as
 * MRAID.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class GamBannerAdapter(
    adNetworkParams: AdSession,
) : BaseAdController(
    adNetworkParams,
    createAdapter(adNetworkParams),
    false
) {

    companion object {
        /**
         * Lives in the companion because it runs as a base constructor argument, before any
         * instance state exists.
         */
        fun createAdapter(adNetworkParams: AdSession): FeatureManager =
            FeatureManager(
                AdRequestParams(
                    adNetworkParams.eventBus,
                    adNetworkParams.resourceHandle,
                    AdSdk.GFP,
                    listOf(),
                    AdFormat.BANNER,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.mediatorId,
                    AdEventTracker()
                )
            )
    }

    init {
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // With a null view or null extra data, `adContext` is left unchanged.
        if (adView == null) return
        if (mediatorExtraData == null) return
        adContext = AdContext(
            adView,
            null,
            AdFormat.BANNER,
            mediatorExtraData,
            AdFormatWrapper(AdFormat.BANNER),
            adContextParams()
        )
    }

    fun notifyAdLoaded(from: Any?) {
        webViewExtractor().extract(
            WebViewExtractorParams(
                params().resourceHandle,
                ReflectionId.UNKNOWN,
                from,
                0,
                blocker,
                GamBannerAdapter::class.java,
                "onAdLoaded",
                analysisTracker?.adDataCollector()?.apply {
                    adDataType = AdDataType.MRAID
                }
            )
        )
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        // The base handler runs even for a null view; extraction runs only for a non-null one.
        super.onAdLoaded(adNetworkView)
        if (adNetworkView == null) return
        notifyAdLoaded(adNetworkView)
    }
}
