/*
 * Decides whether a banner ad came from a winning Nimbus bid by comparing the auction id in the
 * stored Nimbus response with an id scraped from the GAM ad content. resolve returns a banner
 * result only when a response exists, the two ids match and Nimbus is enabled for the format;
 * every other format, and every failed check, gives null. The scrape is driven by GAM config
 * entries, and each entry gives a key, a snippet length and a regex.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class NimbusAuctionValidator(val adParams: AdNetworkParams) : AdExtractor {

    fun hasNimbusResponse(): Boolean {
        return NimbusResponseHelper.getNimbusResponseForParams(adParams) != null
    }

    fun isNimbusNotEnabled(): Boolean {
        return !AdSdkRegistry.getInstance().isSdkEnabled(AdSdk.NIMBUS, adParams.mediatorExtraData.adFormat)
    }

    /**
     * Any exception is reported and treated as no match, so callers only ever see true or false.
     */
    fun isAuctionIdMatching(metaDataExtractor: BaseAdData<*>?): Boolean {
        try {
            val response = NimbusResponseHelper.getNimbusResponseForParams(adParams) ?: return false
            val auctionId = response.bid?.auction_id ?: return false
            if (auctionId.isBlank()) return false
            val winningNimbusAuctionId = findMatchingAuctionId(metaDataExtractor)
            // A null or blank scraped id never matches.
            return winningNimbusAuctionId?.isNotBlank() == true && auctionId == winningNimbusAuctionId
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        return false
    }

    override fun resolve(metaDataExtractor: BaseAdData<*>?): AdNetworkProvider? {
        if (hasNimbusResponse() && isAuctionIdMatching(metaDataExtractor) && !isNimbusNotEnabled()) {
            when (adParams.mediatorExtraData.adFormat) {
                AdFormat.BANNER -> {
                    return BannerAdResult()
                }
                else -> {
                    return null
                }
            }
        } else {
            return null
        }
    }

    /**
     * Entries are tried in list order, and the first non-blank id wins. The regex runs on the
     * snippet; the key and all double quotes are then removed and the result is trimmed. For
     * example, with key K, a match of K "42" becomes 42. Returns null when the content is blank or
     * the config is not GamDetails.
     */
    fun findMatchingAuctionId(metaDataExtractor: BaseAdData<*>?): String? {
        val config = AdSdkRegistry.getInstance().getAdNetworkConfig(AdSdk.GAM, adParams.mediatorExtraData.adFormat)
        val refGam = config as? GamDetails
        // Falls back to the raw data when the content string is missing or blank
        val dfpData = metaDataExtractor?.contentString?.takeIf { it.isNotBlank() }
            ?: (metaDataExtractor?.data as? String)
        if (dfpData.isNullOrBlank() || refGam == null) return null
        refGam.inAppBiddingAuctionIDList?.forEach { current ->
            extractIdFromData(current.key, dfpData, current.ml.toInt())?.also {
                Regex(current.reg).findAll(it).firstOrNull()?.value
                    ?.replace(current.key, "")
                    ?.replace("\"", "")
                    ?.trim()?.takeIf { id -> id.isNotBlank() }?.also { id ->
                        return id
                    }
            }
        }
        return null
    }

    /**
     * The snippet starts at the first occurrence of the key, includes the key, and is cut at the
     * end of the data. For example, a key at index 10 with length 30 in data of length 25 gives
     * characters 10 to 24.
     */
    fun extractIdFromData(key: String, data: String, idLength: Int): String? {
        val startIndex = data.indexOf(key)
        return if (startIndex >= 0) {
            data.substring(startIndex, minOf(startIndex + idLength, data.length))
        } else {
            null
        }
    }
}
