/*
 * Reads the "interstitial" object of a config JSON into two detail holders, one from "max_adview"
 * and one from "wv", alongside what PlayerConfigMap does with the same key.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class InterstitialConfig(jsonObj: JSONObject?) : PlayerConfigMap(jsonObj, KEY_INTERSTITIAL) {

    var wvDetails: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
        private set

    var maxAdViewDetails: RefGenericConfigAdNetworksDetails = RefGenericConfigAdNetworksDetails()
        private set

    init {
        // With a null JSON or no such object, both holders keep their default-constructed values,
        // so neither is ever null.
        jsonObj?.optJSONObject(KEY_INTERSTITIAL)?.let { adConfig ->
            parseMaxAdView(adConfig)
            parseWebView(adConfig)
        }
    }


    private fun parseMaxAdView(adConfig: JSONObject) {
        maxAdViewDetails = RefGenericConfigAdNetworksDetails(adConfig.optJSONObject(MAX_ADVIEW))
    }

    private fun parseWebView(adConfig: JSONObject) {
        wvDetails = RefGenericConfigAdNetworksDetails(adConfig.optJSONObject(WV))
    }

    companion object {
        private const val KEY_INTERSTITIAL = "interstitial"

        private const val MAX_ADVIEW = "max_adview"
        private const val WV = "wv"
    }
}
