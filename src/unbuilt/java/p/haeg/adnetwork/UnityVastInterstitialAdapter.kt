/*
 * Adapter for an interstitial VAST ad. Construction builds a feature manager whose request params
 * carry a player-based VAST ad data object, then binds the session's ad view and mediator data.
 * Attaching an activity posts the player-data-ready event on the event bus and starts a web view
 * extraction from that activity, with onAdDisplayed named as the listener method. Release and both
 * timeout paths report the mediator event name before handing off to the parent.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class UnityVastInterstitialAdapter(
    adNetworkParams: AdSession
) : AbstractAdapter(
    adNetworkParams, Factory.createFeatureManager(adNetworkParams), false
), AdReportable {

    init {
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null)
    }

    override fun release() {
        reportEvent(adSession.mediatorData.eventName())
        super.release()
    }

    override fun bindAdView(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // With a null view or null mediator data no controller is built, so adController keeps its
        // previous value.
        adView ?: return
        mediatorExtraData ?: return
        this.adController =
            UnityAdData(
                adView, featureManager?.featuresParams?.networkNames,
                mediatorExtraData, adNetworkParams.adInstance as? BaseAdData<*>, eventBus, adSession.isLoaded
            )
    }

    override fun bindView(view: Any?) {
        attachView(view)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        eventBus.post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
        reportAdDisplayed(activity)
    }

    fun reportAdDisplayed(from: Any?) {
        from ?: return
        // md is 0 when there is no ad format config, no generic details or no VAST value. A null
        // data holder gives a null reachability.
        webViewExtractor.extract(
            WebViewExtractorParams(
                coroutineScope = adSession.resourceHandle,
                id = ReflectionId.UNCACHEABLE,
                initialAdView = from,
                md = ConfigurationHandler.getAdFormatConfig()?.genericDetails?.vastMD ?: 0,
                webViewListener = webViewListener,
                webViewListenerClazz = UnityVastInterstitialAdapter::class.java,
                webViewListenerMethod = "onAdDisplayed",
                wvcReachability = adDataHolder?.wvcReachability
            )
        )
    }

    companion object Factory {

        fun createVastAdData(adNetworkParams: AdSession): MyTargetAdInstance {
            return UnityVideoAdapter(
                PlayerParams(
                    sdk = AdSdk.UNITY,
                    format = AdFormat.INTERSTITIAL,
                    type = AdDataType.VAST,
                    coroutineScope = adNetworkParams.resourceHandle,
                    id = ReflectionId.UNCACHEABLE,
                    extractorDispatcher = playerExtractorDispatcher,
                    callbackDispatcher = callbackDispatcher,
                    name = null,
                    owner = PlayerConfigOwner.AD,
                    playerCallback = null
                )
            )
        }

        /**
         * This is called in the superclass constructor arguments, before this instance exists, so
         * it can use only the session passed in.
         */
        fun createFeatureManager(adNetworkParams: AdSession): FeatureManager {
            return FeatureManager(
                AdRequestParams2(
                    eventBus = adNetworkParams.eventBus,
                    coroutineScope = adNetworkParams.resourceHandle,
                    adType = AdSdk.UNITY,
                    supportedFeatures = AdNetworkNames.networkNames(),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    mediatorAdId = adNetworkParams.mediatorData.mediatorAdId,
                    vastAdData = createVastAdData(adNetworkParams)
                )
            )
        }
    }

    /**
     * onTimeout goes through onTimeoutLimit. That reports the event and then calls the parent's
     * onTimeout, so this override is not entered again.
     */
    override fun onTimeout(limitTimeout: Long?) {
        onTimeoutLimit(limitTimeout)
    }

    override fun onTimeoutLimit(limitTimeout: Long?) {
        reportEvent(adSession.mediatorData.eventName())
        super.onTimeout(limitTimeout)
    }
}
