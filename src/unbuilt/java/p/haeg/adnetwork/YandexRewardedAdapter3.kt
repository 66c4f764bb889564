/*
 * Supplies the ad view, listener holder and session for a rewarded ad cache, all from the one
 * session it is given. The ad view depends on the mediator. For MAX the session is first passed to
 * the trackers, and for the four listed mediators a reflected RewardedAd is looked up. For any
 * other mediator the raw session view is used.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.rewarded.RewardedAd

class YandexRewardedAdapter3(val adNetworkParams: AdSession) : AdObjectCache() {
    override fun createHolder(): AdListener2 =
        YandexRewardedListenerFactory().create(createParams())

    override fun createAdView(): Any? {
        return when (createParams().mediatorData.mediatorSdk) {
            AdSdk.MAX -> getMaxAd()
            AdSdk.ADMOB, AdSdk.GAM, AdSdk.ADMOST, AdSdk.GRAVITE -> getYandexRewardedAd()
            else -> createParams().adView
        }
    }

    override fun createParams(): AdSession {
        return adNetworkParams
    }

    override fun createListener(): Nothing? {
        return null
    }

    private fun getMaxAd(): Any? {
        AdTrackers.track(createParams())
        return getYandexRewardedAd()
    }

    private fun getYandexRewardedAd(): Any? {
        // Without the RewardedAd class on the classpath this returns null, not the session view.
        if (!isClassAvailable("com.yandex.mobile.ads.rewarded.RewardedAd")) {
            return null
        }
        // Without a RewardedConfig in the registry the raw adView is returned.
        val config = AdSdkRegistry.getInstance().getConfig(
            sdk = AdSdk.YANDEX,
            format = AdFormat.REWARDED
        ) as? RewardedConfig ?: return createParams().adView
        // When the reflection lookup gives null, the session view is returned instead.
        return getReflectionObject<RewardedAd>(
            id = ReflectionId.YANDEX_REWARDED_OBJECT,
            clazz = RewardedAd::class.java,
            service = createParams().adView,
            md = config.details.md
        ) ?: createParams().adView
    }
}
