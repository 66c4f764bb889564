/*
 * Chooses a banner adapter for each request: it builds ad data based on the app-open flag, stores
 * that data and the ad view on the params, then picks the adapter from the data type.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdNetworkRouter : AdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdListener2 {
        return with(adNetworkParams) {
            val adData = if (isAdMobAppOpen) {
                GamNativeAd(mediatorData.mediatorSdk, AdFormat.BANNER, NativeAdTemplate(ReflectionId.ADMOB_NATIVE_JSON))
            } else {
                SdkAdData(mediatorData.mediatorSdk)
            }
            adInstance = adData
            adData.setAdView(WeakReference(adNetworkParams.adView))

            // JSON data gets the AdMob adapter; any other type goes to the generic one.
            when (adData.adDataType) {
                AdDataType.JSON -> AdMobBannerAdapter(adNetworkParams)
                else -> GenericBannerAdapter(adNetworkParams)
            }
        }
    }
}
