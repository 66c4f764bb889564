/*
 * Controls a Moloco rewarded ad under a mediator. Its features are built in the companion with an
 * ExoPlayer mute controller, and the init block then loads the Moloco rewarded config and binds
 * the ad. On load, an onAdLoaded event is sent to the WebView extracted from the ad view. If there
 * is no ad view, or the extractor's callback receives no WebView, the ad is reported as not
 * verified and its status becomes WAIT_FOR_DIAGNOSING. From then on, each activity display sends
 * an onAdDisplayed event again, this time extracting from the activity.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.entities.adnetworks.moloco.MolocoRewardedConfig
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class MolocoRewardedAdNetwork(
    adNetworkParams: AdNetworkParams
) :
    BaseAdController(
        adNetworkParams,
        isVideo = false,
        featureManager = createFeatures(adNetworkParams)
    ) {

    companion object {
        /**
         * Lives in the companion because its result is a constructor argument of BaseAdController,
         * and that argument is evaluated before this instance exists.
         */
        fun createFeatures(adNetworkParams: AdNetworkParams): FeatureManager {
            val params = AdConfigParams(
                eventBus = adNetworkParams.eventBus,
                resourceHandle = adNetworkParams.scope,
                sdk = AdSdk.MOLOCO,
                featureNames = SdkList.getFeatureNames(),
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                muteController = createPlayerParams(adNetworkParams)
            )
            return FeatureManager(params)
        }

        private fun createPlayerParams(adNetworkParams: AdNetworkParams) =
            ExoPlayerMuteController(
                adNetworkParams.run {
                    PlayerParams(
                        sdk = AdSdk.MOLOCO,
                        adFormat = AdFormat.REWARDED,
                        networkType = AdDataType.MRAID,
                        resourceHandle = this.scope,
                        reflectionId = ReflectionId.MOLOCO_REWARDED_EXOPLAYER,
                        extractorDispatcher = eb.g1.a(),
                        callbackDispatcher = eb.g1.c(),
                        key = ReflectionId.MOLOCO_REWARDED_EXOPLAYER.name + "Mraid_Pref_Key",
                        configOwner = PlayerConfigOwner.AD
                    )
                }
            )
    }

    /**
     * Starts at DO_NOT_WAIT and is changed only by notifyAdValidated, with no path back.
     */
    private var verificationStatus: VerificationStatus = VerificationStatus.DO_NOT_WAIT
    /**
     * Must be set before sendEventToWebView runs, since that method reads config.rewardedConfig;
     * the init block loads it first.
     */
    private lateinit var config: MolocoRewardedConfig

    init {
        loadConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, null)
    }

    override fun onActivityDisplayed(activity: Activity?) {
        super.onActivityDisplayed(activity)
        // Base handling still runs for a null activity; only the WebView event and the player-data
        // post are skipped.
        if (activity == null) return

        if (verificationStatus == VerificationStatus.WAIT_FOR_DIAGNOSING) {
            sendEventToWebView(activity)
        }
        eventBus.post(EventKey.ON_AD_PLAYER_DATA_READY, activity)
    }

    override fun stopTracking() {
        adContext.stopTracking()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return verificationStatus
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        adNetworkView?.let {
            sendEventToWebView(
                extractFrom = it,
                eventFunctionName = "onAdLoaded",
                resultCallback = { webView ->
                    if (webView == null) {
                        notifyAdValidated()
                    }
                }
            )
        } ?: run {
            // Having no ad view to search counts the same as finding no WebView.
            notifyAdValidated()
        }
    }

    private fun notifyAdValidated() {
        verificationStatus = VerificationStatus.WAIT_FOR_DIAGNOSING
        adData.eventTracker?.reportNotVerified(
            adNetworkImplId = adData.mediatorExtraData.id,
            adFormat = AdFormat.REWARDED,
            sdk = AdSdk.MOLOCO,
            adUnitId = adData.mediatorExtraData.adUnitId,
            verifyNotDoneStatus = DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY,
            networkType = adData.networkType
        )
    }

    private fun loadConfig() {
        // The cast throws if the registry returns any other config type, so construction fails as
        // well.
        config =
            AdSdkRegistry.configs.getConfig(
                AdSdk.MOLOCO,
                AdFormat.REWARDED
            ) as MolocoRewardedConfig
    }

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        adView ?: return
        mediatorExtraData ?: return
        // This local shadows the adData property; the ad is attached only when its content is a
        // BaseAdData, and otherwise adContext is left as it was.
        val adData = adData.adContent as? BaseAdData ?: return
        adContext = MolocoAdData(
            adObject = adView,
            featureNames = featureManager?.featuresParams?.featureNames,
            adFormat = AdFormat.REWARDED,
            mediationExtraData = mediatorExtraData,
            baseAdData = adData,
            eventBus = eventBus
        )
    }

    private fun sendEventToWebView(
        extractFrom: Any,
        eventFunctionName: String = "onAdDisplayed",
        resultCallback: ((view: WebView?) -> Unit)? = null
    ) {
        extractor.extract(
            WebViewExtractorParams(
                scope = adData.scope,
                reflectionId = ReflectionId.MOLOCO_REWARDED_MRAID_WEBVIEW,
                extractFrom = extractFrom,
                findFlags = config.rewardedConfig.md ?: 6,
                blocker = blocker,
                instance = MolocoRewardedAdNetwork::class.java,
                eventName = eventFunctionName,
                requestParams = analysisTracker?.requestParams,
                extractedCallback = resultCallback
            )
        )
    }
}
