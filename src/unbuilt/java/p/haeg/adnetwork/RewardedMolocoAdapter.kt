/*
 * Adapts a Moloco rewarded ad to the shared adapter base. A FeatureManager built in the companion
 * passes the base constructor request data and an ExoPlayer mute controller for VAST players. On
 * construction the rewarded config is loaded and the session's adView is bound. Binding wraps the
 * view and the ad instance in MolocoAdData, and attaching an activity posts
 * ON_AD_PLAYER_DATA_READY with that activity on the event bus.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class RewardedMolocoAdapter(
	adNetworkParams: AdSession
) : AbstractAdapter(
	adNetworkParams = adNetworkParams,
	params = buildParams(adNetworkParams),
	isCustomCapture = false
) {
	/**
	 * This is null when the registry has no Moloco rewarded config or holds another type, because
	 * the as? cast yields null.
	 */
	private var rewardedConfig: MolocoRewardedAd? = null

	init {
		// The config is read before binding; reset() repeats this read so rewardedConfig is refreshed
		// after state is cleared.
		loadRewardedConfig()
		bindAdView(adNetworkParams.adView, adNetworkParams.mediatorData, null)
	}

	override fun bindMediatorData(adView: Any?, mediatorExtraData: MediatorExtraData?) {
		adView ?: return
		mediatorExtraData ?: return
		// Binding is skipped, and adAdapter keeps its old value, unless the session's adInstance
		// is an AdMetaDataExtractor.
		val adInstance = adSession().adInstance as? AdMetaDataExtractor ?: return
		adAdapter = MolocoAdData(
			uiContainer = adView,
			features = featureManager()?.getFeaturesParams()?.getFeatureNames(),
			adFormat = AdFormat.REWARDED,
			mediatorData = mediatorExtraData,
			adInstance = adInstance,
			eventBus = eventBus()
		)
	}

	override fun onActivityAttached(activity: Activity?) {
		super.onActivityAttached(activity)
		eventBus().post(
			AdEvent.ON_AD_PLAYER_DATA_READY,
			activity
		)
	}

	override fun reset() {
		super.reset()
		loadRewardedConfig()
	}

	override fun getVerificationStatus(): VerificationStatus = VerificationStatus.DO_NOT_WAIT

	private fun loadRewardedConfig() {
		rewardedConfig = AdSdkRegistry.get().getConfig(AdSdk.MOLOCO, AdFormat.REWARDED) as? MolocoRewardedAd
	}

	override fun attachView(view: Any?) {
		captureView(view)
	}

	companion object {
		/**
		 * It lives in the companion because it runs inside the superclass constructor arguments,
		 * before any instance exists.
		 */
		private fun buildParams(adNetworkParams: AdSession): FeatureManager {
			return FeatureManager(
				adRequestParams = AdRequestParams2(
					eventBus = adNetworkParams.eventBus,
					resourceHandle = adNetworkParams.resourceHandle,
					adSdk = AdSdk.MOLOCO,
					integratedAdNetworks = SdkList.getAll(),
					adFormat = AdFormat.REWARDED,
					mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
					mediatorVersion = adNetworkParams.mediatorData.mediatorVersion,
					adData = buildPlayerParams(adNetworkParams)
				)
			)
		}

		private fun buildPlayerParams(adNetworkParams: AdSession): ExoPlayerMuteController {
			// The reflection id also forms the preference tag, for example
			// MOLOCO_REWARDED_EXOPLAYER_Pref_Key.
			val reflectionId = ReflectionId.MOLOCO_REWARDED_EXOPLAYER
			return ExoPlayerMuteController(
				PlayerParams(
					adSdk = AdSdk.MOLOCO,
					adFormat = AdFormat.REWARDED,
					adDataType = AdDataType.VAST,
					resourceHandle = adNetworkParams.resourceHandle,
					reflectionId = reflectionId,
					callbackDispatcher = AdNetworkUtils.getCallbackDispatcher(),
					playerDispatcher = AdNetworkUtils.getPlayerExtractorDispatcher(),
					tag = reflectionId.name + "_Pref_Key",
					configOwner = PlayerConfigOwner.AD
				)
			)
		}
	}
}
