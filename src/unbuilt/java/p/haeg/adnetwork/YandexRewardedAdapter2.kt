/*
 * Tracks a Yandex rewarded ad, including its VAST audio track, inside Yandex's ad activity. The
 * feature settings, built in the companion, name that activity class and attach a
 * RewardedAudioConfig whose player extraction and callbacks run on the player dispatchers.
 * Construction loads the rewarded config and binds the ad with no event data. bindAdView then
 * builds the AdDataProcessor, an attached activity is posted as player data ready, and the config
 * is reloaded after every stopTracking.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class YandexRewardedAdapter2(
    adNetworkParams: AdNetworkParams
) : AbstractAdapter(
    adNetworkParams,
    createParams(adNetworkParams),
    isNativeAdNetworkView = false
) {

    private var config: RewardedConfig? = null

    init {
        loadConfig()
        bindAd(
            adView = adNetworkParams.adView,
            mediatorData = adNetworkParams.mediatorData,
            eventData = null,
        )
    }

    companion object Factory {
        private fun createParams(adNetworkParams: AdNetworkParams): FeatureManager {
            return FeatureManager(AdConfigParams(
                eventBus = adNetworkParams.eventBus,
                resourceHandle = adNetworkParams.resourceHandle,
                adNetwork = AdSdk.YANDEX,
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                mediatorAdUnitId = adNetworkParams.mediatorData.mediatorAdUnitId,
                activityClassNames = listOf(
                    "com.yandex.mobile.ads.common.AdActivity",
                ),
                adDataExtractor = createAudioConfig(adNetworkParams)
            ))
        }

        /**
         * The reflection anchor and the anchor tag both come from YANDEX_REWARDED_AUDIO_TRACK: one
         * is the id itself and the other is its name.
         */
        private fun createAudioConfig(adNetworkParams: AdNetworkParams): RewardedAudioConfig {
            return RewardedAudioConfig(
                playerParams = PlayerParams(
                    adNetwork = AdSdk.YANDEX,
                    adFormat = AdFormat.REWARDED,
                    dataType = AdDataType.VAST,
                    resourceHandle = adNetworkParams.resourceHandle,
                    reflectionAnchor = ReflectionId.YANDEX_REWARDED_AUDIO_TRACK,
                    callbackDispatcher = ThreadManager.PlayerDispatchers.callbackDispatcher(),
                    extractionDispatcher = ThreadManager.PlayerDispatchers.playerExtractorDispatcher(),
                    mAnchorTag = ReflectionId.YANDEX_REWARDED_AUDIO_TRACK.name,
                    mPlayerConfigOwner = PlayerConfigOwner.AD
                )
            )
        }
    }

    override fun bindAdView(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adView ?: run {
            return
        }
        mediatorExtraData ?: run {
            return
        }
        // Three early exits leave adContext as it was: a null view, null mediator data, or
        // adNetworkData that is not a BaseAdData. In the last case the return inside the argument
        // list leaves the method before AdDataProcessor is constructed.
        adContext = AdDataProcessor(
            adObj = adView,
            activityClassNames = featureManager?.featuresParams?.activityClassNames,
            adFormat = AdFormat.REWARDED,
            mediatorData = mediatorExtraData,
            adNetworkData = (analysisTracker.adNetworkData as? BaseAdData<Any>) ?: run {
                return
            },
            eventBus = eventBus
        )
    }

    override fun onActivityAttached(activity: Activity?) {
        super.onActivityAttached(activity)
        // Posts only a non-null activity, which becomes the event payload.
        activity?.let { eventBus.post(AdEvent.ON_AD_PLAYER_DATA_READY, it) }
    }

    override fun stopTracking() {
        super.stopTracking()
        loadConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        // Returns a fixed status, independent of any tracked state.
        return VerificationStatus.DO_NOT_WAIT
    }

    private fun loadConfig() {
        config = AdSdkRegistry.instance().getConfig(AdSdk.YANDEX, AdFormat.REWARDED) as? RewardedConfig
    }

    override fun onAdViewReady(view: Any?) {
        // Forwards the ready view unchanged to attachView.
        attachView(view)
    }

}
