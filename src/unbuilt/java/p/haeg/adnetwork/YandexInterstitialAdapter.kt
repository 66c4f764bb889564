/*
 * Supplies the ad object for a Yandex interstitial shown through a mediator, choosing by mediator
 * SDK. Under MAX it first runs MaxMediationHelper.prepare. Under AdMob, GAM, GRAVITE and ADMOST it
 * looks up the Yandex InterstitialAd. Under any other mediator it returns the params' adView
 * unchanged. The lookup returns null when the Yandex SDK class is absent, and falls back to adView
 * when config or ad is not found. No listener is created, and createParams always returns the
 * constructor's params.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.interstitial.InterstitialAd

class YandexInterstitialAdapter constructor(
    private val adNetworkParams: AdNetworkParams
) : BaseBannerAdapter() {

    override fun createHolder(): AdListener2 {
        return AdNetworkHandlerFactory().create(createParams())
    }

    override fun createListener(): Nothing? {
        return null
    }

    override fun createAdView(): Any? {
        return when (createParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> {
                prepareYandexAd()
            }
            AdSdk.ADMOB,
            AdSdk.GAM,
            AdSdk.GRAVITE,
            AdSdk.ADMOST ->
                getYandexInterstitialAd()
            else ->
                createParams().adView
        }
    }

    override fun createParams(): AdNetworkParams {
        return adNetworkParams
    }

    private fun prepareYandexAd(): Any? {
        MaxMediationHelper.prepare(createParams())
        return getYandexInterstitialAd()
    }

    private fun getYandexInterstitialAd(): Any? {
        // This check runs before InterstitialAd::class.java is touched, since referencing an
        // absent class would fail at runtime.
        if (!ClassChecker.isClassAvailable("com.yandex.mobile.ads.interstitial.InterstitialAd")) {
            return null
        }
        // Without a YandexInterstitialConfig in the registry the raw adView is returned.
        val config =
            ConfigRegistry.get().getConfig(AdSdk.YANDEX, AdFormat.INTERSTITIAL) as? YandexInterstitialConfig
                ?: return createParams().adView
        val ad = AdViewRegistry.findAd(
            AdNetworkType.YANDEX_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            createParams().adView,
            config.details.md
        )
        // If the registry finds no matching ad, the raw adView is returned instead.
        return ad ?: createParams().adView
    }
}
