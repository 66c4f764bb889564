/*
 * Adapter for Prebid banner ads that carry VAST video. The companion builds the feature with an
 * ExoPlayerMuteController as its player config provider, and init creates a separate ExoPlayer
 * tracker before binding the ad. attachAd wraps the view in a PrebidAdView. Player data reaches
 * the event tracker at most once per bind cycle, because release frees the tracker and clears the
 * flag.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

class PrebidNativeBannerAdapter constructor(
    adNetworkParams: AdNetworkParams
) : AbstractAdapter(
    adNetworkParams,
    createAdController(adNetworkParams),
    false
) {

    val playerDataReported = AtomicBoolean(false)
    var playerTracker: ExoPlayerTracker? = null

    init {
        // Uses the same SDK, format, data type and reflection id as the player config in
        // createAdController, but it is a separate object.
        playerTracker = ExoPlayerTracker(
            getEventTracker(),
            PlayerParams(
                AdSdk.PREBID,
                AdFormat.BANNER,
                AdDataType.VAST,
                adNetworkParams.adInfo,
                ReflectionId.UNCACHEABLE
            )
        )
        bindAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        // The hard cast requires holder.metaDataExtractor to be a PrebidMetaDataExtractor; null or
        // any other type makes it throw.
        adContext = PrebidAdView(
            adView = AdViewWrapper(adView),
            activity = null,
            adInfo = holder.metaDataExtractor as PrebidMetaDataExtractor,
            adUnitId = mediatorExtraData,
            templateType = AdTemplate.NATIVE_BANNER_AD,
            eventTracker = getEventTracker()
        )
    }

    // Reports the player data only once until the adapter is released
    override fun onPlayerDataReady(playerObjects: Any?) {
        if (playerDataReported.get()) {
            return
        }
        playerDataReported.set(true)
        holder.eventTracker.sendEvent(AdEvent.ON_AD_PLAYER_DATA_READY, playerObjects)
    }

    override fun release() {
        // The base class releases first, then the player is freed. Resetting the flag lets
        // onPlayerDataReady send again afterwards.
        super.release()
        playerTracker?.releaseExo()
        playerTracker = null
        playerDataReported.set(false)
    }

    companion object {
        private fun createAdController(adParams: AdNetworkParams): AbstractAdFeature {
            val adSdk = AdSdk.PREBID
            val adFormat = AdFormat.BANNER
            val adInfo = adParams.adInfo
            return AbstractAdFeature(
                AdRequestParams(
                    eventBus = adParams.eventTracker,
                    adInfo = adInfo,
                    adSdk = adSdk,
                    additionalClasses = listOf(),
                    adFormat = adFormat,
                    mediatedAdSdk = adParams.mediatorExtraData.mediatorSdk,
                    mediatedAdSdkVersion = adParams.mediatorExtraData.mediatorVersion,
                    playerConfigProvider =
                        ExoPlayerMuteController(
                            PlayerParams(
                                adSdk,
                                adFormat,
                                AdDataType.VAST,
                                adInfo,
                                ReflectionId.UNCACHEABLE
                            )
                        )
                )
            )
        }
    }
}
