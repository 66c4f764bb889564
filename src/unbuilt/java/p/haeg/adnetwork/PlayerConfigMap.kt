/*
 * Builds a map of player configurations from the "player" object nested under the ad format key of
 * a JSON config, and answers lookups by ad data type and owner. Entries are filled once in the
 * constructor. A lookup falls back to the first entry and then to a default RefPlayerConfigBase,
 * so callers never receive null.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject

open class PlayerConfigMap(jsonObject: JSONObject?, val adFormat: String?) {
    var playerConfigs: MutableMap<String, RefPlayerConfigAdNetworksDetails?> = mutableMapOf()

    init {
        jsonObject?.optJSONObject(adFormat)?.optJSONObject("player")
            ?.let { playerJsonObj ->
                try {
                    val keys = playerJsonObj.keys().asSequence().toList()

                    // A player object whose only key is "base" is itself one configuration and is
                    // stored under "none". Otherwise each key maps to its own nested details. For
                    // example, {"base":{...}} yields the single entry "none", while
                    // {"a":{...},"b":{...}} yields entries "a" and "b".
                    if (keys.size == 1 && keys.contains("base")) {
                        playerConfigs["none"] = parsePlayerDetails(playerJsonObj)
                    } else {
                        playerJsonObj.keys().forEach { jsonKey ->
                            playerConfigs[jsonKey] = parsePlayerDetails(playerJsonObj.optJSONObject(jsonKey))
                        }
                    }
                } catch (exception: Exception) {
                    // A parse failure is logged, and any entries added before it stay in the map.
                    exception.logException()
                }
            }
    }

    fun getPlayerConfig(adDataType: AdDataType): RefPlayerConfigBase {
        return getPlayerConfigFor(adDataType, PlayerConfigOwner.AD)
    }

    fun getPlayerConfigFor(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase {
        // Uses the owner's entry when its config name is a key and the first stored entry
        // otherwise. An empty map, a null entry, or a null config from the entry each yield a
        // fresh default.
        return (if (playerConfigs.containsKey(playerConfigOwner.getConfigName()))
            playerConfigs[playerConfigOwner.getConfigName()]?.let { it.getPlayerConfig(adDataType) }
        else
            playerConfigs.values.firstOrNull()?.let { it.getPlayerConfig(adDataType) })
                ?: run {
                    RefPlayerConfigBase()
                }
    }

    @Throws(IllegalAccessException::class)
    private fun parsePlayerDetails(playerJsonDetails: JSONObject): RefPlayerConfigAdNetworksDetails? {
        return run {
            RefPlayerConfigAdNetworksDetails.fromJSONObject(playerJsonDetails)?.apply {
                setup()
            }
        }
    }
}
