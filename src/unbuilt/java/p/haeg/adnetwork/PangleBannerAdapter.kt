/*
 * Resolves the Pangle banner object for a session. With AdMob or GAM mediation it searches the
 * session's adView by reflection, using the md entry of the banner ad-class config; with MAX it
 * uses the MAX ad-class config; otherwise it returns adView unchanged. Both lookups give null when
 * PAGBannerAd is not on the classpath.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd

internal class PangleBannerAdapter(val adNetworkParams: AdSession) : AdObjectCache<Any, BannerParams, Nothing>() {

    override fun createParams(): AdSession {
        return adNetworkParams
    }

    override fun createAdView(): Any? {
        return when (createParams().mediatorData.mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM -> getAdClassInstance()
            AdSdk.MAX -> getAdClassInstanceMax()
            else -> createParams().adView
        }
    }

    override fun createHolder() = BannerParams(createParams())

    override fun createListener(): Nothing? = null

    private fun getAdClassInstance(): Any? {
        return if (AdUtils.isClassAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            ReflectionUtils.findInstance(PAGBannerAd::class.java, createParams().adView, getPangleConfig().getAdClassConfig().md)
        } else null
    }
    private fun getAdClassInstanceMax(): Any? {
        return if (AdUtils.isClassAvailable("com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd")) {
            ReflectionUtils.findInstance(PAGBannerAd::class.java, createParams().adView, getPangleConfig().getAdClassConfigMax().md)
        } else null
    }

    /**
     * This is an unchecked as-cast, so it throws if the registry returns null or another config
     * type.
     */
    private fun getPangleConfig()= AdSdkRegistry.get().getConfig(AdSdk.PANGLE, AdFormat.BANNER) as PangleBannerConfig
}
