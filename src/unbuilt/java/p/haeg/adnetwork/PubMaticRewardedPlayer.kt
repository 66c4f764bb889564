/*
 * Adapter for rewarded PubMatic ads. The companion builds a feature whose player config is a
 * PubMaticPlayerAdapter for VAST data with default config and options, and it lists the PubMatic
 * full-screen activity as an additional class. init binds the ad and selects a template from the
 * params' extractor. When the activity becomes ready, the activity itself is sent as player data;
 * other player data goes through notifyPlayerDataReady.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class PubMaticRewardedPlayer constructor(
    adNetworkParams: AdNetworkParams
) : AbstractAdapter(
    adNetworkParams,
    createAdController(adNetworkParams),
    false
) {
    init {
        bindAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
        // When metaDataExtractor is null, null is passed as the template.
        adHolder.selectTemplate(adNetworkParams.metaDataExtractor?.adTemplate)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        if (adView == null || mediatorExtraData == null) return
        // Each early return leaves adContext as it was rather than clearing it.
        val adInfo = holder.metaDataExtractor as? BaseAdData<*> ?: return

        adContext = MediatorAdView(
            adView,
            getAdFeature()?.requestParams?.additionalClasses,
            AdFormat.REWARDED,
            mediatorExtraData,
            adInfo,
            getEventTracker()
        )
    }

    override fun onActivityReady(activity: Activity?) {
        super.onActivityReady(activity)
        // Runs after the base class has handled the activity; the activity object is the event
        // payload.
        getEventTracker().sendEvent(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

    override fun onPlayerDataReady(playerObjects: Any?) {
        notifyPlayerDataReady(playerObjects)
    }

    companion object {
        fun createAdController(adParams: AdNetworkParams): AbstractAdFeature {
            return AbstractAdFeature(
                AdRequestParams(
                    eventBus = adParams.eventTracker,
                    adInfo = adParams.adInfo,
                    adSdk = adParams.mediatorExtraData.adNetworkSdk,
                    additionalClasses = listOf("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity"),
                    adFormat = AdFormat.REWARDED,
                    mediatedAdSdk = adParams.mediatorExtraData.mediatorSdk,
                    mediatedAdSdkVersion = adParams.mediatorExtraData.mediatorVersion,
                    playerConfigProvider = createPlayerConfig(adParams)
                )
            )
        }

        fun createPlayerConfig(adParams: AdNetworkParams): PubMaticPlayerAdapter {
            return PubMaticPlayerAdapter(
                PlayerParams(
                    adParams.mediatorExtraData.adNetworkSdk,
                    AdFormat.REWARDED,
                    AdDataType.VAST,
                    adParams.adInfo,
                    ReflectionId.UNCACHEABLE,
                    AdNetworkUtils.defaultPlayerConfig(),
                    AdNetworkUtils.defaultPlayerOptions(),
                    null,
                    PlayerConfigOwner.AD
                )
            )
        }
    }
}
