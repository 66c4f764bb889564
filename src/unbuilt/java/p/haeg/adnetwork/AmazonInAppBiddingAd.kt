/*
 * Presents an in-app bidding result as an HTML banner ad. Container, ad unit, placement, size and
 * mediator SDK are read from the optional mediator data on each access. When that data is null
 * they fall back to null, an empty string, a default banner size or NONE. Bid and creative ids
 * come from the bid response that is looked up with the bidding object and the mediator data.
 */
package p.haeg.adnetwork

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding

class AmazonInAppBiddingAd(
    private val inAppBidding: InAppBidding,
    private val amazonConfig: AmazonConfig,
    private val mediatorExtraData: AdMediatorData?,
    eventBus: EventBus?
) : AdBase(null, eventBus) {

    override val format: AdContentType
        get() = AdContentType.HTML

    override val container: ViewGroup?
        get() = mediatorExtraData?.view as? ViewGroup

    override val adUnitId: String
        get() = mediatorExtraData?.adUnitId ?: ""

    override val bidId: String
        get() = AmazonBidResponseProvider.getBidResponse(inAppBidding, mediatorExtraData)?.bidId ?: ""

    override val placementId: String?
        get() = mediatorExtraData?.placementId

    override val adFormatConfig: AdSlotSize
        get() = mediatorExtraData?.adFormatConfig(AdFormat.BANNER) ?: AdSlotSize(AdFormat.BANNER)

    override val mediatorSdk: AdSdk
        get() = mediatorExtraData?.mediatorSdk ?: AdSdk.NONE

    override val adSdk: AdSdk
        get() = AdSdk.AMAZON

    override val adContent: Void?
        get() = null

    override val adView: Void?
        get() = null

    override fun onAdLoaded(adObject: Any?) {
    }

    override fun getCreativeId(objectToSearch: Any?): String {
        return AmazonBidResponseProvider.getBidResponse(inAppBidding, mediatorExtraData)?.crid ?: ""
    }

    override fun isResponseEmpty(adRequestParams: AdRequestParams?): Boolean {
        // A null request, or a null or blank tag, counts as empty.
        return adRequestParams?.tag.isNullOrBlank()
    }

    override val bidResponseNull: Void?
        get() = null

    override fun release() {
    }

    override fun cleanUp() {
        (inAppBidding as? ViewGroup)?.setOnHierarchyChangeListener(null)
        super.cleanUp()
        mediatorExtraData?.release()
    }
}
