/*
 * Reads the native-format section of an ad network config: after the base parse, it wraps the
 * "j_data" and "l_page" objects from getConfigJson() in the two lateinit fields.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import org.json.JSONObject

internal class NativeAdNetworkConfig(config: JSONObject?) :
        NativeConfigBase(config, "native") {
    /**
     * Reading either field before parseConfig has run throws; a missing key passes null into the
     * wrapper instead.
     */
    lateinit var jsonData: RefJsonConfigAdNetworksDetails
    lateinit var landingPage: RefStringConfigAdNetworksDetails

    override fun parseConfig() {
        super.parseConfig()
        loadJsonConfig()
        loadLandingPageConfig()
    }

    private fun loadJsonConfig() {
        jsonData =
                RefJsonConfigAdNetworksDetails(getConfigJson()?.optJSONObject("j_data"))
    }

    private fun loadLandingPageConfig() {
        landingPage = RefStringConfigAdNetworksDetails(
                getConfigJson()?.optJSONObject(
                        "l_page"
                )
        )
    }
}
