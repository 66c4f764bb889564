/*
 * Pulls a c0_2 instance out of an ad object by reflection, but only when the com.vungle.ads.BaseAd
 * class can be found. The search depth comes from the Vungle network config registered for the ad
 * format.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.vungle.ads.c0_2

object VungleAdLocator {

    fun createVungleAd(ad: Any?, adFormat: AdFormat, reflectionId: ReflectionId): c0_2? {
        if (ClassChecker.isClassAvailable("com.vungle.ads.BaseAd")) {
            val adConfig = getAdConfig(adFormat)
            // Depth falls back to 0 when no Vungle config is registered or the config has no
            // details.
            val maxDepth = adConfig?.details?.md ?: 0
            return ReflectionUtils.extract(reflectionId, c0_2::class.java, ad, maxDepth)
        }
        return null
    }

    fun getAdConfig(adFormat: AdFormat): VungleAdNetworkConfig? {
        val config = ConfigRegistry.getInstance().getAdNetworkConfig(AdSdk.VUNGLE, adFormat)
        return if (config is VungleAdNetworkConfig) config else null
    }
}
