/*
 * Wraps a Moloco banner in a BaseAdController. The companion builds its FeatureManager, init
 * passes the session's view and mediator data on, and each load with a non-null view is handed to
 * a web-view extractor tagged as MRAID.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class MolocoBannerAdapter(adNetworkParams: AdSession) :
    BaseAdController(adNetworkParams, Factory.createAdapter(adNetworkParams), canBeGCed = false) {

    init {
        initAdData(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Builds the ad context only when the view and extra data are non-null and the held ad
        // data is a BaseAdData; otherwise adContext keeps its previous value.
        adView?.let { nonNullAdView ->
            mediatorExtraData?.let { nonNullAdData ->
                (adDataHolder.adData as? BaseAdData)?.let { baseAdData ->
                    adContext = MolocoAdData(
                        nonNullAdView,
                        null,
                        adFormat = AdFormat.BANNER,
                        mediatorExtraData = nonNullAdData,
                        extractor = baseAdData,
                        eventBus = eventBus
                    )
                }
            }
        }
    }

    private fun notifyAdLoaded(adNetworkView: Any) {
        webViewExtractor().extract(
            WebViewExtractorParams(
                adDataHolder.coroutineScope,
                ReflectionId.UNKNOWN,
                adNetworkView,
                0,
                adRef = adListenerRef,
                clazz = MolocoBannerAdapter::class.java,
                methodName = "onAdLoaded",
                adRequestParams = adDetailsHolder?.adDataDetails?.apply {
                    // apply changes the held details in place and passes that same object on; if
                    // the holder or its details are null, null is passed.
                    setDataType(AdDataType.MRAID)
                }
            ))
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // Base handling always runs first, even for a null view; only the extraction is skipped
        // when the view is null.
        notifyAdLoaded(adNetworkView ?: return)
    }

    companion object Factory {
        /**
         * Marks the SDK as Moloco and the format as banner, taking the mediator SDK and unit id
         * from the session's extra data.
         */
        fun createAdapter(adNetworkParams: AdSession): FeatureManager = FeatureManager(
            AdRequestParams(
                adNetworkParams.eventBus,
                adNetworkParams.resourceHandle,
                AdSdk.MOLOCO,
                emptyList(),
                AdFormat.BANNER,
                adMobileSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                networkName = adNetworkParams.mediatorExtraData.mediationUnitId,
                AdRequestOptions()
            )
        )
    }
}
