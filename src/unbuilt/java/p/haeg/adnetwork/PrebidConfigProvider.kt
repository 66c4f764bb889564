/*
 * Forwards player and network configuration requests to the configuration registered for the
 * session's ad SDK and format, falling back to empty defaults. The lookup runs once at
 * construction and again on each reload call. If the registered config is not a
 * PlayerConfigProvider, both getters return new default objects.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.adformat.AdDataType

class PrebidConfigProvider(adNetworkParams: AdSession) : PlayerConfigProvider {

    private var config: PlayerConfigProvider? = null
    val adNetworkParams: AdSession

    init {
        this.adNetworkParams = adNetworkParams
        loadConfig()
    }

    fun reload() {
        loadConfig()
    }

    private fun loadConfig() {
        config = AdSdkRegistry.instance().findConfig(
            adNetworkParams.mediatorData.adSdk,
            adNetworkParams.mediatorData.adFormat
        ) as? PlayerConfigProvider
    }

    override fun getConfig(): AdNetworkConfig3 {
        return config?.getConfig() ?: AdNetworkConfig3()
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase {
        return config?.getPlayerConfig(adDataType, playerConfigOwner) ?: RefPlayerConfigBase()
    }
}
