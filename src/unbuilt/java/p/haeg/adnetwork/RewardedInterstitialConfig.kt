/*
 * Reads the rewarded-interstitial section of a JSON config and builds four config objects from its
 * subkeys. The constructor first narrows configJson to the "rewardedinterstitial" object when
 * present. It then calls loadAll, which runs the parent's loading followed by the "tag", "obj",
 * "adpc" and "epdpc" subobjects. loadAll is final, so this sequence cannot be changed by
 * subclasses.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import org.json.JSONObject

open class RewardedInterstitialConfig(adMobObj: JSONObject?, reflectionId: ReflectionId) : GamDetails(reflectionId, adMobObj, "rewardedinterstitial") {
    lateinit var adpcPoller: RefDynamicPollerConfigAdNetworksDetails
    lateinit var exoplayerDynamicPoller: RefDynamicPollerConfigAdNetworksDetails
    lateinit var genericConfig: RefGenericConfigAdNetworksDetails

    init {
        adMobObj?.run{
            // configJson is replaced only when the key exists; otherwise it keeps the value the
            // parent set.
            if (has("rewardedinterstitial")) configJson = adMobObj.optJSONObject("rewardedinterstitial")
        }
    loadAll()
    }

    final override fun loadAll() {
        super.loadAll()
        loadJsonConfig()
        loadGenericConfig()
        loadAdpcPoller()
        loadExoplayerPoller()
    }

    fun loadAdpcPoller() {
        // optJSONObject returns null for a missing "adpc", so fromJSONObject receives null in that
        // case; the same holds for the other three loaders.
        adpcPoller = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(configJson.optJSONObject("adpc"))
    }

    fun loadExoplayerPoller() {
        exoplayerDynamicPoller = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(configJson.optJSONObject("epdpc"))
    }

    fun loadGenericConfig() {
        genericConfig = RefGenericConfigAdNetworksDetails(configJson.optJSONObject("obj"))
    }

    fun loadJsonConfig() {
        jsonConfig = RefJsonConfigAdNetworksDetails(configJson.optJSONObject("tag"))
    }
}
