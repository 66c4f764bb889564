/*
 * handleBidResponse acts only when the Prebid rendering networking class is present and the data
 * type is unknown or the markup blank. It fetches the server response for the ad view and walks
 * its seat bids, stopping at the first bid whose impid equals the uuid. Invalid response JSON
 * throws JSONException to the caller.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Parses Prebid bid responses and keeps the creative id and markup of the bid matching an impression.
 */
abstract class PrebidBidParser(adNetworkParams: AdSession) : AdNetworkAdapter3(adNetworkParams) {

    @Throws(JSONException::class)
    fun handleBidResponse(adView: WeakReference<Any?>, uuid: String) {
        if (!AdUtils.isClassAvailable("org.prebid.mobile.rendering.networking.BaseNetworkTask")) return
        if (dataType == AdDataType.UNKNOWN || adMarkup.isNullOrBlank()) {
            fetchResponseString(adView)?.let { serverResponse ->
                parseSeatBids(JSONObject(serverResponse), uuid)
            }
        }
    }

    private fun parseSeatBids(bidResponse: JSONObject, uuid: String) {
        // Seats are scanned in order, and the scan stops at the first match and also at the first
        // seat lacking a bid array. For example, seats [A without bids, B with the matching bid]
        // leave the fields unchanged.
        bidResponse.optJSONArray("seatbid")?.let { seatBids ->
            for (i in 0 until seatBids.length()) {
                (seatBids.optJSONObject(i).optJSONArray("bid"))?.let { bids ->
                    if (findBidByImpId(bids, uuid) != null) return
                } ?: return
            }
        }
    }

    private fun findBidByImpId(bids: JSONArray, uuid: String): JSONObject? {
        for (i in 0 until bids.length()) {
            bids.optJSONObject(i)?.let { bidItem ->
                if (uuid == bidItem.optString("impid")) {
                    // Both fields are written only for the matching bid, whose object is then
                    // returned to end the scan.
                    bidId = bidItem.optString("crid")
                    adMarkup = bidItem.optString("adm")
                    return bidItem
                }
            }
        }
        return null
    }
}
