package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk

/**
 * Holds an adapter version with the integrated MibeFen version and a version range, all as plain
 * strings.
 */
class AdapterVersionInfo(
    val adSdk: AdSdk,
    val adapterVersion: String,
    val integratedMibeFenVersion: String,
    val mibeFenVersionRange: String
)
