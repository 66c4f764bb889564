/*
 * When run, hands the captured ad's imp_id to LtvAdStorage.handleImpression.
 */
package com.mibefen.sdk.engine.features.ltv

import p.haeg.adnetwork.LtvAdStorage

internal class OnAdFilterDataExtractedAction(
    private val ad: LtvAd,
) : () -> Unit {

    override fun invoke() {
        LtvAdStorage.handleImpression(ad.imp_id)
    }
}
