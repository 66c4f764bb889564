/*
 * Picks a banner adapter for a session. It parses the session's ad view into bid data and stores
 * that data on the session, then builds the VAST adapter for VAST data and the default adapter for
 * anything else.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class BannerAdapterFactory : AdapterFactory2 {
    override fun createAdapter(adNetworkParams: AdSession): AdListener2 {
        val bannerAdData = PubMaticBidAdapter(AdFormat.BANNER).apply { parseAdView(WeakReference(adNetworkParams.adView)) }
        // Set before either adapter is constructed, so both receive a session that already carries
        // the parsed data.
        adNetworkParams.adInstance = bannerAdData
        return when (bannerAdData.getDataType()) {
            AdDataType.VAST -> VastBannerAdapter(adNetworkParams)
            else -> DefaultBannerAdapter(adNetworkParams)
        }
    }
}
