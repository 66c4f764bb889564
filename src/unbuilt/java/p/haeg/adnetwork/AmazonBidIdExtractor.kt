/*
 * Decides whether a mediated Amazon ad gets a bid extractor. It requires three things: a stored
 * bid response for these params, a non-blank bid identifier in that response's rendering bundle
 * that appears inside an ID cut from the ad's metadata, and Amazon enabled for the ad format in
 * the config registry. The ID is taken as a fixed-length run of characters starting at a
 * configured key in the ad's text, or in its raw string data when there is no text. Only BANNER
 * yields an extractor; every other case returns null.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

internal class AmazonBidIdExtractor(
    private val adNetworkParams: AdNetworkParams
) : AdExtractor {

    override fun resolveBidExtractor(metaDataExtractor: BaseAdData<*>?): AdNetworkProvider? {
        // The checks short-circuit left to right, so the ID search and config lookups run only
        // once a bid response exists.
        if (!hasBidResponse() || !hasMatchingBidId(metaDataExtractor) || isBiddingDisabled()) return null
        return when (adNetworkParams.mediatorExtraData.adFormat) {
            AdFormat.BANNER -> BannerAdExtractor()
            else -> null
        }
    }

    private fun hasBidResponse() =
        Timeline.bidStorage.getBidResponse(adNetworkParams) != null

    private fun isBiddingDisabled(): Boolean =
        !ConfigRegistry.get().isEnabled(AdSdk.AMAZON, adNetworkParams.mediatorExtraData.adFormat)

    private fun hasMatchingBidId(metaDataExtractor: BaseAdData<*>?): Boolean {
        try {
            val bidResponse = Timeline.bidStorage.getBidResponse(adNetworkParams)
            val bidIdentifier =
                bidResponse?.renderingBundle?.getString("bid_identifier")
            if (bidIdentifier.isNullOrBlank()) {
                return false
            }

            val extractedBidId = extractBidId(metaDataExtractor)
            // A missing ID or missing config gives false.
            return extractedBidId?.contains(bidIdentifier) ?: false
        } catch (e: Exception) {
            ErrorReporter.report(e)
            return false
        }
    }

    private fun extractBidId(metaDataExtractor: BaseAdData<*>?): String? {
        val adConfig =
            ConfigRegistry.get()
                .getConfig(AdSdk.AMAZON, adNetworkParams.mediatorExtraData.adFormat)
        var data = metaDataExtractor?.textData()
        // Falls back to the raw data when no text is available
        if (data.isNullOrBlank()) {
            data = metaDataExtractor?.data as? String
        }
        if (data.isNullOrBlank()) {
            return null
        }
        return ((adConfig as? AmazonConfig)?.refDetails()
            ?.let { findIdInData(it.key, data, it.ml.toInt()) })
    }

    private fun findIdInData(key: String, data: String, idLength: Int): String? {
        val idIndex = data.indexOf(key)
        // For example, data "xxABC123yy" with key "ABC" and idLength 6 finds index 2 and returns
        // "ABC123". If fewer than idLength characters follow, substring throws, and the caller's
        // try turns that into false.
        if (idIndex >= 0) return data.substring(idIndex, idIndex + idLength)
        return null
    }

}
