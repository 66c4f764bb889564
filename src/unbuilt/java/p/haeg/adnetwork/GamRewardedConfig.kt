/*
 * Reads the "rewarded" section of an ad network configuration into tag, object and three dynamic
 * poller sub-configs. `init` swaps `formatObject` to that section and then calls `loadConfigs`,
 * which fills each field from its key. Reward amount, delay and limit are taken from
 * `RewardedSettings`, which reads the same JSON.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import org.json.JSONObject

class GamRewardedConfig(adMobObj: JSONObject?) :
    BaseAdConfig(ReflectionId.GAM_REWARDED_CID, adMobObj, "rewarded"),
    AdConfig2 {
    /**
     * The poller fields are replaced on each load; a missing key passes null to the factory.
     */
    var osdkc: RefGenericConfigAdNetworksDetails? = null
    var epdpc: RefDynamicPollerConfigAdNetworksDetails? = null
    var adpc: RefDynamicPollerConfigAdNetworksDetails? = null
    var prebid_epdpc: RefDynamicPollerConfigAdNetworksDetails? = null
    /**
     * Declared above `init`, so it is built before `loadConfigs` runs.
     */
    val rewardedSettings = RewardedSettings(adMobObj, "rewarded")

    init {
        // Without a "rewarded" key, `formatObject` keeps whatever the base class set.
        if (adMobObj?.has("rewarded") == true) {
            formatObject = adMobObj.optJSONObject("rewarded")
        }
        loadConfigs()
    }

    override val rewardAmount: Int
        get() = rewardedSettings.rewardAmount
    override val rewardDelay: Int
        get() = rewardedSettings.rewardDelay
    override val rewardLimit: Int
        get() = rewardedSettings.rewardLimit

    override fun loadConfigs() {
        // The base configs load first, followed by tag, obj, adpc, epdpc and prebid_epdpc.
        super.loadConfigs()
        loadTagConfig()
        loadObjConfig()
        loadAdpcConfig()
        loadEpdpConfig()
        loadPrebidEpdpConfig()
    }

    fun loadEpdpConfig() {
        // `optJSONObject` gives null when the key is absent or not an object.
        val epdpConfig = formatObject.optJSONObject("epdpc")
        epdpc = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(epdpConfig)
    }

    fun loadAdpcConfig() {
        val adpcConfig = formatObject.optJSONObject("adpc")
        adpc = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(adpcConfig)
    }

    fun loadObjConfig() {
        val osdkcConfig = formatObject.optJSONObject("obj")
        osdkc = RefGenericConfigAdNetworksDetails(osdkcConfig)
    }

    fun loadPrebidEpdpConfig() {
        val prebidEpdpConfig = formatObject.optJSONObject("prebid_epdpc")
        prebid_epdpc = RefDynamicPollerConfigAdNetworksDetails.fromJSONObject(prebidEpdpConfig)
    }

    fun loadTagConfig() {
        val tagConfig = formatObject.optJSONObject("tag")
        tagDetails = RefJsonConfigAdNetworksDetails(tagConfig)
    }

}
