/*
 * Adapts a Bigo interstitial session to the shared adapter base. Before the superclass constructor
 * runs, the companion builds a FeatureManager with a VAST player description. The init block then
 * binds the session's view and mediator data into a BigoInterstitialData controller, which also
 * takes the FeatureManager's network names and the session's ad instance. When an activity is
 * attached, the base handling runs first and then ON_AD_PLAYER_DATA_READY is posted with that
 * activity.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BigoInterstitialAdapter(
    adNetworkParams: AdSession
) : AbstractAdapter(
    adNetworkParams, Factory.createFeatureManager(adNetworkParams), false
) {

    init {
        // Binding runs at construction with the session's own view and mediator data, and null as
        // the third argument.
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null)
    }

    /**
     * The adapter reports that it does not wait for verification.
     */
    override val verificationStatus: VerificationStatus
        get() = VerificationStatus.DO_NOT_WAIT

    override fun bindAdView(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // A null view or null extra data returns early and leaves adController unchanged.
        adView ?: return
        mediatorExtraData ?: return
        // Without a BaseAdData ad instance, no controller is created.
        val adData = adSession.adInstance as? BaseAdData<*> ?: return
        // If featureManager is null, the controller gets null network names instead of failing.
        this.adController = BigoInterstitialData(
            adView, featureManager?.featuresParams?.networkNames, AdFormat.INTERSTITIAL,
            mediatorExtraData, adData, eventBus
        )
    }

    override fun bindView(view: Any?) {
        attachView(view)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        // Posted after super.attachActivity, so listeners receive the activity once the base has
        // handled it.
        eventBus.post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

    companion object Factory {

        fun createBigoMedia(adNetworkParams: AdSession): AdMediaParams {
            // The reflection id also serves as the player name.
            val playerId = ReflectionId.BIGO_INTERSTITIAL_MEDIA
            // Describes an ad-owned VAST interstitial player on the shared dispatchers, scoped to
            // the session's resource handle.
            return AdMediaParams(
                PlayerParams(
                    sdk = AdSdk.BIGO_ADS,
                    format = AdFormat.INTERSTITIAL,
                    type = AdDataType.VAST,
                    coroutineScope = adNetworkParams.resourceHandle,
                    id = playerId,
                    extractorDispatcher = playerExtractorDispatcher,
                    callbackDispatcher = callbackDispatcher,
                    name = playerId.name,
                    owner = PlayerConfigOwner.AD
                )
            )
        }

        /**
         * Runs during the superclass constructor call, before this instance's init block.
         */
        private fun createFeatureManager(adNetworkParams: AdSession): FeatureManager {
            // The supported features come from AdSdkSettings, while the mediator SDK and ad id
            // come from the session's mediator data.
            return FeatureManager(
                AdRequestParams2(
                    eventBus = adNetworkParams.eventBus,
                    coroutineScope = adNetworkParams.resourceHandle,
                    adType = AdSdk.BIGO_ADS,
                    supportedFeatures = AdSdkSettings.networkNames(),
                    adFormat = AdFormat.INTERSTITIAL,
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    mediatorAdId = adNetworkParams.mediatorData.mediatorAdId,
                    vastAdData = createBigoMedia(adNetworkParams),
                )
            )
        }
    }
}
