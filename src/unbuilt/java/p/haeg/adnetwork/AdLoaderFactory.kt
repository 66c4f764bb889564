/*
 * Builds the ad-data object for a GAM banner session, stores it on the session and picks the
 * listener class from that object's data type. An active session gets a native-template object,
 * and any other session gets a banner object built from the registered GAM banner config.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdLoaderFactory : AdapterFactory2<AdSession, AdListener2> {

    override fun create(adNetworkParams: AdSession): AdListener2 {
        val ad: BaseAdData<*> = if (adNetworkParams.isActive) {
            GamNativeAd(
                adNetworkParams.mediatorExtraData.mediatorSdk, AdFormat.BANNER,
                NativeAdTemplate(ReflectionId.GAM_NATIVE_JSON)
            )
        } else {
            GamBannerAdData(
                AdSdkRegistry.getInstance().getConfig(AdSdk.GAM, AdFormat.BANNER) as GamBannerConfig,
                adNetworkParams.mediatorExtraData.mediatorSdk, AdFormat.BANNER, ReflectionId.GAM_BANNER_JSON
            )
        }
        // The object is stored on the session before either listener is built from that same
        // session.
        adNetworkParams.adInstance = ad
        ad.reference = WeakReference(adNetworkParams.adView)

        // JSON-typed data gets GamBannerAd, and every other data type falls through to
        // GamBannerAdNetwork.
        return when (ad.dataType) {
            AdDataType.JSON -> {
                GamBannerAd(adNetworkParams)
            }

            else -> {
                GamBannerAdNetwork(adNetworkParams)
            }
        }
    }

}
