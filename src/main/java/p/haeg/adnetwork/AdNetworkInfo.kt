package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk

/**
 * An ad network the SDK can integrate: its id, whether its SDK is in the app, and its SDK version
 * checked against the supported versions config.
 */
abstract class AdNetworkInfo {

    abstract val adSdk: AdSdk

    /** True when the network's SDK class is found in the app. */
    abstract val isAvailable: Boolean

    /** The network SDK's own version; read only when [isAvailable]. */
    abstract fun getSdkVersion(): String

    var adapterStatus: AdapterStatus = AdapterStatus.COMPLETE
        private set

    /** The supported versions of the config, joined; empty when the config names none. */
    var mibeFenVersionRange: String = ""
        private set

    /**
     * Reads the SDK version and sets [adapterStatus] and [mibeFenVersionRange] from the supported
     * versions config: a version that the config's list for this network lacks is a mismatch.
     */
    val adapterVersion: String
        get() {
            val version = getSdkVersion()
            val supported = AdNetworkManager.getSupportedVersionArray(adSdk)?.let { JsonUtils.toStringList(it) }
            mibeFenVersionRange = supported?.joinToString(", ").orEmpty()
            adapterStatus =
                if (supported == null || version in supported) AdapterStatus.COMPLETE else AdapterStatus.VERSION_MISMATCH
            return version
        }
}
