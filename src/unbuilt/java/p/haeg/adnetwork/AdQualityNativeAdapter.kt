/*
 * Wraps AdQuality native ad properties. loadNativeAd builds the handler and the native data, and
 * buildResult later reads the unit and creative ids from that data, so loading must come first.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import org.json.JSONObject

class AdQualityNativeAdapter(val mediationParams: MediationParams) :
    BaseNativeAdapter<AdQualityAdNetworkProperties>(
        mediationParams
    ) {

    override fun loadNativeAd(nativeAd: AdQualityAdNetworkProperties) {
        nativeHandler = AdQualityNativeHandler()
        nativeData = AdQualityNativeData(
            mediationParams.mediation,
            mediationParams.adObject,
            nativeAd,
            AdMarkupData(nativeAd)
        )
    }

    override fun getAdView(): Nothing? {
        return null
    }

    /**
     * Neither argument is read, and the result comes only from nativeData.
     */
    override fun buildResult(
        nativeAd: AdQualityAdNetworkProperties,
        extractedData: JSONObject?,
    ): AdRequestParams? {
        return AdRequestParams(nativeData.adUnitId, nativeData.creativeId)
    }

}
