/*
 * Adapts a GAM rewarded interstitial ad to BaseAdController. The feature set, with its audio track
 * template and the ad activity to avoid, is built before the instance exists. On construction the
 * adapter loads the GAM config from AdSdkRegistry and binds the ad to the rewarded-interstitial
 * HTML template. attachAd wraps the ad with that config. attachToActivity presents it through an
 * AdPresenter, and onAdLoaded attaches the blocker to the ad's WebView.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class GamRewardedInterstitialAdapter(
    adNetworkParams: AdSession
) : BaseAdController(adNetworkParams, createFeatures(adNetworkParams), false) {

    /**
     * Declared before init, so its null initializer runs first and does not overwrite the value
     * loadConfig sets.
     */
    private var gamConfig: GamRewardedInterstitialConfig? = null
    private var presenter: AdPresenter? = null

    companion object {
        /**
         * In the companion because it runs inside the supertype constructor call, where no
         * instance member is usable.
         */
        private fun createFeatures(adNetworkParams: AdSession): FeatureManager {
            val audioTrack = AudioTrackPlayerAdNetworkTemplate(
                    PlayerParams(
                        coroutineScope = adNetworkParams.resourceHandle,
                        reflectionId = ReflectionId.GAM_REWARDED_INTERSTITIAL_AUDIO_TRACK,
                        adSdk = AdSdk.GAM,
                        adFormat = AdFormat.REWARDED_INTERSTITIAL,
                        reflectionName = ReflectionId.GAM_REWARDED_INTERSTITIAL_AUDIO_TRACK.toString()
                    )
                )
            return FeatureManager(
                AdRequestParams2(
                    resourceHandle = adNetworkParams.resourceHandle,
                    eventBus = adNetworkParams.eventBus,
                    adSdk = AdSdk.GAM,
                    adFormat = AdFormat.REWARDED_INTERSTITIAL,
                    avoidPackages = listOf("com.google.android.gms.ads.AdActivity"),
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    mediatorId = adNetworkParams.mediatorData.mediatorId,
                    audioTrackFeature = audioTrack
                )
            )
        }
    }

    init {
        // Runs before bindAd, so gamConfig is already set when the ad is bound.
        loadConfig()
        bindAd(
            adView = adNetworkParams.adView,
            mediatorExtraData = adNetworkParams.mediatorData,
            html = AdTemplate.REWARDED_INTERSTITIAL_AD_HTML,
            null
        )
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        adContext = RewardedAdWrapper(
            networkContext = adView,
            avoidList = this.featureManager()?.featuresParams?.avoidPackages,
            onAppearSdkId = mediatorExtraData,
            config = this.gamConfig,
            adFormat = AdFormat.REWARDED_INTERSTITIAL,
            reflectionId = ReflectionId.GAM_REWARDED_INTERSTITIAL_JSON,
            eventBus = this.eventBus()
        )
    }

    override fun attachToActivity(activity: Activity?) {
        try {
            super.attachToActivity(activity)
            // No presenter is made while gamConfig is null; errors from the base call or from
            // presenting are logged, not rethrown.
            gamConfig?.apply {
                presenter = AdPresenter(
                    presentationConfig(),
                    presentationSettings(),
                    this@GamRewardedInterstitialAdapter.adSession().resourceHandle,
                    this@GamRewardedInterstitialAdapter.adSession().eventBus
                )
                presenter?.present(activity)
            }
        } catch (e: Exception) {
            e.logError()
        }
    }

    override fun stopTracking() {
        // Refreshes gamConfig from the registry before the wrapper is destroyed.
        loadConfig()
        adContext.destroyAdapter()
    }

    private fun loadConfig() {
        // A null or differently typed config makes this cast throw.
        gamConfig = AdSdkRegistry.instance.adConfig(
            AdSdk.GAM, AdFormat.REWARDED_INTERSTITIAL
        ) as GamRewardedInterstitialConfig
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)

        // md comes from the config's network details for the wrapper's internal SDK, and is null
        // without a config; the callback runs with the WebView that is found.
        AdViewRegistry.findView(
            reflectionId = ReflectionId.GAM_REWARDED_INTERSTITIAL_WEBVIEW,
            clazz = WebView::class.java,
            adNetworkContext = adNetworkView,
            md = gamConfig?.adNetworkDetails?.getActualMd(
                adContext.adSdkInternal,
                AdFormat.REWARDED_INTERSTITIAL
            ),
            callBack = { webView ->
                renderTo(this, webView)
            }
        )
    }

    private fun renderTo(adapter: GamRewardedInterstitialAdapter, view: WebView) {
        adapter.blocker.attach(view)
    }

    override fun release() {
        // Released and cleared before the base release, so a later attachToActivity builds a new
        // one.
        presenter?.release()
        presenter = null
        super.release()
    }
}
