/*
 * Supplies the Verve banner pieces for an ad session: a holder built from the Verve banner config
 * and the session, no event listener, and a HyBidAdView obtained through reflection. The banner
 * config is looked up in the registry once, on first use, and stays null if the registered config
 * is of another type.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

import net.pubnative.lite.sdk.views.HyBidAdView

internal class VerveBannerAdNetwork(
    private val adNetworkParams: AdSession
) : AdObjectCache() {

    private val bannerConfigLazy = lazy {
        (AdSdkRegistry.instance().findConfig(AdSdk.VERVE, AdFormat.BANNER) as? VerveBannerConfig)
    }

    override fun createHolder(): AdListener2 {
        return VerveAdHolder(getBannerConfig()).build(createParams())
    }

    override fun createListener(): AdEventListener? {
        return null
    }

    /**
     * Without the HyBid class this returns null. If reflection gives nothing, the session's own ad
     * view is returned, and a missing config means view id 1.
     */
    override fun createAdView(): Any? {
        if (!AdUtils.isClassAvailable("net.pubnative.lite.sdk.views.HyBidAdView")) return null
        return ReflectionUtils.createInstance(
            ReflectionId.VERVE_BANNER_OBJECT,
            HyBidAdView::class.java,
            createParams().adView,
            getBannerConfig()?.getViewId() ?: 1
        ) ?: createParams().adView
    }

    override fun createParams(): AdSession {
        return adNetworkParams
    }

    private fun getBannerConfig(): VerveBannerConfig? {
        return bannerConfigLazy.value
    }

}
