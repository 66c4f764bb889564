/*
 * Builds the listener for a banner session. It reads ad data from the loaded ad object or from the
 * ad view, stores that data on the session, and returns a banner ad network wrapping the session.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdapterFactory() : AdapterFactory2 {
    override fun createAdAdapter(adNetworkParams: AdSession): AdListener2 {
        // The plain as cast throws if the registry returns any other type, including null.
        val config = AdSdkRegistry.getInstance().getConfig(AdSdk.CHARTBOOST, AdFormat.BANNER) as ChartboostBannerConfig
        val adInstance: BaseAdData<*> = if (adNetworkParams.isLoaded) {
            // the ad is already loaded, so its data is read from the ad object
            ChartboostMarkupData().also { it.loadFromAdView(WeakReference(adNetworkParams.adObject)) }
        } else {
            ChartboostBannerData(config).also { it.loadFromAdView(WeakReference(adNetworkParams.adView)) }
        }
        adNetworkParams.adInstance = adInstance
        // There is no else branch, so these four values cover the whole when, and every data type
        // yields the same adapter.
        return when (adInstance.adDataType) {
            AdDataType.UNKNOWN, AdDataType.JSON, AdDataType.VAST, AdDataType.MRAID -> ChartboostBannerAdNetwork(adNetworkParams)
        }
    }

}
