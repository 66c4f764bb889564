/*
 * Adapts a BidMachine interstitial to the SDK's tracking flow. The superclass gets a feature
 * context built from the session, and the adapter then loads BidMachine's interstitial config from
 * the registry and binds the session's ad view. Load and display events each run the web view
 * extractor with the config's md value. The bidMachineAd field is the shared state: it is set at
 * construction and reloaded whenever tracking stops.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class BidMachineInterstitialAdapter2(adNetworkParams: AdSession) :
    BaseAdController<AdEventTracker2>(
        adNetworkParams = adNetworkParams,
        featureManager = buildContext(adNetworkParams),
        forceIntegrated = false
    ) {

    /**
     * Must stay above the init block. Initializers run in textual order, so placing it below would
     * reset the config to null after refreshBidMachineAd().
     */
    private var bidMachineAd: BidMachineAdConfig? = null


    init {
        // Config is loaded before binding, so later callbacks can use its md value.
        refreshBidMachineAd()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Both are required. adContext is set only when the session's adInstance is a BaseAdData.
        adView ?: return
        mediatorExtraData ?: return
        (adSession.adInstance as? BaseAdData)?.let {
            // The session's BaseAdData becomes the extractor, and the feature manager's class list
            // is passed as classNameList.
            adContext =
                BidMachineAd2(
                    adObject = adView,
                    classNameList = featureManager?.featuresParams?.classList,
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorExtraData = mediatorExtraData,
                    extractor = it,
                    eventBus = eventBus
                )
        }
    }


    override fun onActivityShown(activity: Activity?) {
        super.onActivityShown(activity)
        // Display only triggers extraction; its result is ignored.
        dispatchCallback(activity, "onAdDisplayed", NoOpWebViewCallback)
    }

    override fun stopTracking() {
        super.stopTracking()
        // Reloads the config after tracking stops, so the next ad uses the current registry entry.
        refreshBidMachineAd()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // When extraction yields no WebView, the mediation listener is told the ad will be
        // validated on display rather than now.
        dispatchCallback(adNetworkView, "onAdLoaded") { webView ->
            if (webView == null) {
                adSession.mediationListener?.trackEvent(
                    mediatorAdObject = adSession.mediatorExtraData.mediatorAdObject,
                    adFormat = AdFormat.INTERSTITIAL,
                    adSdk = AdSdk.BID_MACHINE,
                    placementId = adSession.mediatorExtraData.placementId,
                    adNotVerifyReason = DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                    adObjectKey = adSession.adObjectKey
                )
            }
        }
    }

    /**
     * The safe cast leaves bidMachineAd null when the registry has no entry or one of another
     * type, and dispatchCallback then sends md 0.
     */
    private fun refreshBidMachineAd() {
        bidMachineAd =
            AdSdkRegistry.getInstance().getConfig(
                AdSdk.BID_MACHINE,
                AdFormat.INTERSTITIAL) as? BidMachineAdConfig

    }

    private fun dispatchCallback(

        from: Any?,
        callbackName: String,
        resultCallback: (WebView?) -> Unit
    ) {
        // A null source skips extraction entirely, so resultCallback is never invoked.
        from ?: return

        // The event name and the adapter class go with the wrapper, so the extractor can tell a
        // load from a display.
        webViewExtractor.extract(
            WebViewExtractorParams(
                resourceHandle = adSession.resourceHandle,
                reflectionId = ReflectionId.BID_MACHINE_INTERSTITIAL_WV,
                adWrapper = from,
                adWrapperClass = BidMachineInterstitialAdapter2::class.java,
                eventName = callbackName,
                md = bidMachineAd?.details?.md ?: 0,
                blocker = blocker,
                trackerAdRequest = analysisTracker?.adRequestParams,
                resultCallback = resultCallback
            )
        )
    }


    /**
     * One shared stateless callback instead of a new lambda per display.
     */
    object NoOpWebViewCallback : (WebView?) -> Unit {
        override fun invoke(page: WebView?) = Unit
    }

    companion object {
        /**
         * It lives in the companion because it runs as a superclass constructor argument, before
         * any instance member can be used. Each call creates a new AdEventTracker2.
         */
        fun buildContext(adNetworkParams: AdSession): FeatureManager{
            // The two class names are the full-screen activities the feature manager is given to
            // watch for this ad.
            val requestParams = AdRequestParams2(
                eventBus = adNetworkParams.eventBus,
                resourceHandle = adNetworkParams.resourceHandle,
                adSdk = AdSdk.BID_MACHINE,
                classList = listOf(
                    "com.explorestack.iab.mraid.MraidActivity",
                    "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity"
                ),
                adFormat = AdFormat.INTERSTITIAL,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                placementId = adNetworkParams.mediatorExtraData.placementId,
                analysisTracker = AdEventTracker2()
            )

            return  FeatureManager(
                featuresParams = requestParams
            )

        }
    }

}
