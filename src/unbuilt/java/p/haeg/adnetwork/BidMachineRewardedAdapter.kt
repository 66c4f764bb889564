/*
 * Adapts BidMachine rewarded ads served through a mediator. The companion builds the ad config,
 * naming the two fullscreen activity classes to track. Construction loads the BidMachine rewarded
 * config and then binds the ad view. attachAd wraps the view, the mediator data and the
 * container's ad data into a BidMachineAd2 context. Load and display callbacks each send a WebView
 * extraction request, tagged with the callback name, through the event dispatcher. stopTracking
 * reloads the config so that later requests read the registry's current entry.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class BidMachineRewardedAdapter(
    adNetworkParams: AdNetworkParams
) : BaseAdNetworkAdapter(
    adNetworkParams,
    createAdWrapper(adNetworkParams),
    false
) {

    companion object Factory {
        fun createAdWrapper(adNetworkParams: AdNetworkParams) = AdConfig(
            AdConfigParams(
                eventBus = adNetworkParams.eventBus,
                scope = adNetworkParams.resourceHandle,
                adSdk = AdSdk.BID_MACHINE,
                adeventTypesTrackers = listOf(
                    "com.explorestack.iab.mraid.MraidActivity",
                    "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity"
                ),
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorAdUnit = adNetworkParams.mediatorExtraData.adUnitId,
                options = AdConfigOptions()
            )
        )
    }

    /**
     * This declaration sits above the init block because Kotlin runs initializers in declaration
     * order. Declared below it, this null would overwrite the config loaded in init.
     */
    private var bidMachineConfig: BidMachineAdConfig? = null

    init {
        // The config is loaded before binding, so bidMachineConfig is already set when the ad is
        // bound.
        loadBidMachineConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        adView ?: return
        mediatorExtraData ?: return
        // If the view or mediator data is null, or the container's ad data is not a BaseAdData,
        // nothing is attached and adContext keeps its previous value.
        val adData = adContainer.adData as? BaseAdData<*> ?: return
        adContext = BidMachineAd2(
            adView = adView,
            customActivitiesKeys = adConfig?.configParams?.classNames,
            adFormat = AdFormat.REWARDED,
            adNetworkRequest = mediatorExtraData,
            adData = adData,
            additionalAdditionalParams = extras
        )
    }

    override fun onActivityShown(activity: Activity?) {
        super.onActivityShown(activity)
        // Both callers pass an empty result callback, so the dispatch is only for the extraction
        // side of the request.
        dispatchAdEvent(
            activity,
            "onAdDisplayed"
        ) {}
    }

    override fun stopTracking() {
        super.stopTracking()
        loadBidMachineConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        dispatchAdEvent(
            adNetworkView,
            "onAdLoaded"
        ) {}
    }

    private fun loadBidMachineConfig() {
        bidMachineConfig =
            ConfigRegistry.get()
                .getConfig(AdSdk.BID_MACHINE, AdFormat.REWARDED) as? BidMachineAdConfig
    }

    private fun dispatchAdEvent(
        from: Any?,
        callbackName: String,
        resultCallback: (WebView) -> Unit
    ) {
        // With no source object, no request is sent.
        from ?: return
        // When there is no config or no details, the md value passed is 0.
        eventDispatcher.dispatch(
            WebViewExtractorParams(
                adContainer.scope,
                AdNetworkType.BID_MACHINE_REWARDED_WV,
                from,
                bidMachineConfig?.configDetails()?.md ?: 0,
                jsWrapperFlow,
                BidMachineInterstitialAdapter2::class.java,
                callbackName,
                analysisTracker?.mraidHandler,
                resultCallback
            )
        )
    }

}
