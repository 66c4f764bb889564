/*
 * Wraps a Bigo rewarded ad whose content is JSON data held in the ad session. It builds its
 * feature manager through companion functions, binds the ad in init, and turns the session's ad
 * instance into a rewarded mediator context. Loading and parsing both read the session's data
 * rather than a view, findAdView always returns null, and attaching the view shows the ad.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

/**
 * buildConfig lives in the companion because superclass constructor arguments are evaluated before
 * this instance exists.
 */
internal class BigoRewardedAdNetwork(adNetworkParams: AdNetworkParams) : BaseAdapter(
    adNetworkParams = adNetworkParams,
    manager = buildConfig(adNetworkParams),
    canCache = false
) {

    init {
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null)
    }


    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adView ?: return
        mediatorExtraData ?: return
        // The context is set only when the view, the mediator data and a BaseAdData session
        // instance are all present; otherwise adContext keeps its previous value.
        val extractedData = adSession().adInstance as? BaseAdData ?: return
        adContext = RewardedMediatorAd(
            adView,
            featureManager()?.getFeaturesParams()?.placements,
            AdFormat.REWARDED,
            mediatorExtraData,
            extractedData,
            eventBus()
        )
    }

    override fun findAdView(adView: Any?): Any? = null
    override fun loadAd(findAdView: Any?, adNetworkAdView: String?): Any? = adSession().adInstance?.data
    /**
     * The data argument is ignored, and a non-JSON session instance yields null.
     */
    override fun parseData(data: Any): JSONObject? = adSession().adInstance?.data as? JSONObject
    override fun attachView(adView: Any?) {
        showAd(adView)
    }

    override fun onActivityReady(activity: Activity?) {
        super.onActivityReady(activity)
        // The event is posted after the base handling and carries the activity.
        eventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

    companion object{
        fun buildConfig(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(
                AdRequestParams(
                    adNetworkParams.eventBus,
                    adNetworkParams.coroutineScope,
                    AdSdk.BIGO_ADS,
                    AdSdkSettings.defaultPlacements(),
                    AdFormat.REWARDED,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.mediatorName,
                    createBigoPlayerConfig(adNetworkParams)
                )
            )
        }
        /**
         * The reflection id's name also serves as the shared-preference key for player stats.
         */
        fun createBigoPlayerConfig(adNetworkParams: AdNetworkParams) = AdMediaParams(
            PlayerParams(
                adSdk = AdSdk.BIGO_ADS,
                adFormat = AdFormat.REWARDED,
                adDataType = AdDataType.JSON,
                coroutineScope = adNetworkParams.coroutineScope,
                reflectionId = ReflectionId.BIGO_REWARDED_MEDIA,
                playerDispatcherParams = DispatcherUtils.buildPlayerExtractorDispatcherParams(),
                playerCallbackDispatcherParams = DispatcherUtils.buildPlayerCallbackDispatcherParams(),
                sharedPrefKeyForStats = ReflectionId.BIGO_REWARDED_MEDIA.name,
                playerConfigOwner = PlayerConfigOwner.AD
            )
        )
    }
}
