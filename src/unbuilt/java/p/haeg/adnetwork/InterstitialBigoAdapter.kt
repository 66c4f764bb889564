/*
 * Adapts a Bigo interstitial to the base ad controller. The companion builds the FeatureManager
 * for a Bigo interstitial MRAID request, and init reads the Bigo interstitial config before
 * binding the session's ad view. attachAd creates a MediatorEventHandler only when that config is
 * present. After load, a WebView found by reflection goes to the blocker, and each display
 * callback runs an extractor over the shown view under the callback's name. stopTracking re-reads
 * the config from the registry.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class InterstitialBigoAdapter(adNetworkParams: AdSession) : BaseAdController(
    adNetworkParams, buildAdSession(adNetworkParams), false
) {


    /**
     * Null until loadBigoConfig finds a BigoInterstitialConfig. Its details feed both WebView
     * lookups: dispatchEvent falls back to 7 and onAdLoaded passes null when the config is absent.
     */
    private var interstitialConfig: BigoInterstitialConfig? = null

    init {
        // Loaded before bindAd so that, if binding reaches attachAd, the config check there can
        // already pass.
        loadBigoConfig()
        bindAd(adNetworkParams.getAdView(), adNetworkParams.getMediatorData(), null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adView ?: return
        // A missing view, mediator data or ad content returns early and leaves any earlier
        // adContext in place.
        mediatorExtraData ?: return
        val adData = adHolder.getContent() as? BaseAdData ?: return
        if (interstitialConfig != null) {
            adContext = MediatorEventHandler(
                adView,
                featureManager?.featuresParams?.networkNames,
                AdFormat.INTERSTITIAL,
                mediatorExtraData,
                adData,
                eventBus
            )
        }
    }

    override fun onShowActivity(activity: Activity?) {
        super.onShowActivity(activity)
        // The player-data event is posted, with the activity as its payload, before extraction
        // starts.
        eventBus.post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
        dispatchEvent(activity, "onAdActivityDisplayed")
    }

    override fun stopTracking() {
        super.stopTracking()
        loadBigoConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // The lookup's callback receives the resolved WebView, which notifyAdView hands to the
        // blocker.
        ReflectionUtils.resolveView(
            ReflectionId.BIGO_INTERSTITIAL_WV,
            WebView::class.java,
            adNetworkView,
            interstitialConfig?.getDetails()?.md,
        ) {
            notifyAdView(adNetworkView, it)
        }
    }


    private fun loadBigoConfig() {
        // A registry entry that is not a BigoInterstitialConfig leaves the config null.
        interstitialConfig =
            AdSdkRegistry.getConfigs().getConfig(AdSdk.BIGO_ADS, AdFormat.INTERSTITIAL) as? BigoInterstitialConfig
    }

    private fun notifyAdView(adNetworkView: Any?, view: WebView?) {
        blocker.checkView(view)
    }

    override fun onAdDisplayed(view: Any?) {
        super.onAdDisplayed(view)
        dispatchEvent(view, "onAdDisplayed")
    }

    private fun dispatchEvent(view: Any?, funcName: String) {
        view ?: return
        // When createExtractor returns null nothing runs; otherwise the extractor gets the ad
        // scope, the callback name and request params marked as MRAID.
        createExtractor()?.extract(
            WebViewExtractorParams(
                adHolder.getScope(),
                ReflectionId.BIGO_INTERSTITIAL_WV,
                view,
                interstitialConfig?.getDetails()?.md ?: 7,
                blocker,
                InterstitialBigoAdapter::class.java,
                funcName,
                analysisTracker?.getRequestParams()?.apply {
                    dataType = AdDataType.MRAID
                }
            ) {

            }
        )
    }

    companion object {
        /**
         * Despite its name it returns a FeatureManager, passed as the base controller's second
         * argument, carrying the event bus, resource handle, mediator SDK and id and the player
         * params.
         */
        private fun buildAdSession(adNetworkParams: AdSession): FeatureManager {
            return FeatureManager(
                AdRequestParams2(
                    adNetworkParams.getEventBus(),
                    adNetworkParams.getResourceHandle(),
                    AdSdk.BIGO_ADS,
                    AdSdkSettings.getSupportedNetworks(),
                    AdFormat.INTERSTITIAL,
                    adNetworkParams.getMediatorData().getMediatorSdk(),
                    adNetworkParams.getMediatorData().getMediatorId(),
                    buildMediaParams(adNetworkParams)
                )
            )
        }

        private fun buildMediaParams(adNetworkParams: AdSession) =
            AdMediaParams(
                PlayerParams(
                    AdSdk.BIGO_ADS,
                    AdFormat.INTERSTITIAL,
                    AdDataType.MRAID,
                    adNetworkParams.getResourceHandle(),
                    ReflectionId.BIGO_INTERSTITIAL_MEDIA,
                    AdConstants2.AdNetworkUtils.defaultDispatcher(),
                    AdConstants2.AdNetworkUtils.secondaryDispatcher(),
                    ReflectionId.BIGO_INTERSTITIAL_MEDIA.name,
                    PlayerConfigOwner.AD
                )
            )
    }

}
