/*
 * Controls a Yandex banner ad and feeds its WebView to the blocker. Construction loads the banner
 * config and then binds the ad. attachAd wraps the view and the mediator data in an
 * AdDataProcessor. Each stopTracking reloads the config, so the next load reads the current
 * reflection depth.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class YandexBannerAdapter3(
    adNetworkParams: AdNetworkParams
) : BaseAdController(
    adNetworkParams,
    createParams(adNetworkParams),
    isNativeAdNetworkView = false
)
{
    /**
     * Declared above init so its null initializer runs first; if it were placed below init, it
     * would overwrite the config loaded there.
     */
    private var config: BannerConfig? = null
    init {
        loadConfig()
        bindAd(
            adView = adNetworkParams.adView,
            mediatorData = adNetworkParams.mediatorData
        )
    }

    companion object Factory
    {
        private fun createParams(adNetworkParams: AdNetworkParams) =
            FeatureManager(
                AdConfigParams(
                    eventBus = adNetworkParams.eventBus,
                    adNetwork = AdSdk.YANDEX,
                    adFormat = AdFormat.BANNER,
                    adDataExtractor = AdEventTracker(),
                    resourceHandle = adNetworkParams.resourceHandle,
                    activityClassNames = emptyList(),
                    mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                    mediatorAdUnitId = adNetworkParams.mediatorData.mediatorAdUnitId,
                )
            )
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // A null view or null mediator data leaves adContext unchanged. The cast of adNetworkData
        // is unchecked for its type argument but throws if the object is not a BaseAdData.
        adView ?: return
        mediatorExtraData ?: return
        adContext = AdDataProcessor(
            adObj = adView, adFormat = AdFormat.BANNER, mediatorData = mediatorExtraData,
            adNetworkData = analysisTracker.adNetworkData as BaseAdData<Any>, eventBus = eventBus
        )
    }

    override fun stopTracking() {
        super.stopTracking()
        loadConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // Searches the loaded view by reflection down to the configured depth; when the config or
        // its details are missing, maxDeep is null.
        ReflectionUtils.findView(
            anchor = ReflectionId.YANDEX_BANNER_WV,
            klass = WebView::class.java,
            adObj = adNetworkView,
            maxDeep = config?.details?.md
        ) { view: WebView? ->
            blocker.setWebView(view)
        }
    }

    private fun loadConfig(){
        config = AdSdkRegistry.instance().getConfig(AdSdk.YANDEX, AdFormat.BANNER) as? BannerConfig
    }
}
