/*
 * Drives an Amazon banner ad: the base controller gets a feature manager for the Amazon banner
 * format with no placements, and init loads the banner config before binding the ad. Once the ad
 * loads, a reflective search bounded by the config's depth finds the WebView and passes it to the
 * blocker, while attachAd builds an in-app bidding context from the session.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.configuration.entities.adnetworks.amazon.AmazonBannerConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class AmazonBannerAdNetwork(adNetworkParams: AdNetworkParams) : BaseAdController(
    adNetworkParams,
    FeatureManager(
        AdRequestParams(
            adNetworkParams.eventBus,
            adNetworkParams.coroutineScope,
            AdSdk.AMAZON,
            emptyList(),
            AdFormat.BANNER,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.mediatorName,
            AdEventTracker()
        )
    ),
    false
) {

    /**
     * Since it is lateinit, reading it before loadBannerConfig has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: AmazonBannerConfig

    private fun loadBannerConfig() {
        // The cast throws if the registry holds any other config type for Amazon banner.
        config = AdSdkRegistry.getInstance().getConfig(
            AdSdk.AMAZON,
            AdFormat.BANNER
        ) as AmazonBannerConfig
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        val mainAmazonAdView = config.amazonGamBannerAdView
        val md = mainAmazonAdView.getMd()
        ReflectionUtils.find(
            reflectionId = ReflectionId.AMAZON_GAM_BANNER_MRAID_WEBVIEW,
            clazz = WebView::class.java,
            source = adNetworkView,
            maxDepth = md
        ) {
            blocker.onWebViewLoaded(it as WebView)
        }

    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        val inAppBidding = adSession().bidding
        // With no bidding data in the session, adContext is set to null.
        adContext = inAppBidding?.let {
            AmazonInAppBiddingAd(
                it,
                config,
                mediatorExtraData,
                eventBus()
            )
        }
    }

    init {
        loadBannerConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null, BindingOptions())
    }

}
