/*
 * Adapts OpenWrap rewarded ads to BaseAdNetworkAdapter, starting from an AdConfig that names the
 * PubMatic full-screen activity as the ad's activity class. Construction loads the rewarded
 * network config, binds the ad view and stores metadata. Load and activity-display events are
 * wrapped in EventMessages tagged as the rewarded MRAID WebView type and handed to
 * webViewExtractor, which passes the found WebView to an optional callback. Config updates reload
 * the rewarded config, so later messages pick up the new md value.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class OpenWrapRewardedAdapter(adNetworkParams: AdNetworkParams) : BaseAdNetworkAdapter(adNetworkParams, buildParams(adNetworkParams), false) {

    /**
     * Declared above the init block, so its null initializer runs first and the value loaded in
     * init is kept. When it is null, dispatchEvent uses an md of 1.
     */
    private var rewardedConfig: AdConfigHolder? = null

    init {
        loadRewardedConfig()
        bindAdView(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
        adDataHolder.setMetadata(adNetworkParams.metadataExtractor?.metadata)
    }

    /**
     * The handler is only replaced when the view and the mediator data are both non-null and
     * metadataExtractor is an AdNetworkAdapter. In any other case the existing adViewHandler stays
     * as it is.
     */
    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        if (adView == null) return
        if (mediatorExtraData == null) return
        (adNetworkParams.metadataExtractor as? AdNetworkAdapter)?.let {
            adViewHandler = MediatorAdView(
                adView,
                adConfig?.adConfigParams?.activityClasses,
                AdFormat.REWARDED,
                mediatorExtraData,
                it,
                eventBus
            )
        }
    }

    override fun onAdActivityDisplayed(activity: Activity?) {
        super.onAdActivityDisplayed(activity)
        dispatchEvent(activity, "onAdActivityDisplayed")
    }

    override fun onConfigUpdated() {
        super.onConfigUpdated()
        loadRewardedConfig()
    }

    private fun loadRewardedConfig() {
        // A config that is not an AdConfigHolder sets rewardedConfig to null rather than keeping
        // the old value.
        ConfigRegistry.getInstance().getAdNetworkConfig(AdSdk.OPEN_WRAP_DFP, AdFormat.REWARDED).also {
            rewardedConfig = it as? AdConfigHolder
        }
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // The callback gets null when no WebView was extracted. That case is reported to the
        // sessionTracker, if there is one, as not verified with reason AD_VALIDATED_ON_DISPLAY.
        dispatchEvent(adNetworkView, "onAdLoaded", { webView: WebView? ->
            if (webView == null) {
                adNetworkParams.sessionTracker?.also { track ->
                    track.reportAdNotVerified(
                        adNetworkParams.mediatorExtraData.adView,
                        AdFormat.REWARDED,
                        AdSdk.OPEN_WRAP_DFP,
                        adNetworkParams.mediatorExtraData.adIdentifier,
                        DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
                        adNetworkParams.ahListener
                    )
                }
            }
        })
    }

    private fun dispatchEvent(
        data: Any?,
        funcName: String,
        callback: ((webView: WebView?) -> Unit)? = null
    ) {
        // With null data nothing is dispatched, so the callback is never invoked.
        data?.let {
            webViewExtractor.extract(
                EventMessage(
                adNetworkParams.coroutineScope,
                AdNetworkType.OPEN_WRAP_DFP_REWARDED_MRAID_WV,
                data,
                rewardedConfig?.adNetworksDetails?.md ?: 1,
                listener,
                OpenWrapRewardedAdapter::class.java,
                funcName,
                adDataHolder?.requestParams,
                callback
            )
            )
        }
    }

    companion object {
        /**
         * Lives in the companion because its result is needed for the superclass constructor call,
         * before the instance exists.
         */
        private fun buildParams(adNetworkParams: AdNetworkParams): AdConfig {
            return AdConfig(
                AdConfigParams(
                    adNetworkParams.eventBus,
                    adNetworkParams.coroutineScope,
                    adNetworkParams.mediatorExtraData.adNetworkSdk,
                    listOf("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"),
                    AdFormat.REWARDED,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adIdentifier,
                )
            )
        }
    }
}
