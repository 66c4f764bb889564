/*
 * Adapts Prebid banner ads, starting from an AdConfig with no activity classes and an
 * AdViewLocator. Construction loads the Prebid banner config and binds the view, which wraps it in
 * a PrebidAdView. After a load, AdViewRegistry searches the ad view for an MRAID WebView using the
 * config's md value, and any WebView found is reported to the listener.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class PrebidBannerAdapter(adNetworkParams: AdNetworkParams) :
    BaseAdNetworkAdapter(adNetworkParams, AdConfig(AdConfigParams(
        adNetworkParams.eventBus,
        adNetworkParams.coroutineScope,
        AdSdk.PREBID,
        listOf(),
        AdFormat.BANNER,
        adNetworkParams.mediatorExtraData.mediatorSdk,
        adNetworkParams.mediatorExtraData.adIdentifier,
        AdViewLocator(),
    )), false) {
    init {
        loadBannerConfig()
        bindAdView(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, AdDisplayOptions())
    }

    /**
     * lateinit has no initializer, so the assignment made in init, which runs above this
     * declaration, is kept.
     */
    private lateinit var bannerConfig: PrebidAdNetworkBannerConfig

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        val wrapper = AdViewWrapper(adView)
        adViewHandler = PrebidAdView(
            wrapper,
            null,
            adNetworkParams.metadataExtractor as PrebidMetaDataExtractor,
            mediatorExtraData,
            null,
            eventBus
        )
    }

    override fun onConfigUpdated() {
        loadBannerConfig()
    }

    private fun loadBannerConfig() {
        ConfigRegistry.getInstance().getAdNetworkConfig(AdSdk.PREBID, AdFormat.BANNER).also {
            // A hard cast, so a config of another type throws here, both in init and on every
            // config update.
            bannerConfig = it as PrebidAdNetworkBannerConfig
        }
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // When networkDetails is null, no WebView search happens.
        bannerConfig.networkDetails?.also { config ->
            AdViewRegistry.findView(AdNetworkType.PREBID_BANNER_MRAID_WEBVIEW, WebView::class.java, adNetworkView, config.md) {
                listener.onWebViewFound(it as WebView)
            }
        }
    }
}
