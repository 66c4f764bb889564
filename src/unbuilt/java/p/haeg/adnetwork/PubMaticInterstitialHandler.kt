/*
 * Tracks a PubMatic OpenWrap interstitial by pulling its MRAID WebView out through reflection.
 * Construction loads the registry config, binds the ad so attachAd can build a MediatorAdView, and
 * passes the ad content to analysisTracker. When the ad loads or its activity is shown,
 * dispatchEvent starts an extraction named after that event. If the load extraction returns no
 * WebView, the ad is logged as validated on display. The config is fetched again after each
 * stopTracking.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PubMaticInterstitialHandler(adNetworkParams: AdSession) :
    BaseAdController(adNetworkParams, createFeatureManager(adNetworkParams), false) {

    private var interstitialConfig: AdConfigHolder? = null

    init {
        loadInterstitialConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
        analysisTracker.setAdData(adNetworkParams.adInstance?.content)
    }


    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        if (adView == null) return
        mediatorExtraData ?: return
        // Any missing piece leaves adContext unset, and the ad instance must be a BaseAdData.
        val adInstance = adSession.adInstance as? BaseAdData ?: return
        adContext = MediatorAdView(
            adView = adView,
            featureManager?.featuresParams?.activityClassNames,
            adFormat = AdFormat.INTERSTITIAL,
            mediatorData = mediatorExtraData,
            adInstance = adInstance,
            eventBus = eventBus
        )
    }

    override fun onAdActivityShown(activity: Activity?) {
        super.onAdActivityShown(activity)
        // The activity, not the ad, is the parent object searched, and a null activity makes
        // dispatchEvent do nothing.
        dispatchEvent(activity, "onAdActivityDisplayed")
    }

    override fun stopTracking() {
        super.stopTracking()
        // Re-reads the config so a later session uses what the registry holds at that point.
        loadInterstitialConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        dispatchEvent(adNetworkView, "onAdLoaded") { result ->
            if (result == null) {
                adSession.adEventTracker?.trackValidatedOnDisplay(
                    adSession.mediatorExtraData.adIdentifier,
                    AdFormat.INTERSTITIAL,
                    AdSdk.OPEN_WRAP_DFP,
                    adSession.mediatorExtraData.mediatorName,
                    DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                    adSession.adRequestInfo
                )
            }
        }
    }

    private fun loadInterstitialConfig() {
        // A result of any other type, or no result, leaves interstitialConfig null, and
        // dispatchEvent then uses detailReference 1.
        interstitialConfig = AdSdkRegistry.getInstance().findAdConfig(
            AdSdk.OPEN_WRAP_DFP,
            AdFormat.INTERSTITIAL
        ) as? AdConfigHolder
    }

    private fun dispatchEvent(
        data: Any?,
        funcName: String,
        callback: ((WebView?) -> Unit)? = null
    ) {

        // With null data no extraction starts and callback is never called.
        data ?: return

        webViewExtractor.extract(
            WebViewExtractionRequest(
                coroutineScope = adSession.scope,
                reflectionId = ReflectionId.OPEN_WRAP_DFP_INTERSTITIAL_MRAID_WV,
                parentObject = data,
                detailReference = interstitialConfig?.details?.md ?: 1,
                jsWrapperFlow = blocker,
                adNetworkClass = PubMaticInterstitialHandler::class.java,
                functionName = funcName,
                params = analysisTracker?.adRequestParams,
                jsResult = callback
            )
        )
    }

    private companion object {

        fun createFeatureManager(adNetworkParams: AdSession): FeatureManager {
            // The positional list names PubMatic's full-screen activity class. Every other value
            // is taken from the session, except the AdEventTracker, which is created new.
            return FeatureManager(
                AdRequestParams(
                    eventBus = adNetworkParams.eventBus,
                    coroutineScope = adNetworkParams.scope,
                    adNetworkSdk = adNetworkParams.mediatorExtraData.adNetworkSdk,
                    listOf("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    mediatorName = adNetworkParams.mediatorExtraData.mediatorName,
                    adEventTracker = AdEventTracker()
                )
            )
        }
    }
}
