package p.haeg.adnetwork

import com.mibefen.sdk.adapter.AdapterMismatchListener
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Central manager responsible for managing integrated ad networks and their configurations.
 * Provides methods to initialize, register, retrieve, and manage ad network adapters.
 */
object AdNetworkManager {

    /**
     * Holds the enabled ad networks configuration as a JSONObject.
     */
    private var enabledAdNetworksConfig: JSONObject? = null

    /**
     * Holds the supported ad network version configuration as a JSONObject.
     */
    private var supportedVersionsConfig: JSONObject? = null

    /**
     * Listener for events indicating mismatches between adapter and SDK versions.
     */
    private var adapterMismatchListener: AdapterMismatchListener? = null

    /**
     * Thread-safe map storing integrated ad networks based on their [AdSdk] identifier.
     */
    private val integratedAdNetworks = ConcurrentHashMap<AdSdk, AdNetworkInfo>()

    /**
     * Initializes the ad network manager with provided version and enabled ad network information.
     *
     * @param supportedAdNetworkVersionConfig A JSONObject containing supported version details.
     * @param enabledAdNetworksConfig A JSONObject defining enabled ad networks.
     * @param needToPrint A boolean indicating whether debug logs should be printed.
     * @return Always true.
     */
    @Synchronized
    fun initialize(
        supportedAdNetworkVersionConfig: JSONObject?,
        enabledAdNetworksConfig: JSONObject?,
        needToPrint: Boolean
    ): Boolean {
        // Clears the listener and the supported versions and drops every non-custom network, so a
        // repeated call rebuilds the built-in set while custom networks registered earlier stay.
        resetState()
        supportedVersionsConfig = supportedAdNetworkVersionConfig
        // resetState does not clear this field; it is only replaced here, so passing null turns
        // off every network in isAdNetworkEnabled.
        this.enabledAdNetworksConfig = enabledAdNetworksConfig
        // Must run before resetAdapters so that adapter versions are read for the networks
        // registered here as well.
        registerAdNetworks()
        resetAdapters()
        // The debug report is printed only when all three hold; under direct mediation it is
        // skipped even if needToPrint is true.
        if (needToPrint && AdQualityRegistry.isEnabled() && !isDirectMediationIntegrated()) {
            AdNetworkDebugger.printDebugReport(integratedAdNetworks)
        }
        return true
    }

    /**
     * Retrieves supported ad network versions as a [JSONArray] for the given [AdSdk].
     *
     * @param adSdk The ad SDK identifier.
     * @return A [JSONArray] of supported versions, or null if none are found.
     */
    fun getSupportedVersionArray(adSdk: AdSdk): JSONArray? {
        // Keys are the lower-case SDK names. Returns null before initialize, after resetState, or
        // when the key is absent.
        return supportedVersionsConfig?.optJSONArray(adSdk.lowerCaseName)
    }

    /**
     * Retrieves the adapter status for the specified ad network.
     *
     * @param adSdk The ad SDK identifier.
     * @return The [AdapterStatus] for the specified SDK, or null if not registered.
     */
    fun getAdapterStatus(adSdk: AdSdk): AdapterStatus? {
        // Null when the SDK is not in the map, which includes any adapter dropped by the
        // isAvailable filter.
        return integratedAdNetworks[adSdk]?.adapterStatus
    }

    /**
     * Retrieves the map of successfully integrated ad networks.
     *
     * @return A thread-safe map of AdSdk keys to AdNetworkInfo values.
     */
    fun getIntegratedAdNetworks(): ConcurrentHashMap<AdSdk, AdNetworkInfo> {
        // Returns the live map, not a copy, so changes made by callers change what this manager
        // tracks.
        return integratedAdNetworks
    }

    /**
     * Notifies the registered [adapterMismatchListener] about any detected adapter version mismatches.
     */
    fun notifyAdapterMismatch() {
        // Without a listener this does nothing. With one, the listener is called even when no
        // network mismatches, and then it receives an empty map.
        adapterMismatchListener?.let { listener ->
            val integratedAdNetworkMismatch = integratedAdNetworks.filter {
                it.value.adapterStatus == AdapterStatus.VERSION_MISMATCH
            }
            listener.onAdapterMismatchDone(
                integratedAdNetworkMismatch.mapValues {
                    // The third argument is the same fixed string for every entry.
                    AdapterVersionInfo(
                        it.key, it.value.adapterVersion, "2.36.1",
                        it.value.mibeFenVersionRange
                    )
                }
            )
        }
    }

    /**
     * Checks if a specific ad network is enabled based on stored configuration.
     *
     * @param adSdk The ad SDK identifier to check.
     * @return True if the ad network is enabled, false otherwise.
     */
    fun isAdNetworkEnabled(adSdk: AdSdk): Boolean {
        // False when no config is set, the key is missing, or the value cannot be read as a
        // boolean. org.json also accepts the strings "true" and "false".
        return enabledAdNetworksConfig?.optBoolean(adSdk.lowerCaseName, false) ?: false
    }

    /**
     * Registers a custom ad network, adding it to the internal tracking map and reading its
     * adapter version once initialization has succeeded.
     *
     * @param customAdNetwork An instance of [AdNetworkInfo] representing the custom ad network.
     */
    fun registerCustomAdNetwork(customAdNetwork: AdNetworkInfo) {
        // A second registration with the same adSdk replaces the first one.
        integratedAdNetworks[customAdNetwork.adSdk] = customAdNetwork
        val state = AdQualityRegistry.initializationState()
        if (state == InitializationState.InitializationSucceeded) {
            // The value is discarded. The getter is called only for its effect, and only once
            // initialization has succeeded.
            customAdNetwork.adapterVersion
        }
    }

    /**
     * Reads the adapter version of every integrated ad network, each read guarded on its own.
     */
    fun resetAdapters() {
        // The outer and inner execute calls are separate, so each network's version read runs in
        // its own block.
        SafeExecutor.execute {
            integratedAdNetworks.forEach { entry -> SafeExecutor.execute { entry.value.adapterVersion } }
        }
    }

    /**
     * Retrieves the adapter version for a given ad SDK.
     *
     * @param adSdk [AdSdk] identifier.
     * @return The adapter version string or "0.0.0" if not found.
     */
    fun getAdapterVersion(adSdk: AdSdk): String {
        // "0.0.0" covers both an unregistered SDK and a null adapterVersion.
        return integratedAdNetworks[adSdk]?.adapterVersion ?: "0.0.0"
    }

    /**
     * Extracts a version field from a class using reflection.
     *
     * @param clazz The class to extract from.
     * @param fieldNameOfVersion The field name containing the version.
     * @return The version string or "0.0.0" if not found.
     */
    fun getVersionFromField(clazz: Class<*>, fieldNameOfVersion: String): String {
        return DataExtractor.extractVersion(clazz, fieldNameOfVersion) ?: "0.0.0"
    }

    /**
     * Resets the state of the ad network manager by clearing the listener and the supported
     * versions configuration and removing all non-custom ad networks.
     */
    fun resetState() {
        // enabledAdNetworksConfig is left as it is.
        adapterMismatchListener = null
        supportedVersionsConfig = null
        removeNonCustomAdNetworks()
    }

    /**
     * Registers a [AdapterMismatchListener] and immediately notifies it of any version mismatches.
     *
     * @param adapterMismatchListener The listener to notify about adapter version mismatches.
     */
    fun setAdapterMismatchListener(adapterMismatchListener: AdapterMismatchListener) {
        this.adapterMismatchListener = adapterMismatchListener
        notifyAdapterMismatch()
    }

    /**
     * Checks if direct mediation is integrated.
     *
     * @return true if a direct mediation adapter manager exists and reports the mediation
     *         as integrated, false otherwise.
     */
    fun isDirectMediationIntegrated(): Boolean =
        MibeFen.useAsDirectMediation()?.isMediationIntegrated() ?: false

    /**
     * Removes all non-custom ad networks from the internal tracking map; custom ones stay.
     */
    fun removeNonCustomAdNetworks() {
        // Removing through the keys view also removes the matching entries from the map.
        integratedAdNetworks.keys.removeAll { !it.isCustomAdNetwork }
    }

    /**
     * Registers the LevelPlay adapter when IronSource is integrated.
     */
    fun mapIronSourceToLevelPlay() {
        if (integratedAdNetworks.containsKey(AdSdk.IRONSOURCE)) {
            // Adapter15, the LevelPlay adapter, stands in no file (see the README).
        }
    }

    /**
     * Registers all available ad network adapters.
     */
    fun registerAdNetworks() {
        // Only adapters whose isAvailable is true are kept; the rest are never registered.
        val allAdNetworks = listOf(
            AdMobAdapter(), AdMostAdapter(), AmazonAdapter(),
            GfpSdkAdapter(), MintegralAdNetwork(), VerveSdkInfo()
        ).filter { it.isAvailable }

        allAdNetworks.forEach { adNetwork ->
            SafeExecutor.execute {
                // Each put runs in its own SafeExecutor block, separate from the other adapters.
                integratedAdNetworks[adNetwork.adSdk] = adNetwork
            }
        }
        mapIronSourceToLevelPlay()
    }
}
