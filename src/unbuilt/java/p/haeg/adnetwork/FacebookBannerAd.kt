/*
 * Supplies the ad view object to the cache base class, choosing how by mediator SDK. For AdMob or
 * GAM it searches the wrapped view for a Facebook AdView by reflection. For MAX it first replaces
 * the stored view with what AdDataReader returns, then looks for a parentless AdView or a
 * NativeAd. Any other mediator gets the stored view unchanged. Search depth comes from the
 * Facebook banner config, which is fetched from the registry on every search.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.facebook.ads.AdView
import com.facebook.ads.NativeAd

class FacebookBannerAd(
    private val adNetworkParams: AdNetworkParams,
) : AdObjectCache() {
    override fun createParams() = adNetworkParams

    override fun createHolder(): AdListener2 =
        AdListenerFactory().create(createParams())

    override fun createListener(): Nothing? = null

    override fun createAdView(): Any? {
        return when (adNetworkParams.mediatorData.mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM -> trackAdmobBanner()
            AdSdk.MAX -> resolveNativeAd()
            else -> adNetworkParams.adView
        }
    }

    /**
     * Searches only while the params are not active and the Facebook AdView class is present.
     */
    private fun loadAdView() =
        JsonUtils.runCatching {
            if (!adNetworkParams.isActive && AdUtils.classExists("com.facebook.ads.AdView")) {
                val adView = ReflectionUtils.findObject(
                    ReflectionId.FACEBOOK_NATIVE_OBJECT,
                    AdView::class.java,
                    objectToLook = adNetworkParams.adView,
                    searchUpToLevel = loadBannerConfig().facebookDetails.md ?: 2
                )
                // A found AdView is returned only if findParent gives null for it; one that has a
                // parent, or no view at all, falls through to null.
                if (adView?.let { ViewHelper.findParent(it) } == null) {
                    return@runCatching adView
                }
            }
            null
        }

    private fun trackAdmobBanner() =
        JsonUtils.runCatching {
            if (AdUtils.classExists("com.facebook.ads.AdView")) {
                ReflectionUtils.findObject(
                    ReflectionId.FACEBOOK_BANNER_ADMOB_VIEW,
                    AdView::class.java,
                    objectToLook = adNetworkParams.adView,
                    searchUpToLevel = loadBannerConfig().admobDetails.md
                )
            }
        }

    private fun resolveNativeAd() =
        JsonUtils.runCatching {
            // The stored adView is overwritten first, so both searches below, and later callers of
            // the params, use the value readView returns.
            adNetworkParams.adView = AdDataReader.readView(adNetworkParams.adView)
            loadAdView()?.apply {
                // A parentless AdView marks the params active and is returned at once, skipping
                // the NativeAd search.
                adNetworkParams.active = true
                return@runCatching this
            }
            // Otherwise a NativeAd is searched for only while the params are active; in any other
            // case the re-read view itself is returned.
            if (adNetworkParams.isActive && AdUtils.classExists("com.facebook.ads.NativeAd")) {
                ReflectionUtils.findObject(
                    ReflectionId.FACEBOOK_NATIVE_OBJECT,
                    NativeAd::class.java,
                    objectToLook = adNetworkParams.adView,
                    searchUpToLevel = loadBannerConfig().facebookDetails.md ?: 2
                )
            } else {
                adNetworkParams.adView
            }
        }

    private fun loadBannerConfig() = AdSdkRegistry.config().getConfig(
        AdSdk.FACEBOOK,
        AdFormat.BANNER,
    ) as FacebookBannerConfig
}
