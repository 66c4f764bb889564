/*
 * Ad quality adapter fixed to one exchange network. Construction binds the session's ad view and
 * copies the session's ad instance data into the data holder. The view and data callbacks return
 * null, and bindAdView builds a controller only when quality properties exist.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk

class ViberAdQualityAdapter(
    adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    adNetworkParams: AdSession
) : AdQualityAdapter(
    adQualityAdNetworkProperties,
    AdSdk.VIBER_EXCHANGE,
    adNetworkParams,
    false
) {
    init {
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null)
        adDataHolder.data = adNetworkParams.adInstance?.data
    }

    override fun onViewBound(view: Any?): Nothing? = null

    override fun onAdDataLoaded(data: Any): Nothing? = null

    override fun bindAdView(
        adView: Any?,
        mediatorExtraData: MediatorExtraData?
    ) {
        adQualityProperties?.let {
            // If the session's ad instance is not BaseAdData, the return leaves bindAdView without
            // assigning a controller.
            adController = AdQualityAdData(
                adData = adNetworkParams.adInstance as? BaseAdData<*> ?: return,
                adNetworkType = adNetworkParams.mediatorData.mediatorSdk,
                mediatorAd = adNetworkParams.mediatorData.mediatorAd,
                adNetworkProperties = it
            )
        }
    }
}
