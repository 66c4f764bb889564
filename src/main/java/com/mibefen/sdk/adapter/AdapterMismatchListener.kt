package com.mibefen.sdk.adapter

import com.mibefen.sdk.engine.AdSdk
import p.haeg.adnetwork.AdapterVersionInfo

/** Set by the host app to hear which integrated networks run an unsupported SDK version. */
interface AdapterMismatchListener {
    fun onAdapterMismatchDone(mismatches: Map<AdSdk, AdapterVersionInfo>)
}
