/*
 * Adapts a myTarget rewarded ad. The companion builds the FeatureManager, choosing a JSON
 * media-player or ExoPlayer extractor by the integrated SDK version, and holds the rewarded config
 * that all instances share. Binding stores a new MyTargetAdData as the session's ad instance and
 * wraps it in MyTargetPlayerAdapter. The player-data event is posted on activity attach only for
 * video content.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class RewardedMyTargetAdapter(
	adNetworkParams: AdSession
) : BaseAdapter(
	adNetworkParams = adNetworkParams,
	params = MyTargetParamsFactory.createParams(adNetworkParams),
	isCustomCapture = false
) {

	init {
		bindAdView(adNetworkParams.adView, adNetworkParams.mediatorData, null)
	}
	override fun wrapView(view: Any?, adContent: String?): Any? {
		return view
	}

	override fun attachView(view: Any?) {
		captureView(view)
	}

	override fun onActivityAttached(activity: Activity?) {
		super.onActivityAttached(activity)
		activity?.let {
			(adAdapter?.getAdContent() as? MyTargetAdData)?.contentType?.let {
				if(it == AdContentType.VIDEO)
					eventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
			}
		}
	}

	/**
	 * Ignores data and returns the JSON held by the current adapter's content, or null if nothing
	 * is bound or the content is not a JSONObject.
	 */
	override fun extractJson(data: Any): JSONObject? {
		return adAdapter?.getAdContent()?.getData() as? JSONObject
	}

	override fun getCustomView(view: Any?) = null

	override fun reset() {
		super.reset()
		// rewardedConfig lives in the companion, so a reset of any instance replaces it for all of them.
		MyTargetParamsFactory.loadRewardedConfig()
	}

	override fun bindMediatorData(adView: Any?, mediatorExtraData: MediatorExtraData?) {
		adView ?: return
		mediatorExtraData ?: return
		val adFormat = AdFormat.REWARDED
		// It is stored before the adapter is built so the cast below reads this instance, and it
		// carries whatever config class init or the last reset loaded.
		adSession().adInstance = MyTargetAdData(adFormat, MyTargetParamsFactory.rewardedConfig)
		adAdapter = MyTargetPlayerAdapter(
			uiContainer = adView,
			features = featureManager()?.getFeaturesParams()?.getFeatureNames(),
			adFormat = adFormat,
			mediatorData = mediatorExtraData,
			adInstance = adSession().adInstance as MyTargetAdData,
			eventBus = eventBus()
		)
	}

	/**
	 * Shared by all instances: rewardedConfig is loaded once when the class is initialised and again on
	 * each reset.
	 */
	companion object MyTargetParamsFactory {

		var rewardedConfig: MyTargetAdHolder? = null

		fun loadRewardedConfig() {
			// This is null when the registry has no matching MyTargetAdHolder, and later
			// MyTargetAdData and JsonMediaPlayer instances receive that null.
			rewardedConfig = AdSdkRegistry.get().getConfig(AdSdk.MYTARGET, AdFormat.REWARDED) as? MyTargetAdHolder
		}

		init {
			loadRewardedConfig()
		}

		/**
		 * adData is null whenever buildAdObject's result is not a MyTargetAdInstance, because the
		 * as? cast yields null.
		 */
		fun createParams(adNetworkParams: AdSession): FeatureManager {
			return FeatureManager(
				adRequestParams = AdRequestParams2(
					eventBus = adNetworkParams.eventBus,
					resourceHandle = adNetworkParams.resourceHandle,
					adSdk = AdSdk.MYTARGET,
					integratedAdNetworks = listOf("com.my.target.common.MyTargetActivity"),
					adFormat = AdFormat.REWARDED,
					mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
					mediatorVersion = adNetworkParams.mediatorData.mediatorVersion,
					adData = buildAdObject(adNetworkParams) as? MyTargetAdInstance
				)
			)
		}

		fun buildAdObject(adNetworkParams: AdSession): Any {
			val sdkInfo = AdNetworkManager.getIntegratedAdNetworks()[AdSdk.MYTARGET]
			return if (sdkInfo != null) {
				// For example, version 5.20.3 gets JsonMediaPlayer with the shared config, while
				// 5.21.0 or later gets JsonExoPlayer, which takes no config.
				if (ClassLoader.compareVersions(sdkInfo.version, "5.21.0") < 0) {
					// < 5.21.0
					JsonMediaPlayer(rewardedConfig, buildPlayerParams(adNetworkParams, ReflectionId.MYTARGET_REWARDED_JSON_MEDIA_PLAYER))
				} else {
					// >= 5.21.0
					JsonExoPlayer(buildPlayerParams(adNetworkParams, ReflectionId.MYTARGET_REWARDED_JSON_EXO_PLAYER))
				}
			} else {
				// Without version info for myTarget, the media-player path for versions below
				// 5.21.0 is used.
				JsonMediaPlayer(rewardedConfig, buildPlayerParams(adNetworkParams, ReflectionId.MYTARGET_REWARDED_JSON_MEDIA_PLAYER))
			}
		}

		/**
		 * Both extractor kinds share these params and differ only by reflectionId, and the tag is
		 * this adapter's simple class name.
		 */
		fun buildPlayerParams(adNetworkParams: AdSession, reflectionId: ReflectionId): PlayerParams {
			return PlayerParams(
				adSdk = AdSdk.MYTARGET,
				adFormat = AdFormat.REWARDED,
				adDataType = AdDataType.JSON,
				resourceHandle = adNetworkParams.resourceHandle,
				reflectionId = reflectionId,
				callbackDispatcher = AdNetworkUtils.getCallbackDispatcher(),
				playerDispatcher = AdNetworkUtils.getPlayerExtractorDispatcher(),
				tag = RewardedMyTargetAdapter::class.java.simpleName,
				configOwner = PlayerConfigOwner.AD
			)
		}
	}
}
