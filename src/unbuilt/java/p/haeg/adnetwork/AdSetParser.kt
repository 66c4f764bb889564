/*
 * Reads the ad view's raw data as JSON, takes the first ad of the first ad set, stores it as the
 * params' ad object and marks the params loaded, logging any exception.
 */
package p.haeg.adnetwork

import org.json.JSONObject

object AdSetParser {

    fun applyFirstAdSet(adNetworkParams: AdNetworkParams) {
        try {
            val data = AdDataReader.read(adNetworkParams.adView)
            val json = JSONObject(data.orEmpty())

            val adSet = json.optJSONArray("adSets")?.optJSONObject(0)
            val firstAd = adSet?.optJSONArray("ads")?.optJSONObject(0)

            // If either the first ad set or its first ad is missing, any earlier ad object is
            // cleared to null.
            adNetworkParams.adObject = if (adSet != null && firstAd != null) {
                firstAd
            } else null
            // loaded is only ever set to true here and is never reset when no ad is found.
            if (adNetworkParams.adObject != null) {
                adNetworkParams.loaded = true
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

}
