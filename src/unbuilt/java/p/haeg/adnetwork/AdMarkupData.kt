/*
 * Turns a supplied ad payload into MRAID, VAST or JSON content, plus bidding details, for later
 * analysis. The declared content type picks the content field directly. For any other type, the
 * payload is parsed as a bid response and the first bid's adm string decides the field.
 * loadFromView runs this at most once per successful load, guarded by the atomic loaded flag, and
 * extractAnalysisResult reads price, bidder and currency from the same bid's ext block. reset
 * clears the content fields but not loaded, so a later loadFromView returns early and does not
 * refill them.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AdMarkupData(private val adQualityAdNetworkProperties: AdQualityAdNetworkProperties) : AdNetworkAdapter<Any>() {

    var bidResponse: JSONObject? = null
    var jsonData: JSONObject? = null
    override var mraidContent: String? = null
    override var vastContent: String? = null
    /**
     * Stays false when bid parsing throws, so a later loadFromView call tries again; every other
     * branch sets it.
     */
    private val loaded = AtomicBoolean(false)

    override var analysisResult: BiddingProperties? = null

    override var contentType = AdDataType.MRAID
    override var contentFormat: AdContentType = AdContentType.HTML

    override fun getData(): JSONObject? {
        return jsonData
    }

    override val creativeId: String
        get() = adQualityAdNetworkProperties.creativeId

    override fun loadFromView(adView: WeakReference<Any>) {
        // The passed view is never read; all content comes from the constructor's properties.
        if (loaded.get()) return
        when (adQualityAdNetworkProperties.contentType) {
            AdDataType.MRAID -> {
                mraidContent = adQualityAdNetworkProperties.content
                contentType = AdDataType.MRAID
                contentFormat = AdContentType.HTML
                loaded.set(true)
            }

            AdDataType.VAST -> {
                vastContent = adQualityAdNetworkProperties.content
                contentType = AdDataType.VAST
                contentFormat = AdContentType.VIDEO
                loaded.set(true)
            }

            // Marks the ad as loaded without filling any content, so getData keeps returning
            // whatever jsonData already holds.
            AdDataType.UNKNOWN -> {
                loaded.set(true)
            }

            else -> {
                try {
                    bidResponse = JSONObject(adQualityAdNetworkProperties.content)
                    // Only seatbid[0].bid[0] is read; getJSONArray and getString throw when a key
                    // is missing, which skips straight to the catch and leaves loaded false. The
                    // prefix checks are case-sensitive: an adm of "<VAST version=..." is not
                    // caught by "<vast" and is stored as MRAID HTML.
                    bidResponse?.getJSONArray("seatbid")?.getJSONObject(0)?.getJSONArray("bid")
                        ?.getJSONObject(0)
                        ?.getString("adm")?.let { ad ->
                            if (ad.startsWith("{")) {
                                jsonData = JSONObject(ad)
                                contentType = AdDataType.JSON
                                contentFormat = AdContentType.NORMAL
                            } else if (ad.startsWith("<vast")) {
                                vastContent = ad
                                contentType = AdDataType.VAST
                                contentFormat = AdContentType.VIDEO
                            } else {
                                mraidContent = ad
                                contentType = AdDataType.MRAID
                                contentFormat = AdContentType.HTML
                            }
                        }
                    // Runs whatever the adm looked like, and also when adm parsing above fell
                    // through without a match.
                    extractAnalysisResult(bidResponse)
                    loaded.set(true)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
        }
    }

    /**
     * Builds analysisResult from the first bid's ext; any missing nested object along a path
     * yields null for that field instead of failing.
     */
    fun extractAnalysisResult(adData: JSONObject?) {
        val bid =
            adData?.getJSONArray("seatbid")?.getJSONObject(0)?.getJSONArray("bid")?.getJSONObject(0)
        // A null response or a bid without ext returns with no analysis result.
        val bidExtObj = bid?.optJSONObject("ext") ?: return

        var price = 0.0

        try {
            price = bidExtObj.optJSONObject("bidder")?.optJSONObject("bid_prices")
                ?.optJSONObject("publisher")?.optString("price")?.toDouble() ?: 0.0
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }

        // optString returns an empty string, not null, when targeting exists but has no hb_bidder;
        // null appears only when prebid or targeting is absent.
        val bidderName: String? =
            bidExtObj.optJSONObject("prebid")?.optJSONObject("targeting")?.optString("hb_bidder")

        val networkName = adQualityAdNetworkProperties.adNetwork.displayName

        val currency: String? = bidExtObj.optJSONObject("bidder")?.optJSONObject("bid_prices")
            ?.optJSONObject("publisher")?.optString("currency")

        analysisResult = BiddingProperties(
            biddingName = bidderName,
            adNetworkName = networkName,
            eCPM = price,
            currency = currency,
            creativeId = adQualityAdNetworkProperties.creativeId
        )

    }

    /**
     * Leaves loaded, contentType, contentFormat and analysisResult unchanged.
     */
    override fun reset() {
        this.jsonData = null
        this.bidResponse = null
        this.mraidContent = null
        this.vastContent = null
    }

    override fun release() {

    }
}
