/*
 * Forwards the received request params unchanged, including null, to the flow's onParamsReady.
 */
package com.mibefen.sdk.engine.features.ltv

import p.haeg.adnetwork.AdRequestParams

internal class OnParamsReadyCallback(private val receiver: LtvAdFlow) :
    (AdRequestParams?) -> Unit {
    override fun invoke(params: AdRequestParams?) {
        receiver.onParamsReady(params)
    }
}
