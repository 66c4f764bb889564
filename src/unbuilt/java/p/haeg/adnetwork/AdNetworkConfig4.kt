/*
 * Adds two sections to the parent config, both read from the same JSON. After the parent's
 * loadConfig runs, the object under one key becomes poller details and the object under another
 * key becomes generic details. Both properties are lateinit, so reading them before loadConfig has
 * run throws.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class AdNetworkConfig4(jsonObj: JSONObject?, adFormat: String?) : BidMachineAdConfig(jsonObj, adFormat) {

    lateinit var playerPoller: RefDynamicPollerConfigAdNetworksDetails
        private set

    lateinit var levelPlayAdapter: RefGenericConfigAdNetworksDetails
        private set

    override fun loadConfig() {
        super.loadConfig()
        parsePlayerPoller()
        parseLevelPlayAdapter()
    }

    private fun parseLevelPlayAdapter() {
        levelPlayAdapter = RefGenericConfigAdNetworksDetails(jsonObject?.optJSONObject("lp_adap"))
    }

    private fun parsePlayerPoller() {
        playerPoller = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(jsonObject?.optJSONObject("mp_pol"))
    }

}
