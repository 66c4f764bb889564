/*
 * Extracts a Prebid bid from an ad view given as a raw string and exposes its creative id, markup,
 * content type and data type. parseAdView is skipped while a creative id is held, and reset clears
 * that id so the next ad can be parsed. The bid's ext type chooses between MRAID and JSON data,
 * and its video source chooses between video and HTML content.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URLDecoder

internal class PrebidAdData(private val adFormat: AdFormat) : BaseAdData<Any>() {

    private var bid: JSONObject? = null
    private var creativeId: String? = null
    private var markup: String? = null
    private var adContentType: AdContentType = AdContentType.UNKNOWN
    private var adDataType: AdDataType = AdDataType.JSON

    override fun getData(): JSONObject? = bid

    override fun getDataType(): AdDataType {
        return adDataType
    }

    override fun reset() {
        creativeId = null
        bid = null
        markup = null
    }

    override fun getNullValue(): Nothing? {
        return null
    }

    override fun release() {
    }

    /**
     * Only the interstitial and rewarded formats have a JSON template, and every other format gets
     * null.
     */
    override fun getJsonType(): AdTemplate? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> AdTemplate.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdTemplate.REWARDED_AD_JSON
            else -> null
        }
    }

    override fun getCreativeIdValue(): String {
        return creativeId ?: ""
    }

    override fun getContentType(): AdContentType {
        return adContentType
    }

    override fun getAdMarkup(): String? {
        return markup
    }

    override fun getMarkupForView(adView: Any?): String? {
        return markup
    }

    override fun parseAdView(adView: WeakReference<Any?>) {
        // A non-empty creative id means a bid is already parsed, so later calls keep that bid.
        if (!creativeId.isNullOrEmpty()) return
        if (adView.get() !is String) return
        JsonUtils.tryParse {
            val rawData = adView.get() as String
            // Text that does not start with "{" is passed through DataDecoder first, and JSON text
            // is used as is.
            val bidResponse: String = if (!rawData.startsWith("{")) {
                DataDecoder.decode(rawData)
            } else {
                rawData
            }
            // The adMarkup value is URL-decoded as UTF-8 and parsed, and the first element of the
            // bid array under seatbid becomes the bid.
            val adMarkup = JsonUtils.findValue(JSONObject(bidResponse), "adMarkup") as String?
            adMarkup?.let {
                val decodedBid = URLDecoder.decode(it, "utf-8")
                val seatBid = JSONObject(decodedBid).optJSONObject("seatbid")
                this.bid = seatBid?.optJSONArray("bid")?.getJSONObject(0)
            }
            // When no bid was found or it has no crid, the id ends up null or empty, so the next
            // call parses again.
            this.creativeId = bid?.optString("crid")
            this.bid?.optJSONObject("ext")?.optString("type")?.let {
                // Only an ext type equal to MRAID, in any case, selects MRAID, and any other type
                // resets to JSON. A bid without ext leaves the previous data type.
                adDataType = if (it.equals("MRAID", ignoreCase = true)) AdDataType.MRAID else AdDataType.JSON
            }
            parseVideoSource()
        }
    }

    // Private functions

    private fun parseVideoSource() {
        bid?.let {
            val videoSource = JsonUtils.findValue(it, "videoSource") as JSONObject?
            videoSource?.let { source ->
                adContentType = if (source.has("videoformat_mp4")) {
                    AdContentType.VIDEO
                } else {
                    markup = source.optString("mraid").takeIf { markup -> !markup.isNullOrEmpty() } ?: source.optString("html")
                    AdContentType.HTML
                }
            }
        }
    }
}
