package com.mibefen.sdk.engine

import android.content.Context
import p.haeg.adnetwork.AHConfig
import p.haeg.adnetwork.AdNetworkManager
import p.haeg.adnetwork.AdQualityRegistry
import p.haeg.adnetwork.ApiKeyProvider
import p.haeg.adnetwork.InitializationState

/** The SDK's entry point for the host app. */
object MibeFen {

    private var context: Context? = null

    @JvmStatic
    fun getContext(): Context? = context

    /**
     * Starts the SDK: keeps the app's context and key, and registers the integrated ad networks
     * against the configs stored on the device; in debug mode it prints the networks' table.
     */
    @JvmStatic
    fun start(context: Context, apiKey: String, debugMode: Boolean) {
        this.context = context.applicationContext
        ApiKeyProvider.setApiKey(apiKey)
        AdQualityRegistry.debugMode = debugMode
        AdNetworkManager.initialize(
            AHConfig.sdkHolder.getJsonObject("supported_versions"),
            AHConfig.sdkHolder.getJsonObject("enabled_ad_networks"),
            debugMode
        )
        AdQualityRegistry.setInitializationState(InitializationState.InitializationSucceeded)
    }

    /** The direct-mediation manager, when the app uses the SDK as its mediation; none here. */
    fun useAsDirectMediation(): DirectMediationManager? = null
}

/** A mediation the SDK runs itself. */
interface DirectMediationManager {
    fun isMediationIntegrated(): Boolean
}
