/*
 * Connects an AdMob rewarded interstitial to the shared BaseAdController flow. The constructor
 * gets a FeatureManager from createFeatureManager, loads the config, and binds the ad with the
 * rewarded interstitial HTML template. attachAd builds an AdMobAdHandler as adContext. When an
 * activity attaches, an AdPresenter2 is built from the config's display and presentation settings.
 * onAdLoaded registers the ad's WebView and hands it to the blocker. The config is re-read on
 * stopTracking, and the presenter is released before the base release.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class RewardedInterstitialAdapter(adNetworkParams: AdSession) :
    BaseAdController(adNetworkParams, featureManager = createFeatureManager(adNetworkParams), false) {

    private var config: AdmobRewardedInterstitialConfig? = null
    private var fullscreenController: AdPresenter2? = null

    init {
        // Loading the config here, before bindAd, is required because onAttachActivity and
        // onAdLoaded both read it.
        loadConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, AdTemplate.REWARDED_INTERSTITIAL_AD_HTML, null)
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        val mediatorConfig = MediatorConfig(
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            adNetworkType = AdNetworkType.ADMOB_REWARDED_INTERSTITIAL_JSON,
            null
        )

        // Without mediator extra data, no handler is built and adContext keeps whatever it held
        // before.
        if (mediatorExtraData != null) {
            adContext = AdMobAdHandler(
                adNetworkView = adView,
                activitiesSet = featureManager?.featuresParams?.activityClasses,
                eventBus = eventBus,
                adFormat = adFormat,
                mediatorAdView = mediatorExtraData,
                mediatorConfig = mediatorConfig
            )
        }
    }

    override fun onAttachActivity(activity: Activity?) {
        // Errors from the base attach or from building the presenter are logged and swallowed, so
        // the ad flow continues without a presenter.
        try {
            super.onAttachActivity(activity)

            // If no config is loaded, fullscreenController is not reassigned and keeps its earlier
            // value.
            config?.let {
                fullscreenController = AdPresenter2(
                    it.getDisplayConfig(),
                    it.getPresentationConfig(),
                    adNetworkParams.resourceHandle,
                    adNetworkParams.eventBus
                )
                fullscreenController?.attachToActivity(activity)
            }
        }catch (e: Exception) {
            e.logError()
        }
    }

    override fun stopTracking() {
        // The config is refreshed first, so a later activity attach builds its presenter from
        // current settings.
        loadConfig()
        adContext.stopTracking()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)

        ReflectionUtils.registerView(
            AdNetworkType.ADMOB_REWARDED_INTERSTITIAL_WEBVIEW,
            WebView::class.java,
            adNetworkView,
            config!!.details.getActualMd(adContext.adHtml, AdFormat.REWARDED_INTERSTITIAL)
        ) {
            // The view found by ReflectionUtils is handed straight to the blocker.
            blocker.onWebViewReady(it)
        }
    }

    private fun loadConfig() {
        // A null or differently typed config leaves config null.
        config = AdSdkRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.REWARDED_INTERSTITIAL) as? AdmobRewardedInterstitialConfig
    }

    override fun release() {
        // Releasing and clearing the presenter first means a later onAttachActivity builds a fresh
        // one instead of reusing a released one.
        fullscreenController?.release()
        fullscreenController = null
        super.release()
    }
}

/**
 * Builds the feature settings used by the constructor: event bus, resource handle and mediator ids
 * come from the session, and a rewarded interstitial audio track player is included.
 */
private fun createFeatureManager(adNetworkParams: AdSession): FeatureManager {
    return FeatureManager(
        AdRequestParams2(
            eventBus = adNetworkParams.eventBus,
            resourceHandle = adNetworkParams.resourceHandle,
            adSdk = AdSdk.ADMOB,
            activityList = listOf(
                "com.google.android.gms.ads.AdActivity"
            ),
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            mediatorAdSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            mediatorUnitId = adNetworkParams.mediatorExtraData.mediatorUnitId,
            audioEnabled = AudioTrackPlayerAdNetwork(
                PlayerParams(
                    coroutineScope = adNetworkParams.resourceHandle,
                    adNetworkType = AdNetworkType.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK,
                    storageKey = AdNetworkType.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK.toString(),
                    adSdk = AdSdk.ADMOB,
                    adFormat = AdFormat.REWARDED_INTERSTITIAL,
                )
            )
        )
    )
}
