/*
 * Adapts Bigo rewarded ads to BaseAdController: a FeatureManager with MRAID player parameters is
 * built from the AdSession before the superclass runs, and the init block loads the Bigo rewarded
 * config from AdSdkRegistry and then binds the session's ad view and mediator data. The config
 * gates attachAd, which sets up a MediatorEventHandler only when it is present, and supplies the
 * md value for WebView extraction. Load, display and activity-resume callbacks first run the
 * superclass handling and then pass the view or activity to the WebView extractor tagged with the
 * callback's name.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

import kotlinx.coroutines.Dispatchers

internal class BigoRewardedAdapter(adNetworkParams: AdSession) : BaseAdController(adNetworkParams, buildAdParams(adNetworkParams), false) {

    var rewardedConfig: BigoRewardedConfig? = null

    init {
        // Loaded ahead of binding because attachAd skips creating the event handler while
        // rewardedConfig is null.
        loadRewardedConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adView ?: return
        mediatorExtraData ?: return
        // Returns without a handler when the session's ad instance is not a BaseAdData.
        val ad = adSession.adInstance as? BaseAdData ?: return
        rewardedConfig?.let {
            adContext = MediatorEventHandler(adView, featureManager?.getFeaturesParams()?.featureNames, AdFormat.REWARDED, mediatorExtraData, ad, eventBus)
        }
    }

    override fun onActivityResumed(activity: Activity?) {
        super.onActivityResumed(activity)
        // The player-data event is posted with the resumed activity before tracking, even when the
        // activity is null.
        eventBus.post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
        trackAdEvent(activity, "onAdActivityDisplayed")
    }

    override fun stopTracking() {
        super.stopTracking()
        // Rereads the config after tracking stops so later attachAd and extraction calls use the
        // registry's current value.
        loadRewardedConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        trackAdEvent(adNetworkView, "onAdLoaded")
    }

    private fun loadRewardedConfig() {
        // Any value other than a BigoRewardedConfig for this SDK and format, including null, leaves
        // the config null.
        rewardedConfig = AdSdkRegistry.getInstance().getConfig(AdSdk.BIGO_ADS, AdFormat.REWARDED) as? BigoRewardedConfig
    }

    override fun onAdDisplayed(view: Any?) {
        super.onAdDisplayed(view)
        trackAdEvent(view, "onAdDisplayed")
    }

    private fun trackAdEvent(view: Any?, funcName: String) {
        view?.let {
            webViewExtractor.getData(
                WebViewExtractionParams(
                    adSession.ruleSetContext,
                    ReflectionId.BIGO_REWARDED_WV,
                    it,
                    // 7 is used when the config does not provide an md value
                    rewardedConfig?.refGenericDetails?.md ?: 7,
                    blocker,
                    BigoRewardedAdapter::class.java,
                    funcName,
                    analysisTracker?.requestParams?.apply {
                        // apply sets adDataType on the object returned by requestParams and passes
                        // that same object; if the tracker or its params is null, null is passed.
                        adDataType = AdDataType.MRAID
                    },
                    { _: WebView? -> }
                )
            )
        }
    }

    companion object {
        private fun buildMediaConfig(adNetworkParams: AdSession): AdMediaParams {
            return AdMediaParams(
                PlayerParams(
                    adNetworkSdk = AdSdk.BIGO_ADS,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.MRAID,
                    resourceHandle = adNetworkParams.ruleSetContext,
                    reflectionIdentifier = ReflectionId.BIGO_REWARDED_MEDIA,
                    ahDispatcher = Dispatchers.Default,
                    uiDispatcher = Dispatchers.Main,
                    playerNameSpace = ReflectionId.BIGO_REWARDED_MEDIA.name,
                    owner = PlayerConfigOwner.AD
                )
            )
        }

        /**
         * Lives in the companion because it runs as a superclass constructor argument, before
         * instance members can be used.
         */
        private fun buildAdParams(adNetworkParams: AdSession): FeatureManager {
            return FeatureManager(
                FeaturesParams(
                    eventBus = adNetworkParams.eventBus,
                    ruleSetContext = adNetworkParams.ruleSetContext,
                    adNetworkSdk = AdSdk.BIGO_ADS,
                    featureNames = AdSdkSettings.getFeatureNames(),
                    adFormat = AdFormat.REWARDED,
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorData.adUnitId,
                    mediaConfig = buildMediaConfig(adNetworkParams)
                )
            )
        }
    }
}
