/*
 * Builds a Bigo banner through reflection, choosing the route by mediator SDK. Under MAX the
 * banner is made directly from the ad view. Under AdMob or GAM a custom event adapter is created
 * first and then passed into the banner. Any other SDK reuses the existing ad view. Both
 * reflective routes return null when the Bigo banner class is absent.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter
import sg.bigo.ads.api.BannerAd

class BigoBannerLoader(
    private val adNetworkParams: AdNetworkParams
) : BaseBannerAdapter() {

    override fun createParams() = adNetworkParams

    override fun createAdView() =
        when (createParams().mediatorData.mediatorSdk) {
            AdSdk.MAX -> loadBigoBanner()
            AdSdk.ADMOB, AdSdk.GAM -> loadBigoMediatorBanner()
            else -> createParams().adView
        }

    override fun createHolder() = BigoBannerHolder(createParams())

    override fun createListener(): Void? {
        return null
    }

    private fun loadBigoMediatorBanner(): Any? {
        if (!isClassAvailable("sg.bigo.ads.api.BannerAd")) {
            ErrorLogger.log("Bigo class [sg.bigo.ads.api.BannerAd] does not exists, please check!")
            return null
        }

        // Read once into a local, because the getter queries the registry and casts on every
        // access.
        val bigoConfig = bigoConfig
        val adapter = create(
            ReflectionId.BIGO_MEDIATOR_OBJECT,
            CustomEventAdapter::class.java,
            createParams().adView,
            bigoConfig.mediatorConfig.md
        )

        // When the mediator adapter cannot be created, no banner is built and null is returned.
        return if (adapter != null) {
            create(
                ReflectionId.BIGO_BANNER_OBJECT,
                BannerAd::class.java,
                adapter, bigoConfig.bannerConfig.md
            )
        } else null
    }

    private fun loadBigoBanner(): Any? {
        // Settings are updated before the class check, so they run even when the Bigo class is
        // missing.
        AdSdkSettings.update(createParams())
        if (!isClassAvailable("sg.bigo.ads.api.BannerAd")) return null

        return create(
            ReflectionId.BIGO_BANNER_OBJECT,
            BannerAd::class.java,
            createParams().adView, bigoConfig.bannerConfig.md
        )
    }

    private val bigoConfig: BigoBannerConfig
        get() = AdSdkRegistry.instance.getConfig(
            AdSdk.BIGO_ADS,
            AdFormat.BANNER
        ) as BigoBannerConfig
}
