/*
 * Extracts bid details from a PubMatic OpenWrap bid event for the SDK's ad data. parseBid reads
 * the POBBidEvent behind the weak reference and fills the bid info, creative id and content type.
 * It also stores either the markup or the VAST XML, and the getters return these fields.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.pubmatic.sdk.openwrap.core.POBBidEvent
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class PubMaticBidAdapter(private val adFormat: AdFormat) :
        BaseAdData<Any>() {

    private var markup: String? = null
    private var vastXML: String? = null
    private var bidInfo: BiddingProperties? = null
    private var data: JSONObject? = null
    private var creativeId: String = ""
    private var type: AdContentType = AdContentType.UNKNOWN
    private var dataType: AdDataType = AdDataType.UNKNOWN

    override fun getDataType(): AdDataType {
        return dataType
    }

    override fun getContentType(): AdContentType {
        return type
    }

    override fun getCreativeId(): String {
        return creativeId
    }


    override fun getMarkup(): String? {
        return markup
    }


    override fun getVastXml(): String? {
        return vastXML
    }


    /**
     * Runs only while creativeId is blank and the PubMatic class is loadable. A bid with a null
     * creativeId leaves it "", so the next call parses again. clear() does not reset creativeId.
     */
    override fun parseBid(adView: WeakReference<Any>) {
        if (creativeId.isBlank()) {
            if (AdUtils.isClassAvailable("com.pubmatic.sdk.openwrap.core.POBBidEvent")) {
                val pobBidEvent = adView.get() as? POBBidEvent ?: return
                val pobBid = pobBidEvent.bid
                if (pobBid != null) {
                    bidInfo = BiddingProperties(
                            pobBid.partnerName, "openWrap", pobBid.price, "USD", pobBid.creativeId
                    )
                    creativeId = pobBid.creativeId ?: ""
                    type = if (pobBid.isVideo) AdContentType.VIDEO else AdContentType.HTML
                    val renderableContent = pobBid.renderableContent
                    // Case-insensitive prefix check: content such as "<vast ..." counts as VAST
                    // and goes to vastXML, while any other text, or null content, is treated as
                    // MRAID and stored in markup.
                    if (renderableContent?.startsWith("<VAST", true) != true && renderableContent?.startsWith("< VAST", true) != true) {
                        dataType = AdDataType.MRAID
                        markup = renderableContent
                    } else {
                        dataType = AdDataType.VAST
                        vastXML = renderableContent
                    }
                }
            }
        }
    }


    override fun clear() {
        markup = null
        vastXML = null
        data = null
    }


    override fun getData(): JSONObject? {
        return data
    }

    override fun release() {

    }

    override fun getBidInfo(): BiddingProperties? {
        return bidInfo
    }
}
