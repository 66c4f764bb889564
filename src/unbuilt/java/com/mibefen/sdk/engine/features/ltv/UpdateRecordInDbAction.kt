/*
 * When invoked, passes the captured ad snapshot to LtvAdStorage.updateRecord.
 */
package com.mibefen.sdk.engine.features.ltv

import p.haeg.adnetwork.LtvAdStorage

internal class UpdateRecordInDbAction (
    private val snapshot: LtvAd,
): () -> Unit {
    override fun invoke() {
        LtvAdStorage.updateRecord(snapshot)
    }
}
