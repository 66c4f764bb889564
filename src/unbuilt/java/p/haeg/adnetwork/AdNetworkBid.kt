/*
 * Wraps a fixed AdNetworkParams as an ad object cache and returns it from createParams. The holder
 * is built by BannerAdapterFactory, and no listener is created. Under MAX mediation, the ad view
 * is a PubMatic bid event found inside the params' ad view; under any other mediation it is that
 * ad view itself.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.pubmatic.sdk.openwrap.core.POBBidEvent

class AdNetworkBid(val adNetworkParams: AdNetworkParams) : AdObjectCache() {

    override fun createHolder(): AdListener2 {
        return BannerAdapterFactory().createAdapter(createParams())
    }

    override fun createListener(): Nothing? {
        return null
    }

    override fun createAdView(): Any? {
        return when (createParams().mediatorData.getMediationSdk()) {
            AdSdk.MAX -> {
                getPubmaticBidEvent()
            }

            else -> {
                createParams().adView
            }
        }
    }

    override fun createParams(): AdNetworkParams {
        return adNetworkParams
    }

    fun getPubmaticBidEvent(): Any? {
        // The class name is passed as text so the check works when the PubMatic SDK is absent
        if (!AdUtils.isClassAvailable("com.pubmatic.sdk.openwrap.core.POBBidEvent")) {
            // Null is returned both when the PubMatic class is absent and when the lookup finds
            // nothing.
            return null
        }
        return ReflectionUtils.findObjectOfType(
            POBBidEvent::class.java,
            createParams().adView,
            1
        )
    }
}
