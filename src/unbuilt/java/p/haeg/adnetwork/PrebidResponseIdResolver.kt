/*
 * Resolves a Prebid ad response id only while the data type is still UNKNOWN. With MAX as
 * mediator, it looks the bid up by impression id; any other mediator goes through the seat bids. A
 * found id goes to handleBidResponse, and any exception ends the attempt silently.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

internal class PrebidResponseIdResolver(
    adNetworkParams: AdNetworkParams
) : PrebidBidParser(adNetworkParams) {

    override fun resolveAdResponseId(adView: WeakReference<Any>) {
        try {
            if (dataType() != AdDataType.UNKNOWN) return
            val adViewResponseId =
                adView.get()?.let { adViewObj ->
                    when (adNetworkParams.mediatorExtraData.mediatorSdk) {
                        AdSdk.MAX -> {
                            findBidByImpId(adViewObj, "PrebidMaxMediationAdapterExtraResponseId")
                        }
                        else -> {
                            parseSeatBids(adViewObj, "PrebidBannerAdapterExtraId")
                        }
                    }
                }

            // A collected view or a missing id leaves the bid response unhandled.
            adViewResponseId?.also {
                handleBidResponse(adView, adViewResponseId)
            }
        } catch (e: Exception) {
        }
    }
}
